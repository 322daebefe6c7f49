package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

/**
 * 앱 리뷰 유도창 에러 다이얼로그
 */
public class ErrorReviewDialog extends GameReviewBaseDialog {
	/**
	 * Tag for every log line in this dialog.
	 */
	private static final String logTag = ErrorReviewDialog.class.getName();
	private Activity activity = null;

    /**
     * The activity field supplies the context for resource lookups until dismiss clears it.
     */
    public ErrorReviewDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    /**
     * The confirm button calls cancel then dismiss, so cancel listeners are notified before
     * activity is cleared.
     */
    private void setupConfirmButton() {
    	final Button confirm = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_error_confirm"));
        if (confirm == null) {
            Log.w(logTag, "nm_gamereview_error_confirm is not found. nm_gamereview_error.xml is modified?");
            return;
        }
        confirm.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				cancel();
				dismiss();
			}
        });
    }

    private void verifyRoundLayout() {
        final View layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_error_round_layout"));
        if (layout == null) {
            Log.w(logTag, "nm_gamereview_error_round_layout is not found. nm_gamereview_error.xml is modified?");
        }
    }
    
    @Override
    public void dismiss() {
    	// Any use of activity after this, including onCreate running again, would throw.
    	activity = null;
    	super.dismiss();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_error"));
    	
    	verifyRoundLayout();
    	setupConfirmButton();
    }
}

/*
 * Shows a full-screen translucent dialog in one of two states, loading with a progress bar or
 * retry with a retry button, tracked in currentState. initView binds the views from layout
 * resources looked up by name and reapplies the current state, so onCreate and
 * onConfigurationChanged both rebuild the screen without losing it. Retry asks VirtualAdvertising
 * to show the ad again with the constructor's arguments, then dismisses this dialog; close cancels
 * it.
 */
package com.zalvovan.uiview.virtualad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.VirtualAdvertising;
import com.zalvovan.util.Utils;

public class VirtualAdLoading extends ZalvovanDialog {

    //view state
    private final static int LOADING = 0;
    private final static int RETRY = 1;

    //View
    private ProgressBar progressBar;
    private TextView titleTextView;
    private TextView contentTextView;
    private Button retryButton;
    private Button closeButton;

    private Context context;

    /**
     * Changed only inside the runnables posted by setLoadingView and setRetryView, so it holds the
     * state last drawn.
     */
    private int currentState = LOADING;
    private VirtualAdLogData logData;
    private String url;
    private boolean isModal;
    private Rect rect;
    /**
     * System UI visibility flags from the caller, reapplied each time the window regains focus.
     */
    private int systemUiVisibility;

    public VirtualAdLoading(Activity activity, VirtualAdLogData logData, String url, boolean isModal, Rect rect, int flags){
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = activity;
        this.logData = logData;
        this.url = url;
        this.isModal = isModal;
        this.rect = rect;
        systemUiVisibility = flags;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int contentViewId = Utils.getLayoutId(context, "nm_virtual_ad_loading");
        setContentView(contentViewId);
        initView();
    }

    @Override
    public void onWindowFocusChanged(boolean isFocus){
        super.onWindowFocusChanged(isFocus);

        // setSystemUiVisibility exists from HONEYCOMB on; older devices skip it.
        if (isFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    public void onConfigurationChanged(){
        super.onConfigurationChanged();

        // Re-inflating replaces every view, so the references and click listeners set by initView
        // must be bound again.
        int contentViewId = Utils.getLayoutId(context, "nm_virtual_ad_loading");
        setContentView(contentViewId);
        initView();
    }

    private void initView(){
        int id = Utils.getViewId(context, "nm_virtual_ad_loading_progressbar");
        progressBar = (ProgressBar)findViewById(id);

        id = Utils.getViewId(context, "nm_virtual_ad_loading_title_text");
        titleTextView = (TextView)findViewById(id);

        id = Utils.getViewId(context, "nm_virtual_ad_loading_content_text");
        contentTextView = (TextView)findViewById(id);

        id = Utils.getViewId(context, "nm_virtual_ad_loading_retry_button");
        retryButton = (Button)findViewById(id);

        id = Utils.getViewId(context, "nm_virtual_ad_loading_close_button");
        closeButton = (Button)findViewById(id);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is requested again with the same log data, URL, modal flag, rect and
                // flags before this dialog is dismissed.
                VirtualAdvertising.getInstance().show(logData, url, isModal, rect, systemUiVisibility);
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses cancel rather than dismiss, so a cancel listener on this dialog, if one is
                // set, is notified.
                cancel();
            }
        });

        // Restores whichever state was last applied, which matters after a configuration change
        // re-inflated the views.
        if(currentState == LOADING){
            setLoadingView();
        }
        else{
            setRetryView();
        }
    }

    public void setLoadingView(){
        // Create message handler from the ui thread
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets callers on any thread switch the state. The views must
        // already be bound by initView when the runnable runs.
        uiThreadHandler.post(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);

                int titleStringId = Utils.getStringId(context, "nm_vad_loading_title");
                int contentStringId = Utils.getStringId(context, "nm_vad_loading_message");
                // The close button shows the close label in this state and the leave label in the
                // retry state.
                int close = Utils.getStringId(context, "nm_vad_close");
                titleTextView.setText(titleStringId);
                contentTextView.setText(contentStringId);
                closeButton.setText(close);

                currentState = LOADING;
            }
        });
    }

    public void setRetryView(){
        // Create message handler from the ui thread
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        // Same threading rule as setLoadingView; this state hides the progress bar and shows the
        // retry button.
        uiThreadHandler.post(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);

                int titleStringId = Utils.getStringId(context, "nm_vad_retry_title");
                int contentStringId = Utils.getStringId(context, "nm_vad_retry_message");
                int close = Utils.getStringId(context, "nm_vad_leave");
                titleTextView.setText(titleStringId);
                contentTextView.setText(contentStringId);
                closeButton.setText(close);

                currentState = RETRY;
            }
        });
    }
}

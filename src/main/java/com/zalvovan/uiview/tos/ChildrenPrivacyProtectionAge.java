/*
 * Shows an age gate: tapping the text opens a date picker, the picked birth date becomes an age
 * and is shown, and tapping the button tells the Listener whether that age reaches adultAge, then
 * dismisses. The picker callback writes selectedAge and selectedDate, which the button handler and
 * refreshDateView read. refreshDateView needs the views that initViews creates, so
 * onConfigurationChanged runs them in that order.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zalvovan.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChildrenPrivacyProtectionAge extends Dialog {

	public interface Listener {
		void onClosed(boolean isAdult);
	}

	private static final String TAG = ChildrenPrivacyProtectionAge.class.getName();

	private Activity activity;
	private int adultAge;
	private Listener listener;

	/**
	 * -1 means no date has been picked yet, and the button handler ignores taps while it holds
	 * this value.
	 */
	private int selectedAge = -1;
	/**
	 * Null until a date is set, and refreshDateView does nothing while it is null.
	 */
	private Date selectedDate = null;

	/**
	 * Visibility flags copied from the activity's decor view in the constructor and reapplied
	 * every time this dialog gains focus.
	 */
	private int savedSystemUiVisibility;

    public ChildrenPrivacyProtectionAge(Activity activity, int adultAge, int themeResId, Listener listener){
    	super(activity, themeResId);
    	
		final Window window = getWindow();
		if (window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}

		// Copies the activity's system UI visibility onto this dialog's decor view so both start
		// with the same flags.
		savedSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
		if (window != null) {
			window.getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
		}
		
    	this.activity = activity;
        this.adultAge = adultAge;
        this.listener = listener;
    }
    
    @Override
    public void dismiss() {
    	activity = null;
    	listener = null;
    	adultAge = 0;
    	selectedAge = 0;
    	super.dismiss();
    }

    /**
     * Not a Dialog override, so the caller must invoke it. setContentView in initViews replaces
     * every view, so refreshDateView follows to restore the picked date and colours.
     */
    public void onConfigurationChanged() {
		initViews();
		refreshDateView();
   	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Window window = getWindow();
		if (window != null) {
			window.setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		initViews();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Window window = getWindow();
			if (window != null) {
				View decorView = window.getDecorView();
				if (decorView != null) {
					decorView.setSystemUiVisibility(savedSystemUiVisibility);
				}
			}
		}
	}
    
    /**
     * Sets the layout and wires both click handlers. Ids are looked up by resource name through
     * Utils, and the views start in their unselected colour.
     */
    private void initViews(){
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_age"));
        
        int btnColor = Color.parseColor("#d7d6d6");
        
        View line = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line"));
        line.setBackgroundColor(btnColor);
        
        Button button = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"));
        button.setBackgroundColor(btnColor);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// No date has been picked, so the tap is ignored and the dialog stays open.
				if (selectedAge == -1) {
					return;
				}
				
				boolean adult = false;
				// An age at or above adultAge counts as adult. With adultAge 16, an age of 16
				// gives true and 15 gives false.
				if (selectedAge >= adultAge) {
					adult = true;
				}

				Log.v(TAG, String.format(Locale.US, "selectedAge(%d) adultAge(%d), adult(%b)", selectedAge, adultAge, adult));

                // The listener is called before dismiss because dismiss clears the listener
                // reference.
                listener.onClosed(adult);

                dismiss();
			}
		});
        
        TextView textView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"));
        textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				// Today is both the picker's initial selection and, through setMaxDate below, the
				// latest date it allows, so a future birth date cannot be picked.
				Calendar calendar = Calendar.getInstance();
				final int yy = calendar.get(Calendar.YEAR);
				final int mm = calendar.get(Calendar.MONTH);
				final int dd = calendar.get(Calendar.DAY_OF_MONTH);
								
				final DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						
						selectedAge = calculateAge(year, month, day);
						Log.v(TAG, "selectedAge : " + selectedAge);
						
						Calendar calendar = Calendar.getInstance();
						calendar.set(year, month, day);
						selectedDate = calendar.getTime();
						Log.v(TAG, "selectedDate : " + selectedDate);
						
						refreshDateView();

						// Inside the listener, getWindow resolves to this age dialog, so the flag
						// is cleared on the age dialog's window, not on the picker's.
						if( getWindow() != null ) {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						}
					}
				}, yy, mm, dd);

				// Open the year selection of the picker right away
				if (Build.VERSION.SDK_INT >= 21) {
				    // The year header's internal platform id name differs from API 23 on. When a
				    // view with that id exists, clicking it opens the picker on year selection.
				    int dayId;
					
					if (Build.VERSION.SDK_INT >= 23) {
						dayId = Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android");
					} else {
						dayId = Resources.getSystem().getIdentifier("date_picker_year", "id", "android");
					}

					View dayPickerView = dialog.getDatePicker().findViewById(dayId);
					if (dayPickerView != null) {
						dayPickerView.performClick();
					}
				}

				dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

				if( !activity.isFinishing() ) {
					dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					dialog.show();
				}
			}
		});
    }
    
	/**
	 * Runs only once a date is chosen. It recolours the line and button, writes the date in the
	 * default locale's short format and shows the small text.
	 */
	private void refreshDateView() {
    	if (selectedDate == null) {
    		return;
    	}
    	int btnColor = Color.parseColor("#fd5338");
    	
    	View line = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line"));
        line.setBackgroundColor(btnColor);

    	TextView textView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"));
    	DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
    	textView.setText(format.format(selectedDate));
    	
    	Button button = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"));
        button.setBackgroundColor(btnColor);
        
        TextView textSmallView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text_small"));
        textSmallView.setVisibility(View.VISIBLE);
    }

	/**
	 * Subtracts the years, then takes one off if this year's birthday has not come yet;
	 * month*100+day orders dates because a day never reaches 100. Example: the year difference is
	 * 16, today is month index 4 day 10 (410) and the birth date is month index 6 day 1 (601).
	 * Since 601 > 410, the age is 15. On the birthday itself the two values are equal and the age
	 * stays 16.
	 */
	private int calculateAge(int year, int month, int day) {

		Calendar calNow = Calendar.getInstance();
		int yyNow = calNow.get(Calendar.YEAR);
		int mmNow = calNow.get(Calendar.MONTH);
		int ddNow = calNow.get(Calendar.DAY_OF_MONTH);

		int result = yyNow - year;
		if (month * 100 + day > mmNow * 100 + ddNow) {
			result--;
		}

		return result;
	}
	
}

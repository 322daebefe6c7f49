/*
 * Shows a modal agreement dialog with up to two web pages, terms and personal, each with an agree
 * button and, for the location-info type only, a cancel button. setupViews rebuilds the layout on
 * creation and on each onConfigurationChanged call, keeping the two WebViews and the state flags
 * across rebuilds. Page-load callbacks drive the progress bars and error views through those
 * flags. Each button click calls checkAgreement, which either records the agreement and dismisses,
 * or dismisses on a full cancel. On API 28+ a listener on the terms view captures display-cutout
 * insets and the orientation, which the cutout callbacks later read.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Section state lives in the boolean fields rather than the views, because setContentView discards
 * the views on every rebuild.
 */
public class TermsOfServiceDialog extends Dialog {
	static final String TAG = TermsOfServiceDialog.class.getName();
	
	private Activity activity;
	private String termsUrl;
	private String personalUrl;

	private int agreementType;
	
	private TextView termsTextView;
	private TextView termsCancelText;
	private TextView personalAgreeText;
	private TextView personalCancelText;

	private ImageView termsImageView;
	private ImageView personalImageView;
	
	private ImageView termsCancelImageView;
	private ImageView personalCancelImageView;
	
	private FrameLayout termsButtonLayout;
	private FrameLayout termsCancelButtonLayout;
	private FrameLayout personalButtonLayout;
	private FrameLayout personalCancelButtonLayout;
	
	private ProgressBar termsProgressBar;
	private ProgressBar personalProgressBar;
	
	private LinearLayout agreeTotalLayout;
	private LinearLayout termsLayout;
	private LinearLayout personalLayout;
	private LinearLayout agreeLayout;
	
	private RoundLinearLayout termsRoundLayout;
	private RoundLinearLayout personalRoundLayout;
	
	private TextView titleText;
	
	/**
	 * Package-private so the cutout callbacks can run scripts in these views.
	 */
	WebView termsWebView;
	WebView personalWebView;

	/**
	 * The cancel and agree flags mirror each button's selected state. They are re-applied to the
	 * fresh views in initLayouts.
	 */
	private boolean termsCancelSelected;
	private boolean termsAgreed;
	private boolean personalCancelSelected;
	private boolean personalAgreed;
	/**
	 * Both start true in the constructor, so the first setupViews shows both progress bars before
	 * any page callback arrives.
	 */
	private boolean termsLoading;
	private boolean personalLoading;
	
	/**
	 * Set by onReceivedError and cleared by onPageStarted. While it is true, the error view is
	 * shown and a rebuild reloads the page.
	 */
	private boolean termsLoadError = false;
	private boolean personalLoadError = false;
	
	private View termsErrorView;
	private View personalErrorView;
	
	private Context localizedContext;

    private int safeInsetTop;
    private int safeInsetBottom;
    private int safeInsetLeft;
    private int safeInsetRight;
    /**
     * Becomes true once the insets listener has stored the safe insets. checkWindowInsets reads
     * it.
     */
    private boolean hasSavedCutout = false;
    private List<Rect> boundingRects;
    /**
     * Written by the insets listener and read by both cutout callbacks when they build the
     * setCutout call.
     */
    int orientation;
    
	// system UI visibility flags copied from the owning activity's decor view
	private int themeResId;

	/**
	 * Public results for the owner to read after dismissal. They are set only in checkAgreement.
	 */
	public boolean isSelectedTermsOfService;
	public boolean isSelectedPersonal;
	public boolean isSelectedTermsOfServiceCancel;
	public boolean isSelectedPersonalCancel;


	/**
	 * The dialog takes its theme from resourceID. An empty termsUrl or personalUrl hides that
	 * section, and agreementType selects the persistence path and whether cancel buttons appear.
	 */
	public TermsOfServiceDialog(Activity activity, String termsUrl, String personalUrl, int agreementType, int resourceID) {
		super(activity, resourceID);
		Window window = getWindow();
		if (window != null) {
			// The no-title feature must be requested before any content is set, so it is done here
			// and not in onCreate.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			// The backdrop is semi-transparent black.
			window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}

		this.activity = activity;
		this.termsUrl = termsUrl;
		this.personalUrl = personalUrl;
		this.agreementType = agreementType;

		// Copying the flags onto the dialog's own decor view lets the dialog show the same system
		// bars as the activity.
		themeResId = activity.getWindow().getDecorView().getSystemUiVisibility();
		if (window != null) {
			window.getDecorView().setSystemUiVisibility(themeResId);
		}
		
		termsLoading = true;
		personalLoading = true;
	}

	/**
	 * Dialog has no configuration callback of this form, so the owner must call it. It rebuilds
	 * every view but reuses the existing WebViews, so pages are not reloaded unless they had
	 * failed.
	 */
	public void onConfigurationChanged() {
		setupViews();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hardware acceleration helps WebView rendering. The flag only exists from API 11 on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window window = getWindow();
            if (window != null)
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
        setupViews();
    }
    
	/**
	 * Dialog does not forward activity lifecycle events, so the owner must call this and onResume
	 * to pause and resume both web views.
	 */
	public void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (termsWebView != null) {
				termsWebView.onPause();
			}

			if (personalWebView != null) {
				personalWebView.onPause();
			}
		}
	}
	
	public void onResume() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (termsWebView != null) {
				termsWebView.onResume();
			}
			if (personalWebView != null) {
				personalWebView.onResume();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The system may reset the decor's system UI visibility while the dialog is unfocused, so
		// the activity's flags are applied again each time focus returns.
		if (hasFocus) {
			Window window = getWindow();
			if (window != null) {
			    View decor = window.getDecorView();
			    if(null != decor)
				    decor.setSystemUiVisibility(themeResId);
			}
		}
	}

	/**
	 * Depends on initButtons having run first, because it dereferences the four button layouts. It
	 * also overwrites their selected state from the flags, since the layout was just recreated.
	 */
	private void initLayouts() {
		agreeTotalLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_total_layout"));
		agreeLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_layout"));
		
		termsLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_layout"));
		personalLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_layout"));
		
		termsRoundLayout = (RoundLinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_round_layout"));
		personalRoundLayout = (RoundLinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_round_layout"));
		// Only API 12 through 17 get software layers on the rounded layouts.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			termsRoundLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			personalRoundLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// A missing terms page counts as both agreed and cancelled. checkAgreement then depends
		// only on the personal section, so a single-page dialog completes with one click.
		if (true == TextUtils.isEmpty(termsUrl)) {
			termsLayout.setVisibility(View.GONE); // 사라지게 만든다.
			termsButtonLayout.setSelected(true);
			termsCancelButtonLayout.setSelected(true);
			
			termsAgreed = true;
			termsCancelSelected = true;
		}
		
		if (true == TextUtils.isEmpty(personalUrl)) {
			personalLayout.setVisibility(View.GONE); // 사라지게 만든다.
			
			personalButtonLayout.setSelected(true);
			personalCancelButtonLayout.setSelected(true);
			
			personalAgreed = true;
			personalCancelSelected = true;
		}
		
		// For every type except location info, cancel is hidden and pre-selected. Both cancel
		// flags are then true, but checkAgreement only acts on a full cancel for location info, so
		// these dialogs close only by agreeing.
		if (TermsOfService.LOCATION_INFO != agreementType) {
			termsCancelButtonLayout.setVisibility(View.GONE);
			termsCancelButtonLayout.setSelected(true);
			
			personalCancelButtonLayout.setVisibility(View.GONE);
			personalCancelButtonLayout.setSelected(true);
			
			termsCancelSelected = true;
			personalCancelSelected = true;
		}
		
		// With only the terms section left, the agree row is set to a weight sum of 1. The outer
		// layout gets 50-pixel padding along the long axis: top and bottom in portrait, left and
		// right in landscape.
		if (true == TextUtils.isEmpty(personalUrl)) {
			agreeLayout.setWeightSum(1.0f);
			agreeLayout.setGravity(Gravity.NO_GRAVITY);
			
			int orientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				agreeTotalLayout.setPadding(0, 50, 0, 50);
			} else {
				agreeTotalLayout.setPadding(50, 0, 50, 0);
			}
		}
		
		// The selected states are restored from the flags, so a choice made before a configuration
		// change survives the rebuild.
		if (true == termsAgreed) {
			termsButtonLayout.setSelected(true);
		} else {
			termsButtonLayout.setSelected(false);
		}
		
		if (true == termsCancelSelected) {
			termsCancelButtonLayout.setSelected(true);
		} else {
			termsCancelButtonLayout.setSelected(false);
		}
		
		if (true == personalAgreed) {
			personalButtonLayout.setSelected(true);
		} else {
			personalButtonLayout.setSelected(false);
		}
		
		if (true == personalCancelSelected) {
			personalCancelButtonLayout.setSelected(true);
		} else {
			personalCancelButtonLayout.setSelected(false);
		}
	}

	/**
	 * A missing bar only logs. setTermsProgressVisibility and setPersonalProgressVisibility then
	 * ignore calls because the field is null.
	 */
	private void initProgressBars() {
		termsProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_progressbar"));
		if (null == termsProgressBar) {
			Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}
		
		personalProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_progressbar"));
		if (null == personalProgressBar) {
			Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}
		
		// Restores the bar for a load still in progress across a rebuild, using the flags the web
		// view client keeps.
		if (termsLoading) {
			setTermsProgressVisibility(ProgressBar.VISIBLE);
		} else {
			setTermsProgressVisibility(ProgressBar.GONE);
		}
		
		if (personalLoading) {
			setPersonalProgressVisibility(ProgressBar.VISIBLE);
		} else {
			setPersonalProgressVisibility(ProgressBar.GONE);
		}
	}

	/**
	 * Needs applyLocale to have run, so that localizedContext is set. If it is null, the
	 * application context's resources are used instead.
	 */
	private void initTitle() {
		titleText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));
		if (null == titleText) {
			Log.w(TAG, "nm_termsOfService_view_title is not found. nm_tos_view.xml is modified?");
			return;
		}
		
		try {
		    String title = null;
			// Location info uses the lbs title string, and every other type uses the general
			// title.
			if (TermsOfService.LOCATION_INFO == agreementType) {
				if (null != localizedContext) {
					int id = Utils.getResourceId(localizedContext, "string", "nm_terms_of_service_lbs_title");
					title = localizedContext.getString(id);
				} else {
					int id = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_lbs_title");
					title = activity.getApplicationContext().getResources().getString(id);
				}
			} else {
				if (null != localizedContext) {
					int id = Utils.getResourceId(localizedContext, "string", "nm_terms_of_service_title");
					title = localizedContext.getString(id);
				} else {
					int id = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_title");
					title = activity.getApplicationContext().getResources().getString(id);
				}
			}
			
			titleText.setText(title);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebViews() {
		// Each WebView is created and starts loading only once. Later rebuilds reuse it, so scroll
		// position and page state persist.
		if (termsWebView == null) {
			termsWebView = new WebView(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			termsWebView.setLayoutParams(params);
			termsWebView.getSettings().setJavaScriptEnabled(true);
			termsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			termsWebView.getSettings().setSupportMultipleWindows(true);
			// The tag is how the shared client callbacks tell the terms view from the personal
			// view.
			termsWebView.setTag("TERMS_WEBVIEW_TAG");
			termsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			termsWebView.setWebViewClient(webViewClient);
			termsWebView.setWebChromeClient(webChromeClient);
			termsWebView.loadUrl(termsUrl);
		}

		// The frame is looked up again because setContentView has just replaced it.
		FrameLayout frame = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_webview_layout"));
		if (null != termsWebView) {
			// A view can have only one parent, so it is detached from the frame of the previous
			// layout before being added to the new one.
			if (termsWebView.getParent() != null) {
				((FrameLayout)termsWebView.getParent()).removeView(termsWebView);
			}
			// Index 0 puts the page beneath the frame's other children, so views in the same frame
			// draw on top of it.
			frame.addView(termsWebView, 0);
			
			// A page that failed before the rebuild is loaded again when it is re-attached.
			if (termsLoadError) {
				termsWebView.loadUrl(termsUrl);
			}
		}
		
		if (personalWebView == null) {
			personalWebView = new WebView(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			personalWebView.setLayoutParams(params);
			personalWebView.getSettings().setJavaScriptEnabled(true);
			personalWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			personalWebView.getSettings().setSupportMultipleWindows(true);
			personalWebView.setTag("PERSONAL_WEBVIEW_TAG");
			personalWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			personalWebView.setWebViewClient(webViewClient);
			personalWebView.setWebChromeClient(webChromeClient);
			personalWebView.loadUrl(personalUrl);
		}
		
		FrameLayout frameLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_webview_layout"));
		if (null != personalWebView) {
			if (personalWebView.getParent() != null) {
				((FrameLayout)personalWebView.getParent()).removeView(personalWebView);
			}
			frameLayout.addView(personalWebView, 0);
			
			if (personalLoadError) {
				personalWebView.loadUrl(personalUrl);
			}
		}

        // The insets listener is attached to the terms view only, and each rebuild replaces it.
        setupWindowInsets();
	}
	
	/**
	 * Shared by both web views. Each callback checks the view's tag to update the matching
	 * section's flags and views.
	 */
	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished : " + url);

			if (view.getTag().equals("TERMS_WEBVIEW_TAG")) {
				// The error view is refreshed only here, once loading ends, so an error recorded
				// during the load appears at that point.
				setTermsProgressVisibility(View.GONE);
				updateTermsErrorView();
				termsLoading = false;
			} else {
				setPersonalProgressVisibility(View.GONE);
				updatePersonalErrorView();
				personalLoading = false;
			}

            // Has no effect beyond logging, because checkWindowInsets only logs.
            checkWindowInsets();

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);
			
			if (view.getTag().equals("TERMS_WEBVIEW_TAG")) {
				// A new load clears the previous error, so a successful reload hides the error
				// view when it finishes.
				termsLoadError = false;
				setTermsProgressVisibility(View.VISIBLE);
				termsLoading = true;
			} else {
				personalLoadError = false;
				setPersonalProgressVisibility(View.VISIBLE);
				personalLoading = true;
			}
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v(TAG, "onReceivedError : " + failingUrl);

			if (view.getTag().equals("TERMS_WEBVIEW_TAG")) {
				termsLoadError = true;
			} else {
				personalLoadError = true;
			}

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};
	
	
	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress is applied only while the bar is visible, so late progress events after
			// onPageFinished hid it do not redraw it.
			if (view.getTag().equals("TERMS_WEBVIEW_TAG")) {
				if (null != termsProgressBar) {
					if (termsProgressBar.getVisibility() == View.VISIBLE) {
						termsProgressBar.setProgress(newProgress);
					}
				}
			} else {
				if (null != personalProgressBar) {
					if (personalProgressBar.getVisibility() == View.VISIBLE) {
						personalProgressBar.setProgress(newProgress);
					}
				}
			}
		}
	};
	
	/**
	 * Compares the JVM default locale with the first locale of the application configuration,
	 * using their toString forms. For example, a default of "ko_KR" against "en_US" writes ko_KR
	 * into the configuration and updates the base context's resources. Equal values leave the
	 * configuration as it is.
	 */
	private void applyLocale() {
		Locale locale = Locale.getDefault();
		if (null == locale) {
			Log.w(TAG, "Locale.getDefault() is null");
			return;
		}
		
		Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
		if (null == configuration) {
			Log.w(TAG, "android.content.res.Configuration is null");
			return;
		}
		
		Locale currLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localeList = configuration.getLocales();
			// On API 24 and above an empty LocaleList leaves currLang as "", so any default locale
			// differs and is applied.
			if (localeList.size() > 0) {
				currLocale = localeList.get(0);
			}
		} else {
			currLocale = configuration.locale;
		}

		String currLang = "";
		if (null != currLocale) {
			currLang = currLocale.toString();
		}

		Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + currLang);

		
		if (locale.toString().equals(currLang) == false) {
			Log.d(TAG, "Set Default Locale.");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				configuration.setLocales(new LocaleList(locale));
			} else {
				configuration.locale = locale;
			}
			activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
		}

		// On API 25 and above a context is built from the adjusted configuration, so string
		// lookups use that locale. Below that, the updated base context is used directly.
		localizedContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        	localizedContext = activity.getBaseContext().createConfigurationContext(configuration);
        }
	}
	
	/**
	 * Does nothing until initPersonalErrorView has stored a view.
	 */
	private void updatePersonalErrorView() {
		if (null == personalErrorView) {
			Log.w(TAG, "errorViewPersonal is null");
			return;
		}
		
		Log.v(TAG, "isErrorPersonal : " + personalLoadError);
		
		// Shows or hides the error view to match the personalLoadError flag.
		if (personalLoadError) {
			personalErrorView.setVisibility(View.VISIBLE);
		} else {
			personalErrorView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing until initTermsErrorView has stored a view.
	 */
	private void updateTermsErrorView() {
		if (null == termsErrorView) {
			Log.w(TAG, "errorViewTerms is null");
			return;
		}
		
		Log.v(TAG, "isErrorTerms : " + termsLoadError);
		
		// Shows or hides the error view to match the termsLoadError flag.
		if (termsLoadError) {
			termsErrorView.setVisibility(View.VISIBLE);
		} else {
			termsErrorView.setVisibility(View.GONE);
		}
	}

	@TargetApi(28)
	private void setupWindowInsets() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Log.d(TAG, "setOnApplyWindowInsetsListener");
			termsWebView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@TargetApi(28)
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
					// Insets matter only when the activity lays out under the status bar.
					// Otherwise they are returned untouched.
					boolean isFullScreenMode = (themeResId & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0 ? true : false;
					if (!isFullScreenMode) {
						Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                        return insets;
                    }
						
					if (insets == null) {
						Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                        return insets;
                    }
							
					DisplayCutout displayCutout = insets.getDisplayCutout();
					if (displayCutout == null) {
						Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                        return insets;
                    }
							
					int top = displayCutout.getSafeInsetTop();
					int bottom = displayCutout.getSafeInsetBottom();
					int left = displayCutout.getSafeInsetLeft();
					int right = displayCutout.getSafeInsetRight();
					Log.d(TAG, "safeInsets(original): " + left + ", " + top + ", " + right + ", " + bottom);

					// The safe insets become margins on the outer layout so no content sits under
					// the cutout. This assumes the layout's parent is a FrameLayout, since the
					// params are cast to that type.
					LinearLayout layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_total_layout"));
					if (layout != null) {
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
						layoutParams.topMargin = top;
						layoutParams.bottomMargin = bottom;
						layoutParams.leftMargin = left;
						layoutParams.rightMargin = right;
						layout.setLayoutParams(layoutParams);
					}

					safeInsetTop = top;
					safeInsetBottom = bottom;
					safeInsetLeft = left;
					safeInsetRight = right;
					hasSavedCutout = true;

					// Rectangles already covered by a safe inset are dropped. With top = 80, a
					// rect whose bottom is 80 lies inside the margin and is skipped. With a
					// 2400-pixel real height and bottom = 100, a rect starting at 2300 is skipped.
					// A zero inset skips nothing on that side.
					boundingRects = new ArrayList<>();
					List<android.graphics.Rect> rects = displayCutout.getBoundingRects();
					if (rects != null && rects.size() > 0) {
						DisplayMetrics displayMetrics = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
						for (android.graphics.Rect rect : rects) {
							if (top != 0 && top >= rect.bottom) {
								Log.d(TAG, "skip top bounding rect");
								continue;
							}
							if (bottom != 0 && displayMetrics.heightPixels - bottom <= rect.top) {
								Log.d(TAG, "skip bottom bounding rect");
								continue;
							}
							boundingRects.add(rect);
						}
					}

					// Recorded here so the cutout callbacks can pass the orientation that matches
					// these insets to setCutout.
					orientation = activity.getResources().getConfiguration().orientation;

					// The insets are returned unconsumed, so the WebView still applies its default
					// handling.
					return insets;
				}
			});
		}
	}

	/**
	 * The personal error view is rebound to the new layout. Its second child, when it is a
	 * TextView, gets the localized network-error text. A click reloads the personal page.
	 */
	private void initPersonalErrorView() {
		View errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_error_layout"));
		if (null == errorView) {
			Log.w(TAG, "nm_tos_personal_error_layout is not found.");
			return;
		}
		
		ViewGroup layout = (ViewGroup)errorView;

		if (layout.getChildCount() >= 2) {
			View view = layout.getChildAt(1);
			if (view != null && view instanceof TextView) {
				if (null != localizedContext) {
					try {
						int strId = Utils.getStringId(localizedContext, "nm_uiview_network_error");

						String text = localizedContext.getString(strId);
						if (false == TextUtils.isEmpty(text)) {
							((TextView)view).setText(text);
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "errorView click");
				if (null != personalWebView) {
					personalWebView.reload();
				}
			}
		});

		// The old view's visibility and enabled state are copied onto the new one, so an error
		// shown before a rebuild stays visible.
		if (null != personalErrorView) {
			errorView.setVisibility(personalErrorView.getVisibility());
			errorView.setEnabled(personalErrorView.isEnabled());
		}
		
		personalErrorView = errorView;
	}
	
	/**
	 * The terms error view is rebound to the new layout, with the same localized text,
	 * reload-on-click and carry-over of state as the personal one.
	 */
	private void initTermsErrorView() {
		View errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_error_layout"));
		if (null == errorView) {
			Log.w(TAG, "nm_tos_terms_error_layout is not found.");
			return;
		}
		
		ViewGroup layout = (ViewGroup)errorView;

		if (layout.getChildCount() >= 2) {
			View view = layout.getChildAt(1);
			if (view != null && view instanceof TextView) {
				if (null != localizedContext) {
					try {
						int strId = Utils.getStringId(localizedContext, "nm_uiview_network_error");

						String text = localizedContext.getString(strId);
						if (false == TextUtils.isEmpty(text)) {
							((TextView)view).setText(text);
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "errorView click");
				if (null != termsWebView) {
					termsWebView.reload();
				}
			}
		});
		
		// personalErrorView still refers to the view from the previous layout at this point, so
		// its state can be copied before the field is replaced.
		if (null != termsErrorView) {
			errorView.setVisibility(termsErrorView.getVisibility());
			errorView.setEnabled(termsErrorView.isEnabled());
		}
		
		termsErrorView = errorView;
	}
	
	/**
	 * The order matters. WebViews are attached first, and applyLocale sets localizedContext before
	 * the title and text lookups. initButtons must precede initTexts and initLayouts, which use
	 * the button fields. The progress bars and error views come after, and read the restored
	 * flags.
	 */
	private void setupViews() {
		int resId = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos");
		setContentView(resId);
		
		initWebViews(); 

		applyLocale();
		
		initTitle();
		initButtons();
		initTexts();
		initLayouts();

		initProgressBars();
		initTermsErrorView();
		initPersonalErrorView();
	}

	/**
	 * Both agree buttons selected means acceptance. The choice is stored per player, and for
	 * location info it is also sent to agreementUrl when the session has one. The dialog then
	 * closes. Both cancel buttons selected closes it only for location info, and sets the cancel
	 * flags instead.
	 */
	private void checkAgreement() {
	    if (true == termsButtonLayout.isSelected() &&
                true == personalButtonLayout.isSelected()) {
	        isSelectedTermsOfService = true;
	        isSelectedPersonal = true;

			if (TermsOfService.TERMS_OF_SERVICE == agreementType) {
				SessionDataManager.setAgreeTermsOfService(activity, SessionImpl.getInstance().getPlayerID());
			} else if (TermsOfService.LOCATION_INFO == agreementType)  {
				TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
				
				String url = SessionImpl.getInstance().getUrl("agreementUrl");
				
				if (null != url) {
					Log.i(TAG, "agreementUrl : " + url);
					TosNetwork.registerLBSAgreement(url, SessionImpl.getInstance().getPlayerID(), ConfigurationImpl.getInstance().getGameCode(), SessionImpl.getInstance().getGameToken());
				} else {
					Log.i(TAG, "agreementUrl is null");
				}
			}

			// Only terms-of-service acceptance with country code KR shows a Korean-language toast.
			// The toast holds the app label and today's date.
			if (TermsOfService.TERMS_OF_SERVICE == agreementType && SessionImpl.getInstance().getCountryCode().equals("KR")) {
				int applicationNameResId = activity.getApplicationInfo().labelRes;
				String applicationLabelName = activity.getString(applicationNameResId);
				Toast.makeText(activity,
						"[ " + applicationLabelName + " ] " + getCurrentDate() + " 게임 소식 및 광고성 정보 수신 동의가 처리되었습니다.",
						Toast.LENGTH_LONG).show();
			}

	        dismiss();
        } else if (true == termsCancelButtonLayout.isSelected() && 
        		true == personalCancelButtonLayout.isSelected()) {
        	// Other types also arrive here with both cancels pre-selected by initLayouts, but
        	// nothing happens for them.
        	if (TermsOfService.LOCATION_INFO == agreementType) {
        		isSelectedTermsOfServiceCancel = true;
                isSelectedPersonalCancel = true;
                
                dismiss();
        	}
        }
	}

	/**
	 * On API 28 and above this only logs why cutout handling does not apply: either the
	 * layout-fullscreen flag is missing, or no insets have been captured yet.
	 */
	private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean isFullScreenMode = (themeResId & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0 ? true : false;
            if (!isFullScreenMode) {
                Log.d(TAG, "checkWindowInsets : not FullScreenMode");
                return;
            }

            if (!hasSavedCutout) {
                Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
                return;
            }
        }
    }

    /**
     * Formats the current time as a four-digit year, month and day, each followed by a dot and
     * space except the last, using the default locale.
     */
    private String getCurrentDate(){
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy. MM. dd");
        return formatter.format(date);
    }
	
	/**
	 * The accept string labels both agree buttons. For location info, the terms agree button
	 * starts with the pressed drawable and black text. The two branches differ only in whether
	 * strings come from localizedContext or from the application resources.
	 */
	private void initTexts() {
		termsImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_imageview"));
		personalImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_imageview"));
		
		termsCancelImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_imageview"));
		personalCancelImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_imageview"));
		
		termsTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_textview")); 

		if (null != localizedContext) {
			int terms_accept = Utils.getResourceId(localizedContext, "string", "nm_terms_of_service_accept");
			String terms_accept_text = localizedContext.getString(terms_accept);
			termsTextView.setText(terms_accept_text);
			
			termsCancelText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_textview")); 
			int terms_cancel = Utils.getResourceId(localizedContext, "string", "nm_terms_of_service_cancel");
			String terms_cancel_text = localizedContext.getString(terms_cancel);
			termsCancelText.setText(terms_cancel_text);

			personalAgreeText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview")); 
			personalAgreeText.setText(terms_accept_text);
			
			personalCancelText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_textview")); 

			if (TermsOfService.LOCATION_INFO == agreementType) {
				int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_pressed");
				termsButtonLayout.setBackgroundResource(id);
				termsTextView.setTextColor(Color.BLACK);
			}
		} else {
			int terms_accept = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_accept");
			String terms_accept_text = activity.getApplicationContext().getResources().getString(terms_accept);
			termsTextView.setText(terms_accept_text);
			
			termsCancelText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_textview")); 
			int terms_cancel = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_cancel");
			String terms_cancel_text = activity.getApplicationContext().getResources().getString(terms_cancel);
			termsCancelText.setText(terms_cancel_text);

			personalAgreeText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview")); 
			personalAgreeText.setText(terms_accept_text);
			
			personalCancelText = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_textview")); 

			if (TermsOfService.LOCATION_INFO == agreementType) {
				int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_pressed");
				termsButtonLayout.setBackgroundResource(id);
				termsTextView.setTextColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * Each listener flips its button's selected state, swaps the check image and mirrors the
	 * result into the matching flag. It then calls checkAgreement, so a click that completes the
	 * required selections closes the dialog at once.
	 */
	private void initButtons() {
		termsButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_button_layout"));
		personalButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_button_layout"));
		termsCancelButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_button_layout"));
		personalCancelButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_button_layout"));
		
		termsButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "termsAgreeButtonLayout click");
				
				if (true == termsButtonLayout.isSelected()) {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					termsImageView.setBackgroundResource(id);
					termsButtonLayout.setSelected(false);
					
					termsAgreed = false;
				} else {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					termsImageView.setBackgroundResource(id);
					termsButtonLayout.setSelected(true);
					
					termsAgreed = true;
				}
				
				checkAgreement();
			}
		});
		
		termsCancelButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (true == termsCancelButtonLayout.isSelected()) {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					termsCancelImageView.setBackgroundResource(id);
					termsCancelButtonLayout.setSelected(false);
					
					termsCancelSelected = false;
				} else {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					termsCancelImageView.setBackgroundResource(id);
					termsCancelButtonLayout.setSelected(true);
					
					termsCancelSelected = true;
				}
				
				checkAgreement();
			}
		});
		
		personalButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if (true == personalButtonLayout.isSelected()) {
                    int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
                    personalImageView.setBackgroundResource(id);
                    personalButtonLayout.setSelected(false);

                    personalAgreed = false;
                } else {
                    int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
                    personalImageView.setBackgroundResource(id);
                    personalButtonLayout.setSelected(true);

                    personalAgreed = true;
				}

				checkAgreement();
			}
		});
		
		personalCancelButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if (true == personalCancelButtonLayout.isSelected()) {
                    int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
                    personalCancelImageView.setBackgroundResource(id);
                    personalCancelButtonLayout.setSelected(false);

                    personalCancelSelected = false;
                } else {
                    int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
                    personalCancelImageView.setBackgroundResource(id);
                    personalCancelButtonLayout.setSelected(true);

                    personalCancelSelected = true;
				}

				checkAgreement();
			}
		});
	}
	
	/**
	 * Calls can arrive from page callbacks before initProgressBars has found the bar. A null bar
	 * is logged and ignored.
	 */
	private void setPersonalProgressVisibility(int visibility) {
		if (null == personalProgressBar) {
			Log.w(TAG, "personalProgressBar is null");
			return;
		}
		
		personalProgressBar.setVisibility(visibility);
	}
	
	/**
	 * The same guard for the terms bar, which page callbacks can also reach before the layout is
	 * set.
	 */
	private void setTermsProgressVisibility(int visibility) {
		if (null == termsProgressBar) {
			Log.w(TAG, "termsProgressBar is null");
			return;
		}
		
		termsProgressBar.setVisibility(visibility);
	}
}

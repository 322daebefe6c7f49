package com.zalvovan.uiview.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.util.Locale;

/**
 * 쿠폰 뷰를 출력하는 Dialog 클래스
 */
public class CouponDialog extends ZalvovanDialog {
	/**
	 * Prefix of game links; the text after its length is taken as the game code.
	 */
	public final static String RUN_URL = "run://";
	private View strokeView;
	/**
	 * Both spellings are listed because the contains checks are case-sensitive.
	 */
	private final String REWARD_STRING_1 = "http://receiverewardok";
	private final String REWARD_STRING_2 = "http://receiveRewardOk";
	
	public static final String couponUri = "/coupon/events";
	/**
	 * Appended to couponUrl by the back button when the main page is showing.
	 */
	private final String couponLogsUri = "/coupon/logs";						 
	
	public static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";
	
	/**
	 * Everything after this marker in a reward URL is loaded as the next page.
	 */
	private final String ACTION_STRING = "action=";
	private final String TAG = "FreeChargeDialog";
	
	private String couponUrl;
	private String gameInfoUrl;
	private WebView webView;
	private Activity activity;
	private Button closeButton;
	private Button backpressedButton;
	private TextView titleTextView;
	private ProgressBar progressBar;
    /**
     * Set by onReceivedError and read in onPageFinished to show the error view instead of the
     * page.
     */
    private boolean isError = false;
    private View errorView;
    /**
     * True only when the last finished page equals couponUrl + couponUri exactly; drives
     * back-button visibility, what that button loads and onBackPressed.
     */
    private boolean isMainUrl = false;
    private UIView.UIViewListener uiViewListener;

    public CouponDialog(Activity activity, int theme, String couponUrl, String gameInfoUrl, UIView.UIViewListener uiViewListener) {
        super(activity, theme);

        this.couponUrl = couponUrl;
        this.gameInfoUrl = gameInfoUrl;
        this.activity = activity;
        this.uiViewListener = uiViewListener;

        Log.d(TAG, "CouponDialog params\n" +
                "url : " + couponUrl + "\n" +
                "gameInfoUrl : " + gameInfoUrl + "\n" +
                "activity : " + activity + "\n" +
                "showViewListener : " + uiViewListener);
    }

    private static boolean isLoadableAction(String action) {
        if (action == null) {
            return false;
        }
        return !action.trim().toLowerCase(Locale.US).startsWith("javascript:");
    }

    /**
     * On the main page the button opens the logs page; elsewhere it reloads the main page rather
     * than stepping back in history, and only when the WebView has history.
     */
    private void initBackPressedButton() {
		backpressedButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_coupon_view_backpressed"));
		if(backpressedButton == null)
			throw new Error("nm_coupon_view_backpressed is not found. nm_coupon_view.xml is modified?");
		
		backpressedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : backpressedButton");
				if(isMainUrl) {
					if(webView == null) {
						Log.e(TAG, "webView is null");
					} else {
						webView.loadUrl(couponUrl + couponLogsUri);
					}
				} else {		
					if(webView != null && webView.canGoBack()) {
						webView.loadUrl(couponUrl + couponUri);
					}
				}
			}
		});
	}
	
	/**
	 * Hidden on the main page and shown elsewhere, matching where the click handler sends the
	 * user.
	 */
	private void setBackPressButtonDrawable(boolean isMainUrl) {
		if(backpressedButton == null) {
			Log.e(TAG, "backpressedButton is null");
		} else {
			if(isMainUrl) backpressedButton.setVisibility(View.GONE);
			else backpressedButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void initCloseButton() {
		closeButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_coupon_view_close"));
		if(closeButton == null)
			throw new Error("nm_coupon_view_close is not found. nm_coupon_view.xml is modified?");
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : closeButton");
				dismiss();
			}
		});
	}
	
	/**
	 * option is a View visibility constant; a missing progress bar is tolerated because it is
	 * optional in the layout.
	 */
	private void setProgressBar(int option) {
		if(progressBar == null) {
			Log.w(TAG, "progressBar is null");
		} else {
			progressBar.setVisibility(option);
		}
	}
	
	/**
	 * Optional view: a missing id only logs, unlike the required buttons and WebView.
	 */
	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), 
				"nm_coupon_view_progressbar"));
		if(progressBar == null) {
			Log.w(TAG, "nm_coupon_view_progressbar is not found. nm_coupon_view.xml is modified?");
		}
	}
	
	private void initTitleTextView() {
		titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(),
			"nm_coupon_view_title"));
		if(titleTextView == null)
			Log.w(TAG, "nm_coupon_view_title is not found. nm_coupon_view.xml is modified?");
	}
	
	private void initErrorView() {
		errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), 
				"nm_coupon_view_error_layout"));
		if(errorView == null) {
			Log.w(TAG, "nm_coupon_view_error_layout is not found. nm_coupon_view.xml is modified?");
		}
	}
	
	/**
	 * Assigned at construction, so it already exists when initWebView attaches it during onCreate.
	 */
	WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            isError = false;
            setProgressBar(View.VISIBLE);

            // Below API 11 reward links are also caught here at page start; when an action= target
            // exists it is loaded and super is skipped, otherwise super runs as usual.
            if (Build.VERSION.SDK_INT < 11) {
                if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
                    Log.d(TAG, "showViewListener. onRewarded");
                    if (uiViewListener != null) {
                        Log.d(TAG, "showViewListener. onRewarded");
                        uiViewListener.onRewarded();
                    }

                    int subStart = url.indexOf(ACTION_STRING);
                    if (subStart > -1) {
                        String action = url.substring(subStart + ACTION_STRING.length());
                        Log.d("shouldOverrideUrlLoading - substring", action);
                        if (isLoadableAction(action)) {
                            view.loadUrl(action);
                        }
                        return;
                    }
                }
            }

            super.onPageStarted(view, url, favicon);
        }
       
        // Needs both the WebView and the title view; if either is null it only logs.
        private void setTitle(final WebView webView) {
        	if(webView == null) {
        		Log.w(TAG, "webView is null");
        	} else if(titleTextView == null) {
        		Log.w(TAG, "titleTextView is null");
        	} else {
                String webViewTitle = getWebViewTitle(webView);
                titleTextView.setText(webViewTitle);
        	}
        }

        // Empty titles, titles containing "://" and titles over 50 characters all give "", so the
        // title bar shows nothing for them.
        private String getWebViewTitle(WebView webView) {
            String title = webView.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = "";
            } else if (title.contains("://")){
                title = "";
            } else if (title.length() > 50) {
                title = "";
            }

            return title;
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading : " + url);

            boolean result = true;

            if (url.contains(RUN_URL)) {
                Log.d(TAG, "RUN WINDOW");
                String gameCode = url.substring(RUN_URL.length());

                DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
            } else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
                Log.d(TAG, "showViewListener. onRewarded");
                if(uiViewListener != null)
                    uiViewListener.onRewarded();

                int subStart = url.indexOf(ACTION_STRING);
                if(subStart > -1){
                    String action = url.substring(subStart + ACTION_STRING.length());
                    Log.d("shouldOverrideUrlLoading - substring", action);
                    if (isLoadableAction(action)) {
                        view.loadUrl(action);
                    }
                    // Returns true whether or not the action was loadable; reward links without
                    // action= fall through to the default handling below.
                    return true;
                }
                result = super.shouldOverrideUrlLoading(view, url);
            } else if (url.contains("couponInput") || url.contains("couponinput")) {
                // Read from the activity's clipboard when the page asks for coupon input.
                String clipData = Utils.getClipData(activity);
                Log.v("clipData", clipData);
                // only a page on the coupon host gets the clipboard
                if (Utils.isSameHost(view.getUrl(), couponUrl) && !TextUtils.isEmpty(clipData)) {
                    // escape the clipboard text so it stays inside the JS string literal
                    String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // The page's inputApply function receives the escaped text, so a clipboard of
                    // a'b becomes inputApply('a\'b').
                    view.loadUrl("javascript:inputApply('" + escapedClipData + "')");
                } else {
                    Log.w(TAG, "clipData is null or empty");
                }
            } else {
                // Any other URL keeps the WebViewClient default.
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
		}
        
        @Override
		public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);
            // The title is refreshed on every finished load, including failed ones.
            setTitle(view);
            setProgressBar(View.GONE);
            
            // isError is set by onReceivedError and cleared in onPageStarted, so only the failed
            // load shows the error view.
            if(isError) {
            	webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.GONE);
            } else {
            	// Exact string match, so the main URL with an added query or trailing slash counts
            	// as a sub page.
            	if(url.equals(couponUrl + couponUri)) {
            		isMainUrl = true;
                } else {
                    isMainUrl = false;
                }
            	setBackPressButtonDrawable(isMainUrl);            	
            	webView.setVisibility(View.VISIBLE);
            	errorView.setVisibility(View.GONE);
            	titleTextView.setVisibility(View.VISIBLE);
            }
            
            super.onPageFinished(view, url);
		}
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Only the flag is set here; the view switch waits for onPageFinished.
        	Log.w(TAG, "onReceivedError : " + couponUrl);
            isError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };
    
    /**
     * Each JS dialog is answered exactly once: confirm on OK, cancel on the negative button, on
     * dismissal, or when no usable activity exists. Returning true stops the WebView from showing
     * its own dialog.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
    	@Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    		if(activity == null) {
    			Log.w(TAG, "onJsAlert. activity is null");
    			result.cancel();
    		} else if(activity.isFinishing()) {
    			Log.w(TAG, "onJsAlert. activity is finishing");
    			result.cancel();
    		} else {
    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    			alertDialog.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
    			})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					result.cancel();
    				}
    			})
    			.create()
    			.show();	
            }
            // Also returned on the cancel paths, so the page gets a cancelled result rather than a
            // default dialog.
            return true;
        }

    	@Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    		if(activity == null) {
    			Log.w(TAG, "onJsConfirm. activity is null");
    			result.cancel();
    		} else if(activity.isFinishing()) {
    			Log.w(TAG, "onJsConfirm. activity is finishing");
    			result.cancel();
    		} else {
    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
                        .create()
    			        .show();
        	}
            return true;
        }
    };
    
	/**
	 * JavaScript is enabled for the coupon pages and for the javascript:inputApply call. Text zoom
	 * is fixed at 100 on API above 14 so the system font scale does not resize the page. The main
	 * page loads last, after both clients are attached, so its first callbacks are intercepted.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(),
			"nm_coupon_view_webview"));
		
		if(webView == null)
			throw new Error("nm_coupon_view_backpressed is not found. nm_coupon_view.xml is modified?");
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportMultipleWindows(true);
		if(Build.VERSION.SDK_INT > 14) webView.getSettings().setTextZoom(100);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.loadUrl(couponUrl + couponUri);
	}
	
	/**
	 * The colour comes from the session's "strokeColor" entry with a fixed fallback; an unparsable
	 * value is printed and leaves the background unchanged.
	 */
	private void initStrokeView() {
		strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_stroke_view"));
		if(strokeView == null)
			Log.w(TAG, "nm_coupon_stroke_view is not found. nm_coupon_view.xml is modified?");
		else {
			String strokeColorStr = SessionImpl.getInstance().getUrl("strokeColor");
			if(TextUtils.isEmpty(strokeColorStr))
				strokeColorStr = "#FFCC00";
			try {
				int strokeColor = Color.parseColor(strokeColorStr);
				strokeView.setBackgroundColor(strokeColor);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first because every init method looks up views in it.
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_coupon_view"));
		
		CookieManager cookieManager = CookieManager.getInstance();
		// The cookie is only logged as present or absent; nothing else reads it.
		String cookie = cookieManager.getCookie(couponUrl);
		Log.d(TAG, "cookie exists : " + !TextUtils.isEmpty(cookie));
		
		// These views are looked up before initWebView starts loading, because the page callbacks
		// use them.
		initProgressBar();
		initBackPressedButton();
		initCloseButton();
		initTitleTextView();
		initErrorView();
		initWebView();
		initStrokeView();
	}
	
	/**
	 * Off the main page, back returns to the main page; only on the main page does it close the
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		if(!isMainUrl) {
			webView.loadUrl(couponUrl + couponUri);
		} else {
			super.onBackPressed();
		}
	}
}

/*
 * Shows a web-based self-certification page inside a dialog and reports the outcome to a
 * UIViewListener. onCreate inflates the layout and looks up its views. It then POSTs the game
 * code, game token and player id to the certification URL, creates a tracking id, sends the show
 * log and calls onOpened. The WebViewClient watches navigations for a success or error path on the
 * same scheme and host as the certification URL. Success sends the success log, dismisses and
 * calls onClosed; error dismisses and calls onFailed. The close button and back key send the
 * failure log, cancel and call onFailed.
 */
package com.zalvovan.uiview.selfcertification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

import java.util.Locale;
import java.util.UUID;

public class SelfCertificationDialog extends ZalvovanDialog {

	private static final String TAG = SelfCertificationDialog.class.getCanonicalName();
	/**
	 * Paths that mark the end of the flow; isCatchUrl accepts either the camel-case or the
	 * all-lower-case spelling, matched as substrings of the URL path.
	 */
	private static final String CATCH_SUCCESS = "/catchMobileSelfAuthComplete";
	private static final String CATCH_FAILED = "/catchMobileSelfAuthError";
	private static final String CATCH_SUCCESS_LOWER_CASE = "/catchmobileselfauthcomplete";
	private static final String CATCH_FAILED_LOWER_CASE = "/catchmobileselfautherror";

	/**
	 * Hosts the dialog and is also used to resolve resource ids, open external links and show
	 * JavaScript dialogs.
	 */
	private Activity activity;

	private ProgressBar progressBar;
	private Button closeButton;
	private TextView titleTextView;
	/**
	 * Set once in onCreate and sent with the show, success and failure logs so the events of one
	 * attempt can be joined.
	 */
	private String trackingId;
	private View strokeView;
	private View errorView;
	private WebView webView;
	/**
	 * Set by onReceivedError, reset by onPageStarted, and read in onPageFinished.
	 */
	private boolean isError = false;
	private String selfCertificationUrl;
	private UIView.UIViewListener uiViewListener;

	public SelfCertificationDialog(Activity activity, int themeResId, String selfCertificationUrl,
								   UIView.UIViewListener uiViewListener) {
		super(activity, themeResId);
		this.activity = activity;
		this.selfCertificationUrl = selfCertificationUrl;
		this.uiViewListener = uiViewListener;

		Log.d(TAG, "SelfCertificationDialog params\nurl : " + selfCertificationUrl);
	}

	/**
	 * The close button is required, so a missing view throws an Error, while the optional views
	 * only log a warning.
	 */
	private void initCloseButton() {
		closeButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_zalvovan_pc_view_close"));

		if (closeButton == null) {
			throw new Error("nm_zalvovan_pc_view_close is not found. nm_zalvovan_pc_view.xml is modified?");
		}

		closeButton.setOnClickListener(new View.OnClickListener() {

			// trackingId is read at click time, so it holds the value assigned later in onCreate.
			public void onClick(View v) {
				Log.d(TAG, "User Click : closeButton");

				SelfCertificationLog.failedSelfCertification(trackingId);

				cancel();

				if (uiViewListener != null) {
					uiViewListener.onFailed();
				}
			}
		});
	}

	/**
	 * Returns true only when url and selfCertificationUrl are non-empty, url's scheme and host
	 * equal the base's ignoring case, and its path contains either catch spelling. With an https
	 * base, the same host and path under http fails the scheme check, while a path ending in
	 * /catchmobileselfauthcomplete passes the success check. Any other mixed casing fails, since
	 * contains is case-sensitive.
	 */
	private boolean isCatchUrl(String url, String catchPath, String catchPathLowerCase) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(selfCertificationUrl)) {
			return false;
		}

		Uri uri = Uri.parse(url);
		Uri baseUri = Uri.parse(selfCertificationUrl);
		String host = uri.getHost();
		String scheme = uri.getScheme();
		String path = uri.getPath();
		if (host == null || scheme == null || path == null
				|| !host.equalsIgnoreCase(baseUri.getHost())
				|| !scheme.equalsIgnoreCase(baseUri.getScheme())) {
			return false;
		}

		return path.contains(catchPath) || path.contains(catchPathLowerCase);
	}

	/**
	 * Tolerates a missing progress bar because initProgressBar only warns when the view is absent.
	 */
	private void setProgressBar(int visibility) {
		if (progressBar == null) {
			Log.w(TAG, "progressBar is null");
			return;
		}

		progressBar.setVisibility(visibility);
	}

	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_zalvovan_pc_view_progressbar"));

		if (progressBar == null) {
			Log.w(TAG, "nm_zalvovan_pc_view_progressbar is not found. nm_zalvovan_pc_view.xml is modified?");
		}
	}

	private void initTitleTextView() {

		titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_zalvovan_pc_view_title"));

		if (titleTextView == null) {
			Log.w(TAG, "nm_zalvovan_pc_view_title is not found. nm_zalvovan_pc_view.xml is modified?");
		}
	}

	private void initErrorView() {
		errorView = findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_zalvovan_pc_view_error_layout"));

		if (errorView == null) {
			Log.w(TAG, "nm_zalvovan_pc_view_error_layout is not found. nm_zalvovan_pc_view.xml is modified?");
		}
	}

	private void initStrokeView() {
		strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_zalvovan_pc_stroke_view"));

		if (strokeView == null) {
			Log.w(TAG, "nm_zalvovan_pc_stroke_view is not found. nm_zalvovan_pc_view.xml is modified?");
		} else {
			// The color comes from the session's strokeColor entry and must be a string
			// Color.parseColor accepts; on a parse failure the exception is printed and the view
			// keeps its layout background.
			String strokeColor = SessionImpl.getInstance().getUrl("strokeColor");
			if (TextUtils.isEmpty(strokeColor)) {
				// default stroke color
				strokeColor = "#FFCC00";
			}

			try {
				int color = Color.parseColor(strokeColor);
				strokeView.setBackgroundColor(color);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like the close button, the WebView is required. JavaScript is on, pages are never served
	 * from cache, and form data and passwords are not saved.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(),
				"nm_zalvovan_pc_view_webview"));

		if (webView == null) {
			throw new Error("nm_zalvovan_pc_view_webview is not found. nm_zalvovan_pc_view.xml is modified?");
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		if (android.os.Build.VERSION.SDK_INT > 14) {
			webView.getSettings().setTextZoom(100); // fix the font size.
		}
		webView.getSettings().setNeedInitialFocus(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // WebSetting.LOAD_DEFAULT is default.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		// A Uri.Builder holding only query parameters percent-encodes them, so getEncodedQuery
		// yields gameCode=...&gameToken=...&playerId=... ready to serve as a form body.
		Uri postDataUri = new Uri.Builder()
				.appendQueryParameter("gameCode", Configuration.getGameCode())
				.appendQueryParameter("gameToken", Session.getInstance().getGameToken())
				.appendQueryParameter("playerId", Session.getInstance().getPlayerID()).build();

		// The POST goes to selfCertificationUrl with /s3/mobileSelfAuth appended directly; the
		// encoded body is ASCII, so getBytes' default charset does not alter it.
		webView.postUrl(selfCertificationUrl + "/s3/mobileSelfAuth", postDataUri.getEncodedQuery().getBytes());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede the init calls, since each one finds its view with findViewById in this
		// layout.
		setContentView(Utils.getLayoutId(activity.getApplicationContext(),
				"nm_zalvovan_pc_view"));

		CookieManager cm = CookieManager.getInstance();
		String cookie = cm.getCookie(selfCertificationUrl);
		// only the presence of the cookie is logged, not its value
		Log.d(TAG, "cookie : " + (cookie != null ? "exists" : "null"));

		initProgressBar();
		initCloseButton();
		initTitleTextView();
		initErrorView();
		initWebView();
		initStrokeView();
		// A random UUID with its hyphens removed and upper-cased, giving 32 hex characters.
		trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
		SelfCertificationLog.showSelfCertification(trackingId);
		if (uiViewListener!= null) {
			uiViewListener.onOpened();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled exactly like the close button: failure log, cancel, then onFailed.
		SelfCertificationLog.failedSelfCertification(trackingId);

		cancel();

		if (uiViewListener != null) {
			uiViewListener.onFailed();
		}
	}

	/**
	 * Built at construction, before initWebView installs it during onCreate.
	 */
	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);
			isError = false;
			setProgressBar(View.VISIBLE);

			if( Build.VERSION.SDK_INT < 11 ) {
				if (isCatchUrl(url, CATCH_SUCCESS, CATCH_SUCCESS_LOWER_CASE)) {
					Log.d(TAG, "Self Certification Success.");
					SelfCertificationLog.successSelfCertification(trackingId);
					dismiss();
					if (uiViewListener != null) {
						uiViewListener.onClosed();
					}
				} else if (isCatchUrl(url, CATCH_FAILED, CATCH_FAILED_LOWER_CASE)) {
					// On the error path only the listener is told; the failure log comes from the
					// close button and back key.
					Log.d(TAG, "Self Certification Failed.");
					dismiss();
					if (uiViewListener != null) {
						uiViewListener.onFailed();
					}
				}
			}

			super.onPageStarted(view, url, favicon);
		}

		private void setTitle(WebView view) {
			String url = null;
			if (view == null) {
				Log.w(TAG, "webView is null");
				return;
			} else if (titleTextView == null) {
				Log.w(TAG, "titleTextView is null");
				return;
			}

			url = getWebViewTitle(view);
			titleTextView.setText(url);
		}
		
		// Returns an empty string for an empty title, a title containing "://", or a title over 50
		// characters; a 51-character title shows as blank.
		private String getWebViewTitle(WebView view) {

			String ret = view.getTitle();

			if (TextUtils.isEmpty(ret)) {
				ret = "";
			} else {
				// checks that page title is return url or has URL format.
				if (ret.contains("://")) {
					ret = "";
				} else {
					// titles longer than 50 characters are not shown.
					if (ret.length() > 50) {
						ret = "";
					}

				}
			}

			return ret;
		}

		// Returning true keeps the WebView from loading the URL. A URL that does not contain
		// selfCertificationUrl is handed to an external ACTION_VIEW activity and is never loaded
		// here, even when no activity can take it.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading : " + url);

			if (android.os.Build.VERSION.SDK_INT >= 11) {
				if (isCatchUrl(url, CATCH_SUCCESS, CATCH_SUCCESS_LOWER_CASE)) {
					Log.d(TAG, "Self Certification Success.");
					SelfCertificationLog.successSelfCertification(trackingId);
					dismiss();
					if (uiViewListener!= null) {
						uiViewListener.onClosed();
					}
					return true;
				} else if (isCatchUrl(url, CATCH_FAILED, CATCH_FAILED_LOWER_CASE)) {
					Log.d(TAG, "Self Certification Failed.");
					dismiss();
					if (uiViewListener != null) {
						uiViewListener.onFailed();
					}
					return true;
				}
			}

			// A plain substring test on the whole base URL, so a link on the same host whose text
			// lacks that full base is still opened externally.
			if(!url.contains(selfCertificationUrl)) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					activity.startActivityForResult(i, 0);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity found for url : " + url);
				}
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
		
		 @Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished : " + url);
			setTitle(view);
			setProgressBar(View.GONE);

			// isError is set by onReceivedError and cleared in onPageStarted, so only the failed
			// load shows the error view.
			if (isError) {
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				titleTextView.setVisibility(View.GONE);
			} else {
				webView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
				titleTextView.setVisibility(View.VISIBLE);
			}
			
			super.onPageFinished(view, url);
		}
		 
		 // Uses the callback form with an int error code; it only raises the flag and leaves the
		 // view switch to onPageFinished.
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.w(TAG, "onReceivedError : " + failingUrl);
				isError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		 
	};

	/**
	 * Replaces WebView's JavaScript alert and confirm handling with AlertDialogs on the host
	 * activity. Both handlers return true, so the WebView shows no dialog of its own and waits for
	 * the JsResult. When the activity is null or finishing, no dialog is built and the result is
	 * cancelled at once, so the page's call still returns.
	 */
	WebChromeClient webChromeClient = new WebChromeClient() {
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			if (activity == null) {
				Log.w(TAG, "onJsAlert. activity is null");
				result.cancel();
			} else if (activity.isFinishing()) {
				Log.w(TAG, "onJsAlert. activity is finishing");
				result.cancel();
			} else {
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).create().show();
			}

			return true;
		}

		// Same pattern as onJsAlert but with a Cancel button: OK confirms, while Cancel and
		// dismissal both cancel, so the page's confirm() sees false.
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			if (activity == null) {
				Log.w(TAG, "onJsConfirm. activity is null");
				result.cancel();
			} else if (activity.isFinishing()) {
				Log.w(TAG, "onJsConfirm. activity is finishing");
				result.cancel();
			} else {
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).create().show();
			}

			return true;
		}

	};
}

/*
 * Shows a queue of promotion popups for one screen location inside a dialog. Each popup is either
 * a WebView that loads its address, or a column of images built from a locally saved page whose
 * img tags name image files saved beside it. The constructor filters the given entries (dismissed
 * today, other location, missing images, too little heap) and sorts them by descending priority.
 * open() rechecks them and calls show(), which runs onCreate to build a WebView for each unsaved
 * non-image entry and to display the last entry of the sorted list. Each close() then advances
 * currentrlOrder toward index 0 through showNextWebView and moveWebViewFirst, and the final close
 * cancels the dialog and reports onClosed once. currentUrl, currentrlOrder, views, the bitmap
 * lists and isErrorViewEnable are shared by these paths, the WebViewClient and the image click
 * handlers, so they must change together.
 */
package com.zalvovan.uiview.promotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.v2.promotion.PromotionLog;
import com.zalvovan.network.AttributionNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.Promotion;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ZalvovanDialog; onResume and onConfigurationChanged are overridden from a supertype to
 * refit the images.
 */
public class PromotionDialog extends ZalvovanDialog {

	private static final String TAG = PromotionDialog.class.getName();
	
	/**
	 * Made visible only by image clicks that open a page inside the popup; close() blanks and
	 * hides it again.
	 */
	private FrameLayout linkWebViewFrameLayout = null;
	private WebView linkWebView = null;
	
	/**
	 * activity supplies resources, layout ids, display metrics and intents; context is its
	 * application context, used for saved files.
	 */
	private Activity activity = null;
	private Context context = null;
	
	/**
	 * May be null; every callback call is guarded.
	 */
	private UIView.UIViewListener uiViewListener = null;
	
	/**
	 * mainView holds the whole popup; dismiss() empties it, and the load callbacks force it
	 * visible.
	 */
	private View mainView;
	/**
	 * Holds the per-entry WebViews and is shown only while the current entry has no saved page.
	 */
	private FrameLayout webViewFrameLayout;
	
	/**
	 * imageViewLayout receives the generated ImageViews; its ScrollView is scrolled back to the
	 * top on each close and hidden while a WebView is the content.
	 */
	private LinearLayout imageViewLayout;
	private ScrollView imageViewScrollView;
	private LinearLayout loadingLayout;
	private TextView doNotShowTodayTextView;
	private Button closeWebViewButton;
	private View errorView;
	
	/**
	 * Selects which entries belong to this dialog by matching each entry's webViewLoc, and is sent
	 * with the close and click logs.
	 */
	private int webViewLocation = 0;
	/**
	 * Counts the popups already closed; the entry on screen is showUrls[size - 1 -
	 * currentrlOrder], so with 3 entries the order goes 0, 1, 2 and shows indexes 2, 1, 0.
	 */
	private int currentrlOrder = 0; // order of the currently shown popup
	/**
	 * Parallel to showUrls: a WebView at each index whose entry had no saved page and is not an
	 * image entry, null elsewhere, so every read checks for null.
	 */
	private View [] views;

	/**
	 * Sorted by descending priority after construction; the dialog works from the end of this list
	 * toward index 0.
	 */
	private ArrayList<JSONObject> showUrls = new ArrayList<JSONObject>();
	/**
	 * The entry on screen; starts as an empty object, is set in onCreate, then by showNextWebView.
	 */
	private JSONObject currentUrl = new JSONObject();

	private CheckBox checkBox;
	private View bottomView;
	/**
	 * Both lists are filled in the same order by getImageViewData, so resizeImageView pairs them
	 * by index; clearImageViewData recycles the bitmaps and empties both.
	 */
	private ArrayList<Bitmap> currentBitmap = new ArrayList<Bitmap>();
	private ArrayList<ImageView> currentImageView = new ArrayList<ImageView>(); // cleared when the current popup closes
	/**
	 * Addresses whose load finished after an error; moveWebViewFirst reloads an entry when its
	 * fileUrl is among them.
	 */
	private List<String> errorUrls = new ArrayList<String>();
	/**
	 * WebViews with a reported error whose page has not finished yet; onPageFinished removes each
	 * one as it handles it.
	 */
	private List<WebView> errorViews = new ArrayList<WebView>();
	
	/**
	 * 5% of the display size when not fullscreen, 0 otherwise; image widths subtract twice the
	 * width margin.
	 */
	private int widthMargin = 0;
	private int heightMargin = 0;
	
	/**
	 * Set in onCreate and again by getFirstHeapSizeCheckResult; used as divisors for the image
	 * scale factor.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * Read in onCreate to decide on dimming, margins and the portrait text size.
	 */
	private boolean isFullScreen = true;
	private boolean isError = false;
	/**
	 * Passed to the run-or-install dialog when a [run] link is followed.
	 */
	private String gameUrl = null;
	
	/**
	 * Set after the final close, so later close() calls, such as a second back press, return true
	 * without repeating logs or onClosed.
	 */
	private boolean closeCallbackFlag = false;
	
	/**
	 * Orders entries by descending "priority", a missing value counting as 0; priorities 5, 0 and
	 * 3 sort to 5, 3, 0, and equal priorities return 0 so the stable Collections.sort keeps their
	 * input order.
	 */
	private class priorityCompare implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			int result = 0;
			int lhsInt = lhs.optInt("priority", 0);
			int rhsInt = rhs.optInt("priority", 0);

			if(lhsInt > rhsInt) {
				result = -1;
			} else if (lhsInt < rhsInt) {
				result = 1;
			}
			return result;
		}
	}

	/**
	 * Appended as the userId query parameter for [userIdLink] targets and sent with impression
	 * logs.
	 */
	private String playerID = null;
	
	// HEAP indicate
	private int bitmapSamplingValue = 1;
	// HEAP indicate
	
	private Pattern protocolPattern = Pattern.compile("https{0,1}");
	
	/**
	 * Decides whether onPageFinished shows the error layout for a failed load; true while a
	 * WebView is the content (a WebView entry or the link WebView opened from an image), false
	 * while images are shown.
	 */
	private boolean isErrorViewEnable = false;
	
	public PromotionDialog(Activity activity, int webViewLocation, int theme,
			ArrayList<JSONObject> showUrls, String url, String playerID, final UIView.UIViewListener uiViewListener) {
		super(activity, theme);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.uiViewListener = uiViewListener;
		this.gameUrl = url;
		this.webViewLocation = webViewLocation;
		this.showUrls.clear();
		this.playerID = playerID;
		
		// Keeps only entries not dismissed today whose webViewLoc (default 0) equals this dialog's
		// location. An image entry ("0") whose saved page names a file that is not present is
		// dropped, and its saved page and temp copy are deleted. Entries with no saved page are
		// kept by this pass.
		for(JSONObject jsonObject : showUrls) {
			// Check no-display-data for same Day
			String fileUrl = jsonObject.optString("fileUrl");
			// The date stored for this fileUrl is compared with today's yyyyMMdd in the default
			// locale; processDoNotShowToday stores such a date with the fileUrl when the checkbox
			// is ticked.
			String date = PromotionDataManager.loadTransactions(context, fileUrl);				
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date systemDate = new Date();
			String systemTime = format.format(systemDate);
			
			if(!date.equals(systemTime)) {				
				int webViewLoc = jsonObject.optInt("webViewLoc", 0); // TODO : webViewLoc Default Value..?
				if(webViewLocation == webViewLoc) {
					boolean isAdd = true;
					String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), 
							getFileNameFromUrl(jsonObject));
					
					if(!TextUtils.isEmpty(fileData)){
						String fileType = jsonObject.optString("webViewTypeCd");
						
						if(fileType.equals("0")) { // ImageView
							isAdd = checkImageViewData(fileData);
						}
						
						if(isAdd == false) {
							File file = new File(context.getFilesDir(), getFileNameFromUrl(jsonObject));
							file.delete();
							
							File tempFile = new File(context.getFilesDir(), getTempFileNameFromUrl(jsonObject));
							tempFile.delete();
						}
					}
					
					if(isAdd) {
						this.showUrls.add(jsonObject);
					}
				}
			}
		}
		
		// Sorted before the heap pass, so removals keep the priority order.
		Collections.sort(this.showUrls, new priorityCompare()); // Sort PopupList
		
		// Remove low memory ImageView Contents from ShowUrls
		if(showUrls.size() != 0) {
			// Drops image entries whose images would not fit in heap, and image entries with no
			// saved page, since getFirstHeapSizeCheckResult fails on empty data. The loop reads
			// the parameter list, which shadows the field, so it also visits entries the first
			// pass skipped; removing those from the field has no effect. The check also sets
			// displayWidth, displayHeight and bitmapSamplingValue.
			List<JSONObject> toRemoveObject = new ArrayList<JSONObject>();
			
			for(int i = 0; i< showUrls.size(); i++) {
				String fileType = showUrls.get(i).optString("webViewTypeCd");
				
				if(true == fileType.equals("0")) {// ImageView
					String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), 
							getFileNameFromUrl(showUrls.get(i)));
					
					if(!getFirstHeapSizeCheckResult(fileData)) {
						toRemoveObject.add(showUrls.get(i));
					}
				}
			}
			
			// Removal runs after the scan, so the list is not changed while it is being indexed.
			for(int i = 0; i< toRemoveObject.size(); i++) {
				this.showUrls.remove(toRemoveObject.get(i));
			}
		}
	}
	
	/**
	 * Assigns the flags rather than adding to them, so any window flags set earlier are replaced
	 * by dim-behind alone before hardware acceleration is added back; the background is dimmed by
	 * 0.7.
	 */
	@SuppressLint("InlinedApi")
	private void setSubScreenWindowParams() {
		/* Dim the background behind the popup */
		Window window = getWindow();
		WindowManager.LayoutParams membersLayoutParams = window.getAttributes();
		membersLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		membersLayoutParams.dimAmount = 0.7f;
		window.setAttributes(membersLayoutParams);

		/* Enable hardware acceleration */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
	
	/**
	 * For a nonzero adKey of the current entry, the URL first passes through
	 * ReferralReceiver.makeReferralUrl. The VIEW intent then hands it to whichever app handles it,
	 * and any exception, such as no app for the URI, is only printed.
	 */
	private void startActivityFromUrl(String requestUrl) {
		try {
			int adKey = getAdKey();
			if(adKey != 0) {
				requestUrl = ReferralReceiver.makeReferralUrl(requestUrl, adKey);
			}
			
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(requestUrl));
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the current entry's priority is exactly 0; a missing priority reads -1 here,
	 * not 0 as in priorityCompare, so such an entry is not treated as a cross promotion.
	 */
	private boolean isCrossPromotionView() {
		boolean result = false;
		
		if(currentUrl != null) {
			int priority = currentUrl.optInt("priority", -1);
			if(priority == 0) {
				result = true;
			}
		}
		
		return result;		
	}
	
	/**
	 * Returns 0 when there is no current entry or no adKey; 0 means no referral URL and no
	 * impression log.
	 */
	private int getAdKey() {
		Log.v(TAG, "getAdKey.");
		int adKey = 0;
		
		if(currentUrl == null) {
			Log.v(TAG, "getAdKey. currentUrl is null.");
		} else {
			adKey = currentUrl.optInt("adKey", 0);
			Log.v(TAG, "adKey : " + adKey);
		} 
		
		return adKey;
	}
	
	/**
	 * Null when absent; sendAttributionOpenLog treats null or empty as not a cross promotion.
	 */
	private String getTargetGameCode() {
		Log.v(TAG, "getTargetGameCode.");
		String targetGameCode = null;
		
		if(currentUrl == null) {
			Log.v(TAG, "getTargetGameCode. currentUrl is null.");
		} else {
			targetGameCode = currentUrl.optString("targetGameCode", null);
			Log.v(TAG, "targetGameCode : " + targetGameCode);
		}
		
		return targetGameCode;
	}
	
	/**
	 * The click is built in the advertising-id callback, and getAdKey and getTargetGameCode are
	 * read at that moment, so it is attributed to whatever entry is current then; the response is
	 * only logged.
	 */
	private void sendAppClick() {		
		Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
			@Override
			public void onReceived(final String advertisingId) {
				SessionImpl sessionImpl = SessionImpl.getInstance();
				
				AttributionNetwork.AttributionData attributionData = new AttributionNetwork.AttributionData();
				attributionData.adKey = getAdKey();
				attributionData.deviceKey = Utils.getAndroidID(context);
				attributionData.gameCode = getTargetGameCode();
				attributionData.platformAdId = Utils.getAdvertisingId(context, null);
				attributionData.channelUserId = sessionImpl.getPlayerID();
				
				final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
					@Override
					public void onReceive(Result result, String response) {
						Log.d(TAG, "appClick onReceived result : " + result + ", response : " + response);
					}
				};

				String attributionUrl = sessionImpl.getUrl("attributionUrl");
				AttributionNetwork.appClick(context, attributionUrl, attributionData, httpAsyncTaskListener);
			}
		});
	}
	
	/**
	 * Runs from show() inside open(), which ensures showUrls is not empty; an empty list would
	 * make the first get throw.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The last sorted entry, the lowest priority, is shown first; the highest priority is
		// reached last.
		currentUrl = showUrls.get(showUrls.size() - 1);
		
		/* Enable hardware acceleration */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		if (isFullScreen == false) {
			setSubScreenWindowParams();
		}

		// The layout and view ids are resolved by name through Utils.getResourceId, so they must
		// match the resource names exactly.
		setContentView(Utils.getResourceId(activity, "layout", "nm_promotion_view"));

		mainView = findViewById(Utils.getResourceId(activity, "id", "nm_promotion_layout"));
		bottomView = findViewById(Utils.getResourceId(activity, "id", "nm_promotion_bottom_layout"));
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainView.getLayoutParams();

		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		if (isFullScreen == false) {
			// Example: a 1080 x 1920 display gives margins of 54 and 96 pixels.
			widthMargin = (int) (displayWidth * 0.05);
			heightMargin = (int) (displayHeight * 0.05);
			layoutParams.setMargins(widthMargin, heightMargin, widthMargin, heightMargin);
		}

		mainView.setLayoutParams(layoutParams);

		imageViewLayout = (LinearLayout)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_imageview_layout"));
		imageViewScrollView = (ScrollView)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_scrollview"));
		loadingLayout = (LinearLayout)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_loading"));
		
		checkBox = (CheckBox)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_checkbox"));

		// Ticking the checkbox closes the current popup at once; close() reads the ticked state in
		// processDoNotShowToday, so the dismissal is saved before moving on.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		doNotShowTodayTextView = (TextView) findViewById(Utils.getResourceId(activity, "id",
																			 "nm_promotion_textview"));
		
		Configuration config = activity.getResources().getConfiguration();
		
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT; only fullscreen portrait sets the
		// text to 15sp.
		if (true == isFullScreen && 1 == config.orientation) {
			doNotShowTodayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}

		closeWebViewButton = (Button)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_closebutton"));
		closeWebViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		// "N" hides the bottom bar with INVISIBLE, which keeps its space; a missing flag counts as
		// "Y".
		String todayEnableFlag = currentUrl.optString("todayEnableFlag", "Y");
		if(todayEnableFlag.equals("N")) {
			bottomView.setVisibility(View.INVISIBLE);
		}
		
		errorView = findViewById(Utils.getResourceId(activity, "id", "nm_promotion_error_layout"));

		// One client serves the link WebView and every entry WebView, so the marker branches that
		// load a page use views[invertOrder], found from currentrlOrder, rather than the view they
		// are given.
		WebViewClient webViewClient = new WebViewClient() {
			@SuppressLint("DefaultLocale")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "shouldOverrideUrlLoading " + url);
				isError = false;
				
				// Any intercepted navigation in a cross-promotion popup sends an app click,
				// including the reward and coupon cases.
				boolean isCrossPromotionView = isCrossPromotionView();
				if(isCrossPromotionView) {
					sendAppClick();
				}
				
				boolean handled;
				// Index of the current entry in views; with 3 entries after one close it is 3 - 1
				// - 1 = 1.
				int invertOrder = showUrls.size() - 1 - currentrlOrder;

				if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
					if(uiViewListener != null) {
						uiViewListener.onRewarded();
					}

					int subStart = url.indexOf("action=");
					if (subStart > -1) {
						url = url.substring(subStart + "action=".length());
						Log.v(TAG, "reload url : " + url);
						view.loadUrl(url);
					}

					handled = true;
				} else if(url.toLowerCase().contains("http://[run]".toLowerCase())) {
					Log.d(TAG, "RUN WINDOW");
					sendClickLog();
					
					String gameCode = url.substring("http://[run]".length());
					DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, getAdKey(), new Runnable() {
						
						@Override
						public void run() {
							close();
						}
					});
					handled = true;
				} else if(url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
					Log.d(TAG, "NEW WINDOW");
					sendClickLog();

					String requestUrl = url.substring("http://[blankLink]".length());
					requestUrl = checkValidProtocol(requestUrl);
					
					startActivityFromUrl(requestUrl);
					
					handled = true;
				} else if(url.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
					Log.d(TAG, "USERID WINDOW");
					sendClickLog();
					
					String requestUrl = url.substring("http://[userIdLink]".length());
					requestUrl = checkValidProtocol(requestUrl);
					
					if(requestUrl.contains("?")) {
						requestUrl = requestUrl + "&userId=" + playerID;
					} else {
						requestUrl = requestUrl + "?userId=" + playerID;
					}
					
					// views holds only WebViews or null, so the cast holds.
					if(views[invertOrder] != null) {
						((WebView)views[invertOrder]).loadUrl(requestUrl);
					}
					
					handled = true;
				} else if(url.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
					Log.d(TAG, "CURRENT WINDOW");
					sendClickLog();
					
					String requestUrl = url.substring("http://[selfLink]".length());
					requestUrl = checkValidProtocol(requestUrl);
					
					// Loads the target in the current entry's WebView, in place of the popup's
					// page.
					if(views[invertOrder] != null) {
						if(views[invertOrder] instanceof WebView) {					
							((WebView)views[invertOrder]).loadUrl(requestUrl);
						}
					}

					handled = true;
				} else if(url.contains("couponInput") || url.contains("couponinput")) {
					// Coupon input: passes the clipboard text to the page, if it is on the host of the popup on screen
					String clipData = Utils.getClipData(activity);
					Log.v("clipData", clipData);
					
					// The host of the WebView's current page must match the entry's fileUrl;
					// JSONObject.quote turns the clipboard text into an escaped string literal for
					// the inputApply call.
					if(Utils.isSameHost(view.getUrl(), currentUrl.optString("fileUrl", "")) && !TextUtils.isEmpty(clipData)) {
						view.loadUrl("javascript:inputApply(" + JSONObject.quote(clipData) + ")");   
					} else {
						Log.w(TAG, "clipData is null or empty");
					}
					handled = true;
				} else {
					// Any other navigation counts as a click unless it goes to the entry's own
					// fileUrl, compared ignoring case. Store links open outside the app; anything
					// else goes to super, whose default false lets the WebView load it.
					String curUrl = currentUrl.optString("fileUrl", "");
					if(!curUrl.equalsIgnoreCase(url)) {
						Log.d(TAG, "DEFAULT WINDOW");
						
						sendClickLog();
					}				
					
					if(url.contains("market://details?id=")) {
						startActivityFromUrl(url);
						
						handled = true;
					} else {
						handled = super.shouldOverrideUrlLoading(view, url);
					}
				}

				return handled;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Loading is hidden and the popup shown even on failure; a view is recorded once
				// however many errors it reports.
				Log.v(TAG, "onReceivedError " + failingUrl);

				if (loadingLayout.getVisibility() != View.GONE) {
					loadingLayout.setVisibility(View.GONE);
				}

				if (mainView.getVisibility() != View.VISIBLE) {
					mainView.setVisibility(View.VISIBLE);
				}

				// Only records the error here, for the failing view. onPageFinished reads that record
				// to choose between the error view and the page.
				isError = true;
				if (!errorViews.contains(view)) {
					errorViews.add(view);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.v(TAG, "onPageStarted " + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// A view recorded by onReceivedError is taken off the record, hidden, and its url
				// added to errorUrls; the error layout appears only while isErrorViewEnable is
				// true, so it stays hidden while images are the content. A load with no recorded
				// error shows the popup and the view and hides the error layout.
				Log.v(TAG, "onPageFinished " + url);
				if (loadingLayout.getVisibility() != View.GONE) {
					loadingLayout.setVisibility(View.GONE);
				}

				if (errorViews.remove(view)) {
					Log.v(TAG, "isErrorViewEnable " + isErrorViewEnable);
					if(isErrorViewEnable) {
						if (errorView.getVisibility() != View.VISIBLE) {
							errorView.setVisibility(View.VISIBLE);
						}
					}
					
					if (view.getVisibility() == View.VISIBLE) {
						view.setVisibility(View.INVISIBLE);
					}
					
					errorUrls.add(url);
				} else {
					if (mainView.getVisibility() == View.INVISIBLE) {
						mainView.setVisibility(View.VISIBLE);
					}

					if (view.getVisibility() == View.INVISIBLE) {
						view.setVisibility(View.VISIBLE);
					}

					if (errorView.getVisibility() != View.GONE) {
						errorView.setVisibility(View.GONE);
					}
				}

				super.onPageFinished(view, url);
			}
		};
		
		// Built for links opened from image popups and given the same client, so its errors pass
		// through onPageFinished too.
		linkWebViewFrameLayout = (FrameLayout)findViewById(Utils.getResourceId(activity, "id", "nm_promotion_link_webview_framelayout"));
		linkWebView = new WebView(activity);
		
		FrameLayout.LayoutParams linkWebViewLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		linkWebView.setLayoutParams(linkWebViewLayoutParams);

		linkWebView.getSettings().setJavaScriptEnabled(true);
		linkWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		linkWebView.setWebViewClient(webViewClient);
		
		linkWebViewFrameLayout.addView(linkWebView);
		
		webViewFrameLayout = (FrameLayout) findViewById(Utils.getResourceId(activity, "id",
																			"nm_promotion_framelayout"));

		// Before Honeycomb the session's promotion cookies are set for every entry's address
		// before any WebView is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			for (int i = 0; i < showUrls.size(); i++) {
				String url = showUrls.get(i).optString("fileUrl", "");

				if (!TextUtils.isEmpty(url)) {
					Map<String, String> cookies = SessionImpl.getInstance().getCookieForPromotionView();
					CookieHelper.setCookies(activity.getApplicationContext(), url, cookies);
				}
			}
		}

		// Sized to all entries; image entries and entries with a saved page keep null.
		views = new View[showUrls.size()];

		// currentUrl is already the first shown entry, so the WebView container is shown only if
		// that entry has no saved page.
		setMainViewLayoutParams();

		for (int i = 0; i < showUrls.size(); i++) {
			JSONObject urlJsonObject = showUrls.get(i);

			String fileData = PromotionDataManager.getFileData(activity, getFileNameFromUrl(urlJsonObject));
			String fileType = urlJsonObject.optString("webViewTypeCd");
			// A WebView is made only for entries with no saved page that are not image entries.
			if(TextUtils.isEmpty(fileData) && !fileType.equals("0")) {
				views[i] = new WebView(activity);

				FrameLayout.LayoutParams viewsLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				views[i].setLayoutParams(viewsLayoutParams);

				((WebView)views[i]).getSettings().setJavaScriptEnabled(true);
				((WebView)views[i]).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				((WebView)views[i]).setWebViewClient(webViewClient);

				webViewFrameLayout.addView(views[i]);

				String url = urlJsonObject.optString("fileUrl");
				SessionImpl sessionImpl = SessionImpl.getInstance();

				// The session's device-info map gets the game token under "NMGameToken" and is set
				// as cookies for the entry's host from getDomain before loadUrl is called.
				Map<String, String> Netmarblecookies = sessionImpl.getZalvovanSDeviceInfo();
				Netmarblecookies.put("NMGameToken", sessionImpl.getGameToken());

				Context context = ActivityManager.getInstance().getApplicationContext();
				String domain = getDomain(url);

				Log.v(TAG, "set cookie " + domain);
				CookieHelper.setCookies(context, domain, Netmarblecookies);

				((WebView)views[i]).loadUrl(url);

				Log.v(TAG, "i " + i);
				Log.v(TAG, "(showUrls.size() -1) " + (showUrls.size() - 1));
				Log.v(TAG, "url " + url);

				// Only the last entry's WebView, the one shown first, is visible; the rest stay
				// GONE until moveWebViewFirst reveals them.
				if (i == showUrls.size() - 1) {
					Log.v(TAG, "VISIBLE");
					((WebView)views[i]).setVisibility(View.VISIBLE);
				} else {
					Log.v(TAG, "GONE");
					((WebView)views[i]).setVisibility(View.GONE);
				}
				
				// Any WebView entry hides the image area; the block below shows it again if the
				// first shown entry is an image entry.
				if(imageViewScrollView.getVisibility() != View.GONE) {
					imageViewScrollView.setVisibility(View.GONE);					
				}
			}
		}

		// The first shown entry decides the starting mode: images with the error layout disabled,
		// or a WebView with it enabled.
		int i = showUrls.size() - 1;
		JSONObject urlJsonObject = showUrls.get(i);
		
		String fileType = urlJsonObject.optString("webViewTypeCd");

		if(true == fileType.equals("0")) { // ImageView
			isErrorViewEnable = false;
			String fileData = PromotionDataManager.getFileData(activity,
					getFileNameFromUrl(urlJsonObject));
			
			if(imageViewScrollView.getVisibility() != View.VISIBLE) {
				imageViewScrollView.setVisibility(View.VISIBLE);
			}
			
			getImageViewData(fileData, imageViewLayout);
		} else {
			isErrorViewEnable = true;
		}

		// The loading indicator is hidden at once; later page loads report through the client
		// callbacks.
		if (loadingLayout.getVisibility() != View.GONE) {
			loadingLayout.setVisibility(View.GONE);
		}

		if (mainView.getVisibility() != View.VISIBLE) {
			mainView.setVisibility(View.VISIBLE);
		}
	}

	protected String getDomain(String url) {

		String result = null;
		String preUrl = "://";
		String afterUrl = "/";

		if (!TextUtils.isEmpty(url)) {

			int startIndex = url.indexOf(preUrl);
			if (-1 != startIndex) {
				result = url.substring(startIndex + preUrl.length());

				int endIndex = result.indexOf(afterUrl);

				if (-1 == endIndex) {
					afterUrl = "?";
					endIndex = result.indexOf(afterUrl);
					if (-1 != endIndex) {
						result = result.substring(0, endIndex);
					}
				} else
					result = result.substring(0, endIndex);
			}
		}

		return result;
	}

	private String checkValidProtocol(String toLoadUrl) {
		if(!TextUtils.isEmpty(toLoadUrl)) {
			Matcher matcher = protocolPattern.matcher(toLoadUrl);
			
			String protocol = null;
			if(matcher.find()) {
				protocol = matcher.group();
			}
			
			if(!TextUtils.isEmpty(protocol)) {
				if(protocol.equals("http") && !toLoadUrl.startsWith("http:")) {
					toLoadUrl = toLoadUrl.replaceFirst("http", "http:");
				} else if (protocol.equals("https") && !toLoadUrl.startsWith("https:")) {
					toLoadUrl = toLoadUrl.replaceFirst("https", "https:");
				}
			}
		}
		
		return toLoadUrl;
	}
	
	/**
	 * Decides whether open() may show. With several entries it passes as soon as one entry is not
	 * an image entry or one image entry's saved page names only present files, and no heap check
	 * is done. With exactly one entry, a non-image entry passes, while an image entry needs saved
	 * data, present images and a passing checkImageHeapData.
	 */
	private boolean checkShowUrls() {
		boolean result = false;

		if (1 != showUrls.size()) {
			result = false;

			for (JSONObject showUrl : showUrls) {
				if (true != showUrl.optString("webViewTypeCd", "").equals("0")) {
					result = true;
					break;
				}

				String fileData = PromotionDataManager.getFileData(
						activity.getApplicationContext(),
						getFileNameFromUrl(showUrl));
				if (!TextUtils.isEmpty(fileData)) {
					if (true == checkImageViewData(fileData)) {
						result = true;
						break;
					}
				}
			}
			
			if (false == result) {
				Log.v(TAG, "fileData is null or imageViewData is null");
			}
		} else {
			JSONObject firstShowUrl = showUrls.get(showUrls.size() - 1);
			if (true == firstShowUrl.optString("webViewTypeCd", "")
					.equals("0")) {
				String fileData = PromotionDataManager.getFileData(
						activity.getApplicationContext(),
						getFileNameFromUrl(firstShowUrl));

				if (true == TextUtils.isEmpty(fileData)) {
					Log.v(TAG, "fileData is null");
				} else {
					if (!checkImageViewData(fileData)) {
						Log.v(TAG, "imageViewData is null");
					} else {
						// >> HEAP SIZE CHECK
						if (!checkImageHeapData(fileData)) {
							Log.v(TAG, "heapSize is overflow");
						} else {
							result = true;
						}
						// << HEAP SIZE CHECK
					}
				}
			} else {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Logs an impression for the current entry only when it has a nonzero adKey and a non-empty
	 * targetGameCode; it runs when the dialog opens and each time showNextWebView moves on.
	 */
	private void sendAttributionOpenLog() {
		Log.v(TAG, "sendAttributionOpenLog. currentUrl : " + currentUrl);
		if(activity == null) {
			Log.e(TAG, "sendAttributionOpenLog. but activity is null.");
		} else {
			int adKey = getAdKey();
			if(adKey == 0) {
				Log.v(TAG, "sendAttributionOpenLog. but adKey is 0. means current webView is not CrossPromotionView.");
			} else {
				String targetGameCode = getTargetGameCode();
				if(TextUtils.isEmpty(targetGameCode)) {
					Log.v(TAG, "sendAttributionOpenLog. but targetGameCode is empty. means current webView is not CrossPromotionView.");					
				} else {
					PromotionLog.impression(activity.getApplicationContext(), adKey, targetGameCode, playerID);
					Log.v(TAG, "sendAttributionOpenLog sent.");					
				}
			}
		}
	}
	
	/**
	 * Returns a status message. onFailed is reported when the list is empty or checkShowUrls
	 * fails; otherwise onOpened is reported before show(), whose first call runs onCreate, and the
	 * open and impression logs follow.
	 */
	public String open() {
		Log.v(TAG, "open. showUrls size : " + showUrls.size());
		if (showUrls.size() > 0) {
			if(!checkShowUrls()) {
				Log.d(TAG, "WebViewPopup failed");

				if (uiViewListener != null) {
					uiViewListener.onFailed();
				}
				
				return "There is no data to show WebView";
			}
			
			Log.d(TAG, "WebViewPopup opened");
			
			if (uiViewListener != null) {
				uiViewListener.onOpened();
			}
			
			show();
			
			PromotionLog.showPopupView();
			sendAttributionOpenLog();
			
			return "WebView has been opened successfully";
		} else {
			Log.v(TAG, "open. showUrls size is 0");
			Log.d(TAG, "WebViewPopup failed");

			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			
			return "There is no data to show WebView";
		}
	}

	/**
	 * Recycles each bitmap of the current image popup, freeing its pixels, then empties both
	 * lists; a recycled bitmap cannot be drawn again.
	 */
	private void clearImageViewData() {
		for(Bitmap bitmap : currentBitmap) {
			bitmap.recycle();
		}
		
		currentBitmap.clear();
		currentImageView.clear();
	}
	
	/**
	 * Steps to the next entry, or finishes the dialog after the last; both ways the current
	 * WebView is blanked and the checkbox choice saved. Returns false after stepping and true when
	 * the dialog finishes or had finished. With 3 entries, orders 0 and 1 step to indexes 1 and 0,
	 * and at order 2 the dialog is cancelled.
	 */
	public boolean close() {
		boolean result = false;
		isError = false;
		
		// The link WebView is cleared only while visible, so a page opened from an image does not
		// carry over to the next entry.
		if(linkWebView != null) {
			if(linkWebView.getVisibility() == View.VISIBLE) {
				linkWebView.loadUrl("about:blank");
				linkWebViewFrameLayout.setVisibility(View.GONE);
				linkWebView.setVisibility(View.GONE);
			}
		}
		// Image state of the closing entry is reset before the next entry is built.
		imageViewScrollView.smoothScrollTo(0, 0);
		clearImageViewData();
		
		// Index in views of the entry being closed.
		int invertOrder = showUrls.size()-1 - currentrlOrder;

		if (currentrlOrder < showUrls.size() - 1) {
			if(views[invertOrder] != null) {
				((WebView)views[invertOrder]).loadUrl("about:blank");
			}

			processDoNotShowToday();

			sendWebViewCloseLog();

			// Logs the next popup as shown before it is displayed.
			PromotionLog.showPopupView();
			
			showNextWebView();
		} else {
			// After the final close, repeated calls return true with no second log or onClosed.
			if(closeCallbackFlag) {
				// Forbid to give duplicated Callback..
				return true;
			}
			
			if(views[invertOrder] != null) {
				((WebView)views[invertOrder]).loadUrl("about:blank");
			}

			processDoNotShowToday();

			// cancel() dismisses the dialog, which runs the dismiss override and empties mainView.
			cancel();
			
			// seq defaults to 0 and the segment ids to -1 when segmentInfo is absent, the same
			// values sendWebViewCloseLog sends.
			int seq = currentUrl.optInt("seq", 0);
			
			int csId = -1;
			long hId = -1L, sId = -1L;
			JSONObject jsonObject = currentUrl.optJSONObject("segmentInfo");
			
			if(jsonObject != null) {
				csId = jsonObject.optInt("csId", -1);
				hId = jsonObject.optLong("hId", -1L);
				sId = jsonObject.optLong("sId", -1L);
			}
			
			PromotionLog.closePopupView(webViewLocation, seq, csId, hId, sId);
			Log.d(TAG, "WebViewPopup closed");
			
			if(uiViewListener != null) {
				uiViewListener.onClosed();
			}
			
			closeCallbackFlag = true;
			// Clears the Promotion instance's flag once the dialog has finished and onClosed has
			// been reported.
			Promotion.getInstance().setIsCalledPromotion(false);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Close log for an entry that is stepped past; the final close sends the same values itself.
	 */
	private void sendWebViewCloseLog() {		
		int seq = currentUrl.optInt("seq", 0);
		
		int csId = -1;
		long hId = -1L, sId = -1L;
		JSONObject jsonObject = currentUrl.optJSONObject("segmentInfo");
		
		if(jsonObject != null) {
			csId = jsonObject.optInt("csId", -1);
			hId = jsonObject.optLong("hId", -1L);
			sId = jsonObject.optLong("sId", -1L);
		}
		
		PromotionLog.closePopupView(webViewLocation, seq, csId, hId, sId);
	
	}
	
	/**
	 * Called by showNextWebView after currentrlOrder and currentUrl advance; index is the previous
	 * entry's slot and index - 1 the new one, so 3 entries at order 1 give index 2, hiding
	 * views[2] and showing views[1].
	 */
	private void moveWebViewFirst() {
		setMainViewLayoutParams();
		
		String fileData = PromotionDataManager.getFileData(activity,
				getFileNameFromUrl(currentUrl));
		
		int index = showUrls.size() - currentrlOrder;
		Log.v(TAG, "index " + index);
		
		// With no saved page an image entry cannot be built, so close() runs again and steps on or
		// finishes; a WebView entry is revealed and reloaded when its earlier load ended with an
		// error.
		if(TextUtils.isEmpty(fileData)) {
			isErrorViewEnable = true;
			
			if(currentUrl.optString("webViewTypeCd").equals("0")) {
				// ImageViwData File loading error
				close();
			} else {
				if(imageViewScrollView.getVisibility() != View.GONE) {
					imageViewScrollView.setVisibility(View.GONE);
				}
				
				if(views[index] != null) {
					views[index].setVisibility(View.GONE);					
				}
				
				if(views[index - 1] != null) {
					views[index - 1].setVisibility(View.VISIBLE);
				}
				
				String currentFileUrl =  currentUrl.optString("fileUrl", "");
				
				// Matches only when onPageFinished reported exactly the entry's fileUrl for the
				// failed load.
				if(true == errorUrls.contains(currentFileUrl)) {
					if(views[index - 1] != null) {
						((WebView)views[index - 1]).setVisibility(View.VISIBLE);
						((WebView)views[index - 1]).loadUrl(currentFileUrl);
					}
				}
			}
		} else { 
			// With a saved page, an image entry hides the previous WebView and builds its images;
			// other types get no view change here beyond setMainViewLayoutParams hiding the
			// WebView container.
			isErrorViewEnable = false;
			
			if(currentUrl.optString("webViewTypeCd").equals("0")) {
				if(views[index] != null) {
					views[index].setVisibility(View.GONE);
				}
				
				if(imageViewScrollView.getVisibility() != View.VISIBLE) {
					imageViewScrollView.setVisibility(View.VISIBLE);
				}
				
				getImageViewData(fileData, imageViewLayout);
			}
		}
	}
	
	/**
	 * Only toggles the WebView container: visible when the current entry has no saved page, gone
	 * when it has one. It returns without change until activity, currentUrl, mainView and
	 * webViewFrameLayout are all set, which holds only after onCreate has found the views.
	 */
	private void setMainViewLayoutParams() {
		if(activity == null) {
			return;
		}
		if(currentUrl == null) {
			return;
		}
		if(mainView == null) {
			return;
		}
		if(webViewFrameLayout == null) {
			return;
		}
		
		String fileData = PromotionDataManager.getFileData(activity,
				getFileNameFromUrl(currentUrl));
		
		if(TextUtils.isEmpty(fileData)) {
			webViewFrameLayout.setVisibility(View.VISIBLE);
		} else {
			webViewFrameLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refits each image to the current display width minus both margins, keeping its aspect ratio:
	 * width 1080, margin 0 and a 720 x 1280 bitmap give 1080 x 1920. Relies on both lists holding
	 * matching entries at each index.
	 */
	private void resizeImageView() {
		setMainViewLayoutParams();

		if(currentBitmap == null) {
			return;
		}
		
		if(currentImageView == null) {
			return;
		}

		for (int i = 0; i < currentImageView.size(); i++) {
			ImageView imageView = currentImageView.get(i);
			if(imageView == null) {
				continue;
			}
			
			Bitmap bitmap = currentBitmap.get(i);
			if(bitmap == null) {
				continue;
			}
			
			int width = activity.getWindowManager().getDefaultDisplay()
					.getWidth();

			int height = 0;

			width -= (widthMargin * 2);

			height = (width * bitmap.getHeight()) / bitmap.getWidth();

			LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
					width, height);
			imageView.setLayoutParams(imageViewLayoutParams);

			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Only close() calls this, after checking that another entry remains, so the new index size -
	 * 1 - currentrlOrder is at least 0. The checkbox is unticked so the previous choice is not
	 * saved for the next entry, and the bottom bar follows the next entry's flag.
	 */
	private void showNextWebView() {
		currentrlOrder++;

		Log.d(TAG, "WebViewPopup " + currentrlOrder + "'s popUp closed");
		
		currentUrl = showUrls.get(showUrls.size() - 1 - currentrlOrder);
		
		// Set A next webView to the top
		sendAttributionOpenLog();
		moveWebViewFirst();
		
		if(showUrls.size() -currentrlOrder -1 >= 0) {
			checkBox.setChecked(false);
			if(currentUrl.optString("todayEnableFlag").equals("N")) {
				bottomView.setVisibility(View.INVISIBLE);
			} else {
				bottomView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * When ticked, saves today's yyyyMMdd date with the entry's fileUrl through
	 * PromotionDataManager; the constructor skips a fileUrl whose stored date equals the current
	 * day.
	 */
	private void processDoNotShowToday() {
		if(true == checkBox.isChecked()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date systemDate = new Date();
			String systemTime = format.format(systemDate);
						
			JSONObject doNotShowToay = new JSONObject();
			try {
				doNotShowToay.put("date", systemTime);
				doNotShowToay.put("noticeUrl", currentUrl.optString("fileUrl", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Log.v(TAG, "User clicked checkbox. save info.\n" + doNotShowToay);

			
			// check today flag and save result
			PromotionDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToay);
		}		
	}
	
	/**
	 * Back steps through entries like the close button, one press per remaining popup.
	 */
	@Override
	public void onBackPressed() {
		close();
	}
	
	/**
	 * Last path segment of fileUrl, used as the saved page's file name: ".../a/page.html" gives
	 * "page.html". An empty or missing fileUrl gives "", and split drops trailing empty pieces, so
	 * "a/b/" gives "b".
	 */
	public String getFileNameFromUrl(JSONObject url) {
		String fileUrl = url.optString("fileUrl", "");
		
		String [] fileNameArray = fileUrl.split("/");

		String fileName = fileNameArray[fileNameArray.length-1];

		return fileName;
	}
	
	/**
	 * Same name with "temp" appended, as in "page.htmltemp"; the constructor deletes it along with
	 * the page.
	 */
	private String getTempFileNameFromUrl(JSONObject url) {
		String fileUrl = url.optString("fileUrl", "");
		
		String [] fileNameArray = fileUrl.split("/");

		String fileName = fileNameArray[fileNameArray.length-1];
		fileName += "temp";

		return fileName;
	}
	
	/**
	 * Collects every src value written exactly as <img src="..."> (double quotes, src first) and
	 * requires the last path segment of each to exist according to Utils.isExistFile, stopping at
	 * the first missing one. A page with no matching img tag passes.
	 */
	private boolean checkImageViewData(String data) {
		boolean isResult = true;
		
		List<String> imageResult = new ArrayList<String>();
		List<String> linkResult = new ArrayList<String>();
		
		Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher imageMatcher = imgTagParseRegex.matcher(data);
		
		while (imageMatcher.find()) {
			String imgTag = imageMatcher.group();
			imageResult.add(imgTag);
		}
		
		Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher linkMatcher = linkTagParseRegex.matcher(data);

		while (linkMatcher.find()) {
			String linkTag = linkMatcher.group();
			linkResult.add(linkTag);
		}
		
		if(imageResult.size() != 0) {
			String fileName = null;
			
			for(int i = 0; i < imageResult.size(); i++) {
				String [] splitUrl = imageResult.get(i).split("/");
				fileName = splitUrl[splitUrl.length-1];
				
				boolean isExistFile = Utils.isExistFile(activity, fileName);
				if(false == isExistFile) {
					isResult = false;
					break;
				}
			}
		}
		
		return isResult;
	}
	
	//HEAP SIZE CHECK
	private boolean checkImageHeapData(String data) {
		// Estimates the heap the saved images need at full size and compares it with 90% of the
		// maximum heap, in whole megabytes; bounds-only decoding reads sizes without allocating
		// pixels.
		boolean isResult = true;
		
		long currentHeapSize = 0;
		long imageHeapSize = 0;
		long imageHeapSizeSum = 0;
		long maxHeapSize = 0;
		
		List<String> imageResult = new ArrayList<String>();
		List<String> linkResult = new ArrayList<String>();
		boolean exceptionFlag = false;
		
		Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher imageMatcher = imgTagParseRegex.matcher(data);
		
		while (imageMatcher.find()) {
			String imgTag = imageMatcher.group();
			imageResult.add(imgTag);
		}
		
		Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher linkMatcher = linkTagParseRegex.matcher(data);

		while (linkMatcher.find()) {
			String linkTag = linkMatcher.group();
			linkResult.add(linkTag);
		}
		
		if(imageResult.size() != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			for(int i=0; i<imageResult.size(); i++) {
				String imageUrl = imageResult.get(i);
				
				try {
					// The image was saved beside the page (see checkImageViewData), so its size is
					// read from that file rather than over the network on this thread.
					String[] splitUrl = imageUrl.split("/");
					InputStream inputStream = new FileInputStream(activity.getFilesDir() + "/" + splitUrl[splitUrl.length-1]);
					BitmapFactory.decodeStream(inputStream, null, options);
					
					// Each image counts width x height x 4 bytes, truncated to whole MB: 1080 x
					// 1920 gives 8,294,400 bytes, or 7 MB, and an image under 1 MB counts as 0.
					imageHeapSize = options.outWidth * options.outHeight * 4 / (1024 * 1024);
					imageHeapSizeSum += imageHeapSize;
				} catch (IOException e) {
					exceptionFlag = true;
				}
			}
			
			// Used heap is taken as totalMemory; a maxMemory of 256 MB gives a limit of 230 MB, so
			// 200 MB in use plus 31 MB of images fails.
			currentHeapSize = Runtime.getRuntime().totalMemory() / 1048576;
			maxHeapSize = (long)((Runtime.getRuntime().maxMemory() / 1048576) * 0.9f);
			
			Log.v(TAG, "currentHeapSize : " + currentHeapSize);
			Log.v(TAG, "maxHeapSize : " + maxHeapSize);
			Log.v(TAG, "imageHeapSizeSum : " + imageHeapSizeSum);
			Log.v(TAG, "exceptionFlag : " + exceptionFlag);

			// Fails if the estimated heap would reach 90% of the maximum, or if any saved image
			// could not be read.
			if((currentHeapSize+imageHeapSizeSum) >= maxHeapSize) {
				isResult = false;
			} else if (true == exceptionFlag){
				isResult = false; // Invalid ImageUrl
			}
		}
		
		return isResult;
	}
	// HEAP SIZE CHECK
	
	// HEAP SIZE CHECK
	private boolean checkHeapSize(int photoWidth, int photoHeight, int scaleFactorInt) {
		// Checks one image against 90% of the maximum heap at the given scale and stores the
		// sample size to decode with in bitmapSamplingValue: the scale factor when it fits, 2 when
		// only halving from scale 1 makes it fit, otherwise 1 with false. A scale of 0, from an
		// image smaller than the display, is treated as 1.
		if(scaleFactorInt == 0) { // When scale size bigger than image width.
			scaleFactorInt = 1;
		}
		
		long currentHeapSize = 0;
		long maxHeapSize = 0;
		long imageHeapSize = 0;
		
		currentHeapSize = Runtime.getRuntime().totalMemory() / 1048576;
		maxHeapSize = (long)((Runtime.getRuntime().maxMemory() / 1048576) * 0.9f);
		// Example: 1000 x 2000 at scale 1 is 7 MB; with 225 MB used and a 230 MB limit it fails,
		// halving gives 500 x 1000, or 1 MB, and 226 < 230, so it returns true with sampling 2.
		imageHeapSize = ( (photoWidth/scaleFactorInt) * (photoHeight/scaleFactorInt) * 4 / (1024*1024) );
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			/*
			 * >>getNativeHeapAllocatedSize
			 * It is using only in < Android 3.0(Honeycomb), and 
			 * Unit is Byte.
			 * */
			currentHeapSize = Debug.getNativeHeapAllocatedSize() / 1048576;
		}
		
		Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + imageHeapSize + " / Current Heap Size : " 
				+ currentHeapSize + " / Max Heap Size : " + maxHeapSize);
		
		boolean isResult = false;
		
		if((currentHeapSize + imageHeapSize) >= maxHeapSize) {
			// A factor above 1 that does not fit is not tried further.
			if(1 == scaleFactorInt) { // scailing..
				scaleFactorInt = 2;
				
				imageHeapSize = ( (photoWidth/scaleFactorInt) * (photoHeight/scaleFactorInt) * 4 / (1024*1024) );
				
				if((currentHeapSize + imageHeapSize) >= maxHeapSize) {
					isResult = false;
					bitmapSamplingValue = 1;
				} else {
					isResult = true;
					bitmapSamplingValue = scaleFactorInt;
				}
			} else {
				isResult = false;
				bitmapSamplingValue = 1;
			}
		} else {
			isResult = true;
			bitmapSamplingValue = scaleFactorInt;
		}
		
		return isResult;
	}
	
	// HEAP SIZE CHECK Method FOR 'getFirstData
	private boolean getFirstHeapSizeCheckResult(String fileData) {
		// Heap check used by the constructor; empty data fails. With images present, the last heap
		// check's result replaces the existence check's, and the loop stops at the first image
		// that does not fit; with no img tags the existence check's true is returned. It also
		// refreshes displayWidth and displayHeight.
		Log.v(TAG, "getFirstHeapSizeCheckResult : " + fileData);
		boolean result = false;
		// >> HEAP SIZE CHECK
		if(!TextUtils.isEmpty(fileData)) {
			// ImageData Existence Finally Check
			result = checkImageViewData(fileData);
				
			List<String> imageResult = new ArrayList<String>();
			
			Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
			Matcher imageMatcher = imgTagParseRegex.matcher(fileData);
			
			while (imageMatcher.find()) {
				String imgTag = imageMatcher.group();
				imageResult.add(imgTag);
			}
			
			Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
			
			for(int i=0; i<imageResult.size(); i++) {
				String imageUrl = imageResult.get(i);
				
				String [] splitUrl = imageUrl.split("/");

				String fileName = splitUrl[splitUrl.length-1];
				BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		    
		        BitmapFactory.decodeFile(activity.getFilesDir() + "/" + fileName, options);
	        
		        int photoWidth = options.outWidth;
		        int photoHeight = options.outHeight;
	        
		        // How many whole times the display fits into the image on its tighter side: a 2160
		        // x 3000 image on a 1080 x 1920 display gives min(2, 1) = 1.
		        int scaleFactor = Math.min( photoWidth/displayWidth, photoHeight/displayHeight);
		        
		        boolean heapSizeCheckFlag = checkHeapSize(photoWidth, photoHeight, scaleFactor);
		        
		        result = heapSizeCheckFlag;
		        
		        if(false == result) {
		        	break;
		        }
			}
		} else {
			result = false;
			
			Log.v(TAG, "fileData is null");
		}
		
		// << HEAP SIZE CHECK
		
		return result;
	}
	//HEAP SIZE CHECK
	
	private void getImageViewData(final String data, final View view) {
		// Clear All ImageView Data..
		((ViewGroup)view).removeAllViews();

		// Existing images are removed at once, and the new ones are built on the next global
		// layout pass; the listener removes itself first, so each call builds once.
		imageViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						imageViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					
					List<String> imageResult = new ArrayList<String>();
					List<String> linkResult = new ArrayList<String>();
					
					boolean imageDataCheckResult = false; 
					
					// Empty data or a missing image closes this popup, stepping to the next entry
					// or finishing.
					if(!TextUtils.isEmpty(data)) {
						imageDataCheckResult = checkImageViewData(data);
					}

					// >> HEAP SIZE CHECK
					if(false == imageDataCheckResult) {
						Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
						close();
					} else {
						Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
						Matcher imageMatcher = imgTagParseRegex.matcher(data);
						
						while (imageMatcher.find()) {
							String imgTag = imageMatcher.group();
							imageResult.add(imgTag);
						}
						
						Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
						Matcher linkMatcher = linkTagParseRegex.matcher(data);

						while (linkMatcher.find()) {
							String linkTag = linkMatcher.group();
							linkResult.add(linkTag);
						}
						
						if(imageResult.size() != 0) {
							for(int i = 0; i < imageResult.size(); i++) {
								String imageUrl = imageResult.get(i);
								String checkLink = null;
								
								// Images and links are paired by position: the i-th img gets the
								// i-th <a href="..."> value, or null when there are fewer links,
								// in which case no click listener is set.
								try {
									checkLink = linkResult.get(i);
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
								}
								
								final String link = checkLink;
								
								String [] splitUrl = imageUrl.split("/");
								
								String fileName = splitUrl[splitUrl.length-1];

								BitmapFactory.Options options = new BitmapFactory.Options();
						        options.inJustDecodeBounds = true;
						        BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + fileName, options);
					        	
						        int photoWidth = options.outWidth;
						        int photoHeight = options.outHeight;
					        
						        // Same scale rule as getFirstHeapSizeCheckResult; the
						        // bitmapSamplingValue set by checkHeapSize is used just below as
						        // inSampleSize.
						        int scaleFactor = Math.min( photoWidth/displayWidth, photoHeight/displayHeight);
						        
						        boolean heapSizeCheckFlag = checkHeapSize(photoWidth, photoHeight, scaleFactor);
						        
						        // close() runs at once and, through clearImageViewData, recycles
						        // the bitmaps built so far.
						        if( true != heapSizeCheckFlag) {
						        	Log.w(TAG, "CLOSE WEBVIEW, CAUSE : LOW MEMORY");
									close();
									break;
								}
						        // << HEAP SIZE CHECK
				
						        options.inJustDecodeBounds = false;
						        options.inSampleSize = bitmapSamplingValue;
						        options.inPurgeable = true;
						        options.inDither = false;
						        
						        Bitmap bitmap = BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + fileName, options);
						        
						        // A file that cannot be decoded is deleted together with the saved
						        // page, so a later dialog finds no saved page for this entry.
						        if(bitmap == null) {
						        	Log.w(TAG, "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");
									
						        	File file = new File(activity.getFilesDir() + "/" + fileName);
									
						        	if(true == file.exists()) {
										boolean isDelete = file.delete();
										
										Log.v(TAG, "file is deleted : " + isDelete);
									} 
									
						        	File htmlFile = new File(context.getFilesDir(), getFileNameFromUrl(currentUrl));
						        	
									if(true == htmlFile.exists()) {
										boolean isDelete = htmlFile.delete();
										
										Log.v(TAG, "html file is deleted : " + isDelete);
									}

									close();
									
									return ;
								}
						        
						        currentBitmap.add(bitmap);
		
								// The width is the display width minus both margins and the height
								// keeps the aspect ratio: display 1080, margin 54 and a 1000 x 500
								// bitmap give 972 x 486.
								int width = activity.getWindowManager().getDefaultDisplay().getWidth();
								
								int height = 0;
								
								width -= (widthMargin * 2);
								
								height = (width * bitmap.getHeight()) / bitmap.getWidth();
								
								ImageView imageView = new ImageView(activity);
								
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								
								LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
										width, height);
								imageView.setLayoutParams(imageViewLayoutParams);
								imageView.setImageBitmap(bitmap);
								
								currentImageView.add(imageView);
								
								if (false == TextUtils.isEmpty(link)) { // Set not-null click listener only when a link for image exists
									imageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Handles the same markers as the WebView client, but
											// [userIdLink], [selfLink] and plain links open in the
											// link WebView over the hidden image area with the
											// error layout enabled; a plain link containing "#"
											// does nothing beyond the app click.
											boolean isCrossPromotionView = isCrossPromotionView();
											if(isCrossPromotionView) {
												sendAppClick();
											}
											
											if(link.toLowerCase().contains("http://[run]".toLowerCase())) {
												Log.d(TAG, "RUN WINDOW");

												sendClickLog();

												String gameCode = link.substring("http://[run]".length());
												DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, getAdKey(), new Runnable() {
													@Override
													public void run() {
														close();
													}
												});
											} else if(link.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
												Log.d(TAG, "NEW WINDOW");
												sendClickLog();
												String requestUrl = link.substring("http://[blankLink]".length());
												
												requestUrl = checkValidProtocol(requestUrl);
												
												startActivityFromUrl(requestUrl);
											} else if(link.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
												Log.d(TAG, "USERID WINDOW");
												sendClickLog();
												String requestUrl = link.substring("http://[userIdLink]".length());
												
												requestUrl = checkValidProtocol(requestUrl);
												
												isErrorViewEnable = true;
												imageViewScrollView.setVisibility(View.GONE);
												linkWebViewFrameLayout.setVisibility(View.VISIBLE);
												linkWebView.setVisibility(View.VISIBLE);
												
												if(requestUrl.contains("?")) {
													requestUrl = requestUrl + "&userId=" + playerID;
													linkWebView.loadUrl(requestUrl);
												} else {
													requestUrl = requestUrl + "?userId=" + playerID;
													linkWebView.loadUrl(requestUrl);
												}
											} else if(link.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
												Log.d(TAG, "CURRENT WINDOW");
												sendClickLog();
												String requestUrl = link.substring("http://[selfLink]".length());
												 
												requestUrl = checkValidProtocol(requestUrl);
												
												isErrorViewEnable = true;
												imageViewScrollView.setVisibility(View.GONE);
												linkWebViewFrameLayout.setVisibility(View.VISIBLE);
												linkWebView.setVisibility(View.VISIBLE);
												
												linkWebView.loadUrl(requestUrl);
											} else if(link.contains("market://details?id=")) {
												Log.d(TAG, "DEFAULT WINDOW");
												sendClickLog();
												
												startActivityFromUrl(link);
											} else if (!TextUtils.isEmpty(link) && !link.contains("#")) {
												Log.d(TAG, "DEFAULT WINDOW");
												sendClickLog();
												
												isErrorViewEnable = true;
												imageViewScrollView.setVisibility(View.GONE);
												linkWebViewFrameLayout.setVisibility(View.VISIBLE);
												linkWebView.setVisibility(View.VISIBLE);
												
												linkWebView.loadUrl(link);
											}
										}
									});
								}
								
								((ViewGroup)view).addView(imageView);
							}
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								imageViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						} else {
							// A page with no matching img tag closes this popup.
							close();
						}
					}
				}
			});
	}
	
	/**
	 * Click log with the entry's seq (default 0) and segment ids (default -1); nothing is sent
	 * without a current entry.
	 */
	private void sendClickLog() {
		if(currentUrl != null) {
			int seq = currentUrl.optInt("seq", 0);
			int csId = -1;
			long hId = -1L, sId = -1L;

			JSONObject jsonObject = currentUrl.optJSONObject("segmentInfo");
			
			if(jsonObject != null) {
				csId = jsonObject.optInt("csId", -1);
				hId = jsonObject.optLong("hId", -1L);
				sId = jsonObject.optLong("sId", -1L);
			}

			PromotionLog.clickPopupView(webViewLocation, seq, csId, hId, sId);
		}
 	}

	/**
	 * Empties mainView, dropping the WebViews and images from the view tree, before the dialog is
	 * dismissed.
	 */
	@Override
	public void dismiss() {
		if (mainView != null) {
			((ViewGroup)mainView).removeAllViews();
		}

		super.dismiss();
	}

	@Override
	public void onResume() {
		// Refits the images, and toggles the WebView container, before the supertype's handling.
		resizeImageView();
		super.onResume();
	}

	@Override
	public void onConfigurationChanged() {
		// A rotation changes the display width, so the images are refitted before the supertype's
		// handling.
		resizeImageView();
		super.onConfigurationChanged();
	}
}

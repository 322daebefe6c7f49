package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one WebView's navigation state: the tracking id, a once-only open-log flag, the error flag
 * and the current set of views. Any view reference may be null, and every helper checks for that
 * before using it.
 */
public class ForumWebViewClient extends WebViewClient {

    public static final String FORUM_SCHEME = "forum";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";
    public static final String RUN_URL = "run://";
	public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
	/**
	 * Both spellings are listed because String.contains is case-sensitive. A URL is treated as a
	 * reward URL if it contains either one anywhere.
	 */
	private static final String REWARD_STRING_1 = "http://receiverewardok";
	private static final String REWARD_STRING_2 = "http://receiveRewardOk";
	/**
	 * In a reward URL, the text after this marker is taken as a follow-up URL to load.
	 */
	private static final String ACTION_STRING = "action=";
    private static final String TAG = ForumWebViewClient.class.getName();

    private static final int TITLE_MAX_LENGTH = 50;

    /**
     * Added to purchase URIs and to the detail map of the open log.
     */
    private String trackingId;
    /**
     * Starts false for each client instance and becomes true after the first open log is sent.
     * Later open-log requests from the page are then dropped.
     */
    private boolean completeOpenLog;

    private Activity activity;
    private ForumWebViewDialog dialog;

    private ForumViewConfiguration configuration;
    private UIView.UIViewListener uiViewListener;

    /**
     * Set only by onReceivedError. It is cleared when a page starts and on every intercepted
     * navigation, and onPageFinished reads it through setErrorView.
     */
    private boolean isError = false;
    
    private TextView titleTextView;
    private FrameLayout webViewFrame;
    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ProgressBar progressBar;
    private LinearLayout titlebarLayout;
    private Button floatingBackButton;
	private View errorView;

    /**
     * A null layout leaves every view field null, so the client still routes URLs but changes no
     * views. The configuration is used without a null check by every view helper, so it must be
     * non-null.
     */
    public ForumWebViewClient(Activity activity, ForumWebViewLayout layout, ForumViewConfiguration configuration, String trackingId, ForumWebViewDialog dialog, UIView.UIViewListener uiViewListener) {
        this.activity = activity;
        
        this.configuration = configuration;
        this.dialog = dialog;
        
        if (layout != null) {
        	this.controllerLayout = layout.getControllerLayout();
        	this.backButton = layout.getBackPressedButton();
        	this.forwardButton = layout.getForwardButton();
        	this.refreshButton = layout.getRefreshButton();
        	this.stopButton = layout.getStopButton();
        	this.progressBar = layout.getProgressBar();
        	this.titlebarLayout = layout.getTitlebarLayout();
        	this.titleTextView = layout.getTitleTextView();
        	this.webViewFrame = layout.getWebViewFrameLayout();
        	this.errorView = layout.getErrorView();
        	this.floatingBackButton = layout.getFloatingBackButton();
        }
        this.trackingId = trackingId;
        this.uiViewListener = uiViewListener;
        this.completeOpenLog = false;
	}

    /**
     * For each view, state is copied only when both the old and the new view exist. The field is
     * then replaced even if the new view is null, so a layout missing a view stops that view from
     * being updated. A null layout changes nothing.
     */
    public void setLayout(ForumWebViewLayout layout) {
    	if (layout != null) {
	    	LinearLayout tempControllerLayout = layout.getControllerLayout();
	    	if (tempControllerLayout != null && controllerLayout != null) {
	    		tempControllerLayout.setVisibility(controllerLayout.getVisibility());
	    		tempControllerLayout.setEnabled(controllerLayout.isEnabled());
	    	}
	    	this.controllerLayout = tempControllerLayout;
	    	ImageButton tempBackButton = layout.getBackPressedButton();
	    	if (tempBackButton != null && backButton != null) {
	    		tempBackButton.setVisibility(backButton.getVisibility());
	    		tempBackButton.setEnabled(backButton.isEnabled());
	    	}
	    	this.backButton = tempBackButton;
	    	ImageButton tempForwardButton = layout.getForwardButton();
	    	if (tempForwardButton != null && forwardButton != null) {
	    		tempForwardButton.setVisibility(forwardButton.getVisibility());
	    		tempForwardButton.setEnabled(forwardButton.isEnabled());
	    	}
	    	this.forwardButton = tempForwardButton;
	    	ImageButton tempRefreshButton = layout.getRefreshButton();
	    	if (tempRefreshButton != null && refreshButton != null) {
	    		tempRefreshButton.setVisibility(refreshButton.getVisibility());
	    		tempRefreshButton.setEnabled(refreshButton.isEnabled());
	    	}
	    	this.refreshButton = tempRefreshButton;
	    	ImageButton tempStopButton = layout.getStopButton();
	    	if (tempStopButton != null && stopButton != null) {
	    		tempStopButton.setVisibility(stopButton.getVisibility());
	    		tempStopButton.setEnabled(stopButton.isEnabled());
	    	}
	    	this.stopButton = tempStopButton;
	    	ProgressBar tempProgressBar = layout.getProgressBar();
	    	if (tempProgressBar != null && progressBar != null) {
	    		tempProgressBar.setVisibility(progressBar.getVisibility());
	    		tempProgressBar.setEnabled(progressBar.isEnabled());
	    	}
	    	this.progressBar = tempProgressBar;
	    	LinearLayout tempTitlebarLayout = layout.getTitlebarLayout();
	    	if (tempTitlebarLayout != null && titlebarLayout != null) {
	    		tempTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
	    		tempTitlebarLayout.setEnabled(titlebarLayout.isEnabled());
	    	}
	    	this.titlebarLayout = tempTitlebarLayout;
	    	TextView tempTitleTextView = layout.getTitleTextView();
	    	if (tempTitleTextView != null && titleTextView != null) {
	    		tempTitleTextView.setVisibility(titleTextView.getVisibility());
	    		tempTitleTextView.setEnabled(titleTextView.isEnabled());
	    		// The title is the only view whose text is copied too, so the new layout keeps
	    		// showing the current page title.
	    		tempTitleTextView.setText(titleTextView.getText());
	    	}
	    	this.titleTextView = tempTitleTextView;
	    	FrameLayout tempWebViewFrame = layout.getWebViewFrameLayout();
	    	if (tempWebViewFrame != null && webViewFrame != null) {
	    		tempWebViewFrame.setVisibility(webViewFrame.getVisibility());
	    		tempWebViewFrame.setEnabled(webViewFrame.isEnabled());
	    	}
	    	this.webViewFrame = tempWebViewFrame;
	    	View tempErrorView = layout.getErrorView();
	    	if (tempErrorView != null && errorView != null) {
	    		tempErrorView.setVisibility(errorView.getVisibility());
	    		tempErrorView.setEnabled(errorView.isEnabled());
	    	}
	    	this.errorView = tempErrorView;
	    	Button tempFloatingBackButton = layout.getFloatingBackButton();
	    	if (tempFloatingBackButton != null && floatingBackButton != null) {
	    		tempFloatingBackButton.setVisibility(floatingBackButton.getVisibility());
	    		tempFloatingBackButton.setEnabled(floatingBackButton.isEnabled());
	    	}
	    	this.floatingBackButton = tempFloatingBackButton;
    	}
    }

    /**
     * Runs in this order: clear any error left from the previous page, show progress, update back
     * and forward for the current history, then swap refresh for stop.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.v(TAG, "onPageStarted : " + url);
		this.isError = false;
        setProgressBar(View.VISIBLE);
        setBackForward(view);
        setStop();
        super.onPageStarted(view, url, favicon);
    }

	/**
	 * Returning true stops the WebView from loading the URL. Returning false, or falling through
	 * to the default at the end, lets it load. The scheme tests run in order, so a URL that
	 * matches the deep-link scheme never reaches the later prefix checks.
	 */
	@Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		Log.v(TAG, "shouldOverrideUrlLoading : " + url);
		// Clears the flag so an error from the page being left does not show the error view for
		// the new navigation.
		this.isError = false;

        if(TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");

            return false;
        }

        Uri uri =  Uri.parse(url);

        if(uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");

            return false;
        }

        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        final String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        // A URL with no scheme, such as a relative one, is left for the WebView to load normally.
        if(TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");

            return false;
        }

        // The scheme is compared case-insensitively. Every deep-link URL is consumed by the return
        // true after the host branches, including malformed ones.
        if(scheme.equalsIgnoreCase(ForumWebViewDeepLinkManager.getScheme())) {
            if(TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");

                return true;
            }

            // Commands on this host are chosen by path. The switch matches paths exactly and is
            // case-sensitive, so /Show falls to the default case and is only logged.
            if ("nmwebview".equalsIgnoreCase(host)) {
                if(TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");

                    return true;
                }

                switch (path) {
                    case "/show": {
                        // An empty url parameter reports a DEEPLINK error to the dialog. Otherwise
                        // the parsed URL is started as its own deep link.
                        String loadUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + loadUrl);

                        if (TextUtils.isEmpty(loadUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            
                            dialog.reportResult("DEEPLINK", -6211201, "url is null or empey");
                            return true;
                        }
                        ForumWebViewDeepLinkManager.startDeepLink(Uri.parse(loadUrl));
                        break;
                    }
                    case "/run": {
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);

                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            
                            dialog.reportResult("DEEPLINK", -6211200, "gameCode is null or empty");
                            return true;
                        }
                        // The game detail URL comes from the session, and the dialog offers to run
                        // or install the game with this code.
                        String gameDetailUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameDetailUrl, gameCode, 0, null);


                        break;
                    }
                    case "/purchase": {
                        String productCode = uri.getQueryParameter("productCode");
                        // A missing product code is only logged, and no purchase starts.
                        if(TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }
                        Uri purchaseUri = ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode);
                        ForumWebViewDeepLinkManager.startDeepLink(purchaseUri);
                        break;
                    }
                    case "/reward": {
                        // The reward listener is notified before the callback is checked, so the
                        // reward is reported even when the callback is missing or rejected.
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }

                        String callbackString = uri.getQueryParameter("callback");

                        // The callback name is pasted into a javascript: URL only if
                        // Utils.isCallbackName accepts it. For example, callback=onDone runs
                        // javascript:onDone().
                        if (!TextUtils.isEmpty(callbackString) && Utils.isCallbackName(callbackString)) {
                            view.loadUrl("javascript:" + callbackString + "()");
                        }

                        break;
                    }
                    case "/paste": {
                        String callbackString = uri.getQueryParameter("callback");

                        // The clipboard is read before the callback and host checks, but its text
                        // reaches the page only when all three checks pass.
                        String clipData = Utils.getClipData(activity);
                        Log.v("clipData", clipData);
                        // Only a page on the host the forum was opened with gets the clipboard
                        if (!TextUtils.isEmpty(callbackString) && Utils.isCallbackName(callbackString) && Utils.isSameHost(view.getUrl(), dialog.getUrl())) {
                            // When the checks pass but the clipboard is empty, nothing is run on
                            // the page and a DEEPLINK error is reported. For example, clipboard
                            // text a"b would otherwise be passed as the literal "a\"b".
                            if (!TextUtils.isEmpty(clipData)) {
                                // clipboard text is passed as an escaped JS string literal
                                view.loadUrl("javascript:" + callbackString + "(" + JSONObject.quote(clipData) + ")");
                            } else {
                                Log.w(TAG, "clipData is null or empty");

                                dialog.reportResult("DEEPLINK", -6211203, "clipData is null or empty");
                            }
                        }else{
                            
                            // This is reached when the callback name is empty or rejected, or when
                            // the page's host differs from the dialog's URL.
                            dialog.reportResult("DEEPLINK", -6211204, "callbackString is null or empty");
                        }
                        break;
                    }
                    case "/copy": {
                        // The text parameter is placed on the clipboard as a plain-text clip. If
                        // the clipboard service is unavailable, the copy is skipped without a
                        // report.
                        String copyText = uri.getQueryParameter("text");
                        Log.v("copyText", copyText);
                        if (!TextUtils.isEmpty(copyText)) {
                            ClipboardManager clipboard;
                            clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText("simple text", copyText);
                                clipboard.setPrimaryClip(clip);
                            }
                        } else {
                            Log.w(TAG, "copyText is null or empty");

                            dialog.reportResult("DEEPLINK", -6211205, "text is nil or empty");
                        }
                        break;
                    }
                    case "/sendlog": {
                        // All three parameters must be present and valid. A non-numeric or missing
                        // id, bad JSON, or a null caught along the way ends the command with only
                        // a stack trace.
                        String logIdParam = uri.getQueryParameter("logId");
                        String logDetailIdParam = uri.getQueryParameter("logDetailId");
                        String logDesParam = uri.getQueryParameter("logDes");
                        try {
                            int log_id = Integer.parseInt(logIdParam);
                            int log_detail_id = Integer.parseInt(logDetailIdParam);
                            JSONObject jsonObj = new JSONObject(logDesParam);
                            Map<String, Object> des = Utils.toMap(jsonObj);

                            // Only log id 600 is forwarded. Requests with any other id are parsed
                            // and then dropped.
                            if (log_id == 600) {
                                if (log_detail_id == 6) {
                                    // the open log is sent only once
                                    if (!completeOpenLog) {
                                        // The tracking id is added to the page-supplied details
                                        // before the single open log is sent.
                                        des.put("trackingId", trackingId);
                                        ForumWebViewLog.sendLog(log_id, log_detail_id, des);
                                        completeOpenLog = true;
                                    }
                                } else {
                                    ForumWebViewLog.sendLog(log_id, log_detail_id, des);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        Log.w(TAG, "undefined path.");
                        break;
                }
            }
			else if ("app.event.manager".equalsIgnoreCase(host)) {
				// The whole URI is started as a deep link, and then the shared forum web view is
				// closed.
				ForumWebViewDeepLinkManager.startDeepLink(uri);

                ForumWebView webView = ForumWebView.getInstance();
                webView.close();
			}
			else {

                // Any other host is opened as a deep link after two changes: a close marker is
                // appended first, then a callback parameter is added to the result. If the web
                // view has no callback set, "forum" is used.
                Uri closeUri = ForumWebViewDeepLinkManager.appendClose(url);
                String callback = ForumWebView.getInstance().getCallback();
                String openurl = closeUri.toString();
                if(TextUtils.isEmpty(callback)){
                    callback = "forum";
                }
                Uri newUri = ForumWebViewDeepLinkManager.appendCallback(openurl, callback);
                ForumWebViewDeepLinkManager.startDeepLink(newUri);
			}

            return true;
        }
		else if (scheme.equalsIgnoreCase("intent")) {
			Intent intent = null;

			try {
				// The URL is parsed as an intent: URI. Adding the browsable category and clearing
				// the component and selector limits the launch to activities that accept browsable
				// implicit intents.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				activity.startActivity(intent);

			} catch (URISyntaxException e) {
				// A URL that cannot be parsed is only logged. The branch still returns true, so
				// the WebView does not load it either.
				e.printStackTrace();
			} catch (ActivityNotFoundException e) {
				// 실행시킬 activity가 없어서 exception이 발생한 경우
				if (intent != null) {
					// If no app can handle the intent, a browser_fallback_url extra is loaded in
					// this WebView when present.
					String fallbackURL = intent.getStringExtra("browser_fallback_url");

					if (!TextUtils.isEmpty(fallbackURL)) {
						view.loadUrl(fallbackURL);

						return true;
					}

					String packageName = intent.getPackage();

					if (!TextUtils.isEmpty(packageName)) {
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException marketException) {
							marketException.printStackTrace();
						}

						return true;
					}
				}
			}

            // Every intent: URL is consumed here, whether it launched, fell back or failed.
            return true;
		}
		else if (scheme.equalsIgnoreCase("market")) {
			try {
				// market: URLs are handed to the system unchanged. If no store app is installed,
				// the error is only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);

            } catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

            return true;
		}
        else	if(url.startsWith(FORUM_SCHEME)) {
			if(CLICK_HOST.equals(host) && DEEPLINK_PATH.equals(path)) {
				String urlString = uri.getQueryParameter("url");
				if(!TextUtils.isEmpty(urlString)) {
					ForumWebViewDeepLinkManager.startDeepLink(Uri.parse(urlString));
                } else {
					Log.e(TAG, "click event: deeplink url is null");
                }
			}

            return true;
		}
		else if(url.startsWith(COMMONWEBSHOP_SCHEME)) {
			// On the click host, the productCode parameter is turned into a purchase deep link.
			// Other hosts are swallowed without action.
			if(CLICK_HOST.equals(host)) {
				String productCode = uri.getQueryParameter("productCode");
				ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
			}

            return true;
		}
		else if(url.contains(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");
            String gameCode = url.substring(RUN_URL.length());
            String gameDetailUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            // This uses the same run-or-install dialog as the /run command above.
            DialogUtility.showRunorInstallGame(activity, gameDetailUrl, gameCode, 0, null);
            return true;
		}
        else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
            Log.d(TAG,"showViewListener. onRewarded");
            if (uiViewListener != null) {
                uiViewListener.onRewarded();
            }

			int startIdx = url.indexOf(ACTION_STRING);

			if(startIdx > -1) {
				String subString = url.substring(startIdx + ACTION_STRING.length());
				Log.d("shouldOverrideUrlLoading - substring", subString);
				String actionScheme = Uri.parse(subString).getScheme();
				// Only http and https follow-up URLs are loaded. Any other scheme is dropped, but
				// the branch still returns true.
				if ("http".equalsIgnoreCase(actionScheme) || "https".equalsIgnoreCase(actionScheme)) {
					view.loadUrl(subString);
				}

				return true;
			}
		}

		// Reward URLs without action=, and every unmatched URL, fall through to the default
		// WebViewClient handling, which lets the WebView load them.
		return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Runs in this order: hide progress, choose between the error view and the page using isError,
     * update back and forward for the new history entry, then swap stop back to refresh.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);
        setProgressBar(View.GONE);
        setErrorView(view);
        setBackForward(view);
        setRefresh();
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);
        // Only the flag is set here. The error view appears at onPageFinished, which reads it.
        this.isError = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Progress is reset to zero both when the bar is shown and when it is hidden, so each load
     * starts from empty. Nothing happens when the configuration turns the bar off.
     */
    private void setProgressBar(int visibility) {
        if (configuration.isUseProgressBar() && progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(visibility);
        }
    }

    private void setFloatingBack(WebView webView) {
    	if (configuration.isUseControllerBar() == false && configuration.isUseFloatingBackButton() && floatingBackButton != null) {
            if (webView.canGoBack()) {
            	floatingBackButton.setVisibility(View.VISIBLE);
            } else {
            	floatingBackButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This runs at both page start and page finish, so the buttons follow the history before and
     * after the load. A button is left alone when the controller bar configuration does not use
     * it.
     */
    private void setBackForward(WebView webView) {
        if (configuration.isUseControllerBar() && controllerLayout != null) {
            if (configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
                if (webView.canGoBack()) {
                    backButton.setEnabled(true);
                } else {
                    backButton.setEnabled(false);
                }
            }

            if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
                if (webView.canGoForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Refresh and stop take turns in the same place. This shows refresh and hides stop, and it
     * acts only when refresh is configured and both buttons exist.
     */
    private void setRefresh() {
        if (configuration.isUseControllerBar() && controllerLayout != null) {
            if (configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                refreshButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * This is the reverse of setRefresh: while a page loads, stop is shown in place of refresh.
     */
    private void setStop() {
        if (configuration.isUseControllerBar() && controllerLayout != null) {
            if (configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * If any required view or the WebView is missing, a warning is logged and no visibility
     * changes.
     */
    private void setErrorView(WebView webView) {
    	if (webViewFrame == null) {
    		Log.w(TAG, "webViewFrame is null");
    	} else if (webView == null) {
    		Log.w(TAG, "webView is null");
    	} else if (errorView == null) {
    		Log.w(TAG, "errorView is null");
    	} else if (titleTextView == null) {
        	Log.w(TAG, "titleTextView is null");
        } else {
        	// On error, the frame, WebView and title are hidden, the error view is shown, and
        	// loading is stopped. Otherwise all of them are shown again and the error view is
        	// hidden, so a successful load after an error restores the page.
        	if (isError) {
        		webViewFrame.setVisibility(View.GONE);
        		webView.setVisibility(View.GONE);
        		titleTextView.setVisibility(View.GONE);
        		errorView.setVisibility(View.VISIBLE);
        		
        		webView.stopLoading();
        	} else {
        		webViewFrame.setVisibility(View.VISIBLE);
        		webView.setVisibility(View.VISIBLE);
        		titleTextView.setVisibility(View.VISIBLE);
        		errorView.setVisibility(View.GONE);
        	}
        }
    }
}

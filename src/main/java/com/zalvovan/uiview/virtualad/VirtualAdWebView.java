/*
 * Shows a multi-step ad page in a WebView and reports its life cycle to the listeners. loadUrl
 * first fetches the page through VirtualAdNetwork, then loads the same URL into the WebView on the
 * main thread. When the page finishes, the WebViewClient shows the view, pushes the stored SKU
 * list into the page's sessionStorage, and fires the impression and open callbacks. The page talks
 * back by navigating to URLs with the "virtualad" scheme, which shouldOverrideUrlLoading sends
 * through parseUrl to next, click, close or finish. Several callbacks share the cancellable,
 * cancelled, timeout and isStopLoad flags, impressLogTime and the step in logData. These decide
 * which failure, dismiss and loading listeners fire.
 */
package com.zalvovan.uiview.virtualad;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 가상 광고 화면 웹뷰
 */
public class VirtualAdWebView {
    private static final String TAG = VirtualAdWebView.class.getName();

    /**
     * Scheme, hosts and paths of the URLs the page navigates to; the startsWith check on
     * VAD_SCHEME decides interception, then parseUrl matches the host and, for click and close,
     * the path.
     */
    static final String VAD_SCHEME          = "virtualad";
    static final String VAD_NEXT_HOST       = "next";
    static final String VAD_CLICK_HOST      = "click";
    static final String VAD_CLOSE_HOST      = "close";
    static final String VAD_FINISH_HOST     = "finish";
    static final String VAD_EXPLICIT_PATH   = "/explicit";
    static final String VAD_IMPLICIT_PATH   = "/implicit";
    static final String VAD_DEEPLINK_PATH   = "/deeplink";
    static final String VAD_PURCHASE_PATH   = "/purchase";

    /**
     * Cause strings for implicit close logs; close on the implicit path always uses
     * CAUSE_TIME_OVER, while cancelAndClose logs whatever cause its caller passes.
     */
    public static final String CAUSE_OPEN_OTHER     = "open_other";
    public static final String CAUSE_NETWORK_ERROR  = "network_error";
    public static final String CAUSE_TIME_OVER      = "time_over";
    public static final String CAUSE_START_GAME     = "start_game";
    public static final String CAUSE_DISMISS        = "dismiss";

    /**
     * Called on nearly every path that ends the ad screen, success and failure alike, so it is the
     * one hook that tells the owner the screen is gone.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Fires only when a finished page is the first impression of this instance and the step is 1.
     */
    public interface OnLoadCompleteListener {
        void onLoadComplete();
    }


    private WebView webView;
    private WebViewClient webViewClient;
    /**
     * True from the start of loadUrl until the fetch fails or the page finishes or errors;
     * cancel() only records a cancellation inside this window.
     */
    private boolean cancellable = false;
    /**
     * Checked and cleared by the network callback and by onPageFinished; the watchdog runnable
     * also does nothing while it is set.
     */
    private boolean cancelled = false;
    /**
     * Starts true and is set false only when a page finishes or errors, so a watchdog posted in
     * onPageStarted treats the load as timed out unless one of those came first.
     */
    private boolean timeout = true;
    /**
     * Set when loading was cut off by the watchdog or by an error, so the onPageFinished that
     * follows is ignored; loadUrl resets it for each new load.
     */
    private boolean isStopLoad = false;
    /**
     * Wall-clock millis of the first impression; 0 means none yet, and every dwell time is
     * measured from this value.
     */
    private long impressLogTime = 0;
    private VirtualAdLogData logData;
    /**
     * Copied into next-step URIs, but only when nonzero.
     */
    private int systemUiVisibility;
    private UIView.UIViewListener uiViewListener;

    private VirtualAdPopup.LoadingListener loadingListener;
    private OnDismissListener onDismissListener;
    private OnLoadCompleteListener onLoadCompleteListener;

    /**
     * The client is installed here, so the WebView is fully configured before any loadUrl.
     */
    public VirtualAdWebView(WebView webView, VirtualAdLogData logData, int systemUiVisibility,
                            UIView.UIViewListener uiViewListener, VirtualAdPopup.LoadingListener loadingListener) {
        this.webView                = webView;
        this.logData                = logData;
        this.systemUiVisibility     = systemUiVisibility;
        this.uiViewListener         = uiViewListener;
        this.loadingListener        = loadingListener;

        initWebView();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        onLoadCompleteListener = listener;
    }

    /**
     * 가상 광고를 웹뷰에 로드한다.
     *
     * 1. 가상 광고 HTML 문서를 네트워크에서 요청한다.
     * 1.1 요청이 실패하면 실패 리스너 호출
     * 2. 요청이 성공하면 웹뷰에 url을 로드한다.
     * 2.1 웹뷰가 모든 리소스를 로드하면 onPageFinished가 호출된다.
     * 3. 웹뷰가 모든 리소스를 다 로드하면 성공 리스너를 호출한다.
     */
    public void loadUrl(final String url) {
        // With no WebView or no URL, this reports failure, dismisses and calls onLoad(true)
        // without any network request.
        if (webView == null) {
            Log.e(TAG, "loadUrl: webView is null");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
            if (null != loadingListener) {
                loadingListener.onLoad(true);
            }
        } else if (url == null) {
            Log.w(TAG, "loadUrl: url is null");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
            if (null != loadingListener) {
                loadingListener.onLoad(true);
            }
        } else {
            // The view stays hidden until onPageFinished shows it, and cancel() takes effect from
            // this point.
            webView.setVisibility(View.GONE);
            cancellable = true;
            isStopLoad = false;
            // Step 1 uses VirtualAdNetwork.TIME_OUT_SEC and later steps use the configured HTTP
            // timeout; onPageStarted picks the same value for its watchdog.
            int timeout = VirtualAdNetwork.TIME_OUT_SEC;
            if (logData.getStep() > 1) {
                timeout = ConfigurationImpl.getInstance().getHttpTimeOutSec();
            }
            VirtualAdNetwork.getVirtualAdHtml(url, timeout, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String cacheHtml) {
                    // On success the WebView requests url itself; the HTML passed as cacheHtml is
                    // not handed to it here.
                    if (result.isSuccess()) {
                        // A cancel() during the fetch ends the load here, and the flag is cleared
                        // so the next loadUrl starts clean.
                        if (cancelled) {
                            cancelled = false;
                            Log.d(TAG, "virtual ad cancelled");
                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }
                            if (onDismissListener != null) {
                                onDismissListener.onDismiss();
                            }
                            if (null != loadingListener) {
                                loadingListener.onLoad(true);
                            }
                        } else {
                            // The result may arrive off the main thread, and WebView calls must
                            // run on the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(url);
                                }
                            });
                        }
                    } else {
                        // Fetch failure closes the cancel window and reports onLoad(false), unlike
                        // the null-input and cancelled paths, which pass true.
                        cancellable = false;
                        if (null != uiViewListener) {
                            uiViewListener.onFailed();
                        }
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss();
                        }
                        if (null != loadingListener) {
                            loadingListener.onLoad(false);
                        }
                    }
                }
            });
        }
    }

    public void reload() {
        if (webView == null) {
            Log.e(TAG, "reload: webView is null");
        } else {
            webView.reload();
        }
    }

    public boolean isCancellable() {
        return cancellable;
    }

    /**
     * Only sets a flag; the teardown happens later in the network callback or onPageFinished.
     * Outside the cancellable window the call is ignored.
     */
    public void cancel() {
        if (isCancellable()) {
            cancelled = true;
        }
    }

    public void closeByBackButton() {
        if (webView == null) {
            Log.e(TAG, "closeByBackButton: webView is null");
        } else {
            // Posted to the main thread because it changes view visibility. Unlike cancelAndClose,
            // it does not set cancelled or call the dismiss listener.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.GONE);
                    long currTime = getTimeOnCurrStep();
                    VirtualAdLog.explicitCloseVirtualAD(logData, currTime);
                    if (null != uiViewListener) {
                        uiViewListener.onClosed();
                    }
                }
            });
        }
    }

    /*
    * 광고 화면을 닫고 cause와 함께 implicit close 로그를 남긴다.
    */
    public void cancelAndClose(final String cause) {
        if (webView == null) {
            Log.e(TAG, "cancelAndClose: webView is null");
        } else {
            // Set at once, before the post, so that a fetch result or page finish still pending
            // sees it and does not show the page.
            cancelled = true;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.GONE);
                    long currTime = getTimeOnCurrStep();
                    VirtualAdLog.implicitCloseVirtualAD(logData, currTime, cause);
                    if (null != uiViewListener) {
                        uiViewListener.onClosed();
                    }
                    if (onDismissListener != null) {
                        onDismissListener.onDismiss();
                    }
                }
            });
        }
    }

    private void initWebView() {
        if (webView == null) {
            Log.e(TAG, "initWebView: webView is null");
            return;
        }

        // Page events drive the whole flow: a started page arms a watchdog, a finished page
        // reveals the ad and logs the impression, errors report failure, and "virtualad" URLs are
        // intercepted.
        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: " + url);
                // Watchdog for this page start. For example, at step 2 with a configured 10 s, it
                // runs after 10000 ms and, unless the page finished, errored or was cancelled
                // meanwhile, stops loading and reports failure with onLoad(false).
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            Log.d(TAG, "already cancelled: " + url);
                        } else if (timeout) {
                            Log.d(TAG, "timeout: " + url);
                            if (null != webView) {
                                // Marks the stop so that the onPageFinished triggered by
                                // stopLoading is ignored instead of showing a half-loaded page.
                                isStopLoad = true;
                                webView.stopLoading();
                            }
                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }
                            if (onDismissListener != null) {
                                onDismissListener.onDismiss();
                            }
                            if (null != loadingListener) {
                                loadingListener.onLoad(false);
                            }
                        }
                    }
                };
                int timeout = VirtualAdNetwork.TIME_OUT_SEC;
                if (logData.getStep() > 1) {
                    timeout = ConfigurationImpl.getInstance().getHttpTimeOutSec();
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(runnable, timeout * 1000);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                boolean overrideUrl;
                // Any URL whose text starts with "virtualad" is consumed so the WebView never
                // navigates to it; everything else gets the default handling.
                if (url.startsWith(VAD_SCHEME)) {
                    Log.d(TAG, "url: " + url);
                    overrideUrl = true;

                    parseUrl(url, view);
                } else {
                    overrideUrl = super.shouldOverrideUrlLoading(view, url);
                }

                return overrideUrl;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finish that follows the watchdog or an error is only logged.
                if (true == isStopLoad) {
                    Log.d(TAG, "stopLoading: " + url);
                } else {
                    Log.d(TAG, "onPageFinished: " + url);
                    // Closes the cancel window and disarms every pending watchdog for this
                    // instance.
                    cancellable = false;
                    timeout = false;
                    // A cancel that arrived while the page loaded: onFailed is reported only at
                    // step 1, and later steps just dismiss.
                    if (cancelled) {
                        cancelled = false;
                        Log.d(TAG, "virtual ad cancelled");
                        if (1 == logData.getStep()) {
                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }
                        }
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss();
                        }
                        if (null != loadingListener) {
                            loadingListener.onLoad(true);
                        }
                    } else {
                        /* SkuList를 Session Storage에 저장 */
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        SkuDataManager dataManager = new SkuDataManager(context);
                        String strSkuList = dataManager.getSkuList();

                        Log.d(TAG, "skuList: " + strSkuList);

                        Map<String, String> sessionStorageMap = new HashMap<>();
                        if (!TextUtils.isEmpty(strSkuList)) {
                            sessionStorageMap.put("SkuList", strSkuList);
                        }

                        Log.d(TAG, "session storage data: " + sessionStorageMap.toString());

                        WebViewSessionStorage sessionStorage = new WebViewSessionStorage(view);
                        sessionStorage.setItems(sessionStorageMap);


                        webView.setVisibility(View.VISIBLE);
                        // The impression is logged at most once per instance, and onOpened and
                        // onLoadComplete follow only on step 1, so later page finishes just show
                        // the view and call onLoad(true).
                        if (0 == impressLogTime) {
                            VirtualAdLog.impressVirtualAD(logData);
                            impressLogTime = Utils.getCurrentTimeMillis();
                            if (1 == logData.getStep()) {
                                if (null != uiViewListener) {
                                    uiViewListener.onOpened();
                                }

                                if (null != onLoadCompleteListener) {
                                    onLoadCompleteListener.onLoadComplete();
                                }
                            }
                        }
                        if (null != loadingListener) {
                            loadingListener.onLoad(true);
                        }
                        super.onPageFinished(view, url);
                    }
                }
            }

            // API 23+ overload: subresource failures are only logged, and main-frame failures go
            // through the legacy overload so both paths share one handler.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) {
                    Log.d(TAG, "onReceivedError (subresource): " + request.getUrl());
                    return;
                }
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: " + failingUrl);
                // Treated like a stop, so the following onPageFinished is ignored; the watchdog is
                // disarmed, the view hidden and failure reported with onLoad(false).
                isStopLoad = true;
                cancellable = false;
                timeout = false;
                webView.setVisibility(View.GONE);
                if (null != uiViewListener) {
                    uiViewListener.onFailed();
                }
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
                if (null != loadingListener) {
                    loadingListener.onLoad(false);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };
        // JavaScript is needed for the page itself and for the javascript: URLs that
        // WebViewSessionStorage loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true); // localStorage, sessionStorage 사용
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(webViewClient);
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // setLayerType is called by reflection with a software layer; any exception is
                // swallowed, leaving the default layer type.
                Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
                m.invoke(webView, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception e) {}
        }
    }

    /**
     * 가상 광고에서 URL 요청이 들어올 경우 실행한다.
     */
    private void parseUrl(String url, WebView wv) {
        // Routes by host; a URL with an unknown host is only logged. The finish host re-sends the
        // SKU list into the calling WebView's sessionStorage, as onPageFinished does.
        Uri uri = Uri.parse(url);
        if (uri.getScheme().equals(VAD_SCHEME)) {
            String host = uri.getHost();
            if (VAD_NEXT_HOST.equals(host)) {
                next(uri);
            } else if (VAD_CLICK_HOST.equals(host)) {
                click(uri);
            } else if (VAD_CLOSE_HOST.equals(host)) {
                close(uri);
            } else if (VAD_FINISH_HOST.equals(host)) {
                Context context = ActivityManager.getInstance().getApplicationContext();
                SkuDataManager dataManager = new SkuDataManager(context);
                String strSkuList = dataManager.getSkuList();

                Map<String, String> sessionStorageMap = new HashMap<>();

                if (!TextUtils.isEmpty(strSkuList)) {
                    sessionStorageMap.put("SkuList", strSkuList);
                }

                Log.d(TAG, "session storage data: " + sessionStorageMap.toString());

                WebViewSessionStorage sessionStorage = new WebViewSessionStorage(wv);
                sessionStorage.setItems(sessionStorageMap);
            } else {
                Log.w(TAG, "parseUrl: unknown host");
            }
        }
    }

    /**
     * next 이벤트 처리
     *
     * 1. step을 증가시키고 이전 step의 체류 시간을 기록한다.
     * 2. url 값이 없으면 impress 로그를 찍는다.
     * 3. url 값이 있으면 dismiss 콜백을 호출하고 다음 step의 딥링크를 호출한다.
     */
    private void next(Uri uri) {
        // For example, with the first impression at 1000 ms and next at 6000 ms, the step goes
        // from 1 to 2 and timeOnPrevStep becomes 5000. impressLogTime is set only while it is 0,
        // so the time is always counted from the first impression of this instance.
        int step = logData.getStep();
        ++step;
        logData.setStep(step);

        // 마지막 impress 로그를 기준으로 체류 시간을 계산한다.
        long currTime = Utils.getCurrentTimeMillis();
        if (0 == impressLogTime) {
            impressLogTime = currTime;
        }
        logData.setTimeOnPrevStep(currTime - impressLogTime);

        // Without a url parameter the same page goes on and a new impression is logged for the
        // incremented step; with one, the screen is dismissed and a deep link opens the next step
        // elsewhere.
        String nextLink = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(nextLink)) {
            VirtualAdLog.impressVirtualAD(logData);
        } else {
            if (null != onDismissListener) {
                onDismissListener.onDismiss();
            }

            // Built after the step and timeOnPrevStep were updated, so the link carries the new
            // step.
            Uri deepLinkUri = createNextUri(nextLink);
            deepLink(deepLinkUri);
        }
    }

    /**
     * click 이벤트 처리
     *
     * 1. 클릭 로그를 찍는다.(체류시간계산 Step 이동 없음)
     * 2. path를 조회하여 처리한다.
     * 3. 광고 화면 Dismiss 콜백 호출
     */
    private void click(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "click event: path is null");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
            if (null != loadingListener) {
                loadingListener.onLoad(true);
            }
        } else {
            // Hidden and logged before any link opens, with the dwell time of the current step.
            webView.setVisibility(View.GONE);
            long currTime = getTimeOnCurrStep();
            VirtualAdLog.clickVirtualAD(logData, currTime);

            if (path.equals(VAD_PURCHASE_PATH)) {
                String itemId = uri.getQueryParameter("itemId");
                if (!TextUtils.isEmpty(itemId)) {
                    Uri purchaseUri = createPurchaseUri(itemId);
                    deepLink(purchaseUri);
                } else {
                    Log.e(TAG, "click event: itemId is null");
                }
            } else if (path.equals(VAD_DEEPLINK_PATH)) {
                String deepLinkUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(deepLinkUrl)) {
                    Uri deepLinkUri = Uri.parse(deepLinkUrl);
                    deepLink(deepLinkUri);
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            } else {
                Log.e(TAG, "click event: unknown path");
            }
            // Reached for every nonempty path, even when a parameter was missing or the path was
            // unknown and no link was opened.
            if (null != uiViewListener) {
                uiViewListener.onClosed();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        }
    }

    /**
     * close 이벤트 처리
     * 1. 닫기 로그를 찍는다.(체류 시간 계산 Step 이동 없음)
     * 2. path를 조회하여 처리한다.
     */
    private void close(Uri uri) {
        // An empty path takes the failure route. An unknown path writes no close log and leaves
        // the view visible, but still calls onClosed and dismisses.
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "close event: path is null");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
            if (null != loadingListener) {
                loadingListener.onLoad(true);
            }
        } else {
            long currTime = getTimeOnCurrStep();
            if (path.equals(VAD_EXPLICIT_PATH)) {
                webView.setVisibility(View.GONE);
                VirtualAdLog.explicitCloseVirtualAD(logData, currTime);
            } else if (path.equals(VAD_IMPLICIT_PATH)) {
                webView.setVisibility(View.GONE);
                VirtualAdLog.implicitCloseVirtualAD(logData, currTime, CAUSE_TIME_OVER);
            } else {
                Log.e(TAG, "close event: unknown path");
            }
            if (null != uiViewListener) {
                uiViewListener.onClosed();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        }
    }

    /**
     * 현재 Step에 체류 시간을 반환한다.
     *
     * @return 현재 Step에 체류 시간(millisecond)
     */
    private long getTimeOnCurrStep() {
        // Has a side effect: if no impression was recorded yet, now becomes the start, so the
        // first call returns 0. For example, with the impression at 1000 ms and the call at 4000
        // ms, it returns 3000.
        long currTime = Utils.getCurrentTimeMillis();
        if (0 == impressLogTime) {
            impressLogTime = currTime;
        }
        long timeOnCurrStep = currTime - impressLogTime;
        return timeOnCurrStep;
    }

    /**
     * 딥링크를 실행한다.
     */
    private void deepLink(Uri uri) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context. If no app
        // handles the URI, the stack trace is printed and nothing else happens; callers dismiss
        // regardless.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        Context context = webView.getContext();

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 다음 Step의 virtual ad를 띄우기 위한 uri를 생성한다.
     */
    private Uri createNextUri(String fileUrl) {
        // Defaults: modal, positioned at 0,0 with width and height 100.
        return createNextUri(fileUrl, true, 0f, 0f, 100f, 100f);
    }

    /**
     * 다음 Step의 virtual ad를 띄우기 위한 uri를 생성한다.
     */
    private Uri createNextUri(String fileUrl, boolean isModal, float posX, float posY, float width, float height) {
        // Produces "nm" + game code + "://virtual.ad?" with the log fields, step, timeOnPrevStep,
        // fileUrl and layout; for example step 2 after 5000 ms gives "step=2&timeOnPrevStep=5000".
        // Uri.Builder encodes each query value.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("virtual.ad");
        builder.appendQueryParameter("popupId", logData.getPopupId());
        builder.appendQueryParameter("campaignId", logData.getCampaignId());
        builder.appendQueryParameter("patternCode", logData.getPatternCode());
        builder.appendQueryParameter("trackingId", logData.getTrackingId());
        builder.appendQueryParameter("personId", logData.getPersonId());
        builder.appendQueryParameter("step", Integer.toString(logData.getStep()));
        builder.appendQueryParameter("timeOnPrevStep", Long.toString(logData.getTimeOnPrevStep()));
        builder.appendQueryParameter("fileUrl", fileUrl);
        if (systemUiVisibility != 0) {
            builder.appendQueryParameter("systemUiVisibility", Integer.toString(systemUiVisibility));
        }
        builder.appendQueryParameter("isModal", isModal ? "Y" : "N");
        builder.appendQueryParameter("posX", Float.toString(posX));
        builder.appendQueryParameter("posY", Float.toString(posY));
        builder.appendQueryParameter("width", Float.toString(width));
        builder.appendQueryParameter("height", Float.toString(height));
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * 결제를 위한 uri를 생성한다.
     */
    private Uri createPurchaseUri(String itemId) {
        // Produces "nmiap" + game code + "://purchase?" with store, game, product, player and log
        // fields. worldId is added only when nonempty, and every NetworkExtensionCache entry is
        // appended after the fixed parameters, so a cache key equal to a fixed name appears twice.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getIAPScheme());
        builder.authority("purchase");
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", itemId);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");
        builder.appendQueryParameter("campaignId", logData.getCampaignId());
        builder.appendQueryParameter("patternCode", logData.getPatternCode());
        builder.appendQueryParameter("trackingId", logData.getTrackingId());
        builder.appendQueryParameter("personId", logData.getPersonId());

        String worldId = SessionImpl.getInstance().getWorld();
        if (!TextUtils.isEmpty(worldId)) {
            builder.appendQueryParameter("worldId", worldId);
        }

        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                builder.appendQueryParameter(key, value);
            }
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * NM Scheme을 생성한다.
     */
    private String getScheme() {
        // For example, the game code "abc" gives the scheme "nmabc".
        String scheme = "nm" + ConfigurationImpl.getInstance().getGameCode();;
        return scheme;
    }

    /**
     * IAP Scheme을 생성한다.
     */
    private String getIAPScheme() {
        String scheme = "nmiap" + ConfigurationImpl.getInstance().getGameCode();;
        return scheme;
    }
}

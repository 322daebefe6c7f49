/*
 * Shows an ad page in a PopupWindow over an Activity, sized and placed as percentages of the
 * display. initialize stores the inputs and turns the Rect into pixel size, offsets and gravity
 * through setPosition. open must come after initialize, since it reads those values and the rect,
 * then inflates the layout, shows the popup and hands its WebView to a VirtualAdWebView that loads
 * the url. The popup cannot be touched until the web view reports that loading is complete. The
 * web view's dismiss callback, close and a repeated initialize all go through dismiss, which tears
 * the popup down on the main thread.
 */
package com.zalvovan.uiview.virtualad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.util.Utils;

public class VirtualAdModelessView implements VirtualAdPopup {
    private static final String TAG = VirtualAdModelessView.class.getName();

    private Activity activity = null;
    /**
     * Not used here; it is passed unchanged to the VirtualAdWebView created in open.
     */
    private int systemUiVisibility = 0;

    private PopupWindow popupWindow = null;
    private VirtualAdWebView virtualAdWebView = null;

    private VirtualAdLogData logData = null;
    private String url = null;
    private UIView.UIViewListener uiViewListener = null;
    private LoadingListener loadingListener = null;

    private Rect rect = null;

    /**
     * Pixel size, offsets and gravity filled in by setPosition; open reads them only when the
     * popup is not full screen.
     */
    private int xSize = 0;
    private int ySize = 0;
    private int xOffset = 0;
    private int yOffset = 0;
    private int gravity = 0;

    public VirtualAdModelessView(Activity activity, int systemUiVisibility) {
        this.activity = activity;
        this.systemUiVisibility = systemUiVisibility;
    }

    public void initialize(VirtualAdLogData logData, String url, Rect rect, UIView.UIViewListener uiViewListener, LoadingListener loadingListener) {

        // Set variables
        this.logData = logData;
        this.url = url;
        this.uiViewListener = uiViewListener;
        this.loadingListener = loadingListener;

        this.rect = rect;

        // Without an activity nothing can be measured or shown, so both listeners are told of the
        // failure (onLoad(true) marks the load as failed) and setPosition is skipped.
        if (activity == null) {
            Log.e(TAG, "initialize failure: activity is null");

            if (this.uiViewListener != null) {
                this.uiViewListener.onFailed();
            }

            if (this.loadingListener != null) {
                this.loadingListener.onLoad(true);
            }

            return;
        }

        // A popup left from an earlier open is torn down first; dismiss only posts that work, so
        // it runs later on the main thread.
        if (popupWindow != null) {
            dismiss();
        }

        Log.d(TAG, "url : " + url);
        setPosition(rect);
    }

    public void open() {
        if (activity == null) {
            Log.e(TAG, "open failure: activity is null");

            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }

            if (loadingListener != null) {
                loadingListener.onLoad(true);
            }

            return;
        }

        // On API 19 and above this lets the popup lay out beyond the window's normal limits;
        // dismiss clears the flag again.
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // The layout and the web view are found by resource name at runtime, so both names must
        // exist in the app's resources.
        int resId = Utils.getLayoutId(activity, "nm_virtual_ad_view");
        View view = LayoutInflater.from(activity).inflate(resId, null);

        popupWindow = new PopupWindow(view);
        popupWindow.setContentView(view);

        int viewId = Utils.getViewId(activity, "nm_virtual_ad_webview");
        WebView webView = (WebView) view.findViewById(viewId);

        // 100% by 100% means full screen
        if (rect.width == 100.0F && rect.height == 100.0F) {
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, 0, 0);
            // Touches stay off until onLoadComplete below turns them on, so the ad cannot be
            // tapped before it has loaded.
            popupWindow.setTouchable(false);

            webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.showAtLocation(view, gravity, xOffset, yOffset);
            popupWindow.setTouchable(false);

            // The web view's own params are resized in place to the pixels from setPosition and
            // set again so the new size is applied; the popup wraps that size.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.width = xSize;
            layoutParams.height = ySize;

            webView.setLayoutParams(webView.getLayoutParams());
        }

        virtualAdWebView = new VirtualAdWebView(webView, logData, systemUiVisibility, uiViewListener, loadingListener);
        virtualAdWebView.setOnDismissListener(new VirtualAdWebView.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
            }
        });
        virtualAdWebView.setOnLoadCompleteListener(new VirtualAdWebView.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete() {
                if (popupWindow != null) {
                    popupWindow.setTouchable(true);
                }
            }
        });
        virtualAdWebView.loadUrl(url);
    }

    public void close() {
        dismiss();
    }

    public boolean isShow() {
        return popupWindow == null ? false : popupWindow.isShowing();
    }

    @Override
    public boolean hasInteraction() {
        // True only while the popup is showing and logData exists with a step other than 1.
        return isShow() && logData != null ? logData.getStep() != 1 : false;
    }

    @Override
    public void closeByDismiss() {
        // The three closeBy methods differ only in the reason string they pass to cancelAndClose;
        // each does nothing before open.
        if (virtualAdWebView != null) {
            virtualAdWebView.cancelAndClose("dismiss");
        }
    }

    @Override
    public void closeByStartGame() {
        if (virtualAdWebView != null) {
            virtualAdWebView.cancelAndClose("start_game");
        }
    }

    @Override
    public void closeByOtherAD() {
        if (virtualAdWebView != null) {
            virtualAdWebView.cancelAndClose("open_other");
        }
    }

    @Override
    public boolean isCancellable() {
        return virtualAdWebView != null ? virtualAdWebView.isCancellable() : false;
    }

    @Override
    public void cancel() {
        if (virtualAdWebView != null) {
            virtualAdWebView.cancel();
        }
    }

    /**
     * Runs on the main looper because the popup can only be touched there; callers may be on any
     * thread. The popup is taken when dismiss is called, so a popup opened later stays open.
     */
    void dismiss() {
        final PopupWindow target = popupWindow;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    Log.i(TAG, "popup dismiss");

                    // If open has made a newer popup since dismiss was called, that popup still
                    // needs the flag, so it is cleared only when the captured popup is still the
                    // current one.
                    if (popupWindow == target && Build.VERSION.SDK_INT >= 19) {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }
                    target.dismiss();

                    // The fields are cleared only if they still refer to this popup, so a newer
                    // popup and its web view are kept.
                    if (popupWindow == target) {
                        popupWindow = null;
                        virtualAdWebView = null;
                    }
                }
            }
        });
    }

    /**
     * Sizes are percentages of the display, e.g. width 50 on a 1080-pixel-wide display gives xSize
     * 540; this must run before open, which uses the results.
     */
    void setPosition(Rect rect) {
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        xSize = (int) (widthPixels * rect.width / 100f);
        ySize = (int) (heightPixels * rect.height / 100f);

        // A box whose right edge reaches 99 percent or more is pinned to the right edge with no
        // offset. For example, on a 1080-pixel display x=10 width=50 gives an edge of 60, so
        // gravity is LEFT with xOffset 108, while x=50 width=50 gives 100, so gravity is RIGHT
        // with xOffset 0.
        if (rect.x + rect.width < 99) {
            xOffset = (int) (widthPixels * rect.x / 100f);
            gravity = Gravity.LEFT;
        } else {
            xOffset = 0;
            gravity = Gravity.RIGHT;
        }

        // The same rule applies vertically and is OR-ed into the horizontal gravity: a bottom edge
        // at 99 percent or more pins the popup to BOTTOM.
        if (rect.y + rect.height < 99) {
            yOffset = (int) (heightPixels * rect.y / 100f);
            gravity |= Gravity.TOP;
        } else {
            yOffset = 0;
            gravity |= Gravity.BOTTOM;
        }
    }
}

/*
 * Shows an ad page in a dialog sized and placed as percentages of the screen. initialize must be
 * called before open: it stores the URL, log data, listeners and rect and converts the rect to
 * pixel offsets and size, and onCreate's layout callback reads all of them. That callback runs
 * once; it sizes the web view, wraps it in a VirtualAdWebView, loads the URL and only then
 * installs the back-key handler. The close and cancel methods delegate to that wrapper and do
 * nothing before it exists, and dismissal is always posted to the main thread.
 */
package com.zalvovan.uiview.virtualad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * Modal View
 */
public class VirtualAdModalView extends ZalvovanDialog implements VirtualAdPopup {
    private static final String TAG = VirtualAdModalView.class.getName();

    private VirtualAdLogData logData;
    private String url;
    private int xSize;
    private int ySize;
    private int xOffset;
    private int yOffset;
    private Activity activity;
    private Rect rect;
    private VirtualAdWebView virtualAdWebView;
    private UIView.UIViewListener uiViewListener;
    private VirtualAdPopup.LoadingListener loadingListener;
    private int systemUiVisibility;

    public VirtualAdModalView(Activity activity, int theme, int flagsHideNavigation){
        super(activity, theme);
        this.activity = activity;
        this.systemUiVisibility = flagsHideNavigation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent dark backdrop behind the ad area.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x88000000));

        // 0x01000000 FLAG_HARDWARE_ACCELERATED
        getWindow().setFlags(0x01000000, 0x01000000);

        int layoutId = Utils.getLayoutId(activity, "nm_virtual_ad_view");
        setContentView(layoutId);
        final int webViewId = Utils.getViewId(activity, "nm_virtual_ad_webview");
        final WebView webView = (WebView) findViewById(webViewId);

        // Size and load the web view once its layout is done.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewId = Utils.getViewId(activity, "nm_virtual_ad_webview");
                final WebView webView = (WebView)findViewById(viewId);
                // Removes the listener on its first call, so the web view is sized and loaded only
                // once even though global layout fires repeatedly; below API 16 the older method
                // name is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // A 100 by 100 rect means full width and height, so the view fills its parent and
                // x and y are ignored.
                if(rect.width == 100 && rect.height == 100) {
                    // fit screen size
                    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
                    // Pixel sizes come from setPosition, computed during initialize.
                    params.width = xSize;
                    params.height = ySize;
                    // Sets the same params object that was just edited, which requests a new
                    // layout with the changed size; the parent's left and top padding then shift
                    // the view by the offsets.
                    webView.setLayoutParams(webView.getLayoutParams());

                    ((View)webView.getParent()).setPadding(xOffset, yOffset, 0, 0);
                }

                // Created here rather than in onCreate because it needs the laid-out web view;
                // until then the closeBy methods, cancel and isCancellable see null.
                virtualAdWebView = new VirtualAdWebView(webView, logData, systemUiVisibility, uiViewListener, loadingListener);

                // set dismiss listener
                virtualAdWebView.setOnDismissListener(new VirtualAdWebView.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // When the wrapper signals a close, the dialog is dismissed on the main
                        // thread.
                        dismissMainThread();
                    }
                });
                virtualAdWebView.loadUrl(url);
                // Installed only after loading starts; until this callback runs, back presses do
                // not reach closeByBackButton.
                setBackButtonClickListener();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean isFocus){
        super.onWindowFocusChanged(isFocus);
        if (isFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    public void initialize(VirtualAdLogData logData, String url, Rect rect, UIView.UIViewListener uiViewListener, VirtualAdPopup.LoadingListener loadingListener){
        this.logData = logData;
        this.url = url;
        this.uiViewListener = uiViewListener;
        this.loadingListener = loadingListener;
        this.rect = rect;

        Log.d(TAG, "url : " + url);

        // Percentages are converted to pixels here, so the screen size at initialize time is the
        // one used.
        setPosition(rect);
    }

    /**
     * 광고 열기
     */
    @Override
    public void open(){
        show();
    }

    /**
     * 광고 닫기
     */
    @Override
    public void close(){
        dismissMainThread();
    }

    @Override
    public boolean isShow() {
        return isShowing();
    }

    @Override
    public boolean hasInteraction() {
        // Parsed as (isShow() && logData != null) ? step != 1 : false. A shown dialog with step 1
        // gives false, with step 2 gives true, and a hidden dialog always gives false.
        return isShow() && logData != null ? logData.getStep() != 1 : false;
    }

    @Override
    public void closeByDismiss() {
        if(virtualAdWebView != null){
            // Each closeBy method passes its own cause string to the wrapper; all of them do
            // nothing before the web view is created.
            virtualAdWebView.cancelAndClose("dismiss");
        }
    }

    @Override
    public void closeByStartGame() {
        if(virtualAdWebView != null){
            virtualAdWebView.cancelAndClose("start_game");
        }
    }

    @Override
    public void closeByOtherAD() {
        if(virtualAdWebView != null){
            virtualAdWebView.cancelAndClose("open_other");
        }
    }

    @Override
    public boolean isCancellable() {
        if(virtualAdWebView != null){
            return virtualAdWebView.isCancellable();
        }
        return false;
    }

    @Override
    public void cancel() {
        // Only delegates to the wrapper; the dialog's own cancel behaviour is not invoked here.
        if(virtualAdWebView != null){
            virtualAdWebView.cancel();
        }
    }

    /**
     * Android 하드웨어 버튼 back 처리
     */
    void setBackButtonClickListener(){
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consume = false;
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        if(virtualAdWebView != null){
                            // The wrapper is told about the back press first, then the dialog is
                            // dismissed whether or not the wrapper exists. Only the back key is
                            // consumed; other keys return false.
                            virtualAdWebView.closeByBackButton();
                        }
                        dismissMainThread();
                        consume = true;
                        break;
                    default:
                        break;
                }
                return consume;
            }
        });
    }

    /**
     * dismiss
     */
    void dismissMainThread(){
        // Create message handler from the ui thread
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        // Posting lets web view callbacks and other threads close the dialog, while dismiss itself
        // runs on the main looper.
        uiThreadHandler.post(new Runnable() {
            public void run() {
                Log.i(TAG, "popup dismiss");
                dismiss();
            }
        });
    }

    void setPosition(Rect rect) {
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        final int xScreenSize = dm.widthPixels;
        final int yScreenSize = dm.heightPixels;

        // Each rect value is a percentage of the screen and the cast truncates. A 1080 by 1920
        // screen with x 10, y 20, width 80 and height 50 gives offsets 108 and 384 and a size of
        // 864 by 960.
        xOffset = (int)(xScreenSize * rect.x / 100.f);
        yOffset = (int)(yScreenSize * rect.y / 100.f);

        xSize = (int)(xScreenSize * rect.width / 100.f);
        ySize = (int)(yScreenSize * rect.height / 100.f);
    }
}

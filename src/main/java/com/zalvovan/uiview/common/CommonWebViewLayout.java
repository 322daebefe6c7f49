/*
 * Finds the views of a dialog's web-view screen and sets up how they behave: a close button, an
 * optional title bar with a colored stroke, an error panel, a frame that hosts the given WebView
 * and full-screen view, a floating back button, a controller bar of navigation and share buttons,
 * a progress bar and a "not show today" option. The constructor runs initLayout when a dialog is
 * given, and initLayout calls the init steps in a fixed order. Each step looks up views by
 * resource name through Utils.getViewId and dialog.findViewById, and reads flags from the
 * CommonWebViewConfiguration. Most click handlers act on the shared WebView field or close the
 * dialog. Getters hand the found views to other code; any view that was not found stays null.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps references to views that already exist in the dialog's content and configures them; it
 * creates no widgets itself, apart from attaching the given WebView and full-screen view to frames
 * found in the layout.
 */
public class CommonWebViewLayout {

    /**
     * Uses the fully qualified class name as the tag for every log call in this class.
     */
    private static final String logTag = CommonWebViewLayout.class.getName();

    /**
     * Used only to resolve string resources for the "not show today" label and the error message;
     * activity is used for application-context lookups and for starting external activities.
     */
    private Context context;
    private Activity activity;
    /**
     * Both the source of every view lookup and the target of close() calls; when it is null,
     * initLayout is skipped and every view field stays null.
     */
    private CommonWebViewDialog dialog;
    private Button closeButton;
    private Button floatingBackButton;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private View errorView;
    /**
     * Supplied by the caller rather than looked up; initWebView moves it into the layout's
     * web-view frame, and click handlers read its URL and navigation state when they fire.
     */
    private WebView webView;
    /**
     * Supplied by the caller; initWebView re-parents it into the frame named
     * nm_common_webview_Frame.
     */
    private FrameLayout fullScreenView;
    private FrameLayout webViewFrameLayout;
    private ProgressBar progressBar;
    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private RelativeLayout notShowToday;
    private CheckBox checkBox;
    private TextView notShowTodayTextView;
    /**
     * May be null; every check treats a null configuration as "feature off", so the title bar,
     * controller bar and dim stroke stay hidden.
     */
    private CommonWebViewConfiguration configuration;

    public CommonWebViewLayout(Activity activity, Context context, CommonWebViewDialog dialog, WebView webView, FrameLayout fullScreenView, CommonWebViewConfiguration configuration) {
        this.activity = activity;
        this.context = context;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        // Without a dialog there is nothing to look views up in, so the object only stores its
        // arguments and every getter returns null until initLayout is called with a dialog set.
        if(this.dialog != null) {
            this.initLayout();
        }
    }

    /**
     * Shows or hides the "not show today" row from the configuration. It then gives the checkbox
     * and the label the same click action: record the current day and the dialog's URL, then close
     * the dialog. Each missing view ends the method early, so later views in the row stay unbound.
     */
    private void initNotShowToday() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_not_show_today");
        this.notShowToday = (RelativeLayout)this.dialog.findViewById(viewId);
        if(this.notShowToday == null) {
            Log.w(logTag, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
            return;
        }

        // A null configuration hides the row, the same as a false flag.
        if(this.configuration != null && this.configuration.isUseNotShowToday()) {
            this.notShowToday.setVisibility(View.VISIBLE);
        } else {
            this.notShowToday.setVisibility(View.GONE);
        }

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_checkbox");
        this.checkBox = (CheckBox) this.dialog.findViewById(viewId);
        if (this.checkBox == null) {
            Log.w(logTag, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // Closing happens after the save attempt whether or not anything was saved, so an empty or
        // null WebView URL closes the dialog without recording anything.
        this.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    String url = webView.getUrl();
                    // The WebView URL only gates the save; the URL stored in the record comes from
                    // dialog.getUrl(), which can differ from the page the WebView currently shows
                    // after in-page navigation.
                    if (!TextUtils.isEmpty(url)) {
                        // The pattern gives an eight-digit year, month, day string in the device's
                        // default locale, so the record is per calendar day rather than per
                        // moment.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        String date = simpleDateFormat.format(new Date());

                        JSONObject jobject = new JSONObject();
                        // A JSONException is logged and the record is still saved with whatever
                        // keys were put before the failure.
                        try {
                            jobject.put("date", date);
                            jobject.put("url", dialog.getUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.v(logTag, "User clicked checkbox. save info.\n" + jobject);
                        CommonWebViewDataManager.saveTransaction(
                                activity.getApplicationContext(), jobject);
                    }
                }
                dialog.close();
            }
        });

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_textview");
        this.notShowTodayTextView = (TextView) this.dialog.findViewById(viewId);
        if (notShowTodayTextView == null) {
            Log.w(logTag, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if(this.context != null) {
            try {
                // The label keeps its layout text when the resource name does not resolve
                // (NotFoundException) or resolves to an empty string.
                int stringId = Utils.getStringId(this.context, "nm_common_webview_not_show_today");
                String text = this.context.getString(stringId);
                if(!TextUtils.isEmpty(text)) {
                    notShowTodayTextView.setText(text);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

        }

        // Tapping the label has the same effect as tapping the checkbox, so the whole row acts as
        // one target.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        String date = simpleDateFormat.format(new Date());

                        JSONObject jobject = new JSONObject();
                        try {
                            jobject.put("date", date);
                            jobject.put("url", dialog.getUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.v(logTag, "User clicked checkbox. save info.\n" + jobject);
                        CommonWebViewDataManager.saveTransaction(
                                activity.getApplicationContext(), jobject);
                    }
                }
                dialog.close();
            }
        });
    }

    /**
     * Binds the progress bar and starts it hidden. With the title bar enabled, it moves the bar
     * down by the title text view's height so the bar sits under the title bar and is not hidden
     * behind it.
     */
    private void initProgressBar() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_progressbar");
        this.progressBar = (ProgressBar) this.dialog.findViewById(viewId);
        if (this.progressBar == null){
            Log.w(logTag, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Depends on initTitleBar having already bound titleTextView, which is why initLayout
        // calls initTitleBar first.
        if(this.configuration != null && this.configuration.isUseTitleBar()) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.progressBar.getLayoutParams();
            // Adds to the existing margin rather than replacing it. For example, a top margin of 0
            // and a title height of 48 gives 48, in the pixel units that layout params use.
            params.topMargin += this.titleTextView.getLayoutParams().height;
            this.progressBar.setLayoutParams(params);
        }

        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Paints the configured stroke color on the title-bar divider and on the border of the dimmed
     * frame. An empty, missing or unparseable color falls back to the literal "#FFCC00".
     */
    private void applyStrokeColor() {
        String strokeColor = configuration == null ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor))
            strokeColor = "#FFCC00";

        // If the title stroke view is missing, the return here also skips the dimmed-stroke step
        // below, so both depend on this lookup when the title bar is enabled.
        if (this.configuration != null && this.configuration.isUseTitleBar()) {
            int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_title_stroke_view");
            View strokeView = this.dialog.findViewById(viewId);
            if (strokeView == null) {
                Log.w(logTag, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
                return;
            }

            // Color.parseColor throws IllegalArgumentException for unknown color names or
            // malformed values; NumberFormatException is one of its subclasses, so both catch
            // blocks lead to the same fallback.
            try {
                strokeView.setBackgroundColor(Color.parseColor(strokeColor));
            } catch (NumberFormatException e) {
                strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
            } catch (IllegalArgumentException e) {
                strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
            }
        }

        if (this.configuration != null && this.configuration.isUseDim()) {
            int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view");
            View strokeView = this.dialog.findViewById(viewId);
            if (strokeView == null) {
                Log.w(logTag, "nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
                return;
            }

            // The border is 6 dp, converted to pixels for the dialog's screen density, so it looks
            // equally thick on every display.
            int width = Utils.dpToPixel(6.0f, this.dialog.getContext());
            // The view's background is cast straight to GradientDrawable; only its stroke is
            // changed, and its fill and corners are kept as the layout defines them.
            GradientDrawable shape = (GradientDrawable)strokeView.getBackground();
            if (shape != null) {
                try {
                    shape.setStroke(width, Color.parseColor(strokeColor));
                } catch (NumberFormatException e) {
                    shape.setStroke(width, Color.parseColor("#FFCC00"));
                } catch (IllegalArgumentException e) {
                    shape.setStroke(width, Color.parseColor("#FFCC00"));
                }
            }
        }
    }

    /**
     * Binds the title bar container and its text view, then shows the bar only when the
     * configuration asks for it. The title text view must be bound here before initProgressBar
     * reads its height.
     */
    private void initTitleBar() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_titlebar");
        this.titlebarLayout = (LinearLayout)this.dialog.findViewById(viewId);
        if(this.titlebarLayout == null) {
            Log.w(logTag, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
            return;
        }

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_title");
        this.titleTextView = (TextView)this.dialog.findViewById(viewId);
        if(this.titleTextView == null) {
            Log.w(logTag, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
            return;
        }

        if(this.configuration != null && this.configuration.isUseTitleBar()) {
           this.titlebarLayout.setVisibility(View.VISIBLE);

        } else {
            this.titlebarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Places the given WebView and full-screen view into their host frames in the dialog, first
     * detaching each from any previous parent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_webview");
        this.webViewFrameLayout = (FrameLayout)this.dialog.findViewById(viewId);
        if (this.webViewFrameLayout == null){
            Log.w(logTag, "nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (this.webView != null) {
            // A view can have only one parent, and addView throws IllegalStateException for a
            // child that is still attached, so the WebView is removed from its old frame first.
            // The cast assumes that parent is a FrameLayout.
            if (this.webView.getParent() != null)
                ((FrameLayout)this.webView.getParent()).removeView(this.webView);

            // Index 0 puts the WebView at the bottom of the frame's drawing order, so any other
            // children already in the frame draw over it.
            this.webViewFrameLayout.addView(this.webView, 0);
        }

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_Frame");
        FrameLayout strokeView = (FrameLayout)this.dialog.findViewById(viewId);
        if (strokeView == null) {
            Log.w(logTag, "nm_common_webview_Frame is not found. nm_common_webview.xml is modified?");
            return;
        }

        if(this.fullScreenView != null) {
            if (this.fullScreenView.getParent() != null)
                ((FrameLayout)this.fullScreenView.getParent()).removeView(this.fullScreenView);

            // Appended last, so the full-screen view draws above the frame's other children.
            strokeView.addView(this.fullScreenView);
        }
    }

    /**
     * Each getter returns null if the dialog was null or the view's lookup failed, including views
     * skipped by an early return in their init step.
     */
    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public View getErrorView() {
        return errorView;
    }

    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }

    public RelativeLayout getNotShowToday() {
        return notShowToday;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebViewFrameLayout() {
        return webViewFrameLayout;
    }

    /**
     * The order matters. initTitleBar must come before initProgressBar, which reads the title
     * height. initWebView runs after initErrorView and initTitleBar but before
     * initFloatingBackButton, which reads the WebView's back history once at that moment.
     */
    public void initLayout() {
        this.initCloseButton();
        this.initTitleBar();
        this.applyStrokeColor();
        this.initErrorView();
        this.initWebView();
        this.initFloatingBackButton();
        this.initControllerBar();
        this.initProgressBar();
        this.initNotShowToday();
    }

    /**
     * Wires the close button straight to dialog.close(), with no save step.
     */
    private void initCloseButton() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_close");
        this.closeButton = (Button)this.dialog.findViewById(viewId);
        if(closeButton == null) {
            Log.w(logTag, "nm_common_webview_close is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    /**
     * Binds the controller bar and its six buttons one after another, stopping at the first
     * missing one. The configuration part at the end runs only when every button was found,
     * because each missing view returns early.
     */
    private void initControllerBar() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_controller");
        this.controllerLayout = (LinearLayout)this.dialog.findViewById(viewId);
        if(this.controllerLayout == null) {
            Log.w(logTag, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
            return;
        }

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_backpressed");
        this.backPressedButton = (ImageButton)this.dialog.findViewById(viewId);
        if(this.backPressedButton == null) {
            Log.w(logTag, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : backPressedButton");
                // Does nothing when there is no back history, so repeated taps on the first page
                // are harmless.
                if(webView != null && webView.canGoBack())
                    webView.goBack();
            }
        });

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_forward");
        this.forwardButton = (ImageButton)this.dialog.findViewById(viewId);
        if(this.forwardButton == null) {
            Log.w(logTag, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : forwardButton");
                if(webView != null && webView.canGoForward())
                    webView.goForward();
            }
        });

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_refresh");
        this.refreshButton = (ImageButton)this.dialog.findViewById(viewId);
        if(this.refreshButton == null) {
            Log.w(logTag, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : refreshButton");
                // Refresh and stop share one slot: starting a reload hides refresh and shows stop,
                // and the stop handler below does the opposite. Code that notices a load finishing
                // would have to swap them back.
                if(webView != null) {
                    webView.reload();

                    if(refreshButton != null)
                        refreshButton.setVisibility(View.GONE);

                    if(stopButton != null)
                        stopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_stop");
        this.stopButton = (ImageButton)this.dialog.findViewById(viewId);
        if(this.stopButton == null) {
            Log.w(logTag, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : stopButton");
                if(webView != null) {
                    webView.stopLoading();

                    if(stopButton != null)
                        stopButton.setVisibility(View.GONE);

                    if(refreshButton != null)
                        refreshButton.setVisibility(View.VISIBLE);
                }
            }
        });

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_browser");
        this.browserButton = (ImageButton)this.dialog.findViewById(viewId);
        if(this.browserButton == null) {
            Log.w(logTag, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : browserButton");
                if(webView != null) {
                    String url = webView.getUrl();
                    if(!TextUtils.isEmpty(url)) {
                        try {
                            // Opens the current URL in whatever app handles ACTION_VIEW for it. If
                            // none does, the ActivityNotFoundException is caught and logged and
                            // the dialog stays as it is.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(i);
                        }catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_share");
        this.shareButton = (ImageButton)this.dialog.findViewById(viewId);
        if(this.shareButton == null) {
            Log.w(logTag, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : shareButton");
                if(webView != null) {
                    String url = webView.getUrl();
                    if(!TextUtils.isEmpty(url)) {
                        try {
                            // Sends the current URL as plain text to the system share targets;
                            // with no target, the exception is caught and logged.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        }catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        if(this.configuration != null && this.configuration.isUseControllerBar()) {
            this.controllerLayout.setVisibility(View.VISIBLE);


            // Back and forward are disabled rather than hidden when turned off, so the bar's
            // layout keeps the same shape.
            if(this.configuration.getControllerBarConfiguration().isUseBack()) {
                this.backPressedButton.setEnabled(true);
            } else {
                this.backPressedButton.setEnabled(false);
            }

            if(this.configuration.getControllerBarConfiguration().isUseForward()) {
                this.forwardButton.setEnabled(true);
            } else {
                this.forwardButton.setEnabled(false);
            }

            // Both branches show stop and hide refresh, which assumes a page is loading when the
            // dialog opens. The flag only decides whether the pair can be tapped.
            if(this.configuration.getControllerBarConfiguration().isUseRefresh()) {
                this.stopButton.setVisibility(View.VISIBLE);
                this.refreshButton.setVisibility(View.GONE);
                this.stopButton.setEnabled(true);
                this.refreshButton.setEnabled(true);

            }else {
                this.stopButton.setVisibility(View.VISIBLE);
                this.refreshButton.setVisibility(View.GONE);
                this.stopButton.setEnabled(false);
                this.refreshButton.setEnabled(false);
            }

            if(this.configuration.getControllerBarConfiguration().isUseBrowser()) {
                this.browserButton.setEnabled(true);
            }else {
                this.browserButton.setEnabled(false);
            }

            if(this.configuration.getControllerBarConfiguration().isUseShare()) {
                this.shareButton.setEnabled(true);
            } else {
                this.shareButton.setEnabled(false);
            }

        } else {
            this.controllerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the error panel, sets its message from the network-error string, and makes a tap on it
     * reload the WebView.
     */
    private void initErrorView() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_error_layout");
        this.errorView = this.dialog.findViewById(viewId);
        if(this.errorView == null) {
            Log.w(logTag, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
            return;
        }

        // The message is expected at child index 1 of the panel; with fewer than two children, or
        // a non-TextView there, the layout's own text stays.
        if(((ViewGroup) this.errorView).getChildCount() >= 2) {
            View text = ((ViewGroup) this.errorView).getChildAt(1);
            if(text != null && text instanceof TextView) {
                if(this.context != null) {
                    try {
                        int stringId = Utils.getStringId(this.context, "nm_uiview_network_error");
                        String message = this.context.getString(stringId);
                        if(!TextUtils.isEmpty(message)) {
                            ((TextView)text).setText(message);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A tap reloads whatever URL the WebView holds; showing or hiding this panel is left to
        // other code.
        this.errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(logTag, "errorView click");
                if(webView != null) {
                    webView.reload();
                }
            }
        });
    }

    /**
     * Binds the floating back button, adjusts its margin for one layout mode, and shows it only if
     * the WebView already has back history at setup time.
     */
    private void initFloatingBackButton() {
        int viewId = Utils.getViewId(this.activity.getApplicationContext(), "nm_common_webview_floating_back");
        this.floatingBackButton = (Button)this.dialog.findViewById(viewId);
        if(this.floatingBackButton == null) {
            Log.w(logTag, "floatingBackButton is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "User Click : floatingBackButton");
                if(webView != null && webView.canGoBack())
                    webView.goBack();
            }
        });

        if(this.configuration != null) {
            // When the "not show today" row shows without the dim frame, the button gets a fixed
            // 16-pixel bottom margin (layout margins are in pixels), which replaces the layout's
            // margin rather than adding to it.
            if(!this.configuration.isUseDim() && this.configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) this.floatingBackButton.getLayoutParams();
                layout.bottomMargin = 16;
                this.floatingBackButton.setLayoutParams(layout);
            }

            // This code only ever makes the button visible. If the feature is off, or there is no
            // back history yet, the visibility set in the layout stays, and later changes are up
            // to other code.
            if(this.configuration.isUseFloatingBackButton()) {
                if(this.webView != null) {
                    if(this.webView.canGoBack())
                        this.floatingBackButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}

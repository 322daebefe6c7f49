/*
 * Shows a web page inside a dialog framed by a configurable title bar, coloured stroke, error
 * view, browser-style controller bar, progress bar and a "not show today" row, all driven by
 * GameGuideViewConfiguration. onCreate builds one WebView and a full-screen container first, then
 * initViews inflates the layout and wires each part. On a configuration change initViews runs
 * again: the same WebView is moved into the new layout, and each init method copies visibility and
 * enabled state from the previous views before replacing the fields. The two inner clients read
 * and update those fields as pages start, finish or fail, handle JavaScript dialogs, window.open
 * requests and full-screen custom views, and trigger one content info request after the first page
 * finishes.
 */
package com.zalvovan.uiview.gameguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.GameGuideViewConfiguration;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GameGuideDialog extends ZalvovanDialog {

    private static final String TAG = GameGuideDialog.class.getName();

    private Activity activity;
    private String url;
    private GameGuideViewConfiguration configuration;
    private UIView.UIViewListener uiViewListener;
    /**
     * Set true in the constructor and cleared on the first onPageFinished, so
     * gameGuideContentManager.requestInfo runs once per dialog no matter how many pages load
     * afterwards.
     */
    private boolean requestInfoFlag;
    /**
     * The activity's decor view flags captured at construction; onWindowFocusChanged puts them on
     * this dialog's window when immersive mode is NONE, so the dialog matches the activity's bars.
     */
    private int systemUiVisibility;

    /**
     * Created once in createWebView and kept across every layout reinflation; dismiss destroys it
     * and sets it to null, which is why click handlers test it for null before use.
     */
    private WebView webView;
    /**
     * Black container that stays hidden until the chrome client shows a custom view in it;
     * onBackPressed reads its visibility to decide whether Back should leave full screen first.
     */
    private FrameLayout fullScreenView;

    /**
     * These three hold the title views from the latest inflation; initTitleBar copies their
     * visibility and text onto the newly inflated views before replacing them, and setTitle and
     * setErrorView change them per page.
     */
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private Button titleBarBackButton;

    private View errorView;
    /**
     * Layout container that hosts the WebView; setErrorView hides it together with the WebView
     * when the last load failed.
     */
    private FrameLayout webViewFame;

    private Button closeButton;

    /**
     * Controller views from the latest inflation; the WebViewClient enables back and forward and
     * swaps refresh and stop through these fields, and initController carries their state into a
     * rebuilt layout.
     */
    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private ProgressBar progressBar;
    private GameGuideWebViewClient gameGuideWebViewClient;
    private GameGuideWebChromeClient gameGuideWebChromeClient;
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;
    /**
     * Built in onCreate around the same WebView; only its requestInfo call is made here, from the
     * first onPageFinished.
     */
    private GameGuideContentManager gameGuideContentManager;

    /**
     * Only stores the arguments and captures the activity's system UI flags; no view is built
     * until onCreate. getSystemUiVisibility needs API 11, hence the version check, so on older
     * devices the field stays 0.
     */
    public GameGuideDialog(Activity activity, int themeResId, String url,
                           GameGuideViewConfiguration configuration, UIView.UIViewListener uiViewListener) {

        super(activity, themeResId);

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;

        this.requestInfoFlag = true;

        if(Build.VERSION.SDK_INT >= 11) {
            this.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        }
        
        Log.d(TAG, "GameGuideDialog params\nurl : " + url
                + "\nactivity : " + activity
                + "\nshowViewListener : " + uiViewListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(0x1000000, 0x1000000);

        // createWebView must run before initViews, because initWebView only attaches an existing
        // WebView and full-screen container; in the other order the page container would stay
        // empty.
        createWebView();
        initViews();

        // The manager is created after the WebView exists and before any page can finish, so the
        // requestInfo call in onPageFinished always finds it.
        this.gameGuideContentManager = new GameGuideContentManager(this.webView);

        // With local data configured no URL is loaded here; the url field is still what the
        // not-show-today row saves.
        if(webView != null && !this.configuration.isUseLocalData()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in three steps: leave a full-screen custom view, else go back in page
        // history, else let the dialog handle it, which normally closes it.
        if(fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            gameGuideWebChromeClient.onHideCustomView();
        } else if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // After the dialog closes the WebView is destroyed and both fields are nulled; listeners
        // that test webView for null then do nothing if they fire later.
        super.dismiss();

        webView.destroy();
        webView = null;
        fullScreenView = null;
    }

    @Override
    public void onConfigurationChanged() {
        // Rebuilds the whole view tree for the new configuration; the init methods move the
        // existing WebView and full-screen container into it and restore the old views' state, so
        // the page is not reloaded.
        super.onConfigurationChanged();

        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain because the flags can be reset while the dialog is shown; NONE
        // restores the activity's captured flags, USE applies sticky immersive full screen, and
        // any other mode leaves the flags untouched.
        if(Build.VERSION.SDK_INT >= 11) {
            if(hasFocus) {
                if(configuration.getUseImmersiveSticky() == GameGuideViewConfiguration.ImmersiveMode.NONE) {
                    getWindow().getDecorView().setSystemUiVisibility(this.systemUiVisibility);
                } else if(configuration.getUseImmersiveSticky() == GameGuideViewConfiguration.ImmersiveMode.USE) {

                    // The three layout flags let content extend under the system bars, the hide
                    // flags remove the navigation and status bars, and immersive sticky keeps them
                    // hidden, showing them only briefly after a swipe.
                    int imersiveHide;

                    imersiveHide = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    imersiveHide |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    imersiveHide |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    imersiveHide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    imersiveHide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    imersiveHide |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                    getWindow().getDecorView().setSystemUiVisibility(imersiveHide);
                }
            }
        }
    }

    /**
     * The dim setting chooses between two layouts, then each part is looked up by resource name;
     * every missing view is only logged except the web container, whose absence throws in
     * initWebView.
     */
    private void initViews() {
        if(configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_game_guide_dimmed_view"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_game_guide_view"));
        }

        // Order matters for the first page: the title and error views must be stored before
        // onPageFinished runs setTitle and setErrorView, which skip all work if any of their
        // fields is still null.
        this.initCloseButton();
        this.initTitleBar();
        this.initStroke();
        this.initErrorView();
        this.initWebView();
        this.initController();
        this.initProgressBar();
        this.initNotShowToday();
    }

    private void initCloseButton() {
        // Looked up through getResourceId with type "id", unlike the other views which use
        // getViewId; a missing button leaves the dialog without this close path but still usable.
        this.closeButton = (Button) findViewById(Utils.getResourceId(this.activity.getApplicationContext(),
                "id",
                "nm_game_guide_close"));
        if(this.closeButton == null) {
            Log.w(TAG, "nm_game_guide_close is not found. nm_game_guide_view.xml is modified?");
        } else {
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User Click : closeButton");
                    dismiss();
                }
            });
        }
    }

    private void initTitleBar() {
        // Both the title text and the back button must exist before the bar is configured; if
        // either is missing the old title fields are kept.
        LinearLayout titlebar_layout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_game_guide_titlebar"));
        if(titlebar_layout == null) {
            Log.w(TAG, "nm_game_guide_titlebar is not found. nm_game_guide_view.xml is modified?");
        } else {
            TextView title = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_game_guide_title"));
            if(title == null) {
                Log.w(TAG, "nm_game_guide_title is not found. nm_game_guide_view.xml is modified?");
            } else {
                String titlebar_back_text;
                // On the dimmed layout without a configured title bar, the bar is turned light
                // grey with black text and the black back button id is used; every other
                // combination keeps the layout's colours and the default back button id.
                if(configuration.isUseDim() && !configuration.isUseTitleBar()) {
                    int color = Color.parseColor("#e5e5e5");
                    titlebar_layout.setBackgroundColor(color);
                    title.setTextColor(Color.BLACK);
                    titlebar_back_text = "nm_game_guide_titlebar_back_black";
                } else {
                    titlebar_back_text = "nm_game_guide_titlebar_back";
                }

                Button titlebar_back = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(),
                        titlebar_back_text));
                if(titlebar_back == null) {
                    Log.w(TAG, "nm_game_guide_titlebar_back is not found. nm_game_guide_view.xml is modified?");
                } else {
                    titlebar_back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(webView != null && webView.canGoBack()) {
                                webView.goBack();
                            }
                        }
                    });

                    // This configured visibility is only the starting value: when a previous bar
                    // exists its visibility wins, so a bar that setTitle showed for a detail page
                    // stays shown after rotation.
                    if(configuration.isUseTitleBar()) {
                        titlebar_layout.setVisibility(View.VISIBLE);
                    } else {
                        titlebar_layout.setVisibility(View.GONE);
                    }

                    // save status
                    if(this.titlebarLayout != null) {
                        titlebar_layout.setVisibility(this.titlebarLayout.getVisibility());
                    }
                    this.titlebarLayout = titlebar_layout;

                    // Carrying the text over keeps the title visible after reinflation until the
                    // next page finishes and setTitle sets it again.
                    if(this.titleTextView != null) {
                        title.setText(this.titleTextView.getText());
                    }
                    this.titleTextView = title;

                    if(this.titleBarBackButton != null) {
                        titlebar_back.setVisibility(this.titleBarBackButton.getVisibility());
                    }
                    this.titleBarBackButton = titlebar_back;
                }
            }
        }
    }

    private void initStroke() {
        // An empty or null configured colour falls back to the fixed default, which is also used
        // for the dimmed frame below.
        String strokeColorStr = configuration.getStrokeColor();
        if(TextUtils.isEmpty(strokeColorStr)) {
            strokeColorStr = "#FFCC00";
        }

        View stroke = findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_game_guide_title_stroke_view"));
        if(stroke == null) {
            Log.w(TAG, "nm_game_guide_stroke_view is not found. nm_game_guide_view.xml is modified?");
        } else {
            // In the dimmed layout without a title bar the stroke uses the same grey as the bar
            // background set in initTitleBar.
            if(configuration.isUseDim() && !configuration.isUseTitleBar()) {
                try {
                    int color = Color.parseColor("#e5e5e5");
                    stroke.setBackgroundColor(color);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                // A malformed configured colour makes Color.parseColor throw
                // IllegalArgumentException; the catch leaves the layout's own background in place.
                // NumberFormatException is a subclass, so that first catch takes it.
                try {
                    int color = Color.parseColor(strokeColorStr);
                    stroke.setBackgroundColor(color);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if(configuration.isUseDim()) {
                View dimmedStroke = findViewById(Utils.getViewId(activity.getApplicationContext(),
                        "nm_game_guide_dimmed_stroke_view"));
                if (dimmedStroke == null) {
                    Log.w(TAG, "nm_game_guide_dimmed_stroke_view is not found. nm_game_guide_view.xml is modified?");
                } else {
                    // Six density-independent pixels converted for this screen, for example 18 px
                    // at density 3.
                    int pixel = Utils.dpToPixel(6.0F, getContext());
                    try {
                        int color = Color.parseColor(strokeColorStr);
                        // The cast expects the layout to give this view a shape background;
                        // setStroke then draws the configured colour as its border.
                        GradientDrawable drawable = (GradientDrawable) dimmedStroke.getBackground();
                        drawable.setStroke(pixel, color);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Tapping the error view reloads the current page; onPageStarted clears the error flag and
     * onPageFinished shows the page again if the load succeeds.
     */
    private void initErrorView() {
        View errorViewLayout = findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_game_guide_error_layout"));
        if(errorViewLayout == null) {
            Log.w(TAG, "nm_game_guide_error_layout is not found. nm_game_guide_view.xml is modified?");
        } else {
            errorViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "errorView click");
                    if(webView != null) {
                        webView.reload();
                    }
                }
            });

            // save status
            if(this.errorView != null) {
                // Reuses the previous error view's visibility and enabled state, so a shown error
                // survives reinflation.
                errorViewLayout.setVisibility(this.errorView.getVisibility());
                errorViewLayout.setEnabled(this.errorView.isEnabled());
            }
            this.errorView = errorViewLayout;
        }
    }

    /**
     * A missing web container is treated as fatal because the dialog has nothing to show without
     * it.
     */
    private void initWebView() {
        FrameLayout webViewLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_game_guide_webview"));
        if(webViewLayout == null) {
            throw new Error("nm_game_guide_webview is not found. nm_game_guide_view.xml is modified?");
        } else {
            // A view can have only one parent, so the WebView is removed from the old layout's
            // container before being added to the new one.
            if(this.webView != null) {
                if(this.webView.getParent() != null) {
                    FrameLayout parent = (FrameLayout)this.webView.getParent();
                    parent.removeView(this.webView);
                }
                // Index 0 puts the WebView first among the container's children, so any siblings
                // declared in the layout are drawn above it.
                webViewLayout.addView(this.webView, 0);
            }
        }

        // The full-screen container is added last to the outer frame, so it is drawn above the
        // rest of the dialog when made visible.
        FrameLayout frame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_game_guide_frame"));
        if(this.fullScreenView != null) {
            if(this.fullScreenView.getParent() != null) {
                FrameLayout parent = (FrameLayout)this.fullScreenView.getParent();
                parent.removeView(this.fullScreenView);
            }
            frame.addView(this.fullScreenView);
        }

        // save status
        if(this.webViewFame != null) {
            // Keeps the container hidden after reinflation if setErrorView had hidden it for an
            // error page.
            webViewLayout.setVisibility(this.webViewFame.getVisibility());
            webViewLayout.setEnabled(this.webViewFame.isEnabled());
        }
        this.webViewFame = webViewLayout;
    }

    /**
     * The button lookups are nested, so a missing button stops every later one from being wired
     * and the controller fields from being updated, leaving the previous views in them.
     */
    private void initController() {
        LinearLayout controller = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_game_guide_controller"));
        if(controller == null) {
            Log.w(TAG, "nm_game_guide_controller is not found. nm_game_guide_view.xml is modified?");
        } else {
            ImageButton back = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_game_guide_backpressed"));
            if(back == null) {
                Log.w(TAG, "nm_game_guide_backpressed is not found. nm_game_guide_view.xml is modified?");
            } else {
                // Each click handler checks the WebView again because it may have been destroyed
                // by dismiss before the click arrives.
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "User Click : backPressedButton");
                        if(webView != null && webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });

                ImageButton forward = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(),
                        "nm_game_guide_forward"));
                if(forward == null) {
                    Log.w(TAG, "nm_game_guide_forward is not found. nm_game_guide_view.xml is modified?");
                } else {
                    forward.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "User Click : forwardButton");
                            if(webView != null && webView.canGoForward()) {
                                webView.goForward();
                            }
                        }
                    });

                    ImageButton refresh = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(),
                            "nm_game_guide_refresh"));
                    if(refresh == null) {
                        Log.w(TAG, "nm_game_guide_refresh is not found. nm_game_guide_view.xml is modified?");
                    } else {
                        refresh.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "User Click : refreshButton");
                                if(webView != null) {
                                    webView.reload();
                                    // Reloading swaps refresh for stop at once; onPageFinished
                                    // later swaps them back through setRefresh.
                                    refreshButton.setVisibility(View.GONE);
                                    stopButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        ImageButton stop = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(),
                                "nm_game_guide_stop"));
                        if(stop == null) {
                            Log.w(TAG, "nm_game_guide_stop is not found. nm_game_guide_view.xml is modified?");
                        } else {
                            stop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(TAG, "User Click : stopButton");
                                    if(webView != null) {
                                        webView.stopLoading();
                                        stopButton.setVisibility(View.GONE);
                                        refreshButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            ImageButton browser = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(),
                                    "nm_game_guide_browser"));
                            if(browser == null) {
                                Log.w(TAG, "nm_game_guide_browser is not found. nm_game_guide_view.xml is modified?");
                            } else {
                                browser.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(TAG, "User Click : browserButton");
                                        if (webView != null) {
                                            // Opens the page currently shown, not the initial url,
                                            // in another app through ACTION_VIEW; nothing happens
                                            // while the WebView has no URL.
                                            String url = webView.getUrl();
                                            if (!TextUtils.isEmpty(url)) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                activity.startActivity(intent);
                                            }
                                        }
                                    }
                                });

                                ImageButton share = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(),
                                        "nm_game_guide_share"));
                                if(share == null) {
                                    Log.w(TAG, "nm_game_guide_share is not found. nm_game_guide_view.xml is modified?");
                                } else {
                                    share.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d(TAG, "User Click : shareButton");
                                            if (webView != null) {
                                                String url = webView.getUrl();

                                                // Sends the current URL as plain text through
                                                // ACTION_SEND without a chooser; the URL may be null
                                                // if nothing has loaded yet.
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.putExtra(Intent.EXTRA_TEXT, url);
                                                intent.setType("text/plain");
                                                activity.startActivity(intent);
                                            }
                                        }
                                    });

                                    // Buttons whose feature is disabled in the configuration stay
                                    // disabled, because setBackForward, setRefresh and setStop
                                    // only touch features that are enabled.
                                    if (configuration.isUseControllerBar()) {
                                        controller.setVisibility(View.VISIBLE);

                                        if (configuration.getControllerBarConfiguration().isUseBack()) {
                                            back.setEnabled(true);
                                        } else {
                                            back.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseForward()) {
                                            forward.setEnabled(true);
                                        } else {
                                            forward.setEnabled(false);
                                        }

                                        // Both branches show stop and hide refresh, matching
                                        // setStop in onPageStarted; the refresh setting only
                                        // decides whether the two buttons respond.
                                        if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                                            stop.setVisibility(View.VISIBLE);
                                            refresh.setVisibility(View.GONE);
                                            stop.setEnabled(true);
                                            refresh.setEnabled(true);
                                        } else {
                                            stop.setVisibility(View.VISIBLE);
                                            refresh.setVisibility(View.GONE);
                                            stop.setEnabled(false);
                                            refresh.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                                            browser.setEnabled(true);
                                        } else {
                                            browser.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseShare()) {
                                            share.setEnabled(true);
                                        } else {
                                            share.setEnabled(false);
                                        }
                                    } else {
                                        controller.setVisibility(View.GONE);
                                    }

                                    // Previous views' visibility and enabled state replace the
                                    // values just set from the configuration, so per-page changes
                                    // such as a disabled back button survive reinflation.
                                    if (this.controllerLayout != null) {
                                        controller.setVisibility(this.controllerLayout.getVisibility());
                                        controller.setEnabled(this.controllerLayout.isEnabled());
                                    }
                                    this.controllerLayout = controller;
                                    if (this.backButton != null) {
                                        back.setVisibility(this.backButton.getVisibility());
                                        back.setEnabled(this.backButton.isEnabled());
                                    }
                                    this.backButton = back;
                                    if (this.forwardButton != null) {
                                        forward.setVisibility(this.forwardButton.getVisibility());
                                        forward.setEnabled(this.forwardButton.isEnabled());
                                    }
                                    this.forwardButton = forward;
                                    if (this.refreshButton != null) {
                                        refresh.setVisibility(this.refreshButton.getVisibility());
                                        refresh.setEnabled(this.refreshButton.isEnabled());
                                    }
                                    this.refreshButton = refresh;
                                    if (this.stopButton != null) {
                                        stop.setVisibility(this.stopButton.getVisibility());
                                        stop.setEnabled(this.stopButton.isEnabled());
                                    }
                                    this.stopButton = stop;
                                    if (this.browserButton != null) {
                                        browser.setVisibility(this.browserButton.getVisibility());
                                        browser.setEnabled(this.browserButton.isEnabled());
                                    }
                                    this.browserButton = browser;
                                    if (this.shareButton != null) {
                                        share.setVisibility(this.shareButton.getVisibility());
                                        share.setEnabled(this.shareButton.isEnabled());
                                    }
                                    this.shareButton = share;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The progress bar's initial visibility comes from the configuration; afterwards
     * setProgressBar shows it when a page starts and hides it when it finishes.
     */
    private void initProgressBar() {
        ProgressBar progress_bar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_game_guide_progressbar"));
        if(progress_bar == null) {
            Log.w(TAG, "nm_game_guide_progressbar is not found. nm_game_guide_view.xml is modified?");
        } else {

            // When disabled here it is never shown, since setProgressBar also checks the
            // configuration and onProgressChanged only updates a visible bar.
            if(configuration.isUseProgressBar()) {
                progress_bar.setVisibility(View.VISIBLE);
            } else {
                progress_bar.setVisibility(View.GONE);
            }

            // save status
            if(this.progressBar != null) {
                // Keeps a bar that is mid-load visible across reinflation.
                progress_bar.setVisibility(this.progressBar.getVisibility());
                progress_bar.setEnabled(this.progressBar.isEnabled());
            }
            this.progressBar = progress_bar;
        }
    }

    /**
     * The row's visibility comes only from the configuration; the checkbox and text views are
     * looked up but only the row itself gets a click handler.
     */
    private void initNotShowToday() {
        this.notShowToday = (RelativeLayout) this.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_game_guide_not_show_today"));
        if(this.notShowToday == null) {
            Log.w(TAG, "nm_game_guide_not_show_today is not found. nm_game_guide_view.xml is modified?");
        } else {
            if(configuration.isUseNotShowToday()) {
                notShowToday.setVisibility(View.VISIBLE);
            } else {
                notShowToday.setVisibility(View.GONE);
            }

            notShowTodayCheckBox = (CheckBox) findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_game_guide_checkbox"));
            if(notShowTodayCheckBox == null) {
                Log.w(TAG, "nm_game_guide_checkbox is not found. nm_game_guide_view.xml is modified?");
            } else {
                // A tap anywhere on the row saves today's date with the dialog's initial url, then
                // closes the dialog; with an empty url nothing is saved but the dialog still
                // closes.
                notShowToday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!TextUtils.isEmpty(url)) {
                            // The yyyyMMdd pattern yields eight digits, year then month then day,
                            // in the device's default locale and time zone.
                            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            Date currentTime = new Date();
                            String formatedTime = timeFormat.format(currentTime);

                            JSONObject json = new JSONObject();
                            try {
                                json.put("date", formatedTime);
                                json.put("url", url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.v(TAG, "User clicked checkbox. save info.\n" + json);
                            // The record holds exactly two keys, "date" and "url"; how it is
                            // stored and later matched is left to GameGuideDataManager.
                            GameGuideDataManager.saveTransaction(activity.getApplicationContext(), json);
                        }

                        dismiss();
                    }
                });

                notShowTodayTextView = (TextView) this.findViewById(Utils.getViewId(activity.getApplicationContext(),
                        "nm_game_guide_textview"));
                if(notShowTodayTextView == null) {
                    Log.w(TAG, "nm_game_guide_textview is not found. nm_game_guide_view.xml is modified?");
                }
            }
        }
    }

    /**
     * JavaScript, multiple windows and automatic window opening are all enabled so a page's
     * window.open reaches onCreateWindow; DOM storage enables the page's localStorage and
     * sessionStorage.
     */
    private void createWebView() {
        this.webView = new WebView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.webView.setLayoutParams(layoutParams);

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportMultipleWindows(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setDomStorageEnabled(true);

        gameGuideWebViewClient = new GameGuideWebViewClient();
        gameGuideWebChromeClient = new GameGuideWebChromeClient();

        this.webView.setWebViewClient(gameGuideWebViewClient);
        this.webView.setWebChromeClient(gameGuideWebChromeClient);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // setTextZoom exists from API 14; fixing it at 100 keeps page text at its own size
            // instead of following the system font scale.
            this.webView.getSettings().setTextZoom(100);
        }

        this.webView.setScrollBarStyle(0x02000000);

        // The full-screen container is only created here; initWebView attaches it to the layout,
        // and it stays hidden until onShowCustomView.
        this.fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.fullScreenView.setLayoutParams(layoutParams1);
        this.fullScreenView.setBackgroundColor(Color.BLACK);
        this.fullScreenView.setVisibility(View.GONE);
    }

    /**
     * Holds at most one full-screen custom view at a time, together with the callback that must be
     * told when it is hidden.
     */
    private class GameGuideWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        /**
         * Returning true tells the WebView this method handles the alert, so every path must
         * confirm or cancel the result; a pending result would keep the page's script waiting.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if(activity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
            } else {
                if(activity.isFinishing()) {
                    Log.w(TAG, "onJsAlert. activity is finishing");
                    result.cancel();
                } else {
                    // The activity, not the dialog, hosts the alert; the cancel listener covers
                    // Back or an outside touch, so the result is never left pending.
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                            .create()
                            .show();
                }
            }

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms, which the page reads as true; Cancel, Back or an outside touch cancels,
            // read as false.
            if(activity == null) {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
            } else {
                if (activity.isFinishing()) {
                    Log.w(TAG, "onJsConfirm. activity is finishing");
                    result.cancel();
                } else {
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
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
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                            .create()
                            .show();
                }
            }

            return true;
        }

        /**
         * The new window is never shown: the first page it starts goes through the guide's own
         * link handling, and otherwise loads in the web view that asked for the window.
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");

            // The new WebView is never attached to a layout; it exists only to receive the first
            // URL the new window would load.
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView newView, String url, Bitmap favicon) {
                    // The guide's link check runs against the original view: gameguide links are
                    // handled and stop there, every other URL loads in the original view.
                    if(!gameGuideWebViewClient.shouldOverrideUrlLoading(view, url)) {
                        view.loadUrl(url);
                    }
                    // Stopping the throwaway view keeps it from fetching the page a second time.
                    newView.stopLoading();
                }
            });

            // Sending the message hands the new WebView to the page's script; returning true
            // reports that a window was created.
            if(resultMsg != null) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if(transport != null) {
                    transport.setWebView(newWebView);
                }
                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is only written while the bar is visible; setProgressBar resets it to 0 at
            // each page start and finish.
            if(progressBar != null) {
                if(progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setProgress(newProgress);
                }
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
            // A second request while one view is shown is refused by reporting it hidden at once,
            // so the WebView does not wait for it.
            if(customView != null) {
                callback.onCustomViewHidden();
            } else {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
                customView = view;
                customViewCallback = callback;
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        /**
         * Does nothing when no custom view is shown; otherwise hides the container, detaches the
         * view and tells the WebView full screen has ended.
         */
        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            if(customView != null) {
                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(customView);
                customViewCallback.onCustomViewHidden();
                customView = null;
            }
        }
    }

    private class GameGuideWebViewClient extends WebViewClient {

        public static final String GAME_GUIDE_SCHEME = "gameguide";

        public static final String CLICK_HOST = "click";
        public static final String DEEPLINK_PATH = "/deeplink";
        /**
         * Cleared at each page start and each override check, set by onReceivedError, and read in
         * onPageFinished; for example start, error, finish ends with the error view shown and the
         * page hidden.
         */
        private boolean isError = false;
        /**
         * Titles longer than this many characters are shown as empty by getWebViewTitle.
         */
        private static final int TITLE_MAX_LENGTH = 50;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            // The flag is cleared before the controls change, so a new load never inherits the
            // previous page's error.
            isError = false;
            setProgressBar(View.VISIBLE);
            setBackForward(view);
            setStop();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            boolean root = true;

            // root starts as true, so an empty URL or any gameguide URL is kept out of the
            // WebView.
            isError = false;

            if(TextUtils.isEmpty(url)) {
                Log.e(TAG, "url is null");
            } else {
                // The prefix test catches every URL beginning with the scheme name, including ones
                // that are not deep link clicks; those are dropped without action.
                if(url.startsWith(GAME_GUIDE_SCHEME)) {
                    Uri uri = Uri.parse(url);
                    if(CLICK_HOST.equals(uri.getHost()) && DEEPLINK_PATH.equals(uri.getPath())) {
                        String deepLinkUrlString = uri.getQueryParameter("url");
                        if(!TextUtils.isEmpty(deepLinkUrlString)) {
                            Uri deepLinkUri = Uri.parse(deepLinkUrlString);
                            GameGuideDeepLinkManager.startDeepLink(deepLinkUri);
                        } else {
                            Log.e(TAG, "click event: deeplink url is null");
                        }
                    }
                } else {
                    // The default WebViewClient returns false, so ordinary URLs keep loading
                    // inside the WebView.
                    root = super.shouldOverrideUrlLoading(view, url);
                }
            }

            return root;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            // setTitle runs before setErrorView, so on a failed load the title text that setTitle
            // may have shown is hidden again.
            setTitle(view);
            setProgressBar(View.GONE);
            setErrorView(view);

            setBackForward(view);
            setRefresh();

            // The flag is cleared before the call, so the info request is made for the first
            // finished page only, even if it was an error page.
            if(requestInfoFlag) {
                requestInfoFlag = false;

                gameGuideContentManager.requestInfo();
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "onReceivedError : " + failingUrl);

            isError = true;

            // Only marks the failure; the error view is shown when onPageFinished follows.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Progress is reset to 0 both when the bar is shown and when it is hidden, and nothing
         * happens if the configuration turns the bar off.
         */
        private void setProgressBar(int visible) {
            if(configuration.isUseProgressBar()) {
                if(progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(visible);
                }
            }
        }

        /**
         * Enables each history button only when the WebView can move that way; buttons turned off
         * in the configuration are never touched and stay disabled.
         */
        private void setBackForward(WebView view) {
            if(configuration.isUseControllerBar()) {
                if(controllerLayout != null) {
                    if (configuration.getControllerBarConfiguration().isUseBack()) {
                        if (backButton != null) {
                            if (view.canGoBack()) {
                                backButton.setEnabled(true);
                            } else {
                                backButton.setEnabled(false);
                            }
                        }
                    }

                    if (configuration.getControllerBarConfiguration().isUseForward()) {
                        if (forwardButton != null) {
                            if (view.canGoForward()) {
                                forwardButton.setEnabled(true);
                            } else {
                                forwardButton.setEnabled(false);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Called on page finish: refresh replaces stop, but only when the refresh feature is
         * enabled and both buttons exist.
         */
        private void setRefresh() {
            if(configuration.isUseControllerBar()) {
                if(controllerLayout != null) {
                    if(configuration.getControllerBarConfiguration().isUseRefresh()) {
                        if(refreshButton != null && stopButton != null) {
                            refreshButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Called on page start: stop replaces refresh, the reverse of setRefresh.
         */
        private void setStop() {
            if(configuration.isUseControllerBar()) {
                if(controllerLayout != null) {
                    if(configuration.getControllerBarConfiguration().isUseRefresh()) {
                        if(refreshButton != null && stopButton != null) {
                            stopButton.setVisibility(View.VISIBLE);
                            refreshButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * All four views must exist; if any is missing this only logs and leaves the current
         * visibility as it is.
         */
        private void setErrorView(WebView view) {
            if(view == null) {
                Log.w(TAG, "webView is null");
            } else if(errorView == null) {
                Log.w(TAG, "errorView is null");
            } else if(titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
            } else if(webViewFame == null) {
                Log.w(TAG, "webViewFame is null");
            } else {
                // On error the page and its container are hidden and the error view shown;
                // otherwise the reverse, which also undoes an earlier error after a successful
                // reload.
                if(isError) {
                    webViewFame.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.GONE);
                } else {
                    webViewFame.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        private void setTitle(WebView view) {
            if(view == null) {
                Log.w(TAG, "webView is null");
            } else if(titlebarLayout == null) {
                Log.w(TAG, "titlebarLayout is null");
            } else if(titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
            } else if(titleBarBackButton == null) {
                Log.w(TAG, "titleBarBackButton is null");
            } else {
                // With the title bar configured it always shows, its back button only with
                // history; with it off but the detail bar on, the bar appears only after
                // navigating, for example hidden on the first page and shown after following a
                // link.
                if(configuration.isUseTitleBar()) {
                    titlebarLayout.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.VISIBLE);
                    if (view.canGoBack()) {
                        titleBarBackButton.setVisibility(View.VISIBLE);
                    } else {
                        titleBarBackButton.setVisibility(View.GONE);
                    }
                } else if(view.canGoBack() && configuration.isUseDetailTitleBar()) {
                    titlebarLayout.setVisibility(View.VISIBLE);
                    titleBarBackButton.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.VISIBLE);
                } else {
                    titlebarLayout.setVisibility(View.GONE);
                    titleBarBackButton.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.GONE);
                }

                // The title text is set even when the bar is hidden, so it is current if the bar
                // later appears.
                String title = this.getWebViewTitle(view);
                titleTextView.setText(title);
            }

        }

        private String getWebViewTitle(WebView view) {
            String title;

            String tempTitle = view.getTitle();
            // The title is shown as empty when it is missing, contains "://" or exceeds fifty
            // characters; a 51-character title therefore leaves the title view blank.
            if(TextUtils.isEmpty(tempTitle) || tempTitle.contains("://")
                    || tempTitle.length() > TITLE_MAX_LENGTH) {
                title = "";
            } else {
                title = tempTitle;
            }

            return title;
        }
    }
}

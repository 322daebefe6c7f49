/*
 * Builds and wires the controls of the web view dialog: every view is looked up in the dialog by a
 * resource name resolved through Utils.getViewId, gets its click listener, and has its visibility
 * or enabled state set from the ForumViewConfiguration flags. The shared WebView and the
 * fullscreen frame are moved out of any current parent into the dialog's containers. The close,
 * floating back and "not show today" controls end in dialog.sendCloseLog() followed by
 * dialog.close(). A view id missing from the layout is only logged, so its field stays null, and
 * the getters hand these views to other code with that possibility.
 */
package com.zalvovan.forum.view.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds references to the dialog's views after setup so that callers can update progress,
 * navigation buttons, title and error state through the getters.
 */
public class ForumWebViewLayout {

    private static final String TAG = ForumWebViewLayout.class.getName();

    /**
     * Supplies the application context for every view id lookup, the dp conversions, the
     * orientation check and the startActivity calls.
     */
    private Activity activity;
    /**
     * Used only to resolve display strings, the "not show today" label and the network error text;
     * when null, the layout's own texts stay.
     */
    private Context resourceContext;
    /**
     * Every findViewById lookup runs against this dialog, and it is also the target of the close,
     * close-log and getUrl calls from the listeners.
     */
    private ForumWebViewDialog dialog;
    /**
     * Supplied by the caller and reparented into webViewView; may be null, so every listener
     * checks it before navigating or reading the URL.
     */
    private WebView webView;
    private ForumViewConfiguration configuration;

    // 웹뷰 레이어
    private FrameLayout fullScreenView; // 전체화면 레이어
    /**
     * Container from the layout that receives webView at child index 0.
     */
    private FrameLayout webViewView; // 웹뷰레이어

    private LinearLayout titlebarLayout; // 타이틀바 레이어

    /**
     * Looked up only when the title bar layout exists; no text is set on it here.
     */
    private TextView titleTextView; // 상단 titlebar의 타이틀 텍스트

    // 그외
    private ProgressBar progressBar;
    private Button closeButton;
    private Button floatingBackButton;
    /**
     * Parent row of the navigation buttons; its visibility is set only after all six child buttons
     * below have been found.
     */
    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    /**
     * Tappable row whose click records the dismissal and closes the dialog; shown only when the
     * configuration enables it.
     */
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;
    private View errorView;

    /**
     * The dialog must be non-null for any view to be set up; with a null dialog nothing is
     * initialised and every view getter returns null.
     */
    public ForumWebViewLayout(Activity activity, Context resourceContext, ForumWebViewDialog dialog, WebView webView,
                                FrameLayout fullscreenView, ForumViewConfiguration configuration) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullscreenView;

        if (this.dialog != null) {
            initLayout();
        }
    }

    /**
     * Runs each setup step once per call; initStroke reads only configuration flags, not fields
     * set by initTitleBar, so the steps do not depend on one another's results. Calling it again
     * looks the views up again and replaces their listeners, and initWebView detaches the web view
     * from its old parent first, so re-adding does not fail on an existing parent.
     */
    public void initLayout() {
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();

        initFloatingBack();
        initController();
        initProgressBar();

        initNotShowToday();
    }

    /**
     * Sends the close log before closing so that the log call happens while the dialog is still
     * open.
     */
    private void initCloseButton() {
        // close button
        closeButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_close"));
        // A missing view is only warned about; closeButton stays null and no close listener
        // exists.
        if (closeButton == null) {
            Log.w(TAG, "nm_forum_webview_close is not found. nm_forum_webview.xml is modified?");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "User Click : closeButton");
                    dialog.sendCloseLog();
                    dialog.close();
                }
            });
        }
    }

    /**
     * The title bar is shown only when a configuration exists and isUseTitleBar() is true; a null
     * configuration hides it. Visibility is changed only when both the bar and its title text view
     * are found, otherwise the layout default stays.
     */
    private void initTitleBar() {
        // titlebar
        titlebarLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_forum_webview_titlebar is not found. nm_forum_webview.xml is modified?");
        } else {
            titleTextView = (TextView)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_forum_webview_title"));
            if (titleTextView == null) {
                Log.w(TAG, "nm_forum_webview_title is not found. nm_forum_webview.xml is modified?");
            } else {
                if (configuration != null && configuration.isUseTitleBar()) {
                    titlebarLayout.setVisibility(View.VISIBLE);
                } else {
                    titlebarLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Colors the title underline and the dim border from the configured stroke color, falling back
     * to a fixed default when it is null or empty.
     */
    private void initStroke() {
        String strokeColor = configuration == null ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#006dcd";
        }


        // The title stroke is colored only when the title bar is in use.
        if (configuration != null && configuration.isUseTitleBar()) {
            View titleStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_forum_webview_title_stroke_view"));
            if (titleStrokeView == null) {
                Log.w(TAG, "nm_forum_webview_stroke_view is not found. nm_forum_webview.xml is modified?");
                // Returning here also skips the dim stroke setup below, even when dimming is
                // enabled.
                return;
            } else {
                // Color.parseColor throws IllegalArgumentException for an unknown format or name,
                // and NumberFormatException is a subclass of it, so both catches apply the default
                // color; for example a configured value of "#12zz" ends up with the fallback color
                // instead of crashing the dialog.
                try {
                    int colorId = Color.parseColor(strokeColor);
                    titleStrokeView.setBackgroundColor(colorId);
                } catch (NumberFormatException e) {
                    int colorId = Color.parseColor("#006dcd");
                    titleStrokeView.setBackgroundColor(colorId);
                } catch (IllegalArgumentException e) {
                    int colorId = Color.parseColor("#006dcd");
                    titleStrokeView.setBackgroundColor(colorId);
                }
            }
        }

        if (configuration != null && configuration.isUseDim()) {
            View dimmedStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_forum_webview_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_forum_webview_dimmed_stroke_view is not found. nm_forum_webview.xml is modified?");
            } else {
                // The border width is 6 dp, converted to pixels for the current screen.
                int strokeWidth = Utils.dpToPixel(6, dialog.getContext());
                // The view's background must be a GradientDrawable, otherwise this cast throws
                // ClassCastException.
                GradientDrawable gradientDrawable = (GradientDrawable)dimmedStrokeView.getBackground();
                try {
                    int colorId = Color.parseColor(strokeColor);
                    gradientDrawable.setStroke(strokeWidth, colorId);
                } catch (NumberFormatException e) {
                    int colorId = Color.parseColor("#006dcd");
                    gradientDrawable.setStroke(strokeWidth, colorId);
                } catch (IllegalArgumentException e) {
                    int colorId = Color.parseColor("#006dcd");
                    gradientDrawable.setStroke(strokeWidth, colorId);
                }

                // The dim stroke is colored but left hidden; this method never makes it visible.
                dimmedStrokeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the floating back button: its behaviour, its visibility, and a left margin that
     * depends on how wide the dialog content is in dp.
     */
    private void initFloatingBack() {
        // Floating Back button
        floatingBackButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_floating_back"));

        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_forum_webview.xml is modified?");
        } else {
            floatingBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "User Click : floatingBackButton");
                    // Unlike the controller's back button, this one closes the dialog when there
                    // is no history to go back to.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // 히스토리 없으면 닫기
                        dialog.sendCloseLog();
                        dialog.close();
                    }
                }
            });

            if (configuration != null) {
                // Only without dimming and with "not show today" shown is the bottom margin
                // changed; 16 is assigned directly in pixels. The button's layout params must be
                // LinearLayout.LayoutParams for the cast to succeed.
                if (!configuration.isUseDim() && configuration.isUseNotShowToday()) {
                    // 딤드 없음, 오늘하루 그만보기 사용시 기본위치 조정
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
                    params.bottomMargin = 16;
                    floatingBackButton.setLayoutParams(params);
                }

                // The button is only ever made visible here; when the flag is off, the layout's
                // own visibility is kept.
                if (configuration.isUseFloatingBackButton()) {
                    floatingBackButton.setVisibility(View.VISIBLE);
                }
            }

            // If no WindowManager is returned, the margin step is skipped and the layout's default
            // left margin stays.
            WindowManager wm = (WindowManager)activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(displayMetrics);

                int screenWidth = displayMetrics.widthPixels;
                float viewDensity = displayMetrics.density;

                int viewWidth;
                // The content width is the screen width minus 40 dp of insets in portrait and 80
                // dp in landscape.
                final boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                if (isPortrait) {
                    viewWidth = screenWidth - Utils.dpToPixel(40, activity);
                } else {
                    viewWidth = screenWidth - Utils.dpToPixel(80, activity);
                }

                Log.d(TAG, "screenWidth: " + screenWidth + " viewWidth: " + viewWidth);

                // Dividing pixels by density gives the width in dp: for example a viewWidth of
                // 1000 px at density 2.0 is 500 dp, above 479, so the wider 65 dp margin is used;
                // 900 px at density 2.0 is 450 dp, so the 13 dp margin is used.
                if ((float)viewWidth / viewDensity > 479.0f) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
                    params.leftMargin = Utils.dpToPixel(65, activity);
                    floatingBackButton.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
                    params.leftMargin = Utils.dpToPixel(13, activity);
                    floatingBackButton.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Looks up the controller row and its six buttons in a fixed chain: each button is searched
     * for only when the previous one was found, so one missing id leaves every later button null
     * and skips the configuration step at the end.
     */
    private void initController() {
        // Controller - 뒤로, 앞으로..
        controllerLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_forum_webview_controller is not found. nm_forum_webview.xml is modified?");
        } else {
            backPressedButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_forum_webview_backpressed"));
            if (backPressedButton == null) {
                Log.w(TAG, "nm_forum_webview_backpressed is not found. nm_forum_webview.xml is modified?");
            } else {
                backPressedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "User Click : backPressedButton");
                        // With no back history this does nothing; the dialog stays open.
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });

                forwardButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                        "nm_forum_webview_forward"));
                if (forwardButton == null) {
                    Log.w(TAG, "nm_forum_webview_forward is not found. nm_forum_webview.xml is modified?");
                } else {
                    forwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "User Click : forwardButton");
                            if (webView != null && webView.canGoForward()) {
                                webView.goForward();
                            }
                        }
                    });

                    refreshButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                            "nm_forum_webview_refresh"));
                    if (refreshButton == null) {
                        Log.w(TAG, "nm_forum_webview_refresh is not found. nm_forum_webview.xml is modified?");
                    } else {
                        // Reloading swaps the refresh button for the stop button, so the pair
                        // shows the action that applies to a page being loaded.
                        refreshButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "User Click : refreshButton");
                                if (webView != null) {
                                    webView.reload();
                                    if (refreshButton != null) {
                                        refreshButton.setVisibility(View.GONE);
                                    }
                                    if (stopButton != null) {
                                        stopButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });

                        stopButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                                "nm_forum_webview_stop"));
                        if (stopButton == null) {
                            Log.w(TAG, "nm_forum_webview_stop is not found. nm_forum_webview.xml is modified?");
                        } else {
                            // Stopping swaps back to the refresh button, the reverse of the
                            // refresh listener.
                            stopButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "User Click : stopButton");
                                    if (webView != null) {
                                        webView.stopLoading();
                                        if (stopButton != null) {
                                            stopButton.setVisibility(View.GONE);
                                        }
                                        if (refreshButton != null) {
                                            refreshButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });

                            browserButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                                    "nm_forum_webview_browser"));
                            if (browserButton == null) {
                                Log.w(TAG, "nm_forum_webview_browser is not found. nm_forum_webview.xml is modified?");
                            } else {
                                browserButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d(TAG, "User Click : browserButton");
                                        // Opens the current page URL with ACTION_VIEW; an empty or
                                        // null URL does nothing, and a device with no handler only
                                        // prints the exception.
                                        if (webView != null) {
                                            String url = webView.getUrl();
                                            if (!TextUtils.isEmpty(url)) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                    activity.startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });

                                shareButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                                        "nm_forum_webview_share"));
                                if (shareButton == null) {
                                    Log.w(TAG, "nm_forum_webview_share is not found. nm_forum_webview.xml is modified?");
                                } else {
                                    shareButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Log.d(TAG, "User Click : shareButton");
                                            // Shares the current URL as plain text through
                                            // ACTION_SEND; the URL is not checked for emptiness
                                            // here.
                                            if (webView != null) {
                                                String url = webView.getUrl();

                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                                    intent.putExtra(Intent.EXTRA_TEXT, url);
                                                    intent.setType("text/plain");
                                                    activity.startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                                    // Reached only when all six buttons exist, so the enabled
                                    // calls below cannot hit null buttons; a null configuration or
                                    // a disabled controller bar hides the whole row.
                                    if (configuration != null && configuration.isUseControllerBar()) {
                                        controllerLayout.setVisibility(View.VISIBLE);

                                        if (configuration.getControllerBarConfiguration().isUseBack()) {
                                            backPressedButton.setEnabled(true);
                                        } else {
                                            backPressedButton.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseForward()) {
                                            forwardButton.setEnabled(true);
                                        } else {
                                            forwardButton.setEnabled(false);
                                        }

                                        // Either way the stop button starts visible and refresh
                                        // hidden; isUseRefresh() only decides whether the pair is
                                        // enabled.
                                        if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                                            stopButton.setVisibility(View.VISIBLE);
                                            refreshButton.setVisibility(View.GONE);
                                            stopButton.setEnabled(true);
                                            refreshButton.setEnabled(true);
                                        } else {
                                            stopButton.setVisibility(View.VISIBLE);
                                            refreshButton.setVisibility(View.GONE);
                                            stopButton.setEnabled(false);
                                            refreshButton.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                                            browserButton.setEnabled(true);
                                        } else {
                                            browserButton.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseShare()) {
                                            shareButton.setEnabled(true);
                                        } else {
                                            shareButton.setEnabled(false);
                                        }
                                    } else {
                                        controllerLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The progress bar starts hidden; other code can reach it through getProgressBar().
     */
    private void initProgressBar() {
        // ProgressBar
        progressBar = (ProgressBar)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_forum_webview_progressbar is not found. nm_forum_webview.xml is modified?");
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the "not show today" row: its visibility, its label text and two identical click
     * handlers that store today's date with the dialog's URL before closing.
     */
    private void initNotShowToday() {
        // not show today
        notShowToday = (RelativeLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_forum_webview_not_show_today is not found. nm_forum_webview.xml is modified?");
        } else {
            // Shown only with a configuration whose isUseNotShowToday() is true.
            if (configuration != null && configuration.isUseNotShowToday()) {
                notShowToday.setVisibility(View.VISIBLE);
            } else {
                notShowToday.setVisibility(View.GONE);
            }

            // not show today checkbox
            notShowTodayCheckBox = (CheckBox)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_forum_webview_checkbox"));
            // The checkbox is never read; it only has to exist for the click handlers below to be
            // attached.
            if (notShowTodayCheckBox == null) {
                Log.w(TAG, "nm_forum_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            } else {
                // The listener sits on the whole row, not on the checkbox, so a tap anywhere on
                // the row records the choice and closes.
                notShowToday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (webView != null) {
                            // A record is saved only when the web view currently has a non-empty
                            // URL, but the stored URL is the dialog's own URL from
                            // dialog.getUrl(), not the web view's.
                            String url = webView.getUrl();

                            if (!TextUtils.isEmpty(url)) {
                                // The date is an eight-digit year, month and day string built from
                                // the device clock, so records made on the same calendar day share
                                // one value.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                Date systemDate = new Date();
                                String strDate = dateFormat.format(systemDate);

                                JSONObject transaction = new JSONObject();
                                try {
                                    transaction.put("date", strDate);
                                    transaction.put("url", dialog.getUrl());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.v(TAG, "User clicked checkbox. save info.\n" + transaction);
                                // After saving, or even when nothing was saved, the dialog logs
                                // the close and closes.
                                ForumWebViewDataManager.saveTransaction(activity.getApplicationContext(), transaction);
                            }
                        }

                        dialog.sendCloseLog();
                        dialog.close();
                    }
                });

                // not show today text view
                notShowTodayTextView = (TextView)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                        "nm_forum_webview_textview"));
                if (notShowTodayTextView == null) {
                    Log.w(TAG, "nm_forum_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
                } else {
                    // The label comes from resourceContext; a missing resource is only printed and
                    // the layout's text stays.
                    if (resourceContext != null) {
                        try {
                            int resourceId = Utils.getStringId(resourceContext, "nm_forum_webview_not_show_today");
                            String notShowToday = resourceContext.getString(resourceId);

                            if (!TextUtils.isEmpty(notShowToday)) {
                                notShowTodayTextView.setText(notShowToday);
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // The label text gets the same handler as the row, so tapping the text also
                    // saves and closes.
                    notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (webView != null) {
                                String url = webView.getUrl();

                                if (!TextUtils.isEmpty(url)) {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                    Date systemDate = new Date();
                                    String strDate = dateFormat.format(systemDate);

                                    JSONObject transaction = new JSONObject();
                                    try {
                                        transaction.put("date", strDate);
                                        transaction.put("url", dialog.getUrl());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    Log.v(TAG, "User clicked checkbox. save info.\n" + transaction);
                                    ForumWebViewDataManager.saveTransaction(activity.getApplicationContext(), transaction);
                                }
                            }

                            dialog.sendCloseLog();
                            dialog.close();
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills in the error message and makes the error view retry the page on tap; the view must be
     * a ViewGroup for the casts to succeed.
     */
    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_forum_webview_error_layout is not found. nm_forum_webview.xml is modified?");
        } else {
            // The message is expected at child index 1, so it is replaced only when there are at
            // least two children and that child is a TextView.
            if (((ViewGroup)errorView).getChildCount() >= 2) {
                View errorTextView = ((ViewGroup)errorView).getChildAt(1);
                if (errorTextView != null &&
                        (errorTextView instanceof TextView)) {

                    if (resourceContext != null) {
                        try {
                            int resourceId = Utils.getStringId(resourceContext, "nm_uiview_network_error");
                            String errorMessage = resourceContext.getString(resourceId);

                            if (!TextUtils.isEmpty(errorMessage)) {
                                ((TextView)errorTextView).setText(errorMessage);
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Tapping the error view reloads the current page in the web view.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v(TAG, "errorView click");
                    if (webView != null) {
                        webView.reload();
                    }
                }
            });
        }
    }

    /**
     * Moves the supplied web view into the dialog's web view container and the fullscreen frame
     * into the outer frame.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webViewView = (FrameLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_forum_webview_webview"));
        if (webViewView == null) {
            Log.w(TAG, "nm_forum_webview_webview is not found. nm_forum_webview.xml is modified?");
        } else {
            if (webView != null) {
                FrameLayout parent;

                // 기존 부모에서 분리한 뒤 추가
                if (webView.getParent() != null) {
                    // A view can have only one parent, so it is detached first; the cast assumes
                    // the current parent is a FrameLayout.
                    parent = (FrameLayout)webView.getParent();
                    parent.removeView(webView);
                }

                // Index 0 puts the web view first in the container, so any other children declared
                // in the layout draw on top of it.
                webViewView.addView(this.webView, 0);
            }

            // The fullscreen frame is handled only when the web view container was found, because
            // this lookup sits inside that branch.
            FrameLayout frame = (FrameLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                    "nm_forum_webview_frame"));
            if (frame == null) {
                Log.w(TAG, "nm_forum_webview_frame is not found. nm_forum_webview.xml is modified?");
            } else {
                if (fullScreenView != null) {
                    FrameLayout parent;

                    // 기존 부모에서 분리한 뒤 추가
                    if (fullScreenView.getParent() != null) {
                        parent = (FrameLayout)fullScreenView.getParent();
                        parent.removeView(fullScreenView);
                    }

                    // Appended last, so the fullscreen frame draws above the other children of the
                    // outer frame.
                    frame.addView(fullScreenView);
                }
            }
        }
    }

    /**
     * Returns the same web view passed to the constructor, even when no container was found for
     * it.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Null when the dialog was null or the web view container id is missing from the layout.
     */
    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    /**
     * Returns the frame passed to the constructor; it is placed in the dialog only when both
     * containers were found.
     */
    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }

    /**
     * Null when the dialog was null or the progress bar id is missing; otherwise it starts hidden.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Null when the dialog was null or the button is missing from the layout.
     */
    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    /**
     * Null when the dialog was null or the controller row is missing.
     */
    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    /**
     * The button getters below return null when the dialog was null, or when this button or any
     * button earlier in the controller lookup chain is missing.
     */
    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    /**
     * Null when the dialog was null or the title bar id is missing.
     */
    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    /**
     * Null also when the title bar itself was not found, since the text view is looked up only
     * inside that branch.
     */
    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * Null when the dialog was null or the error layout id is missing.
     */
    public View getErrorView() {
        return errorView;
    }
}

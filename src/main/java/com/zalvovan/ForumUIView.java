/*
 * Opens the forum web view on either the official cafe page or one guild's page, and forwards view
 * settings to ForumWebView. Each show call first checks that ActivityManager holds an activity;
 * without one the caller's listener gets onFailed at once, on the calling thread. Otherwise the
 * caller's listener is wrapped in a proxy that logs every event and reposts it to the main looper,
 * and ForumGuild is asked for the target. On success ForumWebView.show receives a URL built from
 * the configured forum base URL. Every lookup failure is reported as onFailed through the proxy.
 */
package com.zalvovan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.forum.view.ForumWebView;

public class ForumUIView {
    private static final String TAG = "ForumUIView";

    public ForumUIView() {
    }

    /**
     * Logs the configuration, whose toString becomes part of the logged text, and hands it
     * unchanged to ForumWebView.
     */
    @Deprecated
    public static void setViewConfiguration(ForumViewConfiguration configuration) {
        String API_NAME = "void ForumUIView.setViewConfiguration()";
        String API_PARAMETER = "Parameters\nconfiguration : " + configuration;
        Log.APICalled(API_NAME, API_PARAMETER);
        Log.d("ForumUIView", API_PARAMETER);
        ForumWebView.setViewConfiguration(configuration);
    }

    /**
     * The listener may be null; every path checks it before calling, so a null listener means the
     * result goes only to the log.
     */
    public static void showForumWebView(final UIView.UIViewListener listener) {
        String API_NAME = "void ForumUIView.showForumWebView()";
        String API_PARAMETER = "Parameters\nlistener : " + listener;
        Log.APICalled(API_NAME, API_PARAMETER);
        Log.d("ForumUIView", API_PARAMETER);
        Activity activity = ActivityManager.getInstance().getActivity();
        // No activity means no session, so the call fails before ForumGuild is contacted.
        if (activity == null) {
            String MESSAGE = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            Log.e("ForumUIView", MESSAGE);
            Log.d("ForumUIView", "ForumUIView.show_callback onFailed");
            Log.APICallback(API_NAME, "Activity is null\nonFailed");
            if (listener != null) {
                // Called directly, not posted, so in this branch onFailed runs on the caller's
                // thread, unlike the events delivered by the proxy below.
                listener.onFailed();
            }
        } else {
            // Each event is logged and then posted to a Handler on the main looper, so the
            // caller's callbacks run on the UI thread whatever thread ForumWebView or ForumGuild
            // reports on. Because they are posted, they run later even when the event already
            // arrives on the main thread.
            final UIView.UIViewListener uiViewListener = new UIView.UIViewListener() {
                public void onOpened() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onOpened");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onOpened");
                    // A new Handler per event is enough, since it only serves to queue one
                    // Runnable on the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (listener != null) {
                                             listener.onOpened();
                                         }
                                     }
                                 }
                    );
                }

                public void onClosed() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onClosed");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onClosed");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (listener != null) {
                                             listener.onClosed();
                                         }
                                     }
                                 }
                    );
                }

                public void onFailed() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onFailed");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onFailed");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (listener != null) {
                                             listener.onFailed();
                                         }
                                     }
                                 }
                    );
                }

                public void onRewarded() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onRewarded");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onRewarded");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (listener != null) {
                                             listener.onRewarded();
                                         }
                                     }
                                 }
                    );
                }
            };
            // On success the URL is the forum base URL, a slash and the cafe id: base B and cafe
            // id 123 give B/123. The second argument to show is 10 here and 20 in the guild
            // variant.
            ForumGuild.officialCafeId(new ForumGuild.OfficialCafeIdListener() {
                public void onReceived(Result result, String cafeId) {
                    if (result.isSuccess()) {
                        ForumWebView.show(ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + cafeId, 10, uiViewListener);
                    } else {
                        // A failed cafe lookup goes through the proxy, so it is logged and reaches
                        // the caller on the main thread.
                        uiViewListener.onFailed();
                    }

                }
            });
        }
    }

    /**
     * Same flow as the single-argument overload, but the target is one guild's page, and
     * ForumGuild is asked whether the guild exists before anything is shown.
     */
    public static void showForumWebView(final String guildId, final UIView.UIViewListener uiViewListener) {
        String API_NAME = "void ForumUIView.showForumWebView()";
        String API_PARAMETER = "Parameters\nlistener : " + uiViewListener;
        Log.APICalled(API_NAME, API_PARAMETER);
        Log.d("ForumUIView", API_PARAMETER);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            String MESSAGE = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            Log.e("ForumUIView", MESSAGE);
            Log.d("ForumUIView", "ForumUIView.show_callback onFailed");
            Log.APICallback(API_NAME, "Activity is null\nonFailed");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
        } else {
            // Behaves like the proxy in the other overload: log, then post the event to the main
            // looper, checking uiViewListener for null there.
            final UIView.UIViewListener proxyListener = new UIView.UIViewListener() {
                public void onOpened() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onOpened");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onOpened");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (uiViewListener != null) {
                                             uiViewListener.onOpened();
                                         }
                                     }
                                 }
                    );
                }

                public void onClosed() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onClosed");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onClosed");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (uiViewListener != null) {
                                             uiViewListener.onClosed();
                                         }
                                     }
                                 }
                    );
                }

                public void onFailed() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onFailed");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onFailed");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (uiViewListener != null) {
                                             uiViewListener.onFailed();
                                         }
                                     }
                                 }
                    );
                }

                public void onRewarded() {
                    Log.d("ForumUIView", "ForumUIView.show_callback onRewarded");
                    Log.APICallback("void ForumUIView.showForumWebView()", "onRewarded");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                                     public void run() {
                                         if (uiViewListener != null) {
                                             uiViewListener.onRewarded();
                                         }
                                     }
                                 }
                    );
                }
            };
            // guildId is used twice: for the existence check and in the URL. The URL joins the
            // base URL, a slash, the game code, an underscore and the guild id, so game code G and
            // guild 42 give B/G_42.
            ForumGuild.checkGuildExistence(guildId, new ForumGuild.CheckGuildExistenceListener() {
                public void onReceived(Result result, boolean isExist) {
                    if (result.isSuccess()) {
                        if (isExist) {
                            ForumWebView.show(ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + Configuration.getGameCode() + "_" + guildId, 20, proxyListener);
                        } else {
                            // A guild that does not exist and a failed lookup both end in the same
                            // onFailed, so the caller cannot tell them apart.
                            proxyListener.onFailed();
                        }
                    } else {
                        proxyListener.onFailed();
                    }

                }
            });
        }
    }
}

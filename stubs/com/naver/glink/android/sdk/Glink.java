// Stand-in for the Naver Cafe in-game SDK (com.naver.glink.android.sdk.Glink), which Maven
// Central does not serve. Once initialized with a cafe it records each cafe screen it is asked to
// open in opened ("home", "notice", "article 3", "imageWrite file:///…", …); its widget is a
// screenshot button added over the activity's content (tagged WIDGET_TAG) whose click reaches the
// screenshot listener.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Glink {
    public static final String WIDGET_TAG = "glink widget screenshot";

    /** Each screen opened, in order. */
    public static final List<String> opened = Collections.synchronizedList(new ArrayList<String>());

    /** The game user id the cafe was last told. */
    public static String gameUserId;

    private static int cafeId = -1;
    private static OnWidgetScreenshotClickListener screenshotListener;

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public static void init(String clientId, String clientSecret, int cafeId) {
        // The client id and secret are ignored; only the cafe id is kept.
        Glink.cafeId = cafeId;
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener listener) {
        screenshotListener = listener;
    }

    public static void startWidget(Activity activity) {
        if (!open("widget")) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.findViewWithTag(WIDGET_TAG) != null) {
            return;
        }
        Button screenshot = new Button(activity);
        screenshot.setTag(WIDGET_TAG);
        screenshot.setText("Screenshot");
        screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (screenshotListener != null) {
                    screenshotListener.onScreenshotClick();
                }
            }
        });
        content.addView(screenshot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public static void startHome(Activity activity) {
        open("home");
    }

    public static void startNotice(Activity activity) {
        open("notice");
    }

    public static void startEvent(Activity activity) {
        open("event");
    }

    public static void startMenu(Activity activity) {
        open("menu");
    }

    public static void startProfile(Activity activity) {
        open("profile");
    }

    public static void startArticle(Activity activity, int articleId) {
        open("article " + articleId);
    }

    public static void syncGameUserId(Activity activity, String gameUserId) {
        Glink.gameUserId = gameUserId;
    }

    public static void startImageWrite(Activity activity, int menuId, String subject, String text, String imageUri) {
        // menuId, subject and text are ignored; only the image URI is recorded.
        open("imageWrite " + imageUri);
    }

    /** A cafe screen opens only once the SDK knows its cafe. */
    private static boolean open(String screen) {
        if (cafeId < 0) {
            return false;
        }
        // The screen is only recorded, never shown.
        opened.add(screen);
        return true;
    }
}

/*
 * Shows an exit prompt dialog with a promotional image button plus close, cancel and exit buttons.
 * The constructor parses JSON exit data into an image URL, a link and a sequence number. onCreate
 * then loads an orientation-specific layout, picks a cached downloaded image or a bundled default,
 * sizes the image view and wires the buttons; onConfigurationChanged repeats the same steps. Each
 * action is logged through ExitLog with a key: -3 for close, -1 for cancel, -2 for exit, and the
 * sequence number for showing and for an image click. The exit button only logs and forwards the
 * click to the caller's listener.
 */
package com.zalvovan.uiview.exit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitDialog extends ZalvovanDialog {
    private static final String TAG = ExitDialog.class.getName();

    private Activity activity;
    private Button closeButton;
    private Button cancelButton;
    private ImageView gameButton;

    private Button exitButton;
    private TextView defaultTextView;

    /**
     * Null or empty means setExitImage shows the bundled default drawable instead of a downloaded
     * one.
     */
    private String imageUrl = null;
    /**
     * Starts empty, so the image button does nothing until a "link" value is parsed from the exit
     * data.
     */
    private String link = "";
    private View.OnClickListener closeGameListener;

    private String currentPackageName;
    private String gameUrl;
    /**
     * Stays 0 unless the JSON has a "seq" value; it is logged as the exit key when the dialog is
     * created and when the image is clicked.
     */
    private int seq = 0;


    public ExitDialog(Activity parentActivity, View.OnClickListener closeGameListner, int theme, String exitViewData, String gameUrl) {
        super(parentActivity, theme);

        activity = parentActivity;
        closeGameListener = closeGameListner;
        this.gameUrl = gameUrl;
        setExitDialogInformation(exitViewData);
    }


    /**
     * Null input, malformed JSON or a missing "game" object leaves all three fields at their
     * defaults. A missing "imgUrl" keeps null, a missing "link" yields an empty string, and a
     * missing "seq" yields 0.
     */
    private void setExitDialogInformation(String exitViewData) {
        if (exitViewData == null) {
            return;
        }

        JSONObject exitJsonObject;
        try {
            exitJsonObject = new JSONObject(exitViewData);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JSONObject infoJsonObject = exitJsonObject.optJSONObject("game");
        if (infoJsonObject != null) {
            imageUrl = infoJsonObject.optString("imgUrl", null);
            link = infoJsonObject.optString("link");
            seq = infoJsonObject.optInt("seq");
        }
    }

    /**
     * Scales the image to the width of the main column, which gets deviceWidth times its weight
     * over the sum of the three weights. With width 1080 and weights 1, 8 and 1, the column is
     * 864; a 432x300 drawable gets factor 2 and height 600. The height is capped at 70% of
     * deviceHeight, so 1344 on a 1920 display. This must run after loadLayout and after a drawable
     * is set, because it reads gameButton's drawable.
     */
    @SuppressWarnings({"deprecation"})
    private void adjustImageViewHeight(Context context, float deviceWidth, float deviceHeight) {
        // Get left blank space layout's weight.
        int leftBlankID = Utils.getResourceId(context, "id", "marblepop_exitview_left_blank");
        View leftBlankLayout = findViewById(leftBlankID);
        float leftBlank = ((LinearLayout.LayoutParams)leftBlankLayout.getLayoutParams()).weight;
        // Get right blank space layout's weight.
        int rightBlankID = Utils.getResourceId(context, "id", "marblepop_exitview_right_blank");
        View rightBlankLayout = findViewById(rightBlankID);
        float rightBlank = ((LinearLayout.LayoutParams)rightBlankLayout.getLayoutParams()).weight;
        // Get main view layout's weight.
        int mainViewID = Utils.getResourceId(context, "id", "marblepop_exitview_mainview");
        LinearLayout mainViewLayout = (LinearLayout)findViewById(mainViewID);
        LinearLayout.LayoutParams mainViewLayoutParams = (LinearLayout.LayoutParams)mainViewLayout.getLayoutParams();
        float mainViewWeight = mainViewLayoutParams.weight;

        // Get target view's width and height.
        float imageWidth = gameButton.getDrawable().getIntrinsicWidth();
        float imageHeight = gameButton.getDrawable().getIntrinsicHeight();

        // Calculate image height.
        float resizeFactor = deviceWidth * mainViewWeight / (leftBlank + rightBlank + mainViewWeight) / imageWidth;
        float resizeHeight = imageHeight * resizeFactor;

        // The cast requires the image button's parent to be a RelativeLayout in both orientation
        // layouts.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gameButton.getLayoutParams();

        // Check if it can't fit inside the window.
        if (resizeHeight > deviceHeight * 0.7f) {
            resizeHeight = deviceHeight * 0.7f;
        }

        // Set target view's height.
        params.height = (int)resizeHeight;
        gameButton.setLayoutParams(params);
    }

    /**
     * setContentView replaces the whole view tree, so every view field is looked up again here and
     * adjustLayout must reattach the click listeners afterwards.
     */
    private void loadLayout(Context context, boolean isPortrait) {
        String layoutName;
        if (isPortrait) {
            layoutName = "marblepop_exitview_portrait";
        } else {
            layoutName = "marblepop_exitview_landscape";
        }

        int layoutID = Utils.getResourceId(context, "layout", layoutName);
        setContentView(layoutID);
        gameButton = (ImageView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_gamebutton"));
        closeButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_closebutton"));

        cancelButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_cancelbutton"));
        exitButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_exitbutton"));

        defaultTextView = (TextView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_default_text"));
    }

    /**
     * getBitmap returns a bitmap only when the image is already cached on disk. On a miss it
     * starts a download that saves the file, but this listener ignores the result, so the default
     * image is shown until the dialog is built again.
     */
    private void setExitImage(String imageUrl, boolean isPortrait) {
        if (TextUtils.isEmpty(imageUrl)) {
            setDefaultExitImage(isPortrait);
        } else {
            ExitNetwork.GetBitmapListener getBitmapListener = new ExitNetwork.GetBitmapListener() {
                @Override
                public void onGet(int errorCode, Bitmap bm) {
                    // DO NOTHING.
                }
            };

            Bitmap bm = ExitNetwork.getBitmap(activity.getApplicationContext(), imageUrl, getBitmapListener);
            if (bm != null) {
                // The default text is hidden only when a downloaded image is shown; with the
                // bundled image its visibility is left as the layout sets it.
                defaultTextView.setVisibility(View.INVISIBLE);
                gameButton.setImageBitmap(bm);
            } else {
                setDefaultExitImage(isPortrait);
            }
        }
    }

    private void setDefaultExitImage(boolean isPortrait) {
        String exitDefaultImageName;
        if (isPortrait) {
            exitDefaultImageName = "marblepop_exit_default_game_portrait";
        } else {
            exitDefaultImageName = "marblepop_exit_default_game_landscape";
        }

        // Looks up the drawable by name in the app's own package, which depends on
        // currentPackageName having been set in onCreate.
        int gameButtonDrawableId = activity.getResources().getIdentifier(exitDefaultImageName, "drawable", currentPackageName);
        Drawable gameButtonDrawable = activity.getResources().getDrawable(gameButtonDrawableId);
        gameButton.setImageDrawable(gameButtonDrawable);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before adjustLayout, because a default-image lookup may need it.
        currentPackageName = activity.getPackageName();

        adjustLayout();

        ExitLog.showExitView(seq);
    }

    @SuppressWarnings({"deprecation"})
    private void adjustLayout() {
        // Get orientation
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Orientation comes from the resource configuration, not from the display dimensions read
        // above.
        boolean isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        Context context = activity.getApplicationContext();

        // Load layout
        loadLayout(context, isPortrait);

        // Set Image
        setExitImage(imageUrl, isPortrait);
        // adjust layout size by image size.
        adjustImageViewHeight(context, display.getWidth(), display.getHeight());

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close and cancel buttons cancel the dialog, so any listener given to
                // setOnCancelListener runs.
                ExitLog.clickExitView(-3);
                cancel();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User clicked : close game");
                ExitLog.exitGame(-2);
                // The dialog is not dismissed here; closing the game, and the dialog, is left to
                // the caller's listener.
                closeGameListener.onClick(view);
            }
        });

        gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User clicked : game button");

                if (!TextUtils.isEmpty(link)) {
                    ExitLog.clickExitView(seq);
                    // For a link carrying the run marker, everything after the marker's length is
                    // passed, together with gameUrl and no callback, to
                    // DialogUtility.showRunorInstallGame.
                    if (link.contains("http://[run]")) {
                        Runnable callback = null;

                        String androidIntentUri = link.substring(("http://[run]").length());
                        DialogUtility.showRunorInstallGame(activity, gameUrl, androidIntentUri, 0, callback);
                    } else {
                        // Other links are opened with ACTION_VIEW; failures such as a missing
                        // handler activity are caught and printed so the click does not crash.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i(TAG, "User clicked : cancel button");
                ExitLog.clickExitView(-1);
                cancel();
            }
        });
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // Rebuilds the layout, image and listeners for the new orientation.
        adjustLayout();
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        // Keeps link non-null so the image click check can rely on it.
        if (link == null) {
            link = "";
        }
    }

    @Override
    public void show() {
        Log.d(TAG, "exitView opend");
        super.show();
    }

    @Override
    public void dismiss() {
        Log.d(TAG, "exitView closed");
        super.dismiss();
    }
}

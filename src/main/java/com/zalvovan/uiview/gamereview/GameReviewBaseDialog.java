/*
 * Base dialog for the game review popups. It copies the activity's system UI flags onto its own
 * window at construction and applies them again each time the dialog regains focus. Subclasses
 * read the configuration through the protected field, which is null when the two-argument
 * constructor is used.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.zalvovan.uiview.GameReviewViewConfiguration;

/**
 * The base of the game review popups (ask, reward, error): a dialog without title over a dimmed
 * background that keeps the activity's system UI flags, so a full screen game stays full screen.
 * With the configuration's immersive mode USE, it is shown immersive sticky.
 */
public class GameReviewBaseDialog extends Dialog {
    protected final GameReviewViewConfiguration configuration;
    private final int systemUiVisibility;

    public GameReviewBaseDialog(Activity activity, int theme) {
        this(activity, theme, null);
    }

    public GameReviewBaseDialog(Activity activity, int theme, GameReviewViewConfiguration configuration) {
        super(activity, theme);
        this.configuration = configuration;

        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // With USE, the immersive sticky, hide-navigation and fullscreen flags are added to the
        // copied ones, so bars the activity showed are hidden in the dialog.
        if (configuration != null && configuration.getUseImmersiveSticky() == GameReviewViewConfiguration.ImmersiveMode.USE) {
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        systemUiVisibility = visibility;

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Showing the bars or another window taking focus can clear the flags, so the saved value
        // is set again each time focus returns.
        if (hasFocus && getWindow() != null) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }
}

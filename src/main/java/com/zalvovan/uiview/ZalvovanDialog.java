/*
 * A dialog with no title bar and a transparent window background. When
 * Configuration.IS_CLEAR_FULLSCREEN is true, it runs full screen and leaves full screen while the
 * soft keyboard is shown. onCreate, onResume and onConfigurationChanged each call
 * enableFullscreenLayout, which sets FLAG_FULLSCREEN and registers a global layout listener on the
 * decor view. The listener decides whether the keyboard is open by comparing the visible display
 * frame with the root view height. On each change it switches between adjust-resize without the
 * fullscreen flag and the fullscreen flag. onResume and onConfigurationChanged are plain public
 * methods, so the owner must call them itself.
 */
package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

public class ZalvovanDialog extends Dialog {
    private String tag = ZalvovanDialog.class.getSimpleName();

    public ZalvovanDialog(Context context) {
        super(context);
    }

    // The given theme is ignored; the default UI view theme is always used.
    public ZalvovanDialog(Context context, int themeResId) {
        // The themeResId argument is never passed on; Configuration.UIVIEW_DEFAULT_THEME is used
        // in its place.
        super(context, Configuration.UIVIEW_DEFAULT_THEME);
    }

    /**
     * Not a Dialog override, so it runs only when the owner calls it after a configuration change.
     */
    public void onConfigurationChanged() {
        enableFullscreenLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Comes before any content view is set, since requestWindowFeature must be called before
        // the window content is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        enableFullscreenLayout();
    }

    public void onResume() {
        enableFullscreenLayout();
    }

    private void enableFullscreenLayout() {
        // When the flag is false, only an error line is logged and the window flags are left
        // untouched.
        if (Configuration.IS_CLEAR_FULLSCREEN) {
            // For Clear Fullscreen
            Window window = getWindow();
            if (window == null) {
                Log.e(tag, "window is null");
                return;
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final View decorView = window.getDecorView();
            if (decorView == null) {
                Log.e(tag, "decordView is null");
                return;
            }
            ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
            if (viewTreeObserver == null) {
                Log.e(tag, "decordView is null");
                return;
            }

            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // Starts false, so layouts that happen while the keyboard is hidden cause no flag
                // change until the keyboard first opens.
                private boolean keyboardOpen = false;

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = decorView.getRootView().getHeight();

                    // Example: a 2000-pixel root view whose visible frame ends at 1200 gives 800,
                    // which is above 2000 * 0.15 = 300, so the keyboard counts as open. A frame
                    // ending at 1950 gives 50 and counts as closed.
                    int keypadHeight = screenHeight - r.bottom;
                    boolean open = keypadHeight > screenHeight * 0.15; // 0.15 ratio is perhaps enough to determine keypad height.
                    // The flags are rewritten only when the keyboard opens or closes: rewriting
                    // them lays the window out again, which calls this listener again.
                    if (open == keyboardOpen) {
                        return;
                    }
                    keyboardOpen = open;
                    if (open) {
                        // keyboard is opened
                        applyKeyboardResizeFlags();
                    } else {
                        // keyboard is closed
                        restoreFullscreenFlags();
                    }
                }
            };

            try {
                // addOnGlobalLayoutListener throws IllegalStateException once the observer is no
                // longer alive; in that case the stack trace is printed and no listener is added.
                viewTreeObserver.addOnGlobalLayoutListener(listener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
        }
    }

    /**
     * Drops the fullscreen flag and sets adjust-resize so the window can shrink to the space above
     * the keyboard.
     */
    private void applyKeyboardResizeFlags() {
        Window window = getWindow();
        if (window == null) {
            Log.e(tag, "window is null");
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Ends with FLAG_FULLSCREEN set again; the adjust-resize soft input mode set by
     * applyKeyboardResizeFlags stays in place.
     */
    private void restoreFullscreenFlags() {
        Window window = getWindow();
        if (window == null) {
            Log.e(tag, "window is null");
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

/*
 * Fits the dialog's layout around a display cutout when window insets are applied, but only in
 * full-screen mode with dim off. It reads the cutout's safe insets and adds them as margins or
 * padding to the safe area, close button, title bar, floating back button, not-show-today view and
 * controller bar. It then stores the insets on the dialog. Next it keeps the cutout bounding
 * rectangles that reach into the content area, records the current orientation and calls
 * applyCutout. The insets are returned unchanged on every path, so other handlers still receive
 * them.
 */
package com.zalvovan.uiview.tos;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;

class WindowInsetsListener implements View.OnApplyWindowInsetsListener{

    final BuyLimitDialog outer;

    WindowInsetsListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        //useDim 사용시
        if(outer.getConfiguration() != null && outer.getConfiguration().isUseDim()){
            Log.d(outer.getLogTag(),"onApplyWindowInsets : useDim true");
            return windowInsets;
        }

        // Tests the FLAG_FULLSCREEN bit of the dialog's window flags. Without full screen, the
        // system bars already keep content clear of the cutout.
        boolean isFullScreen = (outer.getWindowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

        //fullscreen 이 아닌 경우에는 추가로 Cutout 적용이 필요없음
        if(!isFullScreen) {
            Log.d(outer.getLogTag(),"onApplyWindowInsets : not FullScreenMode");
            return windowInsets;
        }

        if(windowInsets != null) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                // Each safe inset is the pixel distance the cutout reaches in from that edge, and
                // 0 on edges it does not touch.
                int top = displayCutout.getSafeInsetTop();
                int bottom = displayCutout.getSafeInsetBottom();
                int left = displayCutout.getSafeInsetLeft();
                int right = displayCutout.getSafeInsetRight();

                Log.d(outer.getLogTag(),"safeInsets(original): " + left + ", " + top + ", " + right + ", " + bottom);

                // The safe area takes only the top and bottom insets. Left and right are applied
                // to the individual child views below.
                int safe_area_id = Utils.getViewId(outer.getActivity().getApplicationContext(), "nm_tos_safe_area");
                FrameLayout safe_area = outer.findViewById(safe_area_id);
                if (safe_area != null) {
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) safe_area.getLayoutParams();
                    p.topMargin = top;
                    p.bottomMargin = bottom;

                    safe_area.setLayoutParams(p);
                }

                if (outer.getCloseButton() != null) {
                    // The cast requires the close button to sit in a FrameLayout. Only its right
                    // margin follows the inset.
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) outer.getCloseButton().getLayoutParams();
                    p.rightMargin = right;
                    outer.getCloseButton().setLayoutParams(p);
                }

                if (outer.getConfiguration().isUseTitleBar() && outer.getTitleBar() != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) outer.getTitleBar().getLayoutParams();
                    // Each margin is rebuilt as a fixed dp base plus the inset, so repeated inset
                    // passes do not add up. For example, if 50dp converts to 150px and the left
                    // inset is 80, leftMargin becomes 230.
                    p.leftMargin = Utils.dpToPixel(50f, outer.getContext()) + left;
                    p.rightMargin = Utils.dpToPixel(50f, outer.getContext()) + right;
                    outer.getTitleBar().setLayoutParams(p);
                }

                if (outer.getConfiguration().isUseFloatingBackButton() && outer.getFloatingBackButton() != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) outer.getFloatingBackButton().getLayoutParams();
                    p.leftMargin = Utils.dpToPixel(18f, outer.getContext()) + left;
                    outer.getFloatingBackButton().setLayoutParams(p);
                }

                if (outer.getConfiguration().isUseNotShowToday() && outer.getNotShowToday() != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) outer.getNotShowToday().getLayoutParams();
                    p.leftMargin = Utils.dpToPixel(5f, outer.getContext()) + left;
                    outer.getNotShowToday().setLayoutParams(p);
                }

                if (outer.getConfiguration().isUseControllerBar() && outer.getControllerBar() != null) {
                    // Replaces the bar's padding, which also sets the top and bottom padding to 0.
                    outer.getControllerBar().setPadding(left, 0, right, 0);
                }

                // The insets and the applied flag are stored on the dialog before applyCutout runs
                // below.
                outer.setSafeInsetTop(top);
                outer.setSafeInsetBottom(bottom);
                outer.setSafeInsetLeft(left);
                outer.setSafeInsetRight(right);
                outer.setCutoutApplied(true);

                //HTML Cutout 데이터설정 및 적용
                //각 값 삽입
                outer.setCutoutRects(new ArrayList<Rect>());
                List<Rect> bounds = displayCutout.getBoundingRects();
                if(bounds != null && bounds.size() > 0){
                    DisplayMetrics dm = new DisplayMetrics();
                    outer.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    for(Rect bound : bounds){
                        // Drops a rectangle that ends inside the top inset. With top=100, a
                        // rectangle with bottom 90 is skipped, while one reaching 120 is kept.
                        if(top != 0 && top >= bound.bottom){
                            Log.d(outer.getLogTag(),"skip top bounding rect");
                            continue;
                        }
                        // Real metrics give the full display height. With heightPixels 2400 and
                        // bottom 80, any rectangle starting at 2320 or lower is skipped.
                        if(bottom != 0 && dm.heightPixels - bottom <= bound.top){
                            Log.d(outer.getLogTag(),"skip bottom bounding rect");
                            continue;
                        }

                        outer.getCutoutRects().add(bound);
                    }
                }

                // The orientation is recorded with the rectangles, because the cutout's edge
                // changes when the screen rotates.
                outer.setOrientation(outer.getActivity().getResources().getConfiguration().orientation);

                outer.applyCutout();
            }else {
                Log.d(outer.getLogTag(),"onApplyWindowInsets : displayCutout is null");
            }
        }else{
            Log.d(outer.getLogTag(),"onApplyWindowInsets : WindowInsets is null");
        }

        return windowInsets;
    }
}

/*
 * Shows the reward review dialog: onCreate inflates the nm_gamereview_view layout and fills its
 * background, title, description and confirm button from a GameReview.ReviewInformation. Each
 * setup step finds its view by resource name, logs and stops if the view is missing, and leaves
 * the view at its layout defaults when the matching text is empty. Title, description and button
 * text may contain literal backslash-n markers; each step splits on them to measure the widest
 * line and choose a font size, then turns them into real line breaks. Arabic locales move the
 * title and description to the right edge.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.util.Utils;

/**
 * The type Reward review dialog.
 */
public class RewardReviewDialog extends GameReviewBaseDialog {
    private static final String LOG_TAG = RewardReviewDialog.class.getName();

    /**
     * The Activity.
     */
    private Activity activity;
    /**
     * The Review info.
     */
    GameReview.ReviewInformation reviewInfo = null;

    /**
     * Instantiates a new Reward review dialog.
     *
     * @param activity      the activity
     * @param theme         the theme
     * @param reviewInfo    the review info
     */
    public RewardReviewDialog(Activity activity, int theme, GameReview.ReviewInformation reviewInfo) {
        super(activity, theme);

        // The activity is kept only to reach its application context in the setup steps; the
        // reference lasts until dismiss.
        this.activity = activity;
        this.reviewInfo = reviewInfo;
    }

    /**
     * Dismiss.
     */
    @Override
    public void dismiss() {
        // Every setup method dereferences activity, so none of them can run after this point.
        activity = null;

        super.dismiss();
    }

    /**
     * Inflates the review layout and sets up its views.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = activity.getApplicationContext();
        // The layout must be set before the setup calls, since each one looks up its views in it.
        setContentView(Utils.getLayoutId(context, "nm_gamereview_view"));

        checkRoundLayout();

        // The steps are independent: a missing view or empty text affects only its own part of the
        // dialog.
        setupBackground();
        setupTitle();
        setupDescription();
        setupConfirmButton();
    }

    private void setupConfirmButton() {
        Context context = activity.getApplicationContext();

        LinearLayout gameReviewAsk = (LinearLayout)findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        if(gameReviewAsk == null) {
            Log.w(LOG_TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // The ask row is hidden so that only the single confirm button is offered.
        gameReviewAsk.setVisibility(View.GONE);

        Button gameReviewConfirmButton = (Button)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if(gameReviewConfirmButton == null) {
            Log.w(LOG_TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        gameReviewConfirmButton.setVisibility(View.VISIBLE);

        gameReviewConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() runs before dismiss(), so a cancel listener set on this dialog is
                // notified when confirm is clicked.
                cancel();
                dismiss();
            }
        });

        // Without buttonClose text the button keeps the layout's text and font size.
        if(TextUtils.isEmpty(reviewInfo.buttonClose)) {
            Log.d(LOG_TAG, "buttonClose is null");
            return;
        }

        String rewardDescCopy = reviewInfo.buttonClose;
        // The regex matches literal "\n" sequences, so each element is one line used for
        // measuring width.
        String buttonTextSplitters[] = rewardDescCopy.split("\\\\n");

        TextPaint paint = gameReviewConfirmButton.getPaint();

        float maxTextWidth = 0f;
        // getDimension returns pixels, the same unit measureText reports, so the two widths
        // compare directly.
        float confirmFieldWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width"));

        for(int i=0; i<buttonTextSplitters.length; i++) {
            final float textWidth = paint.measureText(buttonTextSplitters[i]);
            if(maxTextWidth < textWidth) {
                maxTextWidth = textWidth;
            }
        } // for buttonTextSplitters

        float defaultFontSize = gameReviewConfirmButton.getTextSize();
        float fontSize = defaultFontSize;

        // When every line fits the field, a single line uses 21dp and two or more lines use 18dp.
        if(maxTextWidth <= confirmFieldWidth) {
            final float defaultFontSize21dp = Utils.dpToPixel(21, context);
            final float defaultFontSize18dp = Utils.dpToPixel(18, context);

            if(buttonTextSplitters.length < 2) {
                fontSize = defaultFontSize21dp;
            } else {
                fontSize = defaultFontSize18dp;
            }
        } else {
            fontSize = (confirmFieldWidth * defaultFontSize) / maxTextWidth;

            if(buttonTextSplitters.length == 4) {
                final float limitFontSize = Utils.dpToPixel(18, context);
                if(limitFontSize < fontSize) {
                    fontSize = limitFontSize;
                }
            }
        }

        // Literal backslash-n becomes the platform line separator and outer whitespace is trimmed;
        // the size is applied in raw pixels because every candidate above is in pixels.
        String mButtonTextString = String.copyValueOf(rewardDescCopy.replace("\\n", System.getProperty("line.separator")).trim().toCharArray());
        gameReviewConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        gameReviewConfirmButton.setText(mButtonTextString);
    }

    private void setupDescription() {
        Context context = activity.getApplicationContext();
        TextView gameReviewInfo = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if(gameReviewInfo == null) {
            Log.w(LOG_TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // An empty rewardDesc also skips the Arabic alignment below, leaving text, size and
        // position at layout defaults.
        if(TextUtils.isEmpty(reviewInfo.rewardDesc)) {
            Log.d(LOG_TAG, "rewardDesc is null");
            return;
        }

        String rewardDescCopy = reviewInfo.rewardDesc;
        String descTextSplitters[] = rewardDescCopy.split("\\\\n");

        TextPaint paint = gameReviewInfo.getPaint();

        float maxTextWidth = 0f;
        float descFieldWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_width"));

        for(int i=0; i<descTextSplitters.length; i++) {
            final float textWidth = paint.measureText(descTextSplitters[i]);
            if(maxTextWidth < textWidth) {
                maxTextWidth = textWidth;
            }
        }

        float defaultFontSize = gameReviewInfo.getTextSize();
        float fontSize = defaultFontSize;

        // Fitting text uses 18dp for up to three lines and 12dp for four or more; overflowing text
        // is scaled as for the button, and only exactly four lines are capped at 12dp.
        if(maxTextWidth <= descFieldWidth) {
            final float defaultFontSize18dp = Utils.dpToPixel(18, context);
            final float defaultFontSize12dp = Utils.dpToPixel(12, context);

            if(descTextSplitters.length < 4) {
                fontSize = defaultFontSize18dp;
            } else {
                fontSize = defaultFontSize12dp;
            }
        } else {
            fontSize = (descFieldWidth * defaultFontSize) / maxTextWidth;

            if(descTextSplitters.length == 4) {
                final float limitFontSize = Utils.dpToPixel(12, context);
                if(limitFontSize < fontSize) {
                    fontSize = limitFontSize;
                }
            }
        }

        gameReviewInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        String languageCountry = reviewInfo.locale;
        if(!TextUtils.isEmpty(languageCountry)) {
            // A locale such as "ar_SA" or "ar-SA" is normalised to hyphens and its first part,
            // "ar", is compared case-insensitively; only Arabic gets right alignment.
            String language = languageCountry.replace("_", "-");
            String languageSplit[] = language.split("-");
            String privacyLnaguage = languageSplit[0];

            if(!TextUtils.isEmpty(privacyLnaguage) && privacyLnaguage.equalsIgnoreCase("ar")) {
                float rightMargin = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));

                // The cast requires the description's parent to be a RelativeLayout; the left
                // margin is zeroed so only the right margin from resources applies.
                RelativeLayout.LayoutParams descLayoutParams = (RelativeLayout.LayoutParams)gameReviewInfo.getLayoutParams();
                descLayoutParams.leftMargin = 0;
                descLayoutParams.rightMargin = (int)rightMargin;

                descLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                gameReviewInfo.setLayoutParams(descLayoutParams);

                gameReviewInfo.setGravity(Gravity.RIGHT);
            }
        }

        // Shown text keeps the same line breaks used for measuring, with each literal backslash-n
        // turned into a real line separator.
        String mDescTextString = rewardDescCopy.replace("\\n", System.getProperty("line.separator"));
        mDescTextString = mDescTextString.trim();

        gameReviewInfo.setText(mDescTextString);
    }

    private void setupBackground() {
        Context context = activity.getApplicationContext();

        ImageView imageView = (ImageView) findViewById(Utils.getViewId(context, "nm_gamereview_background"));
        if (imageView == null) {
            Log.w(LOG_TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // Only a non-null bgImgBitmap replaces the image the layout already provides.
        Bitmap bmp = reviewInfo.bgImgBitmap;
        if(bmp != null) {
            imageView.setImageBitmap(bmp);
        }
    }

    private void checkRoundLayout() {
        // Only logs a warning when the round layout is missing; it changes no view.
        View roundLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if(roundLayout == null) {
            Log.w(LOG_TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
            return;
        }
    }

    private void setupTitle() {
        Context context = activity.getApplicationContext();

        TextView gameReviewTitle = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if(gameReviewTitle == null) {
            Log.w(LOG_TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // An empty rewardTitle also skips the Arabic alignment below, leaving the title at layout
        // defaults.
        if(TextUtils.isEmpty(reviewInfo.rewardTitle)) {
            Log.d(LOG_TAG, "rewardTitle is null");
            return;
        }

        String rewardTitleCopy = reviewInfo.rewardTitle;
        String titleTextSplitters[] = rewardTitleCopy.split("\\\\n");

        TextPaint paint = gameReviewTitle.getPaint();

        float maxTextWidth = 0f;
        float titleFieldWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_width"));

        for(int i=0; i<titleTextSplitters.length; i++) {
            final float textWidth = paint.measureText(titleTextSplitters[i]);
            if(maxTextWidth < textWidth) {
                maxTextWidth = textWidth;
            }
        }

        float defaultFontSize = gameReviewTitle.getTextSize();
        float fontSize = defaultFontSize;

        // Title thresholds differ from the others: one or two fitting lines use 28dp and three or
        // more use 18dp; overflowing text is scaled proportionally and only exactly three lines
        // are capped at 18dp.
        if(maxTextWidth <= titleFieldWidth) {
            final float defaultFontSize28dp = Utils.dpToPixel(28, context);
            final float defaultFontSize18dp = Utils.dpToPixel(18, context);

            if(titleTextSplitters.length < 3) {
                fontSize = defaultFontSize28dp;
            } else {
                fontSize = defaultFontSize18dp;
            }
        } else {
            fontSize = (titleFieldWidth * defaultFontSize) / maxTextWidth;

            if(titleTextSplitters.length == 3) {
                final float limitFontSize = Utils.dpToPixel(18, context);
                if(limitFontSize < fontSize) {
                    fontSize = limitFontSize;
                }
            }
        }

        gameReviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        String languageCountry = reviewInfo.locale;
        if(!TextUtils.isEmpty(languageCountry)) {
            String language = languageCountry.replace("_", "-");
            String languageSplit[] = language.split("-");
            String privacyLnaguage = languageSplit[0];

            if(!TextUtils.isEmpty(privacyLnaguage) && privacyLnaguage.equalsIgnoreCase("ar")) {
                float rightMargin = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));

                RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) gameReviewTitle.getLayoutParams();
                titleLayoutParams.leftMargin = 0;
                titleLayoutParams.rightMargin = (int)rightMargin;

                // Unlike the description, the Arabic title is also pinned to the parent's bottom
                // and its text bottom-aligned within the view.
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                gameReviewTitle.setLayoutParams(titleLayoutParams);

                gameReviewTitle.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            }
        }

        // The title text gets the same line-break conversion and trimming as the description and
        // button.
        String mTitleTextString = rewardTitleCopy.replace("\\n", System.getProperty("line.separator"));
        mTitleTextString = mTitleTextString.trim();

        gameReviewTitle.setText(mTitleTextString);
    }
}

/*
 * Shows a review-request dialog whose title, description, background and three button labels come
 * from a GameReview.ReviewInformation, and records which button the user chose. The pin id and
 * review information must be set before the dialog is created, because onCreate inflates the
 * layout and then runs setup steps that read them. Each step returns early and keeps the layout's
 * defaults when its view or data is missing. Title, description and button text are split on a
 * literal backslash-n, measured, and sized from the widest line and the line count. The later
 * button and the back key raise the stored review status for the pin id and version through
 * GameReviewDataManager, capped at 2, and each button sets one click flag, readable through the
 * getters, before dismissing.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

/**
 * 앱 리뷰 유도창 다이얼로그
 */
public class AskReviewDialog extends GameReviewBaseDialog {
    private static final String logTag = AskReviewDialog.class.getName();
    /**
     * Supplies every text, the preloaded background bitmap, the locale, the market URL and the
     * version. It is read during onCreate setup and in the click and back handlers, so it has to
     * be set before the dialog is first shown.
     */
    private GameReview.ReviewInformation reviewInformation = null;
    private Activity activity = null;
    /**
     * Combined with reviewInformation.version to key the stored review status in
     * GameReviewDataManager.
     */
    private String pinId = null;
    /**
     * The three click flags double as a one-shot guard: each listener returns at once if any flag
     * is already true, so a second tap does nothing. The market flag is set only when the market
     * intent was actually started.
     */
    private boolean isUserClickMarket = false;
    private boolean isUserClickReview = false;
    private boolean isUserClickLater = false;

    /**
     * The activity is kept in the activity field so views, resources and review-status storage can use its
     * application context; dismiss clears it.
     */
    public AskReviewDialog(Activity activity, int theme, GameReviewViewConfiguration config) {
        super(activity, theme, config);
        this.activity = activity;
    }

    /**
     * Clears activity before dismissing, so any later use of activity (onBackPressed, onCreate,
     * the setup methods) would throw; only the later button checks it for null.
     */
    public void dismiss() {
        activity = null;
        super.dismiss();
    }
    
    /**
     * Set only by the later button; a back press raises the status but leaves this false.
     */
    public boolean getIsUserClickLater() {
        return isUserClickLater;
    }
    
    public boolean getIsUserClickMarket() {
        return isUserClickMarket;
    }
    
    public boolean getIsUserClickReview() {
        return isUserClickReview;
    }
    /**
     * Back counts like "later": the stored status for this pinId and version goes up by one but
     * never past 2. Needs pinId and reviewInformation set, and activity not yet cleared by
     * dismiss.
     */
    @Override
    public void onBackPressed() {
        int reviewStatus = GameReviewDataManager.loadReviewStatus(
                activity.getApplicationContext(), pinId, reviewInformation.version);
        if (reviewStatus < 2) {
            reviewStatus++;
            GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInformation.version, reviewStatus);
        }
        
        super.onBackPressed();
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout is looked up by name through Utils, and every setup call below finds its
        // views in it, so they must run after setContentView.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));
        
        verifyRoundLayout();
        loadBackgroundImage();
        setupTitle();
        setupDescription();
        setupButtons();
    }
    
    public void setPinId(String pinId) {
    	this.pinId = pinId;
    }
    
    public void setReviewInformation(GameReview.ReviewInformation reviewInfo) {
    	this.reviewInformation = reviewInfo;
    }
    
    private void loadBackgroundImage() {
		final ImageView image = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
		if (image == null) {
			Log.w(logTag, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		// Nothing is downloaded here: bgImgUrl only decides whether the bitmap already held in
		// bgImgBitmap is shown; with an empty URL or a null bitmap the layout's own image stays.
		if(this.reviewInformation == null || TextUtils.isEmpty(this.reviewInformation.bgImgUrl)) {
			Log.d(logTag, "reviewInfo or bgImgUrl is null.");
			return;
		}

		Bitmap bitmap = this.reviewInformation.bgImgBitmap;
		if ( bitmap != null ) {
			image.setImageBitmap(bitmap);
		}
    }
    
    private void verifyRoundLayout() {
        final View layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if (layout == null) {
            Log.w(logTag, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
        }
    }
    
    private void setupTitle() {
        final Context context = activity.getApplicationContext();
        final TextView title = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if (title == null) {
            Log.w(logTag, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        
        if (this.reviewInformation == null || TextUtils.isEmpty(this.reviewInformation.title)) {
        	Log.d(logTag, "reviewInfo or title is null");
        	return;
        }
        
        // The regex matches the literal backslash-n pair, the same one replaced on the final
        // text, so each line of the title is measured on its own.
        String[] titleArr = this.reviewInformation.title.split("\\\\n");
        
        TextPaint textPaint = title.getPaint();
        // The widest line, not the whole string, is compared with this dimension, because the text
        // is later broken at each backslash-n.
        float textMaxWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_width"));
        float textSize = title.getTextSize();
        float desiredTextSize = textSize;
        float textWidth = 0f;
        for (int i=0; i<titleArr.length; i++) {
            float newTextWidth = textPaint.measureText(titleArr[i]);
            textWidth = (textWidth < newTextWidth ? newTextWidth : textWidth);
        }
        if (textWidth <= textMaxWidth) {
            desiredTextSize = titleArr.length < 3 ? Utils.dpToPixel(28, context) : Utils.dpToPixel(18, context);
        } else {
            desiredTextSize = textSize * textMaxWidth / textWidth;
            if (titleArr.length == 3) {
                float dp18 = Utils.dpToPixel(18, context);
                desiredTextSize = dp18 < desiredTextSize ? dp18 : desiredTextSize;
            }
        }
        
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
        
        String locale = this.reviewInformation.locale;
        if (!TextUtils.isEmpty(locale)) {
            // Only the language part is compared, so "ar_SA" becomes "ar-SA" and then "ar". For
            // Arabic the title is pinned to the parent's bottom right with the right-margin
            // dimension, and the left margin is dropped; the cast requires a RelativeLayout
            // parent.
            String language = locale.replace("_", "-").split("-")[0];
            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")) {
            	float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));
            	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
            	layoutParams.leftMargin = 0;
            	layoutParams.rightMargin = (int) marginRight;
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	title.setLayoutParams(layoutParams);
            	title.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            }
        }
        
        // The size is set before the text. The shown text has each literal backslash-n turned into
        // the system line separator, with outer whitespace trimmed.
        title.setText(this.reviewInformation.title.replace("\\n", System.getProperty("line.separator")).trim());
    }
    
    private void setupButtons() {
        final Context context = activity.getApplicationContext();
        // A missing view ends setup at that point, so buttons after it get no listener and no
        // resized label.
        final LinearLayout ask = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        if (ask == null) {
            Log.w(logTag, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        // This dialog shows the ask row of three buttons and hides the confirm button that is in
        // the same layout.
        ask.setVisibility(View.VISIBLE);
        
        final Button confirm = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if (confirm == null) {
            Log.w(logTag, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        confirm.setVisibility(View.GONE);
        
        final Button market = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_market"));
        if (market == null) {
            Log.w(logTag, "nm_gamereview_market is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        market.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
					Log.i(logTag, "User Clicked : market Button");
					if(isUserClickMarket || isUserClickReview || isUserClickLater) {
						Log.i(logTag, "Processing now... You already touch the button.");
						return;
					}
				
				// The market URL is launched only when Utils reports an activity that can handle
				// it. The result goes to the host activity's onActivityResult with request code
				// 40407, not to this dialog.
				if (Utils.isAvailableIntent(context, reviewInformation.marketUrl)) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInformation.marketUrl));
					activity.startActivityForResult(intent, 40407);
					isUserClickMarket = true;
				} else {
					Log.i(logTag, "Market url not supported : " + reviewInformation.marketUrl);
				}
				// The click is logged with 1 and the dialog is dismissed whether or not the market
				// opened, so a failed launch leaves all three flags false.
				GameReviewLog.clickReviewButton(1);
				dismiss();
			}
        });
        
        final Button opinion = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_opinion"));
        if (opinion == null) {
            Log.w(logTag, "nm_gamereview_opinion is not found. nm_gamereview_view.xml is modified?");
            return;
        }   
        opinion.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				Log.i(logTag, "User clicked : opinion Button");
				if(isUserClickMarket || isUserClickReview || isUserClickLater) {
					Log.i(logTag, "Processing now... You already touch the button.");
					return;
				}
				// Nothing else happens here; the choice is visible only through
				// getIsUserClickReview.
				isUserClickReview = true;
				GameReviewLog.clickReviewButton(2);
				dismiss();
			}
        });
        
        final Button later = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_later"));
        if (later == null) {
            Log.w(logTag, "nm_gamereview_later is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        later.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				Log.i(logTag, "User Clicked : later Button");
				if(isUserClickMarket || isUserClickReview || isUserClickLater) {
					Log.i(logTag, "Processing now... You already touch the button.");
					return;
				}
				// activity is null once dismiss has run, so the status step is skipped then
				// rather than crashing.
				if(activity == null) {
	                Log.e(logTag, "activity is null");
	            } else {
	                // This uses the same capped increment as onBackPressed: a status of 0 becomes
	                // 1, 1 becomes 2, and 2 stays 2.
	                int reviewStatus = GameReviewDataManager.loadReviewStatus(
	                        activity.getApplicationContext(), pinId, reviewInformation.version);
	                if (reviewStatus < 2) {
	                    reviewStatus++;
	                    GameReviewDataManager.saveReviewStatus(
	                            activity.getApplicationContext(), pinId, reviewInformation.version, reviewStatus);
	                }
	            }

				isUserClickLater = true;
				GameReviewLog.clickReviewButton(3);
				dismiss();
			}
        });
        
        // Without review information the listeners stay wired, but the layout's labels and sizes
        // are kept.
        if (reviewInformation == null) {
        	Log.d(logTag, "reviewInfo is null");
        	return;
        }
        
        // Each label may use a third of the dialog width, minus the padding on both sides. For
        // example, a width of 900px and padding of 20px give 300 - 40 = 260px.
        float textMaxWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width")) / 3.0f;
        textMaxWidth -= context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_ask_button_padding")) * 2.0f;
        // A null or empty label gives a null array and takes no part in the width or line-count
        // measurement.
        String[] marketArr = TextUtils.isEmpty(this.reviewInformation.buttonMarket) ? null : this.reviewInformation.buttonMarket.split("\\\\n");
        String[] opinionArr = TextUtils.isEmpty(this.reviewInformation.buttonOpinion) ? null : this.reviewInformation.buttonOpinion.split("\\\\n");
        String[] laterArr = TextUtils.isEmpty(this.reviewInformation.buttonLater1) ? null : this.reviewInformation.buttonLater1.split("\\\\n");
        
        // textWidth ends as the widest line across all three labels, and maxTextLineCount as the
        // most lines in any one label, each measured with its own button's paint.
        float textWidth = 0;
        float maxTextLineCount = 0;
        if (marketArr != null) {
	        TextPaint textPaint = market.getPaint();
	        for (int i=0; i<marketArr.length; i++) {
	            float newTextWidth = textPaint.measureText(marketArr[i]);
	            textWidth = (textWidth < newTextWidth ? newTextWidth : textWidth);
	        }
	        // The market label is measured first, so its line count is simply taken; split always
	        // returns at least one element.
	        maxTextLineCount = (0f < marketArr.length ? marketArr.length : maxTextLineCount);
        }
        
        if (opinionArr != null) {
	        TextPaint textPaint = opinion.getPaint();
	        for (int i=0; i<opinionArr.length; i++) {
	            float newTextWidth = textPaint.measureText(opinionArr[i]);
	            textWidth = (textWidth < newTextWidth ? newTextWidth : textWidth);
	        }
	        maxTextLineCount = (maxTextLineCount < opinionArr.length ? opinionArr.length : maxTextLineCount);
        }
        
        if (laterArr != null) {
	        TextPaint textPaint = later.getPaint();
	        for (int i=0; i<laterArr.length; i++) {
	            float newTextWidth = textPaint.measureText(laterArr[i]);
	            textWidth = (textWidth < newTextWidth ? newTextWidth : textWidth);
	        }
	        maxTextLineCount = (maxTextLineCount < laterArr.length ? laterArr.length : maxTextLineCount);
        }
        
        // The market button's current size is the base, and one size is applied to all three
        // buttons so they match.
        float textSize = market.getTextSize();
        float desiredTextSize = textSize;
        // Fitting labels get 18dp when every label has one line and 12dp otherwise. Too-wide
        // labels scale by limit over width: 54px with a 260px limit and a 351px widest line gives
        // 40px, capped at 12dp when the tallest label has exactly two lines.
        if (textWidth <= textMaxWidth) {
            desiredTextSize = maxTextLineCount < 2 ? Utils.dpToPixel(18, context) : Utils.dpToPixel(12, context);
        } else {
            desiredTextSize = textSize * textMaxWidth / textWidth;
            if (maxTextLineCount == 2) {
                float dp12 = Utils.dpToPixel(12, context);
                desiredTextSize = dp12 < desiredTextSize ? dp12 : desiredTextSize;
            }
        }
        
        String marketbtn = reviewInformation.buttonMarket.replace("\\n", System.getProperty("line.separator")).trim();
        market.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
        market.setText(marketbtn);
        
        String opinionbtn = reviewInformation.buttonOpinion.replace("\\n", System.getProperty("line.separator")).trim();
        opinion.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
        opinion.setText(opinionbtn);
        
        String laterbtn = reviewInformation.buttonLater1.replace("\\n", System.getProperty("line.separator")).trim();
        later.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
        later.setText(laterbtn);
    }
    
    private void setupDescription() {
        final Context context = activity.getApplicationContext();
        final TextView description = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if (description == null) {
            Log.w(logTag, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        
        if (this.reviewInformation == null || TextUtils.isEmpty(this.reviewInformation.description)) {
        	Log.d(logTag, "reviewInfo or description is null");
        	return;
        }
        
        String[] descArr = this.reviewInformation.description.split("\\\\n");
        
        TextPaint textPaint = description.getPaint();
        float textMaxWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_width"));
        float textSize = description.getTextSize();
        float desiredTextSize = textSize;
        float textWidth = 0f;
        for (int i=0; i<descArr.length; i++) {
            float newTextWidth = textPaint.measureText(descArr[i]);
            textWidth = (textWidth < newTextWidth ? newTextWidth : textWidth);
        }
        // This follows the title's scheme with other thresholds. Fitting text gets 18dp for up to
        // three lines and 12dp for four or more, and a scaled size is capped at 12dp only when
        // there are exactly four lines.
        if (textWidth <= textMaxWidth) {
            desiredTextSize = descArr.length < 4 ? Utils.dpToPixel(18, context) : Utils.dpToPixel(12, context);
        } else {
            desiredTextSize = textSize * textMaxWidth / textWidth;
            if (descArr.length == 4) {
                float dp12 = Utils.dpToPixel(12, context);
                desiredTextSize = dp12 < desiredTextSize ? dp12 : desiredTextSize;
            }
        }
        
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
        
        String locale = this.reviewInformation.locale;
        if (!TextUtils.isEmpty(locale)) {
            // For Arabic the description aligns to the parent's right, using its own margin
            // dimension. Unlike the title, it is not pinned to the bottom, and its gravity is
            // right only.
            String language = locale.replace("_", "-").split("-")[0];
            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")) {
            	float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));
            	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)description.getLayoutParams();
            	layoutParams.leftMargin = 0;
            	layoutParams.rightMargin = (int) marginRight;
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	description.setLayoutParams(layoutParams);
            	description.setGravity(Gravity.RIGHT);
            }
        }
        
        // The text is set after sizing and alignment, with literal backslash-n pairs turned into
        // line breaks.
        description.setText(this.reviewInformation.description.replace("\\n", System.getProperty("line.separator")).trim());
    }
}

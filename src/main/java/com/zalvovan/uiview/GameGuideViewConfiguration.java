/*
 * A distinct subtype over the shared review-view settings. Its Builder inherits every setter and
 * only changes build() to return this type, and the private constructor makes the Builder the only
 * way to create one.
 */
package com.zalvovan.uiview;

/**
 * Information that can be set in the game guide view: the same settings as GameReviewViewConfiguration,
 * built with its Builder and given through GameGuide.setViewConfiguration.
 */
public class GameGuideViewConfiguration extends GameReviewViewConfiguration {
    private GameGuideViewConfiguration(GameReviewViewConfiguration.Builder builder) {
        super(builder);
    }

    public static class Builder extends GameReviewViewConfiguration.Builder {
        @Override
        public GameGuideViewConfiguration build() {
            return new GameGuideViewConfiguration(this);
        }
    }
}

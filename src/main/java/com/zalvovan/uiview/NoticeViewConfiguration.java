/*
 * Notice-specific subtype of the review-view settings. Its Builder only overrides build() to
 * return this type, and the private constructor leaves the Builder as the only way to create it.
 */
package com.zalvovan.uiview;

/**
 * Information that can be set in the notice view: the same settings as GameReviewViewConfiguration,
 * built with its Builder and given through Notice.setViewConfiguration.
 */
public class NoticeViewConfiguration extends GameReviewViewConfiguration {
    private NoticeViewConfiguration(GameReviewViewConfiguration.Builder builder) {
        super(builder);
    }

    public static class Builder extends GameReviewViewConfiguration.Builder {
        @Override
        public NoticeViewConfiguration build() {
            return new NoticeViewConfiguration(this);
        }
    }
}

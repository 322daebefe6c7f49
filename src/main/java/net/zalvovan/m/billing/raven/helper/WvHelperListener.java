/*
 * Callbacks that a WvHelper's owner implements. WvHelper calls onInitialize from init,
 * onPaymentFinish for each finished page, and onPaymentError when the main page fails, each with a
 * WvHelperResponse.
 */
package net.zalvovan.m.billing.raven.helper;

/**
 * What a WvHelper reports about the payment page it shows.
 */
public interface WvHelperListener {

    /** The helper is set up and can load a page. */
    void onInitialize(WvHelperResponse wvHelperResponse, String url);

    /** The page could not be loaded. */
    void onPaymentError(WvHelperResponse wvHelperResponse, String url);

    /** The page finished loading. */
    void onPaymentFinish(WvHelperResponse wvHelperResponse, String url);

    /** The page says the payment is complete. */
    void onPaymentComplete(WvHelperResponse wvHelperResponse, String url);

    /** A code (0 for success, else the web view's error code) and its message. */
    class WvHelperResponse {
        /**
         * 0 for success. Otherwise a WebViewClient ERROR_ code, and those codes are negative.
         */
        private final int response;
        private final String message;

        public WvHelperResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }
}

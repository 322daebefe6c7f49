/*
 * Saves the COPPA status value returned by a status request only when the result reports success;
 * on failure the stored status is not touched.
 */
package com.zalvovan.uiview;

import com.zalvovan.Result;

class RequestStatusCallback implements TermsOfService.RequestStatusListener {
    final TermsOfService outer;

    RequestStatusCallback(final TermsOfService outer) {
        this.outer = outer;
    }

    @Override
    public void onReceived(Result result, int value) {
        if (result.isSuccess()) {
            outer.saveCoppaStatus(value);
        }
    }
}

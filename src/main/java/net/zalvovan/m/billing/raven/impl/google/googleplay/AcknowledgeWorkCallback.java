/*
 * Bridges BillingManager's acknowledge completion to the waiting work by calling notifyFinished on
 * it, whatever the market result was.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

class AcknowledgeWorkCallback implements BillingManager.AcknowledgeCallback {
    final AcknowledgeWork acknowledgeWork;

    AcknowledgeWorkCallback(AcknowledgeWork acknowledgeWork_) {
        this.acknowledgeWork = acknowledgeWork_;
    }

    @Override
    public void onComplete() {
        this.acknowledgeWork.notifyFinished();
    }
}

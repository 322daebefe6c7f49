/*
 * Marks the owning ConsumeWork finished once BillingManager reports the consume attempt done,
 * whatever its outcome.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

class ConsumeWorkCallback implements BillingManager.ConsumeCallback {
    final ConsumeWork consumeWork;

    ConsumeWorkCallback(ConsumeWork consumeWork_) {
        this.consumeWork = consumeWork_;
    }

    @Override
    public void onComplete() {
        this.consumeWork.notifyFinished();
    }
}

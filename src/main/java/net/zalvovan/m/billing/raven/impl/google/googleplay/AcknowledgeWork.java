/*
 * Wraps one market acknowledge as a ConcurrentWork: run hands the purchase to
 * BillingManager.acknowledgePurchase, and the callback finishes the work once that call reports
 * completion, successful or not.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

class AcknowledgeWork extends ConcurrentWork {
    final BillingManager billingManager;
    final PurchaseImpl purchase;

    AcknowledgeWork(BillingManager billingManager_, PurchaseImpl purchase_) {
        this.billingManager = billingManager_;
        this.purchase = purchase_;
    }

    @Override
    public void run() {
        this.billingManager.acknowledgePurchase(this.purchase, new AcknowledgeWorkCallback(this));
    }
}

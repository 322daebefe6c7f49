/*
 * Wraps one market consume as a ConcurrentWork: run passes the purchase to
 * BillingManager.consumePurchase, whose callback finishes the work even when the consume fails or
 * is skipped.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

class ConsumeWork extends ConcurrentWork {
    final BillingManager billingManager;
    final PurchaseImpl purchase;

    ConsumeWork(BillingManager billingManager_, PurchaseImpl purchase_) {
        this.billingManager = billingManager_;
        this.purchase = purchase_;
    }

    @Override
    public void run() {
        this.billingManager.consumePurchase(this.purchase, new ConsumeWorkCallback(this));
    }
}

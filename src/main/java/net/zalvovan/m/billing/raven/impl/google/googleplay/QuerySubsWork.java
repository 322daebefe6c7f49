/*
 * Runs the subscription half of a remaining-purchases query as a ConcurrentWork, passing the
 * task's isToPending flag to querySubsPurchases. Its callback appends the saved purchases to the
 * list shared with QueryInappWork, then finishes the work.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.ConcurrentWork;

class QuerySubsWork extends ConcurrentWork {
    final QueryPurchasesTask queryPurchasesTask;
    final List<Purchase> remainPurchaseList;

    QuerySubsWork(QueryPurchasesTask queryPurchasesTask_, List<Purchase> remainPurchaseList_) {
        this.queryPurchasesTask = queryPurchasesTask_;
        this.remainPurchaseList = remainPurchaseList_;
    }

    @Override
    public void run() {
        this.queryPurchasesTask.billingManager.querySubsPurchases(this.queryPurchasesTask.isToPending, new QuerySubsWorkCallback(this));
    }
}

/*
 * Collects the in-app query's saved purchases into the task-wide list and then finishes the work.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

class QueryInappWorkCallback implements BillingManager.QueryPurchasesFinishedListener {
    final QueryInappWork queryInappWork;

    QueryInappWorkCallback(QueryInappWork queryInappWork_) {
        this.queryInappWork = queryInappWork_;
    }

    @Override
    public void onQueryPurchasesFinished(IAPResult result, List<Purchase> remainPurchaseList) {
        // A null or empty list, from a failure or nothing remaining, adds nothing; the result code
        // is dropped, so a failed half only contributes no purchases.
        if (remainPurchaseList != null && !remainPurchaseList.isEmpty()) {
            this.queryInappWork.remainPurchaseList.addAll(remainPurchaseList);
        }
        this.queryInappWork.notifyFinished();
    }
}

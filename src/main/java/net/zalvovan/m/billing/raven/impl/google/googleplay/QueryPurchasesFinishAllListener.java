/*
 * Final step of a remaining-purchases query, handed to ConcurrentWorkHelper.waitForAllDone with
 * the subscription and in-app works; onFinishAll reports RESPONSE_OK with the combined list to the
 * task's listener.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import com.zalvovan.Log;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.refer.IAPResult;

class QueryPurchasesFinishAllListener implements ConcurrentWorkHelper.FinishAllListener {
    final QueryPurchasesTask queryPurchasesTask;
    final List<Purchase> remainPurchaseList;

    QueryPurchasesFinishAllListener(QueryPurchasesTask queryPurchasesTask_, List<Purchase> remainPurchaseList_) {
        this.queryPurchasesTask = queryPurchasesTask_;
        this.remainPurchaseList = remainPurchaseList_;
    }

    @Override
    public void onFinishAll() {
        Log.d("BillingManager", "queryPurchases subs/inapp done.");
        // A null listener gets nothing; the list may be empty when both halves failed or found
        // nothing.
        if (this.queryPurchasesTask.listener != null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            this.queryPurchasesTask.listener.onQueryPurchasesFinished(iapResult, this.remainPurchaseList);
        }
    }
}

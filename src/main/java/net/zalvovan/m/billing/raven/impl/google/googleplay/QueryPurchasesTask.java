/*
 * Task that getRemainTransactions runs through runWhenConnected: when the client is ready it
 * starts the subscription and in-app queries as two works sharing one result list, and otherwise
 * reports the stored connection code as a MARKET_ERROR.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.refer.IAPResult;

class QueryPurchasesTask implements Runnable {
    final BillingManager billingManager;
    final boolean isToPending;
    final BillingManager.QueryPurchasesFinishedListener listener;

    QueryPurchasesTask(BillingManager billingManager_, BillingManager.QueryPurchasesFinishedListener listener_, boolean isToPending_) {
        this.billingManager = billingManager_;
        this.listener = listener_;
        this.isToPending = isToPending_;
    }

    @Override
    public void run() {
        // Readiness is checked here because runWhenConnected also runs the task after a failed
        // setup or a disconnect.
        if (this.billingManager.billingClient.isReady()) {
            List<Purchase> allRemainPurchaseList = new ArrayList();
            List<ConcurrentWork> workList = new ArrayList();
            workList.add(new QuerySubsWork(this, allRemainPurchaseList));
            workList.add(new QueryInappWork(this, allRemainPurchaseList));
            // Both works append to the same list, and QueryPurchasesFinishAllListener reports it
            // with RESPONSE_OK even when one query failed.
            ConcurrentWorkHelper.waitForAllDone(workList, 30L, new QueryPurchasesFinishAllListener(this, allRemainPurchaseList));
            return;
        }

        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                this.billingManager.getErrorMessageFromGoogle(this.billingManager.billingResponseCode));
        // The connection code, such as -1 after a disconnect, goes into the detail code, and the
        // listener gets a null list.
        iapResult.setDetailCode(this.billingManager.billingResponseCode);

        Log.e("BillingManager", "Can not connect service.");
        this.listener.onQueryPurchasesFinished(iapResult, null);
    }
}

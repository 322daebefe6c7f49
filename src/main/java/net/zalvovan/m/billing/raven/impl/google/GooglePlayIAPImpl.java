/*
 * Coordinates Google Play in-app purchases for one process-wide instance: it checks whether a
 * subscription can be bought or replaced, runs the store flow, and records consumed or excluded
 * transactions. Purchase and replace requests are not started directly. A task that stores the
 * caller's listener and starts the GooglePlayIAP activity goes through enqueue, and the work is
 * finished by the three-argument purchase overload, which calls BillingManager and then
 * finishPurchase to clear the listeners and run the next queued task. Subscription purchases are
 * checked twice: first against the status cached by getSubscriptionStatus, then against store-held
 * purchases that verifySubscriptions sends to the server. The billingManager field is shared by
 * every path, so createIAP must succeed first; otherwise most entry points report INITIALIZE_FAIL.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Please refer to BillingManager, which calls Google IAP.
 */
public class GooglePlayIAPImpl {
    public static final String TAG = "GooglePlayIAPImpl";

    /**
     * Stays null until getBillingManager finds an application context. Every entry point that
     * checks it treats null as INITIALIZE_FAIL.
     */
    private BillingManager billingManager = null;
    /**
     * Filled only while empty, on a consumeItems call that has results. Once it holds any code it
     * is reused for the life of the instance.
     */
    private Set<Integer> excludedResultCodes = new HashSet<>(); // For DataManager.

    /**
     * Holds launch tasks that arrive while another purchase flow is running. finishPurchase runs
     * them one at a time through runNextTask.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Set to true when a task starts running. Cleared only when runNextTask finds the queue empty,
     * so it stays true across a chain of queued tasks.
     */
    private AtomicBoolean busy = new AtomicBoolean();
    /**
     * Assigned by the launch task when it actually runs, not when it is queued, and cleared by
     * finishPurchase. Results from the activity-side purchase overload are routed here.
     */
    private OnPurchaseListener purchaseListener = null;
    /**
     * Counterpart of purchaseListener for replace requests. It is set and cleared at the same
     * points.
     */
    private OnReplaceSubscriptionsListener replaceListener = null;

    /**
     * Receives the product details exactly as BillingManager delivers them through skuList.
     */
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, ProductDetails> productMap);
    }

    /**
     * Receives the transactions that consumeItems removed from local storage. The list may be null
     * when nothing matched.
     */
    public interface OnConsumeItemsListener {
        void onConsumeItems(IAPResult result, List<Purchase> consumedTransactions);
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private GooglePlayIAPImpl() {
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization ensures that only one instance is created even under concurrent first calls.
     */
    private static class InstanceHolder {
        static final GooglePlayIAPImpl INSTANCE = new GooglePlayIAPImpl();
    }

    public static GooglePlayIAPImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs the next queued task on the calling thread and leaves busy true, so requests arriving
     * meanwhile still queue. The size check prevents take() from blocking on an empty queue.
     */
    private void runNextTask() {
        if (taskQueue.size() > 0) {
            try {
                taskQueue.take().run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            busy.set(false);
        }
    }

    /**
     * Creates the manager only once. When no application context exists yet it returns null and
     * leaves the field null, so a later call can retry.
     */
    private BillingManager getBillingManager() {
        if (billingManager == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                Log.d(TAG, "BillingManager is created");
                billingManager = new BillingManager(context);
            }
        }
        return billingManager;
    }

    // Runs the task at once, or queues it while another request is in progress.
    private void enqueue(Runnable runnable) {
        // busy is set before the task runs, so a request made while this task is still running is
        // queued instead of starting a second flow.
        if (busy.get()) {
            try {
                taskQueue.put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            busy.set(true);
            runnable.run();
        }
    }

    /**
     * Must run before purchase, replaceSubscriptions, restoreSubscriptions or
     * getRemainTransactions; those report INITIALIZE_FAIL while the manager is null.
     */
    public void createIAP() {
        getBillingManager();
    }

    /**
     * Fixed label identifying the billing backend. It does not depend on any runtime state.
     */
    public String getIapSdkVersion() {
        return "PlayBilling";
    }

    /**
     * Uses billingManager without a null check, so createIAP must already have created it. The
     * result and map are passed through unchanged.
     */
    public void skuList(List<String> productIDs, String type, final SkuListener listener) {
        /**
         * Get a list of products registered in Google.
         */
        billingManager.skuList(productIDs, type, new BillingManager.SkuListener() {
            @Override
            public void onSku(IAPResult result, Map<String, ProductDetails> productMap) {
                listener.onSku(result, productMap);
            }
        });
    }

    /**
     * Queued so that only one store flow runs at a time. The listener is stored inside the task,
     * so a waiting request cannot overwrite the listener of the flow in progress.
     */
    private void launchPurchase(final Activity activity, final PurchaseData purchaseData, final OnPurchaseListener listener) {
        /**
         * Launch GooglePlayIAP.java.
         */
        enqueue(new Runnable() {
            @Override
            public void run() {
                purchaseListener = listener;
                // The extras "itemInfo" and "requestType" carry the values that the three-argument
                // purchase overload takes as parameters.
                Intent intent = new Intent(activity, GooglePlayIAP.class);
                intent.putExtra("itemInfo", purchaseData.toJSONString());
                intent.putExtra("requestType", "purchase");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Same queueing as launchPurchase. Any requestType other than "purchase" selects the replace
     * branch of the purchase overload, and this task uses "replaceSubscriptions".
     */
    private void launchReplaceSubscriptions(final Activity activity, final JSONObject itemInfo, final OnReplaceSubscriptionsListener listener) {
        /**
         * Launch GooglePlayIAP.java.
         */
        enqueue(new Runnable() {
            @Override
            public void run() {
                replaceListener = listener;
                Intent intent = new Intent(activity, GooglePlayIAP.class);
                intent.putExtra("itemInfo", itemInfo.toString());
                intent.putExtra("requestType", "replaceSubscriptions");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Ends a flow: closes the host activity, resets BillingManager's purchase state and clears
     * both listeners. Only then does it start the next task, because that task installs its own
     * listener.
     */
    private void finishPurchase(Activity activity) {
        if (!activity.isFinishing() || !activity.isDestroyed()) {
            activity.finish();
        }
        billingManager.resetPurchase();
        purchaseListener = null;
        replaceListener = null;
        runNextTask();
    }

    /**
     * Items whose kind type is not "P" launch at once. "P" items must first pass the cached-status
     * check and then the store-and-server check, and any match reports its detail code without
     * launching.
     */
    public void purchase(final Activity activity, PurchaseData purchaseData, long seq, final OnPurchaseListener listener) {
        Log.d(TAG, "GooglePlayIAP.purchase is called");
        final PurchaseImpl purchase = new PurchaseImpl(seq, purchaseData.getProductId());
        // createIAP has not created the manager, so nothing can be launched.
        if (billingManager == null) {
            listener.onPurchase(new IAPResult(IAPResponse.INITIALIZE_FAIL), purchase);
            return;
        }
        if (!purchaseData.getKindType().equals("P")) {
            launchPurchase(activity, purchaseData, listener);
            return;
        }

        // Reads the per-player status list that getSubscriptionStatus saved. null means it was
        // never loaded or was cleared after a failed status request.
        List<JSONObject> subscriptionStatusJsonList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (subscriptionStatusJsonList == null) {
            String message = "subscriptionStatusList is null. Please call getSubscriptionStatus.";
            listener.onPurchase(new IAPResult(-8610120, message), purchase);
            return;
        }
		// Entries whose state is neither "lapse" nor "active" are skipped. An entry with no
		// subscriptionState gives null and is still checked, so for example state "expired" is
		// ignored but a missing state counts as owned.
		for (JSONObject itemJson : subscriptionStatusJsonList) {
			String subscriptionState = itemJson.optString("subscriptionState", null);
			if (subscriptionState != null && !subscriptionState.equals("lapse") && !subscriptionState.equals("active")) {
				continue;
			}

			// The exact item is checked before the group. A missing itemId throws, is logged, and
			// the same entry still reaches the group check below.
			try {
                if (itemJson.getString("itemId").equals(purchaseData.getItemId())) {
                    final String message = "This product is owned.";
                    // The storeType decides the code: "googleplay" gives -8610101; any other
                    // store, or none, gives -8610103 with the "(Another store)" suffix.
                    if (itemJson.optString("storeType", "").equals("googleplay")) {
                        listener.onPurchase(new IAPResult(-8610101, message), purchase);
                    }
                    else {
                        listener.onPurchase(new IAPResult(-8610103, message + " (Another store)"), purchase);
                    }
                    return;
                }
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have itemId)");
            }

            try {
                // Owning any active or lapsed item of the same subscription group also blocks the
                // purchase, with -8610105 for Google Play and -8610107 for other stores.
                if (itemJson.getString("groupId").equals(purchaseData.getSubscriptionGroupId())) {
                    final String message = "One of the group's products is already owned.";
                    if (itemJson.optString("storeType","").equals("googleplay")) {
                        listener.onPurchase(new IAPResult(-8610105, message), purchase);
                    }
                    else {
                        listener.onPurchase(new IAPResult(-8610107, message + " (Another store)"), purchase);
                    }
                    return;
                }
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have groupId)");
            }
        }

        // Second stage: the store's own subscriptions are verified by the server with market code
        // 10, so a JSON failure there is reported as -8600000 - 10*1000 - 4 = -8610004.
        restoreAllSubscriptions(10, new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult iapResult, List<Map<String, Object>> subscriptionStatusList) {
                if (!iapResult.isSuccess()) {
                    // Keeps the response and detail code of the failure and appends the stage name
                    // to the message.
                    IAPResult result = new IAPResult(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage() + " (restoreSubscriptions)");
                    listener.onPurchase(result, purchase);
                    return;
                }

                if (subscriptionStatusList != null) {
                    for (Map<String, Object> itemMap : subscriptionStatusList) {
                        String subscriptionState = (String)itemMap.get("subscriptionState");
                        // Unlike the cached check, an empty state counts as owned here and states
                        // are compared case-insensitively. These entries may belong to other
                        // player IDs, as the "(Another PID)" messages show.
                        if (TextUtils.isEmpty(subscriptionState) || subscriptionState.equalsIgnoreCase("lapse") || subscriptionState.equalsIgnoreCase("active")) {
                            // This check compares productId, while the cached check compares
                            // itemId.
                            if (itemMap.containsKey("productId") && itemMap.get("productId").equals(purchaseData.getProductId())) {
                                listener.onPurchase(new IAPResult(-8610102, "This product is owned. (Another PID)"), purchase);
                                return;
                            }

                            if (itemMap.containsKey("groupId") && itemMap.get("groupId").equals(purchaseData.getSubscriptionGroupId())) {
                                listener.onPurchase(new IAPResult(-8610106, "One of the group's products is already owned. (Another PID)"), purchase);
                                return;
                            }
                        }
                    }
                }

                // Reached only when neither stage found an owned product or group.
                launchPurchase(activity, purchaseData, listener);
            }
        });
    }

    /**
     * Finds the caller's current subscription in the target group from the cached status. It then
     * confirms through the store and the server that this player still holds that subscription,
     * and launches a replace flow carrying oldSku, oldPurchaseToken and prorationMode.
     */
    public void replaceSubscriptions(final Activity activity, PurchaseData purchaseData, long seq, final OnReplaceSubscriptionsListener listener) {
        final PurchaseImpl purchase = new PurchaseImpl(seq, purchaseData.getProductId());
        if (billingManager == null) {
            listener.onReplaceSubscriptions(new IAPResult(IAPResponse.INITIALIZE_FAIL), purchase);
            return;
        }

        List<JSONObject> jsonList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (jsonList == null) {
            String message = "subscriptionStatusList is null. Please call getSubscriptionStatus.";
            listener.onReplaceSubscriptions(new IAPResult(-8623120, message), purchase);
            return;
        }
        // An empty cache means there is no old subscription to replace.
        if (jsonList.size() == 0) {
            Log.d(TAG, "subscriptionStatusJsonList.size() == 0");
            listener.onReplaceSubscriptions(new IAPResult(-8623126, "Any product of the group is not owned."), purchase);
            return;
        }

        JSONObject oldSubscription = null;
        // The first entry matching the item or the group decides the outcome. The loop stops at
        // the first usable group entry.
        for (JSONObject itemJson : jsonList) {
            if (itemJson.optString("itemId", "").equals(purchaseData.getItemId())) {
                // An inactive entry for the target item is skipped entirely, including the group
                // check for that entry. A missing state is treated as owned here.
                if (itemJson.has("subscriptionState") && !itemJson.optString("subscriptionState").equals("active") && !itemJson.optString("subscriptionState").equals("lapse")) {
                    continue;
                }

                final String message = "This product is owned";
                if (itemJson.optString("storeType", "").equals("googleplay")) {
                    listener.onReplaceSubscriptions(new IAPResult(-8623128, message + "."), purchase);
                }
                else {
                    listener.onReplaceSubscriptions(new IAPResult(-8623130, message + ". (Another store)"), purchase);
                }
                return;
            }

            // A same-group entry from another store cannot be replaced (-8623131). Here a missing
            // state counts as not owned, unlike the item check above.
            if (itemJson.optString("groupId", "").equals(purchaseData.getSubscriptionGroupId())) {
                if (!itemJson.optString("storeType", "").equals("googleplay")) {
                    listener.onReplaceSubscriptions(new IAPResult(-8623131, "Can't upgrade/downgrade in this market."), purchase);
                    return;
                }
                
                if (!itemJson.has("subscriptionState") || (!itemJson.optString("subscriptionState").equals("active") && !itemJson.optString("subscriptionState").equals("lapse"))) {
                    Log.d(TAG, "oldSku is expired");
                    listener.onReplaceSubscriptions(new IAPResult(-8623126, "Any product of the group is not owned."), purchase);
                    return;
                }
                
                oldSubscription = itemJson;
                break;
            }
        }
        
        // No entry shares the target group, so there is nothing to upgrade or downgrade from.
        if (oldSubscription == null) {
            Log.d(TAG, "oldSubscription is null");
            listener.onReplaceSubscriptions(new IAPResult(-8623126, "Any product of the group is not owned."), purchase);
            return;
        }

		// Log
		LogManager.sendReplaceSubscriptionsRequestLog(ActivityManager.getInstance().getApplicationContext(),
				Long.toString(seq), oldSubscription.optString("productId"), purchaseData.getProductId());
		
        // Verification is limited to store purchases of the new and old products.
        List<String> productIdList = new ArrayList<>();
        productIdList.add(purchaseData.getProductId());
        productIdList.add(oldSubscription.optString("productId"));
        final JSONObject finalOldSubscription = oldSubscription;
        // Market code 23 is used in verifySubscriptions' error formula, so a JSON failure is
        // reported as -8623004.
        restoreSubscriptionsByProducts(23, productIdList, new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult iapResult, List<Map<String, Object>> subscriptionStatusMapList) {
                if (!iapResult.isSuccess()) {
                    IAPResult result = new IAPResult(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage() + " (restoreSubscriptions)");
                    listener.onReplaceSubscriptions(result, null);
                    return;
                }
                else if (subscriptionStatusMapList == null || subscriptionStatusMapList.size() == 0) {
                    Log.d(TAG, "Subscription verify result is empty.");
                    listener.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                    return;
                }

                // The token recorded in the cache must match the verified entry's
                // originalPurchaseToken, which shows that the store subscription is the player's
                // own.
                String oldPurchaseToken = finalOldSubscription.optString("originalPurchaseToken");
                String playerId = SessionImpl.getInstance().getPlayerID();

                // Becomes true only when this player's entry for the old product is active or
                // lapsed and carries the same original token.
                boolean canReplace = false;
                for (Map<String, Object> itemMap : subscriptionStatusMapList) {
                    String id = null;
                    if (itemMap.containsKey("playerId")) {
                        id = (String) itemMap.get("playerId");
                    }
                    String subscriptionState = null;
                    if (itemMap.containsKey("subscriptionState")) {
                        subscriptionState = (String)itemMap.get("subscriptionState");
                    }
                    // Entries without a player ID or a state cannot be attributed and are ignored.
                    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(subscriptionState)) {
                        continue;
                    }

                    String pid = null;
                    if (itemMap.containsKey("productId")) {
                        pid = (String) itemMap.get("productId");
                    }
                    String otSubsription = null;
                    if (itemMap.containsKey("originalPurchaseToken")) {
                        otSubsription = (String) itemMap.get("originalPurchaseToken");
                    }
                    String group = null;
                    if (itemMap.containsKey("groupId")) {
                        group = (String) itemMap.get("groupId");
                    }

                    // Entries of this player for products other than the old one are skipped. The
                    // first matching one decides, by either rejecting or allowing the replace.
                    if (id.equals(playerId)) { // same account
                        if (TextUtils.isEmpty(pid) || !pid.equals(finalOldSubscription.optString("productId"))) {
                            continue;
                        }

                        if (!subscriptionState.equals("active") && !subscriptionState.equals("lapse")) {
                            Log.d(TAG, "oldSubscription");
                            listener.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                            return;
                        }
                        // Check if owner of product is playerId
                        if (TextUtils.isEmpty(otSubsription) || !otSubsription.equals(oldPurchaseToken)) {
                            Log.d(TAG, "The owner of oldSubscription isn't now playerId.");
                            listener.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                            return;
                        }

                        canReplace = true;
                        break;
                    }
                    else { // another account
                        // Another player ID owning an active or lapsed product in the target group
                        // blocks the replace with -8623127.
                        if (!TextUtils.isEmpty(group) && group.equals(purchaseData.getSubscriptionGroupId()) && (subscriptionState.equals("active") || subscriptionState.equals("lapse"))) {
                            listener.onReplaceSubscriptions(new IAPResult(-8623127, "One of the group\u2019s products is already owned. (Another PID)"), purchase);
                            return; 
                        }
                    }
                }
                // The loop ended without finding this player's matching old subscription.
                if (!canReplace) {
                    Log.d(TAG, "canReplace is false.");
                    listener.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                    return;
                }
                
                // Starts from the caller's purchase data and adds the fields the replace flow
                // needs about the old subscription.
                JSONObject purchaseDataJson = new JSONObject();
                try {
                    purchaseDataJson = new JSONObject(purchaseData.toJSONString());
                    purchaseDataJson.put("oldSku", finalOldSubscription.getString("productId"));
                    purchaseDataJson.put("oldPurchaseToken", finalOldSubscription.optString("purchaseToken"));
                    // groupLevel is present in entries that passed toSubscriptionMap with
                    // includeCheck. For example, old level 1 and new level 2 give 1 < 2, so mode 4
                    // (upgrade); equal levels give mode 2.
                    if (finalOldSubscription.getInt("groupLevel") < purchaseData.getSubscriptionGroupLevel()) {
                        purchaseDataJson.put("prorationMode", 4); // Upgrade
                    }
                    else {
                        purchaseDataJson.put("prorationMode", 2); // Downgrade
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                launchReplaceSubscriptions(activity, purchaseDataJson, listener);
            }
        });
    }

    /**
     * Second half of a launched flow. It takes the requestType and itemInfo values that the launch
     * tasks put into the intent, and reports through the listener that task stored.
     */
    public void purchase(final Activity activity, String requestType, String itemInfo) {
        // An empty value cannot be used. The error goes to purchaseListener when one is set,
        // otherwise to replaceListener, and finishPurchase still runs so the queue moves on.
        if (TextUtils.isEmpty(requestType) || TextUtils.isEmpty(itemInfo)) {
            IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
            if (purchaseListener != null) {
                purchaseListener.onPurchase(result, null);
            }
            else {
                replaceListener.onReplaceSubscriptions(result, null);
            }
            finishPurchase(activity);
            return;
        }
        if (requestType.equals("purchase")) {
            billingManager.purchase(activity, itemInfo, new BillingManager.PurchaseListener() {
                @Override
                public void onPurchase(IAPResult iapResult, Purchase purchase) {
					// finishPurchase runs whether or not a listener is present, which releases the
					// next queued task.
					if (purchaseListener != null) {
						purchaseListener.onPurchase(iapResult, purchase);
					}
					finishPurchase(activity);
                }
            });
        }
        else {
            billingManager.replaceSubscriptions(activity, itemInfo, new BillingManager.ReplaceSubscriptionsListener() {
                @Override
                public void onReplaceSubscriptions(IAPResult iapResult, Purchase purchase) {
					if (replaceListener != null) {
						replaceListener.onReplaceSubscriptions(iapResult, purchase);
					}
					finishPurchase(activity);
                }
            });
        }
    }

    /**
     * Removes the consumed transactions from local storage. When the server result is 0, it saves,
     * per player, the subscription purchases whose per-transaction result code is excluded, keyed
     * by token. The listener receives RESPONSE_OK in every case.
     */
    public void consumeItems(Context context, ConsumeData consumeData, final OnConsumeItemsListener listener) {
        List<Purchase> consumeTransactionList = DataManager.removeTransactions(context, consumeData.getConsumeData());
        if (consumeTransactionList != null && consumeTransactionList.size() > 0 && consumeData.getResult() == 0) {
            Map<String, Purchase> excludeSet = new HashMap<>();
            List<ConsumeData.Result> idList = consumeData.getResults();

            // The codes come from the "excludeSubscriptionResult" setting as a comma-separated
            // list. For example "0,4,x" gives {0, 4}, and "x" is printed and skipped. Only the
            // whole string is trimmed, so a token such as " 4" fails to parse. If no code parses,
            // the set stays empty and is read again on the next call.
            if (excludedResultCodes.size() == 0) {
                String excludeResult = SessionImpl.getInstance().getUrl("excludeSubscriptionResult");
                if (TextUtils.isEmpty(excludeResult)) {
                    // Default codes used when the setting is absent or empty.
                    excludedResultCodes.add(0);
                    excludedResultCodes.add(4);
                    excludedResultCodes.add(8);
                    excludedResultCodes.add(10);
                    excludedResultCodes.add(102);
                }
                else {
                    excludeResult = excludeResult.trim();
                    StringTokenizer st = new StringTokenizer(excludeResult, ",");
                    int result = 0;
                    while ( st.hasMoreTokens() ) {
                        String s = st.nextToken();
                        try {
                            result = Integer.parseInt(s);
                            excludedResultCodes.add(result);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Indexes result codes by transaction ID, with a later duplicate ID overwriting an
            // earlier one. A purchase with no entry looks up null, which the set does not contain,
            // so it is not excluded.
            Map<Long, Integer> resultDataMap = new HashMap<>();
            for (ConsumeData.Result resultData : idList) {
                resultDataMap.put(resultData.transactionId, resultData.result);
            }

            for (Purchase purchase : consumeTransactionList) {
                // The type comes from BillingManager's product details when known, otherwise from
                // the purchase's own item type. Purchases without a token are never excluded, and
                // a repeated token keeps the last purchase.
                ProductDetails productDetails = billingManager.getSkuDetails(purchase.getProductId());
                if (productDetails != null) {
                    if (productDetails.getProductType().equals("subs")) {
                        if (excludedResultCodes.contains(resultDataMap.get(purchase.getTransactionId())) && !TextUtils.isEmpty(purchase.getToken())) {
                            excludeSet.put(purchase.getToken(), purchase);
                            Log.v(TAG, "exclude - skulist : " + purchase.toJSONString());
                        }
                    }
                }
                else {
                    if (purchase.getItemType().equals("subs")) {
                        if (excludedResultCodes.contains(resultDataMap.get(purchase.getTransactionId())) && !TextUtils.isEmpty(purchase.getToken())) {
                            excludeSet.put(purchase.getToken(), purchase);
                            Log.v(TAG, "exclude - setting : " + purchase.toJSONString());
                        }
                    }
                }
            }
			// Saved even when nothing qualified, which stores an empty map for the player.
			DataManager.saveExcludeSubscriptions(context, SessionImpl.getInstance().getPlayerID(), excludeSet);
        }
        listener.onConsumeItems(new IAPResult(IAPResponse.RESPONSE_OK), consumeTransactionList);
    }

    /**
     * Loads the player's subscription status from the server and keeps only entries that pass
     * toSubscriptionMap with market code 21 and the identity checks. The result is cached for
     * purchase and replaceSubscriptions; any failure caches null instead.
     */
    public void getSubscriptionStatus(final OnGetSubscriptionStatusListener listener) {
        Network network = new Network();
        network.sendSubscriptionStatus("", new OnSubscriptionStatusCallback() { // response
            @Override
            public void onSubscriptionStatus(int respCode, String respMsg, String resultData) {
                try {
                    if (respCode == 0) {
                        JSONArray subscriptionJsonArray = new JSONObject(resultData).getJSONObject("resultData").getJSONArray("subscriptions");
                        List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();

                        for (int i = 0, count = subscriptionJsonArray.length(); i < count; ++i) {
                            JSONObject subscriptionJson = subscriptionJsonArray.getJSONObject(i);
                            Map<String, Object> map = toSubscriptionMap(21, true, false, subscriptionJson);
                            if (map != null) {
                                subscriptionStatusList.add(map);
                            }
                        }
                        DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), subscriptionStatusList);
                        IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                        listener.onGetSubscriptionStatus(result, subscriptionStatusList);
                    }
                    else {
                        IAPResult result = new IAPResult(respCode, respMsg);
                        // Response -999 is reported as -8621004, which equals -8600000 - 21*1000 -
                        // 4, the same scheme verifySubscriptions uses.
                        if (respCode == -999) {
                            result = new IAPResult(-8621004, "Json parsing fail");
                        }
                        // Clearing the cache makes later purchase or replace calls report that
                        // getSubscriptionStatus must be called.
                        DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), null);
                        listener.onGetSubscriptionStatus(result, new ArrayList<Map<String, Object>>());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), null);
                    IAPResult result = new IAPResult(IAPResponse.EXCEPTION_OCCURE);
                    listener.onGetSubscriptionStatus(result, new ArrayList<Map<String, Object>>());
                }
            }
        });
    }

    /**
     * Public restore: it sends the store's full purchase array to the server, whereas the private
     * variants send only purchaseToken objects. It uses market code 22 for entry validation.
     */
    public void restoreSubscriptions(final OnRestoreSubscriptionsListener listener) {
        if (billingManager == null) {
            listener.onRestoreSubscriptions(new IAPResult(IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
            return;
        }
        billingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
            @Override
            public void onQuerySubscriptionsFinished(IAPResult iapResult, JSONArray purchasesJsonArray) {
                if (!iapResult.isSuccess()) {
                   listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                } 
				else if (purchasesJsonArray == null || purchasesJsonArray.length() <= 0) {
					iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                }
                else {
                    Network network = new Network();
                    network.sendSubscriptionVerify(purchasesJsonArray, new OnSubscriptionVerifyCallback() { // response
                        @Override
                        public void onSubscriptionVerify(int respCode, String respMsg, String resultData) {
							List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();
                            if (respCode == 0) {
                                try {
                                    JSONArray subscriptionJsonArray = new JSONObject(resultData).getJSONObject("resultData").getJSONArray("subscriptions");
									if (subscriptionJsonArray == null) {
										IAPResult result = new IAPResult(respCode, respMsg);
										listener.onRestoreSubscriptions(result, subscriptionStatusList);
										return ;
									}

                                    for (int i = 0, count = subscriptionJsonArray.length(); i < count; ++i) {
                                        JSONObject subscriptionJson = subscriptionJsonArray.getJSONObject(i);
                                        Map<String, Object> map = toSubscriptionMap(22, false, true, subscriptionJson);
                                        if (map != null) {
                                            subscriptionStatusList.add(map);
                                        }
                                    }
                                    IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                                    listener.onRestoreSubscriptions(result, subscriptionStatusList);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    IAPResult result = new IAPResult(IAPResponse.EXCEPTION_OCCURE);
                                    listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                                }
                            }
                            else {
                                IAPResult result = new IAPResult(respCode, respMsg);
                                // Response -999 is reported as -8622004, following the -8600000 -
                                // code*1000 - 4 scheme with code 22.
                                if (respCode == -999) {
                                    result = new IAPResult(-8622004, "Json parsing fail");
                                }
                                listener.onRestoreSubscriptions(result, subscriptionStatusList);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reduces every store purchase to a {purchaseToken} object. A purchase without a token is
     * logged and dropped, and if none remain the result is success with an empty list and no
     * network call.
     */
    private void restoreAllSubscriptions(final int marketCode, final OnRestoreSubscriptionsListener listener) {
        if (billingManager == null) {
            listener.onRestoreSubscriptions(new IAPResult(IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
            return;
        }
        billingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
            @Override
            public void onQuerySubscriptionsFinished(IAPResult iapResult, JSONArray purchasesJsonArray) {
                if (!iapResult.isSuccess()) {
                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                }
                else {
                    JSONArray subscriptionsJsonArray = new JSONArray();
                    for (int i = 0; i < purchasesJsonArray.length(); ++i) {
                        try {
                            JSONObject purchase = purchasesJsonArray.getJSONObject(i);
                            JSONObject subscription = new JSONObject().put("purchaseToken", purchase.getString("purchaseToken"));
                            subscriptionsJsonArray.put(subscription);
                        } catch (JSONException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }
                    if (subscriptionsJsonArray.length() <= 0) {
                        IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    }
                    else {
                        verifySubscriptions(marketCode, subscriptionsJsonArray, listener);
                    }
                }
            }
        });
    }

    /**
     * Same as restoreAllSubscriptions, but a store purchase is sent only when its productId is in
     * productIdList. A purchase missing productId or purchaseToken is logged and dropped.
     */
    private void restoreSubscriptionsByProducts(final int marketCode, final List<String> productIdList, final OnRestoreSubscriptionsListener listener) {
        if (billingManager == null) {
            listener.onRestoreSubscriptions(new IAPResult(IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
            return;
        }

        billingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
            @Override
            public void onQuerySubscriptionsFinished(IAPResult iapResult, JSONArray purchasesJsonArray) {
                if (!iapResult.isSuccess()) {
                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                }
                else {
                    JSONArray subscriptionsJsonArray = new JSONArray();
                    for (int i = 0; i < purchasesJsonArray.length(); ++i) {
                        try {
                            JSONObject purchase = purchasesJsonArray.getJSONObject(i);
                            if (productIdList.contains(purchase.getString("productId"))) {
                                JSONObject subscription = new JSONObject().put("purchaseToken", purchase.getString("purchaseToken"));
                                subscriptionsJsonArray.put(subscription);
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }
                    if (subscriptionsJsonArray.length() <= 0) {
                        IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    }
                    else {
                        verifySubscriptions(marketCode, subscriptionsJsonArray, listener);
                    }
                }
            }
        });
    }

    /**
     * Sends the token array for server verification. Each returned entry goes through
     * toSubscriptionMap with time checks but without identity checks, so it must have non-zero
     * startDate and expiresDate.
     */
    private void verifySubscriptions(final int marketCode, JSONArray itemsJson, final OnRestoreSubscriptionsListener listener) {
        /**
         * Do receipt verification.
         */
        Network network = new Network();
        network.sendSubscriptionVerify(itemsJson, new OnSubscriptionVerifyCallback() { // response
            @Override
            public void onSubscriptionVerify(int respCode, String respMsg, String resultData) {
                List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();
                if (respCode == 0) {
                    try {
                        JSONArray subscriptionJsonArray = new JSONObject(resultData).getJSONObject("resultData").getJSONArray("subscriptions");
						if (subscriptionJsonArray == null) {
							IAPResult result = new IAPResult(IAPResponse.BILL_SERVER_ERROR.getResponse(), respCode, respMsg);
							listener.onRestoreSubscriptions(result,subscriptionStatusList);
							return ;
						}

                        for (int i = 0, count = subscriptionJsonArray.length(); i < count; ++i) {
                            JSONObject subscriptionJson = subscriptionJsonArray.getJSONObject(i);
                            Map<String, Object> map = toSubscriptionMap(marketCode, false, true, subscriptionJson);
                            if (map != null) {
                                subscriptionStatusList.add(map);
                            }
                        }
                        IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(result,subscriptionStatusList);
                    } catch (JSONException e) {
                        // The detail code is derived from the market code, so each caller's errors
                        // are distinct. For example, 23 gives -8600000 - 23000 - 4 = -8623004.
                        int detailCode = -8600000 - marketCode * 1000 - 4;
                        IAPResult result = new IAPResult(detailCode, e.getMessage() + " (/googleplay/verify)");
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    }
                }
                else {
                    IAPResult result = new IAPResult(respCode, respMsg); // Network error
                    if (respCode == -999) { // JSON exception
                        int detailCode = -8600000 - marketCode * 1000 - 4;
                        result = new IAPResult(detailCode, "JSON parsing exception (/googleplay/verify)");
                    }
                    listener.onRestoreSubscriptions(result, subscriptionStatusList);
                }
            }
        });
    }

    /**
     * Validates one status entry and returns null at the first failed check; otherwise it copies
     * every key into a map. The log prefix joins "-86", the market code and a field code, so a
     * missing itemId with code 21 logs "-8621118".
     */
    private Map<String, Object> toSubscriptionMap(int marketCode, boolean includeCheck, boolean includeTime, JSONObject subscriptionJson) {
        // Check parmameters
        if (includeCheck) {
            // These identity fields are checked only when includeCheck is set, which happens for
            // getSubscriptionStatus.
            if (TextUtils.isEmpty(subscriptionJson.optString("groupId", ""))) {
                Log.e(TAG, "-86" + marketCode + "101 : groupId is invalid.");
                return null;
            }
            if (!subscriptionJson.has("groupLevel")) {
                Log.e(TAG, "groupLevel is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(subscriptionJson.optString("itemId", ""))) {
                Log.e(TAG, "-86" + marketCode + "118 : itemId is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(subscriptionJson.optString("storeType", ""))) {
                Log.e(TAG, "-86" + marketCode + "103 : storeType is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(subscriptionJson.optString("productId", ""))) {
                Log.e(TAG, "-86" + marketCode + "102 : productId is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(subscriptionJson.optString("originalPurchaseToken", ""))) {
                Log.e(TAG, "-86" + marketCode + "104 : originalPurchaseToken is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(subscriptionJson.optString("gameCode", ""))) {
                Log.e(TAG, "-86" + marketCode + "120 : gameCode is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(subscriptionJson.optString("playerId", ""))) {
                Log.e(TAG, "-86" + marketCode + "108 : playerId is invalid.");
                return null;
            }
        }

        if (includeTime) {
            // optLong returns 0 for a missing field, so a missing date and a zero date are both
            // rejected.
            if (subscriptionJson.optLong("startDate", 0l) == 0l) {
                Log.e(TAG, "-86" + marketCode + "112 : startDate is invalid.");
                return null;
            }
            if (subscriptionJson.optLong("expiresDate", 0l) == 0l) {
                Log.e(TAG, "-86" + marketCode + "113 : expiresDate is invalid.");
                return null;
            }
        }

        // Every caller requires a non-empty state, because the purchase and replace checks compare
        // it with "active" and "lapse".
        if (TextUtils.isEmpty(subscriptionJson.optString("subscriptionState", ""))) {
            Log.e(TAG, "-86" + marketCode + "111 : subscriptionState is invalid.");
            return null;
        }

        try {
            // getBoolean throws when autoRenew is missing or cannot be read as a boolean, and that
            // rejects the whole entry.
            subscriptionJson.getBoolean("autoRenew");
        }
        catch (JSONException e) {
            Log.e(TAG, "-86" + marketCode + "115 : autoRenew is invalid.");
            return null;
        }

        // Values are copied as the JSON object holds them, so nested objects and arrays stay
        // org.json types.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = subscriptionJson.keys();
        while(keys.hasNext()) {
            try {
                String key = keys.next();
                map.put(key, subscriptionJson.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Reports locally stored transactions after the store query finishes. A MARKET_ERROR is passed
     * on, with a null list, only when local storage holds none; otherwise the result is
     * RESPONSE_OK with the stored list.
     */
    public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {
        if (billingManager != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
            // other setting gives false.
            boolean isExceptionContinue = Boolean.parseBoolean(SessionImpl.getInstance().getUrl("iapRemainPendingResult"));
            billingManager.getRemainTransactions(isExceptionContinue, new BillingManager.QueryPurchasesFinishedListener() {
                @Override
                public void onQueryPurchasesFinished(IAPResult iapResult, List<Purchase> purchaseList) {
                    List<Purchase> list = DataManager.loadTransactions(context);
                    if ((list != null && list.size() > 0) || iapResult.getResponse() != IAPResponse.MARKET_ERROR.getResponse()) {
                        iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
                        listener.onGetRemainTransactions(iapResult, list);
                    }
                    else {
                        listener.onGetRemainTransactions(iapResult, null);
                    }
                }
            });
        }
        else {
            listener.onGetRemainTransactions(new IAPResult(IAPResponse.INITIALIZE_FAIL), null);
        }
    }
}

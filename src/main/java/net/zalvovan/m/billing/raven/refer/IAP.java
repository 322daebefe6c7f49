/*
 * Exposes a static in-app billing API and a singleton plug-in that handles session events and deep
 * links. Each public call logs itself and checks its listener, returning PARAMETER_INVALIDATE with
 * no callback if the listener is null. It then checks the current activity or context and the
 * inputs, sends any failure to the listener, and otherwise hands the request to GooglePlayIAPImpl,
 * SkuManager or FraudProxy and relays the result, usually on the UI thread. The plug-in creates
 * the billing implementation when the session is created and caches the product list in
 * preferences at sign-in. Purchase deep links can pass through buy-limit and terms screens before
 * PayTransaction runs the pay flow. A static flag and progress dialog let only one deep-link
 * purchase run at a time.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.PluginCallback;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.IAPDeepLinkManager;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAP SDK
 */
public class IAP implements IDeepLink, PluginCallback {

    /**
     * Log tag used by the deep-link and purchase code below and by the constructor's version log.
     */
    public static final String TAG = "IAP";

    /**
     * The queryInventory flag is ignored; the result is whatever createIAP(storeType) returns,
     * which is true in every case.
     */
    @Deprecated
    public static boolean createIAP(String storeType, boolean queryInventory) {
        return createIAP(storeType);
    }

    /**
     * Reads the zone from the shared configuration singleton; setZone below stores nothing, so
     * nothing in this class changes this value.
     */
    @Deprecated
    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    /**
     * Discards serverZone and reports success, so getZone does not reflect the value passed here.
     */
    @Deprecated
    public static boolean setZone(String serverZone) {
        return true;
    }

    /**
     * The activity argument is dropped because purchase(PurchaseData, OnPurchaseListener) looks up
     * the current activity itself; the int status it returns is also dropped.
     */
    @Deprecated
    public static void purchase(Activity activity, final PurchaseData purchaseData, final OnPurchaseListener purchaseListener) {
        purchase(purchaseData, purchaseListener);
    }

    /**
     * The context argument is ignored; the delegate fetches the application context on its own and
     * its status code is discarded.
     */
    @Deprecated
    public static void consumeItems(Context context, final ConsumeData consumeData, final OnConsumeItemsListener consumeItemsListener) {
        consumeItems(consumeData, consumeItemsListener);
    }

    /**
     * The context argument is ignored; the delegate resolves the application context itself.
     */
    @Deprecated
    public static void getRemainTransactions(Context context, final OnGetRemainTransactionsListener getRemainTransactionsListener) {
        getRemainTransactions(getRemainTransactionsListener);
    }

    /**
     * Never reaches the store: the map is only logged, a NO_SUPPORTED_API result goes to the
     * listener with a null purchase, and the same code is returned. Use
     * replaceSubscriptions(PurchaseData, OnReplaceSubscriptionsListener) for a real replacement.
     */
    @Deprecated
    public static int replaceSubscriptions(Map<String, Object> purchaseData, OnReplaceSubscriptionsListener listener) {
        Log.APICalled("int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener)",
                "Parameters\n" +
                        "skus : " + purchaseData +
                        ", listener : " + listener);
        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);

        // A null listener is tolerated here; the unsupported code is still returned, just without
        // a callback.
        if(listener != null) {
            listener.onReplaceSubscriptions(iapResult, null);
        }

        return IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse();
    }

    /**
     * Both the activity and the transaction data are dropped; antiFraud(listener) finds the
     * activity itself and builds an empty TransactionData.
     */
    @Deprecated
    public static void antiFraud(Activity activity, TransactionData transactionData, OnFraudListener listener) {
        antiFraud(transactionData, listener);
    }

    /**
     * transactionData is not forwarded, so any fields set on it by the caller have no effect.
     */
    @Deprecated
    public static int antiFraud(TransactionData transactionData, OnFraudListener listener) {
        return antiFraud(listener);
    }

    /**
     * Context and skuData are discarded; the query always runs with a fresh default SkuData built
     * inside skuList(listener).
     */
    @Deprecated
    public static void skuList(Context context, SkuData skuData, OnSkuListener listener) {
        skuList(skuData, listener);
    }

    /**
     * skuData is ignored, so SKU filters from the caller are lost; only the listener is passed on.
     */
    @Deprecated
    public static int skuList(SkuData skuData, OnSkuListener listener) {
        return skuList(listener);
    }

    /**
     * Forwards to the context-free overload, which registers nothing and returns true.
     */
    @Deprecated
    public static boolean registerGooglePromoListener(Context context, OnIabBroadcastListener listener) {
        return registerGooglePromoListener(listener);
    }

    /**
     * Stores no listener and returns true, so promo broadcasts are never delivered through this
     * listener.
     */
    @Deprecated
    public static boolean registerGooglePromoListener(OnIabBroadcastListener listener) {
        return true;
    }

    /**
     * Forwards to the context-free overload, which is a no-op.
     */
    @Deprecated
    public static void unregisterGooglePromoListener(Context context) {
        unregisterGooglePromoListener();
    }

    /**
     * Nothing is registered, so there is nothing to remove; returns true.
     */
    @Deprecated
    public static boolean unregisterGooglePromoListener() {
        return true;
    }

    /**
     * Accepts the flag and keeps no state, so it has no effect on SKU alerts.
     */
    @Deprecated
    public static void setUseSkuAlert(boolean showAlert) {}

    /**
     * The returned int reflects only the synchronous checks: RESPONSE_OK means the request went to
     * the Google Play implementation and the real outcome will reach the listener. If the activity
     * is missing or the user is not signed in, the listener gets a specific code and an empty
     * list, but the method returns PARAMETER_INVALIDATE either way.
     */
    public static int getSubscriptionStatus(final OnGetSubscriptionStatusListener listener) {

        Log.APICalled("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        // With no listener there is nowhere to report, so the failure is only logged and returned.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            Log.d("IAP", "getSubscriptionStatus_callback " + iapResult.toString());
            Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", iapResult.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        } else {

            // Stays null while every precondition holds; a non-null value means the call is
            // aborted and this result is reported.
            IAPResult iapResult = null;

            Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

            if (activity == null) {
                // The activity is checked first, so when there is no activity and no sign-in the
                // activity code is the one reported.
                iapResult = new IAPResult(-8621003, "Activity is null.");
            } else {

                // TextUtils.isEmpty treats both a null and an empty token as not signed in.
                String gameToken = SessionImpl.getInstance().getGameToken();

                if (TextUtils.isEmpty(gameToken)) {
                    iapResult = new IAPResult(-8621001, "Not signed in.");
                }
            }

            if (iapResult != null) {
                Log.e("IAP", "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
                Log.d("IAP", "getSubscriptionStatus_callback " + iapResult.toString());
                Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", iapResult.toString());

                // An empty list, not null, is passed so the listener can iterate without a null
                // check on this failure path.
                listener.onGetSubscriptionStatus(iapResult, new ArrayList<Map<String, Object>>());
                // Returns the generic constant rather than iapResult's own code, so callers cannot
                // tell the two precondition failures apart from the return value.
                return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
            }
        }

        // The wrapper only logs and forwards, on whatever thread the implementation calls back on;
        // unlike restoreSubscriptions it does not post to the UI thread.
        GooglePlayIAPImpl.getInstance().getSubscriptionStatus(new OnGetSubscriptionStatusListener() {
            @Override
            public void onGetSubscriptionStatus(IAPResult iapResult, List<Map<String, Object>> subscriptions) {

                Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", iapResult.toString());
                Log.d("IAP", "getSubscriptionStatus_callback " + iapResult.toString());

                listener.onGetSubscriptionStatus(iapResult, subscriptions);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Follows the same checks as getSubscriptionStatus, with its own pair of codes for a missing
     * activity and a missing sign-in. RESPONSE_OK means only that the request was started; the
     * subscriptions arrive later through the listener.
     */
    public static int restoreSubscriptions(final OnRestoreSubscriptionsListener listener) {

        Log.APICalled("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        if(listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            Log.d("IAP", "restoreSubscriptions_callback " + iapResult.toString());
            Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", iapResult.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        } else {

            IAPResult iapResult = null;

            Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

            if(activity == null) {
                // Activity is tested before sign-in, so its code wins when both are missing.
                iapResult = new IAPResult(-8622003, "Activity is null.");
            } else {

                String gameToken = SessionImpl.getInstance().getGameToken();

                if (TextUtils.isEmpty(gameToken)) {
                    iapResult = new IAPResult(-8622001, "Not signed in.");
                }
            }

            if(iapResult != null) {
                Log.e("IAP", "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
                Log.d("IAP", "restoreSubscriptions_callback " + iapResult.toString());
                Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", iapResult.toString());

                // An empty list is sent for precondition failures; the return value is the generic
                // PARAMETER_INVALIDATE, not this result's own code.
                listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
            }
        }

        // The activity is looked up again when the result arrives, because the one seen at call
        // time may no longer be current. The result is posted to its UI thread, and if no activity
        // exists at that moment the listener is not called.
        GooglePlayIAPImpl.getInstance().restoreSubscriptions(new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(final IAPResult iapResult, final List<Map<String, Object>> subscriptions) {

                Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("IAP", "restoreSubscriptions_callback " + iapResult.toString());
                            Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                                    iapResult.toString());
                            listener.onRestoreSubscriptions(iapResult, subscriptions);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * The log strings name the older two-argument signature, but this overload takes only the
     * listener. Null listener returns PARAMETER_INVALIDATE silently. A missing activity calls the
     * listener with PARAMETER_INVALIDATE and returns that code. Otherwise it returns RESPONSE_OK
     * at once and the fraud view reports later.
     */
    public static int antiFraud(final OnFraudListener listener) {

        Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            Log.d("IAP", "antiFraud_callback " + iapResult.toString());
            Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    iapResult.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

        if(activity == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");

            Log.e("IAP", "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            Log.d("IAP", "antiFraud_callback " + iapResult.toString());
            Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    iapResult.toString());
            // The listener is called synchronously on the caller's thread before the method
            // returns.
            listener.onFraud(iapResult);
            return iapResult.getResponse();
        }

        // An empty TransactionData is passed to the fraud view; caller-supplied transaction data
        // is not forwarded from the deprecated overloads.
        TransactionData transactionData = new TransactionData();
        // FraudProxy's result is logged and handed on unchanged, on whichever thread FraudProxy
        // calls back.
        FraudProxy.newInstance().launchFraudView(activity, transactionData, new OnFraudListener() {
            @Override
            public void onFraud(IAPResult iapResult) {

                String fraudInfo = iapResult.toString();
                Log.d("IAP", "antiFraud_callback " + fraudInfo);
                Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", fraudInfo);
                listener.onFraud(iapResult);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Initialization-on-demand holder: the single IAP is built on the first call, and the JVM's
     * class-initialization rules make that thread-safe without locking.
     */
    public static IAP getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Must match the version literal logged in the private constructor; onCreatedSession sends
     * this value in the version log.
     */
    public static String getVersion() {
        return "4.8.0.1.4";
    }

    /**
     * Fixed store identifier; no other store type is selectable through this class.
     */
    public static String getStoreType() {
        return "googleplay";
    }

    /**
     * Only logs the call and returns true whatever storeType is; the billing implementation is
     * actually created in onCreatedSession.
     */
    @Deprecated
    public static boolean createIAP(String storeType) {
        Log.APICalled("boolean createIAP(String storeType)",
                "Parameters\n" +
                        "storeType : " + storeType);
        return true;
    }

    /**
     * The checks run in a fixed order, and the first one that fails decides the result: listener,
     * current activity, purchaseData null, purchaseData.getResult() non-zero, then transactionId
     * zero. For example, a PurchaseData whose result is -9005 gives the listener
     * PARAMETER_INVALIDATE with the suffix " - productId is invalid.", and that code is returned.
     * On success it returns RESPONSE_OK immediately and the store result arrives later.
     */
    public static int purchase(final PurchaseData purchaseData, final OnPurchaseListener purchaseListener) {

        Log.APICalled("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                "Parameters\n" +
                        "listener : " + purchaseListener);

        if (purchaseListener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            Log.d("IAP", "purchase_callback " + iapResult.toString());
            Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                    iapResult.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();
        IAPResult iapResult = null;

        if(activity == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else if(purchaseData == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
        } else if(purchaseData.getResult() != 0) {
            int result = purchaseData.getResult();
            switch(result) {
                case -9006:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - group info is empty.");
                    break;
                case -9005:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid.");
                    break;
                case -9003:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid.");
                    break;
                case -9001:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null.");
                    break;
                case -9000:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null.");
                    break;
                case -9999:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (PurchaseData.serverResponse).");
                    break;
                default:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        } else if(purchaseData.getTransactionId() == 0){
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - transactionId is empty(0).");
        }

        // Every branch above builds a PARAMETER_INVALIDATE result, so the code returned here is
        // always PARAMETER_INVALIDATE; only the message differs.
        if(iapResult != null) {
            Log.e("IAP", "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            Log.d("IAP", "purchase_callback " + iapResult.toString());
            Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                    iapResult.toString());

            purchaseListener.onPurchase(iapResult, null);
            return iapResult.getResponse();
        }

        // The request log is sent before the store call and is tagged "purchase";
        // replaceSubscriptions sends the same log tagged "replace".
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "purchase");

        Log.d("IAP", "purchase : " + purchaseData.toJSONString());
        Logger.INSTANCE.d("[purchase] purchaseJson: " + purchaseData.toJSONString());

        // The transaction id is passed separately as well as inside purchaseData, so the
        // implementation gets the value already checked to be non-zero.
        GooglePlayIAPImpl.getInstance().purchase(activity, purchaseData, purchaseData.getTransactionId(), new OnPurchaseListener() {
            @Override
            public void onPurchase(final IAPResult iapResult, final Purchase purchase) {

                // The activity is fetched again when the store answers; if none is current then,
                // the result is neither logged nor delivered.
                final Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("IAP", "purchase_callback " + iapResult.toString());
                            Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                                    iapResult.toString());
                            Logger.INSTANCE.d("[purchase] result: " + iapResult.toString());

                            // The response log needs a Purchase, so results without one, such as
                            // failures, reach the listener without that log.
                            if(purchase != null) {
                                Log.i(IAP.TAG, Long.toString(purchase.getTransactionId()));
                                LogManager.sendPurchaseResponseLog(activity, iapResult, purchase, purchaseData);
                            }

                            purchaseListener.onPurchase(iapResult, purchase);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Works from the application context rather than an activity. Result codes are checked only
     * when consumeData.isPurchase() is true; otherwise the data goes to the store without
     * inspection. For example, data with isPurchase() false and result -9999 is still passed to
     * GooglePlayIAPImpl.
     */
    public static int consumeItems(final ConsumeData consumeData, final OnConsumeItemsListener consumeItemsListener) {

        Log.APICalled("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                "Parameters\n" +
                        "listener : " + consumeItemsListener);

        if (consumeItemsListener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            Log.d("IAP", "consumeItems_callback " + iapResult.toString());
            Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                    iapResult.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        final Context context = com.zalvovan.core.ActivityManager.getInstance().getApplicationContext();
        IAPResult iapResult = null;

        if(context == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
        } else if(consumeData == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null.");
        } else if(consumeData.isPurchase()) {
            if(consumeData.getResult() != 0) {
                int result = consumeData.getResult();
                switch(result) {
                    case -9000:
                        iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null.");
                        break;
                    case -9999:
                        iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (ConsumeData.serverResponse).");
                        break;
                    // Both -7 and -8 produce the same "Nothing to consume" message.
                    case -7:
                    case -8:
                        iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume");
                        break;
                    default:
                        iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                        break;
                }
            }
        }

        if(iapResult != null) {
            Log.e("IAP", "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            Log.d("IAP", "consumeItems_callback " + iapResult.toString());
            Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                    iapResult.toString());

            consumeItemsListener.onConsumeItems(iapResult);
            // As in purchase, every failure here carries PARAMETER_INVALIDATE, so that is the code
            // returned.
            return iapResult.getResponse();
        }

        Log.d("IAP", "consumeItems");
        // Uses the implementation's own listener type, which also receives the consumed purchases;
        // these go only into the consume log, and the public listener gets just the result. The
        // callback is not posted to the UI thread.
        GooglePlayIAPImpl.getInstance().consumeItems(context, consumeData, new GooglePlayIAPImpl.OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult iapResult, List<Purchase> purchases) {

                Log.d("IAP", "consumeItems_callback " + iapResult.toString());
                Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                        iapResult.toString());

                // The application context is fetched again at callback time rather than reusing
                // the captured one.
                LogManager.sendConsumeLog(com.zalvovan.core.ActivityManager.getInstance().getApplicationContext(), iapResult, purchases, consumeData);

                consumeItemsListener.onConsumeItems(iapResult);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * A missing context is reported to the listener with a null purchase list, not an empty one.
     * On success the call returns RESPONSE_OK and the pending purchases arrive later on the UI
     * thread.
     */
    public static int getRemainTransactions(final OnGetRemainTransactionsListener getRemainTransactionsListener) {

        Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                "Parameters\n" +
                        "listener : " + getRemainTransactionsListener);

        if (getRemainTransactionsListener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            Log.d("IAP", "getRemainTransactions_callback " + iapResult.toString());
            Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                    iapResult.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = com.zalvovan.core.ActivityManager.getInstance().getApplicationContext();

        if(context == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");

            Log.e("IAP", "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            Log.d("IAP", "getRemainTransactions_callback " + iapResult.toString());
            Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", iapResult.toString());
            getRemainTransactionsListener.onGetRemainTransactions(iapResult, null);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The result is posted to the activity current at callback time; without one, the remain
        // log is not sent and the listener is not called.
        GooglePlayIAPImpl.getInstance().getRemainTransactions(context, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(final IAPResult iapResult, final List<Purchase> purchases) {

                Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("IAP", "getRemainTransactions_callback " + iapResult.toString());
                            // Logs the count of purchases, or the text "null" when the
                            // implementation passes no list.
                            Log.d("IAP", "purchases: " + (purchases == null ? "null" : purchases.size()));
                            Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                                    iapResult.toString());

                            LogManager.sendGetRemainLog(com.zalvovan.core.ActivityManager.getInstance().getApplicationContext(), iapResult, purchases);

                            getRemainTransactionsListener.onGetRemainTransactions(iapResult, purchases);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Queries with a fresh default SkuData. Unlike the sign-in query in onSignedSession, it sets
     * no kind, world or character id. A missing context gives the listener a null list and returns
     * that result's code, which is PARAMETER_INVALIDATE.
     */
    public static int skuList(final OnSkuListener skuListener) {

        Log.APICalled("int skuList(OnSkuListener listener)",
                "Parameters\n" +
                        "listener : " + skuListener);

        if (skuListener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "int skuList(OnSkuListener listener) not called");
            Log.d("IAP", "skuList_callback " + iapResult.toString());
            Log.APICallback("int skuList(OnSkuListener listener)", iapResult.toString());

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        final Context context = com.zalvovan.core.ActivityManager.getInstance().getApplicationContext();

        if(context == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");

            Log.e("IAP", "int skuList(OnSkuListener listener) not called");
            Log.d("IAP", "skuList_callback " + iapResult.toString());
            Log.APICallback("int skuList(OnSkuListener listener)", iapResult.toString());
            skuListener.onSkuList(iapResult, null);

            return iapResult.getResponse();
        }

        SkuData skuData = new SkuData();

        Logger.INSTANCE.d("[skuList] querySkuList: " + skuData.toJSONString());

        // A new SkuManager is built per call around the application context; nothing is reused
        // between queries.
        SkuManager skuManager = new SkuManager(context);
        // The result is relayed on the UI thread of the activity current when SkuManager answers;
        // with no activity the listener is never called.
        skuManager.querySkuList(skuData, new OnSkuListener() {
            @Override
            public void onSkuList(final IAPResult iapResult, final List<IAPSku> skusList) {

                Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("IAP", "skuList_callback " + iapResult.toString());
                            Log.APICallback("int skuList(OnSkuListener listener)", iapResult.toString());
                            Logger.INSTANCE.d("[skuList] result: " + iapResult.toString());

                            skuListener.onSkuList(iapResult, skusList);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Returns nothing, so failures show only through the listener; a null listener just logs and
     * returns. Unlike purchase, it has no transaction-id check, and any non-zero getResult() is
     * appended as a number. For example, result -9005 gives the message suffix " - -9005".
     */
    public static void replaceSubscriptions(final PurchaseData purchaseData, final OnReplaceSubscriptionsListener listener) {
        Log.APICalled("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                "Parameters\n" +
                        "listener : " + listener);

        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");

            Log.e("IAP", "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");
            Log.d("IAP", "replaceSubscriptions_callback " + iapResult.toString());
            Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                    iapResult.toString());
            return;
        }

        Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();
        IAPResult iapResult = null;

        if(activity == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else if(purchaseData == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
        } else if(purchaseData.getResult() != 0) {
            int result = purchaseData.getResult();
            // A switch with only a default case, so every non-zero result takes the same path.
            switch(result) {
                default:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - " + result);
                    break;
            }
        }

        if(iapResult != null) {
            Log.e("IAP", "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");
            Log.d("IAP", "replaceSubscriptions_callback " + iapResult.toString());
            Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                    iapResult.toString());

            listener.onReplaceSubscriptions(iapResult, null);
            return;
        }

        Log.d("IAP", "replaceSubscriptions : " + purchaseData.toJSONString());
        // Sends the same request log as purchase, tagged "replace".
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "replace");

        // The result is delivered through the same pattern as purchase: look up the current
        // activity, post to its UI thread, and drop the result if there is no activity.
        GooglePlayIAPImpl.getInstance().replaceSubscriptions(activity, purchaseData, purchaseData.getTransactionId(), new OnReplaceSubscriptionsListener() {
            @Override
            public void onReplaceSubscriptions(final IAPResult iapResult, final Purchase purchase) {

                Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("IAP", "replaceSubscriptions_callback " + iapResult.toString());
                            Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                                    iapResult.toString());

                            if(purchase != null) {
                                Log.i(IAP.TAG, Long.toString(purchase.getTransactionId()));
                                // The response log gets the application context here, while
                                // purchase passes the activity.
                                LogManager.sendPurchaseResponseLog(com.zalvovan.core.ActivityManager.getInstance().getApplicationContext(), iapResult, purchase, purchaseData);
                            }

                            listener.onReplaceSubscriptions(iapResult, purchase);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs when the session is created. It creates the Google Play billing implementation first,
     * whether or not an activity exists. With an activity it then sets up the advertising and
     * app-set identifiers and sends two version logs, for this plug-in and for the market SDK,
     * both tagged with the game code.
     */
    @Override
    public void onCreatedSession() {
        GooglePlayIAPImpl.getInstance().createIAP();

        Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();
        if(activity != null) {
            Utility.initADID(activity);
            Utility.initAppSetId(activity);

            LogManager.sendVersionLog(activity, "IAP", getVersion(), ConfigurationImpl.getInstance().getGameCode());
            LogManager.sendVersionLog(activity, "IAP_googleplay", GooglePlayIAPImpl.getInstance().getIapSdkVersion(), ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * After sign-in, queries all product kinds for the signed-in world and character, each added
     * only when non-empty, and refreshes the cached SKU list in preferences. A successful,
     * non-empty answer is stored as JSON. Response 1000, or success with no SKUs, stores an empty
     * string. Any other failure leaves the previous cache in place.
     */
    @Override
    public void onSignedSession() {

        String world = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");
        SkuData skuData = new SkuData();
        // "ALL" asks for every product kind, unlike skuList, which leaves the kind unset.
        skuData.setKindType("ALL");

        if (!TextUtils.isEmpty(world)) {
            skuData.setWorldId(world);
        }

        if (!TextUtils.isEmpty(characterId)) {
            skuData.setCharacterId(characterId);
        }

        final Context appContext = com.zalvovan.core.ActivityManager.getInstance().getApplicationContext();
        // Without an application context the query is skipped and the cached list is left as it
        // was.
        if(appContext != null){

            Logger.INSTANCE.d("[onSignedSession] querySkuList: " + skuData.toJSONString());

            SkuManager skuManager = new SkuManager(appContext);
            skuManager.querySkuList(skuData, new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult iapResult, List<IAPSku> skusList) {

                    Log.d("IAP", "onSkuList-" + iapResult.getResponse());
                    Logger.INSTANCE.d("[onSignedSession] result: " + iapResult.toString());

                    if(skusList != null) {
                        Log.d("IAP", "skulist count-" +skusList.size());
                    }

                    // Each SKU becomes one object with productCode and dispAmount keys. For
                    // example, two SKUs give a two-element JSON array, which is written as a
                    // string under the SKU list key.
                    if(iapResult.isSuccess() && skusList != null  && skusList.size() > 0) {
                        try {
                            JSONArray jArray = new JSONArray();

                            for(IAPSku sku : skusList) {
                                JSONObject tmpObj = new JSONObject();
                                // productCode
                                tmpObj.put("productCode", sku.getItemId());
                                // displayAmount
                                tmpObj.put("dispAmount", sku.getDispAmount());
                                jArray.put(tmpObj);

                                Log.d("IAP", sku.getItemId() + " : " + sku.getDispAmount());
                            }

                            if(jArray.length() > 0) {
                                PreferencesManager.update(appContext, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", jArray.toString());
                                Log.d("IAP", "new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(appContext, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(iapResult.getResponse() == 1000 || (iapResult.isSuccess() && (skusList == null || skusList.size() == 0))) {
                        PreferencesManager.update(appContext, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", "");
                        Log.d("IAP", "new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(appContext, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
                    }
                }
            });
        }
        else {
            Log.i("IAP", "onSignedSession skuList : Context is null");
        }
    }

    /**
     * This and the following lifecycle hooks down to onRequestPermissionsResult do nothing for
     * this plug-in.
     */
    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onUpdatedSession(int gamecode) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Routes a deep link by its path: /purchase, /buylimit/isshow, /buylimit/level or /showResult.
     * A null URI, an empty path or no application context is logged and ignored. Most failures
     * show an error dialog and, when the URI carries purchaseResult (in most branches productCode
     * as well), send a result deep link back. Unknown paths are only logged.
     */
    @Override
    public void onDeepLink(Uri uri) {

        Log.d(TAG, "onDeepLink: " + uri);

        if(uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        final String path = uri.getPath();

        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            return;
        }

        final Context applicationContext = com.zalvovan.core.ActivityManager.getInstance().getApplicationContext();

        if(applicationContext == null) {
            Log.w(TAG, "context is null");
            return;
        }

        switch(path) {
            // Needs a current activity, productCode and type. It reads the stored terms version:
            // if the major number is 2 or more, the whole query is forwarded to the terms module's
            // buylimit/isshow check with host=iap appended. A lower major number, or no stored
            // version, starts the purchase at once.
            case "/purchase": {

                String productCode = uri.getQueryParameter("productCode");
                String purchaseResult = uri.getQueryParameter("purchaseResult");
                final Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();

                String type = uri.getQueryParameter("type");

                if(activity == null) {
                    Log.w(TAG, "deeplink purfchase fail. activity is null");
                    return;
                }

                // In this branch purchaseResult alone is enough to send a result back, even when
                // productCode is empty.
                if(TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
                    showPurchaseError(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());

                    if(!TextUtils.isEmpty(purchaseResult)) {
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                , new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), productCode));
                    }

                    return;
                }

                String version = PreferencesManager.read(applicationContext, "ZalvovanS.Tos", "ZalvovanS.TosVersion");

                if(!TextUtils.isEmpty(version)) {

                    Log.d(TAG, "TosVersion : " + version);
                    // The dot is escaped because split takes a regex. For example, "2.1.0" splits
                    // to ["2","1","0"], major 2, so the terms route is taken; "1.9" gives 1, so
                    // the purchase starts directly.
                    String[] versions = version.split("\\.");
                    if(versions == null) {
                        startDeepLinkPurchase(applicationContext, uri);
                    } else {
                        int apiVersion = Integer.parseInt(versions[0]);

                        if(apiVersion >= 2) { // 인앱 결제한도 2.0

                            // The terms deep link gets the original query with host=iap added, and
                            // no skip set.
                            IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/isshow", uri.getQuery() + "&host=iap", null);

                            return;
                        } else { //인앱 결제한도 1.0
                            Log.i(TAG, "TosVersion is less than 2.0.0.");
                            startDeepLinkPurchase(applicationContext, uri);
                        }
                    }
                } else {
                    startDeepLinkPurchase(applicationContext, uri);
                }
            }
            break;
            // Answer from the buy-limit check. "true", in any letter case, forwards to
            // buylimit/level with "result" in the skip set. Any other non-empty value starts the
            // purchase directly. A missing value is reported to the crash log with -8630001,
            // shown, and sent back when productCode and purchaseResult are present.
            case "/buylimit/isshow": {

                final String result = uri.getQueryParameter("result");
                if(TextUtils.isEmpty(result)) {
                    Log.i(TAG, "[/buylimit/isshow] result is null or empty.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8630001, "[/buylimit/isshow] result is null or empty.");
                    showPurchaseError(-8630001);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");
                    if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                , new IAPResult(-8630001, "[/buylimit/isshow] result is null or empty."), productCode));
                    }
                    return;
                }

                if(result.equalsIgnoreCase("true")) { // 결제한도(차감시스템) 화면으로 이동한다
                    String query = uri.getQuery();

                    // The skip set holds "result", the key this step has just consumed from the
                    // forwarded query.
                    Set<String> skip = new HashSet<>();
                    skip.add("result");

                    IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/level", query + "&host=iap", skip);
                }
                else { //IAP 진행
                    Log.i(TAG, "[/buylimit/isshow] start deeplinkPurchase");
                    startDeepLinkPurchase(applicationContext, uri);
                    return;
                }
            }
            break;
            // Answer from the level screen, parsed as an int. -1 opens the terms "show" screen at
            // location 11004 with showResult=iap. Any other negative value is an error (-8631002).
            // Zero or more starts the purchase with the level added. For example, result "3" adds
            // level=3, which startDeepLinkPurchase sends as the userLevel param.
            case "/buylimit/level": {
                final String result = uri.getQueryParameter("result");
                if(TextUtils.isEmpty(result)) {
                    Log.i(TAG, "[/buylimit/level] result is null or empty.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631001, "[/buylimit/level] result is null or empty.");
                    showPurchaseError(-8631001);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");
                    if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                , new IAPResult(-8631001, "[/buylimit/level] result is null or empty."), productCode));
                    }
                    return;
                }

                int resultLevel = Integer.parseInt(result);
                if(resultLevel == -1) {
                    String query = uri.getQuery();
                    Set<String> skip = new HashSet<>();
                    skip.add("result");
                    IAPDeepLinkManager.startDeepLink("termsofservice", "show", query + "&location=11004&showResult=iap", skip);
                }
                else if(resultLevel < 0) {
                    Log.i(TAG, "[/buylimit/level] result is invalid.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631002, "[/buylimit/level] result is invalid.");
                    showPurchaseError(-8631002);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");
                    if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                , new IAPResult(-8631002, "[/buylimit/level] result is invalid."), productCode));
                    }
                    return;
                }
                else { //IAP 진행

                    //유저의 레벨 저장
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("level", result);
                    Log.i(TAG, "[/buylimit/level] start deeplinkPurchase");
                    startDeepLinkPurchase(applicationContext, builder.build());
                }
            }
            break;
            // Return from the terms screen. Only location "11004", the value sent by the -1 level
            // branch, is handled. viewState "1" needs a non-negative level and then starts the
            // purchase. Any other viewState sends back -8632100 as a user cancellation, with no
            // dialog. Any other location is reported to the crash log and sent back, with no
            // dialog either.
            case "/showResult": {
                String location = uri.getQueryParameter("location");
                if(TextUtils.isEmpty(location)) {
                    Log.i(TAG, "[/showResult] location is null or empty.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8632001, "[/showResult] location is null or empty.");
                    showPurchaseError(-8632001);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");
                    if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                , new IAPResult(-8632001, "[/showResult] location is null or empty."), productCode));
                    }

                    return;
                }

                if(location.equals("11004")) {

                    String viewState = uri.getQueryParameter("viewState");

                    if(TextUtils.isEmpty(viewState)) {
                        Log.i(TAG, "[/showResult] viewState is null or empty.");
                        LogManager.sendCrashreportPlatformLog("deeplink", -8632002, "[/showResult] viewState is null or empty.");
                        showPurchaseError(-8632002);

                        String productCode = uri.getQueryParameter("productCode");
                        String purchaseResult = uri.getQueryParameter("purchaseResult");
                        if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                    , new IAPResult(-8632002, "[/showResult] viewState is null or empty."), productCode));
                        }
                        return;
                    }

                    // Compared case-insensitively, but only the exact text "1" counts as a
                    // confirmed choice.
                    if(viewState.equalsIgnoreCase("1")) {

                        //유저 레벨이 없는 경우 에러로 처리
                        String level = uri.getQueryParameter("level");
                        if(TextUtils.isEmpty(level)) {
                            Log.i(TAG, "[/showResult] level is null or empty.");
                            LogManager.sendCrashreportPlatformLog("deeplink", -8632003, "[/showResult] level is null or empty.");
                            showPurchaseError(-8632003);

                            String productCode = uri.getQueryParameter("productCode");
                            String purchaseResult = uri.getQueryParameter("purchaseResult");
                            if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                        , new IAPResult(-8632003, "[/showResult] level is null or empty."), productCode));
                            }
                            return;
                        }

                        // A negative level is rejected; zero and above go to the purchase, which
                        // reads the level again from the same URI.
                        int userLevel = Integer.parseInt(level);
                        if(userLevel < 0) {
                            Log.i(TAG, "[/showResult] level is invalid.");
                            LogManager.sendCrashreportPlatformLog("deeplink", -8632004, "[/showResult] level is invalid.");
                            showPurchaseError(-8632004);

                            String productCode = uri.getQueryParameter("productCode");
                            String purchaseResult = uri.getQueryParameter("purchaseResult");
                            if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                        , new IAPResult(-8632004, "[/showResult] level is invalid."), productCode));
                            }
                            return;
                        }

                        Log.i(TAG, "[/showResult] start deeplinkPurchase");
                        startDeepLinkPurchase(applicationContext, uri);
                    }
                    else { //한도팝업을 선택하지 않고 닫기를 누른 상태
                        String productCode = uri.getQueryParameter("productCode");
                        String purchaseResult = uri.getQueryParameter("purchaseResult");
                        if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                    , new IAPResult(-8632100, "User cancelled buylimit."), productCode));
                        }
                    }
                } else {
                    Log.i(TAG, "[showResult] location is invalid.");
                    LogManager.sendCrashreportPlatformLog("deeplink", -8632005, "[showResult] location is invalid.");

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");
                    if(!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                , new IAPResult(-8632005, "[showResult] location is invalid."), productCode));
                    }
                }
            }
            break;
            default:
                Log.w(TAG, "undefined path.");
                break;
        }
    }

    /**
     * Shared end of every deep-link route, so productCode and type are checked again here. It
     * takes the loading gate, builds a TransactionData from the URI and session, and runs the pay
     * flow. For example, ?productCode=p1&type=t&purchaseResult=r&level=3 with character id c sets
     * item p1, mode t, userLevel 3 and a reserved JSON holding p1, t, r, 3 and c.
     */
    private void startDeepLinkPurchase(Context context, Uri uri) {

        final String productCode = uri.getQueryParameter("productCode");
        String type = uri.getQueryParameter("type");
        final String purchaseResult = uri.getQueryParameter("purchaseResult");

        Set<String> keys = uri.getQueryParameterNames();
        final Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();
        String userLevel = uri.getQueryParameter("level");

        if(TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
            showPurchaseError(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());

            if(!TextUtils.isEmpty(purchaseResult)) {
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                        , new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), productCode));
            }

            return;
        }

        // A false result means another deep-link purchase still holds the flag. INITIALIZE_FAIL is
        // shown and, only when both purchaseResult and productCode are present, sent back.
        if(!startLoading(activity)) {
            Log.w(TAG, "deeplink purfchase fail. still in progress some purchase request.");
            showPurchaseError(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse());

            if(!TextUtils.isEmpty(purchaseResult) && !TextUtils.isEmpty(productCode)) {
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                        , new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), productCode));
            }

            return;
        }

        String world = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");
        final TransactionData transactionData = new TransactionData();
        transactionData.setItemId(productCode);
        transactionData.setModeFlag(type);

        if (!TextUtils.isEmpty(world)) {
            transactionData.setWorldId(world);
        }

        if(!TextUtils.isEmpty(userLevel)) {
            transactionData.addParam("userLevel", userLevel);
        }

        Map<String, String> param = new HashMap<>();

        if (!TextUtils.isEmpty(characterId)) {
            param.put("NMCharacterID", characterId);
        }

        // Query keys are put after NMCharacterID, so a URI parameter with that same name replaces
        // the session's character id in the map.
        if(keys != null && !keys.isEmpty()) {
            for(String key : keys) {
                param.put(key, uri.getQueryParameter(key));
            }

            // The reserved param, and with it the character id, is added only when the URI has at
            // least one query parameter.
            transactionData.addParam("reserved", Utility.mapToJsonString(param));
        }

        // Held in a final local so the verify-error branch can start the remain flow on the same
        // PayTransaction.
        final PayTransaction payTransaction = PayTransaction.newInstance();
        try {
            // The callback branches on its type argument, not on iapResult's response. Each branch
            // calls hideLoading once the flow has finished.
            payTransaction.startPayFlow(activity, transactionData, '6', new OnPayCallback() {
                @Override
                public void onPay(final IAPResult iapResult, int type, String transactionId) {
                    // On success the loading gate is released, the result is sent back if
                    // purchaseResult is present, and the reward deep link opens regardless.
                    if (type == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {

                        hideLoading();

                        if(!TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                    , iapResult, productCode));
                        }

                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());
                    } else if (type == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                        payTransaction.startRemainFlow(activity, transactionData, '6', new OnPayCallback() {
                            @Override
                            public void onPay(IAPResult remainResult, int remainType, String remainTransactionId) {
                                hideLoading();

                                if (remainResult.isSuccess()) {

                                    if(!TextUtils.isEmpty(purchaseResult)) {
                                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                                , remainResult, productCode));
                                    }

                                    // The reward link opens only when the remain flow succeeds.
                                    IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());
                                } else {

                                    // on failure the original verify-error result is reported
                                    showPurchaseError(iapResult.getResponse());

                                    if(!TextUtils.isEmpty(purchaseResult)) {
                                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                                , iapResult, productCode));
                                    }
                                }
                            }
                        });
                    } else {
                        // Any other outcome releases the gate. The dialog is skipped only for a
                        // market error with detail code 1, but the result is still sent back.
                        hideLoading();
                        // detail code 1: user cancelled at the market
                        if(!(type == IAPResult.IAPResponse.MARKET_ERROR.getResponse() && iapResult.getDetailCode() == 1)) {
                            showPurchaseError(type);
                        }

                        if(!TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                                    , iapResult, productCode));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while starting the pay flow. It releases the gate so later
            // deep-link purchases are not blocked, and reports EXCEPTION_OCCURE.
            e.printStackTrace();
            hideLoading();
            showPurchaseError(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());

            if(!TextUtils.isEmpty(purchaseResult)) {
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult
                        , new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), productCode));
            }
        }
    }

    /**
     * The one dialog shared by all deep-link purchases; it is replaced on each startLoading and
     * dismissed by resetLoadingState.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set by startLoading and cleared only by resetLoadingState. Once startDeepLinkPurchase has
     * taken it, a pay-flow callback that never arrives leaves it set, and every later deep-link
     * purchase fails with INITIALIZE_FAIL.
     */
    private static boolean purchaseInProgress;

    /**
     * Synchronized check-and-set, so two concurrent deep-link purchases cannot both start. The
     * flag is set before the dialog is built, so a dialog failure, which is only printed, still
     * returns true with the flag held.
     */
    private static synchronized boolean startLoading(Activity activity) {
        if(purchaseInProgress) {
            return false;
        }

        purchaseInProgress = true;

        try {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(null);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Package-visible way to release the loading gate; it just calls the synchronized reset.
     */
    static void hideLoading() {
        resetLoadingState();
    }

    /**
     * Clears the flag even when no dialog is showing, and dismisses the dialog only if it is on
     * screen.
     */
    private static synchronized void resetLoadingState() {

        purchaseInProgress = false;

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the message on the caller's thread and shows an OK-only dialog on the UI thread; it
     * does nothing when there is no current activity. RESPONSE_PENDING gets the pending text with
     * no code. Any other type gets the failure text plus the code in brackets. For example, type
     * 99 gives the failure text, "(99)", a newline and the amount-limit text.
     */
    private void showPurchaseError(final int type){

        final Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();
        if(activity == null) {
            return;
        }

        String message;

        if(type == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse()) {
            message = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_pending_purchase"));
        }
        else {
            message = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_failed_to_purchase")) + "(" + type + ")";
        }

        final StringBuilder messageSB = new StringBuilder(message);

        // At most one extra explanation line is added, chosen by matching type against the six
        // static codes below.
        if(type == notReceiveCode) {
            messageSB.append("\n");
            messageSB.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_not_receive")));
        } else if (type == maxNumberCode) {
            messageSB.append("\n");
            messageSB.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number")));
        } else if (type == amountLimitCode) {
            messageSB.append("\n");
            messageSB.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_amount_limit")));
        } else if (type == inspectionCode) {
            messageSB.append("\n");
            messageSB.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_inspection")));
        } else if (type == unavailableTimeCode) {
            messageSB.append("\n");
            messageSB.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_unavailable_time")));
        } else if (type == maxNumberPurchaseCode) {
            messageSB.append("\n");
            messageSB.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number_purchase")));
        }

        final String msg = messageSB.toString();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_ok"));
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                // The OK button only dismisses the dialog; nothing else happens when the user
                // confirms.
                alert.setPositiveButton(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                alert.setMessage(msg);
                alert.show();
            }
        });
    }

    /**
     * Codes that showPurchaseError matches to pick an extra message line; they are plain static
     * ints, not constants.
     */
    private static int notReceiveCode = 97;
    private static int maxNumberCode = 98;
    private static int amountLimitCode = 99;
    private static int inspectionCode = 100;
    private static int unavailableTimeCode = 102;
    private static int maxNumberPurchaseCode = 103;

    /**
     * Holds the single IAP; the JVM initializes it the first time getInstance touches this class.
     */
    private static class InstanceHolder {
        static final IAP instance = new IAP();
    }

    /**
     * Private so that getInstance is the only way to get an IAP. It runs once and logs the same
     * version literal that getVersion returns, so the two must change together, then sets the
     * logger's market context.
     */
    private IAP() {
        android.util.Log.i(IAP.TAG, "[Plug-in Version] IAP : 4.8.0.1.4");
        Logger.setMarketContext();
    }
}

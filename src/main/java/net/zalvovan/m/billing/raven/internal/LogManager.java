/*
 * Builds flat key/value records about in-app purchases and hands each one to
 * LogImpl.sendPlatformLog, using a fixed pair of numeric codes for each event kind: purchase
 * request, purchase response, subscription replacement, remaining transactions, consumption and
 * kit versions. Most records also carry the game code from ConfigurationImpl. The two list-based
 * methods build and send their records on a new background thread, and the others run on the
 * caller's thread. A failed result in the list-based methods is sent instead through a reflective
 * call into a crash reporter. Version records are sent once per kit name per process, and only
 * when the stored version differs.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    /**
     * Kit names that sendVersionLog has already handled in this process, whether their record was
     * sent or was found unchanged in preferences. The value is always true, and only the presence
     * of the key is checked.
     */
    private static Map<String, Boolean> sentVersionKits = new HashMap<String, Boolean>();
    private static final String TAG = "LogManager";

    /**
     * Logs one record per purchase after a consume call, joining each purchase with its own verify
     * code from consumeData. A failed result sends no records and goes to
     * sendCrashreportPlatformLog instead. A null context returns before anything else, and a null
     * or empty purchase list sends nothing.
     */
    public static void sendConsumeLog(final Context context, final IAPResult result, final List<Purchase> purchases, final ConsumeData consumeData) {
        if (context == null) {
            return;
        }

        if (result.isSuccess()) {
            if ((purchases != null) && (purchases.size() > 0)) {
                // Records are built and sent on a new thread at background priority, so the caller
                // returns before any record is sent.
                Thread localTask = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        // With no consumeData, the loop below sees an empty list and no verify
                        // codes are attached.
                        List<ConsumeData.Result> resultDatas = new ArrayList<ConsumeData.Result>();
                        if (consumeData != null) {
                            resultDatas = consumeData.getResults();
                        }

                        // Indexes the per-transaction result codes by transaction id, so each
                        // purchase finds its own code with one lookup. When an id appears twice,
                        // the last result listed wins.
                        Map<Long, Integer> resultMap = new HashMap<Long, Integer>();
                        for (ConsumeData.Result resultData : resultDatas) {
                            resultMap.put(resultData.transactionId, resultData.result);
                        }

                        for (Purchase purchase : purchases) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

                            // A null entry is replaced by an empty PurchaseImpl so the getters
                            // below can run, and the record is still sent with that object's
                            // default values.
                            if (purchase == null) {
                                Log.i(TAG, "purchase is null");
                                purchase = new PurchaseImpl();
                            } else {
                                Log.i(TAG, purchase.toJSONString());
                            }
                            map.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                            map.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                            map.put("marketProductCode", purchase.getProductId());
                            map.put("marketName", purchase.getStoreType());
                            map.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                            map.put("marketCurrency", purchase.getCurrencyCodeOnMarket());

                            // verifyResultCode is the overall result and goes into every record.
                            // verifyDetailCode is added only when the purchase's transaction id is
                            // among the per-transaction results. For example, results for ids 7
                            // and 9 with purchases 7 and 8 give purchase 7 both codes and purchase
                            // 8 only the overall one.
                            if (consumeData != null) {
                                map.put("verifyResultCode", consumeData.getResult());

                                if (resultMap.containsKey(purchase.getTransactionId())) {
                                    map.put("verifyDetailCode", resultMap.get(purchase.getTransactionId()));
                                }
                            }

                            LogImpl.getInstance().sendPlatformLog(500, 50, map);
                        }
                    }
                });
                localTask.start();
            }
        } else {
            // A failed result is reported as its response code and message through the crash
            // reporter path, not as a platform log record.
            sendCrashreportPlatformLog("getRemainTransactions", result.getResponse(), result.getMessage());
        }
    }

    /**
     * Looks up CrashReporter by class name at run time and invokes its reportPlatformLog with the
     * type, the fixed domain string, the code and the message. Any failure, including the class or
     * method not being present, is caught and ignored. The call therefore never throws, and it may
     * do nothing.
     */
    public static void sendCrashreportPlatformLog(String type, int code, String message) {
        try {
            final String domain = "IAP_DOMAIN";

            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            final Method reportPlatformLog = clazz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            reportPlatformLog.invoke(null, type, domain, code, message);
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same flow as sendConsumeLog without the verify codes, and adds each purchase's
     * purchaseState to its record. The context argument is not read by this method.
     */
    public static void sendGetRemainLog(final Context context, final IAPResult result, final List<Purchase> purchases) {
        if (result.isSuccess()) {
            if ((purchases != null) && (purchases.size() > 0)) {
                Thread localTask = new Thread(new Runnable() {
                    public void run() {
                        for (Purchase purchase : purchases) {
                            Map<String, Object> map = new HashMap<String, Object>();

                            map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

                            // Null entries are logged and replaced by an empty PurchaseImpl, as in
                            // sendConsumeLog.
                            if (purchase == null) {
                                Log.i(TAG, "purchase is null");
                                purchase = new PurchaseImpl();
                            } else {
                                Log.i(TAG, purchase.toJSONString());
                            }
                            map.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                            map.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                            map.put("marketProductCode", purchase.getProductId());
                            map.put("marketName", purchase.getStoreType());
                            map.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                            map.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
                            map.put("marketPurchaseState", purchase.getPurchaseState());

                            LogImpl.getInstance().sendPlatformLog(500, 40, map);
                        }
                    }
                });
                localTask.start();
            }
        } else {
            sendCrashreportPlatformLog("getRemainTransactions", result.getResponse(), result.getMessage());
        }
    }

    /**
     * Logs a purchase request on the caller's thread, and a null context returns without logging.
     * Transaction id and product id come from getters. Currency, amount, product type and item id
     * are read by key from the JSON form of purchaseData.
     */
    public static void sendPurchaseRequestLog(final Context context, final PurchaseData purchaseData, final String productType) {
        if (context == null) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        Log.d(TAG, purchaseData.toJSONString());
        try {
            // JSONObject.get throws JSONException for a missing key. The map then keeps only the
            // entries put before that key, so GameCode and purchaseType can be absent, and the
            // record is still sent below.
            JSONObject jsonObject = new JSONObject(purchaseData.toJSONString());

            map.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            map.put("marketProductCode", purchaseData.getProductId());
            map.put("payCurrency", jsonObject.get("currencyUnit"));
            map.put("payAmount", jsonObject.get("amount"));
            map.put("productType", jsonObject.get("productTypeCd"));
            map.put("productCode", jsonObject.get("itemId"));
            map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
            map.put("purchaseType", productType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogImpl.getInstance().sendPlatformLog(500, 30, map);
    }

    /**
     * Logs the outcome of a purchase call: result code, message and detail code always, then order
     * and product fields. When purchaseData is given, it supplies the order number, the product id
     * and the item id. The market fields always come from purchase, or from an empty PurchaseImpl
     * when purchase is null.
     */
    public static void sendPurchaseResponseLog(final Context context, final IAPResult result, final Purchase purchase, final PurchaseData purchaseData) {
        if (context == null) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("resultCode", result.getResponse());
        map.put("resultMessage", result.getMessage());
        map.put("resultDetailCode", result.getDetailCode());
        map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        Purchase tmpPurchase = purchase;
        if (tmpPurchase == null) {
            Log.i(TAG, "purchase is null");
            tmpPurchase = new PurchaseImpl();
        } else {
            Log.i(TAG, tmpPurchase.toJSONString());
        }
        if (purchaseData != null) {
            map.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            map.put("marketOrderNo", tmpPurchase.getTransactionIdOnMarket());
            map.put("marketProductCode", purchaseData.getProductId());
            map.put("marketName", tmpPurchase.getStoreType());
            map.put("marketAmountMicros", tmpPurchase.getAmountMicrosOnMarket());
            map.put("marketCurrency", tmpPurchase.getCurrencyCodeOnMarket());
            try {
                // A missing itemId key drops only productCode, because the other fields are
                // already in the map.
                JSONObject jsonObject = new JSONObject(purchaseData.toJSONString());
                map.put("productCode", jsonObject.get("itemId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without purchaseData, every field comes from the purchase, and productCode is sent
            // as an empty string so the key is still present.
            map.put("payOrderNo", Long.toString(tmpPurchase.getTransactionId()));
            map.put("marketOrderNo", tmpPurchase.getTransactionIdOnMarket());
            map.put("marketProductCode", tmpPurchase.getProductId());
            map.put("marketName", tmpPurchase.getStoreType());
            map.put("marketAmountMicros", tmpPurchase.getAmountMicrosOnMarket());
            map.put("marketCurrency", tmpPurchase.getCurrencyCodeOnMarket());
            map.put("productCode", "");
        }

        LogImpl.getInstance().sendPlatformLog(500, 31, map);
    }

    /**
     * Logs a request to replace a subscription, carrying both the new and the old product ids.
     * Nothing is sent for a null context.
     */
    public static void sendReplaceSubscriptionsRequestLog(final Context context, final String payOrderNo, final String oldIapItemId, final String iapItemId) {
        if (context == null) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("payOrderNo", payOrderNo);
        map.put("marketProductCode", iapItemId);
        map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        map.put("oldMarketProductCode", oldIapItemId);

        LogImpl.getInstance().sendPlatformLog(500, 33, map);
    }

    /**
     * Sends a kit's version record at most once per process, and only when the version differs
     * from the one stored under the kit name in the iapversions preferences. On a first run
     * nothing is stored, so version 1.2 is sent and stored. A later run with 1.2 finds a
     * case-insensitive match and skips, while 1.3 is sent and replaces the stored value.
     */
    public static void sendVersionLog(final Context context, final String name, final String ver, final String gameCode) {
        if (sentVersionKits.containsKey(name)) {
            return;
        }

        // A null context returns before the name is recorded, so a later call that has a context
        // can still send.
        if (context == null) {
            return;
        }

        // If reading the stored version throws, the exception is printed and the record is sent as
        // though the version had changed.
        try {
            String storedVersion = PreferencesManager.read(context, "iapversions", name);
            if ((storedVersion != null) && (storedVersion.equalsIgnoreCase(ver))) {
                Log.d(TAG, "sdk version not changed : " + name + " > " + ver);

                // An unchanged version also marks the name, so later calls in this process skip
                // the preferences read.
                sentVersionKits.put(name, true);

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("kitName", name);
        map.put("version", ver);
        map.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(6, 1, map);

        Log.d(TAG, "version stored : " + name + " > " + ver);

        // Storing the version after the send means the next process run skips this kit until its
        // version changes.
        PreferencesManager.update(context, "iapversions", name, ver);

        sentVersionKits.put(name, true);
    }
}

/*
 * Wraps the billing library for native code. Each entry point takes its arguments from the engine,
 * runs the library call on the stored activity's UI thread, and sends each listener result back
 * through a matching native method. CreateIAP and SetZone call the library directly on the calling
 * thread. AntiFraud, GetRemainTransactions, Purchase and SkuList store the activity, but
 * ConsumeItems does not, so ConsumeItems works only after one of them has run and otherwise does
 * nothing. Purchases reach native code as a JSON array string, or as an empty string when there
 * are none.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvovanSIAP {

	private static String logTag = "NEO-ZALVOVAN-S-IAP";

	/**
	 * Shared by all entry points; work is posted to the UI thread of the activity stored by the
	 * most recent caller.
	 */
	private static Activity activity = null;

	public static native void OnAntiFraud(int response, String message);

	public static native void OnConsumeItems(int response, String message, boolean isSuccess);

	public static native void OnGetRemainTransactions(String verifyData);

	public static native void OnPurchase(int response, int detailCode, String message, boolean isSuccess, String purchaseData);

	public static native void OnSkuList(int response, String message, String itemid, String dispamt, String amount, String cdcd);

	public static void AntiFraud(final Activity activity, final String market, final String gameCode, final String mkey, final String gameServerCode) {
		ZalvovanSIAP.activity = activity;
		Log.e(logTag, "ZalvovanSIAP.AntiFraud : " + market + ", " + gameCode + ", " + mkey + ", " + gameServerCode);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TransactionData transactionData = new TransactionData(market, gameCode, mkey, gameServerCode);
				// The listener passes its response code and message unchanged to OnAntiFraud.
				IAP.antiFraud(activity, transactionData, new OnFraudListener() {

					@Override
					public void onFraud(IAPResult result) {
						System.out.println("AntiFraud onFraud: " + result.getResponse());
						System.out.println("AntiFraud message: " + result.getMessage());
						OnAntiFraud(result.getResponse(), result.getMessage());
					}
				});
			}
		});
	}

	public static void ConsumeItems(final Context context, final boolean allVerify, final String consumeJson) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When the ConsumeData built from consumeJson holds no items, the library is not
				// called and OnConsumeItems never fires, so an empty request gets no answer.
				ConsumeData consumeData = new ConsumeData(allVerify, consumeJson);
				if (consumeData.getConsumeData().size() > 0) {
					IAP.consumeItems(context, consumeData, new OnConsumeItemsListener() {

						@Override
						public void onConsumeItems(IAPResult result) {
							OnConsumeItems(result.getResponse(), result.getMessage(), result.isSuccess());
						}
					});
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread and returns the library's result directly.
	 */
	public static boolean CreateIAP(String serverStr, boolean activateLogging) {
		Log.e(logTag, "ZalvovanSIAP.CreateIAP : " + serverStr);
		return IAP.createIAP(serverStr, activateLogging);
	}

	public static void GetRemainTransactions(final Context context) {
		// The cast needs an Activity; a plain Context throws ClassCastException here.
		activity = (Activity) context;
		Log.e(logTag, "ZalvovanSIAP.GetRemainTransactions");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAP.getRemainTransactions(context, new OnGetRemainTransactionsListener() {

					@Override
					public void onGetRemainTransactions(IAPResult result, List<Purchase> remainTransactions) {
						// Only a success with at least one pending purchase builds the array.
						// Every other case, failure included, sends an empty string, so native
						// code cannot tell a failure from having nothing pending.
						if (result.isSuccess() && remainTransactions != null && remainTransactions.size() > 0) {
							JSONArray jsonArray = new JSONArray();
							// The purchases are passed through RemainData, and its returned list,
							// not the raw one, is what gets serialized.
							RemainData remainData = new RemainData(context, remainTransactions);
							List<Purchase> purchaseList = remainData.getRemainData();
							for (int purchaseIndex = 0; purchaseIndex < purchaseList.size(); purchaseIndex++) {
								// An entry whose JSON fails to parse is skipped without notice;
								// for example, three purchases with one bad string give a
								// two-element array.
								try {
									jsonArray.put(new JSONObject(purchaseList.get(purchaseIndex).toJSONString()));
								} catch (JSONException e) {
								}
							}
							Log.e(logTag, "ZalvovanSIAP.GetRemainTransactions : " + "Send fill verifyData");
							OnGetRemainTransactions(jsonArray.toString());
						} else {
							Log.e(logTag, "ZalvovanSIAP.GetRemainTransactions : " + "Send empty verifyData");
							OnGetRemainTransactions("");
						}
					}
				});
			}
		});
	}

	public static void Purchase(final Activity activity, final String itemid, final String gameCode, final String gameServerCode) {
		ZalvovanSIAP.activity = activity;
		Log.e(logTag, "ZalvovanSIAP.Purchase : " + itemid + ", " + gameCode + ", " + gameServerCode);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PurchaseData purchaseData = new PurchaseData(itemid, gameCode, gameServerCode);
				// A nonzero result from PurchaseData stops before the library call, and only a log
				// line is written; OnPurchase is not called.
				if (purchaseData.getResult() != 0) {
					Log.e(logTag, "Server: Failed to call 'Initialize' API to IAP server." + "(Error code : " + purchaseData.getResult() + ")");
					return;
				}
				IAP.purchase(activity, purchaseData, new OnPurchaseListener() {

					@Override
					public void onPurchase(IAPResult result, Purchase purchaseData) {
						if (result.isSuccess() && purchaseData != null) {
							JSONArray jsonArray = new JSONArray();
							// A success is still wrapped as a one-element array, the same shape
							// GetRemainTransactions sends; if parsing fails, native code gets []
							// instead of an empty string.
							try {
								jsonArray.put(new JSONObject(purchaseData.toJSONString()));
							} catch (JSONException e) {
							}
							OnPurchase(result.getResponse(), result.getDetailCode(), result.getMessage(), result.isSuccess(),
									jsonArray.toString());
						} else {
							OnPurchase(result.getResponse(), result.getDetailCode(), result.getMessage(), result.isSuccess(), "");
						}
					}
				});
			}
		});
	}

	/**
	 * Applied on the calling thread, so no stored activity is needed.
	 */
	public static void SetZone(String zoneName) {
		Log.e(logTag, "ZalvovanSIAP.SetZone : " + zoneName);
		IAP.setZone(zoneName);
	}

	public static void SkuList(final Activity activity, final String market, final String gameCode, final String gameServerCode) {
		ZalvovanSIAP.activity = activity;
		Log.e(logTag, "ZalvovanSIAP.SkuList : " + market + ", " + gameCode + ", " + gameServerCode);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SkuData skuData = new SkuData(market, gameCode, gameServerCode);
				IAP.skuList(activity, skuData, new OnSkuListener() {

					@Override
					public void onSkuList(IAPResult result, List<IAPSku> skuList) {
						System.out.println("SkuList onSkuList : " + result.getResponse());
						System.out.println("SkuList message   : " + result.getMessage());
						// Each SKU goes out in its own OnSkuList call with the shared response and
						// message, so three SKUs give three calls; a failed or empty result sends
						// no callback.
						if (result.isSuccess()) {
							if (skuList != null && skuList.size() > 0) {
								for (int idx = 0; idx < skuList.size(); idx++) {
									String itemid = skuList.get(idx).getItemId();
									String dispamt = skuList.get(idx).getDispAmount();
									String amount = skuList.get(idx).getAmount();
									String cdcd = skuList.get(idx).getCurrencyCd();
									Log.e(logTag, "ZalvovanSIAP.SkuElementList" + " : " + itemid + ", " + dispamt + ", " + amount + ", " + cdcd);
									OnSkuList(result.getResponse(), result.getMessage(), itemid, dispamt, amount, cdcd);
								}
							}
						}
					}
				});
			}
		});
	}

	/**
	 * With no stored activity the runnable is dropped, and no native callback follows.
	 */
	private static void runOnUiThread(Runnable runnable) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(runnable);
	}
}

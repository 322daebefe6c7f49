/*
 * Runs one billing transaction against the proxy server, in either a purchase flow or a remain
 * flow. The purchase flow goes startPayFlow, requestRegist, registCallback, IAP.purchase,
 * purchaseListener, sendVerify, verifyCallback. The remain flow goes startRemainFlow,
 * processRemainTransactions, IAP.getRemainTransactions, sendVerify, verifyCallback. Both flows end
 * in verifyCallback. It keeps only purchases that match the prefix, consumes them on the UI thread
 * and reports through the caller's OnPayCallback. The activity, transaction data, prefix, callback
 * and flowType are instance state that the start methods must set before the async callbacks read
 * them. A static running flag lets only one remain flow run per process at a time.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.ConsumeData.Result;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransaction {

	public static PayTransaction newInstance() {
		return new PayTransaction();
	}

	private enum FlowType {
		Purchase, Remain,
	}

	/**
	 * The lock and the running flag are static, so the guard applies across all PayTransaction
	 * instances rather than per object.
	 */
	private static final Object lock = new Object();
	private static boolean running = false;

	private Activity activity;

	private TransactionData transactionData;

	private FlowType flowType;
	private OnPayCallback callback;

	private Network network = new Network();

	/**
	 * Holds the first digit that a transaction id, or its original id, must start with for the
	 * purchase to be consumed.
	 */
	private char prefix = '0';

	private OnPurchaseListener purchaseListener = new OnPurchaseListener() {

		@Override
		public void onPurchase(IAPResult result, Purchase purchaseData) {

			try {
				// A failed or empty purchase is passed to the caller with the IAP result's own
				// code, and no verify request is sent.
				if (!result.isSuccess() || purchaseData == null) {
					if (callback != null) {
						callback.onPay(result, result.getResponse(), null);
					}
					return;
				}

				Log.d("PayTransaction", "Server verify purchases data : " + purchaseData.toJSONString());

				// This must be set before sendVerify, because verifyCallback chooses its success
				// rule and its result handling from flowType.
				flowType = FlowType.Purchase;

				List<Purchase> dataList = new ArrayList<Purchase>();
				dataList.add(purchaseData);

				String data = toJsonArray(dataList);
				network.sendVerify(purchaseData.getApplicationId(), transactionData, data, verifyCallback);

			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE),
							IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
				}
			}
		}
	};

	private OnRegistCallback registCallback = new OnRegistCallback() {

		@Override
		public void onRegist(int resultCode, String data) {

			// Code 0 continues to the store purchase only if the parsed payload's own result is
			// also 0. Codes 300 to 309 are reported as RESPONSE_OK without starting a purchase.
			// Any other code is passed back unchanged with the regist-error message.
			if (resultCode == 0) {
				try {
					PurchaseData result = new PurchaseData(data);

					if (result.getResult() == 0) {
						IAP.purchase(result, purchaseListener);
					} else {
						if (callback != null) {
							callback.onPay(new IAPResult(IAPResponse.BILL_SERVER_ERROR),
									IAPResponse.BILL_SERVER_ERROR.getResponse(), null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE),
								IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
					}
				}
			}
			else if( (resultCode >= 300) && (resultCode <= 309)){
				if (callback != null) {
					callback.onPay(new IAPResult(IAPResponse.RESPONSE_OK.getResponse(), IAPResponse.RESPONSE_OK.getMessage()),
							IAPResponse.RESPONSE_OK.getResponse(), null);
				}
			}
			else {
				if (callback != null) {
					callback.onPay(new IAPResult(resultCode, IAPResponse.BILL_REGIST_ERROR.getMessage()), resultCode,
							null);
				}
			}
		}
	};
	
	private OnVerifyCallback verifyCallback = new OnVerifyCallback() {

		@Override
		public void onVerify(final int resultCode, String data) {

			// In a purchase, only code 0 counts as success. In a remain flow, every code except
			// -999 goes on to consumption, and the code is examined again later.
			if ((flowType == FlowType.Purchase && resultCode == 0)
					|| (flowType == FlowType.Remain && (resultCode != -999))) {

				try {
					final ConsumeData consumeData = new ConsumeData(false, data);

					List<Result> results = consumeData.getResults();

					// Maps each server result's transaction id to its original transaction id, so
					// that the filter below can test either one against the prefix.
					Map<Long, Long> mapResults = new HashMap<>();
					if (results != null && (results.size() > 0)) {
						for (Result result : results) {
							mapResults.put(result.transactionId, result.originalTransactionId);
						}
					}

					// Keep only purchases whose transaction id (or original id) starts with the prefix
					List<Purchase> conditionedPurchaseDataList = new ArrayList<Purchase>();
					for (Purchase purchaseData : consumeData.getConsumeData()) {

						long transactionId = purchaseData.getTransactionId();
						long originalTransactionId = mapResults.get(purchaseData.getTransactionId());

						// The filter compares the first character of each id's decimal text. For
						// example, with prefix '2', id 2001 passes because its text starts with
						// '2', while id 1001 passes only if its original id starts with '2'.
						if (Long.toString(transactionId).charAt(0) == prefix || Long.toString(originalTransactionId).charAt(0) == prefix) {
							Log.d("PayTransaction", "add consumeData - " + transactionId + "(" + originalTransactionId + ")");
							conditionedPurchaseDataList.add(purchaseData);
						}
					}

					// Replaces the list so that IAP.consumeItems sees only the filtered purchases.
					consumeData.setConsumeData(conditionedPurchaseDataList);

					if (consumeData.getConsumeData().size() > 0) {
						// Consumption is posted to the activity's UI thread, while the verify
						// callback itself may arrive on another thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								OnConsumeItemsListener consumeItemsListener = new OnConsumeItemsListener() {

									@Override
									public void onConsumeItems(IAPResult result) {
										if (callback != null) {
											callback.onPay(new IAPResult(IAPResponse.RESPONSE_OK), IAPResponse.RESPONSE_OK.getResponse(), null);
										}
									}
								};

								// In a remain flow, the success reported to the caller depends on
								// the verify code and on the first server result. The purchase
								// flow ignores the consume result and always reports RESPONSE_OK.
								if (flowType == FlowType.Remain) {
									consumeItemsListener = new OnConsumeItemsListener() {

										@Override
										public void onConsumeItems(IAPResult result) {

											if (callback == null) {
												return;
											}

											// If the verify code equals RESPONSE_OK, the first
											// per-item server result replaces it. Any other code
											// is reported as it is, with the verify-error message.
											int statusCode = resultCode;
											if (statusCode == IAPResponse.RESPONSE_OK.getResponse()) {
												List<Result> results = consumeData.getResults();

												if (results != null && (results.size() > 0)) {
													statusCode = results.get(0).result;
												}
											}

											if (statusCode == IAPResponse.RESPONSE_OK.getResponse()) {
												callback.onPay(new IAPResult(statusCode),
														IAPResponse.RESPONSE_OK.getResponse(), null);
											} else {
												callback.onPay(
														new IAPResult(statusCode, IAPResponse.BILL_VERIFY_ERROR
																.getMessage()), statusCode, null);
											}
										}
									};
								}

								IAP.consumeItems(consumeData, consumeItemsListener);
							}
						});
					} else {

						// When nothing passed the filter, a purchase reports the server's first
						// result code if there is one. A remain flow reports the generic
						// verify-error code.
						int resultStatusCode = IAPResponse.BILL_VERIFY_ERROR.getResponse();

						if (flowType == FlowType.Purchase) {
							List<Result> purchaseResults = consumeData.getResults();
							if (purchaseResults != null && purchaseResults.size() > 0) {
								resultStatusCode = purchaseResults.get(0).result;
							}
						}

						if (callback != null) {
							callback.onPay(new IAPResult(resultStatusCode, IAPResponse.BILL_VERIFY_ERROR.getMessage()),
									IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE),
								IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
					}
				}
			} else {
				if (callback != null) {
					callback.onPay(new IAPResult(resultCode, IAPResponse.BILL_VERIFY_ERROR.getMessage()),
							IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
				}
			}
		}
	};

	@Override
	public void finalize() {
		Log.d("PayTransaction", "calling finalize()");
	}

	/**
	 * When activity or transactionData is null, this reports PARAMETER_INVALIDATE and leaves all
	 * state unchanged. Otherwise it stores the state and starts the regist request.
	 */
	public void startPayFlow(Activity activity, TransactionData transactionData, char prefix, OnPayCallback callback) {

		if (activity == null || transactionData == null) {
			if (callback != null) {
				callback.onPay(new IAPResult(IAPResponse.PARAMETER_INVALIDATE),
						IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
			}
			return;
		}

		this.activity = activity;
		this.transactionData = transactionData;
		this.prefix = prefix;
		this.callback = callback;

		requestRegist();
	}

	public void startRemainFlow(Activity activity, TransactionData transactionData, char prefix, OnPayCallback callback) {

		if (activity == null || transactionData == null) {
			if (callback != null) {
				callback.onPay(new IAPResult(IAPResponse.PARAMETER_INVALIDATE),
						IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
			}
			return;
		}

		this.activity = activity;
		this.transactionData = transactionData;
		this.prefix = prefix;
		this.callback = callback;

		processRemainTransactions();
	}

	private void processRemainTransactions() {

		// compareAndSetRunning(false) claims the static flag. If another remain flow already holds
		// it, the call returns false and the caller gets INITIALIZE_FAIL.
		if (compareAndSetRunning(false) && isInitialized()) {

			IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {

				@Override
				public void onGetRemainTransactions(IAPResult result, List<Purchase> remains) {

					try {

						Log.d("PayTransaction", "onGetRemainTransactions: " + result.getResponse());
						Log.d("PayTransaction", "message: " + result.getMessage());

						// Releases the flag as soon as the remaining transactions arrive, before
						// verification, so a new remain flow can start while this one is still
						// verifying.
						compareAndSetRunning(true);

						if (result.isSuccess() && remains != null && remains.size() > 0) {

							RemainData remainData = new RemainData(activity, remains);

							List<Purchase> purchaseDataList = remainData.getRemainData();

							if (purchaseDataList != null && purchaseDataList.size() > 0) {

								String data = toJsonArray(purchaseDataList);
								
								flowType = FlowType.Remain;
								
								network.sendVerify(purchaseDataList.get(0).getApplicationId(), transactionData, data,
										verifyCallback);

								return;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					if (callback != null) {
						// This point is reached on an IAP failure, when there are no remains, when
						// the remain list is empty, or after an exception. The caller gets the IAP
						// result with "0" as its third argument.
						callback.onPay(result, result.getResponse(), "0");
					}
				}
			});

		} else {
			if (callback != null) {
				callback.onPay(new IAPResult(IAPResponse.INITIALIZE_FAIL),
						IAPResponse.INITIALIZE_FAIL.getResponse(), null);
			}
		}
	}

	private void requestRegist() {

		try {
			if (isInitialized() == false) {
				if (callback != null) {
					callback.onPay(new IAPResult(IAPResponse.INITIALIZE_FAIL),
							IAPResponse.INITIALIZE_FAIL.getResponse(), null);
				}
				return;
			}

			network.sendRegist(transactionData, registCallback);

		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE),
						IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
			}
		}
	}

	// Returns whether the running flag equalled expect; sets it on false, clears it on true
	private boolean compareAndSetRunning(boolean expect) {

		// Holding the lock makes the read and the toggle atomic. For example, expect false with
		// running false returns true and sets running to true. Expect false with running true
		// returns false and leaves it unchanged.
		synchronized (lock) {
			boolean result = running == expect;

			if (running == false && expect == false) {
				running = true;
			} else if (running == true && expect == true) {
				running = false;
			}

			return result;
		}
	}

	/**
	 * Each purchase's JSON text is parsed back into a JSONObject and added to the array. A
	 * purchase whose text fails to parse is left out, and the rest are kept.
	 */
	private String toJsonArray(List<Purchase> remains) {

		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < remains.size(); ++i) {
			try {
				JSONObject json = new JSONObject(remains.get(i).toJSONString());
				jsonArray.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray.toString();
	}

	private boolean isInitialized() {
		return true;
	}
}

/*
 * Runs a purchase started from a link. convertQueryToObject turns query values into a
 * TransactionData, and execute takes that object with the Activity, shows a blocking loading
 * dialog, settles any remaining purchases, then starts the purchase. A static flag shared by all
 * instances allows only one such purchase at a time: flagStartProgress claims it, and every
 * finishing path calls flagEndProgress before answering the OnSegmentCallback. If the pay step
 * reports a verify error, the remaining-purchase step runs again and can turn the answer into a
 * success.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PurchaseSegment extends BaseSegment implements ISegment {
    private static final String TAG = "PurchaseSegment";

    /**
     * Static so the one-at-a-time rule holds across every PurchaseSegment instance; read and
     * written only inside the two synchronized static methods, which share the class lock.
     */
    private static boolean mInProgress = false;
    private static ProgressDialog mLoading = null;

    private synchronized static boolean flagStartProgress(Activity activity) {
        boolean flagSuccess = false;
        // Returns false without touching the dialog when a purchase already holds the flag; the
        // flag is set before the dialog is built, so an exception while showing it is only printed
        // and the call still returns true.
        if (!mInProgress) {
            flagSuccess = mInProgress = true;

            try {
                Utility.setActivityBackgroundColor(activity, Color.LTGRAY);

                mLoading = new ProgressDialog(activity);
                mLoading.setTitle(null);
                mLoading.setMessage("Loading...");
                mLoading.setIndeterminate(true);
                // Not cancelable, so the user cannot dismiss the dialog; it closes only through
                // flagEndProgress.
                mLoading.setCancelable(false);
                mLoading.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flagSuccess;
    }

    private synchronized static void flagEndProgress() {
        // The flag is cleared even when no dialog is showing, so a new purchase may start
        // afterwards.
        mInProgress = false;
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        return super.getQueryParameters(uri);
    }

    /**
     * 여기에서 구매 진행을 위한 파라메터가 준비되어야 한다면 Map 에 추가 되어 있는 클라이언트 리다이 렉트
     * URI를 대충 보고 만들어두면 된다.
     * */
    @Override
    public Object convertQueryToObject(Map<String, String> queryParameter) {
        TransactionData data = null;
        Map<String, String> copy = new HashMap<>(queryParameter);

        // All five keys must be present and, below, non-empty, or null is returned; worldId is
        // optional.
        if (!copy.containsKey("storeType")
                || !copy.containsKey("gameCode")
                || !copy.containsKey("productCode")
                || !copy.containsKey("playerId")
                || !copy.containsKey("callbackUri")) return data;

        // Removing each known key from the copy leaves only the extra keys; gameCode, playerId and
        // callbackUri are checked here but not stored on the data.
        String storeType = copy.remove("storeType");
        String gameCode = copy.remove("gameCode");
        String productCode = copy.remove("productCode");
        String playerId = copy.remove("playerId");
        String callbackUri = copy.remove("callbackUri");
        String worldId = copy.remove("worldId");

        if (TextUtils.isEmpty(storeType) || TextUtils.isEmpty(gameCode)
                || TextUtils.isEmpty(productCode) || TextUtils.isEmpty(playerId)
                || TextUtils.isEmpty(callbackUri)) return data;

        data = new TransactionData(storeType);
        data.setItemId(productCode);
        data.setModeFlag("DL");

        if(!TextUtils.isEmpty(worldId)) data.setWorldId(worldId);
        // Leftover keys go out as one JSON string under "reserved"; for a query with the five
        // required keys plus worldId=1 and foo=bar, only foo=bar remains in the copy.
        if(copy.size() > 0) {
            data.addParam("reserved", Utility.mapToJsonString(copy));
        }

        return data;
    }

    @Override
    public void execute(Object objectParam, Object objectData, Map<String, String> queryParameter, final OnSegmentCallback callback) {
        // A null or non-TransactionData object is answered at once with INITIALIZE_FAIL, before
        // the progress flag is claimed, so no dialog appears.
        if (objectData == null || !(objectData instanceof TransactionData)) {
            if (callback != null) {
                callback.onSegment(new IAPResult(IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need TransactionData object."), null);
            }
            return;
        }

        // objectParam must be an Activity; the dialog and all three flow calls use it.
        final Activity activity = (Activity) objectParam;

        // A second execute while one is running gets INITIALIZE_FAIL and leaves the running
        // purchase alone.
        if (!flagStartProgress(activity)) {
            Log.d(TAG, "still in progress some purchase request.");
            if (callback != null) {
                callback.onSegment(new IAPResult(IAPResponse.INITIALIZE_FAIL.getResponse(), "still in progress some purchase request."), null);
            }
            return;
        }

        final TransactionData transactionData = (TransactionData) objectData;

        // 일반적으로 구매를 위한 PayTransaction instance 를 얻는다.
        final PayTransaction payTransaction = PayTransaction.newInstance();
        try {
            // 남아있는 구매 건을 먼저 처리한 뒤 구매를 진행한다.
            payTransaction.startRemainFlow(activity, transactionData, '6', new OnPayCallback() {
                @Override
                public void onPay(IAPResult result, int iapResultPurchaseCount, String purchaseItems) {
                    // The result of the first remaining-purchase pass is only logged; the purchase
                    // goes ahead whatever it says.
                    Log.d(TAG, "previous remain : " + result.getResponse() + ", " + result.getMessage());

                    // 이제 구매 처리를 진행하는 프로세스
                    payTransaction.startPayFlow(activity, transactionData, '6', new OnPayCallback() {
                        @Override
                        public void onPay(final IAPResult result, int iapResultPurchaseCount, String purchaseItems) {
                            // 빌링 서버로 무언가 실패한 경우에 확인을 시도한다.
                            if (iapResultPurchaseCount == IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                                payTransaction.startRemainFlow(activity, transactionData, '6', new OnPayCallback() {
                                    @Override
                                    public void onPay(IAPResult remainResult, int iapResultPurchaseCount, String purchaseItems) {
                                        // Progress ends before answering on this path too, so the
                                        // flag is freed however the recheck turns out.
                                        flagEndProgress();

                                        // 물론 에러 메시지에 따라 별도 처리를 해도 무방하지만 여기서는 남아있는 구매건이
                                        // 1개 이상 있는 경우 구매 성공으로 처리한다.
                                        try {
                                            // Success here needs a successful recheck and a
                                            // purchaseItems that parses to more than zero: "2"
                                            // passes remainResult on, while "0", an empty value or
                                            // non-numeric text falls through to the original pay
                                            // result.
                                            if (remainResult.isSuccess() && !TextUtils.isEmpty(purchaseItems)
                                                    && Integer.parseInt(purchaseItems) > 0) {
                                                if (callback != null) callback.onSegment(remainResult, null);
                                                return;
                                            }
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (callback != null) callback.onSegment(result, null);
                                    }
                                });
                            } else {
                                flagEndProgress();

                                //구매 상태 별로 처리해야 한다면 각 result 에 상태값에 따라서 분기 처리.
                                if (callback != null) callback.onSegment(result, null);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If starting the flows throws, the progress flag is released and EXCEPTION_OCCURE is
            // returned with no extras.
            e.printStackTrace();

            flagEndProgress();
            if (callback != null) {
                callback.onSegment(new IAPResult(IAPResponse.EXCEPTION_OCCURE), null);
            }
        }
    }

    public PayEnvironment getEnvironmentConfig(Context context) {
        // Builds a PayEnvironment for the given context from a Builder with no settings applied.
        PayEnvironment payEnv = new PayEnvironment.Builder().build(context);
        return payEnv;
    }
}

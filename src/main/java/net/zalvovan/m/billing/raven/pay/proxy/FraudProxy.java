/*
 * Runs the fraud check by reusing PayView: it rejects incomplete data, marks the data with mode
 * flag "FR", builds an environment whose front URL is the session's "fraudFrontUrl", and launches
 * PayView with remain flag '5'. The final result of PayView is forwarded to the OnFraudListener.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy {
    /**
     * Checks the same four fields that startSelfPay checks, plus null, so bad data is rejected
     * before it is mutated or launched.
     */
    private boolean isValidData(TransactionData data) {
        if (data == null || TextUtils.isEmpty(data.getGameCode()) ||
                TextUtils.isEmpty(data.getPlatformId()) ||
                TextUtils.isEmpty(data.getPlatformCode()) ||
                TextUtils.isEmpty(data.getStoreType())) {

            return false;
        }
        return true;
    }

    public static FraudProxy newInstance() {
        return new FraudProxy();
    }

    public void launchFraudView(final Activity activity, TransactionData data, final OnFraudListener fraudListener) {
        if (!isValidData(data)) {
            if (fraudListener != null) {
                fraudListener.onFraud(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
            }
            return;
        }
        // Mutates the caller's object in place, so the data still carries "FR" after this call.
        data.setModeFlag("FR");

        PayEnvironment environment = buildEnvironment(activity);

        // When fraudListener is null, both this result and a validation failure are dropped
        // silently.
        PayView.startSelfPay(activity, environment, data, '5', new OnPayCallback() {
            @Override
            public void onPay(IAPResult result, int responseCode, String info) {
                if (fraudListener != null) {
                    fraudListener.onFraud(result);
                }
            }
        });
    }

    private PayEnvironment buildEnvironment(Context context) {
        String frontUrl = SessionImpl.getInstance().getUrl("fraudFrontUrl");
        PayEnvironment environment = new PayEnvironment.Builder()
                .setFrontUrl(frontUrl)
                .build(context);

        return environment;
    }
}

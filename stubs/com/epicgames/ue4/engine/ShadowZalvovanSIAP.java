// Stand-in for the engine's native side of the bridge class ZalvovanSIAP: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.ZalvovanSIAP")
public class ShadowZalvovanSIAP {
    @Implementation
    protected static void OnAntiFraud(int response, String message) {
        Engine.callback("OnAntiFraud", response, message);
    }

    @Implementation
    protected static void OnConsumeItems(int response, String message, boolean isSuccess) {
        Engine.callback("OnConsumeItems", response, message, isSuccess);
    }

    @Implementation
    protected static void OnGetRemainTransactions(String verifyData) {
        Engine.callback("OnGetRemainTransactions", verifyData);
    }

    @Implementation
    protected static void OnPurchase(int response, int detailCode, String message, boolean isSuccess, String purchaseData) {
        Engine.callback("OnPurchase", response, detailCode, message, isSuccess, purchaseData);
    }

    @Implementation
    protected static void OnSkuList(int response, String message, String itemid, String dispamt, String amount, String cdcd) {
        Engine.callback("OnSkuList", response, message, itemid, dispamt, amount, cdcd);
    }
}

/*
 * Groups pending purchases for one store. The first purchase fixes the store type and application
 * ID, and only purchases from that store are kept in the list getRemainData returns.
 */
package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;

public class RemainData {
    private String storeType = "";
    private String applicationId = "";

    private List<Purchase> purchases = new ArrayList<>();

    public RemainData(Context context, List<Purchase> purchases) {
        loadPurchases(context, purchases);
    }

    private void loadPurchases(Context context, List<Purchase> purchases) {
        if (purchases != null && purchases.size() > 0) {
            this.storeType = purchases.get(0).getStoreType();
            this.applicationId = purchases.get(0).getApplicationId();

            // An empty or null store type falls back to "googleplay", and an empty or null
            // application ID falls back to the app's package name.
            if (this.storeType == null || this.storeType.length() <= 0) {
                this.storeType = "googleplay";
            }
            if (this.applicationId == null || this.applicationId.length() <= 0) {
                this.applicationId = context.getPackageName();
            }
            for (int i = 0; i < purchases.size(); i++) {
                // Matching ignores case, so with store types googleplay, GooglePlay and another
                // store, the first two are kept. A null or empty input list leaves both fields
                // empty and the list empty.
                if (purchases.get(i).getStoreType().equalsIgnoreCase(this.storeType)) {
                    this.purchases.add(purchases.get(i));
                }
            }
        }
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public List<Purchase> getRemainData() {
        return this.purchases;
    }

    public String getStoreType() {
        return this.storeType;
    }

}

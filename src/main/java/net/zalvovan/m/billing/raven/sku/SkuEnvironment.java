/*
 * Works out, once per process, the three SKU endpoint URLs used by the billing code. The host
 * comes from a meta-data value read through Utility.getMetaData. If that value is absent, the dev
 * and real zones take the server from the session's "iapSkuUrl" setting; any other zone sets the
 * error flag and leaves the URLs null. getInstance builds the single instance under a lock from
 * the first context it gets, and later calls return that instance unchanged.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

public class SkuEnvironment {
    private static final String TAG = "SkuManager";

    private static final String SKU_HOST_META_KEY = "net.zalvovan.m.billing.raven.sku.host";

    private static final String HOST_PROTOCOL = "https://";
    private static final String SKU_URL = "/product/product_list_select";
    private static final String SKU_PRIVATE_URL = "/product/product_list_custom";
    private static final String SKU_PRIVATE_IDS_URL = "/product/product_list_custom_ids";

    private static final Object lock = new Object();
    private static SkuEnvironment theInstance = null;

    private String mSkuURL = null;
    private String mSkuPrivateURL = null;
    private String mSkuPrivateIdsURL = null;
    /**
     * Static, so once set it stays set for the process; callers should check isError first,
     * because in that case every getter returns null.
     */
    private static boolean isError = false;

    private SkuEnvironment(Context context) {
        setHostInfo(context);
    }

    public boolean isError() {
        return isError;
    }

    public String getSkuListUrl() {
        return mSkuURL;
    }

    public String getSkuPrivateUrl() {
        return mSkuPrivateURL;
    }

    public String getSkuPrivateIdsUrl() {
        return mSkuPrivateIdsURL;
    }

    private void setHostInfo(Context context) {
        String SKU_HOST = Utility.getMetaData(context, SKU_HOST_META_KEY);
        // Built before the null check, so with no meta-data host this value is replaced for dev or
        // real and is unused otherwise.
        String skuServer = HOST_PROTOCOL + SKU_HOST;
        if (SKU_HOST == null) {
            String zone = IAP.getZone();
            // Zone match ignores case, so "DEV" and "Real" both resolve; a null zone would throw
            // here. Each zone's SKU server is the one its GMC2 constants name.
            if (zone.toLowerCase().equalsIgnoreCase("dev") || zone.equalsIgnoreCase("real")) {
                skuServer = SessionImpl.getInstance().getUrl("iapSkuUrl");
            } else {
                isError = true;
                Log.d(TAG, "SKU Environment Unknown Error : " + zone);
            }
        }

        if (!isError()) {
            mSkuURL = skuServer + SKU_URL;
            mSkuPrivateURL = skuServer + SKU_PRIVATE_URL;
            mSkuPrivateIdsURL = skuServer + SKU_PRIVATE_IDS_URL;
            Log.d(TAG, "SKU Environment : " + skuServer);
        }
    }

    public static SkuEnvironment getInstance(Context context) {
        synchronized (lock) {
            if (theInstance == null) {
                theInstance = new SkuEnvironment(context);
            }
        }

        return theInstance;
    }
}

/*
 * Obtains the device's OAID on a background thread and hands it to a listener as a string, or ""
 * when none is found. fetchOaidAsync builds a fetcher with a one-second timeout and calls
 * fetchOaid. On devices whose manufacturer is "huawei", fetchOaid asks the HMS AdvertisingIdClient
 * first and falls back to the MSA SDK; on all other devices it uses only the MSA SDK. The MSA path
 * passes the ID from the SDK callback to the waiting thread through a blocking queue, with the
 * wait bounded by the timeout. Any throwable ends in a null result rather than propagating.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class OaidFetcher {
    private static final String TAG = "com.zalvovan.util.a";
    private final Context context;
    private final long timeout;
    private final TimeUnit timeUnit;

    static class OaidInfo {
        private final String oaid;

        OaidInfo(String oaid) {
            this(oaid, null);
        }

        OaidInfo(String oaid, Boolean limitAdTracking) {
            this.oaid = oaid;
        }

        public String getOaid() {
            return oaid;
        }
    }

    /**
     * Fetches OAID on a different thread
     *
     * @param context  Context
     * @param listener OAID to pass to the consumer
     */
    static void fetchOaidAsync(final Context context, final OaidListener listener) {
        // Starts a new unpooled thread for every call, because fetchOaid can block for up to the
        // timeout. The listener is therefore invoked on this background thread, not on the
        // caller's thread.
        new Thread() {
            @Override
            public void run() {
                OaidInfo oaidInfo = new OaidFetcher(context).fetchOaid();
                String getOaid;
                // fetchOaid returns null both on failure and when no ID is found; either case
                // becomes "", so the listener never receives null.
                if (oaidInfo != null)
                    getOaid = oaidInfo.getOaid();
                else
                    getOaid = "";

                Log.d(TAG, "oaid: " + getOaid);
                listener.onReceived(getOaid);
            }
        }.start();
    }

    /**
     * Creates an OAID fetcher
     *
     * @param context Context
     */
    private OaidFetcher(Context context) {
        // Sets the default wait of one second for the MSA callback in fetchMsa.
        this(context, 1, TimeUnit.SECONDS);
    }

    /**
     * Creates an OAID fetcher
     *
     * @param context  Context
     * @param timeout  timeout period in timeUnit(seconds) time
     * @param timeUnit timeUnit for timeout
     */
    private OaidFetcher(Context context, long timeout, TimeUnit timeUnit) {
        this.context = context;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    /**
     * Fetches the current OAID
     * - Make sure to not call this on main thread, use fetchOaidAsync instead
     *
     * @return OaidInfo including oaid and limit tracking status flag
     */
    private OaidInfo fetchOaid() {
        OaidInfo oaidInfo = null;
        try {
            long time = System.currentTimeMillis();
            // equalsIgnoreCase means "HUAWEI" and "Huawei" both take this branch.
            if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                oaidInfo = fetchHuawei();

                // fetchHuawei returns null both when no ID is available and when it throws, so
                // either case falls through to the MSA SDK.
                if (oaidInfo == null) {
                    oaidInfo = fetchMsa();
                }
            } else {
                oaidInfo = fetchMsa();
            }

            Log.i(TAG, "Fetch " + (System.currentTimeMillis() - time) + " ms");
        } catch (Throwable e) {
            Log.e(TAG, "Fetch");
            e.printStackTrace();
            // Catching Throwable covers Errors as well as the InterruptedException from fetchMsa's
            // poll; all of them collapse to null, which fetchOaidAsync reports as "".
            return null;
        }

        return oaidInfo;
    }

    /**
     * Fetches OAID in Huawei device
     *
     * @return OAID if successful
     */
    private OaidInfo fetchHuawei() {
        Log.d(TAG, "fetchHuawei");

        try {
            // getAdvertisingIdInfo is called only after the service reports that an ID is
            // available; otherwise the method returns null.
            if (AdvertisingIdClient.isAdvertisingIdAvailable(context)) {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                return new OaidInfo(info.getId(), info.isLimitAdTrackingEnabled());
            }

            return null;
        } catch (Throwable e) {
            Log.e(TAG, "fetchHuawei");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches OAID using the SDK of Mobile Security Alliance
     *
     * @return OAID if successful
     */
    private OaidInfo fetchMsa() throws InterruptedException {
        Log.d(TAG, "fetchMsa");

        // The queue is unbounded, so offer in the callback never blocks, whichever thread runs it.
        // Meanwhile this thread waits on poll below.
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        JLibrary.InitEntry(context);
        int ret = MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupported, IdSupplier supplier) {
                // A null supplier offers nothing, so poll waits out the full timeout and then
                // returns null.
                if (supplier == null)
                    return;

                queue.offer(supplier.getOAID());
            }
        });

        // A non-zero result is only logged and the code still waits on the queue. For example,
        // 1008614 means the callback arrives later on another thread.
        if (ret != 0) {
            String errorMsg;
            switch (ret) {
                case 1008611:
                    errorMsg = "Unsupported manufacturer";
                    break;
                case 1008612:
                    errorMsg = "Unsupported device";
                    break;
                case 1008613:
                    errorMsg = "Error loading configuration file";
                    break;
                case 1008614:
                    errorMsg = "Callback will be executed in a different thread";
                    break;
                case 1008615:
                    errorMsg = "Reflection call error";
                    break;
                default:
                    errorMsg = String.valueOf(ret);
            }
            Log.w(TAG, errorMsg);
        }

        // Returns null if no value was offered within the timeout, which is one second by default.
        String oaid = queue.poll(timeout, timeUnit);

        // Both a null and an empty string count as no OAID and give a null result.
        return TextUtils.isEmpty(oaid) ? null : new OaidInfo(oaid);
    }

    public interface OaidListener {
        void onReceived(String oaid);
    }
}

package nmss.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The AdvertisingIdHandler requests the advertising id whenever it receives a message
 * and passes the result to the {@link AdvertisingIdCallback}
 */
class AdvertisingIdHandler extends Handler {

    /*
     * A context required by the
     * {@link com.google.android.gms.ads.identifier.AdvertisingIdClient}
     */
    Context context;

    /*
     * An optional callback
     */
    AdvertisingIdCallback callback;

    /**
     * Creates a new advertising Id handler
     *
     * @param looper The looper used by this handler
     * @param context The context used by this handler
     * @param callback an optional callback that should by used when an advertising id has been received
     */
    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback callback) {
        // The looper decides which thread handleMessage, and so the callback, runs on.
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Handles the advertising Id request
     *
     * @param msg The received message; its content is not used
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            // getAdvertisingIdInfo blocks and must not run on the main thread, so the looper
            // passed in should belong to a background thread. Every message triggers a fresh
            // lookup, and there is no caching between requests.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            // The lookup runs even without a callback; the result is then discarded.
            if (callback != null)
                callback.onReceived(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the callback still fires exactly once, with a null id and
            // limitAdTracking false, so callers must treat null as "unavailable" and not as
            // tracking being allowed.
            if (callback != null)
                callback.onReceived(null, false);
        }
    }

    /**
     * The AdvertisingIdCallback interface should be implemented if the advertising id should be used by the app.
     */
    public interface AdvertisingIdCallback {

        /**
         * The method is called when a new advertising id has been received.
         *
         * @param advertisingId The advertising id or null if no id is available
         * @param limitAdTracking true, if "limit ad tracking" is enabled
         */
        public void onReceived(String advertisingId, boolean limitAdTracking);
    }
}

/*
 * Looks up the device's advertising ID through Google Play services when the handler receives any
 * message, on the thread of the looper it was built with. The Play services call blocks, so the
 * looper passed in is expected to be a background one. The result goes to the callback. If the
 * lookup fails, the callback still runs, with an empty ID and false.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHandler extends Handler {
    Context context;
    AdvertisingIdCallback callback;

    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback callback) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        // adInfo stays null when any of the three caught exceptions occurs.
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch(IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        // With no callback the lookup is still made, and its result is dropped.
        if(callback != null) {
            // These defaults reach the callback when the lookup failed: an empty string rather
            // than null, and tracking not limited.
            String id = new String();
            boolean isLATE = false;

            if (adInfo != null) {
                id = adInfo.getId();
                isLATE = adInfo.isLimitAdTrackingEnabled();
            }

            callback.onReceived(id, isLATE);
        }
    }

    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId, boolean isLimitAdTrackingEnabled);
    }
}

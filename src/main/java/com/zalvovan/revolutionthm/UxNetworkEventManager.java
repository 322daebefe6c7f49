/*
 * Reports connectivity changes to native code through OnNetworkChanged. Init must receive an
 * Activity: it posts the creation of one UxNetworkEventListener to the UI thread and registers it
 * for the connectivity broadcast. Each broadcast becomes either a ConnectivityManager network type
 * or -1 when no usable connection exists.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UxNetworkEventManager
{
    /**
     * Keeps the context it was given, so onReceive can get the ConnectivityManager from it and
     * Unregister uses the same context that registered the receiver.
     */
    public static class UxNetworkEventListener extends BroadcastReceiver
    {
        private Context context = null;
        public UxNetworkEventListener(Context context)
        {
            this.context = context;
        }

        public void Register()
        {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, ifilter);
        }
        public void Unregister()
        {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // The broadcast's no-connectivity flag decides the case without asking the system.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                {
                    OnNetworkChanged(-1);
                }
                else
                {
                    ConnectivityManager connectivityManager = (ConnectivityManager)(this.context.getSystemService(Context.CONNECTIVITY_SERVICE));
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A null or unavailable active network also reports -1; otherwise the type is
                    // passed on, for example TYPE_MOBILE 0 or TYPE_WIFI 1.
                    if (networkInfo != null && networkInfo.isAvailable())
                    {
                        OnNetworkChanged(networkInfo.getType());
                    }
                    else
                    {
                        OnNetworkChanged(-1);
                    }
                }
            }
        }
    }
    public native static void OnNetworkChanged(int networkType);
    /**
     * Set only inside Init's runnable, so it stays null until the UI thread has run that runnable.
     */
    private static UxNetworkEventListener listener = null;
    public static void Init(final Context context)
    {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                listener = new UxNetworkEventListener(context);
                listener.Register();
            }
        });
    }
}

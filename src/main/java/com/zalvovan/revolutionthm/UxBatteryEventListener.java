/*
 * Listens for Android battery broadcasts and forwards the charge state to native code through
 * OnBatteryChanged. Init must receive an Activity: on its UI thread it builds the receiver, keeps
 * it in instance and registers it. Each broadcast updates the static ms_status and ms_ratio before
 * the native callback, so Java callers can also read the last values.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UxBatteryEventListener extends BroadcastReceiver
{
    public static float ms_ratio = 0.0f;
    public static int ms_status = 1;
    public native static void OnBatteryChanged(int isCharging, float ratio);
    private static UxBatteryEventListener instance = null;
    private Context context = null;
    public UxBatteryEventListener(Context context)
    {
        this.context = context;
    }
    public static void Init(final Context context)
    {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                instance = new UxBatteryEventListener(context);
                instance.Register();
            }
        });
    }

    public void Register()
    {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
        // at once and onReceive runs right away.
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
        if (action.equals(Intent.ACTION_BATTERY_CHANGED))
        {
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // The value is the BatteryManager status code, and 100 is used when the extra is
            // missing.
            ms_status = intent.getIntExtra("status", 100);
            // The integer division happens before the value is stored as a float, so the ratio is
            // a whole percent; for example, level 1 and scale 3 give 33.0. A scale of 0 throws
            // ArithmeticException.
            ms_ratio = level * 100 / scale;
            OnBatteryChanged(ms_status, ms_ratio);
        }
    }
}

/*
 * Lists the activity lifecycle calls a plug-in must handle; each has the parameters of the Android
 * Activity method of the same name.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The activity's lifecycle events, which {@link ActivityManager} passes on to every registered
 * plug-in, the last registered first.
 */
public interface ApplicationCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onDestroy();

    void onPause();

    /**
     * permissions and grantResults are parallel arrays, as Android delivers them.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onStop();
}

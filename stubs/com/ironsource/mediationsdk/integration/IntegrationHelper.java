// Stand-in for the IronSource SDK's integration check, which Maven Central does not serve: it logs
// that the integration was verified.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        // Only logs; nothing about the integration is checked.
        Log.i("IntegrationHelper", "Verifying Integration: " + activity.getPackageName());
    }
}

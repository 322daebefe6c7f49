/*
 * Makes every availability check of GoogleApiAvailability answer ConnectionResult.SUCCESS, so code
 * that checks for Play services before using them goes ahead on the host.
 */
package host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services installed and up to date, which Robolectric's package manager
 * lacks (it has no Google-signed services package).
 */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailability")
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}

// The host's part that Robolectric 4.18 lacks on SDK 35: PackageManager.getTargetSdkVersion gives
// the target SDK of an installed package (from its application info) instead of throwing.
package host;

import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager")
public class ShadowTargetSdkPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        // Reads the target SDK from the package's ApplicationInfo. A package that isn't installed
        // raises NameNotFoundException, as the method declares, instead of giving a value.
        return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion;
    }
}

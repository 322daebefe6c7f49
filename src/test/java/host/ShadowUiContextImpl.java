// The host's part that Robolectric 4.18 lacks on SDK 35: an activity's context is a visual
// context, so getDisplay() gives the device's display instead of throwing.
package host;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

@Implements(className = "android.app.ContextImpl")
public class ShadowUiContextImpl extends ShadowContextImpl {
    @Implementation
    protected Display getDisplay() {
        // This applies to every ContextImpl, the application's included, not just an activity's:
        // all of them get the default display.
        return ShadowDisplay.getDefaultDisplay();
    }
}

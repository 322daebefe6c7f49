// The device's part in starting activities, which Robolectric only records: each intent the app
// started is resolved through the manifest as the device resolves it (startActivity's
// MATCH_DEFAULT_ONLY) and delivered, the game's singleTask activity through its onNewIntent, any
// other to a new activity. An intent no activity takes is dropped, as the device refuses it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.TestSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class ActivityStarts {
    private ActivityStarts() {
    }

    /** Starts, in order, the activities the app asked for since the last call; gives the new ones. */
    public static List<Activity> run() {
        Application application = RuntimeEnvironment.getApplication();
        List<Activity> started = new ArrayList<>();
        Intent intent;
        // Each intent is taken off the recorded list as it is read, so one call handles each
        // intent once. Intents that the new activities start during setup are also handled in this
        // same call, because the loop only ends when the list is empty.
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            ResolveInfo resolved = application.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved == null) {
                continue;
            }
            ActivityInfo activity = resolved.activityInfo;
            // Only the game activity in singleTask mode reuses an instance: the existing one from
            // GameActivity.Get() gets the intent, and nothing is added to the returned list. Any
            // other activity, even singleTask, becomes a new instance.
            if (activity.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && activity.name.equals(GameActivity.class.getName())) {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(GameActivity.Get(), intent);
            } else {
                try {
                    // setup() takes the new activity through creation, start and resume before it
                    // is returned. A manifest class name that can't be loaded fails the test as an
                    // AssertionError.
                    started.add(Robolectric.buildActivity(Class.forName(activity.name).asSubclass(Activity.class), intent).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return started;
    }

    /** Runs the main looper and starts the activities asked for until the condition holds, for up to 30 s. */
    public static void until(BooleanSupplier condition) {
        // Each poll delivers the pending starts first, so an activity the condition depends on
        // exists before the condition is checked.
        TestSession.until(() -> {
            run();
            return condition.getAsBoolean();
        });
    }
}

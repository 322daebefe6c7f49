// Stand-in for the maker's security service (nmss.app.NmssSa), which no registry serves. A plain
// service: run() starts it for the given id, a cert value request is answered with the value given,
// it finds the app's package untampered, and it keeps the touch points the game sends it. The real
// service tells the game what it detects by calling the bridge's ZalvovanS.OnDetectNotify(code,
// detail) from its native side; detected() is that path.
package nmss.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NmssSa {
    private static final NmssSa instance = new NmssSa();

    /** The id the service was started with, or null before run(). */
    public volatile String runningId;

    /** Each touch point the game sent, as "x,y". */
    public final List<String> points = Collections.synchronizedList(new ArrayList<String>());

    private NmssSa() {
    }

    public static NmssSa getInstObj() {
        return instance;
    }

    public void run(String idc) {
        runningId = idc;
    }

    public String getCertValue(String certValue) {
        return certValue;
    }

    public void detectApkIntgError(boolean useNeoCryption, boolean useNmgp) {
        // The package is the one that was built: nothing to report.
    }

    public void GetPoint(float touchX, float touchY) {
        points.add(touchX + "," + touchY);
    }

    /** Reports a detection to the game, as the service does when it finds one. */
    public void detected(int code, String detail) throws ReflectiveOperationException {
        Class.forName("com.zalvovan.revolutionthm.ZalvovanS")
                .getMethod("OnDetectNotify", int.class, String.class)
                .invoke(null, code, detail);
    }
}

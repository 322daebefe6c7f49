/*
 * Sends a fixed UDP heartbeat packet at a steady interval while an activity of the app is in the
 * foreground. initialize parses the heartbeat_url setting as host,port,interval and starts the
 * first heartbeat. If that works, it registers for activity lifecycle callbacks and marks the
 * component running. Resume restarts sending with the stored host, port and interval, pause stops
 * it, and stop or destroy stop it only when no activity is resumed. startHeartbeat resolves the
 * host, rebuilds the socket and JSON payload through configureSocket, and schedules a Timer task
 * that passes them to HeartbeatSender.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

class HeartbeatComponent extends Component implements Application.ActivityLifecycleCallbacks {
    /**
     * Cancelled and set to null when sending stops; startHeartbeat then makes a new one, because a
     * cancelled Timer cannot schedule tasks.
     */
    private Timer heartbeatTimer = new Timer();

    /**
     * Last server host (as a resolved address string), port and period in milliseconds; resume
     * callbacks reuse them to restart sending.
     */
    private String serverHost;
    private int serverPort = -1;
    private long intervalMillis = 5000;

    private String userId;
    private String osName;
    private String deviceId;
    private String gameVersion;
    private String locale;

    private InetAddress serverAddress = null;
    private DatagramSocket datagramSocket;
    private DatagramPacket heartbeatPacket = null;
    /**
     * JSON array text sent as the packet body; rebuilt on each configureSocket call.
     */
    private String payloadJson = "[]";

    private CrashReportCore gmcConfig;

    /**
     * The activity currently resumed, or null after a pause; stop and destroy callbacks end
     * heartbeats only while it is null.
     */
    private Activity resumedActivity;

    /**
     * Throws when context is null or ConfigValidator rejects the config.
     */
    HeartbeatComponent(Context context, CrashReportCore config) throws Exception {
        if (context == null || ConfigValidator.validate(config) == false) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.gmcConfig = config;
    }

    private void registerLifecycleCallbacks() {
        // Lifecycle callbacks need API 14 or higher. An Activity context registers through its
        // Application, and any other context type registers nothing.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            if (context instanceof Activity) {
                ((Activity)context).getApplication().registerActivityLifecycleCallbacks(this);
            } else if (context instanceof Application) {
                ((Application)context).registerActivityLifecycleCallbacks(this);
            }
        }
    }

    @Override
    public void disable() {
        stopHeartbeat();
        running.set(false);
    }

    /**
     * The timer is null only after stopHeartbeat, so this holds while enabled and not yet stopped.
     */
    boolean isRunning(){
        return isEnabled() && heartbeatTimer != null;
    }

    /**
     * Does nothing and returns false unless running is set and isRunning holds, so calls made
     * before initialize sets running have no effect. Otherwise it cancels the timer and
     * disconnects and closes the socket.
     */
    private boolean stopHeartbeat() {
        if (!running.get() || !isRunning())
            return false;

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = null;
        if (datagramSocket != null) {
            if (datagramSocket.isConnected()) {
                datagramSocket.disconnect();
            }
            if (!datagramSocket.isClosed()) {
                datagramSocket.close();
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isEnabled())
            return;
        // NO OP
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isEnabled())
            return;
        // Stops only when no activity is resumed, so destroying one activity while another is in
        // front keeps sending.
        if (resumedActivity == null) {
            stopHeartbeat();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isEnabled())
            return;
        // Clearing resumedActivity first lets later stop or destroy callbacks see that nothing is
        // in the foreground.
        resumedActivity = null;
        stopHeartbeat();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isEnabled())
            return;
        resumedActivity = activity;
        // Restarts with the stored host, port and interval; startHeartbeat stops any running timer
        // before scheduling again.
        startHeartbeat(serverHost, serverPort, intervalMillis);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (!isEnabled())
            return;
        // NO OP
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isEnabled())
            return;
        // NO OP
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isEnabled())
            return;
        if (resumedActivity == null) {
            stopHeartbeat();
        }
    }

    @Override
    public void initialize() {
        try {
            // A second initialize on an already enabled component is treated as an error and
            // disables it.
            if (isEnabled()) {
                CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            String heartbeatUrl = gmcConfig.getConfigValue("heartbeat_url", "");

            // Expected format: host,port,interval
            String[] heartbeatValues = heartbeatUrl.split(",");
            // Fewer than three comma-separated values, or an interval of 0 or less, leaves the
            // component disabled. Example: host,9000,30000 sends to port 9000 every 30 seconds. A
            // port or interval that is not a number throws NumberFormatException, which the outer
            // catch handles.
            if (heartbeatValues.length > 2) {
                String heartbeatHost = heartbeatValues[0];
                int portNumber = Integer.parseInt(heartbeatValues[1]);
                long interval = Long.parseLong(heartbeatValues[2]);
                if (0 < interval) {
                    if (startHeartbeat(heartbeatHost, portNumber, interval)) {
                        // Callbacks are registered only after the first start succeeds. Running is
                        // then set so that stopHeartbeat can act.
                        registerLifecycleCallbacks();
                        running.set(true);
                        CrashLogger.info(HeartbeatComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: Is heartbeating : " + isRunning());
                        return;
                    }
                    CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Cannot start Heartbeat because of invalid data.");
                    disable();
                    return;
                }
            }
            CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Cannot start Heartbeat because that function OFF or invalid data from gmc2");

            disable();
        } catch (Exception e) {
            CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Returns false for an empty host or member id or a negative port. Otherwise it stores the
     * target and builds the JSON payload in this order: app key, android, member id, city code,
     * country code, app version. It then creates a socket not connected to the server and one
     * packet that is reused for every send.
     */
    private boolean configureSocket(String hostAddress, int port, long heartbeatInterval, String memberId) {
        try {
            if (TextUtils.isEmpty(hostAddress) || TextUtils.isEmpty(memberId) || port < 0)
                return false;

            this.serverHost = hostAddress;
            this.serverPort = port;
            this.intervalMillis = heartbeatInterval;
            this.userId = gmcConfig.getAppKey();
            this.osName = "android";
            this.deviceId = gmcConfig.getCountryCode();
            this.gameVersion = gmcConfig.getCityCode();
            this.locale = gmcConfig.getAppVersion();
            
            JSONArray heartbeatJsonArry = new JSONArray();
            heartbeatJsonArry.put(this.userId).put(this.osName).put(memberId).put(this.gameVersion).put(this.deviceId).put(this.locale);
            this.payloadJson = heartbeatJsonArry.toString();

            serverAddress = InetAddress.getByName(this.serverHost);

            datagramSocket = new DatagramSocket();

            // The packet bytes use the platform default charset.
            final byte[] packetBytes = payloadJson.toString().getBytes();
            heartbeatPacket = new DatagramPacket(packetBytes, packetBytes.length, serverAddress, this.serverPort);
        } catch (final UnknownHostException exception) {
            CrashLogger.error("Socket error occurred. Failed to create socket. Exception message : " + exception.getMessage());
            return false;
        } catch (final SocketException socketException) {
            CrashLogger.error("Socket error occurred. Failed to create socket. Exception message : " + socketException.getMessage());
            return false;
        }

        return true;
    }

    private boolean startHeartbeat(String hostAddress, int port, long heartbeatInterval) {
        try {
            // Only the first resolved address is used; configureSocket stores it into serverHost
            // again.
            this.serverHost = DeviceUtils.resolveIpAddresses(hostAddress)[0];
        } catch (UnknownHostException error) {
            CrashLogger.error("UnknownHostException occurred");
            return false;
        }

        if (isRunning()) {
            stopHeartbeat();
        }

        String memberId = gmcConfig.getUserId();

        if (configureSocket(serverHost, port, heartbeatInterval, memberId) == false) {
            return false;
        }

        // A new Timer is needed once stopHeartbeat has nulled the old one.
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
        }
        // The first send happens at once (delay 0), then every intervalMillis with fixed-delay
        // scheduling, so a late run pushes back the ones after it.
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HeartbeatSender.send(datagramSocket, heartbeatPacket, false);
            }
        }, 0, intervalMillis);

        return true;
    }
}

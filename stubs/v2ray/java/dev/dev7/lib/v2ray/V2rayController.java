// Stand-in for the VPN core library dev.dev7.lib.v2ray, which no registry serves: it keeps the
// connection state and reports it by the app's own broadcast; no VPN service, no native core.
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps one static connection state: startV2ray sets it to CONNECTED at once and stopV2ray to
 * DISCONNECTED, each sending a broadcast to the app's own package with the state, an hh:mm:ss
 * duration and zero speeds and traffic.
 */
public final class V2rayController {
    private static final String TAG = "V2rayController";

    private static int notificationIcon;
    private static String notificationName;
    private static V2rayConstants.CONNECTION_STATES state = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    private static long startedAt;

    private V2rayController() {}

    public static void init(Context context, int iconResId, String appName) {
        notificationIcon = iconResId;
        notificationName = appName;
    }

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return state;
    }

    public static void startV2ray(Context context, String remark, String config, ArrayList<String> blockedApplications) {
        Log.i(TAG, "start " + remark + " (" + notificationName + ") config " + config
                + " excluded " + blockedApplications);
        startedAt = SystemClock.elapsedRealtime();
        changeState(context, V2rayConstants.CONNECTION_STATES.CONNECTED);
    }

    public static void stopV2ray(Context context) {
        Log.i(TAG, "stop");
        changeState(context, V2rayConstants.CONNECTION_STATES.DISCONNECTED);
    }

    private static void changeState(Context context, V2rayConstants.CONNECTION_STATES newState) {
        state = newState;
        long seconds = newState == V2rayConstants.CONNECTION_STATES.CONNECTED
                ? (SystemClock.elapsedRealtime() - startedAt) / 1000 : 0;
        // No traffic flows through the stand-in, so speeds and traffic stay at zero.
        Intent intent = new Intent("V2RAY_SERVICE_STATICS_INTENT")
                .setPackage(context.getPackageName())
                .putExtra("CONNECTION_STATE_EXTRA", newState)
                .putExtra("SERVICE_DURATION_EXTRA", String.format(Locale.US, "%02d:%02d:%02d",
                        seconds / 3600, seconds / 60 % 60, seconds % 60))
                .putExtra("UPLOAD_SPEED_EXTRA", "0 B/s")
                .putExtra("DOWNLOAD_SPEED_EXTRA", "0 B/s")
                .putExtra("UPLOADED_TRAFFIC_EXTRA", "0 B")
                .putExtra("DOWNLOADED_TRAFFIC_EXTRA", "0 B");
        context.sendBroadcast(intent);
    }
}

/*
 * Robolectric tests of connecting and disconnecting from the main screen, reading
 * V2rayController's start and stop log lines to see which config and exclusion list each start
 * received. setUp stops any tunnel and stores two exclusion entries, one true and one false, so
 * each start line should list only the true one. The cases are the connect button with and without
 * a stored server, a notification permission first refused and then granted, a statistics
 * broadcast updating the counters, and a server picked while connected replacing the running one
 * after a delay.
 */
package app.alnovio.alnovio_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The connection state is read through static V2rayController calls and outlives a single
        // test, so a tunnel left connected would break the DISCONNECTED checks.
        V2rayController.stopV2ray(app);
        // Only keys set to true should appear in a start line's excluded list; the false entry
        // checks that such keys are left out.
        app.getSharedPreferences("vpn_exclusions", Context.MODE_PRIVATE).edit()
                .putBoolean("com.example.bypass", true)
                .putBoolean("com.example.tunnelled", false).commit();
    }

    /**
     * Scans the V2rayController log from newest to oldest and returns the latest line starting
     * with "start ", or null when there is none.
     */
    private static String lastStart() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("V2rayController");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("start ")) {
                return logs.get(i).msg;
            }
        }
        return null;
    }

    @Test
    public void connectButtonStartsAndStopsVpnWithExcludedApps() {
        // With the permission granted up front, the click goes straight to starting the tunnel
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = TestApp.launchMain();
        activity.findViewById(R.id.btn_connection).performClick();
        // Without a stored server, the click shows a toast and starts nothing.
        assertEquals(activity.getString(R.string.toast_select_server_first), ShadowToast.getTextOfLatestToast());
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());

        TestApp.chooseServer();
        // Relaunched so that the new activity reads the server stored by chooseServer.
        activity = TestApp.launchMain();
        activity.findViewById(R.id.btn_connection).performClick();
        // Runs queued main-thread work so the screen shows the new state before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        assertEquals(activity.getString(R.string.state_connected), TestApp.text(activity, R.id.btn_connection));
        // The first argument is the failure message, so a mismatch prints the actual start line.
        // Only com.example.bypass, the true entry, may be in the excluded list.
        assertTrue(lastStart(), lastStart().startsWith("start Germany ")
                && lastStart().endsWith("#Germany excluded [com.example.bypass]"));

        // A second click on the same button disconnects.
        activity.findViewById(R.id.btn_connection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        assertEquals(activity.getString(R.string.state_disconnected), TestApp.text(activity, R.id.btn_connection));
        // The traffic counters go back to zero after a disconnect.
        assertEquals(activity.getString(R.string.connection_traffic_prefix) + " 0 B | 0 B",
                TestApp.text(activity, R.id.connection_traffic));
    }

    @Test
    public void refusedPermissionShowsMessageAndSettingsDialog() {
        TestApp.chooseServer();
        MainActivity activity = TestApp.launchMain();
        // Without a grant, the click asks for POST_NOTIFICATIONS with request code 123 instead of
        // connecting.
        activity.findViewById(R.id.btn_connection).performClick();
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission request

        // Delivers the denial straight to the activity's permission callback, using the same
        // request code 123.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.notification_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        // After a denial, the screen shows a dialog whose positive button leads to the app's
        // settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent opens the app's own details page through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.alnovio.alnovio_vpn", settings.getDataString());

        // A later grant with code 123 connects without another click.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void statisticsBroadcastUpdatesCounters() {
        MainActivity activity = TestApp.launchMain();
        // The action and extra names are the ones the screen's receiver reads, as the label checks
        // below prove; setPackage limits delivery to this app.
        activity.sendBroadcast(new Intent("V2RAY_SERVICE_STATICS_INTENT").setPackage(activity.getPackageName())
                .putExtra("CONNECTION_STATE_EXTRA", V2rayConstants.CONNECTION_STATES.CONNECTING)
                .putExtra("SERVICE_DURATION_EXTRA", "00:01:05")
                .putExtra("UPLOAD_SPEED_EXTRA", "1 KB/s")
                .putExtra("DOWNLOAD_SPEED_EXTRA", "2 KB/s")
                .putExtra("UPLOADED_TRAFFIC_EXTRA", "3 MB")
                .putExtra("DOWNLOADED_TRAFFIC_EXTRA", "4 MB"));
        // The broadcast is delivered on the main looper, so the looper is idled before the labels
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.connection_time_prefix) + " 00:01:05", TestApp.text(activity, R.id.connection_duration));
        assertEquals(activity.getString(R.string.connection_speed_prefix) + " 1 KB/s | 2 KB/s", TestApp.text(activity, R.id.connection_speed));
        assertEquals(activity.getString(R.string.connection_traffic_prefix) + " 3 MB | 4 MB", TestApp.text(activity, R.id.connection_traffic));
        // A CONNECTING state in the broadcast appears on the connect button.
        assertEquals(activity.getString(R.string.state_connecting), TestApp.text(activity, R.id.btn_connection));
    }

    @Test
    public void serverChosenWhileConnectedIsStartedASecondLater() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestApp.chooseServer();
        MainActivity activity = TestApp.launchMain();
        // With the permission granted and Germany stored, this click connects.
        activity.findViewById(R.id.btn_connection).performClick();
        activity.findViewById(R.id.btn_select_server).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Delivers a selection in the form ServerListActivity returns it, with the link and
        // country under its extra keys.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(ServerListActivity.EXTRA_SELECTED_SERVER_URL, "vless://id@localhost:18081?type=tcp#Japan")
                .putExtra(ServerListActivity.EXTRA_SELECTED_SERVER_COUNTRY, "Japan"));
        // Picking a server while connected stops the running tunnel first.
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());

        // idleFor moves the looper clock forward one second, which runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        // The new start uses Japan's link and keeps the same exclusion list.
        assertTrue(lastStart(), lastStart().startsWith("start Japan ")
                && lastStart().endsWith("#Japan excluded [com.example.bypass]"));
    }
}

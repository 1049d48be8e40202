/*
 * Robolectric tests of the app-exclusion screen, reached as a user reaches it: by launching the
 * main screen and invoking its drawer item. Before each test, any running tunnel is stopped and
 * four packages are installed, two of them flagged FLAG_SYSTEM, so every test starts from a known
 * package set and connection state. One test checks which apps are listed and in what order. The
 * other toggles a row, saves, and checks the stored exclusion, the toast, the save button, and
 * that a connected tunnel is stopped and started again with the new exclusion list.
 */
package app.alnovio.alnovio_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBlockerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        // V2rayController's state is read through static calls, so a tunnel left running by an
        // earlier test would change what save does here.
        V2rayController.stopV2ray(app);
        install("com.example.zeta", "zeta", 0);
        install("com.example.alpha", "Alpha", 0);
        install("com.android.chrome", "Chrome", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Adds a package through the package manager shadow; flags decides whether it counts as a
     * system app, and label is the text the list shows.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Opens the screen from the main screen's drawer item. */
    private static Activity openFromDrawer() {
        MainActivity main = TestApp.launchMain();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_app_blocker, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppBlockerActivity.class, intent).setup().get();
    }

    @Test
    public void listsUserAppsAndChromeSortedByLabel() {
        RecyclerView list = TestApp.rows(openFromDrawer(), R.id.appsRecyclerView);
        List<String> labels = new ArrayList<>();
        // Rows exist as child views only after TestApp.rows lays the list out; each child's
        // appName text is read in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString());
        }
        assertEquals(List.of("Alpha", "Chrome", "zeta"), labels);
    }

    @Test
    public void saveStoresTogglesAndRestartsConnectedVpn() {
        TestApp.chooseServer();
        // Starts the tunnel directly, skipping the main screen's connect button and notification
        // permission, so the test depends only on the save path.
        V2rayController.startV2ray(app, "Germany", "vless://id@localhost:18080?type=tcp#Germany", new ArrayList<>());
        Activity activity = openFromDrawer();
        View save = activity.findViewById(R.id.saveButton);
        // Save stays disabled until a toggle changes.
        assertFalse(save.isEnabled());

        // Row 0 is Alpha, first by label, so this toggle sets the com.example.alpha key.
        TestApp.rows(activity, R.id.appsRecyclerView).getChildAt(0).performClick();
        assertTrue(save.isEnabled());
        save.performClick();

        SharedPreferences exclusions = app.getSharedPreferences("vpn_exclusions", Context.MODE_PRIVATE);
        assertTrue(exclusions.getBoolean("com.example.alpha", false));
        assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(save.isEnabled());
        // A connected tunnel is restarted rather than left stopped, so the state is still
        // CONNECTED after saving.
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("V2rayController");
        // The newest two V2rayController log entries must be "stop" followed by a start line that
        // ends with the new exclusion list.
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("#Germany excluded [com.example.alpha]"));
        assertEquals("stop", logs.get(logs.size() - 2).msg);

        // Unchecking the last excluded app restarts the VPN too, so that app is tunnelled again.
        TestApp.rows(activity, R.id.appsRecyclerView).getChildAt(0).performClick();
        save.performClick();
        // With a default of true, this passes only if false was actually stored, not if the key
        // was removed.
        assertFalse(exclusions.getBoolean("com.example.alpha", true));
        logs = ShadowLog.getLogsForTag("V2rayController");
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("#Germany excluded []"));
        assertEquals("stop", logs.get(logs.size() - 2).msg);
    }
}

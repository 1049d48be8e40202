/*
 * Robolectric checks of the main screen's first state, and of a connect click with analytics
 * present. The first test launches through the launcher intent twice, before and after a server is
 * stored in "conf", so the second launch must show the stored country. The second test checks that
 * the click logs nothing under the Firebase tag.
 */
package app.alnovio.alnovio_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensMainScreen() {
        MainActivity activity = TestApp.launchMain();

        // A fresh launch should show the not-selected label, the disconnected button text and a
        // zero duration.
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.nav_view));
        assertEquals(activity.getString(R.string.server_not_selected), TestApp.text(activity, R.id.connection_mode));
        assertEquals(activity.getString(R.string.state_disconnected), TestApp.text(activity, R.id.btn_connection));
        assertEquals(activity.getString(R.string.connection_time_prefix) + " 00:00:00",
                TestApp.text(activity, R.id.connection_duration));

        // The choice is written straight into preferences, and only the newly launched activity is
        // expected to show it.
        TestApp.chooseServer();
        activity = TestApp.launchMain();
        assertEquals(activity.getString(R.string.selected_server_prefix) + " Germany",
                TestApp.text(activity, R.id.connection_mode));
    }

    @Test
    public void analyticsEventsAreLoggedWithoutErrors() {
        MainActivity activity = TestApp.launchMain();
        // No server is stored, so this click takes the connect button's no-server path.
        activity.findViewById(R.id.btn_connection).performClick();

        assertNotNull(FirebaseAnalytics.getInstance(activity));
        // Passes only if nothing at all was logged under the Firebase tag.
        assertEquals(List.of(), ShadowLog.getLogsForTag("Firebase"));
    }
}

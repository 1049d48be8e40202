/*
 * Robolectric tests of the main screen's navigation drawer. Each item is triggered through the
 * menu, and the intent it starts is either checked directly or used to build the activity it
 * targets. Document items are checked by building DocumentActivity from their intent and comparing
 * what its WebView loaded with the asset file on disk. The home item is checked by whether the
 * open drawer closes.
 */
package app.alnovio.alnovio_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Each call takes the next started intent, so it has to follow its own selection before the
     * next one is made.
     */
    private static Intent select(MainActivity main, int itemId) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads the data of the WebView's last loadData call, so only documents loaded that way are
     * seen.
     */
    private static String shownDocument(Intent intent) {
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadData().data;
    }

    @Test
    public void documentItemsShowTheirFiles() throws Exception {
        MainActivity main = TestApp.launchMain();
        // Map.of has no fixed iteration order; that is fine because each item is checked on its
        // own against the same main screen.
        Map<Integer, String> files = Map.of(
                R.id.nav_privacy_policy, "privacy_policy.html",
                R.id.nav_terms, "terms_of_service.html",
                R.id.nav_dmca, "dmca_policy.html",
                R.id.nav_acceptable_use, "acceptable_use.html");
        for (Map.Entry<Integer, String> item : files.entrySet()) {
            // The relative path resolves against the test's working directory. The shown page must
            // equal the file exactly once decoded as UTF-8.
            String expected = new String(Files.readAllBytes(Path.of("src/main/assets/documents", item.getValue())),
                    StandardCharsets.UTF_8);
            assertEquals(expected, shownDocument(select(main, item.getKey())));
        }
    }

    @Test
    public void unknownDocumentTitleShowsNotFound() {
        // An intent built without the drawer, carrying a title the screen does not know, should
        // load a page containing the not-found text.
        Intent intent = new Intent().putExtra(DocumentActivity.EXTRA_DOCUMENT_TYPE, "Cookie Policy");
        assertTrue(shownDocument(intent).contains("Document not found"));
    }

    @Test
    public void channelItemOpensItsLinkAndHomeClosesDrawer() {
        MainActivity main = TestApp.launchMain();
        Intent view = select(main, R.id.nav_telegram);
        // The channel item should open its link with ACTION_VIEW, through whatever app handles the
        // link.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/examplechannel", view.getDataString());

        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawerLayout.openDrawer(Gravity.START, false);
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
        select(main, R.id.nav_home);
        // Twenty steps of 50 ms move the looper clock one second in total, time for the close
        // slide to finish.
        for (int frame = 0; frame < 20; frame++) { // the slide runs frame by frame as the layout is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
    }
}

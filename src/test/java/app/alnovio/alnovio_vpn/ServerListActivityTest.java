/*
 * Robolectric tests of ServerListActivity against a local HTTP server that TestApp.serve starts on
 * the list setting's port, with each case choosing its responses. The activity works on background
 * threads, so the tests wait with TestApp.waitFor, which runs the main looper until the posted UI
 * updates have landed. The cases are a full pick that returns to the main screen, the distinct
 * toast for each list failure, and a row whose flag cannot be loaded and whose link names no port.
 */
package app.alnovio.alnovio_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    /**
     * Resolved against the working directory; holds the list JSON and the flag images served in
     * the first test.
     */
    private static final Path STUB = Path.of("stubs/server-list");

    /**
     * A 200 response in the {status, body} shape that TestApp.serve reads.
     */
    private static Object[] ok(String body) {
        return new Object[]{200, body.getBytes(StandardCharsets.UTF_8)};
    }

    private static RecyclerView rows(Activity list) {
        return TestApp.rows(list, R.id.recyclerViewServers);
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Null when the flag view has no drawable or its drawable holds no bitmap, which is how a row
     * without a flag looks.
     */
    private static Bitmap flag(RecyclerView list, int row) {
        BitmapDrawable flag = (BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.imageViewFlag)).getDrawable();
        return flag == null ? null : flag.getBitmap();
    }

    @Test
    public void chosenServerComesBackToMainScreen() throws Exception {
        // Any path not in this map gets a 404 from TestApp.serve.
        HttpServer server = TestApp.serve(Map.of(
                "/servers.json", new Object[]{200, Files.readAllBytes(STUB.resolve("servers.json"))},
                "/flags/de.png", new Object[]{200, Files.readAllBytes(STUB.resolve("flags/de.png"))},
                "/flags/nl.png", new Object[]{200, Files.readAllBytes(STUB.resolve("flags/nl.png"))},
                "/flags/jp.png", new Object[]{200, Files.readAllBytes(STUB.resolve("flags/jp.png"))}));
        try {
            MainActivity main = TestApp.launchMain();
            // The list is opened the way the main screen opens it, so the result can be sent back
            // through the same request.
            main.findViewById(R.id.btn_select_server).performClick();
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity list = Robolectric.buildActivity(ServerListActivity.class, request).setup().get();

            // Waits for all three rows and for rows 0 and 2 to show a finished ping in
            // milliseconds rather than the placeholder.
            TestApp.waitFor(() -> rows(list).getChildCount() == 3
                    && rowText(rows(list), 2, R.id.textViewServerPing).endsWith(" ms")
                    && rowText(rows(list), 0, R.id.textViewServerPing).endsWith(" ms"));
            RecyclerView rows = rows(list);
            // The success path hides the progress bar when it posts the rows.
            assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
            // Rows follow the order of the served JSON array, with Germany first and Japan third.
            assertEquals("Germany", rowText(rows, 0, R.id.textViewServerCountry));
            assertEquals("Japan", rowText(rows, 2, R.id.textViewServerCountry));
            // Flags load on their own threads, so row 1's bitmap needs its own wait before the
            // click.
            TestApp.waitFor(() -> flag(rows(list), 1) != null);

            rows.getChildAt(1).performClick();
            assertTrue(list.isFinishing());
            // Robolectric does not deliver the result by itself; this hands the list's result code
            // and intent to the main screen for the same request.
            shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

            assertEquals(main.getString(R.string.selected_server_prefix) + " Netherlands",
                    TestApp.text(main, R.id.connection_mode));
            assertEquals("Netherlands", main.getSelectedServerName());
            // The link must come from the tapped row's entry, with the local host and port in it.
            assertTrue(main.getSelectedServerUrl().contains("@localhost:18080?"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachListFailureShowsItsOwnMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Keys are the expected toasts. A 503 with an empty body fails the status check, a single
        // space is a blank body, one JSON object is not an array, and [] is an empty list.
        Map<String, Object[]> cases = Map.of(
                context.getString(R.string.error_loading_servers_code, 503), new Object[]{503, new byte[0]},
                context.getString(R.string.error_server_response), ok(" "),
                context.getString(R.string.error_parsing_response), ok("{\"country\": \"Germany\"}"),
                context.getString(R.string.server_list_empty), ok("[]"));
        for (Map.Entry<String, Object[]> entry : cases.entrySet()) {
            // A new server for each case, stopped before the next, because every case binds the
            // same port.
            HttpServer server = TestApp.serve(Map.of("/servers.json", entry.getValue()));
            try {
                assertToast(entry.getKey());
            } finally {
                server.stop(0);
            }
        }
        // Every server is stopped by now, so the connection fails and the IOException path shows
        // the generic load error.
        assertToast(context.getString(R.string.error_loading_servers));
    }

    private static void assertToast(String message) {
        // Clears earlier toasts so the wait below can end only on this activity's toast.
        ShadowToast.reset();
        Activity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
        // A failed load keeps the screen open.
        assertFalse(list.isFinishing());
    }

    @Test
    public void rowWithoutFlagOrPortShowsNoFlagAndPingError() throws Exception {
        // The link has no port and the flag path is not one of the served ones, so both per-row
        // steps fail.
        HttpServer server = TestApp.serve(Map.of("/servers.json",
                ok("[{\"country\": \"Chile\", \"url\": \"vless://id@localhost?type=tcp\", \"flag\": \"http://localhost:18080/none.png\"}]")));
        try {
            Activity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
            String pingError = list.getString(R.string.ping_error);
            TestApp.waitFor(() -> rows(list).getChildCount() == 1
                    && rowText(rows(list), 0, R.id.textViewServerPing).equals(pingError));
            // A row with no flag has no bitmap in its flag view.
            assertNull(flag(rows(list), 0));
        } finally {
            server.stop(0);
        }
    }
}

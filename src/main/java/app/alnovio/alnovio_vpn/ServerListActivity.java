/*
 * Fetches a JSON array of servers on a background thread, turns each entry into a ServerInfo, and
 * hands the list to the RecyclerView adapter in a single main-thread step. It then starts one
 * thread per server, which loads that server's flag image and times a TCP connect to its host and
 * port. Each way the list fetch can fail ends in a long toast with its own message and hides the
 * progress bar. A tapped row sets RESULT_OK with the server's link and country under the two extra
 * keys, then finishes.
 */
package app.alnovio.alnovio_vpn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the server list from the list server named by the server_list_url setting, shows a row per
 * server with its flag and ping, and returns the tapped server to MainActivity.
 */
public class ServerListActivity extends AppCompatActivity {
    /**
     * Keys under which the tapped row's link and country are put into the result intent.
     */
    public static final String EXTRA_SELECTED_SERVER_URL = "app.alnovio.alnovio_vpn.SELECTED_SERVER_URL";
    public static final String EXTRA_SELECTED_SERVER_COUNTRY = "app.alnovio.alnovio_vpn.SELECTED_SERVER_COUNTRY";
    /**
     * One limit in milliseconds for the list and flag HTTP connect and read timeouts and for the
     * ping's TCP connect, so a host that does not answer is dropped after about 3 s per step.
     */
    private static final int TIMEOUT_MS = 3000;

    /**
     * Rows backing the adapter. It is changed only on the main thread, where addAll fills it and
     * the per-row results are written into its ServerInfo objects.
     */
    private final List<ServerInfo> serverList = new ArrayList<>();
    private ServerListAdapter adapter;
    private ProgressBar progressBar;

    /**
     * The same objects are held by the loader thread, their per-row thread and the adapter. flag
     * and ping are written only inside runOnUiThread, so every read and write of them happens on
     * the main thread.
     */
    public static class ServerInfo {
        String country;
        String url;
        String flagUrl;
        /**
         * Null until loaded, and stays null when loadFlag gives nothing.
         */
        Bitmap flag;
        /** Null while the ping runs, then the text to show. */
        String ping;

        public ServerInfo(String country, String url, String flagUrl) {
            this.country = country;
            this.url = url;
            this.flagUrl = flagUrl;
        }
    }

    public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView flag;
            TextView country;
            TextView ping;

            public ViewHolder(View view) {
                super(view);
                flag = view.findViewById(R.id.imageViewFlag);
                country = view.findViewById(R.id.textViewServerCountry);
                ping = view.findViewById(R.id.textViewServerPing);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_server, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ServerInfo server = serverList.get(position);
            holder.country.setText(server.country);
            holder.flag.setImageBitmap(server.flag);
            holder.ping.setText(server.ping != null ? server.ping : getString(R.string.pinging));
            // The listener captures the bound ServerInfo, so the tap returns that server's link
            // and country.
            holder.itemView.setOnClickListener(v -> {
                Intent result = new Intent();
                result.putExtra(EXTRA_SELECTED_SERVER_URL, server.url);
                result.putExtra(EXTRA_SELECTED_SERVER_COUNTRY, server.country);
                // setResult comes before finish so the result is delivered with the closing
                // activity.
                setResult(RESULT_OK, result);
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return serverList.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.select_server);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow only finishes, with no result set, so the caller gets the default cancelled
        // result.
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recyclerViewServers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ServerListAdapter();
        recyclerView.setAdapter(adapter);

        progressBar = findViewById(R.id.progressBar);
        // Stays visible until loadServers either posts the rows or calls showError; the per-row
        // threads never touch it.
        progressBar.setVisibility(View.VISIBLE);
        String listUrl = getString(R.string.server_list_url);
        // Android does not allow network calls on the main thread, so the fetch runs on a plain
        // thread. The setting is read here, on the main thread, and passed in.
        new Thread(() -> loadServers(listUrl)).start();
    }

    /** Runs on a background thread; every outcome reaches the UI through runOnUiThread. */
    private void loadServers(String listUrl) {
        List<ServerInfo> servers = new ArrayList<>();
        try {
            // A malformed setting makes open throw MalformedURLException, which is an IOException,
            // so it also ends in the generic load error.
            HttpURLConnection connection = open(listUrl);
            try {
                int code = connection.getResponseCode();
                // Any status other than 200, for example 503, shows the message formatted with
                // that code and never reads the body.
                if (code != HttpURLConnection.HTTP_OK) {
                    showError(getString(R.string.error_loading_servers_code, code));
                    return;
                }
                String body = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
                // A blank body, for example a single space, gets its own message instead of
                // reaching the JSON parse error.
                if (body.trim().isEmpty()) {
                    showError(getString(R.string.error_server_response));
                    return;
                }
                // A body that is valid JSON but not an array, such as one object, makes this throw
                // JSONException. So does an entry without country or url, and that drops the whole
                // list, not just the one entry.
                JSONArray array = new JSONArray(body);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    servers.add(new ServerInfo(item.getString("country"), item.getString("url"),
                            item.optString("flag", null)));
                }
            } finally {
                // Runs on the early returns and on exceptions too, so the connection is released
                // on every path.
                connection.disconnect();
            }
        } catch (JSONException e) {
            showError(getString(R.string.error_parsing_response));
            return;
        } catch (IOException e) {
            Log.e("ServerList", "Failed to load the server list", e);
            showError(getString(R.string.error_loading_servers));
            return;
        }
        // An empty array parses without error but leaves nothing to show, so it is reported as its
        // own case.
        if (servers.isEmpty()) {
            showError(getString(R.string.server_list_empty));
            return;
        }
        // This is posted before any per-row thread starts, and the main thread runs posts in
        // order. So serverList already holds every row when any notifyItemChanged(position) below
        // arrives.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            serverList.addAll(servers);
            adapter.notifyDataSetChanged();
        });
        // One thread per server, all started at once, so n servers mean n flag fetches and pings
        // running in parallel.
        for (int i = 0; i < servers.size(); i++) {
            // The index in servers equals the index in serverList, because serverList starts empty
            // and receives exactly these items in this order.
            int position = i;
            ServerInfo server = servers.get(i);
            new Thread(() -> {
                Bitmap flag = loadFlag(server.flagUrl);
                // The flag load and the ping run one after the other, so a row's ping text can
                // wait up to the flag's timeouts first.
                String ping = ping(server.url);
                runOnUiThread(() -> {
                    server.flag = flag;
                    server.ping = ping;
                    adapter.notifyItemChanged(position);
                });
            }).start();
        }
    }

    /**
     * Hides the bar and shows a long toast but leaves the activity open, with no rows.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    /** Null when the flag cannot be loaded; the row then shows none. */
    private static Bitmap loadFlag(String flagUrl) {
        // A missing "flag" key arrives here as null through optString's fallback, and no request
        // is made.
        if (flagUrl == null) {
            return null;
        }
        try {
            HttpURLConnection connection = open(flagUrl);
            try {
                // Any status other than 200, such as a 404 for a path the host does not serve,
                // gives no flag.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                byte[] bytes = readAll(connection.getInputStream());
                // decodeByteArray returns null for bytes that are not an image, so the row shows
                // no flag.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The time a TCP connect to the host and port of the server's link takes. */
    private String ping(String serverUrl) {
        Uri uri = Uri.parse(serverUrl);
        if (uri.getHost() == null || uri.getPort() < 0) {
            return getString(R.string.ping_error);
        }
        // The clock starts after the URI checks, so the time covers only the socket connect.
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT_MS);
            // Nanoseconds divided by 1_000_000 give whole milliseconds, rounded down: 42_700_000
            // ns shows as 42.
            return getString(R.string.ping_format, (System.nanoTime() - start) / 1_000_000);
        } catch (IOException e) {
            return getString(R.string.ping_error);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream it is given, even when a read fails. It reads 8 KB at a time until
        // read returns -1, so a body of any length is collected.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

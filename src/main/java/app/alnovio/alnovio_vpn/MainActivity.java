/*
 * Main screen of a VPN client that runs its tunnel through V2rayController. The user picks a
 * server in ServerListActivity, and the returned URL and country are kept both in fields and in
 * the "conf" preferences. The connect button starts or stops the tunnel, passing the package names
 * flagged true in the "vpn_exclusions" preferences. A receiver registered in onCreate and removed
 * in onDestroy takes state and statistics broadcasts from the service and updates the text views.
 * On API 33+ the button first asks for notification permission, and connection then continues from
 * onRequestPermissionsResult.
 */
package app.alnovio.alnovio_vpn;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "conf";
    /**
     * Keys in the "conf" preferences: KEY_V2RAY_CONFIG holds the chosen server URL and
     * KEY_SELECTED_SERVER_COUNTRY its label. The result callback writes both, and onCreate and the
     * two public getters read them.
     */
    private static final String KEY_V2RAY_CONFIG = "v2ray_config";
    private static final String KEY_SELECTED_SERVER_COUNTRY = "selected_server_country";
    /**
     * Any int works here as long as requestPermissions and onRequestPermissionsResult use the same
     * value to recognise this request.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 123;

    private Button connection;
    private TextView connection_speed;
    private TextView connection_traffic;
    private TextView connection_time;
    private BroadcastReceiver v2rayBroadCastReceiver;
    private Button selectServerButton;
    private TextView connection_mode;
    private ActivityResultLauncher<Intent> serverActivityResultLauncher;
    /**
     * In-memory copy of the selection, restored from preferences in onCreate and replaced on each
     * successful server pick. A null URL means nothing is selected, and proceedWithConnection then
     * refuses to connect.
     */
    private String selectedServerUrl = null;
    private String selectedServerCountry = null;
    private SharedPreferences sharedPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content draws behind the system bars, so the bar icon colours are set below to stay
        // readable.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_main);

        // Firebase Analytics
        try {
            // Initialisation sits in a try block so that a failure leaves the field null. Every
            // logging helper checks for null, so the screen works without analytics.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            Log.e("Firebase", "Failed to initialize Firebase Analytics", e);
            mFirebaseAnalytics = null;
        }

        Window window = getWindow();
        View view = window.getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, view);
        // The mask isolates the night-mode bits of uiMode. In dark theme the value equals
        // UI_MODE_NIGHT_YES, so both bars get light=false, which gives light icons on a dark
        // background.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkTheme = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        insetsController.setAppearanceLightStatusBars(!isDarkTheme);
        insetsController.setAppearanceLightNavigationBars(!isDarkTheme);

        // Настройка Toolbar и Navigation Drawer
        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        // The DrawerLayout is looked up on each tap rather than stored in a field.
        toolbar.setNavigationOnClickListener(v -> {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.openDrawer(Gravity.START);
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The ids are compared with if/else because R fields are not constants and cannot be
        // switch labels. Each branch closes the drawer first.
        navigationView.setNavigationItemSelectedListener(item -> {
            // Each branch returns true to mark the item as handled. Only ids outside the list fall
            // through to false.
            int id = item.getItemId();
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(Gravity.START);

            // Home needs no navigation because this activity already is the home screen; closing
            // the drawer is the whole action.
            if (id == R.id.nav_home) {
                return true;
            } else if (id == R.id.nav_app_blocker) {
                Intent intent = new Intent(MainActivity.this, AppBlockerActivity.class);
                startActivity(intent);
                return true;
            } else if (id == R.id.nav_privacy_policy) {
                // The title string itself is the document type that DocumentActivity reads from
                // EXTRA_DOCUMENT_TYPE.
                openDocument("Privacy Policy");
                return true;
            } else if (id == R.id.nav_terms) {
                openDocument("Terms of Service");
                return true;
            } else if (id == R.id.nav_dmca) {
                openDocument("DMCA Policy");
                return true;
            } else if (id == R.id.nav_acceptable_use) {
                openDocument("Acceptable Use Policy");
                return true;
            } else if (id == R.id.nav_telegram) {
                // An ACTION_VIEW intent with an https URI lets the system choose the handling app.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://t.me/examplechannel"));
                startActivity(intent);
                return true;
            }
            return false;
        });

        // Инициализация V2Ray
        V2rayController.init(this, dev.dev7.lib.v2ray.R.drawable.ic_launcher, getString(dev.dev7.lib.v2ray.R.string.v2ray_app_name));

        // Инициализация UI элементов
        connection = findViewById(R.id.btn_connection);
        selectServerButton = findViewById(R.id.btn_select_server);
        connection_speed = findViewById(R.id.connection_speed);
        connection_time = findViewById(R.id.connection_duration);
        connection_traffic = findViewById(R.id.connection_traffic);
        connection_mode = findViewById(R.id.connection_mode);

        // Инициализация SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Регистрация ActivityResultLauncher для получения результата из ServerListActivity
        serverActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK with a data intent changes the selection. Backing out of the
                    // list keeps the previous server.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String newUrl = data.getStringExtra(ServerListActivity.EXTRA_SELECTED_SERVER_URL);
                            String newCountry = data.getStringExtra(ServerListActivity.EXTRA_SELECTED_SERVER_COUNTRY);

                            // Both fields are replaced together, so a pick whose country extra is
                            // missing shows the "unknown country" label, because the URL is still
                            // set.
                            selectedServerUrl = newUrl;
                            selectedServerCountry = newCountry;

                            // apply() writes to disk in the background. The fields set just above
                            // are what a connect tap uses immediately.
                            sharedPreferences.edit()
                                    .putString(KEY_V2RAY_CONFIG, selectedServerUrl)
                                    .putString(KEY_SELECTED_SERVER_COUNTRY, selectedServerCountry)
                                    .apply();
                            updateSelectedServerDisplay();

                            logVpnEvent("server_selected", selectedServerCountry);

                            // Picking a new server while connected switches servers: it stops the
                            // tunnel now and restarts it 1000 ms later, so stopV2ray has that
                            // interval to take effect before startV2ray runs.
                            if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
                                V2rayController.stopV2ray(this);
                                // Handler() binds to the current thread's looper, which is the
                                // main thread inside this callback. The restart therefore runs on
                                // the UI thread.
                                new Handler().postDelayed(() -> {
                                    SharedPreferences exclusionsPrefs = getSharedPreferences("vpn_exclusions", Context.MODE_PRIVATE);
                                    Map<String, ?> allEntries = exclusionsPrefs.getAll();
                                    ArrayList<String> excludedPackages = new ArrayList<>();

                                    // Only keys whose stored boolean is true are collected. An
                                    // entry saved as false stays in the preferences but is not
                                    // excluded.
                                    for (String key : allEntries.keySet()) {
                                        boolean excluded = exclusionsPrefs.getBoolean(key, false);
                                        if (excluded) {
                                            excludedPackages.add(key);
                                        }
                                    }

                                    // The selection fields are read when the delayed task runs,
                                    // one second after the pick, not when it was posted.
                                    V2rayController.startV2ray(this, selectedServerCountry, selectedServerUrl, excludedPackages);
                                    logVpnEvent("reconnect_attempt", selectedServerCountry);
                                }, 1000);
                            }
                        }
                    }
                }
        );

        // Both values are null on first launch, and updateSelectedServerDisplay then shows the
        // "not selected" text.
        selectedServerUrl = sharedPreferences.getString(KEY_V2RAY_CONFIG, null);
        selectedServerCountry = sharedPreferences.getString(KEY_SELECTED_SERVER_COUNTRY, null);
        updateSelectedServerDisplay();

        // Launching through the registered launcher routes the result back to the callback above
        // instead of onActivityResult.
        selectServerButton.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ServerListActivity.class);
            serverActivityResultLauncher.launch(intent);
        });

        connection.setOnClickListener(v -> {
            logButtonClick("connect_button");
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions go
            // straight to proceedWithConnection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The request is asynchronous. If it is granted, onRequestPermissionsResult
                    // calls proceedWithConnection, so the tap still connects.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST_CODE);
                } else {
                    proceedWithConnection();
                }
            } else {
                proceedWithConnection();
            }
        });

        // The button label is set from the service's current state before any broadcast arrives,
        // for example when the activity is recreated while the tunnel is already running.
        updateConnectionStatusUI(V2rayController.getConnectionState());

        v2rayBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every view update from a broadcast is posted through runOnUiThread so that it
                // happens on the UI thread.
                runOnUiThread(() -> {
                    if (intent.getExtras() != null) {
                        String duration = intent.getStringExtra("SERVICE_DURATION_EXTRA");
                        // The service sends duration, speed and traffic as ready-made strings, and
                        // each one is appended after its localised prefix.
                        connection_time.setText(getString(R.string.connection_time_prefix) + " " + duration);

                        String uploadSpeed = intent.getStringExtra("UPLOAD_SPEED_EXTRA");
                        String downloadSpeed = intent.getStringExtra("DOWNLOAD_SPEED_EXTRA");
                        connection_speed.setText(getString(R.string.connection_speed_prefix) + " " + uploadSpeed + " | " + downloadSpeed);

                        String uploadTraffic = intent.getStringExtra("UPLOADED_TRAFFIC_EXTRA");
                        String downloadTraffic = intent.getStringExtra("DOWNLOADED_TRAFFIC_EXTRA");
                        connection_traffic.setText(getString(R.string.connection_traffic_prefix) + " " + uploadTraffic + " | " + downloadTraffic);

                        // The state travels as a serialized enum. A broadcast without it updates
                        // only the statistics texts.
                        V2rayConstants.CONNECTION_STATES state = (V2rayConstants.CONNECTION_STATES) intent.getSerializableExtra("CONNECTION_STATE_EXTRA");
                        if (state != null) {
                            updateConnectionStatusUI(state);
                        }
                    }
                });
            }
        };
        // On API 33+ the flag must be given explicitly. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(v2rayBroadCastReceiver,
                    new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(v2rayBroadCastReceiver,
                    new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }
    }

    @Override
    protected void onDestroy() {
        // This unregister pairs with the registration at the end of onCreate and comes before
        // super.onDestroy().
        unregisterReceiver(v2rayBroadCastReceiver);
        super.onDestroy();
    }

    /**
     * Each case sets the button label and logs an analytics event. DISCONNECTED also resets the
     * statistics to zero texts, for example "0 B/s | 0 B/s", so old figures do not remain after
     * the tunnel stops.
     */
    private void updateConnectionStatusUI(V2rayConstants.CONNECTION_STATES state) {
        switch (state) {
            case CONNECTED:
                connection.setText(R.string.state_connected);
                logVpnEvent("connected", selectedServerCountry);
                break;
            case DISCONNECTED:
                connection.setText(R.string.state_disconnected);
                connection_speed.setText(getString(R.string.connection_speed_prefix) + " 0 B/s | 0 B/s");
                connection_traffic.setText(getString(R.string.connection_traffic_prefix) + " 0 B | 0 B");
                connection_time.setText(getString(R.string.connection_time_prefix) + " 00:00:00");
                logVpnEvent("disconnected", selectedServerCountry);
                break;
            case CONNECTING:
                connection.setText(R.string.state_connecting);
                logVpnEvent("connecting", selectedServerCountry);
                break;
        }
    }

    /**
     * Sends a "button_click" event with the button name. Exceptions from the analytics call are
     * logged and swallowed, so a tap handler never fails because of analytics.
     */
    private void logButtonClick(String buttonName) {
        if (mFirebaseAnalytics != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("button_name", buttonName);
                mFirebaseAnalytics.logEvent("button_click", bundle);
            } catch (Exception e) {
                Log.e("Firebase", "Failed to log button click", e);
            }
        }
    }

    /**
     * Builds a "screen_view" event whose screen_class is the runtime simple class name of this
     * activity.
     */
    private void logScreenView(String screenName) {
        if (mFirebaseAnalytics != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", screenName);
                bundle.putString("screen_class", this.getClass().getSimpleName());
                mFirebaseAnalytics.logEvent("screen_view", bundle);
            } catch (Exception e) {
                Log.e("Firebase", "Failed to log screen view", e);
            }
        }
    }

    /**
     * The server value may be null, for example before any selection; Bundle accepts a null
     * string.
     */
    private void logVpnEvent(String eventType, String server) {
        if (mFirebaseAnalytics != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("event_type", eventType);
                bundle.putString("server", server);
                mFirebaseAnalytics.logEvent("vpn_event", bundle);
            } catch (Exception e) {
                Log.e("Firebase", "Failed to log VPN event", e);
            }
        }
    }

    /**
     * Each drawer entry that calls this opens a DocumentActivity.
     */
    private void openDocument(String documentType) {
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.putExtra(DocumentActivity.EXTRA_DOCUMENT_TYPE, documentType);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass call above.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted, so the length check comes
            // before index 0.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedWithConnection();
            } else {
                Toast.makeText(this, R.string.notification_permission_denied, Toast.LENGTH_LONG)
                        .show();
                // The settings dialog is offered only on API 33+ and only when no rationale is to
                // be shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showSettingsDialog();
                } else {
                    Toast.makeText(this, R.string.notification_permission_denied, Toast.LENGTH_LONG)
                            .show();
                }
                // The denial is logged with the current server country, which may be null.
                logVpnEvent("notification_permission_denied", selectedServerCountry);
            }
        }
    }

    /**
     * Works as a toggle. A missing selection only shows a toast. In DISCONNECTED it starts the
     * tunnel, and in every other state, CONNECTING included, it stops it.
     */
    private void proceedWithConnection() {
        if (selectedServerUrl == null) {
            Toast.makeText(this, R.string.toast_select_server_first,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (V2rayController.getConnectionState() ==
                V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
            // The exclusion list is gathered the same way as in the reconnect path: keys whose
            // boolean value is true.
            SharedPreferences excludedPrefs = getSharedPreferences("vpn_exclusions", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = excludedPrefs.getAll();
            ArrayList<String> excludedPackages = new ArrayList<>();

            for (String key : allEntries.keySet()) {
                boolean excluded = excludedPrefs.getBoolean(key, false);
                if (excluded) {
                    excludedPackages.add(key);
                }
            }

            V2rayController.startV2ray(this, selectedServerCountry, selectedServerUrl, excludedPackages);
            logVpnEvent("connect_attempt", selectedServerCountry);
        } else {
            V2rayController.stopV2ray(this);
            logVpnEvent("disconnect_attempt", selectedServerCountry);
        }
    }

    /**
     * The positive button opens this app's system settings page, where notifications can be turned
     * on after the prompt is no longer shown. Cancel only dismisses the dialog.
     */
    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_required_title)
                .setMessage(R.string.notification_permission_settings_message)
                .setPositiveButton(R.string.settings, (d, w) -> {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // This builds a URI with scheme "package" and the app's runtime package name,
                    // which ACTION_APPLICATION_DETAILS_SETTINGS expects as its data.
                    Uri uri = Uri.fromParts(
                            "package",
                            getPackageName(),
                            null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancel,
                        (d, w) -> d.dismiss())
                .create()
                .show();
    }

    /**
     * The view is looked up again on each call and stored back into connection_mode. A missing
     * view is logged instead of throwing.
     */
    private void updateSelectedServerDisplay() {
        TextView serverDisplay =
                findViewById(R.id.connection_mode);
        if (serverDisplay != null) {
            this.connection_mode = serverDisplay;
            // The label follows a priority: the country if known, else a generic text when only a
            // URL exists, else "not selected".
            if (selectedServerCountry != null) {
                serverDisplay.setText(getString(R.string.selected_server_prefix) + " " + selectedServerCountry);
            } else if (selectedServerUrl != null) {
                serverDisplay.setText(R.string.selected_server_url_unknown_country);
            } else {
                serverDisplay.setText(R.string.server_not_selected);
            }
        } else {
            Log.e("MainActivity",
                    "updateSelectedServerDisplay: TextView connection_mode не найден!");
        }
    }

    /**
     * Reads the preferences rather than the field, so it returns the last saved country. That
     * includes a selection made before this activity instance existed.
     */
    public String getSelectedServerName() {
        return getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE).getString(KEY_SELECTED_SERVER_COUNTRY,
                null);
    }

    /**
     * Same as above for the stored server URL. Both getters return null until a server has been
     * picked.
     */
    public String getSelectedServerUrl() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_V2RAY_CONFIG, null);
    }
}

/*
 * Lets the user pick which installed apps are excluded from the VPN, storing one boolean per
 * package name in the "vpn_exclusions" preferences. onCreate copies the stored booleans into
 * tempExclusions, builds a sorted appsList from the package manager, and binds it through the
 * adapter. Checkbox changes update both the map and the row's AppInfo and enable the save button.
 * applyChanges writes the map back and, while V2rayController reports a connection, restarts it
 * with the packages currently marked true. hasChanges and the save button's enabled state are kept
 * in step by the checkbox listener, applyChanges and checkInitialState.
 */
package app.alnovio.alnovio_vpn;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppBlockerActivity extends AppCompatActivity {
    /**
     * Rows shown by the adapter, filled once in onCreate and sorted by label; adapter positions
     * index straight into this list.
     */
    private List<AppInfo> appsList = new ArrayList<>();
    /**
     * Working copy of exclusions keyed by package name, seeded from preferences and written back
     * whole on save, so it can hold entries for packages that have no row.
     */
    private Map<String, Boolean> tempExclusions = new HashMap<>();
    private AppsListAdapter adapter;
    /**
     * True once there are unsaved edits; applyChanges does nothing while it is false.
     */
    private boolean hasChanges = false;

    /**
     * Per-row data; isExcluded is mutable so a recycled row rebinds with the latest choice rather
     * than the loaded one.
     */
    public static class AppInfo {
        String name;
        String packageName;
        Drawable icon;
        boolean isExcluded;
        
        public AppInfo(String name, String packageName, Drawable icon, boolean isExcluded) {
            this.name = name;
            this.packageName = packageName;
            this.icon = icon;
            this.isExcluded = isExcluded;
        }
    }
    
    /**
     * Reads the outer activity's appsList directly, so it sees whatever that list holds at bind
     * time.
     */
    public class AppsListAdapter extends RecyclerView.Adapter<AppsListAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView appIcon;
            MaterialTextView appName;
            MaterialCheckBox excludeCheckbox;
            
            public ViewHolder(View view) {
                super(view);
                appIcon = view.findViewById(R.id.appIcon);
                appName = view.findViewById(R.id.appName);
                excludeCheckbox = view.findViewById(R.id.excludeCheckbox);
            }
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_app, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            AppInfo app = appsList.get(position);
            holder.appName.setText(app.name);
            holder.appIcon.setImageDrawable(app.icon);
            
            // The old listener is cleared first so that setChecked on a recycled row does not fire
            // the previous row's listener and record a change nobody made.
            holder.excludeCheckbox.setOnCheckedChangeListener(null);
            holder.excludeCheckbox.setChecked(app.isExcluded);
            
            // The package name comes from the AppInfo captured at bind time, while the row to
            // update is looked up again by the holder's current adapter position.
            holder.excludeCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                tempExclusions.put(app.packageName, isChecked);
                AppInfo appInfo = appsList.get(holder.getAdapterPosition());
                appInfo.isExcluded = isChecked;
                hasChanges = true;
                findViewById(R.id.saveButton).setEnabled(true);
            });

            // A tap anywhere on the row toggles the checkbox, which in turn runs the listener
            // above.
            holder.itemView.setOnClickListener(v -> {
                holder.excludeCheckbox.toggle();
            });
        }
        
        @Override
        public int getItemCount() {
            return appsList.size();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Content is drawn behind the system bars; the bar icons are then made dark unless night
        // mode is on, so they contrast with the background.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_app_blocker);

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        
        // Only the night-mode bits are compared: the theme counts as light for any value other
        // than UI_MODE_NIGHT_YES, including "undefined".
        boolean isLightTheme = !((getResources().getConfiguration().uiMode & 
                            android.content.res.Configuration.UI_MODE_NIGHT_MASK) 
                            == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        windowInsetsController.setAppearanceLightStatusBars(isLightTheme);
        windowInsetsController.setAppearanceLightNavigationBars(isLightTheme);
        
        // Only Boolean values are copied; entries of any other type in this file are ignored.
        SharedPreferences prefs = getSharedPreferences("vpn_exclusions", MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                tempExclusions.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }

        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The back arrow finishes without saving, so unsaved edits are dropped.
        toolbar.setNavigationOnClickListener(v -> finish());
        
        RecyclerView recyclerView = findViewById(R.id.appsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        // The list is filled before the adapter is attached, and nothing notifies the adapter
        // afterwards, so the first layout must already see every app.
        loadInstalledApps();
        adapter = new AppsListAdapter();
        recyclerView.setAdapter(adapter);

        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(v -> applyChanges());

        // Right after seeding the map matches preferences, so this normally leaves the save button
        // disabled.
        checkInitialState();
    }

    /**
     * Adds one AppInfo per installed app except this app and system apps other than the three
     * listed packages. The checked state comes from tempExclusions, falling back to preferences
     * and then false. Apps with an empty label or null icon are only logged, and any app whose
     * label or icon loading throws is skipped. The result is sorted by label ignoring case, so
     * "alpha" comes before "Beta".
     */
    private void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        
        for (ApplicationInfo app : apps) {
            if (app.packageName.equals(getPackageName())) {
                continue;
            }

            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                if (!app.packageName.equals("com.android.chrome") &&
                    !app.packageName.equals("com.chrome.beta") &&
                    !app.packageName.equals("com.chrome.dev")) {
                    continue;
                }
            }
            
            try {
                String packageName = app.packageName;
                String name = app.loadLabel(pm).toString();
                
                
                boolean isExcluded;
                if (tempExclusions.containsKey(packageName)) {
                    isExcluded = tempExclusions.get(packageName);
                } else {
                    SharedPreferences prefs = getSharedPreferences("vpn_exclusions", MODE_PRIVATE);
                    isExcluded = prefs.getBoolean(packageName, false);
                }
                
                if (!name.isEmpty() && app.loadIcon(pm) != null) {
                    appsList.add(new AppInfo(
                        name,
                        packageName,
                        app.loadIcon(pm),
                        isExcluded
                    ));
                } else {
                    Log.d("AppList", "Skipped app: " + packageName + 
                          " - name empty: " + name.isEmpty() + 
                          ", icon null: " + (app.loadIcon(pm) == null));
                }
            } catch (Exception e) {
                // Skip apps that cause errors
                continue;
            }
        }
        
        appsList.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    }

    /**
     * Writes every map entry, false values included, so unchecking a package overwrites its stored
     * true; commit returns the write's success, which is only logged.
     */
    private void applyChanges() {
        if (!hasChanges) return;

        SharedPreferences prefs = getSharedPreferences("vpn_exclusions", MODE_PRIVATE);
        StringBuilder sb = new StringBuilder("tempExclusions before save:\n");
        for (Map.Entry<String, Boolean> entry : tempExclusions.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        Log.d("VPNConnection", sb.toString());
        // Read before the save: apps excluded until now must be let back into the tunnel too.
        boolean wasExcluding = prefs.getAll().containsValue(true);
        SharedPreferences.Editor editor = prefs.edit();
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        
        for (Map.Entry<String, Boolean> entry : tempExclusions.entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        boolean saved = editor.commit();
        Log.d("VPNConnection", "Changes saved to preferences: " + saved);

        // The VPN is restarted only while connected and only when some app is excluded now or was
        // before this save. It uses the country and config stored in the "conf" preferences.
        if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
                // Collects packages whose value is true; for a map {a=true, b=false} the list is
                // [a].
                ArrayList<String> currentExcludedApps = new ArrayList<>();
                for (Map.Entry<String, Boolean> entry : tempExclusions.entrySet()) {
                    if (entry.getValue()) {
                        currentExcludedApps.add(entry.getKey());
                    }
                }
                
                // Example: unchecking the only excluded app gives an empty list, but wasExcluding
                // is true, so the VPN still restarts with an empty exclusion list.
                if (!currentExcludedApps.isEmpty() || wasExcluding) {
                    SharedPreferences prefsExc = getSharedPreferences("conf", MODE_PRIVATE);
                    String currentCountry = prefsExc.getString("selected_server_country", null);
                    String currentConfig = prefsExc.getString("v2ray_config", null);
                    
                    Log.d("VPNConnection", "Restarting VPN with:");
                    Log.d("VPNConnection", "Server: " + currentCountry);
                    Log.d("VPNConnection", "Excluded apps: " + currentExcludedApps.size());
                    
                    // Stopped and started again with the same country and config so the new
                    // exclusion list takes effect.
                    V2rayController.stopV2ray(this);
                    V2rayController.startV2ray(this, currentCountry, currentConfig, currentExcludedApps);
                }

        }

        // Reset so pressing save again without new edits does nothing.
        hasChanges = false;
        findViewById(R.id.saveButton).setEnabled(false);
    }

    /**
     * Enables saving only if some map entry differs from its stored value, with a missing key read
     * as false; for a map {a=true} and no stored "a", the button is enabled.
     */
    private void checkInitialState() {
        SharedPreferences prefs = getSharedPreferences("vpn_exclusions", MODE_PRIVATE);
        boolean hasNoChanges = true;
        
        for (Map.Entry<String, Boolean> entry : tempExclusions.entrySet()) {
            if (prefs.getBoolean(entry.getKey(), false) != entry.getValue()) {
                hasNoChanges = false;
                break;
            }
        }
        
        hasChanges = !hasNoChanges;
        findViewById(R.id.saveButton).setEnabled(hasChanges);
    }

    /**
     * Re-runs the comparison whenever the activity returns to the foreground; on first launch it
     * runs twice, once from onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkInitialState();
    }
}

/*
 * The app's main screen, which every notification opens. The settings view writes the "server"
 * and "enabled" preferences that AlertService reads from "alerts", shows the status it writes
 * back, and opens the overlay permission screen; the dashboard shows the server's own page.
 * foreground and dashboardVisible tell the service when a floating panel would be redundant.
 */
package jp.fendadex.weather;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Set in onResume and cleared in onPause. It is static so code outside this activity can read
     * it without a reference to the screen.
     */
    static boolean foreground;
    /**
     * Holds the last mode passed to show. onPause leaves it unchanged, so it keeps that value
     * while the screen is in the background.
     */
    static boolean dashboardVisible;
    private SharedPreferences prefs;
    private EditText server;
    private TextView status;
    private LinearLayout settings;
    private WebView dashboard;
    private Button toggle;
    /**
     * Re-reads "status" after a change to any key. It is registered only between onResume and
     * onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onStatus =
            (p, key) -> status.setText(prefs.getString("status", ""));

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("alerts", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toggle = new Button(this);
        // Each press swaps between the settings and the dashboard by negating the static flag.
        toggle.setOnClickListener(v -> show(!dashboardVisible));
        root.addView(toggle);
        settings = new LinearLayout(this);
        settings.setOrientation(LinearLayout.VERTICAL);
        server = new EditText(this);
        server.setHint("サーバーのアドレス");
        // Falls back to AlertService.SERVER when no address is saved. An edited address is stored
        // only when the switch below changes.
        server.setText(prefs.getString("server", AlertService.SERVER));
        settings.addView(server);
        Switch monitor = new Switch(this);
        monitor.setText("防災通知を監視する");
        monitor.setChecked(prefs.getBoolean("enabled", false));
        monitor.setOnCheckedChangeListener((view, on) -> {
            // Turning off only clears the preference: the service stops itself at its next poll.
            prefs.edit().putString("server", server.getText().toString())
                    .putBoolean("enabled", on).apply();
            if (on) startAlerts();
        });
        settings.addView(monitor);
        status = new TextView(this);
        settings.addView(status);
        Button overlay = new Button(this);
        overlay.setText("他画面表示を許可する");
        // Opens the system page where the user lets this package draw over other apps.
        overlay.setOnClickListener(v -> startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
        settings.addView(overlay);
        root.addView(settings);
        dashboard = new WebView(this);
        // The MATCH_PARENT height lets the dashboard fill the space below the toggle while the
        // settings are hidden.
        root.addView(dashboard, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Every creation starts on the settings, and this also resets dashboardVisible to false.
        show(false);
        // From API 33, posting notifications needs this runtime permission. Below that level, the
        // request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /**
     * Exactly one of settings and dashboard is visible, and the toggle's label names the other
     * one.
     */
    private void show(boolean dashboardShown) {
        dashboardVisible = dashboardShown;
        // Loads the address currently in the field, whether saved or not, and reloads it on every
        // switch to the dashboard.
        if (dashboardShown) dashboard.loadUrl(server.getText().toString());
        dashboard.setVisibility(dashboardShown ? View.VISIBLE : View.GONE);
        settings.setVisibility(dashboardShown ? View.GONE : View.VISIBLE);
        toggle.setText(dashboardShown ? "設定を表示" : "地震画面を表示");
    }

    private void startAlerts() {
        Intent service = new Intent(this, AlertService.class);
        // From API 26, a service started this way must promote itself with startForeground soon
        // after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before the start request below, so the service finds the screen in front.
        foreground = true;
        prefs.registerOnSharedPreferenceChangeListener(onStatus);
        // The listener only hears later changes, so it is called once here to show a status
        // written while the screen was paused.
        onStatus.onSharedPreferenceChanged(prefs, "status");
        // Starting again lets onStartCommand remove a panel that the dashboard makes redundant.
        if (prefs.getBoolean("enabled", false)) startAlerts();
    }

    /**
     * Clears the flag and stops status updates.
     */
    @Override protected void onPause() {
        foreground = false;
        prefs.unregisterOnSharedPreferenceChangeListener(onStatus);
        super.onPause();
    }
}

/*
 * Runs a foreground service that polls a configured server every two seconds for disaster alerts,
 * posts each active alert as a high-importance notification, and may float a panel over other
 * apps. The worker thread fetches and filters the JSON in poll and reports source health through
 * status. It then hands the list to apply on the main thread, which alone touches signatures,
 * posted, overlay and overlayId. apply cancels notifications whose ids vanished, reposts only
 * alerts whose text changed, and records first sightings under "seen:" preference keys. The
 * stopped flag set in onDestroy makes later polls and queued main-thread work return early.
 */
package jp.fendadex.weather;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertService extends Service {
    private static final String MONITOR = "disaster_monitor";
    private static final String ALERT = "local_disaster_alerts";
    /**
     * Shared by startForeground and status, so each status update replaces the same ongoing
     * notification instead of adding one.
     */
    private static final int STATUS_ID = 100;
    /** Where the alert server is looked for until the main screen saves another address. */
    static final String SERVER = "http://192.168.0.70:8095";
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private WindowManager windows;
    private ScheduledExecutorService worker;
    private View overlay;
    /**
     * Id of the alert currently in the overlay; the empty string means no overlay is showing.
     */
    private String overlayId = "";
    /**
     * Kept so removeOverlay can cancel the pending auto-close when the panel is closed early.
     */
    private Runnable dismiss;
    /**
     * Last status text, used to skip repeated identical updates that arrive every two seconds.
     */
    private String lastStatus = "";
    /**
     * Maps alert id to title+body+issued as last posted, so an alert is reposted only when that
     * text changes.
     */
    private final Map<String, String> signatures = new HashMap<>();
    /**
     * Maps alert id to the notification id used, so expired alerts and all alerts on destroy can
     * be cancelled.
     */
    private final Map<String, Integer> posted = new HashMap<>();
    /**
     * Volatile because poll reads it on the worker thread while onDestroy sets it on the main
     * thread.
     */
    private volatile boolean stopped;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("alerts", MODE_PRIVATE);
        notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel status = new NotificationChannel(
                    MONITOR, "防災情報の通知監視", NotificationManager.IMPORTANCE_LOW);
            status.setDescription("ユーザーが有効にしたLAN内の防災情報監視");
            notifications.createNotificationChannel(status);
            NotificationChannel alert = new NotificationChannel(
                    ALERT, "川南町の地震・線状降水帯", NotificationManager.IMPORTANCE_HIGH);
            alert.setDescription("緊急地震速報・川南町震度4以上・線状降水帯と明示された通知テスト");
            notifications.createNotificationChannel(alert);
        }
        Notification startNotification = statusNotification("サーバーに接続しています");
        // startForeground runs right after the channels exist; from API 34 the special-use type is
        // passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(STATUS_ID, startNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(STATUS_ID, startNotification);
        worker = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay counts from the end of each poll, so a slow request (up to 5 s connect plus
        // 5 s read) pushes the next poll back instead of overlapping it.
        worker.scheduleWithFixedDelay(this::poll, 0, 2, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY when monitoring is off keeps the system from restarting the
        // service.
        if (!prefs.getBoolean("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // アプリ画面と表示中の地震画面は既に確認できるため、二重に重ねない。
        if (MainActivity.foreground && MainActivity.dashboardVisible) removeOverlay();
        return START_STICKY;
    }

    private PendingIntent open() {
        Intent app = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT makes the status and every alert notification
        // share one PendingIntent to the main screen.
        return PendingIntent.getActivity(this, 1, app,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Builder builder(String channel) {
        // From API 26 the channel's importance governs alerting, so priority only matters on older
        // releases, where the alert builder also gets the default sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, channel)
                    .setPriority(ALERT.equals(channel)
                            ? Notification.PRIORITY_HIGH : Notification.PRIORITY_LOW);
        }
        Notification.Builder result = new Notification.Builder(this)
                .setPriority(ALERT.equals(channel)
                        ? Notification.PRIORITY_HIGH : Notification.PRIORITY_LOW);
        if (ALERT.equals(channel)) result.setDefaults(Notification.DEFAULT_SOUND);
        return result;
    }

    private Notification statusNotification(String text) {
        return builder(MONITOR).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("川南町 防災通知の監視中").setContentText(text).setContentIntent(open())
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    private void status(String text) {
        if (text.equals(lastStatus)) return;
        lastStatus = text;
        prefs.edit().putString("status", text).apply();
        // Stored in preferences under "status" immediately, but the notification is rebuilt on the
        // main thread and only while the service is still running.
        ui.post(() -> { if (!stopped) notifications.notify(STATUS_ID, statusNotification(text)); });
    }

    private void poll() {
        if (stopped) return;
        // Turning monitoring off takes effect at the next poll; stopSelf is posted because it must
        // run on the main thread.
        if (!prefs.getBoolean("enabled", false)) {
            ui.post(this::stopSelf);
            return;
        }
        HttpURLConnection connection = null;
        try {
            String server = prefs.getString("server", SERVER);
            connection = (HttpURLConnection) new URL(server + "/api/native-alerts").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream in = connection.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                    // Checked after each chunk, so reading stops with an error as soon as more
                    // than 131072 bytes have arrived.
                    if (body.size() > 128 * 1024) throw new IOException("size");
                }
            }
            JSONObject root = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // The server's clock decides expiry, so a skewed device clock does not affect
            // filtering; times are in seconds, since differences are multiplied by 1000 below.
            double now = root.getDouble("serverTime");
            JSONArray array = root.getJSONArray("alerts");
            List<JSONObject> active = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // An item without expires defaults to 0 and is dropped, and items flagged as tests
                // in the alerts array are never shown.
                if (item.optDouble("expires", 0) > now && !item.optBoolean("test", false)) active.add(item);
            }
            JSONObject test = root.optJSONObject("test");
            // A test broadcast is synthesized only when no real alert is active and now lies in
            // [start, end); a missing start or end gives NaN, every comparison fails, and no test
            // is shown.
            if (active.isEmpty() && test != null && test.optDouble("start") <= now
                    && test.optDouble("end") > now) {
                String kind = test.optString("kind");
                String title = kind.equals("eew") ? "緊急地震速報・震度4以上の想定"
                        : kind.equals("rainband") ? "線状降水帯の予測通知"
                        : kind.equals("rain") ? "雨雲通知" : "気象通知";
                // The "test:" prefix gives the broadcast its own keys in signatures, posted and
                // the seen markers.
                active.add(new JSONObject()
                        .put("id", "test:" + test.getString("id"))
                        .put("kind", "test")
                        .put("title", "【通知テスト】" + title)
                        .put("body", "全クライアント一斉テストです。実際の地震・気象警報ではありません。\n"
                                + "管理画面からの配信を受信しました。")
                        .put("issued", "")
                        .put("expires", test.getDouble("end"))
                        .put("priority", 0)
                        .put("test", true));
            }
            JSONObject health = root.optJSONObject("status");
            // A missing status object counts as both sources failing.
            boolean earthquakeOk = health != null && health.optBoolean("earthquakeConnected");
            boolean rainOk = health != null && health.optBoolean("rainbandFresh");
            status((earthquakeOk && rainOk ? "受信正常" : "情報源の接続確認が必要")
                    + " ／ 他画面表示：" + (Settings.canDrawOverlays(this) ? "許可済み" : "未許可"));
            // Both the list and the server time travel to the main thread, where apply compares
            // them against state it alone mutates.
            ui.post(() -> apply(active, now));
        } catch (Exception e) {
            // Any failure (non-200 reply, oversized body, bad JSON, timeout) leaves current
            // notifications in place; the next poll retries two seconds later.
            status("接続できません。通知の更新が停止中・再接続しています。");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void apply(List<JSONObject> alerts, double now) {
        if (stopped) return;
        Set<String> active = new HashSet<>();
        for (JSONObject item : alerts) active.add(item.optString("id"));
        // Iterates over a copy because entries are removed from posted inside the loop.
        for (String id : new HashSet<>(posted.keySet())) {
            if (active.contains(id)) continue;
            notifications.cancel(posted.remove(id));
            signatures.remove(id);
        }
        // Closes the overlay once its alert is no longer in the active list.
        if (!overlayId.isEmpty() && !active.contains(overlayId)) removeOverlay();
        SharedPreferences.Editor editor = prefs.edit();
        // Seen markers older than 7 days (604800000 ms) are pruned so the preference file does not
        // grow without bound.
        long old = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        for (String key : prefs.getAll().keySet()) if (key.startsWith("seen:")
                && prefs.getLong(key, 0) < old) editor.remove(key);
        editor.apply();
        for (int i = 0; i < alerts.size(); i++) {
            JSONObject item = alerts.get(i);
            String id = item.optString("id");
            String signature = item.optString("title") + item.optString("body")
                    + item.optString("issued");
            // Unchanged text means the notification already shown is still current, so nothing is
            // reposted.
            if (signature.equals(signatures.get(id))) continue;
            signatures.put(id, signature);
            boolean seen = prefs.contains("seen:" + id);
            // Masking to 30 bits makes the hash non-negative and adding 1000 keeps it clear of
            // STATUS_ID; a hash of -1 gives 1073741823 + 1000 = 1073742823.
            int nid = 1000 + (id.hashCode() & 0x3fffffff);
            posted.put(id, nid);
            Notification.Builder builder = builder(ALERT)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(item.optString("title"))
                    .setContentText(item.optString("body"))
                    .setStyle(new Notification.BigTextStyle().bigText(item.optString("body")))
                    .setContentIntent(open()).setAutoCancel(true).setOnlyAlertOnce(seen)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The notification times out when the alert expires: expires 90.5 s after now
                // gives 90500 ms, and an already past expiry is raised to 1000 ms.
                long timeout = Math.max(1000,
                        (long) ((item.optDouble("expires") - now) * 1000));
                builder.setTimeoutAfter(timeout);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(
                    Notification.FOREGROUND_SERVICE_IMMEDIATE);
            // A SecurityException from notify is ignored so the remaining alerts are still
            // processed.
            try { notifications.notify(nid, builder.build()); } catch (SecurityException ignored) {}
            // On first sighting only the first alert in the list opens the overlay; the marker is
            // persisted so a restarted service does not reopen it.
            if (!seen) {
                prefs.edit().putLong("seen:" + id, System.currentTimeMillis()).apply();
                if (i == 0) showOverlay(item, now);
            } else if (id.equals(overlayId)) showOverlay(item, now);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels rounding to nearest, e.g. dp(18) at density 2.0 is 36 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.rgb(24, 53, 72));
        view.setPadding(dp(10), dp(5), dp(10), dp(5));
        return view;
    }

    private void showOverlay(JSONObject item, double now) {
        // No panel while the app's dashboard is in front or without overlay permission; any old
        // panel is removed first so at most one exists.
        if ((MainActivity.foreground && MainActivity.dashboardVisible)
                || !Settings.canDrawOverlays(this)) return;
        removeOverlay();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(12), dp(18), dp(12));
        panel.setBackgroundColor(item.optBoolean("test")
                ? Color.rgb(208, 187, 155) : Color.rgb(242, 208, 163));
        panel.addView(text(item.optString("title"), 30));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.addView(text(item.optString("body")
                + (item.optString("issued").isEmpty() ? "" : "\n発表 " + item.optString("issued")), 24));
        // The scroll fills the panel's width; height is the smaller of 220 dp and a third of the
        // screen, e.g. 605 px vs 800 px on a 2400 px tall screen at density 2.75.
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(dp(220), getResources().getDisplayMetrics().heightPixels / 3)));
        panel.addView(text("約60秒で閉じます ／ 通知一覧から天気アプリを開けます", 16));
        Button close = new Button(this);
        close.setText("閉じて元の画面に戻る");
        close.setTextSize(22);
        close.setOnClickListener(v -> removeOverlay());
        panel.addView(close);
        // The window is not marked not-focusable, so the panel itself can take focus and receive
        // Back, while FLAG_NOT_TOUCH_MODAL passes touches outside the panel to apps behind.
        panel.setFocusableInTouchMode(true);
        panel.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                removeOverlay();
                return true;
            }
            return false;
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                Math.round(getResources().getDisplayMetrics().widthPixels * 0.90f),
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = dp(30);
        params.setTitle("川南町 防災通知");
        try {
            windows.addView(panel, params);
            overlay = panel;
            overlayId = item.optString("id");
            panel.requestFocus();
            dismiss = this::removeOverlay;
            // Auto-close follows the alert's remaining life, clamped to between 1 and 60 seconds.
            ui.postDelayed(dismiss, Math.max(1000,
                    Math.min(60000, (long) ((item.optDouble("expires") - now) * 1000))));
        } catch (RuntimeException e) {
            status("画面重ね表示に失敗しました。通知と端末の権限設定を確認してください。");
        }
    }

    /**
     * Callable when nothing is shown: each step checks its own field, and removeView errors for a
     * window already gone are ignored.
     */
    private void removeOverlay() {
        if (dismiss != null) ui.removeCallbacks(dismiss);
        dismiss = null;
        if (overlay != null) {
            try { windows.removeView(overlay); } catch (RuntimeException ignored) {}
            overlay = null;
        }
        overlayId = "";
    }

    @Override public void onDestroy() {
        // Set first so an in-flight poll and any main-thread work already queued return without
        // touching notifications.
        stopped = true;
        if (worker != null) worker.shutdownNow();
        // Drops queued status, apply and auto-close posts before the final cleanup.
        ui.removeCallbacksAndMessages(null);
        removeOverlay();
        for (int id : posted.values()) notifications.cancel(id);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}

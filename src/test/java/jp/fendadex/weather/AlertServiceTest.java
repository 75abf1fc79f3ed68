/*
 * Tests AlertService under Robolectric against a local HttpServer that answers /api/native-alerts
 * with whatever reply and status code the test currently holds, and counts the requests. Each test
 * first stores "enabled" and the server's address in the "alerts" preferences, starts the service,
 * then changes the reply, the code, the preferences or the overlay permission. It then waits,
 * idling the main looper, until the status, the notifications or the overlay windows show the
 * change. Replies use unquoted names and single quotes, with serverTime 1000 and all times in
 * seconds.
 */
package jp.fendadex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
    /**
     * Both sources healthy. poll appends this to every reply it builds.
     */
    private static final String FINE = "status:{earthquakeConnected:true,rainbandFresh:true}";
    /**
     * The status these tests expect after any failed poll, whatever the cause.
     */
    private static final String DOWN = "接続できません。通知の更新が停止中・再接続しています。";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String reply = "{serverTime:1000,alerts:[]," + FINE + "}";
    private volatile int code = 200;
    private HttpServer server;
    private ServiceController<AlertService> controller;

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which the setup then reads back for the
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/native-alerts", exchange -> {
            requests.incrementAndGet();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // commit writes synchronously, so the preferences are in place before any test starts the
        // service.
        prefs.edit().putBoolean("enabled", true)
                .putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After public void stop() {
        if (controller != null) controller.destroy();
        server.stop(0);
        // Static flags that the overlay test sets; they are cleared after every test.
        MainActivity.foreground = MainActivity.dashboardVisible = false;
    }

    private AlertService start() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as a start request
        // would.
        controller = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Checks up to 200 times, 50 ms apart (about ten seconds), idling the main looper each time so
     * that work posted from the polling thread gets applied.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle and check, so a timeout fails the test here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Serves these top-level members until a whole poll of them has been applied on the main thread. */
    private void poll(String members) throws InterruptedException {
        reply = "{serverTime:1000," + members + "," + FINE + "}";
        // Counting from now makes an earlier poll that is still in flight irrelevant.
        int seen = requests.get();
        // Polls run one after another, so the second request means the first one has finished.
        await(() -> requests.get() >= seen + 2);
    }

    private static String alerts(String... items) {
        return "alerts:[" + String.join(",", items) + "]";
    }

    private static String alert(String id, String body) {
        // With serverTime 1000, expires 1090.5 puts the end 90.5 seconds later.
        return "{id:'" + id + "',title:'" + id + "の警報',body:'" + body + "',issued:'10:00',expires:1090.5}";
    }

    /**
     * Masking with 0x3fffffff keeps the low 30 bits, so the id is never negative and 1000 plus it
     * cannot overflow. It is the id the tests expect each alert's notification to have.
     */
    private static int nid(String id) {
        return 1000 + (id.hashCode() & 0x3fffffff);
    }

    /**
     * Null when no notification with that id is active.
     */
    private Notification posted(String id) {
        return shadowOf(notifications).getNotification(nid(id));
    }

    private List<View> panels() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private String status() {
        return prefs.getString("status", "");
    }

    @Test public void startsInForegroundAndStopsWhenMonitoringIsOff() {
        AlertService service = start();
        // The service is expected to be in the foreground right after starting, under id 100, with
        // a connecting message.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("サーバーに接続しています", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
        prefs.edit().putBoolean("enabled", false).commit();
        // Called directly after monitoring was turned off; the service is expected to decline a
        // restart and stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void statusTellsSourceHealth() throws InterruptedException {
        start();
        poll(alerts());
        assertEquals("受信正常 ／ 他画面表示：未許可", status());
        // The same status text is expected in the foreground notification.
        assertEquals(status(), shadowOf(notifications).getNotification(100).extras.getString(Notification.EXTRA_TEXT));
        ShadowSettings.setCanDrawOverlays(true);
        // No new data is needed: the status is expected to follow the permission at a later poll.
        await(() -> status().equals("受信正常 ／ 他画面表示：許可済み"));
        // One source down, the other, and no status object at all.
        for (String health : new String[] {",status:{earthquakeConnected:false,rainbandFresh:true}",
                ",status:{earthquakeConnected:true,rainbandFresh:false}", ""}) {
            reply = "{serverTime:1000,alerts:[]" + health + "}";
            await(() -> status().startsWith("情報源の接続確認が必要"));
            // Restores the healthy reply and waits two polls before the next case.
            poll(alerts());
        }
    }

    @Test public void connectionFailuresKeepPostedAlerts() throws InterruptedException {
        start();
        poll(alerts(alert("a", "本文")));
        // A 128 KiB reply that is still valid JSON. Like the other cases, it is expected to count
        // as a failure.
        String big = "{serverTime:1000,alerts:[],pad:'" + "x".repeat(128 * 1024) + "'}";
        Runnable[] failures = {() -> code = 500, () -> reply = big, () -> reply = "{alerts:",
                () -> prefs.edit().putString("server", "http://127.0.0.1:1").commit()};
        for (Runnable failure : failures) {
            failure.run();
            await(() -> status().equals(DOWN));
            // A failed poll must not cancel what the last good poll posted.
            assertEquals("aの警報", posted("a").extras.getString(Notification.EXTRA_TITLE));
            code = 200;
            // Undoes every kind of failure before the next case, since each case applies only one
            // change.
            prefs.edit().putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            poll(alerts(alert("a", "本文")));
        }
    }

    @Test public void activeAlertsArePostedRepostedWhenChangedAndCancelledWhenGone() throws InterruptedException {
        start();
        // Five entries: two normal alerts, one ending 0.2 s after serverTime, one already expired
        // at 999, and one marked test:true.
        poll(alerts(alert("a", "一"), alert("b", "二"), "{id:'soon',title:'t',body:'b',expires:1000.2}",
                "{id:'old',title:'t',body:'b',expires:999}", "{id:'drill',title:'t',body:'b',expires:2000,test:true}"));
        Notification a = posted("a");
        assertEquals("local_disaster_alerts", a.getChannelId());
        assertEquals("aの警報", a.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("二", posted("b").extras.getString(Notification.EXTRA_TEXT));
        // (1090.5 − 1000) × 1000 = 90500 ms.
        assertEquals(90500, a.getTimeoutAfter());
        // 0.2 s left, yet a timeout of 1000 ms is expected, so one second is the least the test
        // accepts.
        assertEquals(1000, posted("soon").getTimeoutAfter());
        assertNull(posted("old"));
        assertNull(posted("drill"));
        poll(alerts(alert("a", "一"), alert("b", "三")));
        // The same object means an unchanged alert is not posted again.
        assertSame(a, posted("a"));
        assertEquals("三", posted("b").extras.getString(Notification.EXTRA_TEXT));
        // An alert missing from the list is expected to be cancelled.
        assertNull(posted("soon"));
    }

    @Test public void testBroadcastOnlyInItsWindowAndWithoutRealAlerts() throws InterruptedException {
        start();
        String test = ",test:{id:'t1',kind:'rainband',start:";
        // The window runs from 1000 to 1001 and serverTime 1000 lies in it, so the test broadcast
        // is expected under the id "test:t1".
        poll(alerts() + test + "1000,end:1001}");
        assertEquals("【通知テスト】線状降水帯の予測通知", posted("test:t1").extras.getString(Notification.EXTRA_TITLE));
        // A real alert in the same reply is expected to suppress the test broadcast.
        poll(alerts(alert("a", "一")) + test + "1000,end:1001}");
        assertNull(posted("test:t1"));
        // The window ends exactly at serverTime, so the end is treated as excluded.
        poll(alerts() + test + "900,end:1000}");
        assertNull(posted("test:t1"));
    }

    /**
     * Polls one new alert and checks that exactly one panel opened, with the alert title as its
     * first child.
     */
    private View panel(String id) throws InterruptedException {
        poll(alerts(alert(id, "本文")));
        assertEquals(1, panels().size());
        View panel = panels().get(0);
        assertEquals(id + "の警報", ((TextView) ((ViewGroup) panel).getChildAt(0)).getText().toString());
        return panel;
    }

    @Test public void overlayPanelOpensForNewAlertAndCloses() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        ((ViewGroup) panel("a")).getChildAt(3).performClick();
        assertTrue(panels().isEmpty());
        // So is the Back key.
        panel("b").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(panels().isEmpty());
        panel("c");
        // After 60 seconds of looper time, the panel is expected to have closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(panels().isEmpty());
        panel("d");
        // The alert vanishing from the reply is expected to close its panel.
        poll(alerts());
        assertTrue(panels().isEmpty());
        panel("e");
        MainActivity.foreground = MainActivity.dashboardVisible = true;
        // A new start request while the dashboard is in front is expected to remove the panel.
        controller.startCommand(0, 2);
        assertTrue(panels().isEmpty());
        // With the dashboard in front, a new alert opens no panel.
        poll(alerts(alert("f", "本文")));
        assertTrue(panels().isEmpty());
        MainActivity.foreground = false;
        ShadowSettings.setCanDrawOverlays(false);
        // Without the overlay permission, no panel is expected, even with the screen in the
        // background.
        poll(alerts(alert("g", "本文")));
        assertTrue(panels().isEmpty());
    }

    @Test public void seenMarkersOutliveTheServiceAndExpireAfterAWeek() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        long day = 24 * 3600 * 1000L;
        // A marker eight days old, past the week the test name allows.
        prefs.edit().putLong("seen:old", System.currentTimeMillis() - 8 * day).commit();
        start();
        poll(alerts(alert("a", "本文")));
        assertFalse(prefs.contains("seen:old"));
        assertTrue(prefs.contains("seen:a"));
        // The first posting is expected to alert.
        assertEquals(0, posted("a").flags & Notification.FLAG_ONLY_ALERT_ONCE);
        controller.destroy();
        notifications.cancelAll();
        // Clears the posted notifications and the windows so the restarted service begins from
        // nothing but the stored preferences.
        ShadowWindowManagerImpl.reset();
        start();
        poll(alerts(alert("a", "本文")));
        assertTrue(prefs.contains("seen:a"));
        // The stored marker is expected to make the repost quiet and to stop a second panel.
        assertTrue((posted("a").flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertTrue(panels().isEmpty());
    }

    @Test public void stopsWhenDisabledAndCleansUpOnDestroy() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        AlertService service = start();
        panel("a");
        prefs.edit().putBoolean("enabled", false).commit();
        // Monitoring off is expected to make the service stop itself at a later poll.
        await(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
        assertNull(posted("a"));
        // Destroying is expected to remove both the alert's notification and its panel.
        assertTrue(panels().isEmpty());
    }
}

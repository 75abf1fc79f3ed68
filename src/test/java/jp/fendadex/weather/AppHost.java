/*
 * Starts the app with Robolectric as its host, against an alert server such as
 * stubs/AlertServer.java: mvn -q test -Dtest=AppHost -Dserver=http://127.0.0.1:8095 -Dseconds=30
 * It does the launcher's, the system's and the user's part, then prints each change of the
 * status, the alert notifications and the overlay panel while the service really polls.
 */
package jp.fendadex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Lets the service poll for the span set by the "seconds" property, printing each change, then
     * turns monitoring off and waits for the service to stop.
     */
    @Test public void run() throws InterruptedException {
        // setup() takes the activity through create, start and resume, as a launcher would.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        // Goes from the content view to the activity's root column, then to its second child: the
        // settings column with the field, the switch, the status and the overlay button.
        ViewGroup settings = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(
                android.R.id.content)).getChildAt(0)).getChildAt(1);
        ((EditText) settings.getChildAt(0)).setText(System.getProperty("server"));
        // Toggles the switch from its stored state. With "enabled" unset it turns on, which saves
        // the address and requests AlertService.
        settings.getChildAt(1).performClick();
        // Robolectric records the start request instead of running it, so the service is built
        // from that recorded intent.
        ServiceController<AlertService> service = Robolectric.buildService(AlertService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Plays the user granting the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        // Leaves MainActivity.foreground false, so the service is free to open panels.
        screen.pause().stop();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        String status = "";
        String panel = "";
        Map<Integer, String> shown = new HashMap<>();
        // Defaults to 30 seconds when the property is absent.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            // The looper's clock follows real time, so the panel's auto-close comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).getString("status", "");
            if (!now.equals(status)) System.out.println("status: " + (status = now));
            Map<Integer, String> posted = new HashMap<>();
            for (StatusBarNotification n : notifications.getActiveNotifications()) {
                // Skips id 100, the service's own foreground notification.
                if (n.getId() == 100) continue;
                String text = n.getNotification().extras.getString(Notification.EXTRA_TITLE)
                        + " / " + n.getNotification().extras.getString(Notification.EXTRA_TEXT);
                posted.put(n.getId(), text);
                if (!text.equals(shown.get(n.getId()))) System.out.println("notification " + n.getId() + " posted: " + text);
            }
            // An id present in the last round but missing now has been cancelled.
            for (int id : shown.keySet()) if (!posted.containsKey(id)) System.out.println("notification " + id + " cancelled");
            shown = posted;
            String open = "";
            for (View view : windows.getViews()) {
                // Only the window with the panel's title counts; any other view is skipped.
                if (!"川南町 防災通知".contentEquals(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle())) continue;
                ViewGroup overlay = (ViewGroup) view;
                // The panel's text is its first child, then the first child of its second child.
                open = ((TextView) overlay.getChildAt(0)).getText() + " / "
                        + ((TextView) ((ViewGroup) overlay.getChildAt(1)).getChildAt(0)).getText();
            }
            if (!open.equals(panel)) System.out.println(open.isEmpty() ? "panel closed" : "panel opened: " + open);
            panel = open;
            Thread.sleep(100);
        }
        // Bringing the screen back sets foreground again, and with monitoring still on, sends a
        // fresh start request.
        screen.restart().resume();
        // The second click turns the switch off, which only clears "enabled".
        settings.getChildAt(1).performClick();
        // Has no time limit: it waits for the service to notice at a later poll and stop itself.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Runs the service's cleanup before the run ends.
        service.destroy();
        System.out.println("service stopped");
    }
}

/*
 * Drives MainActivity under Robolectric through its views by child index: toggle 0, settings 1 and
 * dashboard 2, and inside the settings, field 0 and switch 1. It checks that turning monitoring on
 * stores the address and the flag and requests AlertService. It then checks that the dashboard
 * loads that same address.
 */
package jp.fendadex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void monitoringOnSavesAddressStartsServiceAndDashboardShowsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup screen = (ViewGroup) root.getChildAt(0);
        ViewGroup settings = (ViewGroup) screen.getChildAt(1);
        ((EditText) settings.getChildAt(0)).setText("http://127.0.0.1:8095");
        ((Switch) settings.getChildAt(1)).setChecked(true);

        SharedPreferences prefs = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        // The switch's listener saved the field's text with apply, which is visible to reads at
        // once.
        assertEquals("http://127.0.0.1:8095", prefs.getString("server", null));
        assertTrue(prefs.getBoolean("enabled", false));
        // Robolectric records the start request, so the test checks its target class rather than a
        // running service.
        assertEquals(AlertService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        ((Button) screen.getChildAt(0)).performClick();
        WebView dashboard = (WebView) screen.getChildAt(2);
        assertEquals(View.VISIBLE, dashboard.getVisibility());
        assertEquals("http://127.0.0.1:8095", shadowOf(dashboard).getLastLoadedUrl());
        assertTrue(MainActivity.dashboardVisible);
        // Still true because setup() resumed the activity.
        assertTrue(MainActivity.foreground);
        // Pausing is expected to clear the flag.
        controller.pause();
        assertFalse(MainActivity.foreground);
    }
}

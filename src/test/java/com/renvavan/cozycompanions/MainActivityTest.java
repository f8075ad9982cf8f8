/*
 * Drives MainActivity and CompanionService under Robolectric: the main screen's first labels, the
 * start path from the notification permission request to the started service with its overlays and
 * notification, the stop path, and a switch change reaching the running service as an update. The
 * shared service field holds whichever controller a test built, and the @After hook destroys it so
 * no service outlives its test.
 */
package com.renvavan.cozycompanions;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceController<CompanionService> service;

    @After public void stop() { if (service != null) service.destroy(); }

    @Test public void startsOnItsMainScreen() {
        MainActivity activity = Screens.open().get();
        View screen = activity.getWindow().getDecorView();
        assertNotNull(Screens.label(screen, "Overview"));
        assertNotNull(Screens.label(screen, "Wallet · 0 Coins"));
        assertNotNull(Screens.label(screen, "Weather · Choose a city"));
        assertTrue(CompanionService.controlsOpen);
    }

    @Test public void startShowsThePairWithAGreetingAndStopEndsIt() {
        // Grants overlay drawing before Start is pressed, as Screens.startPair does.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Screens.open().get();
        Screens.press(activity, "Start Felix + Ravi");
        // Notifications are asked for first; the pair starts even when the answer is no.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers request code 1 with a denial; the assertions after it show the activity still
        // moves to the back and sends the START intent.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(CompanionService.START, started.getAction());
        // Cleared before the service is created, in the same order Screens.startPair uses.
        CompanionService.controlsOpen = false;
        service = Robolectric.buildService(CompanionService.class, started).create().startCommand(0, 1);
        // Advances the main looper by one second of virtual time, so delayed work posted at start
        // runs before the windows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CompanionService.active);
        List<View> windows = Screens.overlays(service.get());
        // Two pets and the bubble of whoever greets first.
        assertEquals(3, windows.size());
        // Either pet may greet, so only the combined length of their words has to be above zero.
        assertTrue(service.get().felix.words.length() + service.get().ravi.words.length() > 0);
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Felix + Ravi are here", shadowOf(notices).getAllNotifications().get(0).extras.getString("android.title"));

        Screens.press(activity, "Stop Felix + Ravi");
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(CompanionService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // Nulled after this manual destroy so the @After hook does not destroy the same controller
        // a second time.
        service = null;
        assertFalse(CompanionService.active);
        // Checked on the application context once the service is gone: no visible application
        // overlay window remains.
        assertTrue(Screens.overlays(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test public void aChangedSettingReachesTheRunningPair() {
        MainActivity activity = Screens.open().get();
        service = Screens.startPair(activity);
        assertTrue(service.get().showNames);
        Switch names = (Switch) Screens.label(activity.getWindow().getDecorView(), "Show names");
        names.setChecked(false);
        // Turning the switch off sends an UPDATE intent, which the test delivers by hand with
        // start id 2.
        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals(CompanionService.UPDATE, update.getAction());
        service.withIntent(update).startCommand(0, 2);
        assertFalse(service.get().showNames);
    }
}

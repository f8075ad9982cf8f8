/*
 * The start: brings up MainActivity under Robolectric, presses "Start Felix + Ravi" and writes PNGs
 * of the main screen and of every overlay window (pets, bubbles) to target/screens/.
 * Run with: mvn test -Dtest=Launch
 */
package com.renvavan.cozycompanions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Screens.open();
        MainActivity activity = controller.get();
        File folder = new File("target/screens");
        folder.mkdirs();
        // The whole scrolling column, not only the part a 470 px tall screen shows.
        Screens.png(Screens.find(activity.getWindow().getDecorView(), ScrollView.class).getChildAt(0), new File(folder, "main.png"));
        Screens.press(activity, "Start Felix + Ravi");
        Intent started = shadowOf(activity).getNextStartedService();
        controller.pause();
        CompanionService service = Robolectric.buildService(CompanionService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<View> windows = Screens.overlays(service);
        for (int i = 0; i < windows.size(); i++) Screens.png(windows.get(i), new File(folder, "overlay-" + i + ".png"));
        System.out.println("Wrote " + (windows.size() + 1) + " screens to " + folder.getAbsolutePath());
    }
}

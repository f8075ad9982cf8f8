/*
 * The start: brings up MainActivity under Robolectric, presses "Start Felix + Ravi" and writes PNGs
 * of the main screen and of every overlay window (pets, bubbles) to target/screens/.
 * Run with: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.renvavan.cozycompanions;

import android.view.View;
import android.widget.ScrollView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        MainActivity activity = Screens.open().get();
        File folder = new File("target/screens");
        folder.mkdirs();
        // The whole scrolling column, not only the part a 470 px tall screen shows.
        Screens.png(Screens.find(activity.getWindow().getDecorView(), ScrollView.class).getChildAt(0), new File(folder, "main.png"));
        CompanionService service = Screens.startPair(activity).get();
        List<View> windows = Screens.overlays(service);
        for (int i = 0; i < windows.size(); i++) Screens.png(windows.get(i), new File(folder, "overlay-" + i + ".png"));
        System.out.println("Wrote " + (windows.size() + 1) + " screens to " + folder.getAbsolutePath());
    }
}

/*
 * Test helpers: open MainActivity past its loading splash, press a labelled button, list the
 * overlay windows a context added and draw a view into a PNG.
 */
package com.renvavan.cozycompanions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

final class Screens {
    /** Builds and resumes MainActivity, then reports the splash as drawn (the host draws no frames), so the main screen loads. */
    static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        for (int i = 0; i < 5 && find(decor, ScrollView.class) == null; i++) {
            decor.getViewTreeObserver().dispatchOnDraw();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** The first view in the tree, depth first, that matches. */
    static View first(View root, Predicate<View> wanted) {
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        return type.cast(first(root, type::isInstance));
    }

    /** The first text in the tree that starts with the given words. */
    static TextView label(View root, String text) {
        return (TextView) first(root, view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(text));
    }

    static void press(MainActivity activity, String text) {
        press(activity.getWindow().getDecorView(), text);
    }

    static void press(View root, String text) {
        TextView view = label(root, text);
        if (view == null) throw new AssertionError("No " + text + " on the screen");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads and the main looper run until done holds, for at most five seconds. */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
        if (!done.getAsBoolean()) throw new AssertionError("Timed out");
    }

    /** The dialog that opened last, and what it shows. */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static View shown() { return dialog().getWindow().getDecorView(); }

    /** Presses Start and hands the intent the activity sent to the service, as Android would. */
    static ServiceController<CompanionService> startPair(MainActivity activity) {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        press(activity, "Start Felix + Ravi");
        CompanionService.controlsOpen = false;
        ServiceController<CompanionService> service = Robolectric.buildService(CompanionService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return service;
    }

    /** The overlay windows (pets, bubbles, home) that are added and showing. */
    static List<View> overlays(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && view.getVisibility() == View.VISIBLE) views.add(view);
        return views;
    }

    static Bitmap draw(View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : 1080, height = view.getHeight() > 0 ? view.getHeight() : 1920;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void png(View view, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Shows a dialog for each companion's size and pin, plus the quiet-animation and routine toggles,
 * and saves them all in one call to EconomyStore.setComfort. The controls open with values from
 * one snapshot of the life state. Saving takes a fresh snapshot and the companions' current
 * anchors from CompanionService, then decides which anchor to store for each pin.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

final class ComfortPanel {
    static AlertDialog show(Activity activity, Runnable changed) throws Exception {
        EconomyStore store = EconomyStore.get(activity);
        // This snapshot only seeds the controls; the save handler reads the state again.
        LifeCore.State life = store.snapshot().life;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(SoftUi.dp(activity, 22), SoftUi.dp(activity, 10),
            SoftUi.dp(activity, 22), SoftUi.dp(activity, 20));
        TextView intro = new TextView(activity);
        intro.setText("Size each companion separately. Pinned companions can visit each other, then return to their spot. Dragging one moves its spot.");
        intro.setPadding(0, 0, 0, SoftUi.dp(activity, 16));
        content.addView(intro);
        // Index 0 is Felix and index 1 is Ravi in both arrays, matching the anchor ids passed to
        // CompanionService.anchor below.
        SeekBar[] sizeBars = new SeekBar[2];
        CheckBox[] pins = new CheckBox[2];
        for (int i = 0; i < 2; i++) {
            final int id = i;
            TextView label = new TextView(activity);
            int size = i == 0 ? life.felixSize : life.raviSize;
            label.setText((i == 0 ? "Felix" : "Ravi") + " · " + size + "%");
            content.addView(label);
            SeekBar bar = sizeBars[i] = new SeekBar(activity);
            // Sizes are percentages limited to 60–140, so a stored 100 opens the bar in the middle
            // of its range.
            bar.setMin(60); bar.setMax(140); bar.setProgress(size);
            content.addView(bar);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only the label follows the bar while it moves; nothing is saved until the
                // positive button is pressed.
                @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                    label.setText((id == 0 ? "Felix" : "Ravi") + " · " + p + "%");
                }
                @Override public void onStartTrackingTouch(SeekBar b) { }
                @Override public void onStopTrackingTouch(SeekBar b) { }
            });
            CheckBox box = pins[i] = new CheckBox(activity);
            box.setText("Keep " + (i == 0 ? "Felix" : "Ravi") + " near this spot");
            box.setChecked(i == 0 ? life.pinFelix : life.pinRavi);
            content.addView(box);
        }
        CheckBox quiet = new CheckBox(activity);
        quiet.setText("Quieter animations · fewer movements and effects");
        quiet.setChecked(life.quietAnimations);
        content.addView(quiet);

        CheckBox routines = new CheckBox(activity);
        routines.setText("Little routines · blankets, collars, and saved seats");
        routines.setChecked(life.routines);
        content.addView(routines);

        TextView autoNote = new TextView(activity);
        autoNote.setText("Automatic routines also follow Meet automatically. Room actions are always available.");
        content.addView(autoNote);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("How they keep you company").setView(scroll)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save comfort settings", null).create();
        dialog.setOnShowListener(d -> {
            // Styling is applied once the dialog is shown and its buttons exist.
            SoftUi.dialog(dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    // Re-reading the state picks up anchor changes made while the dialog was open.
                    LifeCore.State latest = store.snapshot().life;
                    // Current anchors for Felix (0) and Ravi (1), each read as an x, y pair.
                    int[] felix = CompanionService.anchor(activity, 0);
                    int[] ravi = CompanionService.anchor(activity, 1);
                    // The stored anchor is kept only when a companion was already pinned and stays
                    // pinned. Newly pinned or unpinned companions take their current anchor. For
                    // example, if pinFelix was false and the box is now checked, felix[0] and
                    // felix[1] become the saved spot.
                    store.setComfort(sizeBars[0].getProgress(), sizeBars[1].getProgress(),
                        quiet.isChecked(), routines.isChecked(),
                        pins[0].isChecked(), pins[1].isChecked(),
                        latest.pinFelix && pins[0].isChecked() ? latest.felixAnchorX : felix[0],
                        latest.pinFelix && pins[0].isChecked() ? latest.felixAnchorY : felix[1],
                        latest.pinRavi && pins[1].isChecked() ? latest.raviAnchorX : ravi[0],
                        latest.pinRavi && pins[1].isChecked() ? latest.raviAnchorY : ravi[1]);
                    // The caller is told about the change before the dialog closes; if either step
                    // throws, the message appears as a toast and the dialog stays open.
                    changed.run();
                    dialog.dismiss();
                } catch (Exception bad) { Toast.makeText(activity, bad.getMessage(), Toast.LENGTH_LONG).show(); }
            });
        });
        dialog.show();
        return dialog;
    }
}

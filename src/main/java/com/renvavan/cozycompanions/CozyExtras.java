/*
 * Shows and stores the room color, sound, volume and chatter settings in the "cozy_extras"
 * preferences. Other code reads them back with prefs() and roomKey(). The color and chatter pace
 * are stored as spinner positions, and every read clamps them to the valid range. Saving writes
 * all values in one edit, plays a click and then runs the caller's changed callback.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class CozyExtras {
    /**
     * KEYS and LABELS are matched by index; the stored "room_color" is a position in both.
     */
    static final String[] KEYS = { "teal", "lavender", "cream" };
    static final String[] LABELS = { "Classic teal", "Soft lavender", "Warm cream" };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cozy_extras", Context.MODE_PRIVATE);
    }

    static String roomKey(Context context) {
        // Clamping keeps an out-of-range stored index from overflowing the array; for example, 7
        // maps to 2, which is "cream".
        int index = Math.max(0, Math.min(KEYS.length - 1, prefs(context).getInt("room_color", 0)));
        return KEYS[index];
    }

    static AlertDialog show(Activity activity, Runnable changed) {
        SharedPreferences prefs = prefs(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = SoftUi.dp(activity, 20); panel.setPadding(padding, padding, padding, padding);

        TextView colorHeader = new TextView(activity);
        colorHeader.setText("Room color · Halloween keeps its own toggle.");
        panel.addView(colorHeader);
        Spinner color = new Spinner(activity);
        color.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, LABELS));
        // The same clamp as roomKey, so the spinner opens on the color actually in use.
        color.setSelection(Math.max(0, Math.min(KEYS.length - 1, prefs.getInt("room_color", 0))));
        panel.addView(color);

        Switch sounds = new Switch(activity); sounds.setText("Gentle retro sounds");
        sounds.setChecked(prefs.getBoolean("sounds", false));
        panel.addView(sounds);
        TextView volumeLabel = new TextView(activity);
        panel.addView(volumeLabel);
        SeekBar volume = new SeekBar(activity); volume.setMax(100);
        // Clamped with the same 30 default that CozyAudio uses, so the slider shows the volume
        // that would play.
        volume.setProgress(Math.max(0, Math.min(100, prefs.getInt("volume", 30))));
        volumeLabel.setText("Volume · " + volume.getProgress() + "%");
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                volumeLabel.setText("Volume · " + value + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        panel.addView(volume);
        Switch chatter = new Switch(activity); chatter.setText("Idle thoughts + little conversations");
        chatter.setChecked(prefs.getBoolean("chatter", true)); panel.addView(chatter);
        Spinner pace = new Spinner(activity);
        pace.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item,
            new String[] { "Chatty · 18–35 active seconds", "Cozy · 34–59 active seconds", "Occasional · 70–110 active seconds" }));
        // Three pace options at positions 0–2; the default position 1 is the middle option.
        pace.setSelection(Math.max(0, Math.min(2, prefs.getInt("chatter_pace", 1)))); panel.addView(pace);
        TextView chatterNote = new TextView(activity);
        chatterNote.setText("They wait for quiet moments. Speech bubbles must be on.");
        panel.addView(chatterNote);

        ScrollView scroll = new ScrollView(activity); scroll.addView(panel);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Room, sound + chatter").setView(scroll)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save + preview", (d, w) -> {
                // apply() updates the in-memory preferences at once, so the click below already
                // uses the new sound and volume settings.
                prefs.edit().putInt("room_color", color.getSelectedItemPosition())
                    .putBoolean("sounds", sounds.isChecked())
                    .putInt("volume", volume.getProgress())
                    .putBoolean("chatter", chatter.isChecked())
                    .putInt("chatter_pace", pace.getSelectedItemPosition()).apply();
                // The click previews the new settings and stays silent if sounds were just turned
                // off.
                CozyAudio.play(activity, "click");
                changed.run();
            }).create();
        dialog.show(); SoftUi.dialog(dialog);
        return dialog;
    }
}

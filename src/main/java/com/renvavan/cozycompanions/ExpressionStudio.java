/*
 * Builds and runs the expressions and weather dialog over the given Activity. The switches write
 * their flags to the appearance_v1 preferences and call changed. The face spinner redraws the
 * two-up preview through ExpressionArt.preview from the current economy snapshot. The try-on and
 * weather buttons send intents to CompanionService, dismiss the dialog and send the task to the
 * background. The dialog, spinner and preview fields are set only while the dialog is open, and
 * destroy marks the object dead so the dismissal does not call changed.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class ExpressionStudio {
    private final Activity activity;
    private final Runnable changed;
    private AlertDialog dialog;
    private Spinner face;
    private ImageView preview;
    /**
     * Set only by destroy, so the dismiss listener skips the changed callback during teardown.
     */
    private boolean dead;

    ExpressionStudio(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
    }

    void show() {
        // A second show while the dialog is up is ignored, so there is never more than one dialog
        // or set of views.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = SoftUi.dp(activity, 18);
        page.setPadding(pad, pad, pad, pad);
        label(page, "A little more on their faces.", 20);
        label(page, "Expressions follow head pats, shared moments and moods. Trying a face keeps their outfit and never awards currency.", 13);
        SharedPreferences p = activity.getSharedPreferences("appearance_v1", Activity.MODE_PRIVATE);
        Switch enabled = new Switch(activity);
        enabled.setText("Automatic facial expressions");
        enabled.setChecked(Appearance.expressive(activity));
        page.addView(enabled);
        enabled.setOnCheckedChangeListener((b, c) -> {
            p.edit().putBoolean("expressive_faces", c).apply(); changed.run();
        });
        face = new Spinner(activity);
        face.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, ExpressionRules.NAMES));
        // Starts on index 2 rather than on the Automatic entry at 0.
        face.setSelection(2);
        page.addView(face, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 48)));
        preview = new PixelImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("Expression preview of Felix and Ravi");
        page.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 190)));
        face.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every selection rebuilds the preview bitmap from the stored assets.
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) { refreshFace(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // who -1 targets both companions; 0 and 1 pick one of them.
        button(page, "Try on both", () -> sendFace(-1));
        button(page, "Try on Felix", () -> sendFace(0));
        button(page, "Try on Ravi", () -> sendFace(1));
        label(page, "Weather at their window", 18);
        Switch weatherMoments = new Switch(activity);
        weatherMoments.setText("Little weather moments");
        weatherMoments.setChecked(Appearance.weatherMoments(activity));
        page.addView(weatherMoments);
        weatherMoments.setOnCheckedChangeListener((b, c) -> {
            p.edit().putBoolean("weather_moments", c).apply(); changed.run();
        });
        int weather = Appearance.weather(activity);
        // A negative weather value shows the setup hint, which also avoids indexing
        // WeatherRules.NAMES with it.
        label(page, weather < 0 ? "Choose a city in Display properties. Automatic weather moments use a recent header reading, with automatic meetings and routines enabled. No extra network requests."
                : "Current city mood: " + WeatherRules.NAMES[weather] + ". Only whole automatic moments can earn the usual sit-together reward.", 12);
        label(page, "Preview any weather · no currency reward", 13);
        Spinner weatherPreview = new Spinner(activity);
        weatherPreview.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, WeatherRules.NAMES));
        // Defaults to index 1 of the weather names.
        weatherPreview.setSelection(1);
        page.addView(weatherPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 48)));
        // The spinner position is sent as the weather index; nothing here writes stored weather.
        button(page, "Preview this weather moment", () -> send(new Intent(
                activity, CompanionService.class).setAction("cozy.WEATHER").putExtra(
                "weather", weatherPreview.getSelectedItemPosition())));
        label(page, "Weather previews are make-believe. They do not change the header or your saved city weather. The room window follows recent city weather, too.", 12);
        ScrollView scroll = new ScrollView(activity); scroll.addView(page);
        dialog = new AlertDialog.Builder(activity).setTitle("Expressions + weather moments")
                .setView(scroll).setPositiveButton("Done", null).create();
        // Clearing the view fields turns a late refreshFace into a no-op and lets the next show
        // rebuild everything.
        dialog.setOnDismissListener(d -> {
            dialog = null;
            preview = null;
            face = null;
            if (!dead) changed.run();
        });
        // refreshFace runs after show so the preview is filled as soon as the dialog appears.
        dialog.show(); SoftUi.dialog(dialog); refreshFace();
    }

    private void sendFace(int who) {
        send(new Intent(activity, CompanionService.class).setAction("cozy.EXPRESSION")
                .putExtra("who", who).putExtra("face", face.getSelectedItemPosition()));
    }

    /**
     * Without a running service nothing is sent and the dialog stays open. On success the dialog
     * closes, which triggers changed through the dismiss listener, and then the task moves to the
     * back. A failed start only shows a toast.
     */
    private void send(Intent i) {
        if (!CompanionService.active) {
            notice("Start Felix + Ravi from Home first. You can still view expressions here.");
            return;
        }
        try {
            activity.startForegroundService(i);
            if (dialog != null) dialog.dismiss();
            activity.moveTaskToBack(true);
        } catch (Exception e) { notice("Couldn't start the preview: " + e.getMessage()); }
    }

    private void refreshFace() {
        if (preview == null || face == null) return;
        // If artwork is missing, preview throws; the message is shown as a toast and the old image
        // is kept.
        try {
            // getSelectedItemPosition gives -1 when nothing is selected; clamping to 0 makes that
            // case show the mood-based face.
            preview.setImageBitmap(ExpressionArt.preview(activity,
                    EconomyStore.get(activity).snapshot(),
                    Math.max(0, face.getSelectedItemPosition())));
        } catch (Exception e) { notice(e.getMessage()); }
    }

    private void label(LinearLayout parent, String text, int size) {
        TextView t = new TextView(activity); t.setText(text); t.setTextColor(SoftUi.INK);
        t.setTextSize(size); t.setPadding(0, SoftUi.dp(activity, 7), 0, SoftUi.dp(activity, 7));
        parent.addView(t);
    }
    private void button(LinearLayout parent, String text, Runnable action) {
        Button b = new Button(activity); b.setText(text); b.setAllCaps(false);
        parent.addView(b); b.setOnClickListener(v -> action.run());
    }
    private void notice(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    /**
     * Sets dead before dismissing so the dismiss listener skips changed during teardown.
     */
    void destroy() { dead = true; if (dialog != null) dialog.dismiss(); }
}

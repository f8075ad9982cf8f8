/*
 * Builds two modal panels, one for bond level, moods and affection scenes and one for buying and
 * placing home furniture, on top of a shared EconomyStore. Each panel is built from a store
 * snapshot. Its listeners compare widget state with a fresh snapshot before writing, then run the
 * changed callback. Every open dialog is tracked in a list so destroy() can dismiss them all, and
 * the destroying flag keeps those dismissals from running changed. The syncing flag is raised
 * while code sets widgets itself, so their listeners don't write that state back. Scene buttons
 * dismiss their panel before handing a scene id to play.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.function.IntConsumer;

final class LifePanels {
    private final Activity activity;
    private final EconomyStore store;
    private final Runnable changed;
    private final IntConsumer play;
    private final ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * destroying is only set by destroy(). syncing is true only inside the home refresh, while
     * check boxes are set by code.
     */
    private boolean destroying, syncing;

    LifePanels(Activity activity, Runnable changed, IntConsumer play) throws Exception {
        this.activity = activity;
        this.changed = changed;
        this.play = play;
        // EconomyStore.get can throw, which is why the constructor declares Exception.
        store = EconomyStore.get(activity);
    }

    /**
     * Converts dp to whole pixels for this screen's density. At density 2.0, 20 becomes 40.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout root() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), dp(20));
        return layout;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(76, 56, 93));
        view.setPadding(0, dp(7), 0, dp(7));
        return view;
    }

    private Button button(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(Color.rgb(76, 56, 93));
        layout.addView(button);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private Spinner choice(LinearLayout layout, String[] values, int initial) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(initial);
        // The height is fixed at 48dp.
        layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        return spinner;
    }

    /**
     * Spinners also report the initial selection once laid out, so every action given here must
     * treat an unchanged selection as a no-op.
     */
    private void selected(Spinner spinner, Runnable action) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> a, View v, int p, long i) {
                if (!syncing) action.run();
            }
            @Override public void onNothingSelected(AdapterView<?> a) {}
        });
    }

    /**
     * The null positive listener means Done just dismisses the dialog. The dialog joins the list
     * before it is shown so destroy() can always reach it. Its dismiss listener removes it again
     * and notifies changed unless the whole panel set is being torn down.
     */
    private AlertDialog show(String title, LinearLayout layout) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title).setView(scroll).setPositiveButton("Done", null).create();
        dialogs.add(dialog);
        dialog.setOnDismissListener(d -> { dialogs.remove(dialog); if (!destroying) changed.run(); });
        dialog.show();
        SoftUi.dialog(dialog);
        return dialog;
    }

    /**
     * Every store failure is shown as a long toast of the exception message, and the panel stays
     * open.
     */
    private void error(Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show(); }

    /**
     * Reads one snapshot for the whole panel. level indexes LEVEL_NAMES and THRESHOLDS as level -
     * 1, so it is expected to be 1 to 5.
     */
    void bond() {
        EconomyCore.State state = store.snapshot();
        LifeCore.State life = state.life;
        int level = LifeCore.level(state.interactions);
        LinearLayout layout = root();
        layout.addView(text("Level " + level + " · " + LifeCore.LEVEL_NAMES[level - 1], 22));
        layout.addView(text(state.interactions + " completed moments. Progress stays when you take a break.", 13));
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1_000);
        long base = LifeCore.THRESHOLDS[level - 1];
        // At level 5 there is no next threshold, so goal equals base. The level == 5 branch below
        // skips the division, which would otherwise be by zero.
        long goal = level < 5 ? LifeCore.THRESHOLDS[level] : base;
        // Shows the share of the way from this level's threshold to the next, out of 1000. With
        // base 10, goal 30 and 20 interactions: (20 - 10) * 1000 / 20 = 500, so the bar is half
        // full.
        progress.setProgress(level == 5 ? 1_000 : (int) Math.min(1_000, (state.interactions - base) * 1_000 / (goal - base)));
        layout.addView(progress);
        layout.addView(text(level == 5
                ? "Home with you: familiar greetings and all affection scenes unlocked."
                : (goal - state.interactions) + " more completed moments to level " + (level + 1) + ".", 13));
        // The mood headings are kept so apply can rewrite them after a save without rebuilding the
        // panel.
        TextView[] summaries = new TextView[2];
        for (int index = 0; index < 2; index++) {
            layout.addView(summaries[index] = text((index == 0 ? "Felix" : "Ravi") + " · "
                    + LifeCore.MODES[LifeCore.mood(life, index, LocalTime.now().getHour(), state.interactions)], 18));
            layout.addView(text(LifeCore.preferenceSummary(life, index), 13));
        }
        layout.addView(text("Favorites grow from choices made in this update. Matching a known favorite gets special dialogue.", 12));
        layout.addView(text("Felix's mood", 14));
        Spinner felix = choice(layout, LifeCore.MODES, life.felixMode);
        layout.addView(text("Ravi's mood", 14));
        Spinner ravi = choice(layout, LifeCore.MODES, life.raviMode);
        CheckBox spontaneous = new CheckBox(activity);
        spontaneous.setText("Choose unlocked affection moments automatically");
        spontaneous.setChecked(life.spontaneous);
        layout.addView(spontaneous);
        layout.addView(text("Cookie flavor to share", 14));
        Spinner snack = choice(layout, LifeCore.SNACK_NAMES, life.snackKind);
        // Saves only when a spinner changed or the checkbox differs from the stored state. This
        // makes the initial spinner callbacks and repeated events harmless. A -1 position means no
        // selection and is ignored. After saving, the headings are recomputed from the new
        // snapshot and the current hour.
        Runnable apply = () -> {
            try {
                LifeCore.State current = store.snapshot().life;
                int f = felix.getSelectedItemPosition(), r = ravi.getSelectedItemPosition(), s = snack.getSelectedItemPosition();
                if (f < 0 || r < 0 || s < 0 || (current.felixMode == f && current.raviMode == r
                        && current.snackKind == s && current.spontaneous == spontaneous.isChecked())) return;
                store.setLife(f, r, s, spontaneous.isChecked());
                EconomyCore.State saved = store.snapshot();
                for (int index = 0; index < 2; index++) {
                    summaries[index].setText((index == 0 ? "Felix" : "Ravi") + " · "
                            + LifeCore.MODES[LifeCore.mood(saved.life, index, LocalTime.now().getHour(), saved.interactions)]);
                }
                changed.run();
            } catch (Exception e) { error(e); }
        };
        selected(felix, apply);
        selected(ravi, apply);
        selected(snack, apply);
        spontaneous.setOnCheckedChangeListener((b, c) -> apply.run());
        // Filled only after show() returns. Scene buttons can then close their own panel, which
        // runs changed through the dismiss listener before play is called.
        AlertDialog[] dialog = {null};
        // Passes 2 to play. Like the scene buttons, it is enabled only while
        // CompanionService.active is set.
        button(layout, "Share this cookie", () -> { if (dialog[0] != null) dialog[0].dismiss(); play.accept(2); })
                .setEnabled(CompanionService.active);
        // Ids 8 to 10 pick MOMENT_NAMES entries by id - 1. A locked one shows the bond level it
        // needs. scene copies id so the lambda captures a fixed value.
        for (int id = 8; id <= 10; id++) {
            boolean open = LifeCore.unlocked(state.interactions, id);
            String locked = open ? "" : " · bond level " + LifeCore.required(id);
            int scene = id;
            button(layout, LifeCore.MOMENT_NAMES[id - 1] + locked, () -> {
                if (dialog[0] != null) dialog[0].dismiss();
                play.accept(scene);
            }).setEnabled(open && CompanionService.active);
        }
        if (!CompanionService.active) layout.addView(text("Start the pair from Overview to play a moment.", 12));
        dialog[0] = show("Their bond + moods", layout);
    }

    void home() {
        LinearLayout layout = root();
        layout.addView(text("A little place for them.", 22));
        layout.addView(text("Preview freely. Purchased furniture uses your wallet and stays unlocked. Drag the floating corner to place it; hold it to decorate.", 13));
        ImageView preview = new PixelImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("Preview of the selected home furniture");
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(190)));
        Spinner item = choice(layout, LifeCore.HOME_NAMES, 0);
        TextView price = text("", 13); layout.addView(price);
        Button action = button(layout, "", () -> {});
        CheckBox visible = new CheckBox(activity); visible.setText("Show their home corner"); layout.addView(visible);
        CheckBox[] pieces = new CheckBox[4];
        for (int index = 0; index < 4; index++) {
            pieces[index] = new CheckBox(activity); pieces[index].setText(LifeCore.HOME_NAMES[index]); layout.addView(pieces[index]);
        }
        layout.addView(text("Home size", 14));
        LifeCore.State state = store.snapshot().life;
        // Maps the stored size back to a spinner index: below 85 is Small, below 120 is Cozy,
        // anything else is Roomy. The stored value 100 selects Cozy.
        Spinner size = choice(layout, new String[]{"Small", "Cozy", "Roomy"},
                state.homeSize < 85 ? 0 : state.homeSize < 120 ? 1 : 2);
        // Holds the price the last refresh displayed, so buying charges what the user saw.
        final int[] currentPrice = {0};
        // Re-reads the store and syncs the check boxes. A piece can be toggled only once owned.
        // Math.max turns a -1 selection into item 0. The preview draws the placed mask plus the
        // selected item's bit, so an unowned item is shown over the current layout.
        Runnable refresh = () -> {
            EconomyCore.State current = store.snapshot();
            LifeCore.State home = current.life;
            // Each furniture item is one bit in the owned, available and placed masks.
            int position = Math.max(0, item.getSelectedItemPosition()), bit = 1 << position;
            boolean owned = (home.homeOwned & bit) != 0, available = (home.homeAvailable & bit) != 0;
            // With syncing raised, the checkbox listeners return early instead of saving these
            // programmatic changes.
            syncing = true;
            visible.setChecked(home.homeVisible);
            for (int index = 0; index < 4; index++) {
                pieces[index].setChecked((home.homePlaced & (1 << index)) != 0);
                pieces[index].setEnabled((home.homeOwned & (1 << index)) != 0);
            }
            syncing = false;
            currentPrice[0] = home.homePrices[position];
            price.setText(owned ? "Unlocked · Previewing " + LifeCore.HOME_NAMES[position]
                    : !available ? "Currently unavailable · Preview only"
                    : home.homePrices[position] + " " + current.currency + " · Wallet: " + current.balance);
            action.setText(owned ? "Place this item" : available ? "Buy + place" : "Currently unavailable");
            action.setEnabled(owned || available);
            try { preview.setImageBitmap(HomeView.preview(activity, home.homePlaced | bit)); } catch (Exception e) { error(e); }
        };
        // An unowned item is bought at the displayed price. An owned one is added to the placed
        // mask and the corner is made visible, keeping its position and size. The refresh also
        // runs on failure so the widgets match the stored state again.
        action.setOnClickListener(view -> {
            try {
                int position = item.getSelectedItemPosition();
                LifeCore.State home = store.snapshot().life;
                if ((home.homeOwned & (1 << position)) == 0) store.buyHome(position, currentPrice[0]);
                else store.setHome(true, home.homePlaced | (1 << position),
                        home.homeX, home.homeY, home.homeSize);
                changed.run(); refresh.run();
            } catch (Exception e) { error(e); refresh.run(); }
        });
        // Builds the placed mask from the four boxes, saving only if it or visibility changed.
        // With the first and third boxes checked, placed is 1 | 4 = 5.
        Runnable update = () -> {
            if (syncing) return;
            try {
                LifeCore.State home = store.snapshot().life;
                int placed = 0;
                for (int index = 0; index < 4; index++) if (pieces[index].isChecked()) placed |= 1 << index;
                if (home.homeVisible == visible.isChecked() && home.homePlaced == placed) return;
                store.setHome(visible.isChecked(), placed, home.homeX, home.homeY, home.homeSize);
                changed.run(); refresh.run();
            } catch (Exception e) { error(e); refresh.run(); }
        };
        visible.setOnCheckedChangeListener((button, checked) -> update.run());
        for (CheckBox piece : pieces) piece.setOnCheckedChangeListener((button, checked) -> update.run());
        selected(item, refresh);
        selected(size, () -> {
            if (syncing) return; try {
                LifeCore.State old = store.snapshot().life;
                // Spinner positions 0, 1 and 2 store sizes 70, 100 and 140; these fall back into
                // the same bands used above.
                int value = new int[]{70, 100, 140}[size.getSelectedItemPosition()];
                if (value != old.homeSize) { store.setHome(old.homeVisible, old.homePlaced, old.homeX, old.homeY, value); changed.run(); }
            } catch (Exception e) { error(e); }
        });
        button(layout, "Bring the corner back on screen", () -> {
            // Forces the corner visible at the fixed coordinates 700 and 9000, keeping the placed
            // items and size.
            try { LifeCore.State old = store.snapshot().life; store.setHome(true, old.homePlaced, 700, 9_000, old.homeSize);
                changed.run(); refresh.run(); } catch (Exception e) { error(e); }
        });
        AlertDialog[] dialog = {null};
        button(layout, "Visit their home", () -> {
            LifeCore.State home = store.snapshot().life;
            // Visiting needs a visible corner with at least one placed item. Whether bit 4, the
            // third furniture item, is placed chooses between passing 3 and 4 to play.
            if (!home.homeVisible || home.homePlaced == 0) {
                Toast.makeText(activity, "Show the corner and place an item first.", Toast.LENGTH_LONG).show();
                return;
            }
            if (dialog[0] != null) dialog[0].dismiss();
            play.accept((home.homePlaced & 4) == 0 ? 3 : 4);
        });
        // Runs once before showing so the price text, action button and preview start out filled
        // in.
        refresh.run();
        dialog[0] = show("Their home corner", layout);
    }

    void destroy() {
        // Set first so the dismiss listeners skip changed. A copy is iterated because each
        // dismissal removes its dialog from the list.
        destroying = true;
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }
}

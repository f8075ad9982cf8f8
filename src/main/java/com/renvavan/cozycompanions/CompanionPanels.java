/*
 * Builds the app-reaction dialogs and passes the wardrobe, scrapbook and teardown calls on to
 * ShopPanels. The reactions dialog toggles the "app_reactions" preference, shows whether Usage
 * access is granted, and lists every AppReactions rule with a checkbox, a preview button and, for
 * custom rules, a remove button. Muted rule ids live in the "muted_reactions" string set of the
 * "cozy" preferences. Every change writes the preference first and then runs the shared changed
 * callback. refresh() brings the open dialog in line with the current permission and preference
 * state.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

final class CompanionPanels {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final AppReactions reactions;
    private final ShopPanels shop;
    private final Runnable changed;

    /**
     * Called with a rule id when "Try" is pressed, so a reaction can be previewed without Usage
     * access.
     */
    private final Consumer<String> preview;
    /**
     * Set only while the reactions dialog is open and cleared on dismiss, so refresh() skips these
     * views otherwise.
     */
    private TextView usageStatus;
    private Switch reactionsEnabled;

    CompanionPanels(Activity activity, Runnable changed, Consumer<String> previewPair,
                    Runnable ownerControls) throws Exception {
        this.activity = activity;
        this.changed = changed;
        this.preview = previewPair;
        prefs = activity.getSharedPreferences("cozy", Context.MODE_PRIVATE);
        reactions = new AppReactions(activity);
        shop = new ShopPanels(activity, changed, ownerControls);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5, which rounds to
        // 50.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(18), dp(8), dp(18), dp(12));
        return layout;
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(activity); view.setText(text); view.setTextColor(SoftUi.INK);
        view.setTextSize(size); view.setPadding(0, dp(8), 0, dp(5)); return view;
    }

    private Button button(String text) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false);
        button.setTextColor(SoftUi.INK); button.setTextSize(14); return button;
    }

    private ScrollView scroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(activity); scroll.addView(content); return scroll;
    }

    void wardrobe() { shop.show(); }
    void scrapbook() { shop.scrapbook(); }
    void destroy() { shop.destroy(); }

    void reactions() {
        LinearLayout content = column();
        content.addView(label("React to the app you bring to the front. Recognition uses app identifiers, with a pause between reactions.", 13));
        reactionsEnabled = new Switch(activity); reactionsEnabled.setText("React to apps automatically");
        reactionsEnabled.setTextColor(SoftUi.INK);
        reactionsEnabled.setChecked(prefs.getBoolean("app_reactions", false)); content.addView(reactionsEnabled);
        // refresh() calls setChecked, which fires this listener again. The equality check stops
        // that echo from rewriting the preference and re-running changed.
        reactionsEnabled.setOnCheckedChangeListener((view, checked) -> {
            if (prefs.getBoolean("app_reactions", false) == checked) return;
            prefs.edit().putBoolean("app_reactions", checked).apply(); changed.run();
        });
        usageStatus = label("", 12); content.addView(usageStatus);
        Button allow = button("Allow app recognition (Usage access)"); content.addView(allow);
        allow.setOnClickListener(view -> {
            // Tries to open the Usage access screen for this package; if no activity handles it, a
            // toast gives the manual path instead.
            try { activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) { Toast.makeText(activity, "Open Settings → Special app access → Usage access → Felix + Ravi.", Toast.LENGTH_LONG).show(); }
        });
        content.addView(label("Choose which reactions to allow. Try previews work without Usage access; start your companions first.", 12));
        // The rule list has its own container so fillRules can rebuild it after an add or remove
        // without touching the rest of the dialog.
        LinearLayout list = column(); content.addView(list); fillRules(list);
        Button add = button("Add or edit an app reaction..."); content.addView(add);
        add.setOnClickListener(view -> editReaction(list));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("App reactions").setView(scroll(content))
            .setPositiveButton("Done", null).create();
        // Dropping the view references marks the dialog as closed for refresh().
        dialog.setOnDismissListener(done -> { usageStatus = null; reactionsEnabled = null; });
        // refresh() runs after show so the status label is filled as soon as the dialog appears.
        dialog.show(); SoftUi.dialog(dialog); refresh();
    }

    void refresh() {
        shop.refresh();
        // The status text is worked out again on every refresh, so it changes after the user comes
        // back from the settings screen.
        if (usageStatus != null) usageStatus.setText(AppReactions.allowed(activity)
            ? "Usage access is allowed. Enable automatic reactions above."
            : "Automatic recognition needs Usage access. The rest of the pair works without it.");
        if (reactionsEnabled != null) reactionsEnabled.setChecked(prefs.getBoolean("app_reactions", false));
    }

    private void fillRules(LinearLayout layout) {
        // Clears the previous rows so that calling this again replaces the list instead of adding
        // to it.
        layout.removeAllViews();
        Set<String> muted = prefs.getStringSet("muted_reactions", Collections.emptySet());
        for (AppReactions.Rule rule : reactions.all()) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox check = new CheckBox(activity); check.setText(rule.label); check.setTextSize(13);
            // A rule is shown as enabled unless its id is in the muted set; a missing set means
            // nothing is muted.
            check.setTextColor(SoftUi.INK); check.setChecked(!muted.contains(rule.id));
            row.addView(check, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            check.setOnCheckedChangeListener((view, checked) -> {
                // The set returned by getStringSet must not be modified, so a copy is edited and
                // written back.
                Set<String> next = new HashSet<>(prefs.getStringSet("muted_reactions", Collections.emptySet()));
                if (checked) next.remove(rule.id); else next.add(rule.id);
                prefs.edit().putStringSet("muted_reactions", next).apply(); changed.run();
            });
            Button test = button("Try"); test.setMinWidth(0); test.setMinimumWidth(0);
            row.addView(test, new LinearLayout.LayoutParams(dp(53), ViewGroup.LayoutParams.WRAP_CONTENT));
            test.setOnClickListener(view -> { preview.accept(rule.id); }); layout.addView(row);
            // Only rules whose ids start with "custom-" get a remove button; the list is rebuilt
            // after removal so the row disappears.
            if (rule.id.startsWith("custom-")) { Button remove = button("Remove this custom reaction"); layout.addView(remove);
                remove.setOnClickListener(view -> { try { reactions.remove(rule); changed.run(); fillRules(layout); }
                    catch (Exception ignored) { Toast.makeText(activity, "Couldn't remove that reaction.", Toast.LENGTH_SHORT).show(); } }); }
        }
    }

    private void editReaction(LinearLayout list) {
        LinearLayout form = column(); Button pick = button("Choose an installed app..."); form.addView(pick);
        EditText packageName = new EditText(activity); packageName.setHint("Android package name, e.g. com.discord");
        packageName.setSingleLine(); packageName.setTextSize(13); form.addView(packageName);
        EditText felix = new EditText(activity), ravi = new EditText(activity);
        for (EditText input : new EditText[] { felix, ravi }) { input.setSingleLine(); input.setTextSize(14);
            // Each line is capped at 40 characters as it is typed; AppReactions.valid checks the
            // values again on save.
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) }); form.addView(input); }
        felix.setHint("Felix says (up to 40 characters)"); ravi.setHint("Ravi says (up to 40 characters)");
        // Picking an app fills in its package name and, if a rule already matches it, loads that
        // rule's two lines so saving edits it.
        pick.setOnClickListener(view -> chooseApp(id -> { packageName.setText(id); AppReactions.Rule existing = reactions.match(id);
            if (existing != null) { felix.setText(existing.felix); ravi.setText(existing.ravi); } }));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Your app reaction").setView(scroll(form))
            .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // Saving is wired in the show listener so that invalid input or a failed add keeps the
        // form open; the dialog closes only after a successful add.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String packageValue = packageName.getText().toString().trim(); String felixValue = felix.getText().toString(); String raviValue = ravi.getText().toString();
            if (!AppReactions.valid(packageValue, felixValue, raviValue)) { Toast.makeText(activity, "Choose an app and add two lines of up to 40 characters.", Toast.LENGTH_LONG).show(); return; }
            try { reactions.add(packageValue, felixValue, raviValue); changed.run(); fillRules(list); dialog.dismiss(); }
            catch (Exception ignored) { Toast.makeText(activity, "Couldn't save that reaction.", Toast.LENGTH_SHORT).show(); }
        }));
        dialog.show(); SoftUi.dialog(dialog);
    }

    private void chooseApp(Consumer<String> selected) {
        // Only apps with a launcher activity are offered.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TreeMap<String, String> apps = new TreeMap<>(); HashSet<String> seen = new HashSet<>();
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Leaves out this app and skips packages with several launcher activities after the
            // first.
            String id = info.activityInfo.packageName; if (id.equals(activity.getPackageName()) || !seen.add(id)) continue;
            // Keys combine label and package, so the TreeMap sorts by label and two apps with the
            // same label still get separate entries.
            apps.put(info.loadLabel(activity.getPackageManager()).toString() + "\n" + id, id);
        }
        if (apps.isEmpty()) { Toast.makeText(activity, "Enter the app's package name instead.", Toast.LENGTH_LONG).show(); return; }
        // Both arrays come from the same TreeMap, so names[i] and ids[i] always belong to the same
        // app.
        String[] names = apps.keySet().toArray(new String[0]); String[] ids = apps.values().toArray(new String[0]);
        new AlertDialog.Builder(activity).setTitle("Choose an app").setItems(names, (dialog, which) -> selected.accept(ids[which]))
            .setNegativeButton("Cancel", null).show();
    }
}

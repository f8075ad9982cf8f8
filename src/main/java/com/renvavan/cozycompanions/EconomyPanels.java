/*
 * Builds the wallet, PIN and owner-controls dialogs on top of EconomyStore and runs the
 * daily-claim action. wallet() shows the balance panel, and the clock runnable refreshes it every
 * 20 seconds while the activity is in the foreground and the panel is showing. Owner actions go
 * through askPin, which runs PIN setup, unlock or change on a worker thread and, on success, hands
 * the returned string to a callback such as owner(). The owner panel packs its checkboxes into
 * bitmasks for store.configureAll. Every dismissal and pause locks store.owner, and the changed
 * runnable tells the host after claims and owner edits.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.function.Consumer;

/**
 * Holds the views of whichever dialogs are open; the dismiss listeners null them so a later call
 * rebuilds them. The host is expected to call resume, pause and destroy from the activity
 * lifecycle.
 */
final class EconomyPanels {
    private final Activity activity;
    private final Runnable changed;
    private final EconomyStore store;
    private final MomentBook book;
    private final ShopBook closet;
    /**
     * Bound to the main looper, so the clock runnable runs on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView balance;
    private TextView details;
    private TextView status;
    private Button claim;
    private AlertDialog walletDialog;
    private AlertDialog pinDialog;
    private AlertDialog ownerDialog;
    /**
     * True while a PIN worker thread is running; any askPin call in that window only shows a
     * toast, so two store.owner operations never overlap.
     */
    private boolean authBusy;
    /**
     * Set false by pause and true by resume; the clock and the PIN worker's result both check it
     * before touching the UI.
     */
    private boolean foreground = true;

    /**
     * Self-rescheduling refresh: each run posts itself 20 seconds later, and the chain ends on its
     * own once the wallet is closed or the activity is paused.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (!foreground || walletDialog == null || !walletDialog.isShowing()) return;
            refreshWallet();
            handler.postDelayed(this, 20_000);
        }
    };

    /**
     * Loads the store and both asset catalogs eagerly; any failure to load them propagates to the
     * caller as an exception.
     */
    EconomyPanels(Activity activity, Runnable changed) throws Exception {
        this.activity = activity;
        this.changed = changed;
        store = EconomyStore.get(activity);
        book = new MomentBook(activity.getAssets());
        closet = new ShopBook(activity.getAssets());
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.0, dp(19) gives 38 pixels.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(19), dp(10), dp(19), dp(15));
        return layout;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(SoftUi.INK);
        view.setPadding(0, dp(7), 0, dp(7));
        return view;
    }

    private Button button(String label) {
        Button value = new Button(activity);
        value.setText(label);
        value.setAllCaps(false);
        value.setTextColor(SoftUi.INK);
        return value;
    }

    private ScrollView scroll(LinearLayout layout) {
        ScrollView value = new ScrollView(activity);
        value.addView(layout);
        return value;
    }

    /**
     * Uses the default locale's grouping, so 1234567 becomes "1,234,567" in an English locale.
     */
    private String number(long value) { return NumberFormat.getIntegerInstance().format(value); }

    String summary()              { EconomyCore.State s = store.snapshot(); return number(s.balance) + " " + s.currency; }
    EconomyCore.State snapshot()  { return store.snapshot(); }
    boolean dailyReady()          { return store.canClaim(); }

    /**
     * Reads a negative amount from store.claim as "already claimed". Store exceptions become a
     * toast with their message. refreshWallet does nothing unless the wallet is showing, so
     * claiming from elsewhere is fine.
     */
    void claimDaily() {
        try {
            long amount = store.claim();
            refreshWallet();
            changed.run();
            Toast.makeText(activity, amount < 0
                ? "Today's reward is already claimed."
                : "Daily reward: +" + amount + " " + store.snapshot().currency, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both authorize methods pass no current PIN, so askPin sets up a PIN when none is configured
     * and unlocks otherwise; the callback receives the string returned by setup or unlock.
     */
    void authorizeSettings(Consumer<String> after) { askPin(null, after); }
    void authorizeImport(Consumer<String> after)   { askPin(null, after); }
    void ownerControls()                           { askPin(null, this::owner); }

    void resume() {
        foreground = true;
        refreshWallet();
        // Removing the callbacks before posting keeps exactly one clock chain alive, even if
        // resume is called twice.
        handler.removeCallbacks(clock);
        if (walletDialog != null && walletDialog.isShowing()) handler.post(clock);
    }

    /**
     * Locks the owner state and closes the PIN and owner dialogs, whose own dismiss listeners also
     * lock; the wallet dialog stays open across a pause.
     */
    void pause() {
        foreground = false;
        handler.removeCallbacks(clock);
        store.owner.lock();
        if (ownerDialog != null) ownerDialog.dismiss();
        if (pinDialog != null) pinDialog.dismiss();
    }

    void destroy() {
        pause();
        if (walletDialog != null) walletDialog.dismiss();
    }

    void wallet() {
        // Only one wallet dialog at a time; a second call while it is showing does nothing.
        if (walletDialog != null && walletDialog.isShowing()) return;
        LinearLayout layout = column();
        layout.addView(text("A little reward, together.", 21));
        balance = text("", 29);
        details = text("", 13);
        status = text("", 13);
        layout.addView(balance);
        layout.addView(details);
        layout.addView(status);
        claim = button("Claim daily reward");
        layout.addView(claim);
        claim.setOnClickListener(v -> claimDaily());
        Button owner = button("Owner controls · PIN");
        layout.addView(owner);
        owner.setOnClickListener(v -> askPin(null, this::owner));
        TextView note = text("This wallet is saved on this device. Move progress between Android and PC from Settings.", 12);
        note.setTextColor(SoftUi.MUTED);
        layout.addView(note);

        walletDialog = new AlertDialog.Builder(activity)
            .setTitle("Wallet + daily reward")
            .setView(scroll(layout))
            .setPositiveButton("Done", null)
            .create();
        // Clearing the view fields drops references to the closed dialog's views; refreshWallet's
        // guard on walletDialog keeps them from being used afterward.
        walletDialog.setOnDismissListener(d -> {
            handler.removeCallbacks(clock);
            store.owner.lock();
            walletDialog = null;
            balance = details = status = null;
            claim = null;
        });
        // The dialog must be showing before refreshWallet, because refreshWallet returns early
        // otherwise; the clock is then started for the periodic updates.
        walletDialog.show();
        SoftUi.dialog(walletDialog);
        refreshWallet();
        handler.post(clock);
    }

    private void refreshWallet() {
        if (walletDialog == null || !walletDialog.isShowing()) return;
        EconomyCore.State s = store.snapshot();
        balance.setText(summary());
        details.setText("+" + s.interactionReward + " per eligible completed shared moment\n"
            + "Completed interactions: " + number(s.interactions) + "\n"
            + "Total earned: " + number(s.totalEarned) + "\n"
            + "Total spent: " + number(s.totalSpent));
        // The status message checks the disabled flag first, so "turned off" wins even when
        // canClaim would report ready.
        boolean ready = store.canClaim();
        claim.setText("Claim +" + s.dailyReward + " " + s.currency);
        claim.setEnabled(ready);
        status.setText(!s.dailyEnabled ? "Daily rewards are turned off."
            : ready ? "Your daily reward is ready."
            : "Daily reward claimed. A new one is available on the next local day.");
    }

    /**
     * The length filter caps input at 12 digits; the 6-digit minimum is checked only on submit,
     * through OwnerAuth.validPin.
     */
    private EditText pin() {
        EditText value = new EditText(activity);
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        value.setSingleLine();
        value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
        return value;
    }

    /**
     * There are three modes. A non-null token means a PIN change. Otherwise the dialog sets up a
     * first PIN when none is configured, or unlocks with the existing one. The repeat field
     * appears only when a new PIN is being chosen.
     */
    private void askPin(String token, Consumer<String> success) {
        if (authBusy) { Toast.makeText(activity, "Finishing the PIN check...", Toast.LENGTH_SHORT).show(); return; }
        if (pinDialog != null && pinDialog.isShowing()) return;
        boolean change = token != null;
        boolean configured = store.owner.configured();
        boolean setup = !configured;
        LinearLayout layout = column();
        layout.addView(text(change
            ? "Choose a new PIN with 6–12 digits."
            : setup
                ? "Choose a PIN with 6–12 digits. It protects owner controls on this device."
                : "Enter the owner PIN for this device.", 13));
        EditText first = pin();
        EditText repeat = pin();
        first.setHint("Owner PIN");
        repeat.setHint("Repeat PIN");
        layout.addView(first);
        if (setup || change) layout.addView(repeat);
        TextView note = text("", 12);
        layout.addView(note);

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(change ? "Change owner PIN" : setup ? "Set your owner PIN" : "Unlock owner controls")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(setup || change ? "Set PIN" : "Unlock", null)
            .create();
        pinDialog = dialog;
        // A one-element array lets both listener lambdas share a flag they can change, which a
        // plain local variable cannot do.
        boolean[] accepted = {false};
        dialog.setOnDismissListener(d -> {
            // Closing without success locks the owner state. Change mode is excluded, so
            // cancelling a PIN change leaves the open owner panel unlocked.
            if (!accepted[0] && !change) store.owner.lock();
            // Clears the field only if it still refers to this dialog, so a dialog closed late
            // cannot wipe out a newer one.
            if (pinDialog == dialog) pinDialog = null;
        });
        // The positive button's listener is replaced after the dialog is shown, which stops the
        // default auto-dismiss; validation errors keep the dialog open with a note.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = first.getText().toString();
            if (!OwnerAuth.validPin(code)) { note.setText("Use a PIN with 6–12 digits."); return; }
            if ((setup || change) && !code.equals(repeat.getText().toString())) {
                note.setText("The two PINs don't match.");
                return;
            }
            // Inputs, both buttons and back-cancel are disabled while the worker runs, so the
            // entered PIN cannot change and the dialog cannot close mid-check.
            authBusy = true;
            first.setEnabled(false);
            repeat.setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            dialog.setCancelable(false);
            note.setText((setup || change) ? "Protecting your PIN..." : "Unlocking...");
            // The store call runs off the main thread, and its result or exception message is
            // carried back to the UI thread.
            new Thread(() -> {
                String result = null;
                String error = null;
                try {
                    if (change) { store.owner.change(token, code); result = "changed"; }
                    else if (setup) result = store.owner.setup(code);
                    else result = store.owner.unlock(code);
                } catch (Exception e) {
                    error = e.getMessage() == null ? "The PIN check could not finish." : e.getMessage();
                }
                String finalResult = result;
                String finalError = error;
                activity.runOnUiThread(() -> {
                    authBusy = false;
                    // If the activity paused or finished, or the dialog closed while the worker
                    // ran, the result is thrown away and the owner state is locked again.
                    if (!foreground || activity.isFinishing() || activity.isDestroyed()
                            || !dialog.isShowing()) { store.owner.lock(); return; }
                    if (finalError == null) {
                        // The flag is set before dismiss so the dismiss listener does not lock the
                        // session that was just unlocked.
                        accepted[0] = true;
                        dialog.dismiss();
                        success.accept(finalResult);
                    } else {
                        note.setText(finalError);
                        first.setEnabled(true);
                        repeat.setEnabled(true);
                        first.setText("");
                        repeat.setText("");
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        dialog.setCancelable(true);
                    }
                });
            }, "owner-pin").start();
        }));
        dialog.show();
        SoftUi.dialog(dialog);
    }

    /**
     * Adds a label and a single-line field to the layout. The length filter only caps the number
     * of characters typed and does not check value ranges.
     */
    private EditText field(LinearLayout layout, String name, String value, int length, boolean numeric) {
        layout.addView(text(name, 13));
        EditText field = new EditText(activity);
        field.setSingleLine();
        field.setText(value);
        field.setTextColor(SoftUi.INK);
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
        layout.addView(field);
        return field;
    }

    /**
     * store.owner.require runs before anything is built, using the string the PIN check returned.
     */
    private void owner(String token) {
        store.owner.require(token);
        EconomyCore.State s = store.snapshot();
        LinearLayout layout = column();
        layout.addView(text("Closing or leaving this panel locks it. Changes affect this device's wallet.", 12));
        EditText currency = field(layout, "Currency name", s.currency, 24, false);
        EditText interaction = field(layout, "Per completed interaction (0–1,000,000)", s.interactionReward + "", 7, true);
        EditText daily = field(layout, "Daily reward (0–1,000,000)", s.dailyReward + "", 7, true);
        EditText set = field(layout, "Set wallet balance (up to 1,000,000,000,000)", s.balance + "", 13, true);
        CheckBox dailyOn = new CheckBox(activity);
        dailyOn.setText("Enable daily rewards");
        dailyOn.setTextColor(SoftUi.INK);
        dailyOn.setChecked(s.dailyEnabled);
        layout.addView(dailyOn);
        layout.addView(text("Which shared moments earn currency?", 15));
        // Checkbox i mirrors bit i of rewardedMoments; for example, a mask of 5 checks moments 0
        // and 2. book.items must have at least 10 entries.
        CheckBox[] moments = new CheckBox[10];
        for (int i = 0; i < moments.length; i++) {
            moments[i] = new CheckBox(activity);
            moments[i].setText(book.items.get(i).label);
            moments[i].setTextColor(SoftUi.INK);
            moments[i].setChecked((s.rewardedMoments & (1 << i)) != 0);
            layout.addView(moments[i]);
        }

        layout.addView(text("Shop prices + shared unlocks", 18));
        layout.addView(text("Unavailable items are hidden from the shop. Owned pieces stay in the closet. One unlock covers both companions.", 12));
        // Shop item i uses closet.items[i] for its label, s.shopPrices[i] for its price and bit i
        // of shopAvailable for its availability.
        EditText[] price = new EditText[6];
        CheckBox[] available = new CheckBox[6];
        CheckBox[] unlocked = new CheckBox[6];
        for (int i = 0; i < 6; i++) {
            price[i] = field(layout, closet.items[i].label + " price (0–1,000,000)", s.shopPrices[i] + "", 7, true);
            available[i] = new CheckBox(activity);
            available[i].setText("Available in shop");
            available[i].setTextColor(SoftUi.INK);
            available[i].setChecked((s.shopAvailable & (1 << i)) != 0);
            layout.addView(available[i]);
            unlocked[i] = new CheckBox(activity);
            // Items already owned are shown checked and disabled, so they always stay in the owned
            // mask sent on save and cannot be un-owned from here.
            boolean owns = EconomyCore.owns(s, i);
            unlocked[i].setText(owns ? "Already unlocked for both" : "Unlock free for both companions");
            unlocked[i].setTextColor(SoftUi.INK);
            unlocked[i].setChecked(owns);
            unlocked[i].setEnabled(!owns);
            layout.addView(unlocked[i]);
        }

        layout.addView(text("Home corner catalog", 18));
        EditText[] houseFields = new EditText[4];
        CheckBox[] houseAvailable = new CheckBox[4];
        CheckBox[] houseUnlocked = new CheckBox[4];
        // Home items follow the same pattern, using LifeCore.HOME_NAMES and the life.home* masks.
        for (int i = 0; i < 4; i++) {
            houseFields[i] = field(layout, LifeCore.HOME_NAMES[i] + " price (0–1,000,000)", s.life.homePrices[i] + "", 7, true);
            houseAvailable[i] = new CheckBox(activity);
            houseAvailable[i].setText("Available in home shop");
            houseAvailable[i].setChecked((s.life.homeAvailable & (1 << i)) != 0);
            layout.addView(houseAvailable[i]);
            boolean owns = (s.life.homeOwned & (1 << i)) != 0;
            houseUnlocked[i] = new CheckBox(activity);
            houseUnlocked[i].setText(owns ? "Already unlocked" : "Unlock free");
            houseUnlocked[i].setChecked(owns);
            houseUnlocked[i].setEnabled(!owns);
            layout.addView(houseUnlocked[i]);
        }

        CheckBox override = new CheckBox(activity);
        override.setText("Creator override: allow another daily claim");
        override.setTextColor(SoftUi.INK);
        layout.addView(override);
        Button rotate = button("Change owner PIN");
        layout.addView(rotate);

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Owner controls · unlocked")
            .setView(scroll(layout))
            .setNegativeButton("Lock / close", null)
            .setPositiveButton("Save + lock", null)
            .create();
        ownerDialog = dialog;
        // Every way of closing the panel locks the owner state, refreshes any open wallet and
        // notifies the host.
        dialog.setOnDismissListener(d -> {
            store.owner.lock();
            if (ownerDialog == dialog) ownerDialog = null;
            refreshWallet();
            changed.run();
        });
        // Opens askPin in change mode with the current string; a successful change closes this
        // panel, which locks it.
        rotate.setOnClickListener(v -> askPin(token, success -> dialog.dismiss()));
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                int reward = 0;
                // Builds the moment mask from the checkboxes; for example, boxes 0 and 3 checked
                // gives 1 | 8 = 9.
                for (int i = 0; i < moments.length; i++) if (moments[i].isChecked()) reward |= 1 << i;
                int[] prices = new int[6];
                int shop = 0;
                int owned = 0;
                for (int i = 0; i < 6; i++) {
                    // An empty field makes parseInt throw, and the generic catch below shows a
                    // toast while the panel stays open. A 7-digit field accepts up to 9,999,999,
                    // so the range in the label is not checked here.
                    prices[i] = Integer.parseInt(price[i].getText().toString());
                    if (available[i].isChecked()) shop |= 1 << i;
                    if (unlocked[i].isChecked()) owned |= 1 << i;
                }
                int[] housePrices = new int[4];
                int houseShop = 0;
                int houseOwned = 0;
                for (int i = 0; i < 4; i++) {
                    housePrices[i] = Integer.parseInt(houseFields[i].getText().toString());
                    if (houseAvailable[i].isChecked()) houseShop |= 1 << i;
                    if (houseUnlocked[i].isChecked()) houseOwned |= 1 << i;
                }
                store.configureAll(token, currency.getText().toString(),
                    Integer.parseInt(interaction.getText().toString()),
                    Integer.parseInt(daily.getText().toString()), reward,
                    dailyOn.isChecked(), Long.parseLong(set.getText().toString()), override.isChecked(),
                    prices, shop, owned, housePrices, houseShop, houseOwned);
                dialog.dismiss();
            } catch (SecurityException error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            } catch (Exception error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }));
        dialog.show();
        SoftUi.dialog(dialog);
    }
}

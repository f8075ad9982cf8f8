/*
 * Builds the Android dialog for the Halloween event from the current store snapshot: theme toggle,
 * mood, daily candy, costume preview and purchase. After every change it calls back into
 * EconomyStore, runs the changed callback and calls refresh, which redraws the labels, buttons and
 * preview from a fresh snapshot. A PIN-gated owner dialog edits prices, availability and gifts for
 * the paid costumes and decorations. It locks store.owner when it closes, when the panel pauses
 * and when the main dialog is dismissed.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class HalloweenPanel {
    private final Activity activity;
    private final EconomyPanels auth;
    private final EconomyStore store;
    /**
     * changed tells the host that event state moved; arcade opens the minigames.
     */
    private final Runnable changed, arcade;
    private AlertDialog dialog, ownerDialog;
    private NightPanel night;
    private Switch theme;
    private Spinner mood, costume, actor;
    private ImageView preview;
    private TextView wallet, price;
    private Button daily, buy;
    /**
     * The price of the selected costume at the last refresh, sent as the expected price when
     * buying.
     */
    private int displayed;
    /**
     * Set by destroy, so dismissing the dialog afterward does not call changed.
     */
    private boolean destroyed;

    HalloweenPanel(Activity activity, EconomyPanels auth, Runnable changed, Runnable arcade) throws Exception {
        this.activity = activity; this.auth = auth; this.changed = changed; this.arcade = arcade;
        store = EconomyStore.get(activity);
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(SoftUi.dp(activity, 20), SoftUi.dp(activity, 6), SoftUi.dp(activity, 20), SoftUi.dp(activity, 18));
        return l;
    }
    private TextView text(LinearLayout p, String value, int sp) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(sp); t.setPadding(0, SoftUi.dp(activity, 6), 0, SoftUi.dp(activity, 7)); p.addView(t); return t; }
    private Button button(LinearLayout p, String label, Runnable action) { Button b = new Button(activity); b.setText(label); p.addView(b); b.setOnClickListener(v -> action.run()); return b; }
    private Spinner choice(LinearLayout p, String[] values, int selected) {
        Spinner s = new Spinner(activity); s.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values)); s.setSelection(selected);
        p.addView(s, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 48)));
        return s;
    }
    private void select(Spinner s, Runnable action) { s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) { action.run(); }
        public void onNothingSelected(AdapterView<?> parent) {}
    }); }

    void show() {
        // Only one panel dialog is built at a time. The dismiss listener clears dialog so the
        // panel can be rebuilt later.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout l = column();
        text(l, "The house has kept a light for you.", 22);
        text(l, "Black, crimson and candlelight gold. Quiet mysteries, without jump scares. Your Halloween theme is still a toggle.", 13);
        wallet = text(l, "", 20);
        LifeCore.State s = store.snapshot().life;
        theme = new Switch(activity); theme.setText("Halloween theme · on / off"); theme.setChecked(s.halloweenEnabled); l.addView(theme);
        text(l, "Seasonal mood reactions (with the theme on)", 13);
        mood = choice(l, FestivalRules.MOOD_NAMES, s.eventMood);
        Runnable applyTheme = () -> {
            try { LifeCore.State current = store.snapshot().life;
                // Writes only when the theme or mood really differs from the store. Spinner
                // selection callbacks can fire without a user change, and this check keeps them
                // from causing redundant writes and callbacks.
                if (current.halloweenEnabled != theme.isChecked() || current.eventMood != mood.getSelectedItemPosition()) {
                    store.setEvent(theme.isChecked(), mood.getSelectedItemPosition()); SoftUi.useHalloween(theme.isChecked()); changed.run(); if (dialog != null) SoftUi.dialog(dialog); refresh(); }
            } catch (Exception e) { notice(e.getMessage()); }
        };
        theme.setOnCheckedChangeListener((b, checked) -> applyTheme.run()); select(mood, applyTheme);
        button(l, "Play four minigames", arcade);
        button(l, "Candlelit Secrets · quests, clues + decor", () -> openNight(false));
        button(l, "The Door That Waited · story", () -> openNight(true));
        // claimCandy returns a negative value when today's claim was already taken, and the notice
        // reports that case.
        daily = button(l, "", () -> { try { long c = store.claimCandy(); notice(c < 0 ? "Already claimed for this local day." : "A little treat: +" + c + " Candy."); refresh(); } catch (Exception e) { notice(e.getMessage()); } });
        preview = new PixelImageView(activity); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); preview.setContentDescription("Costume preview of Felix and Ravi");
        l.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 180)));
        text(l, "Dress a companion · one unlock covers both", 14);
        // The costume spinner starts on Felix's costume, matching the default actor selection.
        actor = choice(l, new String[]{"Felix", "Ravi"}, 0); costume = choice(l, FestivalRules.COSTUME_NAMES, s.felixCostume);
        price = text(l, "", 13);
        buy = button(l, "", () -> { try { store.wearCostume(actor.getSelectedItemPosition(), costume.getSelectedItemPosition(), displayed); changed.run(); refresh(); } catch (Exception e) { notice(e.getMessage()); } });
        // Switching companion moves the costume spinner to what that companion wears now, so the
        // preview and price follow.
        select(actor, () -> { LifeCore.State c = store.snapshot().life; costume.setSelection(actor.getSelectedItemPosition() == 0 ? c.felixCostume : c.raviCostume); refresh(); });
        select(costume, this::refresh);
        text(l, "New: Crimson Regent, Candlekeeper and Moth Masquerade. Earn Candy through clues, quests and four arcade games. Costumes sit over your everyday outfit.", 12);
        button(l, "Candy + costume owner controls · PIN", () -> { if (auth != null) auth.authorizeSettings(this::owner); });
        ScrollView scroll = new ScrollView(activity); scroll.addView(l);
        dialog = new AlertDialog.Builder(activity).setTitle("Candlelit Secrets").setView(scroll).setPositiveButton("Done", null).create();
        // Clearing dialog here turns refresh into a no-op once the window is gone.
        dialog.setOnDismissListener(d -> { dialog = null; store.owner.lock(); if (!destroyed) changed.run(); });
        dialog.show(); SoftUi.dialog(dialog); refresh();
    }

    void refresh() {
        // Guards calls made before show has built the views, and after dismissal.
        if (dialog == null || wallet == null) return;
        LifeCore.State s = store.snapshot().life;
        wallet.setText(s.candy + " Candy · " + s.gamesCompleted + " rounds finished");
        boolean due = FestivalRules.canClaim(s, EconomyStore.today()); daily.setEnabled(due); daily.setText(due ? "Claim daily +" + s.candyDailyReward + " Candy" : "Daily candy claimed");
        // A spinner with no selection reports -1, so index 0 is used instead.
        int wear = Math.max(0, costume.getSelectedItemPosition());
        displayed = s.eventPrices[wear]; boolean owned = (s.eventOwned & (1 << wear)) != 0; boolean available = (s.eventAvailable & (1 << wear)) != 0;
        price.setText(owned ? "Unlocked for both companions" : available ? displayed + " Candy · One unlock for both" : "Currently unavailable · Preview only");
        // An owned costume can always be worn again. An unowned one can be bought only while
        // available.
        buy.setEnabled(owned || available); buy.setText(owned ? "Wear this costume" : available ? "Unlock + wear" : "Unavailable");
        try { preview.setImageBitmap(FestivalArt.preview(activity, store.snapshot(), Math.max(0, actor.getSelectedItemPosition()), wear)); }
        catch (Exception e) { notice(e.getMessage()); }
    }

    private EditText number(LinearLayout parent, String label, long value) {
        text(parent, label, 13); EditText e = new EditText(activity); e.setInputType(InputType.TYPE_CLASS_NUMBER); e.setSingleLine(); e.setText(value + ""); parent.addView(e); return e;
    }

    private void openNight(boolean story) {
        try {
            // Any previous NightPanel is closed first, so at most one is open.
            if (night != null) night.close();
            night = new NightPanel(activity, story, () -> { changed.run(); refresh(); });
        } catch (Exception e) { notice(e.getMessage()); }
    }

    private void owner(String pin) {
        LifeCore.State s = store.snapshot().life; LinearLayout l = column();
        EditText candy = number(l, "Candy balance", s.candy), reward = number(l, "Daily Candy reward", s.candyDailyReward);
        // Only costumes 3–7 get editors; index i maps to costume i + 3.
        EditText[] prices = new EditText[5]; CheckBox[] open = new CheckBox[5], gift = new CheckBox[5];
        EditText[] decorPrices = new EditText[3]; CheckBox[] decorOpen = new CheckBox[3], decorGift = new CheckBox[3];
        for (int i = 0; i < 5; i++) { int c = i + 3; prices[i] = number(l, FestivalRules.COSTUME_NAMES[c] + " price", s.eventPrices[c]);
            open[i] = new CheckBox(activity); open[i].setText("Available"); open[i].setChecked((s.eventAvailable & (1 << c)) != 0); gift[i] = new CheckBox(activity); gift[i].setText("Unlock for both companions"); gift[i].setChecked((s.eventOwned & (1 << c)) != 0); l.addView(open[i]); l.addView(gift[i]); }
        // Decorations use bits 0–2 of their own masks, not the costume layout.
        for (int i = 0; i < 3; i++) { decorPrices[i] = number(l, NightRules.DecorNames[i] + " price", s.nightDecorPrices[i]); decorOpen[i] = new CheckBox(activity); decorOpen[i].setText("Available"); decorOpen[i].setChecked((s.nightDecorAvailable & (1 << i)) != 0); decorGift[i] = new CheckBox(activity); decorGift[i].setText("Unlock decoration"); decorGift[i].setChecked((s.nightDecorOwned & (1 << i)) != 0); l.addView(decorOpen[i]); l.addView(decorGift[i]); }
        ScrollView scroll = new ScrollView(activity); scroll.addView(l);
        AlertDialog d = new AlertDialog.Builder(activity).setTitle("Halloween owner controls").setView(scroll)
                .setNegativeButton("Lock / close", null).setPositiveButton("Save everything + lock", null).create();
        ownerDialog = d; d.setOnDismissListener(x -> { store.owner.lock(); ownerDialog = null; refresh(); });
        // The positive button's listener is replaced after show, so a parse or store error leaves
        // the dialog open with its inputs instead of closing it.
        d.setOnShowListener(x -> { SoftUi.dialog(d); d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { try {
            // The three free outfits always stay available and owned.
            int[] p = new int[8]; int flags = 0b111, gifts = 0b111, decorFlags = 0, decorGifts = 0; int[] decor = new int[3];
            for (int i = 0; i < 5; i++) { int c = i + 3; p[c] = Integer.parseInt(prices[i].getText().toString()); if (open[i].isChecked()) flags |= 1 << c; if (gift[i].isChecked()) gifts |= 1 << c; }
            for (int i = 0; i < 3; i++) { decor[i] = Integer.parseInt(decorPrices[i].getText().toString()); if (decorOpen[i].isChecked()) decorFlags |= 1 << i; if (decorGift[i].isChecked()) decorGifts |= 1 << i; }
            // Empty or out-of-range fields make parseInt or parseLong throw. The catch shows the
            // message, and nothing is saved.
            store.configureHalloween(pin, Long.parseLong(candy.getText().toString()), Integer.parseInt(reward.getText().toString()), p, flags, gifts, decor, decorFlags, decorGifts);
            d.dismiss();
        } catch (Exception err) { notice(err.getMessage()); } }); });
        d.show();
    }

    private void notice(String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
    void destroy() { destroyed = true; if (night != null) night.close(); pause(); if (dialog != null) dialog.dismiss(); }
    /**
     * Leaving the activity relocks owner access and closes the owner dialog, so a new PIN entry is
     * needed on return.
     */
    void pause() { store.owner.lock(); if (ownerDialog != null) ownerDialog.dismiss(); }
}

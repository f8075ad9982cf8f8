/*
 * Runs a shop and shared-closet dialog and a memory scrapbook on top of one economy store. show()
 * builds the shop widgets, buildList() fills the spinner from a fresh store snapshot, and every
 * change of tab, companion or item ends in updatePreview(), which composes the look and sets up
 * the wear button. wearSelected() then saves that look through the store. The widget fields exist
 * only while the shop dialog is open: its dismiss listener sets them to null, and buildList() and
 * updatePreview() return early in that case, so refresh() and late callbacks do nothing.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.function.IntConsumer;

final class ShopPanels {
    private final Activity activity;
    /**
     * Run after every successful wear or purchase so the caller can react to the new look.
     */
    private final Runnable changed;
    /**
     * The owner-controls button only forwards to this; no PIN is checked here.
     */
    private final Runnable owner;
    private final EconomyStore store;
    private final ShopBook book;
    /**
     * Holds the same entries, in the same order, as the spinner's adapter, so a spinner position
     * indexes straight into this list.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();
    private AlertDialog dialog;
    private AlertDialog scrapDialog;
    private ImageView portrait;
    private Spinner selector;
    private TextView balance;
    private TextView description;
    private TextView status;
    private Button wear;
    /**
     * 0 is Felix and 1 is Ravi, matching the order of the first radio group's buttons.
     */
    private int who;
    /**
     * 0 lists items on sale in the shop; 1 lists the closet, meaning free pieces plus owned items.
     */
    private int mode;
    /**
     * The price captured by the last updatePreview(); a purchase passes this value, so it charges
     * what the button showed.
     */
    private int displayedPrice;
    /**
     * The look last previewed; wearSelected() saves exactly these two keys.
     */
    private String previewOutfit;
    private String previewAccessory;
    /**
     * True while buildList() repopulates the spinner, so selection events fired during
     * setAdapter/setSelection skip the preview; buildList() runs one preview itself at the end.
     */
    private boolean loading;

    /**
     * Loads the catalogue from assets and seeds the store's styles from the "cozy" preferences,
     * defaulting both outfits to "classic"; any failure here reaches the caller.
     */
    ShopPanels(Activity activity, Runnable changed, Runnable owner) throws Exception {
        this.activity = activity;
        this.changed = changed;
        this.owner = owner;
        this.store = EconomyStore.get(activity);
        this.book = new ShopBook(activity.getAssets());
        SharedPreferences preferences = activity.getSharedPreferences("cozy", Activity.MODE_PRIVATE);
        this.store.initializeStyles(preferences.getString("felix_outfit", "classic"),
                preferences.getString("ravi_outfit", "classic"));
    }

    /**
     * Does nothing if the shop is already open. Each opening resets to Felix and the Shop tab,
     * which matches choices() checking the first button of each group.
     */
    void show() {
        if (this.dialog != null && this.dialog.isShowing()) {
            return;
        }
        this.who = 0;
        this.mode = 0;
        LinearLayout layout = this.column();
        layout.addView(this.balance = this.text("", 19, true));
        TextView note = this.text("New free pieces are in Your closet. Try anything on for free. Wear one"
                + " outfit and one accessory each.", 12, false);
        note.setTextColor(SoftUi.MUTED);
        layout.addView(note);
        // Changing companion only re-previews, because the list of entries is the same for both.
        layout.addView(this.choices(new String[]{"Felix", "Ravi"}, position -> {
            this.who = position;
            this.updatePreview();
        }));
        // Changing tab rebuilds the list, because the two tabs hold different entries.
        layout.addView(this.choices(new String[]{"Shop", "Your closet"}, position -> {
            this.mode = position;
            this.buildList();
        }));
        this.selector = new Spinner(this.activity);
        this.selector.setMinimumHeight(this.dp(48));
        layout.addView(this.selector);
        this.selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> ignored, View view, int index, long id) {
                if (!ShopPanels.this.loading) {
                    ShopPanels.this.updatePreview();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> ignored) {
            }
        });
        this.portrait = new PixelImageView(this.activity);
        this.portrait.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.portrait.setContentDescription("Free try-on preview");
        layout.addView(this.portrait, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dp(185)));
        layout.addView(this.description = this.text("", 13, false));
        this.status = this.text("", 12, false);
        this.status.setTextColor(SoftUi.ACCENT);
        layout.addView(this.status);
        layout.addView(this.wear = this.button("Choose an item"));
        this.wear.setOnClickListener(view -> this.wearSelected());
        Button owner = this.button("Owner controls \u00b7 PIN");
        owner.setOnClickListener(view -> this.owner.run());
        layout.addView(owner);
        // "See the pair" moves the task to the back only while CompanionService reports active;
        // otherwise it shows a hint.
        this.dialog = new AlertDialog.Builder(this.activity).setTitle("Shop + shared closet")
                .setView(this.scroll(layout)).setPositiveButton("Done", null)
                .setNeutralButton("See the pair", (ignored, button) -> {
                    if (CompanionService.active) {
                        this.activity.moveTaskToBack(true);
                    } else {
                        Toast.makeText(this.activity, "Start the pair from Overview first.", Toast.LENGTH_LONG).show();
                    }
                }).create();
        // Dropping the view references makes later buildList()/updatePreview() calls return early.
        // Clearing entries means selected() finds nothing.
        this.dialog.setOnDismissListener(ignored -> {
            this.dialog = null;
            this.portrait = null;
            this.selector = null;
            this.balance = null;
            this.description = null;
            this.status = null;
            this.wear = null;
            this.entries.clear();
        });
        this.dialog.show();
        // Styling comes after show() because the dialog's window views are only set up once it is
        // shown; the list is filled last, into the visible spinner.
        SoftUi.dialog(this.dialog);
        this.buildList();
    }

    /**
     * Rebuilds the entries for the current tab and keeps the earlier selection by key where it
     * still exists. The closet tab lists, in order: starter outfits, a "none" accessory, the free
     * accessories, then owned shop items. The shop tab lists only catalogue items.
     */
    private void buildList() {
        if (this.selector == null) {
            return;
        }
        // The key is read before the adapter is replaced, because after that the old selection is
        // gone.
        String selected = this.selector.getSelectedItem() instanceof Entry
                ? ((Entry) this.selector.getSelectedItem()).key : "";
        EconomyCore.State state = this.store.snapshot();
        this.loading = true;
        this.entries.clear();
        if (this.mode == 1) {
            for (int index = 0; index < Wardrobe.KEYS.length; index++) {
                // The item value -1 marks a free piece with no price or ownership check; starter
                // outfits are not accessories.
                this.entries.add(new Entry(Wardrobe.KEYS[index], Wardrobe.LABELS[index] + " \u00b7 free starter",
                        -1, false));
            }
            this.entries.add(new Entry("none", "No accessory", -1, true));
            for (int index = 0; index < Wardrobe.FREE_ACCESSORIES.length; index++) {
                this.entries.add(new Entry(Wardrobe.FREE_ACCESSORIES[index],
                        Wardrobe.ACCESSORY_LABELS[index] + " \u00b7 free", -1, true));
            }
        }
        for (ShopBook.Item item : this.book.items) {
            boolean owned = EconomyCore.owns(state, item.id);
            // The shop tab needs the item's bit in shopAvailable, owned or not; the closet tab
            // needs ownership. Example: item id 3 shows in the shop only when shopAvailable & 8 is
            // nonzero.
            if ((this.mode != 0 || (state.shopAvailable & 1 << item.id) != 0)
                    && (this.mode != 1 || owned)) {
                // Unowned items show their price grouped for the default locale, e.g. 1200 becomes
                // "1,200" in an English locale, followed by the currency name.
                this.entries.add(new Entry(item.key, item.label + (owned ? " \u00b7 owned"
                                : " \u00b7 " + this.number(state.shopPrices[item.id]) + " " + state.currency),
                        item.id, item.accessory));
            }
        }
        ArrayAdapter<Entry> adapter = new ArrayAdapter<Entry>(this.activity,
                android.R.layout.simple_spinner_item, new ArrayList<Entry>(this.entries));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.selector.setAdapter(adapter);
        // Falls back to the first entry when the old key is gone; if a key appears twice, the
        // later index wins.
        int restored = 0;
        for (int index = 0; index < this.entries.size(); index++) {
            if (this.entries.get(index).key.equals(selected)) {
                restored = index;
            }
        }
        // An empty list skips setSelection; updatePreview() then shows the resting message and
        // disables the button.
        if (!this.entries.isEmpty()) {
            this.selector.setSelection(restored);
        }
        this.loading = false;
        this.updatePreview();
    }

    private Entry selected() {
        int index = this.selector == null ? -1 : this.selector.getSelectedItemPosition();
        return index < 0 || index >= this.entries.size() ? null : this.entries.get(index);
    }

    /**
     * Composes the look to preview for the selected companion. An accessory entry keeps the
     * current outfit, and an outfit entry keeps the current accessory. Example: Felix wears outfit
     * X with accessory Y; choosing accessory Z previews X with Z. The balance line refreshes on
     * every call.
     */
    private void updatePreview() {
        if (this.portrait == null) {
            return;
        }
        EconomyCore.State state = this.store.snapshot();
        this.balance.setText(this.number(state.balance) + " " + state.currency);
        Entry entry = this.selected();
        if (entry == null) {
            this.portrait.setImageDrawable(null);
            this.description.setText("The shop is taking a little rest. Your owned pieces are still in Your closet.");
            this.status.setText("");
            this.wear.setEnabled(false);
            return;
        }
        String currentOutfit = this.who == 0 ? state.felixOutfit : state.raviOutfit;
        String currentAccessory = this.who == 0 ? state.felixAccessory : state.raviAccessory;
        this.previewOutfit = entry.accessory ? currentOutfit : entry.key;
        this.previewAccessory = entry.accessory ? entry.key : currentAccessory;
        try {
            this.portrait.setImageBitmap(ClosetArt.preview(this.activity, this.who == 0 ? "felix" : "ravi",
                    this.previewOutfit, this.previewAccessory));
        } catch (Exception missing) {
            this.portrait.setImageDrawable(null);
            this.description.setText("Preview couldn't load: " + missing.getMessage());
            this.wear.setEnabled(false);
            return;
        }
        // Free entries (item < 0) always count as owned.
        boolean owned = entry.item < 0 || EconomyCore.owns(state, entry.item);
        // Counts as already worn only when both the outfit and the accessory match.
        boolean alreadyWorn = currentOutfit.equals(this.previewOutfit)
                && currentAccessory.equals(this.previewAccessory);
        this.displayedPrice = entry.item >= 0 ? state.shopPrices[entry.item] : 0;
        this.description.setText(entry.item < 0 ? ("none".equals(entry.key)
                        ? "Leave their outfit on and take off the accessory."
                        : "A free wardrobe piece, ready whenever you like.")
                : this.book.items[entry.item].description);
        this.status.setText((this.who == 0 ? "Felix" : "Ravi") + " \u00b7 "
                + (alreadyWorn ? "currently wearing this look" : "try-on only; no changes yet"));
        this.wear.setText(owned ? (alreadyWorn
                        ? "Wearing on " + (this.who == 0 ? "Felix" : "Ravi")
                        : "Wear on " + (this.who == 0 ? "Felix" : "Ravi"))
                : "Buy + wear \u00b7 " + this.number(this.displayedPrice) + " " + state.currency);
        // Enabled when the look differs from the current one and is either owned or affordable.
        // Example: price 500 and balance 320 leave it disabled, and the status reads "earn 180
        // more".
        this.wear.setEnabled(!alreadyWorn && (owned || state.balance >= this.displayedPrice));
        // Replaces the try-on status set above with how much more the user must earn.
        if (!owned && state.balance < this.displayedPrice) {
            this.status.setText("Try-on only \u00b7 earn " + this.number(this.displayedPrice - state.balance)
                    + " more " + state.currency + " to buy this.");
        }
    }

    /**
     * Buys only when the entry is a shop item that the fresh snapshot says is unowned; otherwise
     * it just equips. Both paths use the fields set by the last updatePreview(), so the previewed
     * look and price are what get saved.
     */
    private void wearSelected() {
        Entry entry = this.selected();
        if (entry == null) {
            return;
        }
        try {
            EconomyCore.State state = this.store.snapshot();
            if (entry.item >= 0 && !EconomyCore.owns(state, entry.item)) {
                this.store.buyAndEquip(entry.item, this.displayedPrice, this.who, this.previewOutfit, this.previewAccessory);
            } else {
                this.store.equip(this.who, this.previewOutfit, this.previewAccessory);
            }
            // After success, the caller is notified before the list is rebuilt, so labels such as
            // "owned" reflect the store.
            this.changed.run();
            this.buildList();
            Toast.makeText(this.activity, (this.who == 0 ? "Felix" : "Ravi")
                            + " is wearing the new look. See the pair to catch their reaction.", Toast.LENGTH_LONG).show();
        } catch (Exception rejected) {
            // A rejected purchase or equip shows the exception's message, and the list is rebuilt
            // to match the store's current state.
            Toast.makeText(this.activity, rejected.getMessage(), Toast.LENGTH_LONG).show();
            this.buildList();
        }
    }

    /**
     * Lets outside code rebuild the list after the store changes; does nothing while the shop is
     * closed.
     */
    void refresh() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.buildList();
        }
    }

    /**
     * Builds one card per memory from a single snapshot. The header counts the set bits of the
     * memories mask out of 8; for example, a mask of 0b1011 gives "3 / 8".
     */
    void scrapbook() {
        if (this.scrapDialog != null && this.scrapDialog.isShowing()) {
            return;
        }
        EconomyCore.State state = this.store.snapshot();
        LinearLayout layout = this.column();
        layout.addView(this.text(Integer.bitCount(state.memories) + " / 8 little memories", 21, true));
        TextView heading = this.text("Collected together, saved on this device. Dates mark when a memory was"
                + " recorded. Saved totals can recover the first-moment, 100-moment, and seven-claim pages.", 12, false);
        heading.setTextColor(SoftUi.MUTED);
        layout.addView(heading);
        for (ShopBook.Memory memory : this.book.memories) {
            // Bit memory.id of the mask set means the memory is collected.
            boolean collected = (state.memories & (1 << memory.id)) != 0;
            LinearLayout card = this.column();
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.rgb(247, 245, 250));
            background.setCornerRadius(this.dp(18));
            card.setBackground(background);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = this.dp(12);
            layout.addView(card, cardParams);
            card.addView(this.text(memory.title, 18, true));
            ImageView illustration = new PixelImageView(this.activity);
            illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Art for uncollected memories is shown faded to 24% opacity.
            illustration.setAlpha(collected ? 1f : .24f);
            illustration.setContentDescription(memory.title + (collected ? ", collected" : ", not yet collected"));
            // try-with-resources closes the stream; missing or unreadable art leaves the image
            // empty and doesn't stop the other cards.
            try (InputStream artwork = this.activity.getAssets().open("scrapbook/" + memory.key + ".png")) {
                illustration.setImageBitmap(BitmapFactory.decodeStream(artwork));
            } catch (Exception ignored) {}
            card.addView(illustration, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dp(150)));
            // Collected cards show both companions' quotes; others show the condition for earning
            // the memory.
            card.addView(this.text(collected ? "Felix: “" + memory.felix + "”\nRavi: “" + memory.ravi + "”"
                    : memory.condition, 13, false));
            TextView stamp = this.text(collected ? "Recorded " + state.memoryDays[memory.id]
                    : "Not yet collected", 11, false);
            stamp.setTextColor(SoftUi.MUTED);
            card.addView(stamp);
        }
        this.scrapDialog = new AlertDialog.Builder(this.activity).setTitle("Their shared scrapbook")
                .setView(this.scroll(layout)).setPositiveButton("Done", null).create();
        // Clearing the reference lets the guard at the top open the scrapbook again later.
        this.scrapDialog.setOnDismissListener(ignored -> this.scrapDialog = null);
        this.scrapDialog.show();
    }

    /**
     * Dismissing the shop also runs its dismiss listener, which releases its views.
     */
    void destroy() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (this.scrapDialog != null) {
            this.scrapDialog.dismiss();
        }
    }

    /**
     * Builds a row of equal-width radio buttons whose tags hold their index. The first button is
     * checked before the listener is attached, so that initial check doesn't fire the callback.
     */
    private RadioGroup choices(String[] labels, IntConsumer selectedItem) {
        RadioGroup group = new RadioGroup(this.activity);
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = 0; index < labels.length; index++) {
            RadioButton button = new RadioButton(this.activity);
            button.setText(labels[index]);
            button.setTextColor(SoftUi.INK);
            button.setTag(index);
            // Each button needs its own id for RadioGroup checking and for the lookup in the
            // listener.
            button.setId(View.generateViewId());
            button.setMinimumHeight(this.dp(48));
            group.addView(button, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (index == 0) {
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener((ignored, id) -> {
            // Maps the checked id back to its button and passes that button's stored index to the
            // callback.
            RadioButton selectedButton = group.findViewById(id);
            if (selectedButton != null) {
                selectedItem.accept((Integer) selectedButton.getTag());
            }
        });
        return group;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(this.dp(18), this.dp(8), this.dp(18), this.dp(12));
        return layout;
    }

    private TextView text(String value, int size, boolean stylish) {
        TextView output = new TextView(this.activity);
        output.setText(value);
        output.setTextSize(size);
        output.setTextColor(SoftUi.INK);
        if (stylish) {
            output.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        output.setPadding(0, this.dp(6), 0, this.dp(6));
        return output;
    }

    private Button button(String label) {
        Button output = new Button(this.activity);
        output.setText(label);
        output.setAllCaps(false);
        output.setTextColor(SoftUi.INK);
        output.setMinimumHeight(this.dp(48));
        return output;
    }

    private ScrollView scroll(LinearLayout child) {
        ScrollView scroller = new ScrollView(this.activity);
        scroller.addView(child);
        return scroller;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, 48 becomes 96.
     */
    private int dp(int value) {
        return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
    }

    private String number(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * One spinner row. item is the catalogue index, or -1 for a free piece; accessory decides
     * which half of the look it replaces; toString() gives the text that ArrayAdapter displays.
     */
    private static final class Entry {
        String key;
        String label;
        int item;
        boolean accessory;
        Entry(String key, String label, int item, boolean accessory) {
            this.key = key;
            this.label = label;
            this.item = item;
            this.accessory = accessory;
        }
        @Override
        public String toString() {
            return this.label;
        }
    }

}

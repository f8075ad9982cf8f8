/*
 * Shows a scrollable dialog in one of two modes: a journal of clues, quests, decorations and
 * accessories, or a paged branching story. Every player action goes through the EconomyStore, and
 * the panel then reads a fresh snapshot and rebuilds its views, so what is shown follows the
 * stored state. The journal can open a second story-mode panel as its child. Dismissing a panel
 * marks it closed, closes its child and its cast view, and runs the changed callback so the owner
 * can refresh.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class NightPanel {
    /**
     * An action that may throw. change() turns a thrown exception's message into the status
     * notice.
     */
    interface Change { void run() throws Exception; }

    private final Activity activity;
    private final EconomyStore store;
    private final Runnable changed;
    private final AlertDialog dialog;
    private LinearLayout root;
    private TextView progress;
    private SpeechText speech;
    private LinearLayout choices;
    private StoryCast cast;
    /**
     * The story panel opened from the journal. Only one is kept, and the earlier one is closed
     * before it is replaced.
     */
    private NightPanel child;
    /**
     * Set on dismissal. Button clicks check it, so taps that arrive after dismissal do nothing.
     */
    private boolean closed;
    /**
     * Text for the status bubble. It lives in a field so that it survives each journal rebuild.
     */
    private String notice = "Three quiet clues. One waiting door.";

    NightPanel(Activity activity, boolean storyReady, Runnable changed) throws Exception {
        this.activity = activity;
        this.store = EconomyStore.get(activity);
        this.changed = changed;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = SoftUi.dp(activity, 16);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity); scroll.addView(root);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(storyReady ? "Halloween episode · The Door That Waited"
                        : "Candlelit Secrets")
                .setView(scroll).setPositiveButton("Close + keep my place", null).create();
        // closed is set before the child is closed. The child's dismissal runs this panel's
        // callback, which then skips rebuilding a journal that is already going away.
        dialog.setOnDismissListener(d -> {
            closed = true; if (child != null) child.close();
            if (cast != null) cast.close();
            changed.run();
        });
        // The value 7 means clue bits 1, 2 and 4 are all set. If any clue is missing, the journal
        // is shown even when storyReady is true.
        if (storyReady && store.snapshot().life.nightClues == 7) {
            store.startNightStory(); buildStory();
        } else buildJournal();
        dialog.show(); SoftUi.dialog(dialog);
    }

    private TextView words(String text, int size) {
        TextView v = new TextView(activity); v.setText(text); v.setTextSize(size);
        v.setPadding(0, SoftUi.dp(activity, 8), 0, SoftUi.dp(activity, 8));
        root.addView(v); return v;
    }

    private Button button(String text, Runnable action, LinearLayout parent) {
        Button b = new Button(activity); b.setAllCaps(false); b.setText(text);
        b.setMinHeight(SoftUi.dp(activity, 48)); parent.addView(b,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(v -> { if (!closed) action.run(); }); return b;
    }

    /**
     * An empty success string keeps whatever notice the action wrote itself, as the clue buttons
     * do. On failure only the notice changes and the journal is rebuilt; changed is not run.
     */
    private void change(Change action, String success) {
        try {
            action.run();
            if (!success.isEmpty()) notice = success;
            changed.run(); buildJournal();
        } catch (Exception ex) { notice = ex.getMessage(); buildJournal(); }
    }

    private void buildJournal() {
        // The journal is redrawn from nothing on every call, so no view holds state left over from
        // an earlier snapshot.
        root.removeAllViews();
        LifeCore.State life = store.snapshot().life;
        words("Candlelit Secrets", 22);
        words("Black velvet, crimson ribbons and candlelight. Explore at your pace. No "
                + "jump scares or timed quest deadlines.", 14);
        words(life.candy + " Candy · one unlock covers both companions", 18);
        SpeechText status = new SpeechText(activity); status.setText(notice);
        status.setTextSize(14); status.setMinHeight(SoftUi.dp(activity, 120));
        status.setPadding(SoftUi.dp(activity, 8), SoftUi.dp(activity, 30),
                SoftUi.dp(activity, 8), SoftUi.dp(activity, 22));
        root.addView(status);
        words("The three room clues", 18);
        for (int i = 0; i < 3; i++) {
            // seen is this clue's bit; for clue 2 it is 4.
            final int clue = i; int seen = 1 << i;
            button((life.nightClues & seen) != 0 ? "Found · " + NightRules.ClueNames[i]
                    : "Inspect · " + NightRules.ClueNames[i],
                    () -> change(() -> { long amount = store.findNightClue(clue);
                        notice = NightRules.ClueText(clue) + (amount > 0
                                ? " (+" + amount + " Candy)" : ""); }, ""), root);
        }
        // A nightNode of 0 or more means a run is in progress, which gives "Continue". Otherwise
        // any finished run gives "Replay".
        Button start = button(life.nightNode >= 0 ? "Continue The Door That Waited"
                : life.nightRuns > 0 ? "Replay The Door That Waited"
                : "Play The Door That Waited", () -> {
            try { if (child != null) child.close();
                // The child's callback rebuilds this journal, so story progress and quest
                // readiness appear here, unless this panel has already closed.
                child = new NightPanel(activity, true, () -> { changed.run(); if (!closed) buildJournal(); });
            } catch (Exception ex) { error(ex); }
        }, root);
        start.setEnabled(life.nightClues == 7);
        words(life.nightClues == 7 ? NightRules.StoryMemory(life)
                : "Find all three clues to open the Halloween episode. These inspect buttons "
                + "are an alternative to tapping the hidden spots in their room.", 13);
        words("Quest board", 18);
        for (int i = 0; i < 5; i++) { final int quest = i;
            // Quest i uses bit 1 << i. The button is enabled only while the quest is ready and its
            // bit is still unset.
            boolean done = (life.nightQuests & (1 << i)) != 0, ready = NightRules.Ready(life, i);
            button(done ? "Claimed · " + NightRules.QuestNames[i]
                    : ready ? "Claim +" + NightRules.QuestRewards[i] + " Candy · "
                    + NightRules.QuestNames[i] : "In progress · " + NightRules.QuestNames[i],
                    () -> change(() -> store.claimNightQuest(quest), "Quest reward saved."), root)
                    .setEnabled(ready && !done);
        }
        words("Candlelit decorations", 18);
        // The price is captured from the snapshot taken when the journal was built, not re-read at
        // click time.
        for (int i = 0; i < 3; i++) { final int d = i, price = life.nightDecorPrices[i];
            boolean owned = (life.nightDecorOwned & (1 << i)) != 0,
                    placed = (life.nightDecorPlaced & (1 << i)) != 0;
            // An owned decoration toggles its placement, and an unowned one is bought. Buying is
            // enabled only when its availability bit is set.
            button(NightRules.DecorNames[i] + " · " + (owned ? (placed ? "put away" : "place")
                    : price + " Candy · unlock + place"), () -> change(() -> {
                if (owned) store.toggleNightDecor(d); else store.buyNightDecor(d, price);
            }, "Decoration saved. It appears while the Halloween theme is on."), root)
                    .setEnabled(owned || (life.nightDecorAvailable & (1 << i)) != 0);
        }
        words("Free little accessories", 18);
        // Two companions times two accessories: companion 0 is Felix, companion 1 is Ravi.
        for (int m = 0; m < 2; m++) for (int k = 0; k < 2; k++) { final int companion = m;
            final String key = k == 0 ? "mothpin" : "key",
                    name = k == 0 ? "Gold Moth Pin" : "Old Key Pendant";
            button((m == 0 ? "Felix" : "Ravi") + " · wear " + name, () -> change(() -> {
                // A fresh snapshot is read at click time, so the accessory goes onto the
                // companion's current outfit after normalizing it.
                EconomyCore.State now = store.snapshot(); String nowOutfit = Wardrobe.normalize(
                        companion == 0 ? now.felixOutfit : now.raviOutfit);
                store.equip(companion, nowOutfit, key); }, "Accessory saved."), root); }
        words("Visit their room from Home to explore. Play Candle Circuit in the arcade. "
                + "New costumes are in Halloween collection. The theme toggle controls room "
                + "atmosphere; your collection and progress stay yours.", 13);
        SoftUi.tune(root);
    }

    private void buildStory() {
        // progress, cast, speech and choices are assigned only here. refresh() relies on them, so
        // it may run only in story mode.
        words("The Door That Waited", 22); progress = words("", 13);
        cast = new StoryCast(activity); root.addView(cast,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        SoftUi.dp(activity, 150)));
        speech = new SpeechText(activity); speech.setTextSize(15);
        speech.setPadding(SoftUi.dp(activity, 8), SoftUi.dp(activity, 30), SoftUi.dp(activity, 8), SoftUi.dp(activity, 22));
        speech.setMinHeight(SoftUi.dp(activity, 132)); root.addView(speech,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        choices = new LinearLayout(activity); choices.setOrientation(LinearLayout.VERTICAL);
        root.addView(choices);
        words("Each page saves. Close to pause. Claim the story quest on the board after finishing; replays keep your first ending.", 13);
        refresh();
    }

    private void refresh() {
        EconomyCore.State state = store.snapshot(); LifeCore.State life = state.life;
        choices.removeAllViews(); cast.state = state;
        // A negative node means no page is in progress, so the finished view is shown.
        if (life.nightNode < 0) {
            // The count decides the plural: 1 gives "playthrough" and 2 gives "playthroughs".
            progress.setText("Memory kept · " + life.nightRuns + " completed playthrough"
                    + (life.nightRuns == 1 ? "" : "s")); speech.setText("The house keeps your first gift. "
                    + "Your first ending is safe in their memories."); cast.actor = -1; cast.face = 1;
            button("Replay · let the other one begin", () -> {
                try { store.startNightStory(); refresh(); } catch (Exception error) { error(error); }
            }, choices);
            button("Done", () -> dialog.dismiss(), choices);
        } else {
            StoryPage page = NightRules.Page(life);
            // The node is 0-based and shown 1-based, so node 17 reads "Page 18 of 18".
            progress.setText("Page " + (life.nightNode + 1) + " of 18 · "
                    + (life.nightRuns == 0 ? "first visit" : "replay; first memory stays"));
            // Actor 0 gets the "Felix: " prefix, any other value below 2 gets "Ravi: ", and 2 or
            // more gets no prefix.
            speech.setText((page.Actor == 0 ? "Felix: " : page.Actor < 2 ? "Ravi: "
                    : "") + page.Text); cast.actor = page.Actor; cast.face = page.Face;
            // The node is captured so that each button submits the page it was drawn for, even if
            // the state moves on before the tap.
            final int node = life.nightNode;
            // A page with no choices gets one button that sends choice -1. Node 17 labels that
            // button as keeping the memory.
            if (page.Choices.length == 0) button(node == 17 ? "Keep this memory" : "Continue",
                    () -> advance(node, -1), choices);
            else for (int i = 0; i < page.Choices.length; i++) { final int pick = i;
                button(page.Choices[i], () -> advance(node, pick), choices); }
        }
        // The cast view is redrawn, because its state, actor and face fields were just replaced.
        cast.invalidate(); SoftUi.tune(root);
    }

    private void advance(int node, int choice) {
        // If saving fails, the page is not refreshed and a toast reports the error, so the same
        // buttons stay ready to retry.
        try { store.advanceNightStory(node, choice); refresh(); } catch (Exception ex) { error(ex); }
    }

    private void error(Exception ex) {
        Toast.makeText(activity, "Couldn't save this page: " + ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Dismissing the dialog fires the dismissal listener, which does the cleanup. The guard skips
     * that when this panel has already closed.
     */
    void close() { if (!closed) dialog.dismiss(); }
}

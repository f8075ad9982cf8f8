/*
 * Holds the rules for the companions' home corner and its one story episode, all acting on a
 * shared LifeCore.State. Furniture positions are stored as normalized 0..10000 values and turned
 * into layout pixels by X/Y and back by NormalX/NormalY. Memories live in a five-bit mask with a
 * matching array of calendar days; Keep sets each one once, and Move, Reset, RoomDone and Advance
 * call it. The episode is a fixed chain of nodes 0..14 entered through Start, read through Page
 * and stepped by Advance, which runs Validate before and after each step so the saved state stays
 * consistent.
 */
package com.renvavan.cozycompanions;

import java.time.LocalDate;

final class HomeLifeRules {
    static final String[] Fields = {"RoomX","RoomY","KeptMemories","KeptDays",
        "StoryNode","StorySeat","StoryPlan","StoryStarter",
        "StoryFirstSeat","StoryFirstPlan","StoryRuns","StoryDay"};
    /**
     * Default normalized positions for the four room items, in item order, used by Reset; each
     * lies inside the 0..10000 range Validate enforces.
     */
    static final int[] DefaultX = {7880,5488,8976,9617};
    static final int[] DefaultY = {7333,4952,5381,4143};
    /**
     * Item sizes in layout pixels; X, Y and their inverses subtract them so an item never extends
     * past its movement area.
     */
    static final int[] Widths = {434,146,260,88};
    static final int[] Heights = {86,116,116,212};
    static final String[] MemoryNames = {"A room arranged with care","Cookies at our table","A seat saved for you","Our first shared blanket","The Last Cushion"};

    static boolean Day(String value) {
        // Accepts only a strict yyyy-MM-dd shape that LocalDate can also parse, so an impossible
        // date such as 2023-02-30 fails through the caught exception, and null or "" are never a
        // day.
        try { return value != null && value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && LocalDate.parse(value).getYear() >= 1; }
        catch (RuntimeException error) { return false; }
    }

    /**
     * Throws IllegalArgumentException on the first broken rule and also normalizes null day
     * strings to "", so it mutates the state it checks.
     */
    static void Validate(LifeCore.State state) {
        if (state.roomX == null || state.roomY == null || state.roomX.length != 4 || state.roomY.length != 4
                || state.keptDays == null || state.keptDays.length != 5 || state.keptMemories < 0 || state.keptMemories > 31)
            throw new IllegalArgumentException("Check the saved room and memories.");
        // Every stored item position must be a normalized value from 0 to 10000 inclusive.
        for (int i = 0; i < 4; i++) if (state.roomX[i] < 0 || state.roomX[i] > 10000 || state.roomY[i] < 0 || state.roomY[i] > 10000)
            throw new IllegalArgumentException("A room item is outside its saved range.");
        for (int i = 0; i < 5; i++) {
            if (state.keptDays[i] == null) state.keptDays[i] = "";
            // Bit i of keptMemories must be set exactly when keptDays[i] holds a valid day, so a
            // kept memory always has a date and an unkept one has "".
            boolean kept = (state.keptMemories & (1 << i)) != 0;
            if (kept != Day(state.keptDays[i]) || (state.keptDays[i].length() > 0 && !Day(state.keptDays[i])))
                throw new IllegalArgumentException("A kept memory has an invalid date.");
        }
        // Range checks for the story fields; -1 means no page or no choice yet, and the storyRuns
        // bound matches the cap applied in Advance.
        if (state.storyNode < -1 || state.storyNode > 14 || state.storySeat < -1 || state.storySeat > 2
                || state.storyPlan < -1 || state.storyPlan > 1 || state.storyStarter < 0 || state.storyStarter > 1
                || state.storyRuns < 0 || state.storyRuns > EconomyCore.LIMIT
                || state.storyFirstSeat < -1 || state.storyFirstSeat > 2 || state.storyFirstPlan < -1 || state.storyFirstPlan > 1)
            throw new IllegalArgumentException("Check the saved story page.");
        if (state.storyDay == null) state.storyDay = "";
        // A seat answer exists only from node 4 on and a plan answer only from node 8 on, because
        // Advance stores them when leaving nodes 3 and 7; the check is skipped when no episode is
        // open.
        if (state.storyNode >= 0 && ((state.storyNode < 4 ? state.storySeat != -1 : state.storySeat < 0)
                || (state.storyNode < 8 ? state.storyPlan != -1 : state.storyPlan < 0)))
            throw new IllegalArgumentException("The story choices do not match this page.");
        // Before the first finished run nothing about it may be recorded; after it, the first
        // seat, first plan, story day and memory bit 16 (memory 4) must all be present together.
        if ((state.storyRuns == 0 && (state.storyFirstSeat != -1 || state.storyFirstPlan != -1
                || state.storyDay.length() > 0 || (state.keptMemories & 16) != 0))
                || (state.storyRuns > 0 && ((state.storyFirstSeat < 0 || state.storyFirstPlan < 0 || !Day(state.storyDay)
                    || (state.keptMemories & 16) == 0))))
            throw new IllegalArgumentException("The story keepsake is incomplete.");
    }

    /**
     * Maps a normalized value to a left pixel between 18 and 924 minus the item width; for item 0
     * (width 434), normal 5000 gives 18 + round(5000 * 490 / 10000) = 263.
     */
    static int X(int item, int normal) { return 18 + (int) Math.round(normal * (924 - Widths[item]) / 10000.0); }
    /**
     * Places the item's bottom edge between 390 and 600; for item 0 (height 86), normal 0 gives
     * 304 and normal 10000 gives 514.
     */
    static int Y(int item, int normal) { return 390 - Heights[item] + (int) Math.round(normal * 210 / 10000.0); }
    /**
     * Inverse of X, clamped to 0..10000, so a drag beyond the edge pins the item; for item 0,
     * pixel 263 gives (263 - 18) * 10000 / 490 = 5000.
     */
    static int NormalX(int item, double value) { return Math.max(0, Math.min(10000,
        (int) Math.round((value - 18) * 10000 / (924 - Widths[item])))); }
    /**
     * Inverse of Y with the same clamping; for item 0, pixel 409 gives (409 - 304) * 10000 / 210 =
     * 5000.
     */
    static int NormalY(int item, double value) { return Math.max(0, Math.min(10000,
        (int) Math.round((value - 390 + Heights[item]) * 10000 / 210))); }

    /**
     * Records a memory once: the first date wins, and later calls for a kept memory do nothing,
     * though their arguments are still checked first.
     */
    static void Keep(LifeCore.State state, int memory, String date) {
        if (memory < 0 || memory > 4 || !Day(date)) throw new IllegalArgumentException("Choose a valid memory and date.");
        if ((state.keptMemories & (1 << memory)) != 0) return;
        state.keptMemories |= 1 << memory;
        state.keptDays[memory] = date;
    }

    /**
     * Only an item whose homePlaced bit is set can move; the result reports whether the position
     * actually changed.
     */
    static boolean Move(LifeCore.State state, int item, int x, int y, String date) {
        if (item < 0 || item > 3 || (state.homePlaced & (1 << item)) == 0 || x < 0 || x > 10000 || y < 0
                || y > 10000 || !Day(date)) throw new IllegalArgumentException("Place an unlocked room item before moving it.");
        // An unchanged position returns early, so dropping an item where it already stood does not
        // earn the room memory.
        if (state.roomX[item] == x && state.roomY[item] == y) return false;
        state.roomX[item] = x;
        state.roomY[item] = y;
        // Any real move keeps memory 0, which Keep makes a one-time event.
        Keep(state, 0, date);
        return true;
    }

    static void Reset(LifeCore.State state, String date) {
        if (!Day(date)) throw new IllegalArgumentException("Invalid calendar day.");
        // Tracks whether any item was away from its default, so a reset of an already-default room
        // keeps no memory.
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            changed |= state.roomX[i] != DefaultX[i] || state.roomY[i] != DefaultY[i];
            state.roomX[i] = DefaultX[i];
            state.roomY[i] = DefaultY[i];
        }
        if (changed) Keep(state, 0, date);
    }

    /**
     * Maps finished games to memories: game 1 to memory 1, game 4 to memory 2, games 2 and 5 to
     * memory 3; any other game id changes nothing.
     */
    static void RoomDone(LifeCore.State state, int game, String date) {
        if (game == 1) Keep(state, 1, date);
        else if (game == 4) Keep(state, 2, date);
        else if (game == 2 || game == 5) Keep(state, 3, date);
    }

    /**
     * Picks a random kept memory to recall, skipping the one currently shown, which arrives as
     * 1000 plus its index; returns -1 when nothing else is kept.
     */
    static int RecallId(LifeCore.State state, int seed, int current) {
        int[] choices = new int[5];
        int count = 0;
        for (int i = 0; i < 5; i++) if ((state.keptMemories & (1 << i)) != 0 && 1000 + i != current) choices[count++] = i;
        // The seed is read as unsigned so a negative value still gives a valid index; seed -1
        // becomes 4294967295, which with three choices selects index 0.
        return count == 0 ? -1 : choices[(int) (Integer.toUnsignedLong(seed) % count)];
    }

    /**
     * Returns one of two lines per memory, variant 0 or any other value; memory 4 depends on the
     * first recorded seat choice, with any value other than 0 or 1 read as the shared cushion.
     */
    static String RecallText(LifeCore.State state, int memory, int variant) {
        if (memory == 0) return variant == 0 ? "I still like the way you arranged our room."
            : "The room looks like us now. You helped with that.";
        if (memory == 1) return variant == 0 ? "Remember our first cookies at the table?" : "I remember who saved me the bigger half.";
        if (memory == 2) return variant == 0 ? "That spot beside Ravi? Still my favorite." : "Felix always leaves just enough room for me.";
        if (memory == 3) return variant == 0 ? "That first shared blanket was really warm."
            : "I remember our first quiet little nap together.";
        // Only indices 0..4 exist; anything else is rejected here.
        if (memory != 4) throw new IllegalArgumentException("Choose a kept memory.");
        if (state.storyFirstSeat == 0) return variant == 0
            ? "You gave me the last cushion. I kept a spot for Ravi." : "Felix received the cushion. He still made room for me.";
        if (state.storyFirstSeat == 1) return variant == 0
            ? "Ravi got the cushion. Somehow I got a seat beside him." : "You picked that cushion for me. Of course I kept it.";
        return variant == 0 ? "We decided the last cushion belonged to both of us."
            : "Our cushion has a very strict sharing policy. Both of us.";
    }

    /**
     * Shows the kept day and memory name, or a hint when the memory is not yet kept; memory 4 also
     * describes the first run's seat and plan.
     */
    static String Journal(LifeCore.State state, int memory) {
        if ((state.keptMemories & (1 << memory)) == 0) return "Not kept yet. Spend a little time in their room.";
        String base = state.keptDays[memory] + " · " + MemoryNames[memory];
        if (memory != 4) return base;
        String first = state.storyFirstSeat == 0 ? "Felix's cushion" : state.storyFirstSeat == 1 ? "Ravi's cushion"
            : "A shared cushion";
        // Any first plan other than 0 is described as the kind-words plan.
        String plan = state.storyFirstPlan == 0 ? "cookies together" : "one kind thing each";
        return base + "\nFirst choice: " + first + ". Then: " + plan + ".\nKeepsake: the little star cushion in their room.";
    }

    /**
     * Opens the episode only when none is in progress, so calling it mid-story leaves the current
     * page intact.
     */
    static void Start(LifeCore.State state) { if (state.storyNode < 0) {
        state.storyNode = 0;
        state.storySeat = -1;
        state.storyPlan = -1;
        // Alternates the opening speaker between runs: zero finished runs gives starter 1, one
        // gives starter 0.
        state.storyStarter = (int) ((state.storyRuns + 1) % 2);
    } }

    /**
     * Steps the open episode one node forward; node must equal the current node, so a stale page
     * from an earlier step is rejected instead of applied twice.
     */
    static void Advance(LifeCore.State state, int node, int answer, String date) {
        Validate(state);
        if (!Day(date) || node != state.storyNode || node < 0)
            throw new IllegalStateException("This story page changed. Open it again.");
        // Only node 3 (answers 0..2) and node 7 (answers 0..1) take an answer; every other page
        // must be continued with -1.
        if (node == 3) { if (answer < 0 || answer > 2) throw new IllegalArgumentException("Choose who gets the cushion."); state.storySeat = answer; }
        else if (node == 7) { if (answer < 0 || answer > 1) throw new IllegalArgumentException("Choose their next little moment."); state.storyPlan = answer; }
        else if (answer != -1) throw new IllegalArgumentException("Continue this story page first.");
        if (node == 14) {
            // The first finished run alone is recorded, so replays never overwrite the first
            // choices or the story day.
            if (state.storyRuns == 0) {
                state.storyFirstSeat = state.storySeat;
                state.storyFirstPlan = state.storyPlan;
                state.storyDay = date;
                // Memory 4 is kept in the same step that lets storyRuns leave 0, keeping
                // Validate's keepsake rule true when it runs below.
                Keep(state, 4, date);
            }
            // Capped at the same bound Validate allows, so repeated replays can never make the
            // state invalid.
            state.storyRuns = Math.min(EconomyCore.LIMIT, state.storyRuns + 1);
            // Returning to -1 closes the episode; seat and plan stay set until the next Start
            // clears them.
            state.storyNode = -1;
        } else state.storyNode++;
        Validate(state);
    }

    /**
     * Builds the content for the current node; Actor 2 and an empty choice list are the defaults
     * for narration and choice pages.
     */
    static StoryPage Page(LifeCore.State state) {
        if (state.storyNode < 0) throw new IllegalStateException("Start the episode first.");
        StoryPage page = new StoryPage();
        page.Actor = 2;
        page.Face = 0;
        page.Text = "";
        page.Choices = new String[0];
        int node = state.storyNode, starter = state.storyStarter;
        if (node < 3) {
            // Nodes 0..2 alternate speakers beginning with the starter: starter 1 gives actors 1,
            // 0, 1.
            page.Actor = node % 2 == 0 ? starter : 1 - starter;
            page.Text = starter == 0
                ? (node == 0 ? "I found the last cushion. It is really soft."
                    : node == 1 ? "Then it deserves a very thoughtful home." : "Will you help me pick, Ravi?")
                : (node == 0 ? "There is one cushion left. I think it needs company."
                    : node == 1 ? "Is it already reserved?" : "Maybe. Would you help me decide, Felix?");
            page.Face = node == 1 ? 1 : 0;
        } else if (node == 3) {
            page.Text = "Who should get the last cushion?";
            page.Choices = new String[]{"Give it to Felix", "Give it to Ravi", "Make it their shared cushion"};
        } else if (node == 4) {
            // The speaker on node 4 is whoever received the cushion; a shared cushion falls to
            // actor 0.
            page.Actor = state.storySeat == 1 ? 1 : 0;
            page.Face = 3;
            page.Text = state.storySeat == 0 ? "For me? Then I am saving the space beside it for Ravi."
                : state.storySeat == 1 ? "For me? Then Felix gets the place beside me."
                : "We can share. I can scoot over a little.";
        } else if (node == 5) {
            // Node 5 answers with the other actor, so seat 0 and the shared seat both give actor
            // 1.
            page.Actor = state.storySeat != 1 ? 1 : 0;
            page.Face = 1;
            page.Text = state.storySeat == 0 ? "I accept. A very exclusive invitation."
                : state.storySeat == 1 ? "I was hoping you would say that."
                : "A sensible arrangement. I get you as my neighbor.";
        } else if (node == 6) page.Text = "They settle in. The cushion is small; the room already feels a little more theirs.";
        else if (node == 7) {
            page.Text = "What should they do with their little moment?";
            page.Choices = new String[]{"Share cookies", "Say one kind thing about each other"};
        } else if (node >= 8 && node <= 11) {
            // Nodes 8..11 become steps 0..3 of a four-line exchange whose text depends on the plan
            // chosen at node 7 and whose speakers alternate from the starter.
            int step = node - 8;
            page.Actor = (step + starter) % 2;
            page.Face = node == 10 ? 3 : 1;
            if (state.storyPlan == 0) page.Text = starter == 0
                ? (step == 0 ? "I brought two cookies. That counts as planning ahead." : step == 1 ? "An excellent plan. I brought the napkin."
                    : step == 2 ? "I saved you the bigger half again." : "Then I will save this moment in my memory.")
                : (step == 0 ? "Two cookies, one cushion. I see no problem here." : step == 1 ? "I see a crumb situation in our future."
                    : step == 2 ? "Then we will face it together, very bravely." : "Deal. But I get to keep the napkin.");
            else page.Text = starter == 0
                ? (step == 0 ? "You notice the little things, Ravi. Even when I do not say them." : step == 1 ? "You make ordinary places feel safe, Felix."
                    : step == 2 ? "That is a really nice thing to say. I might need a second." : "Take your time. I am staying right here.")
                : (step == 0 ? "Felix, you make it easy to be myself." : step == 1 ? "You do that for me too. Even on my quiet days."
                    : step == 2 ? "Then we can have quiet days together." : "With this cushion. That part is very important.");
        } else if (node == 12) {
            // Node 12 belongs to the non-starter and node 13 to the starter.
            page.Actor = 1 - starter;
            page.Face = 1;
            page.Text = state.storySeat == 2 ? "We should keep it. A cushion for both of us."
                : "We should keep it. And always leave a little room for each other.";
        } else if (node == 13) {
            page.Actor = starter;
            page.Face = 1;
            page.Text = "I would like that. A little place for two.";
        } else page.Text = "Keep this memory? The star cushion will appear beside their beanbag. Replays keep your first choices and give no currency.";
        return page;
    }
}

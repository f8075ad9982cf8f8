/*
 * Holds the rules behind two companions, indexed as character 0 and character 1, and a mutable
 * State record that these rules read and update. An affection total is turned into a level, and
 * the level decides which of ten numbered moments are unlocked. Every method is deterministic
 * given its arguments, because the hour, second and random int all come from the caller. The
 * record methods add to saturating counters in State, and the favorite, summary and dialogue
 * methods read those counters back. validate checks the array lengths and ranges that this
 * indexing depends on.
 */
package com.renvavan.cozycompanions;

import java.util.Arrays;
import java.util.Locale;

final class LifeCore {
    /**
     * Mode 0 means mood() works the mood out itself; the values 1 to 4 are what mood() returns and
     * what speed() and pick() compare against.
     */
    static final String[] MODES = {"Automatic", "Playful", "Sleepy", "Shy", "Content"};
    static final String[] LEVEL_NAMES = {
            "New company", "Getting cozy", "Close company",
            "Safe together", "Home with you"
    };
    /**
     * These must stay ascending, because level() keeps the last threshold reached without
     * breaking. For example, affection 20 passes 5 and 15 but not 30, which gives level 3 and the
     * name LEVEL_NAMES[2].
     */
    static final int[] THRESHOLDS = {0, 5, 15, 30, 60};
    /**
     * Moments are numbered from 1 throughout, so moment m is named by MOMENT_NAMES[m - 1] and
     * counted in momentCounts[m - 1].
     */
    static final String[] MOMENT_NAMES = {
            "Meet up + wave", "Share a cookie", "Sit together", "Nap together",
            "A little hug", "Little conversations", "Listen together", "Hold paws",
            "A little nuzzle", "Sleepy shoulder lean"
    };
    static final String[] SNACK_NAMES = {"Chocolate chip cookie", "Honey cookie", "Berry cookie"};
    /**
     * A key's position is its offset inside a character's six-slot block of outfitCounts, and
     * OUTFIT_NAMES runs in the same order.
     */
    static final String[] OUTFIT_KEYS = {"classic", "cozy", "cloud", "rain", "hoodie", "starry"};
    static final String[] OUTFIT_NAMES = {
            "Classic", "Cozy Knit", "Cloud Pajamas", "Rainy Day",
            "Oversized Hoodie", "Starlight Pajamas"
    };
    /**
     * There are four entries, as many as the bits allowed in the home masks (at most 15) and the
     * length validate requires of homePrices.
     */
    static final String[] HOME_KEYS = {"rug", "beanbag", "bed", "lamp"};
    static final String[] HOME_NAMES = {"Cloud rug", "Soft beanbag", "Little shared bed", "Moon lamp"};
    /**
     * Routines are numbered by their position here; routinePick only ever returns 1, 2, 3, 4, 6 or
     * 7.
     */
    static final String[] ROUTINE_NAMES = {
            "At home", "Cookies on the table", "A blanket for you", "Let me fix that",
            "I saved your seat", "Tucked in together", "Roll a ball", "Share a plushie"
    };

    /**
     * Starts at 1, so a negative or zero affection still gives level 1; the result is never above
     * THRESHOLDS.length.
     */
    static int level(long affection) {
        int level = 1;
        for (int index = 1; index < THRESHOLDS.length; index++) {
            if (affection >= THRESHOLDS[index]) level = index + 1;
        }
        return level;
    }

    /**
     * Moments 1 to 7 need only level 1, so any moment in range among them is always unlocked.
     * Moment 8 needs affection 5, moment 9 needs 15 and moment 10 needs 30.
     */
    static boolean unlocked(long affection, int moment) {
        return moment >= 1 && moment <= 10 && level(affection) >= required(moment);
    }

    /**
     * Rejects at the first bad field by throwing IllegalArgumentException; it never clamps or
     * repairs a value.
     */
    static void validate(State value) {
        // homeOwned must be odd, so its lowest bit is always owned, and homePlaced may only use
        // owned bits. For example, owned 0b0011 with placed 0b0101 fails, because bit 0b0100 is
        // not owned.
        if (value == null || value.felixMode < 0 || value.felixMode > 4
                || value.raviMode < 0 || value.raviMode > 4
                || value.snackKind < 0 || value.snackKind > 2
                || value.lastMoment < 0 || value.lastMoment > 10
                || value.homeOwned < 1 || value.homeOwned > 15 || (value.homeOwned & 1) == 0
                || value.homePlaced < 0 || value.homePlaced > 15
                || (value.homePlaced & ~value.homeOwned) != 0
                || value.homeAvailable < 0 || value.homeAvailable > 15
                || value.homeX < 0 || value.homeX > 10000
                || value.homeY < 0 || value.homeY > 10000
                || value.homeSize < 70 || value.homeSize > 140 || value.homePrices == null || value.homePrices.length != 4)
            throw new IllegalArgumentException("Check the saved moods and home corner.");
        if (value.felixSize < 60 || value.felixSize > 140
                || value.raviSize < 60 || value.raviSize > 140
                || value.felixAnchorX < 0 || value.felixAnchorX > 10000
                || value.felixAnchorY < 0 || value.felixAnchorY > 10000
                || value.raviAnchorX < 0 || value.raviAnchorX > 10000
                || value.raviAnchorY < 0 || value.raviAnchorY > 10000
                || value.offeredSnack < 0 || value.offeredSnack > 2
                || value.roomVisits < 0 || value.roomVisits > EconomyCore.LIMIT)
            throw new IllegalArgumentException("Check their comfort and room settings.");
        // These run only after the base range checks above have passed.
        FestivalRules.validate(value);
        HomeLifeRules.Validate(value);
        NightRules.Validate(value);
        counts(value.momentCounts, 10);
        counts(value.snackCounts, 3);
        // The 12 slots are two characters times six outfits, matching the character * 6 offset
        // used in recordOutfit.
        counts(value.outfitCounts, 12);
        for (int price : value.homePrices)
            if (price < 0 || price > 1_000_000)
                throw new IllegalArgumentException("Home prices must be between 0 and 1,000,000.");
    }

    /**
     * The upper limit EconomyCore.LIMIT is the same cap the record methods saturate at, so
     * counters that are only ever changed by them keep passing this check.
     */
    private static void counts(long[] values, int expected) {
        if (values == null || values.length != expected)
            throw new IllegalArgumentException("Check the saved preferences.");
        for (long value : values)
            if (value < 0 || value > EconomyCore.LIMIT)
                throw new IllegalArgumentException("A preference count is invalid.");
    }

    /**
     * The caller must pass a moment from 1 to 10. snack is read only when the moment is 2, and
     * then it must be from 0 to 2.
     */
    static void record(State value, int moment, int snack) {
        value.lastMoment = moment;
        value.momentCounts[moment - 1] = Math.min(EconomyCore.LIMIT,
                value.momentCounts[moment - 1] + 1);
        if (moment == 2)
            value.snackCounts[snack] = Math.min(EconomyCore.LIMIT,
                    value.snackCounts[snack] + 1);
    }

    /**
     * An unknown key, or a null one, is silently ignored. For example, character 1 with "rain"
     * (index 3) updates slot 1 * 6 + 3 = 9.
     */
    static void recordOutfit(State value, int character, String outfitKey) {
        int index = Arrays.asList(OUTFIT_KEYS).indexOf(outfitKey);
        if (index >= 0) {
            int slot = character * 6 + index;
            value.outfitCounts[slot] = Math.min(EconomyCore.LIMIT, value.outfitCounts[slot] + 1);
        }
    }

    /**
     * Starts from defaultIndex and replaces it only on a strictly greater count, so ties always
     * keep the default. It returns -1 until the slice's total reaches 3. For example, {1,1,1} with
     * default 1 returns 1, and {0,2,0} has a total of 2, so it returns -1. The result is relative
     * to offset, and the running total is capped to avoid overflow.
     */
    private static int favorite(long[] counts, int offset, int length, int defaultIndex) {
        int favorite = defaultIndex;
        long favoriteCount = counts[offset + defaultIndex];
        long total = 0;
        for (int index = 0; index < length; index++) {
            long count = counts[offset + index];
            total = Math.min(EconomyCore.LIMIT, total + count);
            if (count > favoriteCount) {
                favorite = index;
                favoriteCount = count;
            }
        }
        return total < 3 ? -1 : favorite;
    }

    static int favoriteSnack(State value, int character) {
        // Both characters read the same snack counters; only the tie-break default differs, which
        // is index 1 for character 0 and index 0 for anyone else.
        return favorite(value.snackCounts, 0, 3, character == 0 ? 1 : 0);
    }

    static int favoriteActivity(State value, int character) {
        // Counter index k stands for moment k + 1, so the result is shifted back to a moment
        // number while -1 passes through. The defaults 4 and 5 mean moments 5 and 6.
        int favorite = favorite(value.momentCounts, 0, 10, character == 0 ? 4 : 5);
        return favorite < 0 ? -1 : favorite + 1;
    }

    static int favoriteOutfit(State value, int character) {
        // Reads only this character's six-slot block, and the result indexes OUTFIT_KEYS and
        // OUTFIT_NAMES directly.
        return favorite(value.outfitCounts, character * 6, 6, character == 0 ? 1 : 2);
    }

    /**
     * An explicit mode always wins. Otherwise the night hours (22 to 6) or a last moment of 4 or
     * 10 give 2, and character 0 gives 3 after moment 8 or 9. Mood 1 comes when the shifted second
     * is a multiple of 5, unless the last moment was 2, 5 or 9, and everything else gives 4. At
     * second 13, character 1 computes 15 % 5 == 0 and returns 1, while character 0 computes 13 % 5
     * == 3 and returns 4, so the offset staggers them.
     */
    static int mood(State value, int character, int hour, long second) {
        int mode = character == 0 ? value.felixMode : value.raviMode;
        if (mode != 0) return mode;
        if ((hour >= 22 || hour < 7) || value.lastMoment == 4 || value.lastMoment == 10) return 2;
        if (character == 0 && (value.lastMoment == 8 || value.lastMoment == 9)) return 3;
        if (value.lastMoment != 2 && value.lastMoment != 5 && value.lastMoment != 9
                && (second + (character == 0 ? 0 : 2)) % 5 == 0) return 1;
        return 4;
    }

    /**
     * Shrinks the box to fit the area, never below 1, then places it along the leftover space by
     * fraction / 10000. For example, an area from 0 to 1000 with width 300 and fractionX 5000
     * gives x = 700 * 5000 / 10000 = 350. It returns {x, y, width, height}.
     */
    static double[] homeBounds(double minX, double minY, double maxX, double maxY,
                               double width, double height, int fractionX, int fractionY) {
        double maxWidth = Math.min(Math.max(1, maxX - minX), Math.max(1, width));
        double maxHeight = Math.min(Math.max(1, maxY - minY), Math.max(1, height));
        return new double[]{
                minX + Math.max(0, maxX - minX - maxWidth) * fractionX / 10_000,
                minY + Math.max(0, maxY - minY - maxHeight) * fractionY / 10_000,
                maxWidth, maxHeight
        };
    }

    /**
     * Index 0 gets a positive value and other indices get its mirror image, except that related 8
     * gives none and related 10 moves only index 0.
     */
    static double affectionLean(int related, int index) {
        if (related == 8) return 0;
        if (related == 9) return index == 0 ? 9.5 : -9.5;
        if (related == 10) return index == 0 ? 11 : 0;
        return index == 0 ? 7 : -7;
    }

    /**
     * Only index 0 is ever shifted; related 8 gives 0 and any unlisted value gives -22.
     */
    static double affectionShift(int related, int index) {
        if (index != 0) return 0;
        if (related == 8) return 0;
        if (related == 9) return -27;
        if (related == 10) return -30;
        return -22;
    }

    /**
     * Mode 0 (automatic) and mode 4 share the default of 0.9, as does any value outside the listed
     * modes.
     */
    static double speed(int mode) {
        if (mode == 1) return 1.12;
        if (mode == 2) return 0.55;
        if (mode == 3) return 0.8;
        return 0.9;
    }

    /**
     * A triangular pulse peaking at 1 when (cycle + index * 9) % 32 equals 16 and falling to 0
     * within 1.4 either side. For example, index 0 gives 1 at cycle 16, about 0.29 at 17 and 0 at
     * 18; the index * 9 offset keeps the two characters out of step.
     */
    static double stretch(double cycle, int index, boolean drowsy) {
        return drowsy ? 0 : Math.max(0, 1 - Math.abs((cycle + index * 9) % 32 - 16) / 1.4);
    }

    static int required(int moment) {
        if (moment == 8) return 2;
        if (moment == 9) return 3;
        if (moment == 10) return 4;
        return 1;
    }

    /**
     * Weighted draw over moments that are unlocked, differ from previous and, when spontaneous is
     * off, are below 8. The base weight is 2, or 7 for moments 4 and 10 when either character is
     * in mode 2. Example: level 1 with no modes and previous 1 leaves moments 2 to 7 at weight 2,
     * a total of 12. A raw value of 5 then skips moments 2 and 3 and lands on moment 4.
     */
    static int pick(State value, long affection, int felixMode, int raviMode, int raw, int previous) {
        int[] weights = new int[10];
        int total = 0;
        for (int moment = 1; moment <= weights.length; moment++) {
            if (!unlocked(affection, moment) || moment == previous
                    || !value.spontaneous && moment >= 8) continue;
            int weight = (felixMode == 2 || raviMode == 2) && (moment == 4 || moment == 10) ? 7 : 2;
            if (felixMode == 1 && (moment == 1 || moment == 2 || moment == 8)) weight += 4;
            if ((felixMode == 3 || raviMode == 3) && (moment == 3 || moment == 9)) weight += 4;
            if (felixMode == 4 && (moment == 5 || moment == 6 || moment == 7)) weight += 3;
            weights[moment - 1] = weight;
            total += weight;
        }
        // The unsigned conversion keeps negative random ints from giving a negative roll. Moments
        // 1 to 7 are always unlocked and previous removes at most one, so total is at least 12 and
        // the modulo never divides by zero.
        int roll = (int) (Integer.toUnsignedLong(raw) % total);
        for (int index = 0; index < weights.length; index++) {
            if (roll < weights[index]) return index + 1;
            roll -= weights[index];
        }
        // Only reached if no bucket absorbed the roll, which roll < total rules out.
        return 1;
    }

    /**
     * A waiting cookie overrides everything. At night (21 to 6) with bit 4 of homePlaced set, the
     * result is 2. Otherwise a roll of 0 to 4 maps 3 to 6, 4 to 7 and 1 to 3, and 0 maps to 2 when
     * bit 4 is set; any remaining case gives 4, so without that bit routine 4 takes two of the
     * five rolls.
     */
    static int routinePick(State value, int hour, int raw) {
        if (value.cookieWaiting) return 1;
        if ((hour >= 21 || hour < 7) && (value.homePlaced & 4) != 0) return 2;
        int roll = (int) (Integer.toUnsignedLong(raw) % 5);
        if (roll == 3) return 6;
        if (roll == 4) return 7;
        if (roll == 0 && (value.homePlaced & 4) != 0) return 2;
        return roll == 1 ? 3 : 4;
    }

    /**
     * Returns the moment number a routine counts as. Routine 0 or any unlisted value gives 0,
     * which lies outside 1 to 10 and so is never unlocked.
     */
    static int routineMoment(int routine) {
        if (routine == 1) return 2;
        if (routine == 2 || routine == 5) return 4;
        if (routine == 3) return 6;
        if (routine == 4 || routine == 7) return 3;
        if (routine == 6) return 1;
        return 0;
    }

    /**
     * Any routine not matched below, including 5 and 0, falls through to the last set of lines.
     */
    static String[] routineLines(State value, int routine) {
        if (routine == 6) return new String[]{
                "Ready? I will roll it to you!", "I have it. Back to you, Felix.",
                "One more little pass?", "As many as you like. :3"
        };
        if (routine == 7) return new String[]{
                "Our plushie looked a little lonely.", "Then it can sit between us.",
                "A hug for you, and one for me.", "There is room for all three. :3"
        };
        // favoriteSnack returns -1 while it is still learning, and a validated offeredSnack is
        // never negative, so the "My favorite" line only appears once a real favorite is known.
        if (routine == 1) return new String[]{
                "Someone left cookies on the table!",
                favoriteSnack(value, 1) == value.offeredSnack
                        ? "My favorite. Shall we share?" : "One for you, one for me.",
                "I saved you the bigger half.", "Then I will stay for another minute."
        };
        if (routine == 2) return new String[]{
                "You looked a little sleepy.", "You brought the blanket?",
                "Of course. Move over a little.", "There. Much warmer together."
        };
        if (routine == 3) return new String[]{
                "Hold still. Your collar is crooked.", "Is it? I was busy looking at you.",
                "There. Perfect again.", "You noticed the smallest thing. :3"
        };
        if (routine == 4) return new String[]{
                "I saved this spot for you, Ravi.", "You knew I would come back?",
                "I hoped you would.", "Then this is my favorite seat."
        };
        return new String[]{
                "All tucked in?", "Only if you stay beside me.",
                "I am right here.", "Goodnight, Felix. :3"
        };
    }

    /**
     * favoriteActivity is 1-based, hence the moment - 1 index; each -1 result is shown as a hint
     * about how many samples are still needed.
     */
    static String preferenceSummary(State value, int character) {
        int snack = favoriteSnack(value, character);
        int moment = favoriteActivity(value, character);
        int outfit = favoriteOutfit(value, character);
        return "Snack: " + (snack < 0 ? "still learning — share 3 cookies" : SNACK_NAMES[snack])
                + "\nActivity: " + (moment < 0 ? "still learning — finish 3 moments" : MOMENT_NAMES[moment - 1])
                + "\nOutfit: " + (outfit < 0 ? "still learning — choose 3 looks" : OUTFIT_NAMES[outfit]);
    }

    /**
     * Moment 2 always returns lines built from snackKind, which validate keeps within SNACK_NAMES.
     * Any other moment returns null unless it is one character's favorite activity, and a -1
     * favorite never matches a moment.
     */
    static String[] familiarLines(State value, int moment) {
        if (moment == 2) {
            int felixSnack = favoriteSnack(value, 0);
            int raviSnack = favoriteSnack(value, 1);
            return new String[]{
                    felixSnack == value.snackKind
                            ? "You remembered my favorite cookie!"
                            : "A " + SNACK_NAMES[value.snackKind].toLowerCase(Locale.ROOT) + " for us?",
                    raviSnack == value.snackKind
                            ? "My favorite. You remembered. :3" : "Better when we share it."
            };
        }
        if (favoriteActivity(value, 0) != moment && favoriteActivity(value, 1) != moment) return null;
        return new String[]{
                favoriteActivity(value, 0) == moment
                        ? "This is my favorite little moment." : "You look happy, Ravi.",
                favoriteActivity(value, 1) == moment
                        ? "My favorite, with my favorite company." : "I remembered what you like. :3"
        };
    }

    /**
     * Holds the saved data as plain mutable fields. The defaults pass the range checks in validate
     * above; for example, homeOwned = 1 is odd and homePlaced = 1 lies inside it.
     */
    static final class State {
        int felixMode;
        int raviMode;
        int snackKind;
        int lastMoment;
        /**
         * When false, pick() never offers moments 8 to 10.
         */
        boolean spontaneous = true;
        boolean homeVisible;
        long[] momentCounts = new long[10];
        long[] snackCounts = new long[3];
        long[] outfitCounts = new long[12];
        /**
         * A bit mask whose lowest bit validate requires to be set; homePlaced must be a subset of
         * it.
         */
        int homeOwned = 1;
        int homePlaced = 1;
        int homeAvailable = 15;
        int nightClues;
        int nightQuests;
        int nightDecorOwned;
        int nightDecorPlaced;
        int nightDecorAvailable = 7;
        int[] nightDecorPrices = {8, 12, 16};
        int nightNode = -1;
        int nightChoice = -1;
        int nightGift = -1;
        int nightStarter;
        int nightFirstChoice = -1;
        int nightFirstGift = -1;
        long nightRuns;
        String nightDay = "";
        int keptMemories;
        int[] roomX = HomeLifeRules.DefaultX.clone();
        int[] roomY = HomeLifeRules.DefaultY.clone();
        String[] keptDays = new String[5];
        int storyNode = -1;
        int storySeat = -1;
        int storyPlan = -1;
        int storyStarter;
        int storyFirstSeat = -1;
        int storyFirstPlan = -1;
        long storyRuns;
        String storyDay = "";
        /**
         * validate keeps homeX and homeY within 0 to 10000, the same scale homeBounds uses for its
         * fractions.
         */
        int homeX = 700;
        int homeY = 9000;
        int homeSize = 100;
        int[] homePrices = {0, 45, 60, 30};
        int felixSize = 100;
        int raviSize = 100;
        int felixAnchorX = 2500;
        int felixAnchorY = 8500;
        int raviAnchorX = 6500;
        int raviAnchorY = 8500;
        int offeredSnack;
        boolean quietAnimations;
        boolean routines = true;
        boolean pinFelix;
        boolean pinRavi;
        boolean lampOn = true;
        boolean cookieWaiting;
        long roomVisits;
        boolean halloweenEnabled;
        int eventMood;
        int felixCostume;
        int raviCostume;
        int eventOwned = 7;
        int eventAvailable = 0xff;
        int candyDailyReward = 5;
        int gameTokenCursor;
        long candy;
        long candyEarned;
        long candySpent;
        long gamesCompleted;
        long[] gamePlays = new long[4];
        long[] gameBest = new long[4];
        int[] eventPrices = {0, 0, 0, 12, 18, 20, 24, 28};
        String lastCandyDay = "";
        String[] recentGameTokens = new String[8];

        /**
         * Clones every array so that changing the copy's counters or prices leaves this State
         * untouched; Strings and primitives are assigned directly. Any field added to State must
         * also be copied here, or the copy silently gets the field's default.
         */
        State copy() {
            State copy = new State();
            copy.felixMode = felixMode;
            copy.raviMode = raviMode;
            copy.snackKind = snackKind;
            copy.lastMoment = lastMoment;
            copy.spontaneous = spontaneous;
            copy.homeVisible = homeVisible;
            copy.momentCounts = momentCounts.clone();
            copy.snackCounts = snackCounts.clone();
            copy.outfitCounts = outfitCounts.clone();
            copy.homeOwned = homeOwned;
            copy.homePlaced = homePlaced;
            copy.homeAvailable = homeAvailable;
            copy.nightClues = nightClues;
            copy.nightQuests = nightQuests;
            copy.nightDecorOwned = nightDecorOwned;
            copy.nightDecorPlaced = nightDecorPlaced;
            copy.nightDecorAvailable = nightDecorAvailable;
            copy.nightDecorPrices = nightDecorPrices.clone();
            copy.nightNode = nightNode;
            copy.nightChoice = nightChoice;
            copy.nightGift = nightGift;
            copy.nightStarter = nightStarter;
            copy.nightFirstChoice = nightFirstChoice;
            copy.nightFirstGift = nightFirstGift;
            copy.nightRuns = nightRuns;
            copy.nightDay = nightDay;
            copy.roomX = roomX.clone();
            copy.roomY = roomY.clone();
            copy.keptMemories = keptMemories;
            copy.keptDays = keptDays.clone();
            copy.storyNode = storyNode;
            copy.storySeat = storySeat;
            copy.storyPlan = storyPlan;
            copy.storyStarter = storyStarter;
            copy.storyFirstSeat = storyFirstSeat;
            copy.storyFirstPlan = storyFirstPlan;
            copy.storyRuns = storyRuns;
            copy.storyDay = storyDay;
            copy.homeX = homeX;
            copy.homeY = homeY;
            copy.homeSize = homeSize;
            copy.homePrices = homePrices.clone();
            copy.felixSize = felixSize;
            copy.raviSize = raviSize;
            copy.felixAnchorX = felixAnchorX;
            copy.felixAnchorY = felixAnchorY;
            copy.raviAnchorX = raviAnchorX;
            copy.raviAnchorY = raviAnchorY;
            copy.offeredSnack = offeredSnack;
            copy.quietAnimations = quietAnimations;
            copy.routines = routines;
            copy.pinFelix = pinFelix;
            copy.pinRavi = pinRavi;
            copy.lampOn = lampOn;
            copy.cookieWaiting = cookieWaiting;
            copy.roomVisits = roomVisits;
            copy.halloweenEnabled = halloweenEnabled;
            copy.eventMood = eventMood;
            copy.felixCostume = felixCostume;
            copy.raviCostume = raviCostume;
            copy.eventOwned = eventOwned;
            copy.eventAvailable = eventAvailable;
            copy.candyDailyReward = candyDailyReward;
            copy.gameTokenCursor = gameTokenCursor;
            copy.candy = candy;
            copy.candyEarned = candyEarned;
            copy.candySpent = candySpent;
            copy.gamesCompleted = gamesCompleted;
            copy.gamePlays = gamePlays.clone();
            copy.gameBest = gameBest.clone();
            copy.eventPrices = eventPrices.clone();
            copy.lastCandyDay = lastCandyDay;
            copy.recentGameTokens = recentGameTokens.clone();
            return copy;
        }
    }
}

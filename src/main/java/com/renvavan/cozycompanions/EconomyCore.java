/*
 * Keeps a companion app's wallet, clothing shop, scrapbook memories and style choices, and changes
 * them through rewards, purchases and equipping. The constructor validates the given state and
 * then works on its own copy. Each operation checks its calendar-day string, updates balances and
 * bitmasks, and records first-time memories through unlock. Configuration and life setters build a
 * copy, apply changes, validate it and only then swap it in, so a rejected change leaves the
 * current state untouched. Milestone gating, outfit favourites and home data are delegated to
 * LifeCore.
 */
package com.renvavan.cozycompanions;

import java.time.LocalDate;
import java.util.Arrays;

final class EconomyCore {
    /**
     * Upper bound for every long counter; credit and the Math.min calls saturate at this value
     * rather than overflowing.
     */
    static final long LIMIT = 1_000_000_000_000L;

    static final class State {
        String currency = "Coins"; String lastClaimDay = ""; String lastToken = "";
        long balance, totalEarned, interactions, dailyClaims;
        /**
         * rewardedMoments is a bitmask over the ten milestones: bit m-1 set means milestone m pays
         * interactionReward, and 1023 sets all ten bits.
         */
        int interactionReward = 2, dailyReward = 20, rewardedMoments = 1023;
        boolean dailyEnabled = true;

        long totalSpent;
        /**
         * shopPrices, shopAvailable and ownedItems all use the ITEMS index order; shopAvailable 63
         * marks all six items as offered.
         */
        int[] shopPrices = {60, 80, 100, 24, 40, 20};
        int shopAvailable = 63, ownedItems, memories, pendingStyleReaction;
        String felixOutfit = "", raviOutfit = "";
        String felixAccessory = "none", raviAccessory = "none";
        /**
         * Slot i holds the day memory bit i in memories was first set, matching the eight bits
         * that validate allows.
         */
        String[] memoryDays = new String[8];
        LifeCore.State life = new LifeCore.State();

        /**
         * Arrays are cloned and life is copied through its own copy method, so later edits to
         * either object's arrays do not reach the other; strings are shared because they are
         * immutable.
         */
        State copy() {
            State s = new State();
            s.currency = currency; s.lastClaimDay = lastClaimDay; s.lastToken = lastToken;
            s.balance = balance; s.totalEarned = totalEarned; s.interactions = interactions;
            s.dailyClaims = dailyClaims; s.interactionReward = interactionReward;
            s.dailyReward = dailyReward; s.rewardedMoments = rewardedMoments; s.dailyEnabled = dailyEnabled;
            s.totalSpent = totalSpent; s.shopPrices = shopPrices.clone();
            s.shopAvailable = shopAvailable; s.ownedItems = ownedItems; s.memories = memories;
            s.pendingStyleReaction = pendingStyleReaction;
            s.felixOutfit = felixOutfit; s.raviOutfit = raviOutfit;
            s.felixAccessory = felixAccessory; s.raviAccessory = raviAccessory;
            s.memoryDays = memoryDays.clone();
            s.life = life.copy();
            return s;
        }
    }

    State state;
    /**
     * Indices 0 to 2 are buyable outfits and 3 to 5 buyable accessories, as item() enforces; bit i
     * of ownedItems marks ITEMS[i] as owned.
     */
    static final String[] ITEMS = {"rain", "hoodie", "starry", "scarf", "bag", "starclip"};
    static final String[] FREE = {"classic", "cozy", "cloud", "checkered", "overalls", "cape", "varsity"};

    /** @return -1 for a free item, -2 for an unknown item or wrong slot, otherwise the shop index. */
    static int item(String value, boolean accessory) {
        // && binds tighter than ||, so "none" and Wardrobe.FREE_ACCESSORIES count only in the
        // accessory slot and FREE only in the outfit slot.
        if (accessory && ("none".equals(value) || Arrays.asList(Wardrobe.FREE_ACCESSORIES).contains(value))
                || !accessory && Arrays.asList(FREE).contains(value)) return -1;
        int index = Arrays.asList(ITEMS).indexOf(value);
        // Example: "scarf" is index 3, so item("scarf", true) returns 3 while item("scarf", false)
        // returns -2 because an outfit must be below 3.
        return index < 0 || (accessory ? index < 3 : index >= 3) ? -2 : index;
    }

    static boolean owns(State state, int item) {
        // The range check guards the shift, so -1 (free) and -2 (unknown) are never owned.
        return item >= 0 && item < 6 && (state.ownedItems & (1 << item)) != 0;
    }

    /** Validates names against a closed vocabulary and rejects unowned unlocks. */
    static void requireStyle(State state, String outfit, String accessory) {
        int o = item(outfit, false), a = item(accessory, true);
        if (o == -2 || a == -2) throw new IllegalArgumentException("Choose a known outfit and accessory.");
        // Free items (-1) skip the ownership check; only shop indices must have their ownedItems
        // bit set.
        if (o >= 0 && !owns(state, o) || a >= 0 && !owns(state, a))
            throw new IllegalStateException("Unlock that item in the shop first.");
    }

    /**
     * validate normalises the caller's object in place (trimmed currency, nulls replaced) before
     * the copy is taken.
     */
    EconomyCore(State state) { validate(state); this.state = state.copy(); }

    static void validate(State u) {
        if (u == null || u.currency == null || u.currency.trim().isEmpty() || u.currency.trim().length() > 24
                || u.balance < 0 || u.balance > LIMIT || u.totalEarned < 0 || u.totalEarned > LIMIT
                || u.totalSpent < 0 || u.totalSpent > LIMIT || u.interactions < 0 || u.interactions > LIMIT
                || u.dailyClaims < 0 || u.dailyClaims > LIMIT || u.interactionReward < 0 || u.interactionReward > 1_000_000
                || u.dailyReward < 0 || u.dailyReward > 1_000_000 || u.rewardedMoments < 0 || u.rewardedMoments > 1023)
            throw new IllegalArgumentException("Check the wallet settings and amounts.");
        LifeCore.validate(u.life);
        // Trimming happens after the 1 to 24 character check on the trimmed text, so the stored
        // name is the trimmed one.
        u.currency = u.currency.trim();
        if (u.lastClaimDay == null) u.lastClaimDay = "";
        if (u.lastToken == null) u.lastToken = "";
        // An empty lastClaimDay means no claim yet; any other value must be a real ISO day.
        if (!u.lastClaimDay.isEmpty() && !validDay(u.lastClaimDay))
            throw new IllegalArgumentException("The saved daily reward date is invalid.");
        // 63 and 255 are the full six-bit shop and eight-bit memory masks, and 0 to 5 is the
        // reaction code range takeStyleReaction documents.
        if (u.shopPrices == null || u.shopPrices.length != 6 || u.shopAvailable < 0 || u.shopAvailable > 63
                || u.ownedItems < 0 || u.ownedItems > 63 || u.memories < 0 || u.memories > 255
                || u.pendingStyleReaction < 0 || u.pendingStyleReaction > 5
                || u.memoryDays == null || u.memoryDays.length != 8)
            throw new IllegalArgumentException("Check the saved closet and scrapbook.");
        for (int p : u.shopPrices) if (p < 0 || p > 1_000_000)
            throw new IllegalArgumentException("Item prices must be between 0 and 1,000,000.");
        for (int i = 0; i < 8; i++) {
            if (u.memoryDays[i] == null) u.memoryDays[i] = "";
            if (!u.memoryDays[i].isEmpty() && !validDay(u.memoryDays[i]))
                throw new IllegalArgumentException("A scrapbook date is invalid.");
        }
        if (u.felixOutfit == null) u.felixOutfit = "";
        if (u.raviOutfit == null) u.raviOutfit = "";
        if (u.felixAccessory == null) u.felixAccessory = "none";
        if (u.raviAccessory == null) u.raviAccessory = "none";
        // An accessory may only be set once that companion has an outfit.
        if (u.felixOutfit.isEmpty() && !u.felixAccessory.equals("none")
                || u.raviOutfit.isEmpty() && !u.raviAccessory.equals("none"))
            throw new IllegalArgumentException("Choose an outfit before an accessory.");
        // Style names are checked only after ownedItems has been range-checked, so owns sees a
        // valid mask.
        if (!u.felixOutfit.isEmpty()) requireStyle(u, u.felixOutfit, u.felixAccessory);
        if (!u.raviOutfit.isEmpty()) requireStyle(u, u.raviOutfit, u.raviAccessory);
    }

    private static boolean validDay(String value) {
        try {
            // The regex demands zero-padded yyyy-MM-dd, which lets canClaim compare days as
            // strings; LocalDate.parse throws on an impossible month or day, caught below as
            // false, and the year check rejects 0000.
            return value != null && value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    && LocalDate.parse(value).getYear() >= 1;
        } catch (RuntimeException e) { return false; }
    }

    private void unlock(int bit, String day) {
        if (!validDay(day)) throw new IllegalArgumentException("Invalid calendar day.");
        // The first unlock keeps its day; later calls for the same bit change nothing.
        if ((state.memories & (1 << bit)) == 0) { state.memories |= 1 << bit; state.memoryDays[bit] = day; }
    }

    /**
     * Unlocks memories derived from counters: bit 0 after any interaction, bit 6 at 100
     * interactions, bit 7 at seven daily claims.
     */
    void reconcile(String day) {
        if (state.interactions > 0) unlock(0, day);
        if (state.interactions >= 100) unlock(6, day);
        if (state.dailyClaims >= 7) unlock(7, day);
    }

    private long credit(int amount) {
        // Example: with balance LIMIT - 5 and amount 20 only 5 is added, and 5 is returned as the
        // amount actually credited.
        long value = Math.min(amount, LIMIT - state.balance);
        state.balance += value; state.totalEarned = Math.min(LIMIT, state.totalEarned + value); return value;
    }

    /**
     * Uses today's date from the system clock and zone, and the saved snack flavour as the treat.
     */
    long complete(String token, int milestone) { return complete(token, milestone, LocalDate.now().toString()); }

    long complete(String token, int milestone, String day) {
        return complete(token, milestone, day, state.life.snackKind);
    }

    long complete(String token, int milestone, String day, int treat) {
        // Returns 0 without change for an empty or repeated token, a milestone outside 1 to 10, or
        // one LifeCore has not unlocked; only the most recently accepted token is compared.
        if (token == null || token.isEmpty() || milestone < 1 || milestone > 10
                || token.equals(state.lastToken) || !LifeCore.unlocked(state.interactions, milestone)) return 0;
        if (!validDay(day)) throw new IllegalArgumentException("Invalid calendar day.");
        if (treat < 0 || treat > 2) throw new IllegalArgumentException("Choose a known cookie flavor.");
        // Day and treat are checked first, so an exception leaves life, the token and counters
        // unchanged.
        LifeCore.record(state.life, milestone, treat);
        state.lastToken = token; state.interactions = Math.min(LIMIT, state.interactions + 1);
        // Milestones 2, 5 and 4 unlock memory bits 1, 2 and 3.
        unlock(0, day); if (milestone == 2) unlock(1, day); if (milestone == 5) unlock(2, day);
        if (milestone == 4) unlock(3, day); reconcile(day);
        // Example: milestone 3 tests bit 2; with mask 1023 it pays interactionReward. An unpaid
        // milestone still counts as an interaction but returns 0.
        return (state.rewardedMoments & (1 << (milestone - 1))) != 0 ? credit(state.interactionReward) : 0;
    }

    boolean canClaim(String day) {
        if (!validDay(day)) throw new IllegalArgumentException("Invalid calendar day.");
        // An empty lastClaimDay sorts before any valid day, so the first claim passes; a day equal
        // to or before the last claim is refused.
        return state.dailyEnabled && day.compareTo(state.lastClaimDay) > 0;
    }
    long claim(String day) {
        // -1 marks a refused claim, distinct from a successful claim that credits 0 because
        // dailyReward is 0 or balance is at LIMIT.
        if (!canClaim(day)) return -1;
        state.lastClaimDay = day; state.dailyClaims = Math.min(LIMIT, state.dailyClaims + 1); reconcile(day); return credit(state.dailyReward);
    }

    /**
     * price is the amount the caller previewed; any mismatch with shopPrices throws. An already
     * owned item returns false before the day is checked, and the first purchase unlocks memory
     * bit 4.
     */
    boolean buy(int item, int price, String day) {
        if (item < 0 || item >= 6) throw new IllegalArgumentException("Choose a shop item.");
        if (owns(state, item)) return false;
        if (!validDay(day)) throw new IllegalArgumentException("Invalid calendar day.");
        if ((state.shopAvailable & (1 << item)) == 0)
            throw new IllegalStateException("This item is currently unavailable.");
        if (price != state.shopPrices[item])
            throw new IllegalStateException("The price changed. Preview this item again.");
        if (state.balance < price) throw new IllegalStateException(
                "Not enough " + state.currency + ". Earn " + (price - state.balance) + " more.");
        state.balance -= price; state.totalSpent = Math.min(LIMIT, state.totalSpent + price);
        state.ownedItems |= 1 << item; unlock(4, day); return true;
    }

    /**
     * Only empty outfit slots are filled; a name not in FREE falls back to "classic", and
     * accessories are left alone.
     */
    void initializeStyles(String felix, String ravi) {
        if (state.felixOutfit.isEmpty())
            state.felixOutfit = Arrays.asList(FREE).contains(felix) ? felix : "classic";
        if (state.raviOutfit.isEmpty())
            state.raviOutfit = Arrays.asList(FREE).contains(ravi) ? ravi : "classic";
    }

    /** Equips an owned outfit/accessory pair with a single scene reaction. */
    boolean equip(int companion, String outfit, String accessory, String day) {
        if (companion < 0 || companion > 1) throw new IllegalArgumentException("Choose Felix or Ravi.");
        if (!validDay(day)) throw new IllegalArgumentException("Invalid calendar day.");
        requireStyle(state, outfit, accessory);
        // Re-equipping the current pair returns false and leaves any pending reaction in place.
        if ((companion == 0 ? state.felixOutfit : state.raviOutfit).equals(outfit)
                && (companion == 0 ? state.felixAccessory : state.raviAccessory).equals(accessory))
            return false;
        // The favourite is read before recordOutfit so the reaction reflects the favourite held
        // before this change.
        int lastFavorite = LifeCore.favoriteOutfit(state.life, companion);
        boolean wasFavorite = lastFavorite >= 0 && LifeCore.OUTFIT_KEYS[lastFavorite].equals(outfit);
        if (!(companion == 0 ? state.felixOutfit : state.raviOutfit).equals(outfit))
            LifeCore.recordOutfit(state.life, companion, outfit);
        if (companion == 0) { state.felixOutfit = outfit; state.felixAccessory = accessory; }
        else { state.raviOutfit = outfit; state.raviAccessory = accessory; }
        // A match is the same non-empty outfit other than "classic", or the same accessory other
        // than "none".
        boolean matched = state.felixOutfit.equals(state.raviOutfit)
                && !state.felixOutfit.isEmpty() && !state.felixOutfit.equals("classic")
                || state.felixAccessory.equals(state.raviAccessory) && !state.felixAccessory.equals("none");
        if (matched) unlock(5, day);
        // Codes: 3 for a match, 4 or 5 when the new outfit was that companion's favourite,
        // otherwise 1 or 2.
        state.pendingStyleReaction = matched ? 3 : wasFavorite ? companion + 4 : companion + 1;
        return true;
    }

    /** @return 0 none, 1 Felix, 2 Ravi, 3 matching styles, 4 Felix or 5 Ravi in a favorite outfit; consumes the reaction. */
    int takeStyleReaction() { int r = state.pendingStyleReaction; state.pendingStyleReaction = 0; return r; }

    /**
     * Changes are applied to a copy and validated by LifeCore before replacing life.
     */
    void setLife(int felix, int ravi, int treat, boolean spontaneous) {
        LifeCore.State life = state.life.copy();
        life.felixMode = felix; life.raviMode = ravi; life.snackKind = treat; life.spontaneous = spontaneous;
        LifeCore.validate(life); state.life = life;
    }

    void setHome(boolean visible, int placed, int x, int y, int size) {
        LifeCore.State life = state.life.copy();
        life.homeVisible = visible; life.homePlaced = placed; life.homeX = x; life.homeY = y; life.homeSize = size;
        LifeCore.validate(life); state.life = life;
    }

    /**
     * Checks mirror buy, but state.life is updated in place; a purchase also places the item and
     * makes the home visible.
     */
    boolean buyHome(int def, int price, String day) {
        if (def < 0 || def >= 4) throw new IllegalArgumentException("Choose a home item.");
        LifeCore.State life = state.life;
        if ((life.homeOwned & (1 << def)) != 0) return false;
        if (!validDay(day)) throw new IllegalArgumentException("Invalid calendar day.");
        if ((life.homeAvailable & (1 << def)) == 0)
            throw new IllegalStateException("This home item is currently unavailable.");
        if (price != life.homePrices[def])
            throw new IllegalStateException("The price changed. Preview this item again.");
        if (state.balance < price) throw new IllegalStateException(
                "Not enough " + state.currency + ". Earn " + (price - state.balance) + " more.");
        state.balance -= price; state.totalSpent = Math.min(LIMIT, state.totalSpent + price);
        life.homeOwned |= 1 << def; life.homePlaced |= 1 << def; life.homeVisible = true;
        unlock(4, day); return true;
    }

    /**
     * owned is ORed in, so this can add home ownership but never remove it; 15 covers the four
     * home items.
     */
    void configureHome(int[] prices, int available, int owned) {
        if (owned < 0 || owned > 15) throw new IllegalArgumentException("Choose known home unlocks.");
        LifeCore.State life = state.life.copy();
        life.homePrices = prices == null ? null : prices.clone();
        life.homeAvailable = available; life.homeOwned |= owned; LifeCore.validate(life); state.life = life;
    }

    void configure(String currency, int reward, int daily, int rewardedMask, boolean enabled,
                   long correctedBalance, boolean allowClaim) {
        State next = state.copy();
        next.currency = currency; next.interactionReward = reward; next.dailyReward = daily;
        next.rewardedMoments = rewardedMask; next.dailyEnabled = enabled; next.balance = correctedBalance;
        // Clearing lastClaimDay makes canClaim accept any valid day again.
        if (allowClaim) next.lastClaimDay = "";
        // correctedBalance replaces balance directly without adjusting totalEarned or totalSpent;
        // a failed validation leaves state as it was.
        validate(next); state = next;
    }

    /**
     * As in configureHome, ownership can only be added, and prices and availability are validated
     * before the copy replaces state.
     */
    void configureShop(int[] prices, int available, int owned) {
        if (owned < 0 || owned > 63) throw new IllegalArgumentException("Choose known shop unlocks.");
        State next = state.copy();
        next.shopPrices = prices == null ? null : prices.clone(); next.shopAvailable = available;
        next.ownedItems |= owned; validate(next); state = next;
    }
}

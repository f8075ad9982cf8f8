/*
 * Holds the Halloween event rules that act on LifeCore.State: save validation, arcade rewards,
 * daily candy, and costume purchase and wear. Callers pass the same mutable state object through
 * validate, then complete, claim or buyWear, which change its fields in place. Candy totals and
 * counters are capped at one trillion through credit or Math.min. The parallel arrays are indexed
 * by costume (0–7), mood (0–4) or game (0–3). Bit i of the owned and available masks matches
 * costume i.
 */
package com.renvavan.cozycompanions;

import java.time.LocalDate;
import java.util.Arrays;

final class FestivalRules {
    /**
     * Field names of the persisted event state.
     */
    static final String[] FIELDS = { "HalloweenEnabled", "EventMood", "FelixCostume", "RaviCostume", "EventOwned", "EventAvailable", "CandyDailyReward", "GameTokenCursor", "Candy", "CandyEarned", "CandySpent", "GamesCompleted", "GamePlays", "GameBest", "EventPrices", "LastCandyDay", "RecentGameTokens" };
    /**
     * Costume index i, bit 1 << i in the owned and available masks, and eventPrices[i] all refer
     * to the same costume.
     */
    static final String[] COSTUME_KEYS = { "none", "pumpkin", "witch", "ghost", "vampire", "regent", "candlekeeper", "moth" };
    static final String[] COSTUME_NAMES = { "Everyday outfit", "Pumpkin Poncho · free", "Little Witch · free", "Little Ghost Cape", "Velvet Vampire", "Crimson Regent", "Candlekeeper", "Moth Masquerade" };
    static final String[] MOOD_NAMES = { "Their usual moods", "A sweet discovery", "Listening closely", "Candlelit calm", "A knowing glance" };
    static final String[] GAME_NAMES = { "Candy Catch", "Pumpkin Pairs", "Lantern Lights", "Candle Circuit" };
    /**
     * Per-game score ceilings, indexed like GAME_NAMES. validate and reward both check against
     * them.
     */
    static final int[] MAX_SCORES = { 120, 100, 30, 100 };

    static void validate(LifeCore.State state) {
        // The migrations run before the checks, so shorter arrays reach the length-8 and length-4
        // tests already padded. New game slots start at zero.
        if (state.eventPrices != null && state.eventPrices.length == 5) {
            state.eventPrices = Arrays.copyOf(state.eventPrices, 8);
            // Extend older five-costume saves with the three newer costumes.
            state.eventPrices[5] = 20;
            state.eventPrices[6] = 24;
            state.eventPrices[7] = 28;
            // Sets bits 5–7, so the three added costumes start out available.
            state.eventAvailable |= 0b11100000;
        }
        if (state.gamePlays != null && state.gamePlays.length == 3) {
            state.gamePlays = Arrays.copyOf(state.gamePlays, 4);
        }
        if (state.gameBest != null && state.gameBest.length == 3) {
            state.gameBest = Arrays.copyOf(state.gameBest, 4);
        }
        boolean valid = state.eventMood >= 0 && state.eventMood <= 4
                && state.felixCostume >= 0 && state.felixCostume <= 7
                && state.raviCostume >= 0 && state.raviCostume <= 7
                && state.eventOwned >= 0b111 && state.eventOwned <= 0b11111111
                && (state.eventOwned & 0b111) == 0b111
                && (state.eventOwned & (1 << state.felixCostume)) != 0
                && (state.eventOwned & (1 << state.raviCostume)) != 0
                && state.eventAvailable >= 0 && state.eventAvailable <= 0b11111111 && state.candyDailyReward >= 0 && state.candyDailyReward <= 1_000_000
                && state.gameTokenCursor >= 0 && state.gameTokenCursor <= 7
                && state.eventPrices != null && state.eventPrices.length == 8
                && state.gamePlays != null && state.gamePlays.length == 4
                && state.gameBest != null && state.gameBest.length == 4
                && state.recentGameTokens != null && state.recentGameTokens.length == 8;
        if (!valid) throw new IllegalArgumentException("Check the saved Halloween collection and arcade.");
        for (long amount : new long[] { state.candy, state.candyEarned, state.candySpent, state.gamesCompleted }) {
            if (amount < 0 || amount > EconomyCore.LIMIT) throw new IllegalArgumentException("Check the saved candy amounts.");
        }
        for (int i = 0; i < 4; i++) {
            if (state.gamePlays[i] < 0 || state.gamePlays[i] > EconomyCore.LIMIT
                    || state.gameBest[i] < 0 || state.gameBest[i] > MAX_SCORES[i]) {
                throw new IllegalArgumentException("Check the saved game scores.");
            }
        }
        for (int price : state.eventPrices) {
            if (price < 0 || price > 1_000_000) throw new IllegalArgumentException("Costume prices must be between 0 and 1,000,000.");
        }
        for (int i = 0; i < 8; i++) {
            // A null receipt slot becomes an empty string, so complete's contains() check and
            // later length tests never hit null.
            if (state.recentGameTokens[i] == null) state.recentGameTokens[i] = "";
            if (state.recentGameTokens[i].length() > 64) throw new IllegalArgumentException("A game receipt is invalid.");
        }
        if (state.lastCandyDay == null) state.lastCandyDay = "";
        // An empty lastCandyDay means no claim has been made yet, so canClaim allows the first
        // claim.
        if (!state.lastCandyDay.isEmpty() && !validDay(state.lastCandyDay)) throw new IllegalArgumentException("The candy reward date is invalid.");
    }

    /**
     * The regex fixes the yyyy-MM-dd shape, which lets canClaim compare days as strings.
     * LocalDate.parse rejects impossible dates such as month 13, and any exception is turned into
     * false.
     */
    private static boolean validDay(String day) {
        try {
            return day != null && day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && LocalDate.parse(day).getYear() >= 1;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Rejects results that cannot happen: pairs and circuit scores below 20, and lantern scores
     * that are not multiples of 10. For example, game 0 with score 30 gives min(12, 11) = 11. Game
     * 1 with score 60 gives 3 + 4 = 7. Game 2 with score 30 gives 9.
     */
    static int reward(int game, int score) {
        if (game < 0 || game > 3 || score < 0 || score > MAX_SCORES[game]
                || (game == 1 || game == 3) && score < 20
                || game == 2 && score % 10 != 0) {
            throw new IllegalArgumentException("That game result is invalid.");
        }
        if (game == 0) {
            if (score == 0) return 0;
            return Math.min(12, score / 3 + 1);
        }
        if (game == 1 || game == 3) return score / 20 + 4;
        return score / 10 * 3;
    }

    private static long credit(LifeCore.State state, int amount) {
        // Only adds what fits under the cap and returns that amount. With candy at 999,999,999,995
        // and a reward of 12, it adds 5.
        long added = Math.min(amount, EconomyCore.LIMIT - state.candy);
        state.candy += added;
        state.candyEarned = Math.min(EconomyCore.LIMIT, state.candyEarned + added);
        return added;
    }

    static long complete(LifeCore.State state, String token, int game, int score) {
        // The score is checked before the receipt, so an invalid result throws without touching
        // state.
        int reward = reward(game, score);
        if (token == null || token.isEmpty() || token.length() > 64) throw new IllegalArgumentException("A completed game needs a receipt.");
        // A receipt already among the last eight returns -1 with no changes, so a repeated
        // submission is not paid twice.
        if (Arrays.asList(state.recentGameTokens).contains(token)) return -1;
        state.recentGameTokens[state.gameTokenCursor] = token;
        // The cursor wraps 0–7, so the newest receipt overwrites the oldest.
        state.gameTokenCursor = (state.gameTokenCursor + 1) % 8;
        state.gamesCompleted = Math.min(EconomyCore.LIMIT, state.gamesCompleted + 1);
        state.gamePlays[game] = Math.min(EconomyCore.LIMIT, state.gamePlays[game] + 1);
        state.gameBest[game] = Math.max(state.gameBest[game], score);
        return credit(state, reward);
    }

    static boolean canClaim(LifeCore.State state, String today) {
        if (!validDay(today)) throw new IllegalArgumentException("Invalid candy calendar day.");
        // Lexical comparison works for zero-padded yyyy-MM-dd strings. Any valid day sorts after
        // the empty string.
        return today.compareTo(state.lastCandyDay) > 0;
    }

    static long claim(LifeCore.State state, String today) {
        if (!canClaim(state, today)) return -1;
        state.lastCandyDay = today;
        return credit(state, state.candyDailyReward);
    }

    static void buyWear(LifeCore.State state, int target, int costume, int expectedPrice) {
        if (target < 0 || target > 1 || costume < 0 || costume > 7) throw new IllegalArgumentException("Choose a companion and costume.");
        int bit = 1 << costume;
        // An owned costume skips price and availability checks and is simply worn.
        if ((state.eventOwned & bit) == 0) {
            if ((state.eventAvailable & bit) == 0) throw new IllegalStateException("That costume is currently unavailable.");
            // The caller passes the price it showed. If the price changed since then, the purchase
            // fails instead of charging a different amount.
            if (state.eventPrices[costume] != expectedPrice) throw new IllegalStateException("The price changed. Preview the costume again.");
            if (state.candy < state.eventPrices[costume]) {
                throw new IllegalStateException("Earn " + (state.eventPrices[costume] - state.candy) + " more Candy in the arcade.");
            }
            state.candy -= state.eventPrices[costume];
            state.candySpent = Math.min(EconomyCore.LIMIT, state.candySpent + state.eventPrices[costume]);
            state.eventOwned |= bit;
        }
        if (target == 0) state.felixCostume = costume;
        else state.raviCostume = costume;
    }

    /**
     * Target 0 is the companion stored in felixCostume. Theme 0 and any unknown theme fall to the
     * default line.
     */
    static String idleLine(int target, int theme) {
        switch (theme) {
            case 1: return target == 0 ? "I found a sweet beside the candle." : "Save the gold-wrapped one for me.";
            case 2: return target == 0 ? "The curtain moved. Just a little draft." : "Stay close. We can listen together.";
            case 3: return target == 0 ? "A blanket and the last candle?" : "A quiet mystery, with good company.";
            case 4: return target == 0 ? "I think that portrait knows a secret." : "Then we will ask very politely.";
            default: return target == 0 ? "Shall we follow the little gold moth?" : "Only if we take our time together.";
        }
    }
}

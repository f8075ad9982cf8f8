/*
 * Keeps the app's wallet and companion-life state in one shared instance backed by the "economy"
 * SharedPreferences. On first use it loads the state from JSON and moves older saved keys into the
 * "wallet_v7" format. Each state change runs through mutate, which copies the ledger, applies the
 * change through EconomyCore or a rule helper (HomeLifeRules, NightRules, FestivalRules), commits
 * the JSON synchronously and puts the copy back if any step throws. Owner-only settings pass
 * OwnerAuth.require, and OwnerAuth saves its own record under the "owner" key through a callback
 * set up in the constructor. The ledger methods are synchronized on the instance, so reads and
 * writes do not interleave.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class EconomyStore {
    /**
     * Created lazily by get and kept for the life of the process.
     */
    private static EconomyStore instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Not final, because mutate replaces it with a rebuilt copy on failure and importSave replaces
     * it outright; code should read it fresh and never keep a reference.
     */
    private EconomyCore ledger;
    /**
     * Package-visible so callers can check or lock the owner password directly; its state is saved
     * under the "owner" key and not inside the wallet JSON.
     */
    final OwnerAuth owner;

    /**
     * Synchronized, so two threads cannot both build the store. The application context keeps the
     * singleton from holding a shorter-lived context. If the constructor throws, instance stays
     * null and the next call tries the whole load again.
     */
    static synchronized EconomyStore get(Context context) throws Exception {
        if (instance == null) instance = new EconomyStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Loads the wallet, then reconciles it with today's date, then saves if needed, then loads the
     * owner record. Any parse, version or length failure throws, so no store is built from a
     * partial state.
     */
    private EconomyStore(Context context) throws Exception {
        this.context = context;
        prefs = context.getSharedPreferences("economy", Context.MODE_PRIVATE);
        EconomyCore.State state = new EconomyCore.State();
        // With an empty default, a missing key and a stored empty string look the same; contains
        // tells them apart, so a present but empty v7 entry is treated as damage and not as a
        // fresh start.
        String raw = prefs.getString("wallet_v7", "");
        boolean v7Present = prefs.contains("wallet_v7");
        if (v7Present && raw.isEmpty()) throw new IOException("The saved wallet is empty.");
        boolean v6Present = prefs.contains("wallet_v6");
        boolean v5Present = prefs.contains("wallet_v5");
        boolean v4Present = prefs.contains("wallet_v4");
        boolean v3Present = prefs.contains("wallet_v3");
        if (!v7Present) {
            // The nested defaults pick the newest legacy key that exists. For example, if only
            // wallet_v4 and wallet are stored, the v4 text is read and the plain wallet entry is
            // ignored.
            raw = prefs.getString("wallet_v6", prefs.getString("wallet_v5", prefs.getString("wallet_v4",
                    prefs.getString("wallet_v3", prefs.getString("wallet_v2", prefs.getString("wallet", ""))))));
            // The plain "wallet" key is not in this presence test, so only an empty v2 to v6 entry
            // raises this error.
            if ((v6Present || v5Present || v4Present || v3Present || prefs.contains("wallet_v2"))
                    && raw.isEmpty()) {
                throw new IOException("The previous wallet is empty.");
            }
        }
        // True only when the text came from a legacy key. It forces a save in the v7 format below,
        // so the next launch takes the v7 path. The old keys are left in place.
        boolean migrate = !v7Present && !raw.isEmpty();
        if (!raw.isEmpty()) {
            JSONObject wallet = new JSONObject(raw);
            if (v7Present) {
                // A v7 wallet must carry schema 7 and a life object that has both the night and
                // room sections; writeLife always writes both.
                if (wallet.getInt("schema") != 7) throw new IOException("Unknown wallet version.");
                if (!wallet.getJSONObject("life").has("nightClues") || !wallet.getJSONObject("life").has("roomX")) throw new IOException("The saved room is incomplete.");
                state.life = readLife(wallet.getJSONObject("life"), true);
            }
            // For v6 and v5 the schema number must match the key, and the event fields are
            // required.
            if (!v7Present && v6Present) {
                if (wallet.getInt("schema") != 6) throw new IOException("Unknown previous wallet version.");
                state.life = readLife(wallet.getJSONObject("life"), true);
            }
            if (!v7Present && !v6Present && v5Present) {
                if (wallet.getInt("schema") != 5) throw new IOException("Unknown previous wallet version.");
                state.life = readLife(wallet.getJSONObject("life"), true);
            }
            // v4 and v3 saves are read without the event block and with no schema check. Saves
            // from wallet_v2 or plain wallet skip life parsing, so life keeps the LifeCore.State
            // defaults.
            if (!v7Present && !v6Present && !v5Present && (v4Present || v3Present)) {
                state.life = readLife(wallet.getJSONObject("life"), false);
            }
            // These fields are required in every version; a missing one makes getX throw a
            // JSONException and stops construction.
            state.currency = wallet.getString("currency");
            state.balance = wallet.getLong("balance");
            state.totalEarned = wallet.getLong("totalEarned");
            state.interactions = wallet.getLong("interactions");
            state.dailyClaims = wallet.getLong("dailyClaims");
            state.interactionReward = wallet.getInt("interactionReward");
            state.dailyReward = wallet.getInt("dailyReward");
            state.rewardedMoments = wallet.getInt("rewardedMoments");
            state.dailyEnabled = wallet.getBoolean("dailyEnabled");
            state.lastClaimDay = wallet.getString("lastClaimDay");
            state.lastToken = wallet.getString("lastToken");
            // Fields that older saves may lack fall back to fixed defaults here instead of
            // failing.
            state.totalSpent = wallet.optLong("totalSpent", 0);
            state.shopAvailable = wallet.optInt("shopAvailable", 63);
            state.ownedItems = wallet.optInt("ownedItems", 0);
            state.memories = wallet.optInt("memories", 0);
            state.pendingStyleReaction = wallet.optInt("pendingStyleReaction", 0);
            state.felixOutfit = wallet.optString("felixOutfit", "");
            state.raviOutfit = wallet.optString("raviOutfit", "");
            state.felixAccessory = wallet.optString("felixAccessory", "none");
            state.raviAccessory = wallet.optString("raviAccessory", "none");
            JSONArray shopPrices = wallet.optJSONArray("shopPrices");
            JSONArray days = wallet.optJSONArray("memoryDays");
            // When present, the arrays must have exactly 6 prices and 8 days; when absent, the
            // State arrays keep their defaults.
            if (shopPrices != null) {
                if (shopPrices.length() != 6) throw new IOException("The saved shop prices are invalid.");
                for (int i = 0; i < 6; i++) state.shopPrices[i] = shopPrices.getInt(i);
            }
            if (days != null) {
                if (days.length() != 8) throw new IOException("The scrapbook dates are invalid.");
                for (int i = 0; i < 8; i++) state.memoryDays[i] = days.optString(i, "");
            }
        }
        // Applies only when migrating from wallet_v2 or plain wallet. It sets bits 7 to 9 (value
        // 896) in rewardedMoments; for example, 5 becomes 901. Bits that were already set stay
        // set.
        if (migrate && !v6Present && !v5Present && !v4Present && !v3Present) state.rewardedMoments |= 0b0011_1000_0000;
        ledger = new EconomyCore(state);
        // reconcile may recompute memories for today's date. The change test compares only that
        // count, so a plain v7 load writes back only when memories moved.
        int beforeMigration = ledger.state.memories;
        ledger.reconcile(today());
        if (migrate || beforeMigration != ledger.state.memories) save();
        OwnerAuth.State owner = new OwnerAuth.State();
        String ownerText = prefs.getString("owner", "");
        // With no owner record, OwnerAuth starts from its default State.
        if (!ownerText.isEmpty()) {
            JSONObject loaded = new JSONObject(ownerText);
            owner.salt = loaded.getString("salt");
            owner.hash = loaded.getString("hash");
            owner.iterations = loaded.getInt("iterations");
            owner.failures = loaded.getInt("failures");
            owner.lockedUntil = loaded.getLong("lockedUntil");
        }
        // OwnerAuth calls this whenever it needs its state stored. A failed commit is raised as an
        // IOException so the caller sees it. The clock supplies wall-clock milliseconds.
        this.owner = new OwnerAuth(owner, saved -> {
            JSONObject fields = new JSONObject();
            fields.put("salt", saved.salt);
            fields.put("hash", saved.hash);
            fields.put("iterations", saved.iterations);
            fields.put("failures", saved.failures);
            fields.put("lockedUntil", saved.lockedUntil);
            if (!prefs.edit().putString("owner", fields.toString()).commit()) throw new IOException("Couldn't save the owner settings.");
        }, System::currentTimeMillis);
    }

    /**
     * An ISO year-month-day string in the device's default time zone. Every day-based rule
     * (claims, candy, stories) compares these strings, so changing the zone can move the day
     * boundary.
     */
    static String today() {
        return LocalDate.now().toString();
    }

    /**
     * Gives callers ledger.state.copy() and not the live object, so UI code does not edit the
     * ledger's state directly.
     */
    synchronized EconomyCore.State snapshot() {
        return ledger.state.copy();
    }

    synchronized boolean canClaim() {
        return ledger.canClaim(today());
    }

    /**
     * Always writes schema 7 to wallet_v7. It uses commit and not apply, so a failed write throws
     * here and mutate can undo the in-memory change.
     */
    private void save() throws Exception {
        EconomyCore.State state = ledger.state;
        JSONObject wallet = new JSONObject();
        wallet.put("schema", 7);
        wallet.put("life", writeLife(state.life));
        wallet.put("currency", state.currency);
        wallet.put("balance", state.balance);
        wallet.put("totalEarned", state.totalEarned);
        wallet.put("interactions", state.interactions);
        wallet.put("dailyClaims", state.dailyClaims);
        wallet.put("interactionReward", state.interactionReward);
        wallet.put("dailyReward", state.dailyReward);
        wallet.put("rewardedMoments", state.rewardedMoments);
        wallet.put("dailyEnabled", state.dailyEnabled);
        wallet.put("lastClaimDay", state.lastClaimDay);
        wallet.put("lastToken", state.lastToken);
        wallet.put("totalSpent", state.totalSpent);
        wallet.put("shopAvailable", state.shopAvailable);
        wallet.put("ownedItems", state.ownedItems);
        wallet.put("memories", state.memories);
        wallet.put("pendingStyleReaction", state.pendingStyleReaction);
        wallet.put("felixOutfit", state.felixOutfit);
        wallet.put("raviOutfit", state.raviOutfit);
        wallet.put("felixAccessory", state.felixAccessory);
        wallet.put("raviAccessory", state.raviAccessory);
        JSONArray prices = new JSONArray();
        JSONArray days = new JSONArray();
        for (int price : state.shopPrices) prices.put(price);
        // Null scrapbook days are written as "" so the array always has all 8 entries that the
        // loader checks for.
        for (String day : state.memoryDays) days.put(day == null ? "" : day);
        wallet.put("shopPrices", prices);
        wallet.put("memoryDays", days);
        if (!prefs.edit().putString("wallet_v7", wallet.toString()).commit()) {
            throw new IOException("Couldn't save your wallet.");
        }
    }

    /**
     * Lets mutate take lambdas that may throw checked exceptions and return a numeric result such
     * as an earned amount.
     */
    private interface Change {
        long run() throws Exception;
    }

    /**
     * Copies the state, runs the action, then saves. If the action or the save throws, the ledger
     * is rebuilt from the copy, so memory matches what is on disk. Because the whole ledger is
     * swapped, changes that replaced state.life or the ledger are undone too. The result is
     * returned unchanged; boolean operations encode it as 1 or 0.
     */
    private long mutate(Change action) throws Exception {
        EconomyCore.State previous = ledger.state.copy();
        try {
            long result = action.run();
            save();
            // The sound plays only when coins or candy earned went up. For example, totalEarned
            // going from 120 to 125 plays "reward", while a purchase that raises only totalSpent
            // does not. An audio RuntimeException is swallowed so it cannot undo a change that is
            // already saved.
            if (ledger.state.totalEarned > previous.totalEarned
                    || ledger.state.life.candyEarned > previous.life.candyEarned) {
                try {
                    CozyAudio.play(context, "reward");
                } catch (RuntimeException ignored) {
                }
            }
            return result;
        } catch (Exception error) {
            ledger = new EconomyCore(previous);
            throw error;
        }
    }

    synchronized long complete(String token, int interaction) throws Exception {
        return mutate(() -> ledger.complete(token, interaction, today()));
    }

    synchronized long complete(String token, int interaction, int treat) throws Exception {
        return mutate(() -> ledger.complete(token, interaction, today(), treat));
    }

    /**
     * The activity is mapped to a routine moment for the coin reward. Room effects apply only if
     * complete actually counted an interaction; otherwise the room state is not touched. Activity
     * 1 also clears the waiting cookie before HomeLifeRules records the activity.
     */
    synchronized long completeRoom(String token, int activity, int treat) throws Exception {
        return mutate(() -> {
            long before = ledger.state.interactions;
            long earned = ledger.complete(token, LifeCore.routineMoment(activity), today(), treat);
            if (ledger.state.interactions != before) {
                if (activity == 1) ledger.state.life.cookieWaiting = false;
                HomeLifeRules.RoomDone(ledger.state.life, activity, today());
            }
            return earned;
        });
    }

    /**
     * Furniture and story actions return 0 so they fit Change. If a rule throws, mutate puts the
     * previous state back and nothing is saved.
     */
    synchronized void moveFurniture(int item, int x, int y) throws Exception {
        mutate(() -> {
            HomeLifeRules.Move(ledger.state.life, item, x, y, today());
            return 0L;
        });
    }
    synchronized void resetFurniture() throws Exception {
        mutate(() -> {
            HomeLifeRules.Reset(ledger.state.life, today());
            return 0L;
        });
    }
    synchronized void startStory() throws Exception {
        mutate(() -> {
            HomeLifeRules.Start(ledger.state.life);
            return 0L;
        });
    }
    synchronized void advanceStory(int node, int choice) throws Exception {
        mutate(() -> {
            HomeLifeRules.Advance(ledger.state.life, node, choice, today());
            return 0L;
        });
    }

    /**
     * Clue and quest actions return NightRules' result through mutate. A rise in candyEarned
     * triggers the reward sound.
     */
    synchronized long findNightClue(int clue) throws Exception {
        return mutate(() -> NightRules.FindClue(ledger.state.life, clue));
    }
    synchronized long claimNightQuest(int index) throws Exception {
        return mutate(() -> NightRules.ClaimQuest(ledger.state.life, index));
    }
    synchronized void buyNightDecor(int item, int price) throws Exception {
        mutate(() -> {
            NightRules.BuyDecor(ledger.state.life, item, price);
            return 0L;
        });
    }
    synchronized void toggleNightDecor(int item) throws Exception {
        mutate(() -> {
            NightRules.ToggleDecor(ledger.state.life, item);
            return 0L;
        });
    }
    synchronized void startNightStory() throws Exception {
        mutate(() -> {
            NightRules.StartStory(ledger.state.life);
            return 0L;
        });
    }
    synchronized void advanceNightStory(int node, int choice) throws Exception {
        mutate(() -> {
            NightRules.Advance(ledger.state.life, node, choice, today());
            return 0L;
        });
    }
    /**
     * The password is checked before any work and again inside the change. The new values go into
     * a copy of life that must pass both FestivalRules and NightRules validation before it
     * replaces the live object. Owned masks are OR-ed in, so this can add owned items but never
     * remove them; for example, owned 0b0101 with 0b0010 gives 0b0111. Price arrays are cloned so
     * later edits to the caller's arrays do not reach the state.
     */
    synchronized void configureHalloween(String password, long candy,
            int dailyCandy, int[] prices, int availableWear, int ownedWear,
            int[] nightPrices, int availableNight, int ownedNight) throws Exception {
        owner.require(password);
        mutate(() -> {
            owner.require(password);
            LifeCore.State changed = ledger.state.life.copy();
            changed.candy = candy;
            changed.candyDailyReward = dailyCandy;
            changed.eventPrices = prices.clone();
            changed.eventAvailable = availableWear;
            changed.eventOwned |= ownedWear;
            changed.nightDecorPrices = nightPrices.clone();
            changed.nightDecorAvailable = availableNight;
            changed.nightDecorOwned |= ownedNight;
            FestivalRules.validate(changed);
            NightRules.Validate(changed);
            ledger.state.life = changed;
            return 0L;
        });
    }
    /**
     * The game and candy-claim results are returned from FestivalRules. Earned candy triggers the
     * reward sound in mutate.
     */
    synchronized long completeGame(String token, int game, int score) throws Exception {
        return mutate(() -> FestivalRules.complete(ledger.state.life, token, game, score));
    }
    synchronized long claimCandy() throws Exception {
        return mutate(() -> FestivalRules.claim(ledger.state.life, today()));
    }
    /**
     * Validates a copy first, so a mood or flag that FestivalRules rejects leaves the live life
     * untouched.
     */
    synchronized void setEvent(boolean enabled, int mood) throws Exception {
        mutate(() -> {
            LifeCore.State changed = ledger.state.life.copy();
            changed.halloweenEnabled = enabled;
            changed.eventMood = mood;
            FestivalRules.validate(changed);
            ledger.state.life = changed;
            return 0L;
        });
    }
    synchronized void wearCostume(int pet, int costume, int price) throws Exception {
        mutate(() -> {
            FestivalRules.buyWear(ledger.state.life, pet, costume, price);
            return 0L;
        });
    }
    /**
     * Same copy-validate-swap as configureHalloween, but it changes only wearables and candy, so
     * only FestivalRules validation runs.
     */
    synchronized void configureFestival(String password, long candy,
            int dailyCandy, int[] prices, int availableWear, int ownedWear) throws Exception {
        owner.require(password);
        mutate(() -> {
            owner.require(password);
            LifeCore.State changed = ledger.state.life.copy();
            changed.candy = candy;
            changed.candyDailyReward = dailyCandy;
            changed.eventPrices = prices.clone();
            changed.eventAvailable = availableWear;
            changed.eventOwned |= ownedWear;
            FestivalRules.validate(changed);
            ledger.state.life = changed;
            return 0L;
        });
    }

    synchronized long claim() throws Exception {
        return mutate(() -> ledger.claim(today()));
    }

    synchronized void configure(String password, String currency, int interaction,
                                int daily, int rewardedMoments,
                                boolean dailyEnabled, long balance, boolean allowClaim) throws Exception {
        owner.require(password);
        mutate(() -> {
            owner.require(password);
            ledger.configure(currency, interaction, daily, rewardedMoments, dailyEnabled, balance, allowClaim);
            return 0L;
        });
    }

    /**
     * Runs, and saves, only when either outfit is still empty; otherwise nothing is written.
     */
    synchronized void initializeStyles(String felix, String ravi) throws Exception {
        if (ledger.state.felixOutfit.isEmpty() || ledger.state.raviOutfit.isEmpty()) {
            mutate(() -> {
                ledger.initializeStyles(felix, ravi);
                return 0L;
            });
        }
    }

    /**
     * The result is saved even when buy returns false, and false is then reported to the caller.
     */
    synchronized boolean buy(int item, int price) throws Exception {
        return mutate(() -> ledger.buy(item, price, today()) ? 1L : 0L) == 1L;
    }

    synchronized boolean equip(int companion, String outfit, String accessory) throws Exception {
        return mutate(() -> ledger.equip(companion, outfit, accessory, today()) ? 1L : 0L) == 1L;
    }

    /**
     * The results of buy and equip are ignored. Because both run in one mutate, an exception from
     * either undoes both, and only one save happens.
     */
    synchronized void buyAndEquip(int itemId, int price, int companion,
                                  String outfit, String accessory) throws Exception {
        mutate(() -> {
            ledger.buy(itemId, price, today());
            ledger.equip(companion, outfit, accessory, today());
            return 0L;
        });
    }

    /**
     * Returns 0 early when no reaction is waiting, which avoids a pointless save. Otherwise the
     * reaction is taken and cleared through mutate.
     */
    synchronized int takeStyleReaction() throws Exception {
        if (ledger.state.pendingStyleReaction == 0) return 0;
        return (int) mutate(() -> ledger.takeStyleReaction());
    }

    /**
     * Applies the general settings and the shop settings in one mutate, so a rejection from
     * configureShop also undoes configure.
     */
    synchronized void configureAll(String password, String currency, int interaction,
            int daily, int rewardedMoments, boolean dailyEnabled, long balance,
            boolean allowClaim, int[] prices, int availableItems, int ownedItems)
            throws Exception {
        owner.require(password);
        mutate(() -> {
            owner.require(password);
            ledger.configure(currency, interaction, daily, rewardedMoments,
                    dailyEnabled, balance, allowClaim);
            ledger.configureShop(prices, availableItems, ownedItems);
            return 0L;
        });
    }

    synchronized void setLife(int felixMode, int raviMode, int snackKind,
                              boolean spontaneous) throws Exception {
        mutate(() -> {
            ledger.setLife(felixMode, raviMode, snackKind, spontaneous);
            return 0L;
        });
    }

    synchronized void setHome(boolean visible, int placed, int x,
                              int y, int size) throws Exception {
        mutate(() -> {
            ledger.setHome(visible, placed, x, y, size);
            return 0L;
        });
    }

    synchronized boolean buyHome(int item, int price) throws Exception {
        return mutate(() -> ledger.buyHome(item, price, today()) ? 1L : 0L) == 1L;
    }

    /**
     * Like the shop overload, plus home prices and masks. All three configure steps commit or roll
     * back together.
     */
    synchronized void configureAll(String password, String currency, int interaction,
            int daily, int rewardedMoments, boolean dailyEnabled, long balance,
            boolean allowClaim, int[] shopPrices, int shopAvailable, int shopOwned,
            int[] homePrices, int homeAvailable, int homeOwned) throws Exception {
        owner.require(password);
        mutate(() -> {
            owner.require(password);
            ledger.configure(currency, interaction, daily, rewardedMoments,
                    dailyEnabled, balance, allowClaim);
            ledger.configureShop(shopPrices, shopAvailable, shopOwned);
            ledger.configureHome(homePrices, homeAvailable, homeOwned);
            return 0L;
        });
    }

    /**
     * Builds a copy of life and passes it to LifeCore.validate before swapping it in, so an
     * out-of-range scale or anchor leaves the current values in place.
     */
    synchronized void setComfort(int felixScale, int raviScale,
            boolean quietAnimations, boolean routines, boolean pinFelix,
            boolean pinRavi, int felixX, int felixY, int raviX, int raviY)
            throws Exception {
        mutate(() -> {
            LifeCore.State changed = ledger.state.life.copy();
            changed.felixSize = felixScale;
            changed.raviSize = raviScale;
            changed.quietAnimations = quietAnimations;
            changed.routines = routines;
            changed.pinFelix = pinFelix;
            changed.pinRavi = pinRavi;
            changed.felixAnchorX = felixX;
            changed.felixAnchorY = felixY;
            changed.raviAnchorX = raviX;
            changed.raviAnchorY = raviY;
            LifeCore.validate(changed);
            ledger.state.life = changed;
            return 0L;
        });
    }

    synchronized void roomAction(int action) throws Exception {
        // Actions 0 to 3 are the only valid ones. Action 0 counts a visit, capped at
        // EconomyCore.LIMIT, so a count already at the limit stays there. Action 1 sets out the
        // current snack kind. Action 2 toggles the lamp. Action 3 clears the cookie. These edit
        // the live life with no validation; only a failed save undoes them.
        if (action < 0 || action > 3) throw new IllegalArgumentException("Choose a room action.");
        mutate(() -> {
            LifeCore.State changed = ledger.state.life;
            if (action == 0) changed.roomVisits = Math.min(EconomyCore.LIMIT, changed.roomVisits + 1);
            else if (action == 1) {
                changed.cookieWaiting = true;
                changed.offeredSnack = changed.snackKind;
            } else if (action == 2) changed.lampOn = !changed.lampOn;
            else changed.cookieWaiting = false;
            return 0L;
        });
    }

    /**
     * The password is needed only once an owner is set. The EconomyCore is built before anything
     * is written, so an exception from it stops the import early. Empty outfits become "classic"
     * and any pending reaction is cleared. A backup of the current state must commit under
     * "before_import" before the ledger is replaced. The owner is locked after the import
     * succeeds.
     */
    synchronized void importSave(EconomyCore.State imported,
            String password) throws Exception {
        if (owner.configured()) owner.require(password);
        EconomyCore checked = new EconomyCore(imported);
        if (checked.state.felixOutfit.isEmpty()) checked.state.felixOutfit = "classic";
        if (checked.state.raviOutfit.isEmpty()) checked.state.raviOutfit = "classic";
        checked.state.pendingStyleReaction = 0;
        String backup = PortableSave.encode(ledger.state, "Android");
        if (!prefs.edit().putString("before_import", backup).commit()) {
            throw new IOException("Couldn't make the backup. Import cancelled.");
        }
        mutate(() -> {
            if (owner.configured()) owner.require(password);
            ledger = new EconomyCore(checked.state);
            return 0L;
        });
        owner.lock();
    }

    /**
     * Only one backup is kept; each import overwrites it.
     */
    synchronized boolean hasBackup() {
        return prefs.contains("before_import");
    }

    /**
     * If no backup exists, an empty string is passed to PortableSave.decode.
     */
    synchronized EconomyCore.State readBackup() throws Exception {
        return PortableSave.decode(prefs.getString("before_import", ""));
    }

    /**
     * Core fields, the count arrays and the four home prices are required. Comfort and room-action
     * fields fall back to the LifeCore.State defaults. The event block is read only for v5 and
     * later saves. The room and night sections are read only when their marker key is present.
     * LifeCore.validate runs on the final result.
     */
    private static LifeCore.State readLife(JSONObject source,
                                           boolean rewardsIncluded) throws Exception {
        LifeCore.State value = new LifeCore.State();
        value.felixMode = source.getInt("felixMode");
        value.raviMode = source.getInt("raviMode");
        value.snackKind = source.getInt("snackKind");
        value.lastMoment = source.getInt("lastMoment");
        value.spontaneous = source.getBoolean("spontaneous");
        value.homeVisible = source.getBoolean("homeVisible");
        value.homeOwned = source.getInt("homeOwned");
        value.homePlaced = source.getInt("homePlaced");
        value.homeAvailable = source.getInt("homeAvailable");
        value.homeX = source.getInt("homeX");
        value.homeY = source.getInt("homeY");
        value.homeSize = source.getInt("homeSize");
        value.momentCounts = readCounts(source.getJSONArray("momentCounts"), 10);
        value.snackCounts = readCounts(source.getJSONArray("snackCounts"), 3);
        value.outfitCounts = readCounts(source.getJSONArray("outfitCounts"), 12);
        JSONArray prices = source.getJSONArray("homePrices");
        if (prices.length() != 4) throw new IOException("The home prices are invalid.");
        for (int i = 0; i < 4; i++) value.homePrices[i] = prices.getInt(i);
        value.felixSize = source.optInt("felixSize", value.felixSize);
        value.raviSize = source.optInt("raviSize", value.raviSize);
        value.felixAnchorX = source.optInt("felixAnchorX", value.felixAnchorX);
        value.felixAnchorY = source.optInt("felixAnchorY", value.felixAnchorY);
        value.raviAnchorX = source.optInt("raviAnchorX", value.raviAnchorX);
        value.raviAnchorY = source.optInt("raviAnchorY", value.raviAnchorY);
        value.offeredSnack = source.optInt("offeredSnack", value.offeredSnack);
        value.quietAnimations = source.optBoolean("quietAnimations",
                value.quietAnimations);
        value.routines = source.optBoolean("routines", value.routines);
        value.pinFelix = source.optBoolean("pinFelix", value.pinFelix);
        value.pinRavi = source.optBoolean("pinRavi", value.pinRavi);
        value.lampOn = source.optBoolean("lampOn", value.lampOn);
        value.cookieWaiting = source.optBoolean("cookieWaiting", value.cookieWaiting);
        value.roomVisits = source.optLong("roomVisits", value.roomVisits);
        if (rewardsIncluded) {
            value.halloweenEnabled = source.getBoolean("halloweenEnabled");
            value.eventMood = source.getInt("eventMood");
            value.felixCostume = source.getInt("felixCostume");
            value.raviCostume = source.getInt("raviCostume");
            value.eventOwned = source.getInt("eventOwned");
            value.eventAvailable = source.getInt("eventAvailable");
            value.candyDailyReward = source.getInt("candyDailyReward");
            value.gameTokenCursor = source.getInt("gameTokenCursor");
            value.candy = source.getLong("candy");
            value.candyEarned = source.getLong("candyEarned");
            value.candySpent = source.getLong("candySpent");
            value.gamesCompleted = source.getLong("gamesCompleted");
            // Game arrays of length 3 are accepted as the older layout; any other length must be
            // 4, or readCounts throws. For example, a length of 5 is checked against 4 and fails.
            // Plays and best scores are checked separately, so their lengths can differ.
            JSONArray legacyPlays = source.getJSONArray("gamePlays");
            JSONArray legacyBest = source.getJSONArray("gameBest");
            boolean legacyGameCount = legacyPlays.length() == 3;
            value.gamePlays = readCounts(legacyPlays, legacyGameCount ? 3 : 4);
            value.gameBest = readCounts(legacyBest, legacyBest.length() == 3 ? 3 : 4);
            // Event prices may have 5 or 8 entries. toIntExact throws if a stored price does not
            // fit in an int.
            long[] oldPrices = readCounts(source.getJSONArray("eventPrices"),
                    source.getJSONArray("eventPrices").length() == 5 ? 5 : 8);
            value.eventPrices = new int[oldPrices.length];
            for (int i = 0; i < oldPrices.length; i++) {
                value.eventPrices[i] = Math.toIntExact(oldPrices[i]);
            }
            value.lastCandyDay = source.getString("lastCandyDay");
            JSONArray tokens = source.getJSONArray("recentGameTokens");
            // Exactly 8 game receipts are required; writeLife stores null receipts as "", so a
            // saved array always has 8.
            if (tokens.length() != 8) throw new IOException("Invalid game receipts.");
            for (int i = 0; i < 8; i++) {
                value.recentGameTokens[i] = tokens.getString(i);
            }
        }
        // Once roomX is present, roomY, keptDays and the story fields are also required. There
        // must be 4 coordinates per axis and 5 kept days.
        if (source.has("roomX")) {
            JSONArray x = source.getJSONArray("roomX");
            JSONArray y = source.getJSONArray("roomY");
            JSONArray days = source.getJSONArray("keptDays");
            if (x.length() != 4 || y.length() != 4 || days.length() != 5) {
                throw new IOException("Invalid saved room or memories.");
            }
            for (int i = 0; i < 4; i++) {
                value.roomX[i] = x.getInt(i);
                value.roomY[i] = y.getInt(i);
            }
            for (int i = 0; i < 5; i++) value.keptDays[i] = days.getString(i);
            value.keptMemories = source.getInt("keptMemories");
            value.storyNode = source.getInt("storyNode");
            value.storySeat = source.getInt("storySeat");
            value.storyPlan = source.getInt("storyPlan");
            value.storyStarter = source.getInt("storyStarter");
            value.storyFirstSeat = source.getInt("storyFirstSeat");
            value.storyFirstPlan = source.getInt("storyFirstPlan");
            value.storyRuns = source.getLong("storyRuns");
            value.storyDay = source.getString("storyDay");
        }
        // Once nightClues is present, the night fields are required, with exactly 3 decoration
        // prices.
        if (source.has("nightClues")) {
            JSONArray nightPrices = source.getJSONArray("nightDecorPrices");
            if (nightPrices.length() != 3) throw new IOException("Invalid decoration prices.");
            for (int i = 0; i < 3; i++) value.nightDecorPrices[i] = nightPrices.getInt(i);
            value.nightClues = source.getInt("nightClues");
            value.nightQuests = source.getInt("nightQuests");
            value.nightDecorOwned = source.getInt("nightDecorOwned");
            value.nightDecorPlaced = source.getInt("nightDecorPlaced");
            value.nightDecorAvailable = source.getInt("nightDecorAvailable");
            value.nightNode = source.getInt("nightNode");
            value.nightChoice = source.getInt("nightChoice");
            value.nightGift = source.getInt("nightGift");
            value.nightStarter = source.getInt("nightStarter");
            value.nightFirstChoice = source.getInt("nightFirstChoice");
            value.nightFirstGift = source.getInt("nightFirstGift");
            value.nightRuns = source.getLong("nightRuns");
            value.nightDay = source.getString("nightDay");
        }
        LifeCore.validate(value);
        return value;
    }

    /**
     * Requires exactly the expected length and numeric entries. A mismatch throws an IOException
     * and not a JSONException.
     */
    private static long[] readCounts(JSONArray source, int expected) throws Exception {
        if (source.length() != expected) throw new IOException("A preference list is invalid.");
        long[] result = new long[expected];
        for (int i = 0; i < expected; i++) result[i] = source.getLong(i);
        return result;
    }

    private static JSONArray counts(long[] source) {
        JSONArray result = new JSONArray();
        for (long count : source) result.put(count);
        return result;
    }

    /**
     * Writes every life field whatever the save's origin, so a v7 save always includes the night
     * and room markers that the loader checks for. Null kept days and receipts are written as ""
     * to keep the arrays at full length.
     */
    private static JSONObject writeLife(LifeCore.State value) throws Exception {
        JSONObject life = new JSONObject();
        JSONArray nightPrices = new JSONArray();
        for (int price : value.nightDecorPrices) nightPrices.put(price);
        life.put("nightDecorPrices", nightPrices); life.put("nightClues", value.nightClues);
        life.put("nightQuests", value.nightQuests); life.put("nightDecorOwned", value.nightDecorOwned);
        life.put("nightDecorPlaced", value.nightDecorPlaced); life.put("nightDecorAvailable", value.nightDecorAvailable);
        life.put("nightNode", value.nightNode); life.put("nightChoice", value.nightChoice); life.put("nightGift", value.nightGift);
        life.put("nightStarter", value.nightStarter); life.put("nightFirstChoice", value.nightFirstChoice); life.put("nightFirstGift", value.nightFirstGift);
        life.put("nightRuns", value.nightRuns); life.put("nightDay", value.nightDay);
        JSONArray x = new JSONArray();
        JSONArray y = new JSONArray();
        JSONArray days = new JSONArray();
        for (int i : value.roomX) x.put(i);
        for (int i : value.roomY) y.put(i);
        for (String day : value.keptDays) days.put(day == null ? "" : day);
        life.put("roomX", x); life.put("roomY", y); life.put("keptDays", days);
        life.put("keptMemories", value.keptMemories);
        life.put("storyNode", value.storyNode); life.put("storySeat", value.storySeat);
        life.put("storyPlan", value.storyPlan); life.put("storyStarter", value.storyStarter);
        life.put("storyFirstSeat", value.storyFirstSeat); life.put("storyFirstPlan", value.storyFirstPlan);
        life.put("storyRuns", value.storyRuns); life.put("storyDay", value.storyDay);
        life.put("halloweenEnabled", value.halloweenEnabled);
        life.put("eventMood", value.eventMood);
        life.put("felixCostume", value.felixCostume);
        life.put("raviCostume", value.raviCostume);
        life.put("eventOwned", value.eventOwned);
        life.put("eventAvailable", value.eventAvailable);
        life.put("candyDailyReward", value.candyDailyReward);
        life.put("gameTokenCursor", value.gameTokenCursor);
        life.put("candy", value.candy); life.put("candyEarned", value.candyEarned);
        life.put("candySpent", value.candySpent);
        life.put("gamesCompleted", value.gamesCompleted);
        life.put("gamePlays", counts(value.gamePlays));
        life.put("gameBest", counts(value.gameBest));
        JSONArray eventPrices = new JSONArray();
        for (int price : value.eventPrices) eventPrices.put(price);
        life.put("eventPrices", eventPrices);
        life.put("lastCandyDay", value.lastCandyDay);
        JSONArray receipts = new JSONArray();
        for (String token : value.recentGameTokens) receipts.put(token == null ? "" : token);
        life.put("recentGameTokens", receipts);
        life.put("felixSize", value.felixSize);
        life.put("raviSize", value.raviSize);
        life.put("felixAnchorX", value.felixAnchorX);
        life.put("felixAnchorY", value.felixAnchorY);
        life.put("raviAnchorX", value.raviAnchorX);
        life.put("raviAnchorY", value.raviAnchorY);
        life.put("offeredSnack", value.offeredSnack);
        life.put("quietAnimations", value.quietAnimations);
        life.put("routines", value.routines); life.put("pinFelix", value.pinFelix);
        life.put("pinRavi", value.pinRavi);
        life.put("lampOn", value.lampOn); life.put("cookieWaiting", value.cookieWaiting);
        life.put("roomVisits", value.roomVisits);
        life.put("felixMode", value.felixMode);
        life.put("raviMode", value.raviMode);
        life.put("snackKind", value.snackKind);
        life.put("lastMoment", value.lastMoment);
        life.put("spontaneous", value.spontaneous);
        life.put("homeVisible", value.homeVisible);
        life.put("homeOwned", value.homeOwned);
        life.put("homePlaced", value.homePlaced);
        life.put("homeAvailable", value.homeAvailable);
        life.put("homeX", value.homeX);
        life.put("homeY", value.homeY);
        life.put("homeSize", value.homeSize);
        life.put("momentCounts", counts(value.momentCounts));
        life.put("snackCounts", counts(value.snackCounts));
        life.put("outfitCounts", counts(value.outfitCounts));
        JSONArray prices = new JSONArray();
        for (int price : value.homePrices) prices.put(price);
        life.put("homePrices", prices);
        return life;
    }
}

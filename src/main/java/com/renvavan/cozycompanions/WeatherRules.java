/*
 * Turns a weather code and a daily high into one of eight cozy scenes, each with four lines of
 * talk, and decides when a scene may be shown or offered. classify picks the NAMES index, recent
 * checks fetch freshness and how close the last app open was, and offer gates repeat offers by
 * location.
 */
package com.renvavan.cozycompanions;

final class WeatherRules {
    static final String[] NAMES = {"Sunny spot", "One umbrella", "Snow at the window", "A dramatic cloud",
            "Cloudy afternoon", "Quiet night", "Foggy morning", "Extra scarf"};
    /**
     * Row i holds the four lines for NAMES[i].
     */
    static final String[][] LINES = {
            {"Look, the sun found our window.", "It has excellent taste in company.", "Save the sunny spot for me?", "It already has your name on it."},
            {"Ravi... can I borrow your umbrella?", "Only if you stay under it with me.", "You saved me the warm side?", "I was saving it for you."},
            {"Is that snow? My ears are freezing.", "Come here. I brought an extra scarf.", "Can we watch from the warm window?", "That is exactly what I had in mind."},
            {"That cloud was... a little dramatic.", "You can sit as close as you like.", "Just until the storm passes.", "Of course. No need to move after."},
            {"Everything looks softer today.", "Even the sky knows when to rest.", "Then I am staying right here.", "I saved you the better cushion."},
            {"The sky is keeping the lights low.", "You can stop pretending you are awake.", "I am listening with my eyes closed.", "Naturally. Lean on me."},
            {"Where did the rest of the view go?", "It is taking a quiet morning.", "At least I can still find you.", "I am not going anywhere."},
            {"This feels like extra-scarf weather.", "Good. I brought one large enough for two.", "That sounds suspiciously convenient.", "I may have planned ahead. :3"}};

    // Maps a weather code to an index into NAMES, or -1 when none applies.
    static int classify(int code, double high, boolean day) {
        if (!AppearanceRules.validTemperature(high)) return -1;
        // Code groups are tested in a fixed order and each returns at once; a code outside every
        // group and outside 0 to 3 gives -1.
        if (code==95 || code==96 || code==99) return 3;
        if (code==71 || code==73 || code==75 || code==77 || code==85 || code==86) return 2;
        if (code==51 || code==53 || code==55 || code==56 || code==57 || code==61 || code==63
                || code==65 || code==66 || code==67 || code==80 || code==81 || code==82) return 1;
        if (code==45 || code==48) return 6;
        // For codes 0 to 3 a high of 10 or below wins over time of day, so code 0 at night with
        // high 8 gives 7; otherwise night gives 5, and by day codes 2 and 3 give 4 while 0 and 1
        // give 0.
        if (code>=0 && code<=3) {
            if (high<=10) return 7;
            if (!day) return 5;
            return code>=2 ? 4 : 0;
        }
        return -1;
    }
    /**
     * lastOpened must be set, and now may be up to 900 before it or up to 3600 after it;
     * lastOpened 1000 allows now from 100 to 4600, provided the fetch is still fresh.
     */
    static boolean recent(long now, long fetched, long lastOpened) {
        return AppearanceRules.fresh(now, fetched) && lastOpened>0
                && now>=lastOpened-15*60 && now-lastOpened<=60*60;
    }
    /**
     * Among its checks it needs a valid NAMES index, a positive location that differs from
     * offeredLocation, and a high of at least 45.
     */
    static boolean offer(int item, long location, long offeredLocation, double high, double lastOffer) {
        return item>=0 && item<NAMES.length && location>0 && location!=offeredLocation
                && high>=45 && high-lastOffer>=300;
    }
    static boolean reward(boolean rewarded, boolean hatched) { return !rewarded && hatched; }
    /**
     * Scenes 1 and 3 count as umbrella scenes.
     */
    static boolean umbrella(int item) { return item == 1 || item == 3; }
}

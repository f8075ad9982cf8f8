/*
 * Maps outfit, costume and accessory keys to asset paths, replacing unknown outfit keys with
 * classic and unknown accessory keys with none. KEYS lines up with LABELS by index, as
 * FREE_ACCESSORIES does with ACCESSORY_LABELS, while ALL lists every outfit key that normalize
 * accepts.
 */
package com.renvavan.cozycompanions;

import java.util.Arrays;

final class Wardrobe {
    static final String[] KEYS = {"classic", "cozy", "cloud", "checkered", "overalls", "cape", "varsity"};
    static final String[] LABELS = {"Classic", "Cozy Knit", "Cloud Pajamas", "Checkered Pajamas",
            "Little Overalls", "Rain Cape", "Retro Varsity"};
    static final String[] ALL = {"classic", "cozy", "cloud", "rain", "hoodie", "starry", "checkered",
            "overalls", "cape", "varsity"};

    static final String[] FREE_ACCESSORIES = {"bow", "headphones", "glasses", "flower", "mothpin", "key"};
    static final String[] ACCESSORY_LABELS = {"Ribbon Bow", "Cozy Headphones", "Round Glasses", "Daisy Clip", "Gold Moth Pin", "Old Key Pendant"};

    static String normalize(String outfit) {
        for (String key : ALL) if (key.equals(outfit)) return outfit;
        return "classic";
    }

    /**
     * The keys scarf, bag and starclip are accepted besides the free list, so they resolve to
     * their own folders instead of none.
     */
    static String accessory(String key) {
        return "scarf".equals(key) || "bag".equals(key) || "starclip".equals(key)
                || Arrays.asList(FREE_ACCESSORIES).contains(key) ? key : "none";
    }

    /**
     * costume must be a valid index into FestivalRules.COSTUME_KEYS.
     */
    static String costumeAsset(String character, int costume, String state) {
        return "halloween/costumes/" + FestivalRules.COSTUME_KEYS[costume] + "/" + character + "-" + state + ".png";
    }

    static String accessoryAsset(String character, String key, String state) {
        return "accessories/" + accessory(key) + "/" + character + "-" + state + ".png";
    }

    /**
     * Classic art lives at the asset root: asset("felix", "rain", "s") gives
     * "outfits/rain/felix-s.png", while an unknown outfit gives "felix-s.png".
     */
    static String asset(String character, String outfit, String state) {
        String key = normalize(outfit);
        return ("classic".equals(key) ? "" : "outfits/" + key + "/") +
                character + "-" + state + ".png";
    }
}

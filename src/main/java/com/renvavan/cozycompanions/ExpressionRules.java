/*
 * Maps the current situation to a face index into NAMES and KEYS, checking in a fixed priority.
 * Activities 5, 4 and 1 come first, then a manual choice (any value of at least 0), then activity
 * details and prop 3. After those come activities 2, 6 and 3, then detail 3, and finally the
 * primary mood. 0 is the automatic face, which has no overlay.
 */
package com.renvavan.cozycompanions;

final class ExpressionRules {
    static final String[] NAMES = {"Automatic", "Soft smile", "Shy blush", "Little pout",
            "Surprised", "Sleepy smile", "Side-eye", "Giggle", "Wink"};
    static final String[] KEYS = {"auto", "smile", "blush", "pout", "surprise", "sleepy",
            "sideeye", "giggle", "wink"};

    static int choose(int activity, int primary, int activityDetail, int propId,
                      int manual, int who, double time) {
        if (activity == 5) return 4;
        if (activity == 4) return 5;
        if (activity == 1) return 0;
        if (manual >= 0) {
            if (manual == 3) return who == 0 ? 4 : 1;
            if (manual == 1) return who == 0 ? 2 : 8;
            if (manual == 2 || manual == 7) return who == 0 ? 3 : 1;
            if (manual == 5) return 5;
            if (manual == 6) return who == 0 ? 4 : 1;
            return 1;
        }
        if (activityDetail == 5 || activityDetail == 9)
            return 2;
        if (activityDetail == 8) return who == 0 ? 2 : 1;
        if (activityDetail == 10) return 5;
        if (activityDetail == 6) {
            // Alternates in 3.8-second steps, offset by who so the two differ: at time 7.6, who 0
            // gets rhythm 2 (face 1) and who 1 gets rhythm 3 (face 6).
            int rhythm = (int) (time / 3.8) + who;
            return rhythm % 3 == 0 ? 6 : 1;
        }
        if (activityDetail == 7) return 5;
        if (propId == 3) return who == 0 ? 4 : 2;
        if (activity == 2) return primary == 3 ? 2 : 7;
        if (activity == 6) return 8;
        if (activity == 3) return 1;
        if (activityDetail == 3) return 1;
        if (primary == 3) return 2;
        if (primary == 1) return 1;
        return 0;
    }
}

/*
 * Maps the current situation to a face index into NAMES and KEYS, checking in a fixed priority.
 * Activities 5, 4 and 1 come first, then a weather scene (any value of at least 0), then moments
 * and routine 3. After those come activities 2, 6 and 3, then moment 3, and finally the primary
 * mood. 0 is the automatic face, which has no overlay.
 */
package com.renvavan.cozycompanions;

final class ExpressionRules {
    static final String[] NAMES = {"Automatic", "Soft smile", "Shy blush", "Little pout",
            "Surprised", "Sleepy smile", "Side-eye", "Giggle", "Wink"};
    static final String[] KEYS = {"auto", "smile", "blush", "pout", "surprise", "sleepy",
            "sideeye", "giggle", "wink"};

    static int choose(int activity, int primary, int moment, int routine,
                      int weather, int who, double time) {
        if (activity == 5) return 4;
        if (activity == 4) return 5;
        if (activity == 1) return 0;
        if (weather >= 0) {
            if (weather == 3) return who == 0 ? 4 : 1;
            if (weather == 1) return who == 0 ? 2 : 8;
            if (weather == 2 || weather == 7) return who == 0 ? 3 : 1;
            if (weather == 5) return 5;
            if (weather == 6) return who == 0 ? 4 : 1;
            return 1;
        }
        if (moment == 5 || moment == 9)
            return 2;
        if (moment == 8) return who == 0 ? 2 : 1;
        if (moment == 10) return 5;
        if (moment == 6) {
            // Alternates in 3.8-second steps, offset by who so the two differ: at time 7.6, who 0
            // gets rhythm 2 (face 1) and who 1 gets rhythm 3 (face 6).
            int rhythm = (int) (time / 3.8) + who;
            return rhythm % 3 == 0 ? 6 : 1;
        }
        if (moment == 7) return 5;
        if (routine == 3) return who == 0 ? 4 : 2;
        if (activity == 2) return primary == 3 ? 2 : 7;
        if (activity == 6) return 8;
        if (activity == 3) return 1;
        if (moment == 3) return 1;
        if (primary == 3) return 2;
        if (primary == 1) return 1;
        return 0;
    }
}

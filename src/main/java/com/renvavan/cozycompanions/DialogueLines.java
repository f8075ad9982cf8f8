/*
 * Selects companion dialogue for routines and weather, choosing by owner code between Ravi's own
 * tables here and lines from LifeCore or WeatherRules. Each row holds four lines, and both lookups
 * return the chosen row directly rather than a copy.
 */
package com.renvavan.cozycompanions;

final class DialogueLines {
    /**
     * Rows are indexed by routine number; row 0 is empty, so routine 0 gives Ravi no lines, while
     * rows 1 to 7 each hold four.
     */
    static final String[][] RAVI_ROUTINES = {
            {},
            {"Felix, I left cookies on the table.", "You saved some for me?", "The bigger half, if you come over.", "That is my favorite invitation."},
            {"You look a little sleepy, Felix.", "Is that a blanket for us?", "Only if you make room beside you.", "There is always room for you."},
            {"Hold still, Felix. Your collar is crooked.", "I thought it was a fashion choice.", "There. A very fashionable fennec again.", "You notice the smallest things. :3"},
            {"I saved your favorite seat, Felix.", "The one beside you?", "Naturally. The best seat in the room.", "Then I am staying for a while."},
            {"Shall we get tucked in, Felix?", "Only if you stay beside me.", "Right here. No wandering away.", "Goodnight, Ravi. :3"},
            {"Felix, roll the ball this way.", "Ready? Here it comes!", "A perfect pass. Back to you.", "One more? I like playing with you."},
            {"Our plushie needs some company, Felix.", "Then it can sit right between us.", "A hug for it, and a hug for you.", "There. Nobody left out. :3"}
    };

    /**
     * Indexed by weather profile 0 to 7; the same profile value selects from WeatherRules.LINES
     * for other owners, so rows should stay in matching order.
     */
    static final String[][] RAVI_WEATHER = {
            {"Felix, our city has a bright sky today.", "Save the sunny seat for me?", "I saved the one beside me.", "The best place to spend a sunny day."},
            {"Rain in our city. Share my umbrella, Felix?", "Only if I can stay close.", "That was part of the plan.", "A very good rainy-day plan."},
            {"Snow in our city, Felix. Come warm your paws.", "Did you bring the extra scarf?", "And a spot beside me.", "I like your snow-day preparations."},
            {"A storm in our city. Stay nearby, Felix.", "Just until the thunder passes?", "You may stay longer than that.", "Then I will. :3"},
            {"Cloudy skies in our city, Felix.", "A quiet day for us, then?", "A very good day to sit together.", "I was hoping you would say that."},
            {"A clear night in our city, Felix.", "I wonder how many stars are out there.", "We can imagine them from our cozy seat.", "One little wish for us, then."},
            {"Fog in our city, Felix. A little mystery.", "You can still find me, right?", "Those ears are rather recognizable.", "Good. I am keeping close anyway."},
            {"Chilly weather in our city, Felix.", "Can I borrow your warm side?", "Already reserved for you.", "Then we are very well prepared."}
    };

    // owner 1 is Ravi; any other owner uses Felix's lines.
    static String[] routine(LifeCore.State state, int index, int owner) {
        // For owner 1 the state argument is ignored and an index outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException; the table's own row is returned, so editing it changes
        // later dialogue.
        return owner == 1 ? RAVI_ROUTINES[index] : LifeCore.routineLines(state, index);
    }

    static String[] weather(int profile, int owner) {
        // For owner 1 a profile outside 0 to 7 throws, and the row is returned uncopied.
        return owner == 1 ? RAVI_WEATHER[profile] : WeatherRules.LINES[profile];
    }
}

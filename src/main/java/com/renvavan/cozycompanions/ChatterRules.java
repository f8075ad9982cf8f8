/*
 * Chooses the companions' idle lines. candlelit and remember build a line from NightRules and
 * HomeLifeRules, pick draws one from chatter.xml that fits the hour, the weather and whether the
 * pair is together, and delay gives the wait before the next line. Every raw number is read as
 * unsigned, so any int gives a valid choice.
 */
package com.renvavan.cozycompanions;

import java.util.ArrayList;

final class ChatterRules {
    /**
     * Seconds between lines for the three pace settings CozyExtras offers: chatty, cozy and
     * occasional.
     */
    private static final int[][] PACES = {{18, 35}, {34, 59}, {70, 110}};

    /**
     * The ids follow NightRules.IdleId: 2000 + 8 * actor + the local index.
     */
    static ChatterLine candlelit(LifeCore.State state, int actor, int raw, int previous) {
        int local = NightRules.IdleId(actor, raw, previous);
        return line(2000 + 8 * actor + local, actor, "candlelit", NightRules.IdleText(state, actor, local));
    }

    /**
     * Null when no other memory is kept. Felix speaks variant 0 of a memory and Ravi variant 1,
     * as in HomeLifePanel.
     */
    static ChatterLine remember(LifeCore.State state, int actor, int raw, int previous) {
        int memory = HomeLifeRules.RecallId(state, raw, previous);
        return memory < 0 ? null : line(1000 + memory, actor, "memory", HomeLifeRules.RecallText(state, memory, actor));
    }

    /**
     * Null when none of the speaker's lines fits or the only one that fits was the last said.
     */
    static ChatterLine pick(ArrayList<ChatterLine> lines, int actor, int hour, int weather, boolean together, int raw, int previous) {
        ArrayList<ChatterLine> fitting = new ArrayList<>();
        for (ChatterLine line : lines)
            if (line.actor == actor && line.id != previous && fits(line.topic, hour, weather, together)) fitting.add(line);
        return fitting.isEmpty() ? null : fitting.get((int) (Integer.toUnsignedLong(raw) % fitting.size()));
    }

    /**
     * Topics name a time of day, a WeatherRules item or closeness; a line with no topic or
     * "any" always fits.
     */
    private static boolean fits(String topic, int hour, int weather, boolean together) {
        if (topic == null) return true;
        switch (topic) {
            case "morning": return hour >= 5 && hour < 12;
            case "day": return hour >= 12 && hour < 18;
            case "evening": return hour >= 18 && hour < 23;
            case "night": return hour >= 23 || hour < 5;
            case "sunny": return weather == 0;
            case "rain": return WeatherRules.umbrella(weather);
            case "snow": return weather == 2 || weather == 7;
            case "together": return together;
            case "apart": return !together;
            default: return true;
        }
    }

    /**
     * The pace is clamped to 0..2; for example pace 1 gives 34 to 59 seconds.
     */
    static int delay(int pace, int raw) {
        int[] range = PACES[Math.max(0, Math.min(2, pace))];
        return range[0] + (int) (Integer.toUnsignedLong(raw) % (range[1] - range[0] + 1));
    }

    private static ChatterLine line(int id, int actor, String topic, String text) {
        ChatterLine line = new ChatterLine();
        line.id = id; line.actor = actor; line.topic = topic; line.text = text; line.reply = "";
        return line;
    }
}

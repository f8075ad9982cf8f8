/*
 * Checks ChatterRules: which line pick returns for a speaker, hour and togetherness, the spread of
 * delay seconds for each pace, and the ids and texts of the candlelit and memory lines.
 */
package com.renvavan.cozycompanions;

import java.util.ArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatterRulesTest {
    /**
     * Gives every test line a numbered text and an empty reply, so only id, actor and topic differ
     * between them.
     */
    private static ChatterLine line(int id, int actor, String topic) {
        ChatterLine line = new ChatterLine();
        line.id = id; line.actor = actor; line.topic = topic; line.text = "line " + id; line.reply = "";
        return line;
    }

    @Test public void pickKeepsToTheSpeakerTheMomentAndANewLine() {
        ArrayList<ChatterLine> lines = new ArrayList<>();
        lines.add(line(0, 0, "any"));
        lines.add(line(1, 1, "any"));
        lines.add(line(2, 0, "night"));
        lines.add(line(3, 0, "apart"));
        // Each assertion repeats for raw from -3 to 5, so these picks must come out the same
        // whatever raw is passed.
        for (int raw = -3; raw < 6; raw++) {
            // At noon with the pair together only line 0 fits Felix; it was just said, so none.
            assertNull(ChatterRules.pick(lines, 0, 12, -1, true, raw, 0));
            assertEquals(1, ChatterRules.pick(lines, 1, 12, -1, true, raw, 0).actor);
            int night = ChatterRules.pick(lines, 0, 1, -1, true, raw, 0).id;
            assertEquals(2, night);
        }
        // With the pair apart at noon, actor 0 gets the apart line, id 3.
        assertEquals(3, ChatterRules.pick(lines, 0, 12, -1, false, 1, 0).id);
    }

    @Test public void paceRangesFollowTheSettingsLabels() {
        int[][] ranges = {{18, 35}, {34, 59}, {70, 110}};
        for (int pace = -1; pace <= 3; pace++) {
            // Out-of-range paces clamp: pace -1 uses the first range (18 to 35) and pace 3 the
            // last (70 to 110).
            int[] range = ranges[Math.max(0, Math.min(2, pace))];
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (int raw = -200; raw < 200; raw++) {
                int seconds = ChatterRules.delay(pace, raw);
                low = Math.min(low, seconds); high = Math.max(high, seconds);
            }
            // Over 400 raw values the smallest and largest delays must equal the range ends
            // exactly, so both ends are reached and neither is passed.
            assertEquals(range[0], low);
            assertEquals(range[1], high);
        }
    }

    @Test public void candlelitAndMemoryLinesAvoidTheLastOne() {
        LifeCore.State life = new LifeCore.State();
        ChatterLine candle = ChatterRules.candlelit(life, 1, 3, 2011);
        assertEquals(2012, candle.id);
        assertEquals(1, candle.actor);
        assertEquals(NightRules.IdleText(life, 1, 4), candle.text);
        assertNull(ChatterRules.remember(life, 0, 5, -1));
        // Sets bit 2 alone; the assertions below tie that bit to memory id 1002.
        life.keptMemories = 1 << 2;
        // Passing 1002 as the last id leaves no other kept memory, so nothing comes back.
        assertNull(ChatterRules.remember(life, 0, 5, 1002));
        ChatterLine memory = ChatterRules.remember(life, 1, 5, -1);
        assertEquals(1002, memory.id);
        assertTrue(memory.text.equals(HomeLifeRules.RecallText(life, 2, 1)));
    }
}

/*
 * Checks the rules that need no server. These cover Scaled per-health-state config values, the
 * HealthState order, when a Recommendation counts as an improvement, and the Text colour, strip,
 * fill, bar and grade helpers.
 */
package com.privetro.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.optimizer.Recommendation;
import com.privetro.lag.util.Text;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules every job leans on, which need no running server. */
class RulesTest {

    @Test
    void scaledReadsPerStateValuesWithPositionalDefaults() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("cap.good", 7.5);
        config.set("cap.critical", -3);
        // Defaults are given in the state order HEALTHY, GOOD, STRAINED, CRITICAL, here 40, 30,
        // 20, 10. Keys under cap named after a state in lower case override them.
        Scaled fromSection = Scaled.of(config, "cap", 40, 30, 20, 10);
        assertEquals(40, fromSection.getInt(HealthState.HEALTHY), "a missing key keeps its default");
        // 7.5 is rounded up to 8.
        assertEquals(8, fromSection.getInt(HealthState.GOOD), "halves round up");
        // A negative value such as -3 reads as unlimited and marks the state disabled.
        assertEquals(Integer.MAX_VALUE, fromSection.getIntOrUnlimited(HealthState.CRITICAL));
        assertTrue(fromSection.disabledAt(HealthState.CRITICAL));

        Scaled missing = Scaled.of(config, "absent", 5, 4);
        assertEquals(4, missing.getInt(HealthState.GOOD));
        // Only two defaults were given, so STRAINED and CRITICAL fall to 0, which also reads as
        // unlimited and disabled.
        assertEquals(0, missing.get(HealthState.STRAINED), "positions past the defaults are 0");
        assertEquals(Integer.MAX_VALUE, missing.getIntOrUnlimited(HealthState.STRAINED));
        assertTrue(missing.disabledAt(HealthState.CRITICAL));
        // A null config falls back to the defaults.
        assertEquals(5, Scaled.of(null, "cap", 5).getInt(HealthState.HEALTHY));
    }

    @Test
    void healthStatesOrderFromHealthyToCritical() {
        // The order runs HEALTHY, GOOD, STRAINED, CRITICAL. worseThan is strict, atLeast is
        // inclusive, and worst returns the later of the two.
        assertTrue(HealthState.CRITICAL.worseThan(HealthState.STRAINED));
        assertFalse(HealthState.GOOD.worseThan(HealthState.GOOD));
        assertTrue(HealthState.GOOD.atLeast(HealthState.GOOD));
        assertFalse(HealthState.GOOD.atLeast(HealthState.STRAINED));
        assertSame(HealthState.STRAINED, HealthState.worst(HealthState.GOOD, HealthState.STRAINED));
        assertSame(HealthState.CRITICAL, HealthState.worst(HealthState.CRITICAL, HealthState.HEALTHY));
    }

    @Test
    void recommendationsOnlyImproveInTheirDirection() {
        assertFalse(Recommendation.lower("a", 8, "").improvesOn(null), "nothing configured is left alone");
        // exact compares text ignoring case, so FALSE already equals false.
        assertFalse(Recommendation.exact("a", false, "").improvesOn("FALSE"), "same text in any case");
        // lower and higher apply only when the current value is a number on the wrong side: 10 is
        // above 8, and 2.5 is below 3.5.
        assertTrue(Recommendation.lower("a", 8, "").improvesOn("10"));
        assertFalse(Recommendation.lower("a", 8, "").improvesOn(6));
        assertFalse(Recommendation.lower("a", 8, "").improvesOn("far"), "text that is no number stays");
        assertTrue(Recommendation.higher("a", 3.5, "").improvesOn(2.5));
        assertFalse(Recommendation.higher("a", 3.5, "").improvesOn(4));
        // cap treats -1 as unlimited, which any cap beats. 100 is over 20 and gets lowered, while
        // 15 is under it and stays.
        assertTrue(Recommendation.cap("a", 20, "").improvesOn(-1), "unlimited always loses to a cap");
        assertTrue(Recommendation.cap("a", 20, "").improvesOn(100));
        assertFalse(Recommendation.cap("a", 20, "").improvesOn(15));
        assertTrue(Recommendation.exact("a", true, "").improvesOn(false));
    }

    @Test
    void textColoursStripsFillsAndGrades() {
        // & followed by a known code, in either case, becomes § with the code in lower case. A
        // trailing & has no code and stays.
        assertEquals("\u00a7aHi&", Text.colour("&AHi&"));
        assertEquals("&zHi", Text.colour("&zHi"), "unknown codes stay");
        // strip removes both & and § codes.
        assertEquals("Hi there", Text.strip("&aHi \u00a7lthere"));
        // Placeholders come as name and value pairs. b has no value, so {b} stays.
        assertEquals("3 of {b}", Text.fill("{a} of {b}", "a", "3", "b"));
        // 15 / 20 of 10 cells is 7.5, rounded to 8 filled cells and 2 empty ones.
        assertEquals("&a||||||||&8||", Text.bar(15, 20, 10, "&a", "&8"));
        // A maximum of 0 fills no cells.
        assertEquals("&a&8|||", Text.bar(5, 0, 3, "&a", "&8"));
        assertEquals("&a", Text.gradeHigherIsBetter(19.4, 20));
        assertEquals("&e", Text.gradeHigherIsBetter(18.0, 20));
        assertEquals("&c", Text.gradeHigherIsBetter(10, 20));
        // A negative reading gets &7 rather than a colour grade.
        assertEquals("&7", Text.gradeLowerIsBetter(-1, 50));
        assertEquals("&e", Text.gradeLowerIsBetter(40, 50));
        assertEquals("&c", Text.gradeLowerIsBetter(60, 50));
    }
}

/*
 * Pins the two formatters with worked values. 3,862,000 ms is 3862 s, which is 1:04:22. 262,999 ms
 * truncates to 262 s, which is 04:22. Negative values floor at zero. For the planned length, 2190
 * s (36.5 min) gives 36 min.
 */
package in.renvavex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FocusTimerServiceTest {

    @Test
    public void clockAndPlannedLengthFollowTheirRules() {
        assertEquals("1:04:22", FocusTimerService.formatClock(3_862_000L));
        assertEquals("04:22", FocusTimerService.formatClock(262_999L));
        assertEquals("00:00", FocusTimerService.formatClock(-5_000L));

        assertEquals("1h 04m", FocusTimerService.formatPlanned(3840));
        assertEquals("1h", FocusTimerService.formatPlanned(3600));
        assertEquals("36 min", FocusTimerService.formatPlanned(2190));
        assertEquals("0 min", FocusTimerService.formatPlanned(-60));
    }
}

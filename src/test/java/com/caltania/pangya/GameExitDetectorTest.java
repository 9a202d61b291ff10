/*
 * Unit checks of GameExitDetector, whose update call gets a poll time in ms, whether the game
 * process was seen, its window count, its last draw time, its CPU ticks and a paused flag, and
 * returns NONE, ASK or CLOSE. One detector keeps its state across the calls of a test, so each
 * test reads as a timeline of polls. The static /proc stat parser is checked separately.
 */
package com.caltania.pangya;

import static com.caltania.pangya.GameExitDetector.Action.ASK;
import static com.caltania.pangya.GameExitDetector.Action.CLOSE;
import static com.caltania.pangya.GameExitDetector.Action.NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameExitDetectorTest {
    /**
     * JUnit makes a fresh test instance per method, so no timeline leaks into another test.
     */
    private final GameExitDetector detector = new GameExitDetector();

    private GameExitDetector.Action running(long now, int windows, long lastDraw, long cpuTicks) {
        return detector.update(now, true, windows, lastDraw, cpuTicks, false);
    }

    private GameExitDetector.Action gone(long now) {
        // A vanished game reports zero windows, draw time and ticks; only the flag and the time
        // matter here.
        return detector.update(now, false, 0, 0, 0, false);
    }

    @Test
    public void aGameGoneForTwoSecondsCloses() {
        assertEquals(NONE, running(0, 1, 0, 0));
        assertEquals(NONE, gone(1000));
        assertEquals(NONE, running(2000, 1, 2000, 0));
        // Seeing the game at 2000 resets the count; absence then starts at 3000, so 4999 is 1999
        // ms away (NONE) and 5000 is 2000 ms away (CLOSE).
        assertEquals(NONE, gone(3000));
        assertEquals(NONE, gone(4999));
        assertEquals(CLOSE, gone(5000));
    }

    @Test
    public void absenceBeforeTheGameWasSeenIsStartup() {
        // While the game has never been seen, absence is never counted, not even after 60 s.
        assertEquals(NONE, gone(0));
        assertEquals(NONE, gone(60000));
    }

    @Test
    public void noWindowForSixSecondsCloses() {
        assertEquals(NONE, running(0, 0, 0, 0));
        // Zero windows before any window was seen don't count; only after the window at 11000 does
        // the count start, at 12000, so 17999 (5999 ms) gives NONE and 18000 (6000 ms) gives
        // CLOSE.
        assertEquals(NONE, running(10000, 0, 10000, 0));
        assertEquals(NONE, running(11000, 1, 11000, 0));
        assertEquals(NONE, running(12000, 0, 12000, 0));
        assertEquals(NONE, running(17999, 0, 17000, 0));
        assertEquals(CLOSE, running(18000, 0, 17000, 0));
    }

    @Test
    public void idleAsksOnceUntilDrawingResumes() {
        assertEquals(NONE, running(0, 1, 0, 100));
        // Twenty seconds without a frame and without any CPU change is not yet enough to ask.
        assertEquals(NONE, running(20000, 1, 0, 100));
        // Busy CPU without frames is not idle.
        assertEquals(NONE, running(30000, 1, 0, 200));
        // After 40 s without a frame and only 50 more ticks since the last poll, the game counts
        // as idle and the player is asked.
        assertEquals(ASK, running(40000, 1, 0, 250));
        // The question is asked once; it comes back only after the draw time moves at 51000, with
        // ASK at 81000, 30 s after that frame.
        assertEquals(NONE, running(50000, 1, 0, 250));
        assertEquals(NONE, running(51000, 1, 51000, 250));
        assertEquals(NONE, running(71000, 1, 51000, 250));
        assertEquals(ASK, running(81000, 1, 51000, 260));
    }

    @Test
    public void pausedTimeNeverCounts() {
        assertEquals(NONE, running(0, 1, 0, 0));
        assertEquals(NONE, gone(1000));
        // Pausing at 2500 throws away the 1500 ms of absence counted so far; counting starts again
        // at 10000, so CLOSE comes exactly 2000 ms later, at 12000.
        assertEquals(NONE, detector.update(2500, false, 0, 0, 0, true));
        assertEquals(NONE, gone(10000));
        assertEquals(NONE, gone(11999));
        assertEquals(CLOSE, gone(12000));
    }

    @Test
    public void parseProcStatReadsCommWithSpacesAndParentheses() {
        // The name runs from the first '(' to the last ')', so a ')' inside the name stays part of
        // it; the tick count is fields 14 and 15 (utime and stime in proc(5) terms), 250 + 50 =
        // 300.
        GameExitDetector.ProcStat stat = GameExitDetector.parseProcStat(
                "4242 (Project G) x) S 1 42 42 0 -1 4194304 100 0 0 0 250 50 0 0 20 0 1 0");
        assertEquals(4242, stat.pid);
        assertEquals("Project G) x", stat.comm);
        assertEquals('S', stat.state);
        assertEquals(300, stat.cpuTicks);

        // Null is returned for null input, a missing pid, no fields after the name, only 14 of the
        // needed 15 fields, a pid that is not a number, and a non-numeric field 14.
        assertNull(GameExitDetector.parseProcStat(null));
        assertNull(GameExitDetector.parseProcStat("(ProjectG.exe) S 1 2 3 4 5 6 7 8 9 10 11 12"));
        assertNull(GameExitDetector.parseProcStat("42 (ProjectG.exe)"));
        assertNull(GameExitDetector.parseProcStat("42 (ProjectG.exe) S 1 2 3 4 5 6 7 8 9 10 11"));
        assertNull(GameExitDetector.parseProcStat("x42 (ProjectG.exe) S 1 2 3 4 5 6 7 8 9 10 11 12"));
        assertNull(GameExitDetector.parseProcStat("42 (ProjectG.exe) S 1 2 3 4 5 6 7 8 9 10 eleven 12"));
    }
}

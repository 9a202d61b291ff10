/*
 * Filters the overlay menu entries through one static rule, and provides TapGesture, a counter
 * that reports a five-tap pattern. The rule checks the logs switch first, then limits a locked
 * PangYa session to the keyboard and exit entries.
 */
package com.caltania.pangya;

/**
 * Decides which entries of the XServerDisplayActivity overlay menu are shown.
 *
 * In a PangYa session that has not been unlocked, only the keyboard and exit entries are shown.
 */
public abstract class PangyaMenuPolicy {
    /** The overlay menu entries. */
    public enum Entry {
        KEYBOARD,
        INPUT_CONTROLS,
        TOGGLE_FULLSCREEN,
        TASK_MANAGER,
        ACTIVE_WINDOWS,
        MAGNIFIER,
        SCREEN_EFFECT,
        PIP_MODE,
        LOGS,
        TOUCHPAD_HELP,
        EXIT
    }

    /**
     * @param advancedUnlocked whether the advanced entries were unlocked for this session
     * @param logsEnabled whether the logs entry may be shown at all
     * @return whether the entry may be added to the menu
     */
    public static boolean isVisible(Entry entry, boolean pangyaSession, boolean advancedUnlocked, boolean logsEnabled) {
        // The logs switch overrides everything else, so LOGS stays hidden even in an unlocked or
        // non-PangYa session.
        if (entry == Entry.LOGS && !logsEnabled) return false;
        if (pangyaSession && !advancedUnlocked) {
            return entry == Entry.KEYBOARD || entry == Entry.EXIT;
        }
        return true;
    }

    /**
     * Detects 5 taps within 3 seconds. Stateful — one instance per listener.
     */
    public static final class TapGesture {
        /**
         * Holds up to the last five tap times, oldest at index 0.
         */
        private final long[] times = new long[5];
        private int count = 0;

        /** Returns true exactly when the tap completing the 5-in-3s pattern arrives. */
        public boolean onTap(long nowMillis) {
            // When the window is full, the oldest tap is shifted out. For example, taps at 0,
            // 1000, 2000, 3000 and 4000 ms span 4000, so the result is false. A tap at 4500 drops
            // 0 and spans 3500, still false. A tap at 4900 drops 1000, spans 2000 to 4900 (2900
            // ms), and returns true.
            if (count == times.length) {
                System.arraycopy(times, 1, times, 0, times.length - 1);
                count--;
            }
            times[count++] = nowMillis;
            // The bound is inclusive, so five taps spanning exactly 3000 ms match.
            if (count == times.length && (nowMillis - times[0]) <= 3000) {
                count = 0; // consume — the next pattern starts fresh
                return true;
            }
            return false;
        }
    }
}

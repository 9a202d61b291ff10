/*
 * Unit checks of PangyaMenuPolicy: which menu entries are visible under its three flags, and the
 * tap gesture that unlocks the menu.
 */
package com.caltania.pangya;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PangyaMenuPolicyTest {
    @Test
    public void logsNeedTheirSwitchEvenWhenUnlocked() {
        // Logs stay hidden while the last flag is false, even with the first two set, whereas the
        // magnifier shows with all flags false.
        assertFalse(PangyaMenuPolicy.isVisible(PangyaMenuPolicy.Entry.LOGS, true, true, false));
        assertTrue(PangyaMenuPolicy.isVisible(PangyaMenuPolicy.Entry.LOGS, true, true, true));
        assertTrue(PangyaMenuPolicy.isVisible(PangyaMenuPolicy.Entry.MAGNIFIER, false, false, false));
    }

    @Test
    public void onlyFiveTapsWithinThreeSecondsUnlock() {
        PangyaMenuPolicy.TapGesture slow = new PangyaMenuPolicy.TapGesture();
        // At one tap per second, any five taps span 4000 ms, which is more than 3 s.
        for (long t = 0; t <= 4000; t += 1000) assertFalse(slow.onTap(t));
        // The window slides: the last five taps now fall within 3 s.
        assertFalse(slow.onTap(4100));
        // The last five taps are now 2000 to 4200, a span of 2200 ms; at 4100 they were 1000 to
        // 4100, a span of 3100 ms.
        assertTrue(slow.onTap(4200));
        // The pattern was consumed: the next tap starts a new one.
        assertFalse(slow.onTap(4300));
    }
}

/*
 * Pins down, by example, the rules PangyaStartupGate uses to decide when the loading screen shows
 * or goes away. Each assertion feeds a window class name, and sometimes a width and a game-up
 * flag, straight to a static check, so no window or X server is needed.
 */
package com.caltania.pangya;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PangyaStartupGateTest {
    @Test
    public void theLauncherOrTheGameMappedDismissesLoading() {
        // The padded, mixed-case launcher name must still match, so the gate has to trim and
        // ignore case. A null class name must give false rather than throw.
        assertTrue(PangyaStartupGate.shouldDismissLoading(" Launcher.exe "));
        assertTrue(PangyaStartupGate.shouldDismissLoading("projectg.exe.1"));
        assertFalse(PangyaStartupGate.shouldDismissLoading("explorer.exe"));
        assertFalse(PangyaStartupGate.shouldDismissLoading(null));
    }

    @Test
    public void transitionsShowLoadingOnlyBeforeTheGameIsUp() {
        // The launcher keeps the transition loading up only while the game is not yet up. The
        // game's own window never triggers this loading, whatever the flag.
        assertTrue(PangyaStartupGate.shouldShowTransitionLoading("launcher.exe", false));
        assertFalse(PangyaStartupGate.shouldShowTransitionLoading("launcher.exe", true));
        assertFalse(PangyaStartupGate.shouldShowTransitionLoading("ProjectG.exe", false));

        // The widths bracket the main-window threshold. At 639 the post-splash loading stays up,
        // while 640 already counts as the main game window, as isMainGameWindow below confirms. A
        // width of 0 is rejected too.
        assertTrue(PangyaStartupGate.shouldShowPostSplashLoading("ProjectG.exe", 639, false));
        assertFalse(PangyaStartupGate.shouldShowPostSplashLoading("ProjectG.exe", 639, true));
        assertFalse(PangyaStartupGate.shouldShowPostSplashLoading("ProjectG.exe", 640, false));
        assertFalse(PangyaStartupGate.shouldShowPostSplashLoading("ProjectG.exe", 0, false));

        assertTrue(PangyaStartupGate.isMainGameWindow("ProjectG.exe", 640));
        assertFalse(PangyaStartupGate.isMainGameWindow("launcher.exe", 800));
    }
}

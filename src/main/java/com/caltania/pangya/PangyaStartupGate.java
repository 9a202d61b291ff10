/*
 * Classifies X window class names by a trimmed, lower-cased prefix, and combines that with the
 * window width and caller flags into yes/no loading-screen decisions. A null class name never
 * matches. Game windows are split by width: 1 to 639 is the splash and 640 or more is the main
 * window. A width of 0 or less counts as neither, because the splash check requires a positive
 * width.
 */
package com.caltania.pangya;

/**
 * Window-class rules for the startup loading screens. Mapping the launcher or the game window
 * dismisses the initial loading screen. ProjectG.exe first shows a small splash window (narrower
 * than 640) and later its main window; the launcher-to-game and splash-to-main transitions are
 * covered by another loading screen rather than revealing the X11 desktop.
 */
public abstract class PangyaStartupGate {
    public static boolean isTargetAppWindow(String className) {
        if (className == null) {
            return false;
        }

        String normalized = className.trim().toLowerCase();
        return normalized.startsWith("launcher.exe")
            || normalized.startsWith("projectg.exe");
    }

    public static boolean isLauncherWindow(String className) {
        if (className == null) {
            return false;
        }
        return className.trim().toLowerCase().startsWith("launcher.exe");
    }

    public static boolean isGameWindow(String className) {
        if (className == null) {
            return false;
        }
        return className.trim().toLowerCase().startsWith("projectg.exe");
    }

    public static boolean shouldDismissLoading(String mappedClassName) {
        return isTargetAppWindow(mappedClassName);
    }

    public static boolean shouldShowTransitionLoading(String unmappedClassName, boolean hasGameWindow) {
        // Hiding the launcher calls for the transition screen only while no game window is
        // present.
        return !hasGameWindow && isLauncherWindow(unmappedClassName);
    }

    public static boolean isSplashWindow(String className, int width) {
        return isGameWindow(className) && width > 0 && width < 640;
    }

    public static boolean isMainGameWindow(String className, int width) {
        return isGameWindow(className) && width >= 640;
    }

    public static boolean shouldShowPostSplashLoading(String unmappedClassName, int width, boolean mainGameContentReady) {
        // The post-splash screen is skipped once the main game window already has content, since
        // nothing would be covered.
        return !mainGameContentReady && isSplashWindow(unmappedClassName, width);
    }
}

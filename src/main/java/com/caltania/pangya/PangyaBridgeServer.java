/*
 * Holds a single value type; the abstract outer class has no members of its own and serves only as
 * a namespace.
 */
package com.caltania.pangya;

/** Holds the container's advanced settings as PangyaSetup reads and applies them. */
public abstract class PangyaBridgeServer {
    /**
     * Every field is final and set once by the constructor, so a built config never changes;
     * hudMode is an int here, while Container stores it as a byte.
     */
    public static final class AdvancedConfig {
        public final String screenSize;
        public final String graphicsDriver;
        public final String dxwrapper;
        public final String box64Preset;
        public final boolean wineEsync;
        public final int hudMode;

        public AdvancedConfig(String screenSize, String graphicsDriver, String dxwrapper,
                              String box64Preset, boolean wineEsync, int hudMode) {
            this.screenSize = screenSize;
            this.graphicsDriver = graphicsDriver;
            this.dxwrapper = dxwrapper;
            this.box64Preset = box64Preset;
            this.wineEsync = wineEsync;
            this.hudMode = hudMode;
        }
    }
}

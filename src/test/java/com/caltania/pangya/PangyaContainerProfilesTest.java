/*
 * Checks PangyaContainerProfiles' pure helpers: picking a value from an allowed list, clamping the
 * HUD mode, and finding or resolving presets by id and by a device flag.
 */
package com.caltania.pangya;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PangyaContainerProfilesTest {
    @Test
    public void allowedValuesKeepTheListsSpellingOrFallBack() {
        // Input is trimmed and matched without case, and the list's own spelling is returned; null
        // gives the fallback.
        assertEquals("dxvk", PangyaContainerProfiles.pickAllowed("  DXVK ", PangyaContainerProfiles.ALLOWED_DXWRAPPERS, "wined3d"));
        assertEquals("x", PangyaContainerProfiles.pickAllowed(null, PangyaContainerProfiles.ALLOWED_DXWRAPPERS, "x"));
        // "vortek" alone matches no allowed entry, because only whole entries match, so the
        // fallback comes back.
        assertEquals("vortek,virgl", PangyaContainerProfiles.pickAllowed("vortek", PangyaContainerProfiles.ALLOWED_DRIVERS, "vortek,virgl"));
        // Out-of-range modes such as 3 and -1 become 0, while 2 is kept.
        assertEquals(0, PangyaContainerProfiles.normalizeHudMode(3));
        assertEquals(0, PangyaContainerProfiles.normalizeHudMode(-1));
        assertEquals(2, PangyaContainerProfiles.normalizeHudMode(2));
    }

    @Test
    public void presetsResolveByIdAndDevice() {
        // An unknown id and a null id both fall back to the auto preset, and ids are trimmed and
        // lower-cased.
        assertEquals("auto", PangyaContainerProfiles.findById("unknown").id);
        assertEquals("custom", PangyaContainerProfiles.normalizeId(" Custom "));
        assertEquals("auto", PangyaContainerProfiles.normalizeId(null));
        // With the flag set, the performance preset's driver becomes turnip, while quality without
        // the flag and compatibility even with it keep their own drivers.
        assertEquals("turnip,virgl", PangyaContainerProfiles.resolve("performance", true).graphicsDriver);
        assertEquals("vortek,virgl", PangyaContainerProfiles.resolve("quality", false).graphicsDriver);
        assertEquals("vortek,gladio", PangyaContainerProfiles.resolve("compatibility", true).graphicsDriver);
        // The catalog entries stay as they were.
        assertEquals("vortek,virgl", PangyaContainerProfiles.findById("performance").graphicsDriver);
    }
}

/*
 * Unit checks of PangyaContainerSpec's string and file helpers: merging env vars, building the
 * desktop shortcut, choosing the container id, comparing the bundled controls profile with the one
 * on disk, and writing a file only when its bytes differ.
 */
package com.caltania.pangya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class PangyaContainerSpecTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void envVarsAreReplacedInPlaceAndAppended() {
        // B keeps its place with its new value, C is appended at the end, and the double space
        // between entries collapses to one.
        assertEquals("A=1 B=3 C=4", PangyaContainerSpec.withEnvVars("A=1  B=2", "B=3", "C=4"));
        // A blank base string gives only the new entries, with no leading space.
        assertEquals("C=4", PangyaContainerSpec.withEnvVars(" ", "C=4"));
        assertTrue(PangyaContainerSpec.ENV_VARS.endsWith("WINEESYNC=1 TU_DEBUG=noconform BOX64_NODYNAREC=0xf32000-0x18a6000"));
    }

    @Test
    public void theShortcutEscapesItsPathAndLeavesOutEmptyLines() {
        // Each backslash in the path becomes four and a space gets two in front of it: D:\a b
        // turns into D:\\\\a\\ b.
        assertEquals("D:\\\\\\\\a\\\\ b", PangyaContainerSpec.escapeExecPath("D:\\a b"));
        // An empty or null value leaves its line out of the shortcut entirely rather than writing
        // it empty.
        String content = PangyaContainerSpec.desktopFileContent("C:\\x.exe", "", null, 3);
        assertTrue(content.contains("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine C:\\\\\\\\x.exe\n"));
        assertFalse(content.contains("StartupWMClass="));
        assertFalse(content.contains("execArgs="));
        // The no-argument form is the bundled game shortcut, which always carries the -no-install
        // argument.
        assertTrue(PangyaContainerSpec.desktopFileContent().contains("execArgs=-no-install\n"));
    }

    @Test
    public void theRememberedContainerWinsWhileItExists() {
        // A LinkedHashMap keeps insertion order 4, 2, 1, which shows that the choice below does
        // not follow map order.
        Map<Integer, String> existing = new LinkedHashMap<>();
        existing.put(4, "PangYa");
        existing.put(2, "PangYa");
        existing.put(1, "Other");
        // A remembered id that still exists wins even when its container has another name.
        assertEquals(1, PangyaContainerSpec.pickContainerId(1, existing));
        // When the remembered id is gone, the lowest id named PangYa is chosen (2, not 4, which
        // comes first in the map).
        assertEquals(2, PangyaContainerSpec.pickContainerId(9, existing));
        existing.remove(2);
        existing.remove(4);
        // With no PangYa container left and the remembered id missing, 0 is returned.
        assertEquals(0, PangyaContainerSpec.pickContainerId(0, existing));
    }

    @Test
    public void controlsProfilesAreComparedWithoutWhitespace() {
        String bundled = "{\"id\": 5, \"name\": \"PangYa\"}\n";
        // Spaces, CR, LF and tabs are ignored in the comparison, so a reformatted copy is still up
        // to date.
        assertEquals(PangyaContainerSpec.ProfileUpdate.UP_TO_DATE,
                PangyaContainerSpec.controlsProfileUpdate("{\"id\":5,\r\n\t\"name\":\"PangYa\"}", bundled));
        // A change of letter case alone counts as an edit, so the file on disk is kept.
        assertEquals(PangyaContainerSpec.ProfileUpdate.KEEP_EDITED,
                PangyaContainerSpec.controlsProfileUpdate("{\"id\":5,\"name\":\"Pangya\"}", bundled));
        // The fingerprint is 64 characters long, even for empty input.
        assertEquals(64, PangyaContainerSpec.controlsProfileFingerprint("").length());
    }

    @Test
    public void writeIfChangedSkipsTheSameBytes() throws Exception {
        File file = new File(temporaryFolder.getRoot(), "a/b/PangYa.desktop");
        // Missing parent folders a/b are created; true means the file was written, and false means
        // the bytes were already the same.
        assertTrue(PangyaContainerSpec.writeIfChanged(file, "x"));
        assertFalse(PangyaContainerSpec.writeIfChanged(file, "x"));
        assertTrue(PangyaContainerSpec.writeIfChanged(file, "y"));
    }
}

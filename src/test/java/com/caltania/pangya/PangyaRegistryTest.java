/*
 * Checks how .reg files from the client folder are merged into Wine hive files through
 * WineRegistryEditor, and that the editor rewrites a hive only when a value really changes.
 */
package com.caltania.pangya;

import static com.caltania.pangya.PangyaTestApp.read;
import static com.caltania.pangya.PangyaTestApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltania.core.WineRegistryEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class PangyaRegistryTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void regFilesPatchTheEditorsHiveInPlace() throws Exception {
        File wineDir = temporaryFolder.newFolder("wine");
        File clientDir = temporaryFolder.newFolder("client");
        File userReg = new File(wineDir, "user.reg");
        // The hive is read only after the editor is closed, so its changes are on disk by then.
        try (WineRegistryEditor editor = new WineRegistryEditor(userReg)) {
            editor.setStringValue("Software\\PangYa", "Keep", "me");
            editor.setStringValue("Software\\PangYa", "Old", "gone");
            editor.setDwordValue("Software\\PangYa", "Count", 1);
        }
        // The file exercises a dword of -1, a value deletion, a hex value continued on the next
        // line, the default value, a deleted key whose values must be ignored, and a root other
        // than HKCU that must be skipped.
        write(new File(clientDir, "Client-JP.reg"), "Windows Registry Editor Version 5.00\r\n\r\n"
                + "[HKEY_CURRENT_USER\\SOFTWARE\\pangya]\r\n"
                + "\"Count\"=dword:-1\r\n\"Old\"=-\r\n\"Bin\"=hex:01,02,\\\r\n  03\r\n@=\"C:\\\\PangYa\"\r\n"
                + "[-HKEY_CURRENT_USER\\Software\\Removed]\r\n\"Ignored\"=\"x\"\r\n"
                + "[HKEY_CLASSES_ROOT\\.pak]\r\n\"Skipped\"=\"x\"\r\n");

        // True means the hive changed; the same files applied a second time report false.
        assertTrue(PangyaSetup.applyRegistryFiles(wineDir, clientDir));
        String hive = read(userReg);
        assertTrue(hive.startsWith("WINE REGISTRY Version 2\n"));
        // Keep stays first, Count is updated where it was, and Bin and the default value are
        // appended; dword:-1 is stored as ffffffff and the hex continuation is joined.
        assertTrue(hive.contains("\"Keep\"=\"me\"\n\"Count\"=dword:ffffffff\n\"Bin\"=hex:01,02,03\n@=\"C:\\\\PangYa\"\n"));
        // SOFTWARE\pangya matches the existing key without case, so there is still exactly one
        // section, and it keeps its original spelling.
        assertEquals(hive.indexOf("[Software\\\\PangYa] "), hive.lastIndexOf("[Software\\\\PangYa] "));
        assertFalse(hive.contains("Old"));
        assertFalse(hive.contains("Ignored"));
        assertFalse(hive.contains("Skipped"));
        // Nothing here targets the machine hive, so system.reg is never created.
        assertFalse(new File(wineDir, "system.reg").exists());
        assertFalse(PangyaSetup.applyRegistryFiles(wineDir, clientDir));
    }

    @Test
    public void theEditorWritesOnlyWhatChanged() throws Exception {
        File systemReg = new File(temporaryFolder.getRoot(), "system.reg");
        try (WineRegistryEditor editor = new WineRegistryEditor(systemReg)) {
            editor.setStringValue("Software\\Wine", "Version", "win7");
        }
        assertTrue(read(systemReg).contains(";; All keys relative to REGISTRY\\\\Machine\n"));
        // A zeroed modification time shows whether the next close rewrites the file.
        assertTrue(systemReg.setLastModified(0));
        try (WineRegistryEditor editor = new WineRegistryEditor(systemReg)) {
            // The same value under a lower-case key path counts as no change, so the time stays 0.
            editor.setStringValue("software\\wine", "Version", "win7");
        }
        assertEquals(0, systemReg.lastModified());
        try (WineRegistryEditor editor = new WineRegistryEditor(systemReg)) {
            editor.setStringValue("Software\\Wine", "Version", "winxp");
        }
        // The new value replaces the old one instead of being added next to it.
        assertTrue(read(systemReg).contains("\"Version\"=\"winxp\"\n"));
        assertFalse(read(systemReg).contains("win7"));
    }
}

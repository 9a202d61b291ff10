/*
 * Robolectric checks of PangyaSetup on a fresh first-run install. ensure provisions the PangYa
 * container, its registry, the controls profile and the desktop shortcut, and a repeated call
 * reports no change. Other tests cover a deleted container, registry merging, an edited controls
 * profile, presets against advanced settings, and replacing the Wine DLLs. The rootfs installer's
 * progress reports and its failure path are checked as well.
 */
package com.caltania.pangya;

import static com.caltania.pangya.PangyaTestApp.ensure;
import static com.caltania.pangya.PangyaTestApp.read;
import static com.caltania.pangya.PangyaTestApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.EnvVars;
import com.caltania.core.FileUtils;
import com.caltania.inputcontrols.InputControlsManager;
import com.caltania.xenvironment.RootFS;
import com.caltania.xenvironment.RootFSInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PangyaSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fixed folder shared by every test; installFirstRun fills it again before each one.
     */
    private final File clientDir = PangyaSetup.getClientDir();

    @Before
    public void firstRun() throws Exception {
        PangyaTestApp.installFirstRun(app);
    }

    private Container container(int id) {
        // A new manager reads the saved state each time, so only what was saved is seen.
        return new ContainerManager(app).getContainerById(id);
    }

    @Test
    public void ensureProvisionsTheContainerThenChangesNothing() throws Exception {
        PangyaSetup.Result first = ensure(app);
        // The first container made on a fresh install gets id 1.
        assertTrue(first.changed);
        assertEquals(1, first.containerId);
        Container container = container(1);
        assertEquals("PangYa", container.getName());
        assertEquals("800x600", container.getScreenSize());
        assertEquals("vortek,virgl", container.getGraphicsDriver());
        assertEquals("dxvk", container.getDXWrapper());
        assertEquals("PERFORMANCE", container.getBox64Preset());
        assertEquals(PangyaContainerSpec.ENV_VARS, container.getEnvVars());
        // With no preset ever chosen, the active profile reads as auto.
        assertEquals("auto", PangyaSetup.getActiveProfileId(container));
        String userReg = read(new File(container.getRootDir(), ".wine/user.reg"));
        assertTrue(userReg.contains("[Control Panel\\\\Desktop] "));
        assertTrue(userReg.contains("\"LogPixels\"=dword:00000060"));
        assertTrue(userReg.contains("\"MouseWarpOverride\"=\"disable\""));
        assertTrue(userReg.contains("\"MS Shell Dlg\"=\"Tahoma\""));
        // The bundled controls profile is installed as controls-5.icp in the app's profile folder.
        assertTrue(new File(InputControlsManager.getProfilesDir(app), "controls-5.icp").isFile());
        // The shortcut holds exactly the bundled content and lives in the container user's Desktop
        // folder.
        assertEquals(PangyaContainerSpec.desktopFileContent(), read(new File(first.shortcutPath)));
        assertEquals(new File(container.getUserDir(), "Desktop/PangYa.desktop").getPath(), first.shortcutPath);

        PangyaSetup.Result second = ensure(app);
        // With everything already in place, a second call changes nothing and keeps the same
        // container.
        assertFalse(second.changed);
        assertEquals(1, second.containerId);
    }

    @Test
    public void ensureReplacesADeletedContainerAndDropsHalfMadeOnes() throws Exception {
        ensure(app);
        File homeDir = new File(RootFS.find(app).getRootDir(), "home");
        assertTrue(FileUtils.delete(container(1).getRootDir()));
        // A home folder holding only .wine counts as half made and is removed on the next run.
        File halfMade = new File(homeDir, "xuser-7/.wine");
        assertTrue(halfMade.mkdirs());

        PangyaSetup.Result result = ensure(app);
        // The replacement's id is not fixed, so it is looked up from the result.
        assertTrue(result.changed);
        assertFalse(halfMade.getParentFile().exists());
        assertEquals("PangYa", container(result.containerId).getName());
        assertTrue(new File(result.shortcutPath).isFile());
    }

    @Test
    public void gameRegistryFilesAreMergedOnceUntilEdited() throws Exception {
        File clientReg = new File(clientDir, "Client-JP.reg");
        String client = "Windows Registry Editor Version 5.00\r\n\r\n[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ntreev\\PangYa]\r\n\"Language\"=\"%s\"\r\n";
        // regedit writes UTF-16 with a byte-order mark.
        byte[] bom = {(byte) 0xFF, (byte) 0xFE};
        // The BOM is written before the UTF-16LE bytes to match what regedit produces.
        Files.write(clientReg.toPath(), concat(bom, String.format(client, "pt").getBytes(StandardCharsets.UTF_16LE)));
        // A plain-text file without the header line is merged as well.
        write(new File(clientDir, "caltania/opcoes-android.reg"), "[HKEY_CURRENT_USER\\Software\\PangYa]\n\"Fullscreen\"=dword:1\n");

        PangyaSetup.Result first = ensure(app);
        File wineDir = new File(container(first.containerId).getRootDir(), ".wine");
        // The machine key goes to system.reg and the user key to user.reg; dword:1 is written
        // padded as 00000001.
        assertTrue(read(new File(wineDir, "system.reg")).contains("[Software\\\\Wow6432Node\\\\ntreev\\\\PangYa] "));
        assertTrue(read(new File(wineDir, "system.reg")).contains("\"Language\"=\"pt\""));
        assertTrue(read(new File(wineDir, "user.reg")).contains("\"Fullscreen\"=dword:00000001"));
        // Unchanged source files are not merged again.
        assertFalse(ensure(app).changed);

        // Once the file content changes it is merged again, and the new value replaces the old
        // one.
        Files.write(clientReg.toPath(), concat(bom, String.format(client, "en").getBytes(StandardCharsets.UTF_16LE)));
        assertTrue(ensure(app).changed);
        String systemReg = read(new File(wineDir, "system.reg"));
        assertTrue(systemReg.contains("\"Language\"=\"en\""));
        assertFalse(systemReg.contains("\"Language\"=\"pt\""));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Test
    public void anEditedControlsProfileIsKept() throws Exception {
        ensure(app);
        File profile = new File(InputControlsManager.getProfilesDir(app), "controls-5.icp");
        String edited = "{\"id\": 5, \"name\": \"PangYa\", \"elements\": [{\"type\": \"BUTTON\"}]}";
        write(profile, edited);
        // The edited profile differs from the bundled one beyond whitespace, so ensure keeps it
        // and reports no change.
        assertFalse(ensure(app).changed);
        assertEquals(edited, read(profile));
    }

    @Test
    public void profilesAndAdvancedSettingsAreSavedOnTheContainer() throws Exception {
        ensure(app);
        // The id is trimmed and lower-cased, and the preset's values, such as 1280x720, are saved
        // on the container.
        assertEquals("quality", PangyaSetup.applyProfile(app, container(1), " Quality"));
        Container quality = container(1);
        assertEquals("quality", PangyaSetup.getActiveProfileId(quality));
        assertEquals("1280x720", quality.getScreenSize());

        PangyaSetup.applyAdvanced(app, quality, new PangyaBridgeServer.AdvancedConfig(
                "640x480", "Turnip,Virgl", " WINED3D", "FASTEST", false, 2));
        Container custom = container(1);
        // Saving advanced settings always switches the active profile to custom.
        assertEquals("custom", PangyaSetup.getActiveProfileId(custom));
        PangyaBridgeServer.AdvancedConfig config = PangyaSetup.getAdvancedConfig(custom);
        assertEquals("800x600", config.screenSize);
        assertEquals("turnip,virgl", config.graphicsDriver);
        assertEquals("wined3d", config.dxwrapper);
        assertEquals("PERFORMANCE", config.box64Preset);
        assertFalse(config.wineEsync);
        assertEquals(2, config.hudMode);
        EnvVars envVars = new EnvVars(custom.getEnvVars());
        assertEquals("fps,frametimes", envVars.get("DXVK_HUD"));
        assertEquals("0", envVars.get("WINEESYNC"));

        // A preset drops the custom HUD and esync choices again.
        PangyaSetup.applyProfile(app, custom, "compatibility");
        PangyaBridgeServer.AdvancedConfig compatibility = PangyaSetup.getAdvancedConfig(container(1));
        // The compatibility driver is used, esync is back on, the HUD mode is 0, and DXVK_HUD is
        // gone from the env vars.
        assertEquals("vortek,gladio", compatibility.graphicsDriver);
        assertTrue(compatibility.wineEsync);
        assertEquals(0, compatibility.hudMode);
        assertNull(new EnvVars(container(1).getEnvVars()).get("DXVK_HUD"));
    }

    @Test
    public void wineDllsAreReplacedKeepingTheFirstOriginals() throws Exception {
        File wineDir = PangyaWineDlls.wineDllDir(RootFS.find(app).getRootDir());
        // Read before the first replacement, so it can be compared with the backup later.
        String wineUser32 = read(new File(wineDir, "user32.dll"));
        // True when something was replaced; afterwards every DLL matches its copy under caltania/,
        // and a second call returns false.
        assertTrue(PangyaSetup.ensureWineDlls(app));
        for (String name : PangyaWineDlls.DLL_NAMES) {
            assertEquals(read(new File(clientDir, "caltania/" + name)), read(new File(wineDir, name)));
        }
        assertFalse(PangyaSetup.ensureWineDlls(app));

        write(new File(clientDir, "caltania/user32.dll"), "newer patched user32");
        assertTrue(PangyaSetup.ensureWineDlls(app));
        assertEquals("newer patched user32", read(new File(wineDir, "user32.dll")));
        // The backup still holds the first Wine original, not the overlay that was replaced in
        // between.
        assertEquals(wineUser32, read(new File(wineDir, "user32.dll.orig")));

        // A missing overlay DLL stops the preparation with a SetupException that names the file.
        assertTrue(new File(clientDir, "caltania/kernel32.dll").delete());
        try {
            PangyaSetup.ensureWineDlls(app);
            fail("a missing overlay DLL must stop the preparation");
        } catch (PangyaSetup.SetupException e) {
            assertTrue(e.getMessage().contains("kernel32.dll"));
        }
    }

    @Test
    public void theInstallerReportsProgressAndAFailedInstallStaysInvalid() throws Exception {
        assertTrue(FileUtils.delete(RootFS.find(app).getRootDir()));
        List<Integer> progress = new ArrayList<>();
        // Progress starts at 0 and ends at 100, and the finished rootfs is valid and needs no
        // further install.
        assertTrue(RootFSInstaller.installBlocking(app, progress::add));
        assertEquals(Integer.valueOf(0), progress.get(0));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(RootFS.find(app).isValid());
        assertFalse(RootFSInstaller.isInstallNeeded(app));

        // A file where the rootfs folder goes: nothing can be extracted.
        File rootDir = RootFS.find(app).getRootDir();
        assertTrue(FileUtils.delete(rootDir));
        // A plain file at the rootfs path makes the install return false and leaves the rootfs
        // invalid.
        write(rootDir, "not a folder");
        assertFalse(RootFSInstaller.installBlocking(app, progress::add));
        assertFalse(RootFS.find(app).isValid());
        try {
            // ensure reports the refused rootfs as an ExecutionException whose cause is the
            // SetupException.
            ensure(app);
            fail("ensure must refuse a rootfs that is not installed");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof PangyaSetup.SetupException);
        }
    }
}

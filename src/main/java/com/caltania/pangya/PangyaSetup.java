/*
 * Provisions and tunes a Wine container for the PangYa client. ensure checks the rootfs, clears
 * half-built container dirs, and reuses the container id remembered in preferences or creates a
 * new container. It then merges the bundled registry files, installs the on-screen controls
 * profile and writes a desktop shortcut, reporting three progress steps along the way.
 * applyProfile and applyAdvanced rewrite the container's graphics, Box64, HUD and env settings and
 * tag it with a pangya_profile extra that getActiveProfileId reads back, while ensureWineDlls
 * copies overlay DLLs into the rootfs. The registry merge parses .reg text into per-hive
 * RegSection patches, reads Wine's system.reg or user.reg into WineSection and WineEntry objects,
 * patches them line by line and replaces the hive through a temp file, skipping unchanged bundles
 * via a SHA-256 stamp; all static synchronized methods lock the class, so setup, DLL copying and
 * profile changes never overlap.
 */
package com.caltania.pangya;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.AppUtils;
import com.caltania.core.EnvVars;
import com.caltania.core.FileUtils;
import com.caltania.core.GPUHelper;
import com.caltania.core.WineRegistryEditor;
import com.caltania.core.WineUtils;
import com.caltania.inputcontrols.ControlsProfile;
import com.caltania.inputcontrols.InputControlsManager;
import com.caltania.xenvironment.RootFS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Idempotent provisioning of the PangYa container.
 *
 * <p><b>Threading:</b> {@link #ensure} must always run off the main thread.
 */
public abstract class PangyaSetup {
    private static final String TAG = "PangyaSetup";

    /** Client folder inside the downloads directory, shared by the setup and the UI. */
    public static File getClientDir() {
        // A new File is built on every call, and the launcher path, the DLL overlay and the
        // registry files are all resolved from it, so they are looked up in the same folder.
        return new File(AppUtils.DIRECTORY_DOWNLOADS, "PangYa");
    }

    /** The launcher executable from the client folder. */
    public static File getLauncherExeFile() {
        return new File(getClientDir(), "launcher.exe");
    }

    /**
     * Replace the Wine DLLs in the rootfs with the overlay DLLs shipped in the
     * client folder. Fails when any overlay DLL is missing.
     *
     * @return {@code true} if a DLL was (re)written.
     */
    public static synchronized boolean ensureWineDlls(Context context) throws SetupException {
        // The checks run in a fixed order: missing overlay DLLs are reported before the rootfs is
        // looked up, so when both are absent the user sees the list of missing DLLs.
        File clientDir = getClientDir();

        List<String> missing = PangyaWineDlls.missing(clientDir);
        if (!missing.isEmpty()) {
            throw new SetupException(PangyaWineDlls.missingMessage(missing));
        }

        // An invalid rootfs stops the run before any copy, since the DLLs are written beneath
        // rootFS.getRootDir().
        RootFS rootFS = RootFS.find(context.getApplicationContext());
        if (!rootFS.isValid()) {
            throw new SetupException("Os arquivos do sistema ainda não foram instalados. Feche e abra o app de novo.");
        }

        try {
            // apply reports whether it wrote anything; an IOException is logged with its stack
            // trace and rethrown with a user-facing message that keeps the cause.
            boolean changed = PangyaWineDlls.apply(rootFS.getRootDir(), clientDir);
            Log.i(TAG, changed ? "Wine DLLs replaced from the overlay" : "Wine DLLs already up to date");
            return changed;
        } catch (IOException e) {
            Log.e(TAG, "Wine DLL copy failed", e);
            throw new SetupException("Não foi possível corrigir as DLLs do Wine. Confira se há espaço livre no aparelho e tente de novo.", e);
        }
    }

    /** Progress sink: step in [1, total], a user-facing status line. */
    public interface Listener {
        /**
         * ensure always reports total as 3 and calls steps 1, 2 and 3 in order from its worker
         * thread, so an implementation that touches views has to post to the main thread itself.
         */
        void onProgress(int step, int total, String status);
    }

    /** Outcome of setup, handed back to the launch flow. */
    public static final class Result {
        /** ID of the ready-to-play container. */
        public final int containerId;
        /** Path of the generated container desktop shortcut. */
        public final String shortcutPath;
        /** Path of the launcher.exe the game runs. */
        public final File launcherExeFile;
        /** True when something was created or changed by this run. */
        public final boolean changed;

        /**
         * Package-private, so only this package builds results; ensure fills it with the same id
         * it saved to preferences.
         */
        Result(int containerId, String shortcutPath, File launcherExeFile, boolean changed) {
            this.containerId = containerId;
            this.shortcutPath = shortcutPath;
            this.launcherExeFile = launcherExeFile;
            this.changed = changed;
        }
    }

    /**
     * The message is user-facing Portuguese text; the two-argument form keeps the underlying
     * IOException or JSONException as the cause.
     */
    public static final class SetupException extends Exception {
        public SetupException(String message) {
            super(message);
        }

        public SetupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static void progress(Listener listener, int step, String status) {
        // A null listener is allowed and simply gets no updates; the total is fixed at 3 to match
        // the three steps ensure reports.
        if (listener != null) listener.onProgress(step, 3, status);
    }

    /**
     * Each step checks the current state and reports whether it changed anything, so a second call
     * on a ready container returns changed false. Being static synchronized, it also excludes
     * ensureWineDlls, applyProfile and applyAdvanced while it runs.
     */
    public static synchronized Result ensure(Context context, Listener listener) throws SetupException {
        // Running here is a caller bug, so it throws an unchecked exception rather than
        // SetupException; the work below does disk I/O and a synchronous preferences commit.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("PangyaSetup.ensure must not run on the main thread");
        }

        Context appContext = context.getApplicationContext();
        // Checked before any listener call, so a missing rootfs fails without reporting progress.
        if (!RootFS.find(appContext).isValid()) {
            throw new SetupException("Os arquivos do sistema ainda não foram instalados. Feche e abra o app de novo.");
        }

        boolean changed = false;
        progress(listener, 1, "Preparando o container do PangYa...");
        // Half-created container homes are removed before the ContainerManager is built, so the
        // manager is constructed after the cleanup.
        deleteIncompleteContainers(appContext);

        ContainerManager manager = new ContainerManager(appContext);
        // A remembered container is reused; otherwise a new one is created and counts as a change.
        Container container = findContainer(appContext, manager);
        if (container == null) {
            container = createContainer(appContext, manager);
            changed = true;
        }
        // Saved on every run, covering both a new container and one chosen by findContainer;
        // saveContainerId skips the write when the stored id already matches.
        saveContainerId(appContext, container.id);

        // Apply the game-required Wine registry entries.
        if (ensureGameRegistry(container, getClientDir())) changed = true;

        progress(listener, 2, "Instalando os controles de tela...");
        // This step does not depend on the container: the profile lives in the app's
        // input-controls directory.
        if (ensureControlsProfile(appContext)) changed = true;

        progress(listener, 3, "Criando o atalho do jogo...");
        // The shortcut goes in the container user's Desktop folder; writeIfChanged leaves an
        // identical file alone, so reruns do not mark the run as changed.
        File shortcut = new File(new File(container.getUserDir(), "Desktop"), "PangYa.desktop");
        try {
            if (PangyaContainerSpec.writeIfChanged(shortcut, PangyaContainerSpec.desktopFileContent())) {
                changed = true;
            }
        } catch (IOException e) {
            throw new SetupException("Não foi possível criar o atalho do jogo.", e);
        }

        Log.i(TAG, "container " + container.id + (changed ? " prepared" : " already prepared"));
        // launcherExeFile is recomputed from the client folder and is not checked for existence
        // here.
        return new Result(container.id, shortcut.getPath(), getLauncherExeFile(), changed);
    }

    /**
     * Builds an id-to-name map in the manager's listing order and lets pickContainerId choose,
     * starting from the id stored under pangya_container_id (0 when none was saved). A result of 0
     * or less returns null, which sends ensure down the create path.
     */
    private static Container findContainer(Context context, ContainerManager manager) {
        Map<Integer, String> containers = new LinkedHashMap<>();
        for (Container container : manager.getContainers()) {
            containers.put(container.id, container.getName());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int rememberedId = PangyaContainerSpec.pickContainerId(
                preferences.getInt("pangya_container_id", 0), containers);
        return rememberedId > 0 ? manager.getContainerById(rememberedId) : null;
    }

    private static void saveContainerId(Context context, int containerId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The id is compared first so an unchanged one causes no disk write; commit() blocks,
        // which is acceptable because ensure never runs on the main thread.
        if (preferences.getInt("pangya_container_id", 0) != containerId) {
            preferences.edit().putInt("pangya_container_id", containerId).commit();
        }
    }

    /** Clear container home dirs left behind by an interrupted setup. */
    private static void deleteIncompleteContainers(Context context) {
        // Incomplete container dirs are searched under the rootfs home directory; a failed delete
        // is only logged, so leftovers never stop setup.
        File homeDir = new File(RootFS.find(context).getRootDir(), "home");
        for (File dir : ContainerManager.findIncompleteContainerDirs(homeDir)) {
            boolean deleted = FileUtils.delete(dir);
            Log.w(TAG, (deleted ? "deleted" : "could not delete") + " incomplete container dir " + dir.getName());
        }
    }

    /** True when the device's GPU is an Adreno. */
    public static boolean isAdrenoDevice(Context context) {
        // Any positive model id counts as Adreno, zero or below does not; the answer feeds
        // resolve, so auto can pick a different profile per GPU.
        return GPUHelper.getAdrenoModelId(context) > 0;
    }

    /** Profile id stored on the container, or {@code auto} without a container. */
    public static String getActiveProfileId(Container container) {
        // Without a container the UI shows auto; otherwise the stored extra, which may be absent,
        // goes through normalizeId.
        if (container == null) {
            return "auto";
        }
        String saved = container.getExtra("pangya_profile");
        return PangyaContainerProfiles.normalizeId(saved);
    }

    /**
     * Apply an automatic Wine/DXVK/Box64/renderer profile.
     *
     * @return the effective profile id that was applied, for UI feedback.
     */
    public static synchronized String applyProfile(Context context, Container container, String requestedId) {
        // A null container is tolerated and reported as auto without touching disk.
        if (container == null) return "auto";

        // resolve turns the requested id plus the GPU check into a concrete profile; its id, not
        // requestedId, is stored and returned, so the UI shows the profile actually chosen.
        PangyaContainerProfiles.Profile profile = PangyaContainerProfiles.resolve(
                requestedId, isAdrenoDevice(context));

        container.setScreenSize(profile.screenSize);
        container.setGraphicsDriver(profile.graphicsDriver);
        container.setDXWrapper(profile.dxwrapper);
        container.setBox64Preset(profile.box64Preset);
        // The HUD mode is reset to 0 and the env vars to PangyaContainerSpec.ENV_VARS, so
        // switching to a preset discards any HUD or esync choice made through applyAdvanced.
        container.setHUDMode((byte) 0);
        container.setEnvVars(PangyaContainerSpec.ENV_VARS);
        // This extra is what getActiveProfileId reads back.
        container.putExtra("pangya_profile", profile.id);
        container.saveData();

        Log.i(TAG, "applied profile " + profile.id
                + " (driver=" + profile.graphicsDriver
                + ", dx=" + profile.dxwrapper
                + ", res=" + profile.screenSize + ")");
        return profile.id;
    }

    public static PangyaBridgeServer.AdvancedConfig getAdvancedConfig(Container container) {
        // Defaults used when there is no container; they match the fallbacks applyAdvanced passes
        // to pickAllowed, with esync on and HUD mode 0.
        if (container == null) {
            return new PangyaBridgeServer.AdvancedConfig("800x600",
                    "vortek,virgl",
                    "dxvk",
                    "PERFORMANCE",
                    true,
                    0);
        }
        // Esync reads as enabled unless WINEESYNC is exactly the string 0.
        EnvVars vars = new EnvVars(container.getEnvVars());
        return new PangyaBridgeServer.AdvancedConfig(
                container.getScreenSize(),
                container.getGraphicsDriver(),
                container.getDXWrapper(),
                container.getBox64Preset(),
                !"0".equals(vars.get("WINEESYNC")),
                container.getHUDMode());
    }

    /** Save curated advanced choices as the custom profile. */
    public static synchronized String applyAdvanced(Context context, Container container,
                                                    PangyaBridgeServer.AdvancedConfig config) {
        // Nothing is saved when either argument is null, but custom is still returned.
        if (container == null || config == null) return "custom";

        // Each field is passed to pickAllowed together with its allowed list and a default; the
        // defaults are the same ones getAdvancedConfig reports without a container.
        String screenSize = PangyaContainerProfiles.pickAllowed(config.screenSize,
                PangyaContainerProfiles.ALLOWED_SCREEN_SIZES,
                "800x600");
        String graphicsDriver = PangyaContainerProfiles.pickAllowed(config.graphicsDriver,
                PangyaContainerProfiles.ALLOWED_DRIVERS,
                "vortek,virgl");
        String dxwrapper = PangyaContainerProfiles.pickAllowed(config.dxwrapper,
                PangyaContainerProfiles.ALLOWED_DXWRAPPERS,
                "dxvk");
        String box64Preset = PangyaContainerProfiles.pickAllowed(config.box64Preset,
                PangyaContainerProfiles.ALLOWED_BOX64_PRESETS,
                "PERFORMANCE");
        // Only a normalized mode of 1 or 2 adds a DXVK_HUD variable below; any other result adds
        // none.
        int hudMode = PangyaContainerProfiles.normalizeHudMode(config.hudMode);

        // The env string is rebuilt from a fixed base each time, not from the container's current
        // vars, and then combined through withEnvVars with the WINEESYNC choice and a
        // BOX64_NODYNAREC entry.
        String envVars = PangyaContainerSpec.withEnvVars("ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=512MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform",
                config.wineEsync ? "WINEESYNC=1" : "WINEESYNC=0", "BOX64_NODYNAREC=0xf32000-0x18a6000");
        // Example: hudMode 2 appends DXVK_HUD=fps,frametimes, while hudMode 0 leaves DXVK_HUD out
        // entirely.
        if (hudMode == 1) {
            envVars = PangyaContainerSpec.withEnvVars(envVars, "DXVK_HUD=fps");
        } else if (hudMode == 2) {
            envVars = PangyaContainerSpec.withEnvVars(envVars, "DXVK_HUD=fps,frametimes");
        }

        container.setScreenSize(screenSize);
        container.setGraphicsDriver(graphicsDriver);
        container.setDXWrapper(dxwrapper);
        container.setBox64Preset(box64Preset);
        // The HUD choice is stored both as the container field and as the DXVK_HUD env var built
        // above.
        container.setHUDMode((byte) hudMode);
        container.setEnvVars(envVars);
        // Marking the container custom makes getActiveProfileId report custom until applyProfile
        // picks a preset again.
        container.putExtra("pangya_profile", "custom");
        container.saveData();

        Log.i(TAG, "applied custom advanced config"
                + " (screen=" + screenSize
                + ", driver=" + graphicsDriver
                + ", dx=" + dxwrapper
                + ", box64=" + box64Preset
                + ", esync=" + config.wineEsync
                + ", hud=" + hudMode + ")");
        return "custom";
    }

    /**
     * New containers start from PangyaContainerSpec.containerValues. The auto profile for this GPU
     * then overwrites the driver, DX wrapper, screen size and Box64 preset, and drives is set to
     * Container.DEFAULT_DRIVES; later puts win over the spec's keys.
     */
    private static Container createContainer(Context context, ContainerManager manager) throws SetupException {
        Container container;
        try {
            PangyaContainerProfiles.Profile defaultProfile = PangyaContainerProfiles.resolve(
                    "auto", isAdrenoDevice(context));
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Object> entry : PangyaContainerSpec.containerValues().entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            data.put("graphicsDriver", defaultProfile.graphicsDriver);
            data.put("dxwrapper", defaultProfile.dxwrapper);
            data.put("screenSize", defaultProfile.screenSize);
            data.put("box64Preset", defaultProfile.box64Preset);
            data.put("drives", Container.DEFAULT_DRIVES);
            container = manager.createContainer(data);
        } catch (JSONException e) {
            throw new SetupException("Não foi possível criar o container do PangYa.", e);
        }
        // A null container becomes a SetupException that asks the user to check free space.
        if (container == null) {
            throw new SetupException("Não foi possível criar o container do PangYa. Confira se há espaço livre no aparelho.");
        }
        // The profile extra is set on the created container and saved, so getActiveProfileId
        // reports auto from the start.
        container.putExtra("pangya_profile",
                "auto");
        container.saveData();
        // Registry defaults are written only here, so a container found by findContainer never
        // gets them rewritten.
        writeNewContainerRegistryKeys(container);
        return container;
    }

    /** Registry defaults written once into a freshly created container. */
    private static void writeNewContainerRegistryKeys(Container container) {
        // Edits the HKCU hive at .wine/user.reg under the container root through
        // WineRegistryEditor, not the line merger used for the bundled .reg files; the editor is
        // closed at the end of the block. LogPixels 96 is the standard 100 percent DPI.
        File userRegFile = new File(container.getRootDir(), ".wine/user.reg");
        try (WineRegistryEditor registryEditor = new WineRegistryEditor(userRegFile)) {
            WineUtils.setSystemFont(registryEditor, "Tahoma");
            registryEditor.setDwordValue("Control Panel\\Desktop", "LogPixels", 96);
            registryEditor.setStringValue("Software\\Wine\\DirectInput", "MouseWarpOverride", "disable");
            registryEditor.setStringValue("Software\\Wine\\Direct3D", "shader_backend", "glsl");
            registryEditor.setStringValue("Software\\Wine\\Direct3D", "UseGLSL", "enabled");
        }
    }

    /**
     * Returns true only when the profile file was written. An existing controls-5.icp is updated
     * from the bundled asset only if it loads as the profile named PangYa and
     * controlsProfileUpdate answers REPLACE; read errors during that check are logged and count as
     * no change. A missing file is installed from assets and must exist afterwards.
     */
    private static boolean ensureControlsProfile(Context context) throws SetupException {
        File profilesDir = InputControlsManager.getProfilesDir(context);
        File profileFile = new File(profilesDir, "controls-5.icp");
        String assetPath = "inputcontrols/profiles/controls-5.icp";

        if (profileFile.isFile()) {
            // Replace the installed PangYa profile with the bundled asset unless
            // the user edited it.
            ControlsProfile installed = InputControlsManager.loadProfile(context, profileFile);
            // A file of that name that belongs to another profile, or that fails to load, is never
            // overwritten.
            if (installed == null || !"PangYa".equals(installed.getName())) {
                Log.w(TAG, profileFile.getName() + " exists but is not the PangYa profile; kept as is");
                return false;
            }
            try {
                String onDisk = new String(Files.readAllBytes(profileFile.toPath()), StandardCharsets.UTF_8);
                String bundled = readAsset(context, assetPath);
                PangyaContainerSpec.ProfileUpdate update = PangyaContainerSpec.controlsProfileUpdate(onDisk, bundled);
                // Any answer other than REPLACE keeps the file; only KEEP_EDITED is logged, and
                // other outcomes return quietly.
                if (update != PangyaContainerSpec.ProfileUpdate.REPLACE) {
                    if (update == PangyaContainerSpec.ProfileUpdate.KEEP_EDITED) {
                        Log.i(TAG, "Controls profile edited by the user; kept");
                    }
                    return false;
                }
                // The result of writeIfChanged is ignored here, because REPLACE already counts as
                // a change.
                PangyaContainerSpec.writeIfChanged(profileFile, bundled);
                Log.i(TAG, "Controls profile updated to the bundled version");
                return true;
            } catch (IOException e) {
                Log.w(TAG, "Controls profile update skipped", e);
                return false;
            }
        }

        // On a fresh install the whole inputcontrols/profiles asset folder is copied, bringing the
        // other bundled profiles too; when profiles already exist, only this one file is added
        // next to them.
        if (FileUtils.isEmpty(profilesDir)) {
            FileUtils.copy(context, "inputcontrols/profiles", profilesDir);
        } else {
            FileUtils.copy(context, assetPath, profileFile);
        }
        // The copy calls report no failure here, so the file's presence is the success check.
        if (!profileFile.isFile()) {
            throw new SetupException("Não foi possível instalar os controles de tela.");
        }
        return true;
    }

    private static String readAsset(Context context, String assetPath) throws IOException {
        // Reads the whole asset in 8 KiB chunks and decodes it as UTF-8, the same way the on-disk
        // copy is decoded, so the two strings compare like for like.
        try (InputStream stream = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Applies the bundled registry files into the container's Wine registry.
     *
     * @return true if the hives changed.
     */
    private static boolean ensureGameRegistry(Container container, File clientDir) throws SetupException {
        try {
            // The hives live in the .wine directory under the container root; any IOException from
            // reading or writing them becomes a SetupException.
            File wineDir = new File(container.getRootDir(), ".wine");
            if (applyRegistryFiles(wineDir, clientDir)) {
                Log.i(TAG, "Game registry entries applied to container " + container.id);
                return true;
            }
            return false;
        } catch (IOException e) {
            throw new SetupException("Não foi possível aplicar o registro do jogo.", e);
        }
    }

    /**
     * Stamp-gated merge of the bundled registry files into the container's hives
     * (shared by the provisioning path and {@code PangyaBridgeServer}).
     */
    static boolean applyRegistryFiles(File wineDir, File clientDir) throws IOException {
        // Null directories mean nothing to merge and report no change. Files are collected in a
        // fixed order, Client-JP.reg first and then the options file. That order feeds the stamp
        // hash, and when a value appears in both files the options file's data wins the merge.
        if (wineDir == null || clientDir == null) return false;
        List<File> regFiles = new ArrayList<>();

        File clientReg = new File(clientDir, "Client-JP.reg");
        if (clientReg.isFile()) {
            regFiles.add(clientReg);
        }

        // Android-only options: taken from the overlay, falling back to the client folder.
        File optionsReg = new File(PangyaWineDlls.overlayDir(clientDir), "opcoes-android.reg");
        // With no overlay copy, the client-folder copy is used; if neither exists, optionsReg
        // points at a missing file and the isFile checks below skip it.
        if (!optionsReg.isFile()) {
            optionsReg = new File(clientDir, "opcoes-android.reg");
        }
        if (optionsReg.isFile()) {
            regFiles.add(optionsReg);
        }

        // With neither file present, the hives and the stamp are left untouched.
        if (regFiles.isEmpty()) return false;

        // The options file is merged on every run, independent of the stamp.
        boolean changed = false;
        // This pass runs before the stamp check, so the options values are reasserted on every
        // call; it counts as a change only when a hive was actually rewritten.
        if (optionsReg.isFile()) {
            Map<String, RegSection> androidHklm = new LinkedHashMap<>();
            Map<String, RegSection> androidHkcu = new LinkedHashMap<>();
            // HKLM patches go to system.reg and HKCU patches to user.reg; an empty map skips that
            // file, so no hive is created just to hold nothing.
            parseWindowsReg(decodeRegBytes(Files.readAllBytes(optionsReg.toPath())), androidHklm, androidHkcu);
            if (!androidHklm.isEmpty() && mergeIntoWineRegFile(new File(wineDir, "system.reg"), androidHklm, true)) {
                changed = true;
            }
            if (!androidHkcu.isEmpty() && mergeIntoWineRegFile(new File(wineDir, "user.reg"), androidHkcu, false)) {
                changed = true;
            }
        }

        // Content-addressed gate: applied once, re-applied when any bundled reg changes.
        List<byte[]> rawContents = new ArrayList<>(regFiles.size());
        // computeRegStamp also fills rawContents, so each file is read once and the parse below
        // uses exactly the bytes that were hashed.
        String stamp = computeRegStamp(regFiles, rawContents);
        File stampFile = new File(wineDir, ".pangya-reg-stamp");
        // The stored stamp is trimmed before comparing; an equal stamp returns early but keeps any
        // change from the options pass.
        if (stampFile.isFile()) {
            String existing = new String(Files.readAllBytes(stampFile.toPath()), StandardCharsets.UTF_8).trim();
            if (stamp.equals(existing)) return changed;
        }

        // Both files are parsed into shared maps, so a key present in both becomes one section.
        // The options file is merged a second time here, with its values overriding Client-JP.reg.
        Map<String, RegSection> hklm = new LinkedHashMap<>();
        Map<String, RegSection> hkcu = new LinkedHashMap<>();
        for (byte[] raw : rawContents) {
            parseWindowsReg(decodeRegBytes(raw), hklm, hkcu);
        }

        if (!hklm.isEmpty() && mergeIntoWineRegFile(new File(wineDir, "system.reg"), hklm, true)) {
            changed = true;
        }
        if (!hkcu.isEmpty() && mergeIntoWineRegFile(new File(wineDir, "user.reg"), hkcu, false)) {
            changed = true;
        }

        // The stamp is written last, after both hives merged; if a merge throws, the old stamp
        // stays and the next run retries.
        if (PangyaContainerSpec.writeIfChanged(stampFile, stamp)) changed = true;
        return changed;
    }

    // ---- bundled .reg -> Wine hive merge (line-based) ----

    /** Lower-cased hex SHA-256 over name+content for every file (apply gate). */
    private static String computeRegStamp(List<File> files, List<byte[]> contentsOut) throws IOException {
        // Each file contributes its name, a zero byte, its content and another zero byte, so
        // renaming or editing either file changes the stamp. Each digest byte becomes two
        // lowercase hex digits via b & 0xff (byte -1 gives ff), for 64 characters in all.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (File f : files) {
                byte[] bytes = Files.readAllBytes(f.toPath());
                contentsOut.add(bytes);
                md.update(f.getName().getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0);
                md.update(bytes);
                md.update((byte) 0);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this path is treated as
            // unreachable.
            throw new IllegalStateException(e);
        }
    }

    static String decodeRegBytes(byte[] raw) {
        // The charset is chosen from a byte-order mark, which is dropped: FF FE means UTF-16LE
        // (the form regedit exports), FE FF means UTF-16BE, EF BB BF means UTF-8. Bytes without
        // any of these marks are read as UTF-8. Example: FF FE 5B 00 decodes to [.
        if (raw.length >= 2 && (raw[0] & 0xff) == 0xFF && (raw[1] & 0xff) == 0xFE) {
            return new String(raw, 2, raw.length - 2, StandardCharsets.UTF_16LE);
        }
        if (raw.length >= 2 && (raw[0] & 0xff) == 0xFE && (raw[1] & 0xff) == 0xFF) {
            return new String(raw, 2, raw.length - 2, StandardCharsets.UTF_16BE);
        }
        // UTF-8, with or without BOM.
        if (raw.length >= 3 && (raw[0] & 0xff) == 0xEF && (raw[1] & 0xff) == 0xBB && (raw[2] & 0xff) == 0xBF) {
            return new String(raw, 3, raw.length - 3, StandardCharsets.UTF_8);
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    /** Parses a Windows-registry .reg into section patches routed by hive. */
    private static void parseWindowsReg(String text, Map<String, RegSection> hklm, Map<String, RegSection> hkcu) {
        // All three line-ending styles become \n; the -1 limit keeps trailing empty strings, so
        // the continuation lookahead sees every line.
        String[] rawLines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        // Join values with backslash line continuation, logically (.reg grammar).
        List<String> lines = new ArrayList<>(rawLines.length);
        // A trailing backslash joins the next line, dropping the backslash and repeating while
        // lines keep continuing; headers and ; comments are never joined. Example: hex:01,02,\
        // followed by   03 becomes hex:01,02,03.
        for (int i = 0; i < rawLines.length; i++) {
            String line = rawLines[i].trim();
            while (line.endsWith("\\") && !line.startsWith("[") && !line.startsWith(";")
                    && !line.endsWith("\"") && i + 1 < rawLines.length) {
                line = line.substring(0, line.lastIndexOf('\\')) + rawLines[++i].trim();
                line = line.trim();
            }
            lines.add(line);
        }

        RegSection current = null;
        for (String line : lines) {
            // Blank lines and ; comments are skipped; value lines before the first accepted header
            // are ignored because current is null.
            if (line.isEmpty() || line.startsWith(";")) continue;

            if (line.startsWith("[") && line.endsWith("]")) {
                String header = line.substring(1, line.length() - 1).trim();
                // A [-KEY] deletion header is not applied to the hive; it only stops the following
                // values from attaching to the previous section.
                if (header.startsWith("-")) {
                    current = null;
                    continue;
                }
                Map<String, RegSection> target = null;
                String subKey = null;
                String upper = header.toUpperCase(Locale.ROOT);
                // Long and short hive names are matched case-insensitively. Any other root, such
                // as HKEY_CLASSES_ROOT, or a bare hive name with no subkey, drops that section's
                // values.
                if (upper.startsWith("HKEY_LOCAL_MACHINE\\")) {
                    target = hklm;
                    subKey = header.substring("HKEY_LOCAL_MACHINE\\".length());
                } else if (upper.startsWith("HKLM\\")) {
                    target = hklm;
                    subKey = header.substring("HKLM\\".length());
                } else if (upper.startsWith("HKEY_CURRENT_USER\\")) {
                    target = hkcu;
                    subKey = header.substring("HKEY_CURRENT_USER\\".length());
                } else if (upper.startsWith("HKCU\\")) {
                    target = hkcu;
                    subKey = header.substring("HKCU\\".length());
                }
                if (target == null || subKey == null || subKey.isEmpty()) {
                    current = null;
                    continue;
                }
                // Sections are keyed by lower-cased subkey, so [HKLM\Software\X] and
                // [HKEY_LOCAL_MACHINE\software\x] share one RegSection, which keeps the first
                // spelling seen as displayKey.
                subKey = normalizeSubKeyCase(subKey);
                String keyLower = subKey.toLowerCase(Locale.ROOT);
                current = target.get(keyLower);
                if (current == null) {
                    current = new RegSection(keyLower, subKey);
                    target.put(keyLower, current);
                }
            } else if (current != null) {
                RegValue value = parseRegValueLine(line);
                if (value != null) {
                    // A later value with the same lower-cased name replaces an earlier one,
                    // whether in the same file or a later one; unparseable lines are dropped.
                    current.values.put(value.nameLower, value);
                }
            }
        }
    }

    /** Spells the Wow6432Node prefix of a subkey in its canonical case. */
    private static String normalizeSubKeyCase(String subKey) {
        // Example: software\WOW6432NODE\Foo becomes Software\Wow6432Node\Foo; the rest of the path
        // keeps its case, and any other key is returned unchanged.
        String lower = subKey.toLowerCase(Locale.ROOT);
        if (lower.startsWith("software\\wow6432node\\")) {
            return "Software\\Wow6432Node\\"
                    + subKey.substring("software\\wow6432node\\".length());
        }
        if (lower.equals("software\\wow6432node")) {
            return "Software\\Wow6432Node";
        }
        return subKey;
    }

    /** @return null for unrepresentable lines (safe to skip). */
    private static RegValue parseRegValueLine(String line) {
        // Produces two forms: the lookup key used to match hive entries, and the exact line Wine
        // writes. The key keeps its quotes, so a value named @ in quotes never collides with the
        // default value @.
        final String nameLower;
        final String namePrefixOut;
        int eq;
        if (line.startsWith("@")) {
            // For the default value, only whitespace may sit between @ and =.
            eq = line.indexOf('=', 1);
            if (eq < 0 || !line.substring(1, eq).trim().isEmpty()) return null;
            nameLower = "@";
            namePrefixOut = "@=";
        } else if (line.startsWith("\"")) {
            StringBuilder name = new StringBuilder();
            // The name is read with .reg escapes undone and re-escaped in Wine's style for the
            // output line; the lookup key is lower-cased because registry value names are
            // case-insensitive.
            int end = readQuotedString(line, 0, name);
            if (end < 0) return null;
            eq = line.indexOf('=', end + 1);
            if (eq < 0 || !line.substring(end + 1, eq).trim().isEmpty()) return null;
            nameLower = "\"" + name.toString().toLowerCase(Locale.ROOT) + "\"";
            namePrefixOut = "\"" + escapeWineReg(name.toString()) + "\"=";
        } else {
            return null;
        }

        String rhs = line.substring(eq + 1).trim();
        // A right-hand side of - marks a deletion, carried as a null formattedLine.
        if ("-".equals(rhs)) return new RegValue(nameLower, null);

        if (rhs.startsWith("\"")) {
            StringBuilder value = new StringBuilder();
            // String data is unescaped and then re-escaped; any text after the closing quote is
            // ignored.
            if (readQuotedString(rhs, 0, value) < 0) return null;
            return new RegValue(nameLower, namePrefixOut + "\"" + escapeWineReg(value.toString()) + "\"");
        }
        if (rhs.toLowerCase(Locale.ROOT).startsWith("dword:")) {
            String hex = rhs.substring(6).trim();
            try {
                // Parsed as long and narrowed to int, so dword:FFFFFFFF and dword:-1 both become
                // ffffffff; output is always eight lowercase digits, so dword:A gives
                // dword:0000000a. Non-hex text drops the line.
                long parsed = Long.parseLong(hex, 16);
                int value = (int) parsed; // accept both signed and unsigned spellings
                return new RegValue(nameLower, namePrefixOut + "dword:"
                        + String.format(Locale.ROOT, "%08x", value));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Any hex form, including typed ones such as hex(2) or hex(7), keeps its byte list as
        // written; continuation lines were already joined, so it lands on one line.
        if (rhs.toLowerCase(Locale.ROOT).startsWith("hex")) {
            // hex/hex(type): comma-separated byte list, kept verbatim
            return new RegValue(nameLower, namePrefixOut + rhs);
        }
        // other value types are unsupported
        return null;
    }

    /** Reads a quoted .reg string into out; returns the closing-quote index or -1. */
    private static int readQuotedString(String line, int start, StringBuilder out) {
        // start must be the index of the opening quote. Only \\ and \" are unescaped; any other
        // backslash is kept along with the next character. Example: for "a\"b"=1 it appends a"b
        // and returns 5, the closing quote.
        int i = start + 1;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '\"') return i;
            if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(i + 1);
                if (next == '\\' || next == '\"') {
                    out.append(next);
                    i += 2;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return -1;
    }

    private static String escapeWineReg(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescapeWineReg(String s) {
        // Undoes escapeWineReg on section names read from a Wine hive so they compare with the
        // plain subkeys parsed from .reg files; other backslash pairs stay as they are.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == '\\' || next == '\"') {
                    sb.append(next);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Atomically write-if-changed; targeted line patch that never touches #-lines. */
    private static boolean mergeIntoWineRegFile(File wineRegFile, Map<String, RegSection> patches, boolean systemHive) throws IOException {
        // Splits the hive into preamble lines and sections, patches the matching sections, appends
        // sections only the patch has, and rewrites the file only if something changed. Matching
        // uses the lower-cased unescaped name, so a Wine header [Software\\Foo] matches the .reg
        // key Software\Foo.
        boolean existed = wineRegFile.isFile();
        List<String> lines;
        if (existed) {
            String text = new String(Files.readAllBytes(wineRegFile.toPath()), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n").replace('\r', '\n');
            String[] raw = text.split("\n", -1);
            lines = new ArrayList<>(Arrays.asList(raw));
            // A file ending in a newline splits into a final empty string; dropping it keeps the
            // last section's blank count right, since the writer adds a newline after every line.
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                lines = lines.subList(0, lines.size() - 1);
            }
        } else {
            // Minimal header for a new hive.
            lines = new ArrayList<>(Arrays.asList(
                    "WINE REGISTRY Version 2",
                    systemHive ? ";; All keys relative to REGISTRY\\\\Machine"
                            : ";; All keys relative to REGISTRY\\\\User\\\\S-1-5-21-0-0-0-1000",
                    "",
                    "#arch=win64",
                    ""));
        }

        List<String> headerLines = new ArrayList<>();
        List<WineSection> result = new ArrayList<>();
        WineSection current = null;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            // A line counts as a header only when a ] follows the first character; the raw line,
            // including the timestamp Wine writes after ], is kept as headerLine.
            if (line.startsWith("[")) {
                int close = line.lastIndexOf(']');
                if (close > 0) {
                    String name = unescapeWineReg(line.substring(1, close));
                    current = new WineSection(line, name.toLowerCase(Locale.ROOT));
                    current.trailingBlanks = 0;
                    result.add(current);
                    continue;
                }
            }

            if (current == null) {
                // text before the first section is kept verbatim
                headerLines.add(line);
                continue;
            }

            // Blank lines are counted, not stored, and a content line resets the count, so only
            // the blanks after a section's last line are written back.
            if (line.isEmpty()) {
                current.trailingBlanks++;
                continue;
            }
            current.trailingBlanks = 0;

            // Lines starting with # or ; are written back directly after the header, before all
            // entries, whatever their original position.
            if (line.startsWith("#") || line.startsWith(";")) {
                current.metaLines.add(line); // e.g. the section's #time= line
                continue;
            }

            // value entry, with continuation lines attached verbatim
            List<String> entryLines = new ArrayList<>();
            entryLines.add(line);
            // An entry ending in a backslash pulls the following lines in verbatim, so a
            // multi-line hex value stays one WineEntry.
            while (line.endsWith("\\") && i + 1 < lines.size()) {
                line = lines.get(++i);
                entryLines.add(line);
            }
            // Entries whose name cannot be parsed get null and are never matched or replaced.
            String nameLower = parseWineEntryNameLower(entryLines.get(0));
            current.entries.add(new WineEntry(nameLower, entryLines));
        }

        // A hive that did not exist is always written, even when no patch section ends up in it.
        boolean modified = !existed;
        Set<String> applied = new HashSet<>();

        // Matching sections are patched in place; each matched key is recorded so it is not
        // appended again below.
        for (WineSection section : result) {
            RegSection patch = patches.get(section.keyLower);
            if (patch == null) continue;
            applied.add(patch.keyLower);
            if (applyPatchToSection(section, patch)) modified = true;
        }

        // Append patch-only sections: header stamped with Unix seconds and a
        // #time= line in Windows FILETIME units (100 ns since 1601).
        long nowUnix = System.currentTimeMillis() / 1000L;
        // Example: at Unix time 1 s, 1000 ms times 10000 plus 116444736000000000 gives
        // 116444736010000000 ticks.
        long nowFiletime = System.currentTimeMillis() * 10000L + 116444736000000000L;
        for (RegSection patch : patches.values()) {
            if (applied.contains(patch.keyLower)) continue;
            // A patch with only deletions, or no values at all, creates no section, since there is
            // nothing to delete from a key that is absent.
            boolean hasValues = false;
            for (RegValue value : patch.values.values()) {
                if (value.formattedLine != null) {
                    hasValues = true;
                    break;
                }
            }
            if (!hasValues) continue;

            // New headers use Wine's escaped key name followed by the Unix seconds, and the #time
            // value is written in hex.
            WineSection added = new WineSection(
                    "[" + escapeWineReg(patch.displayKey) + "] " + nowUnix, patch.keyLower);
            added.metaLines.add(String.format(Locale.ROOT, "#time=%x", nowFiletime));
            for (RegValue value : patch.values.values()) {
                if (value.formattedLine != null) {
                    added.entries.add(new WineEntry(value.nameLower, Arrays.asList(value.formattedLine)));
                }
            }
            // Ensures a blank line between the previous last section and the appended one, which
            // keeps its default trailingBlanks of 1.
            if (!result.isEmpty() && result.get(result.size() - 1).trailingBlanks == 0) {
                result.get(result.size() - 1).trailingBlanks = 1;
            }
            result.add(added);
            modified = true;
        }

        // Unchanged content returns without touching the file.
        if (!modified) return false;

        StringBuilder out = new StringBuilder();
        for (String line : headerLines) out.append(line).append('\n');
        for (int s = 0; s < result.size(); s++) {
            WineSection section = result.get(s);
            out.append(section.headerLine).append('\n');
            for (String line : section.metaLines) out.append(line).append('\n');
            for (WineEntry entry : section.entries) {
                for (String line : entry.lines) out.append(line).append('\n');
            }
            // Every section but the last is followed by at least one blank line; the last keeps
            // exactly the blanks it had.
            int blanks = (s < result.size() - 1) ? Math.max(1, section.trailingBlanks)
                    : section.trailingBlanks;
            for (int b = 0; b < blanks; b++) out.append('\n');
        }

        File parent = wineRegFile.getParentFile();
        // The parent directory is created if needed, so a container without a .wine folder still
        // gets its hive.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // The text goes to a sibling temp file first and is moved over the hive atomically, so the
        // hive is never half-written; the finally block removes the temp file if the write or the
        // move fails.
        File tmp = new File(parent, wineRegFile.getName() + ".pangya-tmp");
        try {
            Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), wineRegFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
        return true;
    }

    /** @return true if the section's entry list changed. */
    private static boolean applyPatchToSection(WineSection section, RegSection patch) {
        // Only the first entry for each name is indexed, so a patch replaces or removes only that
        // first duplicate. Replacements use set and additions go to the end, so neither moves an
        // indexed position.
        boolean changed = false;
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < section.entries.size(); i++) {
            String name = section.entries.get(i).nameLower;
            if (name != null && !index.containsKey(name)) index.put(name, i);
        }
        List<Integer> removeIndices = new ArrayList<>();

        // Values are applied in patch order; a new value is appended at the end of the section,
        // and deleting a name that is not present changes nothing.
        for (RegValue value : patch.values.values()) {
            Integer idx = index.get(value.nameLower);
            if (idx == null) {
                if (value.formattedLine != null) {
                    section.entries.add(new WineEntry(value.nameLower, Arrays.asList(value.formattedLine)));
                    changed = true;
                }
                continue;
            }
            // An entry already equal to the one-line patch is left as is, so reapplying the same
            // patch reports no change and causes no rewrite.
            WineEntry entry = section.entries.get(idx);
            if (value.formattedLine == null) {
                // value delete: removes the first entry with that name
                removeIndices.add(idx);
                changed = true;
            } else if (entry.lines.size() != 1 || !entry.lines.get(0).equals(value.formattedLine)) {
                // replace in place, collapsed to one line; only this entry's own lines change
                section.entries.set(idx, new WineEntry(value.nameLower, Arrays.asList(value.formattedLine)));
                changed = true;
            }
        }
        if (!removeIndices.isEmpty()) {
            // Removal runs from the highest index down, so earlier removals do not shift the
            // indices still waiting to be removed.
            removeIndices.sort((a, b) -> Integer.compare(b, a));
            for (int idx : removeIndices) section.entries.remove(idx);
        }
        return changed;
    }

    /** @return lower-cased "name", @, or null. */
    private static String parseWineEntryNameLower(String line) {
        // Produces the same keys as parseRegValueLine so hive entries and patch values compare: @
        // for the default value, or the lower-cased name in quotes when = directly follows the
        // closing quote.
        if (line.startsWith("@=")) return "@";
        if (line.startsWith("\"")) {
            StringBuilder name = new StringBuilder();
            int end = readQuotedString(line, 0, name);
            if (end > 0 && end + 1 < line.length() && line.charAt(end + 1) == '=') {
                return "\"" + name.toString().toLowerCase(Locale.ROOT) + "\"";
            }
        }
        return null; // unparseable; the entry keeps its lines and never matches a name
    }

    /** Mutable section in a Wine .reg file; entries keep their exact raw lines. */
    private static final class WineSection {
        /**
         * Raw header line, written back unchanged for sections read from the hive.
         */
        final String headerLine;
        /**
         * Lower-cased unescaped key name, used to find this section's patch.
         */
        final String keyLower;
        final List<String> metaLines = new ArrayList<>(); // #time, comments, etc.
        final List<WineEntry> entries = new ArrayList<>();
        /**
         * Blank lines written after the section; 1 for appended sections, recounted while an
         * existing hive is parsed.
         */
        int trailingBlanks = 1;

        WineSection(String headerLine, String keyLower) {
            this.headerLine = headerLine;
            this.keyLower = keyLower;
        }
    }

    private static final class WineEntry {
        /**
         * Null marks an entry that can never be matched.
         */
        final String nameLower;
        /**
         * Raw lines, more than one for a continued value; a replacement always collapses them to
         * one line.
         */
        final List<String> lines;

        WineEntry(String nameLower, List<String> lines) {
            this.nameLower = nameLower;
            this.lines = lines;
        }
    }

    /**
     * Patch for one registry key built from the .reg files, holding values to set or delete.
     */
    private static final class RegSection {
        /**
         * Map key in the hive maps, compared with WineSection.keyLower.
         */
        final String keyLower;
        /**
         * Subkey as first spelled in the .reg file with Wow6432Node case normalized; used when a
         * new section is written.
         */
        final String displayKey;
        /**
         * Keyed by lower-cased value name in first-seen order, so appended entries follow the .reg
         * file's order.
         */
        final Map<String, RegValue> values = new LinkedHashMap<>();

        RegSection(String keyLower, String displayKey) {
            this.keyLower = keyLower;
            this.displayKey = displayKey;
        }
    }

    private static final class RegValue {
        final String nameLower; // @ or "name", lower-cased
        /**
         * Complete Wine-format line, or null when the value is to be deleted.
         */
        final String formattedLine;

        RegValue(String nameLower, String formattedLine) {
            this.nameLower = nameLower;
            this.formattedLine = formattedLine;
        }
    }
}

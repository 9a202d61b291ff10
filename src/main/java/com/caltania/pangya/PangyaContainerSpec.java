package com.caltania.pangya;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Desired settings and shortcut content for the PangYa container.
 */
public abstract class PangyaContainerSpec {

    /** The canonical environment variables. */
    public static final String ENV_VARS = withEnvVars(
            "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact "
                    + "MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=512MB "
                    + "mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform",
            "WINEESYNC=1",
            "BOX64_NODYNAREC=0xf32000-0x18a6000");

    /**
     * SHA-256 fingerprints of older bundled controls profiles. An installed
     * profile matching one of these is unedited and can be replaced.
     */
    public static final List<String> OLD_CONTROLS_PROFILE_FINGERPRINTS =
            Collections.unmodifiableList(
                    Arrays.asList(
                            "7cb8a5474df0f1edf2a65184d074b65d56d9eb798b22f3c5936c82a3ea2385d4",
                            "03bdaac4b631fdf56b87da7ba9c50fb77381afb85e78b03b23a9b0f92de5780e"));

    /** Skips whitespace so a reformatting cannot make a file look edited. */
    public static String controlsProfileFingerprint(String content) {
        // Only space, tab, CR and LF are dropped: "a = 1\r\n" and "a=1\n" hash alike. Other
        // characters still count.
        StringBuilder stripped = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); i++) {
            char current = content.charAt(i);
            if (current != ' ' && current != '\t' && current != '\r' && current != '\n') {
                stripped.append(current);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(stripped.toString().getBytes(StandardCharsets.UTF_8));
            // 32 bytes give 64 lowercase hex digits, the stored fingerprint format. & 0xFF stops
            // negative bytes printing sign-extended.
            StringBuilder hex = new StringBuilder(64);
            for (int i = 0; i < digest.length; i++) {
                hex.append(String.format("%02x", digest[i] & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException unavailable) {
            // Every Java runtime ships the algorithm; this cannot happen.
            throw new IllegalStateException(unavailable);
        }
    }

    /** What to do with the installed profile during setup. */
    public enum ProfileUpdate {
        /** Already matches the bundled profile; writing would change nothing. */
        UP_TO_DATE,
        /** Unedited copy of an older bundle; safe to replace. */
        REPLACE,
        /** Differs from every known bundle; assume the player customised it. */
        KEEP_EDITED
    }

    /**
     * Decides how setup treats an installed GameControls.ini. Identical content
     * is a no-op rather than a rewrite, and only a file shown to be both
     * different from the current bundle and recognisable as an older one is ever
     * replaced.
     *
     * @param installed the file already on the device, in any line-ending style.
     * @param bundled the asset about to be installed.
     */
    public static ProfileUpdate controlsProfileUpdate(String installed, String bundled) {
        String installedFingerprint = controlsProfileFingerprint(installed);
        // Compared with the current bundle before the old list, so a match here is UP_TO_DATE even
        // if it is also an old fingerprint.
        if (installedFingerprint.equals(controlsProfileFingerprint(bundled))) {
            return ProfileUpdate.UP_TO_DATE;
        }
        // Anything not recognised is kept, so a player's edits are never overwritten.
        if (OLD_CONTROLS_PROFILE_FINGERPRINTS.contains(installedFingerprint)) {
            return ProfileUpdate.REPLACE;
        }
        return ProfileUpdate.KEEP_EDITED;
    }

    /**
     * Returns a new, mutable map on every call.
     */
    public static Map<String, Object> containerValues() {
        // Insertion order is kept, so callers see the keys in the order written here.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("name", "PangYa");
        values.put("screenSize", "800x600");
        values.put("envVars", ENV_VARS);
        values.put("cpuList", "0,1,2,3,4,5,6,7");
        values.put("cpuListWoW64", "0,1,2,3,4,5,6,7");
        values.put("graphicsDriver", "vortek,virgl");
        values.put("dxwrapper", "dxvk");
        values.put("audioDriver", "alsa");
        values.put(
                "wincomponents",
                "direct3d=0,directsound=0,directmusic=1,"
                        + "directshow=0,directplay=0,xaudio=1,"
                        + "vcrun2005=0,vcrun2010=1,wmdecoder=1");
        values.put("hudMode", 0);
        values.put("startupSelection", 1);
        values.put("box64Preset", "PERFORMANCE");
        return values;
    }


    /**
     * Replaces every entry of the current list whose key matches a canonical
     * entry, keeps all other entries in order, and appends the canonical entries
     * that were not present yet.
     */
    public static String withEnvVars(String current, String... canonical) {
        // Null or blank input gives no existing pairs. Runs of spaces split as one.
        String[] existing = current == null || current.trim().isEmpty()
                ? new String[0] : current.trim().split(" +");
        boolean[] written = new boolean[canonical.length];
        StringBuilder merged = new StringBuilder();
        for (String pair : existing) {
            String key = keyOf(pair);
            String next = pair;
            // withEnvVars("A=1 B=2", "B=3", "C=4") gives "A=1 B=3 C=4". Every existing pair with a
            // canonical key is replaced in place.
            for (int i = 0; i < canonical.length; i++) {
                if (keyOf(canonical[i]).equals(key)) {
                    next = canonical[i];
                    written[i] = true;
                }
            }
            append(merged, next);
        }
        for (int i = 0; i < canonical.length; i++) {
            if (!written[i]) {
                append(merged, canonical[i]);
            }
        }
        return merged.toString();
    }

    private static String keyOf(String pair) {
        int equals = pair.indexOf('=');
        // A token without '=' is its own key.
        return equals == -1 ? pair : pair.substring(0, equals);
    }

    private static void append(StringBuilder merged, String pair) {
        if (merged.length() > 0) merged.append(' ');
        merged.append(pair);
    }

    /**
     * Escapes a DOS path for the {@code Exec=} line: a literal backslash is
     * written as four and a literal space as two backslashes followed by the space.
     */
    public static String escapeExecPath(String dosPath) {
        // Backslashes are replaced first, so those added before spaces are not doubled again. D:\a
        // b becomes D:\\\\a\\ b.
        return dosPath.replace("\\", "\\\\\\\\").replace(" ", "\\\\ ");
    }

    /** The complete desired content, so existing shortcuts can be rewritten. */
    public static String desktopFileContent(
            String gameExePath, String commandLine, String startupWmClass, int controlsProfileId) {
        StringBuilder content = new StringBuilder();
        content.append("[Desktop Entry]\n");
        // The Name line is fixed.
        content.append("Name=").append("PangYa").append("\n");
        content.append("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine ")
                .append(escapeExecPath(gameExePath))
                .append("\n");
        content.append("Type=Application\n");
        content.append("StartupNotify=true\n");
        // Optional lines are left out, not written empty, when the value is null or empty.
        if (startupWmClass != null && !startupWmClass.isEmpty()) {
            content.append("StartupWMClass=").append(startupWmClass).append("\n");
        }
        content.append("\n[Extra Data]\n");
        content.append("controlsProfile=").append(controlsProfileId).append("\n");
        if (commandLine != null && !commandLine.isEmpty()) {
            content.append("execArgs=").append(commandLine).append("\n");
        }
        return content.toString();
    }

    /** The content as it would be written from a clean state. */
    public static String desktopFileContent() {
        return desktopFileContent(
                "D:\\PangYa\\launcher.exe",
                "-no-install",
                "launcher.exe",
                5);
    }

    /**
     * Which container the shortcut should point at.
     *
     * @param recorded id stored on the shortcut, or 0 when there is no shortcut.
     * @param existing names of the installed containers, by id.
     * @return id to point at, or 0 when the shortcut must not be written.
     */
    public static int pickContainerId(int recorded, Map<Integer, String> existing) {
        // The recorded id is kept only while that container still exists.
        if (recorded > 0 && existing.containsKey(recorded)) {
            return recorded;
        }
        // Among containers named "PangYa", point at the one with the lowest id.
        int picked = 0;
        for (Map.Entry<Integer, String> entry : existing.entrySet()) {
            if ("PangYa".equals(entry.getValue())
                    && (picked == 0 || entry.getKey() < picked)) {
                picked = entry.getKey();
            }
        }
        return picked;
    }

    /**
     * Writes the file only when its bytes change.
     *
     * @return whether the file was written.
     */
    public static boolean writeIfChanged(File shortcut, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // A byte-for-byte match skips the write, so an unchanged file is not rewritten.
        if (shortcut.isFile()
                && Arrays.equals(
                        Files.readAllBytes(shortcut.toPath()), bytes)) {
            return false;
        }
        File parent = shortcut.getParentFile();
        // Missing parent directories are created. It fails only when they cannot be made.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // try-with-resources so the stream is closed even when the write throws.
        try (FileOutputStream output = new FileOutputStream(shortcut)) {
            output.write(bytes);
        }
        return true;
    }
}

/*
 * Wraps one container's settings as a JSON object held in memory. Getters read with defaults and
 * setters change the object in place. Nothing reaches disk until saveData writes the whole object
 * to the config file in the container's folder. Containers come from ContainerManager, which reads
 * that file or creates a new one.
 */
package com.caltania.container;

import com.caltania.core.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A Wine container: a folder under the rootfs's home with its prefix and its settings. */
public class Container {
    /** Drive D: is the downloads folder, where the game's client lies. */
    public static final String DEFAULT_DRIVES = "D:" + AppUtils.DIRECTORY_DOWNLOADS;
    /**
     * ContainerManager also reads this name, to tell finished containers from incomplete ones.
     */
    static final String CONFIG_FILE_NAME = ".container";

    public final int id;
    private final File rootDir;
    /**
     * Shared with whoever built the container; the setters write straight into it.
     */
    private final JSONObject data;

    Container(int id, File rootDir, JSONObject data) {
        this.id = id;
        this.rootDir = rootDir;
        this.data = data;
    }

    public String getName() {
        // optString gives an empty string, not null, when the key is absent; the other string
        // getters behave the same.
        return data.optString("name");
    }

    public File getRootDir() {
        return rootDir;
    }

    /** The Wine user's profile folder inside the prefix. */
    public File getUserDir() {
        // The user name is fixed, so every container has this same path under its own root.
        return new File(rootDir, ".wine/drive_c/users/xuser");
    }

    public String getScreenSize() {
        return data.optString("screenSize");
    }

    public void setScreenSize(String screenSize) {
        put(data, "screenSize", screenSize);
    }

    public String getGraphicsDriver() {
        return data.optString("graphicsDriver");
    }

    public void setGraphicsDriver(String graphicsDriver) {
        put(data, "graphicsDriver", graphicsDriver);
    }

    public String getDXWrapper() {
        return data.optString("dxwrapper");
    }

    public void setDXWrapper(String dxwrapper) {
        put(data, "dxwrapper", dxwrapper);
    }

    public String getBox64Preset() {
        return data.optString("box64Preset");
    }

    public void setBox64Preset(String box64Preset) {
        put(data, "box64Preset", box64Preset);
    }

    public String getEnvVars() {
        return data.optString("envVars");
    }

    public void setEnvVars(String envVars) {
        put(data, "envVars", envVars);
    }

    public byte getHUDMode() {
        // optInt gives 0 when the key is absent, and the cast keeps only the low byte, so a stored
        // 300 reads back as 44.
        return (byte) data.optInt("hudMode");
    }

    public void setHUDMode(byte hudMode) {
        put(data, "hudMode", hudMode);
    }

    public String getExtra(String name) {
        JSONObject extraData = data.optJSONObject("extraData");
        // Unlike the plain getters, an absent extra gives null rather than an empty string, so
        // callers can tell an unset extra from an empty one.
        return extraData != null && extraData.has(name) ? extraData.optString(name) : null;
    }

    /** A null value removes the extra. */
    public void putExtra(String name, String value) {
        JSONObject extraData = data.optJSONObject("extraData");
        // The extraData object is made on the first write and stays, even after every extra is
        // removed.
        if (extraData == null) put(data, "extraData", extraData = new JSONObject());
        if (value == null) {
            extraData.remove(name);
        } else {
            put(extraData, name, value);
        }
    }

    /** Writes every setting to the container's config file. */
    public void saveData() {
        try {
            // Overwrites the whole file each time with the object's compact JSON text.
            Files.write(new File(rootDir, CONFIG_FILE_NAME).toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns a JSONException, such as one for a null name or a non-finite number, into an unchecked
     * IllegalArgumentException, so the setters need no throws clause.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

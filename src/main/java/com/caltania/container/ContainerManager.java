/*
 * Keeps the list of containers found under the rootfs home folder. The constructor scans once for
 * xuser-N folders and loads each config, and createContainer adds to the same list. Ids come from
 * the folder names, so a folder's number is its container's id. Folders without a config count
 * when a new id is picked but are never loaded; findIncompleteContainerDirs lists them.
 */
package com.caltania.container;

import android.content.Context;

import com.caltania.xenvironment.RootFS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The containers are the folders xuser-ID under the rootfs's home that hold a config file. */
public class ContainerManager {
    private static final String DIR_PREFIX = "xuser-";

    private final File homeDir;
    /**
     * Filled only by the constructor and createContainer; getContainers returns this list itself.
     */
    private final List<Container> containers = new ArrayList<>();

    public ContainerManager(Context context) {
        homeDir = new File(RootFS.find(context).getRootDir(), "home");
        for (File dir : containerDirs(homeDir)) {
            File config = new File(dir, Container.CONFIG_FILE_NAME);
            // A folder without a config is skipped here; findIncompleteContainerDirs is what
            // reports it.
            if (!config.isFile()) continue;
            try {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
                containers.add(new Container(idOf(dir), dir, data));
            } catch (IOException | JSONException e) {
                // An unreadable config leaves the container out.
            }
        }
    }

    public List<Container> getContainers() {
        return containers;
    }

    /** The container with that id, or null. */
    public Container getContainerById(int id) {
        for (Container container : containers) {
            if (container.id == id) return container;
        }
        return null;
    }

    /** Makes a container with the next free id; its config is written last. Null when its folder can't be made. */
    public Container createContainer(JSONObject data) {
        int id = 1;
        // Starts at 1 and goes one past the highest folder number, incomplete folders included, so
        // their ids are never reused: with xuser-1 and xuser-3 present, the new id is 4.
        for (File dir : containerDirs(homeDir)) id = Math.max(id, idOf(dir) + 1);
        File rootDir = new File(homeDir, DIR_PREFIX + id);
        Container container = new Container(id, rootDir, data);
        // mkdirs returns false when the folder already exists, so an existing folder also gives
        // null. The config is written only after both folders exist, so an interrupted create
        // leaves a folder with no config.
        if (!new File(rootDir, ".wine/drive_c").mkdirs() || !container.getUserDir().mkdirs()) return null;
        container.saveData();
        containers.add(container);
        return container;
    }

    /** The container folders that have no config: what an interrupted create leaves. */
    public static List<File> findIncompleteContainerDirs(File homeDir) {
        List<File> incomplete = new ArrayList<>();
        for (File dir : containerDirs(homeDir)) {
            if (!new File(dir, Container.CONFIG_FILE_NAME).isFile()) incomplete.add(dir);
        }
        return incomplete;
    }

    private static List<File> containerDirs(File homeDir) {
        List<File> dirs = new ArrayList<>();
        File[] children = homeDir.listFiles();
        // listFiles gives null when home is missing or unreadable, which yields no folders.
        if (children == null) return dirs;
        for (File child : children) {
            // The pattern allows only digits after the prefix, so idOf can parse the rest; plain
            // files and names like xuser-a are skipped.
            if (child.isDirectory() && child.getName().matches(DIR_PREFIX + "\\d+")) dirs.add(child);
        }
        return dirs;
    }

    private static int idOf(File dir) {
        return Integer.parseInt(dir.getName().substring(DIR_PREFIX.length()));
    }
}

// Stand-in for the Wine guest (Box64 running Wine in the rootfs, not rebuilt here): it takes what the
// game screen hands it and only logs the program that the shortcut's Exec line would run.
package com.caltania.xenvironment;

import android.util.Log;

import com.caltania.container.Container;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WineGuest {
    private static final String TAG = "WineGuest";

    private final RootFS rootFS;
    private final Container container;
    private final File shortcut;

    public WineGuest(RootFS rootFS, Container container, File shortcut) {
        this.rootFS = rootFS;
        this.container = container;
        this.shortcut = shortcut;
    }

    public void start() {
        try {
            for (String line : Files.readAllLines(shortcut.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("Exec=")) {
                    Log.i(TAG, "would run in container " + container.id + " on " + rootFS.getRootDir() + ": " + line.substring(5));
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read shortcut " + shortcut, e);
        }
    }
}

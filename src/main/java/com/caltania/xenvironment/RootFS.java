/*
 * Locates the rootfs folder and tells whether its install finished.
 */
package com.caltania.xenvironment;

import android.content.Context;

import java.io.File;

/** The Linux file system (Wine, Box64 and their libraries) in the app's files. */
public class RootFS {
    static final String INSTALLED_MARKER = ".installed";

    private final File rootDir;

    private RootFS(File rootDir) {
        this.rootDir = rootDir;
    }

    public static RootFS find(Context context) {
        // Always returns an object, whether or not anything is installed; callers check isValid.
        return new RootFS(new File(context.getFilesDir(), "rootfs"));
    }

    public File getRootDir() {
        return rootDir;
    }

    /** True once an install has finished: the installer writes the marker last. */
    public boolean isValid() {
        // A partial or failed extract leaves no marker, so it reads as not installed.
        return new File(rootDir, INSTALLED_MARKER).isFile();
    }
}

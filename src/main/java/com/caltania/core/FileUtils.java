/*
 * Provides file helpers: recursive delete and clear, copying out of the app's assets, storage
 * size, and size walks run on one shared background thread. getSizeAsync and afterSizeWalks share
 * a single-thread executor. Tasks therefore run one after another in the order they were queued,
 * and callbacks arrive on that thread, not the caller's.
 */
package com.caltania.core;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FileUtils {
    // One background thread walks for every size request, in the order they come.
    private static final ExecutorService SIZE_WORKER = Executors.newSingleThreadExecutor();

    /** Deletes a file or a whole folder, links not followed. Returns true when it is gone. */
    public static boolean delete(File file) {
        // A symbolic link to a folder is removed as a link, and its target's contents are left
        // alone.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) clear(file);
        // Also returns true when the file was already missing, so deleting twice still reports
        // success.
        return file.delete() || !file.exists();
    }

    /** Empties a folder and keeps it. */
    public static void clear(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null when dir is not a folder or can't be read, and then nothing is
        // removed.
        if (children == null) return;
        for (File child : children) delete(child);
    }

    /** True when the folder holds nothing, or is not there. */
    public static boolean isEmpty(File dir) {
        String[] children = dir.list();
        return children == null || children.length == 0;
    }

    /** Copies an asset file, or a whole asset folder, to target. Returns false when it could not. */
    public static boolean copy(Context context, String assetPath, File target) {
        try {
            String[] children = context.getAssets().list(assetPath);
            // AssetManager.list gives an empty array for a plain file, so only a folder with
            // children takes this branch.
            if (children != null && children.length > 0) {
                boolean copied = true;
                // The &= keeps copying the remaining children after a failure and reports false at
                // the end.
                for (String child : children) copied &= copy(context, assetPath + "/" + child, new File(target, child));
                return copied;
            }
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = context.getAssets().open(assetPath)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Total bytes of the data partition. */
    public static long getInternalStorageSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /** Walks a file or folder on the background thread, calling back with each file's size as it is found. */
    public static void getSizeAsync(File file, Callback<Long> callback) {
        SIZE_WORKER.execute(() -> walkSizes(file, callback));
    }

    /** Runs the task on the size thread once every size walk asked for before it has ended. */
    public static void afterSizeWalks(Runnable task) {
        // With only one thread in the executor, this waits for earlier walks without any lock, and
        // the task runs on that thread.
        SIZE_WORKER.execute(task);
    }

    private static void walkSizes(File file, Callback<Long> callback) {
        // Links are skipped, to files or folders alike, so nothing is counted twice through a link
        // and link loops end.
        if (Files.isSymbolicLink(file.toPath())) return;
        File[] children = file.listFiles();
        if (children == null) {
            // An empty folder gives no callback; a file calls back with its length in bytes.
            if (file.isFile()) callback.call(file.length());
            return;
        }
        for (File child : children) walkSizes(child, callback);
    }
}

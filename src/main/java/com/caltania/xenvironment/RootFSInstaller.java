/*
 * Checks for the install marker and, when asked, streams the xz-compressed tar asset into the
 * rootfs folder entry by entry, with no temporary file. Progress comes from the compressed bytes
 * read. The marker is written only after the last entry, so RootFS.isValid turns true only after a
 * full install.
 */
package com.caltania.xenvironment;

import android.content.Context;
import android.util.Log;

import com.caltania.core.Callback;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Extracts the rootfs archive bundled in the app's assets. */
public abstract class RootFSInstaller {
    private static final String TAG = "RootFSInstaller";
    private static final String ARCHIVE_ASSET = "rootfs.tar.xz";

    public static boolean isInstallNeeded(Context context) {
        return !RootFS.find(context).isValid();
    }

    /** Calls back with 0 to 100 as it goes; returns false, leaving no marker, when it fails. */
    public static boolean installBlocking(Context context, Callback<Integer> onProgress) {
        File rootDir = RootFS.find(context).getRootDir();
        try (InputStream asset = context.getAssets().open(ARCHIVE_ASSET)) {
            // At least 1, so the percent division below never divides by zero.
            long archiveSize = Math.max(1, asset.available());
            XZCompressorInputStream xz = new XZCompressorInputStream(new BufferedInputStream(asset));
            TarArchiveInputStream tar = new TarArchiveInputStream(xz);
            onProgress.call(0);
            int lastPercent = 0;
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                File file = new File(rootDir, entry.getName());
                if (entry.isDirectory()) {
                    mkdirs(file);
                } else if (entry.isSymbolicLink()) {
                    mkdirs(file.getParentFile());
                    // Removes an older file or link in the way, because createSymbolicLink fails
                    // when the path exists; the link target is kept exactly as written in the
                    // archive.
                    Files.deleteIfExists(file.toPath());
                    Files.createSymbolicLink(file.toPath(), new File(entry.getLinkName()).toPath());
                } else {
                    mkdirs(file.getParentFile());
                    // Copies only the current entry's bytes from the tar stream; REPLACE_EXISTING
                    // lets a rerun write over a partial extract.
                    Files.copy(tar, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // Octal 0100 is the owner's execute bit; when it is set, the file is made
                    // executable for everyone.
                    if ((entry.getMode() & 0100) != 0) file.setExecutable(true, false);
                }
                // Gives the percent of compressed bytes read, capped at 99 so that 100 is sent
                // only after the marker: 30 MB read of a 60 MB archive gives 50.
                int percent = (int) Math.min(99, xz.getCompressedCount() * 100 / archiveSize);
                // Sent only when the value rises, so each percent is reported at most once.
                if (percent > lastPercent) onProgress.call(lastPercent = percent);
            }
            // Makes sure the folder exists even when the archive had no entries, before the marker
            // is written into it.
            mkdirs(rootDir);
            Files.write(new File(rootDir, RootFS.INSTALLED_MARKER).toPath(), new byte[0]);
            onProgress.call(100);
            return true;
        } catch (IOException e) {
            // Only I/O failures are caught here; the marker is then missing, so isInstallNeeded
            // stays true.
            Log.e(TAG, "rootfs install failed", e);
            return false;
        }
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
    }
}

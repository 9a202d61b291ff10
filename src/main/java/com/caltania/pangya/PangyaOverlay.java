/*
 * Walks the asset tree under pangya-overlay recursively and mirrors it into the client folder. It
 * creates directories as needed and writes each missing file through a ".part" file that is then
 * renamed into place. A failure to create a directory or to rename a file aborts with an
 * IOException that names the path.
 */
package com.caltania.pangya;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies the APK's pangya-overlay assets that are missing from the client folder. Existing files are kept. */
public abstract class PangyaOverlay {
    public static void ensure(Context context, File clientDir) throws IOException {
        if (!clientDir.isDirectory() && !clientDir.mkdirs()) {
            throw new IOException("Não consegui criar " + clientDir);
        }
        AssetManager assets = context.getAssets();
        copyMissing(assets, "pangya-overlay", clientDir);
    }

    private static void copyMissing(AssetManager assets, String assetPath, File dst) throws IOException {
        String[] children = assets.list(assetPath);
        // An asset path with children is treated as a directory. A path with no children takes the
        // file branch below.
        if (children != null && children.length > 0) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("Não consegui criar " + dst);
            }
            for (String child : children) copyMissing(assets, assetPath + "/" + child, new File(dst, child));
            return;
        }
        // Only existence is checked, so an existing file is kept even when its content differs
        // from the asset.
        if (dst.isFile()) return;
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Não consegui criar " + parent);
        }
        // Writing to a side file and then renaming it means an interrupted copy never leaves a
        // partial file under the final name. That way the isFile check doesn't skip it on the next
        // run.
        File tmp = new File(dst.getPath() + ".part");
        try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(dst)) throw new IOException("Não consegui gravar " + dst);
    }
}

/*
 * Holds shared helpers for the Pangya tests: a reset to a fresh state, a blocking setup call, and
 * UTF-8 file reading and writing for checking what setup writes.
 */
package com.caltania.pangya;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.caltania.core.FileUtils;
import com.caltania.xenvironment.RootFSInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Puts the app where its first run leaves it, and runs PangyaSetup.ensure off the main thread as the app does. */
public final class PangyaTestApp {
    public static void installFirstRun(Context context) throws IOException {
        // Deleting the client directory first makes the overlay and rootfs install start from
        // nothing. The install must report success, or the test fails here.
        FileUtils.delete(PangyaSetup.getClientDir());
        PangyaOverlay.ensure(context, PangyaSetup.getClientDir());
        assertTrue(RootFSInstaller.installBlocking(context, (percent) -> { }));
    }

    public static PangyaSetup.Result ensure(Context context) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // get() blocks the test until ensure returns, and rethrows any failure wrapped in an
            // ExecutionException.
            return worker.submit(() -> PangyaSetup.ensure(context, null)).get();
        } finally {
            // shutdown lets the single worker thread end, so each call leaves no thread behind.
            worker.shutdown();
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(File file, String text) throws IOException {
        // Parent directories are created first so a test can write into a fresh tree. Files.write
        // then replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}

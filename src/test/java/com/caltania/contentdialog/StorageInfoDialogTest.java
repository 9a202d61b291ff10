/*
 * Checks the container storage dialog against files of known sizes and a faked file system. It
 * writes 100 KiB under drive C and 50 KiB of cache split over two folders, waits for the
 * background size walks to finish, and then compares the labels and the progress ring. Finally it
 * presses the clear-cache button and checks what was removed and what was kept, including a
 * container extra.
 */
package com.caltania.contentdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.FileUtils;
import com.caltania.pangya.PangyaLauncherActivity;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.pangyapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StorageInfoDialogTest {
    /**
     * Parent folders are created first; the file is then filled with size zero bytes, and an
     * existing file is overwritten.
     */
    private static void writeBytes(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    private static String text(StorageInfoDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSizesAndClearsTheCaches() throws Exception {
        // Only create() is run; the dialog just needs an activity context.
        PangyaLauncherActivity activity = Robolectric.buildActivity(PangyaLauncherActivity.class).create().get();
        // 100 blocks of 4 KiB of internal storage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
        Container container = new ContainerManager(activity).createContainer(new JSONObject());
        // Saved only so the test can later see that clearing the cache also removed this extra
        // from the stored container.
        container.putExtra("desktopTheme", "dark");
        container.saveData();
        File driveC = new File(container.getRootDir(), ".wine/drive_c");
        writeBytes(new File(driveC, "windows/system32/a.dll"), 100 * 1024);
        // The 30 KiB in the container's .cache and the 20 KiB in the app cache dir together give
        // the 50 KB cache figure.
        writeBytes(new File(container.getRootDir(), ".cache/shader.bin"), 30 * 1024);
        writeBytes(new File(activity.getCacheDir(), "x/download.tmp"), 20 * 1024);

        StorageInfoDialog dialog = new StorageInfoDialog(activity, container);
        dialog.show();
        // The size walks run in turn on one thread, so this one ends after the dialog's.
        CountDownLatch walked = new CountDownLatch(1);
        FileUtils.getSizeAsync(driveC, (size) -> walked.countDown());
        // After 10 s the wait gives up and the assertion fails instead of hanging.
        assertTrue(walked.await(10, TimeUnit.SECONDS));
        // Runs the size results that were posted back to the main thread, so the labels are filled
        // in.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("100 KB", text(dialog, R.id.TVDriveCSize));
        assertEquals("50 KB", text(dialog, R.id.TVCacheSize));
        // The total is drive C plus caches: 100 + 50 = 150 KB.
        assertEquals("150 KB", text(dialog, R.id.TVTotalSize));
        // 150 KiB of 400 KiB.
        assertEquals("37%", text(dialog, R.id.TVUsedSpace));
        // 150 / 400 is 37.5 %, and both the label and the ring show 37, so the fraction is cut
        // down rather than rounded up.
        assertEquals(37, ((CircularProgressIndicator) dialog.findViewById(R.id.CircularProgressIndicator)).getProgress());
        assertEquals("Limpar cache", text(dialog, R.id.BTCancel));

        dialog.findViewById(R.id.BTCancel).performClick();
        assertFalse(dialog.isShowing());
        // The container's .cache folder is kept and only emptied, while drive C content stays
        // untouched.
        assertTrue(new File(container.getRootDir(), ".cache").isDirectory());
        assertTrue(FileUtils.isEmpty(new File(container.getRootDir(), ".cache")));
        assertTrue(FileUtils.isEmpty(activity.getCacheDir()));
        assertTrue(new File(driveC, "windows/system32/a.dll").isFile());
        // The container is reloaded through a new manager, so the removed extra must have been
        // saved.
        assertNull(new ContainerManager(activity).getContainerById(container.id).getExtra("desktopTheme"));
    }
}

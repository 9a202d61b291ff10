/*
 * Measures a container's disk use by walking its Wine drive_c folder, its own .cache folder and
 * the app cache directory asynchronously. The sizes are summed into atomic counters, and the
 * labels and the share of internal storage are refreshed on the UI thread at a throttled rate,
 * with one last refresh after all walks. The cancel button becomes a clear-cache action that
 * empties both cache folders and resets the container's desktopTheme extra.
 */
package com.caltania.contentdialog;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.pangyapp.R;
import com.caltania.container.Container;
import com.caltania.core.Callback;
import com.caltania.core.FileUtils;
import com.caltania.core.StringUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class StorageInfoDialog extends ContentDialog {
    public StorageInfoDialog(Activity activity, Container container) {
        super(activity, R.layout.container_storage_info_dialog);
        setTitle(R.string.storage_info);
        setIcon(R.drawable.icon_info);
        // Atomic because the size callbacks add to these counters while the UI runnable reads them
        // on another thread.
        AtomicLong driveCSize = new AtomicLong();
        AtomicLong cacheSize = new AtomicLong();
        AtomicLong totalSize = new AtomicLong();
        final TextView tvDriveCSize = findViewById(R.id.TVDriveCSize);
        final TextView tvCacheSize = findViewById(R.id.TVCacheSize);
        final TextView tvTotalSize = findViewById(R.id.TVTotalSize);
        TextView tvUsedSpace = findViewById(R.id.TVUsedSpace);
        final CircularProgressIndicator circularProgressIndicator = findViewById(R.id.CircularProgressIndicator);
        final long internalStorageSize = FileUtils.getInternalStorageSize();
        // Runs on the UI thread and reads the atomics: what has been added so far while the walks
        // go on, the final totals once they have ended.
        Runnable updateUI = () -> {
            tvDriveCSize.setText(StringUtils.formatBytes(driveCSize.get()));
            tvCacheSize.setText(StringUtils.formatBytes(cacheSize.get()));
            tvTotalSize.setText(StringUtils.formatBytes(totalSize.get()));
            // Share of internal storage as a whole percent, truncated: 3 GB used of 12 GB gives
            // 0.25 × 100 = 25.
            int progress = (int)((totalSize.get() / (double)internalStorageSize) * 100.0);
            tvUsedSpace.setText(progress+"%");
            circularProgressIndicator.setProgress(progress, true);
        };
        File rootDir = container.getRootDir();
        File driveCDir = new File(rootDir, ".wine/drive_c");
        final File containerCacheDir = new File(rootDir, ".cache");
        final File globalCacheDir = activity.getCacheDir();
        // Starting at construction time means the first refresh waits at least 30 ms.
        AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());
        // Limits UI refreshes to one per 30 ms while the walks go on; the refresh queued after the
        // walks shows the sizes added since the last one.
        Callback<Long> onAddSize = (size) -> {
            totalSize.addAndGet(size);
            long currTime = System.currentTimeMillis();
            if (currTime - lastTime.get() > 30) {
                activity.runOnUiThread(updateUI);
                lastTime.set(currTime);
            }
        };
        FileUtils.getSizeAsync(driveCDir, (size) -> {
            driveCSize.addAndGet(size);
            onAddSize.call(size);
        });
        // Both cache folders feed the same cacheSize counter, so the dialog shows their sum.
        FileUtils.getSizeAsync(containerCacheDir, (size) -> {
            cacheSize.addAndGet(size);
            onAddSize.call(size);
        });
        FileUtils.getSizeAsync(globalCacheDir, (size) -> {
            cacheSize.addAndGet(size);
            onAddSize.call(size);
        });
        FileUtils.afterSizeWalks(() -> activity.runOnUiThread(updateUI));
        ((TextView)findViewById(R.id.BTCancel)).setText(R.string.clear_cache);
        // Clearing runs when the relabelled cancel button is used; saveData follows putExtra so
        // the removed desktopTheme value is stored.
        setOnCancelCallback(() -> {
            FileUtils.clear(containerCacheDir);
            FileUtils.clear(globalCacheDir);
            container.putExtra("desktopTheme", null);
            container.saveData();
        });
    }
}

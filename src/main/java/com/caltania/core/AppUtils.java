/*
 * Small helpers shared across the app.
 */
package com.caltania.core;

import android.app.Activity;
import android.os.Environment;
import android.view.WindowManager;

public abstract class AppUtils {
    /** The public Download folder. */
    public static final String DIRECTORY_DOWNLOADS =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    public static void keepScreenOn(Activity activity) {
        // The flag holds only while this activity's window is shown.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

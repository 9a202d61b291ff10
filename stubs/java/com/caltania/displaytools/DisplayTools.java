// Stand-in for the display tools behind the game screen's advanced menu entries (on-screen controls,
// fullscreen, task manager, window list, magnifier, screen effect, picture-in-picture, touchpad help),
// which belong to the X server's display and are not rebuilt here: it only logs the chosen entry.
package com.caltania.displaytools;

import android.app.Activity;
import android.util.Log;

import com.caltania.pangya.PangyaMenuPolicy;

public abstract class DisplayTools {
    public static void open(Activity activity, PangyaMenuPolicy.Entry entry) {
        Log.i("DisplayTools", "opened " + entry + " on " + activity.getLocalClassName());
    }
}

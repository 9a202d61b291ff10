/*
 * Locates the profiles folder in the app's files and reads profiles from it.
 */
package com.caltania.inputcontrols;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class InputControlsManager {
    public static File getProfilesDir(Context context) {
        return new File(context.getFilesDir(), "profiles");
    }

    /** Reads a .icp profile, a JSON object with at least id and name; null when it can't. */
    public static ControlsProfile loadProfile(Context context, File file) {
        try {
            JSONObject profile = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Read only to check that id exists and is an integer; if it isn't, the exception
            // makes the load return null.
            profile.getInt("id");
            return new ControlsProfile(profile.getString("name"));
        } catch (Exception e) {
            return null;
        }
    }
}

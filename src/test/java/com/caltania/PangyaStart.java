/*
 * Drives the launcher activity through its lifecycle on the Robolectric main looper and echoes
 * every status and message text change. It waits until the launcher starts another activity or
 * shows its action button. When an activity was started, it prints that intent's extras. It then
 * sets up the game screen with the same intent and prints its loading text.
 */
package com.caltania;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.caltania.pangya.PangyaLauncherActivity;
import com.pangyapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, as a phone runs it on a fresh app data folder with the storage
 * permission granted: prints what the launcher and then the game screen show. Asserts nothing; run it
 * with mvn -q test -Dtest=PangyaStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PangyaStart {
    private static void print(TextView view, String screen) {
        // Prints each new text after it changes, with the screen prefix; text set before the
        // watcher is added is not printed.
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable text) {
                System.out.println(screen + text);
            }
        });
    }

    @Test
    public void start() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only created at this point, so the watchers are in place before start and resume run.
        ActivityController<PangyaLauncherActivity> controller = Robolectric.buildActivity(PangyaLauncherActivity.class).create();
        PangyaLauncherActivity launcher = controller.get();
        print(launcher.findViewById(R.id.TVStatus), "[launcher] ");
        print(launcher.findViewById(R.id.TVMessage), "[launcher message] ");
        controller.start().resume().visible();
        Intent game = null;
        // Runs up to 3000 rounds of 10 ms, about 30 seconds; each round runs the queued
        // main-thread work and then checks for a started activity. A shown BTAction ends the wait
        // with no start.
        for (int i = 0; i < 3000 && game == null && !launcher.findViewById(R.id.BTAction).isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            game = shadowOf(launcher).getNextStartedActivity();
        }
        // When no activity was started, whether from the timeout or a shown action button, the
        // test ends quietly.
        if (game == null) return;
        System.out.println("[launcher] opens " + game.getComponent().getClassName()
                + " container_id=" + game.getIntExtra("container_id", 0)
                + " shortcut_path=" + game.getStringExtra("shortcut_path")
                + " pangya_close_app_on_exit=" + game.getBooleanExtra("pangya_close_app_on_exit", false));
        // setup runs the activity from create through visible with the launcher's intent, so
        // onCreate reads the same extras the launcher sent.
        XServerDisplayActivity screen = Robolectric.buildActivity(XServerDisplayActivity.class, game).setup().get();
        System.out.println("[game screen] " + ((TextView) screen.findViewById(R.id.TVLoading)).getText());
    }
}

/*
 * Robolectric checks of the game display activity, each started with the same intent the launcher
 * builds after a first-run preparation. prepareTheGame runs before every test, so launch is always
 * set when open() is called. The tests cover four behaviours: how the loading cover reacts to
 * windows being mapped and unmapped, closing once a real game process has ended, the prompt for a
 * frozen game, and the hidden menu entries unlocked by tapping the title.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.caltania.pangya.PangyaSetup;
import com.caltania.pangya.PangyaTestApp;
import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;
import com.pangyapp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XServerDisplayActivityTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test from the container id and shortcut path that the preparation
     * returns.
     */
    private Intent launch;

    /** The intent the launcher sends once the preparation is done. */
    @Before
    public void prepareTheGame() throws Exception {
        // The first-run install has to exist before ensure can provision the container that the
        // intent points at.
        PangyaTestApp.installFirstRun(app);
        PangyaSetup.Result result = PangyaTestApp.ensure(app);
        launch = new Intent(app, XServerDisplayActivity.class)
                .putExtra("container_id", result.containerId)
                .putExtra("shortcut_path", result.shortcutPath)
                .putExtra("pangya_close_app_on_exit", true);
    }

    private XServerDisplayActivity open() {
        // setup() takes the activity through create, start and resume, so its views and X server
        // exist when this returns.
        return Robolectric.buildActivity(XServerDisplayActivity.class, launch).setup().get();
    }

    @Test
    public void theLoadingScreenCoversTheStartup() {
        XServerDisplayActivity screen = open();
        View loading = screen.findViewById(R.id.LLLoading);
        WindowManager windowManager = screen.getXServer().windowManager;
        assertEquals(View.VISIBLE, loading.getVisibility());

        // The cover hides while any game or launcher window is mapped and shows again once that
        // window is unmapped; the 400 and 800 values are only passed through.
        Window launcher = new Window(1, "launcher.exe", 800);
        windowManager.mapWindow(launcher);
        assertEquals(View.GONE, loading.getVisibility());
        windowManager.unmapWindow(launcher);
        assertEquals(View.VISIBLE, loading.getVisibility());

        Window splash = new Window(2, "ProjectG.exe", 400);
        windowManager.mapWindow(splash);
        assertEquals(View.GONE, loading.getVisibility());
        windowManager.unmapWindow(splash);
        assertEquals(View.VISIBLE, loading.getVisibility());

        Window game = new Window(3, "ProjectG.exe", 800);
        // A content update alone, without any map call, is enough to hide the cover.
        windowManager.updateWindowContent(game);
        assertEquals(View.GONE, loading.getVisibility());
        // With the game's window mapped, the launcher closing shows nothing.
        windowManager.mapWindow(game);
        // Window 4 was never mapped; unmapping it while the game window is still mapped keeps the
        // cover hidden.
        windowManager.unmapWindow(new Window(4, "launcher.exe", 800));
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void theScreenClosesWhenTheGameProcessEnds() throws Exception {
        // A copy of /bin/sleep named like the game gives a real host process with the game's
        // executable name, so the test needs a host that has /bin/sleep.
        File gameExe = temporaryFolder.newFile("ProjectG.exe");
        Files.copy(Paths.get("/bin/sleep"), gameExe.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(gameExe.setExecutable(true));
        // The 60 s argument keeps the process alive far longer than the test needs it.
        Process game = new ProcessBuilder(gameExe.getPath(), "60").start();
        try {
            XServerDisplayActivity screen = open();
            // The watcher looks every 2 s: let it see the game running.
            Thread.sleep(4500);
            // At 4.5 s, at least two of the 2 s checks have seen the process running.
            assertFalse(screen.isFinishing());
            game.destroy();
            game.waitFor();
            // Each round sleeps 200 ms of real time and then moves the paused main looper 500 ms
            // ahead, so the finish work the watcher posts can run; after 100 rounds (about 20 s)
            // the test fails.
            for (int i = 0; !screen.isFinishing(); i++) {
                assertTrue("the screen stayed open", i < 100);
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        } finally {
            // Runs even when an assertion fails, so a sleep process never stays behind for its
            // full 60 s.
            game.destroyForcibly();
        }
    }

    @Test
    public void aFrozenGameAsksWhetherToClose() {
        XServerDisplayActivity screen = open();
        screen.onGameFrozen();
        // Lets the dialog that onGameFrozen posts reach the screen before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses the prompt and leaves the game screen open.
        wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        assertFalse(screen.isFinishing());

        // A second freeze shows the prompt again after the first was dismissed, and the positive
        // button finishes the activity.
        screen.onGameFrozen();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * Assumes every child of LLMenuItems is a Button; any other view type throws
     * ClassCastException.
     */
    private static List<String> menuLabels(XServerDisplayActivity screen) {
        LinearLayout items = screen.findViewById(R.id.LLMenuItems);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) labels.add(((Button) items.getChildAt(i)).getText().toString());
        return labels;
    }

    @Test
    public void theMenuUnlocksAfterFiveTapsOnItsTitle() {
        XServerDisplayActivity screen = open();
        // Back opens the menu instead of leaving the activity.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LLMenu).getVisibility());
        // While locked, only the keyboard and exit entries are listed.
        assertEquals(Arrays.asList("Teclado", "Sair"), menuLabels(screen));

        View title = screen.findViewById(R.id.TVMenuTitle);
        // With the looper clock paused, all five clicks land at the same moment, well inside the
        // tap window.
        for (int i = 0; i < 5; i++) title.performClick();
        List<String> unlocked = menuLabels(screen);
        assertEquals(10, unlocked.size());
        // Once unlocked there are ten entries, but the logs entry stays hidden, and exit stays
        // last at index 9.
        assertFalse(unlocked.contains("Logs"));
        assertEquals("Sair", unlocked.get(9));

        LinearLayout items = screen.findViewById(R.id.LLMenuItems);
        // Index 9 is the exit entry, so this click finishes the activity.
        items.getChildAt(9).performClick();
        assertTrue(screen.isFinishing());
    }
}

/*
 * Robolectric checks of the launcher activity: the storage permission request, the background
 * preparation that ends by starting the display activity, the retry after a failed install, and
 * the client file check with the overlay. The client download folder is a fixed location shared by
 * all tests, so it is deleted before each one.
 */
package com.caltania.pangya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.ContainerManager;
import com.caltania.core.FileUtils;
import com.caltania.xenvironment.RootFS;
import com.pangyapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PangyaLauncherActivityTest {
    /**
     * The same order as the grant arrays passed to onRequestPermissionsResult below.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDownloadFolder() {
        FileUtils.delete(PangyaSetup.getClientDir());
    }

    /** Runs the main looper, where the preparation posts its states, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 600);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent nextScreen(PangyaLauncherActivity launcher) throws InterruptedException {
        // A lambda can't assign a local, so the one-element array carries the intent out.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it has to be kept from the
        // very call that returns it.
        idleUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return next[0];
    }

    private void assertGameScreen(Intent game) {
        assertEquals(XServerDisplayActivity.class.getName(), game.getComponent().getClassName());
        // A missing extra reads as id 0, which finds no container, so this also proves the extra
        // was set.
        assertNotNull(new ContainerManager(app).getContainerById(game.getIntExtra("container_id", 0)));
        assertTrue(new File(game.getStringExtra("shortcut_path")).isFile());
        assertTrue(game.getBooleanExtra("pangya_close_app_on_exit", false));
    }

    @Test
    public void aFreshInstallReachesTheGameScreen() throws Exception {
        // Granting first lets the preparation start during setup without any permission dialog.
        shadowOf(app).grantPermissions(STORAGE);
        PangyaLauncherActivity launcher;
        // PangyaSetup's lock holds the preparation before its Wine DLL step, so it is still running here.
        synchronized (PangyaSetup.class) {
            launcher = Robolectric.buildActivity(PangyaLauncherActivity.class).setup().get();
            // Back is ignored while the preparation is still running.
            launcher.onBackPressed();
            assertFalse(launcher.isFinishing());
        }

        // Leaving the synchronized block frees the lock, and the preparation runs on to the start
        // of the game screen.
        assertGameScreen(nextScreen(launcher));
        assertTrue(launcher.isFinishing());
        // The overlay DLLs end up under caltania/ in the client folder.
        assertTrue(new File(PangyaSetup.getClientDir(), "caltania/user32.dll").isFile());
    }

    @Test
    public void aRefusedPermissionShowsItsButton() {
        // No permission has been granted here, so setup has to request both.
        PangyaLauncherActivity launcher = Robolectric.buildActivity(PangyaLauncherActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(STORAGE.length, request.requestedPermissions.length);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        Button action = launcher.findViewById(R.id.BTAction);

        // Without a rationale flag the refusal counts as final, so the button sends the player to
        // the app's system settings.
        launcher.onRequestPermissionsResult(1, STORAGE, denied);
        assertEquals("Abrir configurações", action.getText().toString());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.TVMessage).getVisibility());
        action.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // Once the system would show a rationale, the button asks again, and clicking it makes a
        // new request.
        launcher.onRequestPermissionsResult(1, STORAGE, denied);
        assertEquals("Permitir", action.getText().toString());
        action.performClick();
        assertNotSame(request, shadowOf(launcher).getLastRequestedPermission());
    }

    @Test
    public void aFailedPreparationOffersToTryAgain() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // A file where the rootfs folder goes: the install can't write it.
        File rootDir = RootFS.find(app).getRootDir();
        // A plain file sits at the rootfs path, so extraction into it fails.
        PangyaTestApp.write(rootDir, "not a folder");
        PangyaLauncherActivity launcher = Robolectric.buildActivity(PangyaLauncherActivity.class).setup().get();
        Button action = launcher.findViewById(R.id.BTAction);
        // Waits until the failure state shows the action button.
        idleUntil(() -> action.getVisibility() == View.VISIBLE);
        assertEquals("Tentar de novo", action.getText().toString());
        assertTrue(((TextView) launcher.findViewById(R.id.TVMessage)).getText().toString().contains("instalar os arquivos do sistema"));

        // With the blocking file removed, the retry repeats the whole preparation and reaches the
        // game screen.
        assertTrue(rootDir.delete());
        action.performClick();
        assertGameScreen(nextScreen(launcher));
    }

    @Test
    public void clientFilesAreCheckedAndTheOverlayKeepsExistingOnes() throws Exception {
        File clientDir = PangyaSetup.getClientDir();
        // The message names what is missing: first launcher.exe, and then both overlay DLLs.
        assertTrue(PangyaClientCheck.problem(clientDir).contains("launcher.exe"));
        PangyaTestApp.write(new File(clientDir, "launcher.exe"), "the player's own launcher");
        assertTrue(PangyaClientCheck.problem(clientDir).contains("user32.dll e kernel32.dll"));

        // The overlay adds the files that are missing but keeps the player's launcher.exe, after
        // which the check reports no problem.
        PangyaOverlay.ensure(app, clientDir);
        assertEquals("the player's own launcher", PangyaTestApp.read(new File(clientDir, "launcher.exe")));
        assertEquals(null, PangyaClientCheck.problem(clientDir));
    }
}

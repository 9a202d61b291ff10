/*
 * Drives the launcher screen from PangyaPrepareTask's state. onResume attaches the activity as
 * observer, which replays the current phase. onStateChanged then begins a run from IDLE, paints
 * progress while RUNNING, launches the game on DONE, or offers a retry on FAILED. start gates the
 * run on storage permission, the overlay copy and the client check, and shows an error with a
 * retry action at whichever step fails. The answer to the permission request comes back through
 * onRequestPermissionsResult into start. The single layout switches between a progress view and an
 * error view with one action button.
 */
package com.caltania.pangya;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pangyapp.R;
import com.caltania.XServerDisplayActivity;
import com.caltania.core.AppUtils;

import java.io.IOException;

/**
 * The app's launcher screen. Checks storage permission and the client folder, runs the preparation in
 * {@link PangyaPrepareTask} (a static single worker, so it outlives this activity), then opens
 * XServerDisplayActivity straight into the prepared shortcut.
 */
public class PangyaLauncherActivity extends AppCompatActivity implements PangyaPrepareTask.Observer {
    /**
     * Both permissions must be granted for hasStoragePermission to pass. They are always requested
     * together under request code 1.
     */
    private static final String[] STORAGE_PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private TextView tvStatus;
    private TextView tvMessage;
    private ProgressBar progressBar;
    private Button btAction;
    /**
     * Limits the automatic prompt to once per activity instance. After that, start shows the
     * permission error and its button instead of prompting again.
     */
    private boolean permissionAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher-icon start on a task where this activity isn't the root just closes itself.
        Intent launch = getIntent();
        if (!isTaskRoot()
                && launch.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(launch.getAction())) {
            finish();
            return;
        }
        setContentView(R.layout.pangya_launcher_activity);
        AppUtils.keepScreenOn(this);
        tvStatus = findViewById(R.id.TVStatus);
        tvMessage = findViewById(R.id.TVMessage);
        progressBar = findViewById(R.id.ProgressBar);
        btAction = findViewById(R.id.BTAction);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PangyaPrepareTask.clearFailure(); // give failures a fresh attempt on every appearance
        PangyaPrepareTask.setObserver(this); // immediately repaints the current state
    }

    @Override
    protected void onPause() {
        PangyaPrepareTask.setObserver(null); // stop painting a gone activity; the work keeps running headless
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while the preparation is running.
        if (PangyaPrepareTask.getState().phase == PangyaPrepareTask.Phase.RUNNING) {
            Toast.makeText(this, "Aguarde: o jogo ainda está sendo preparado.", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    /** Paints the current state and reacts to its transitions. Runs on the main thread. */
    @Override
    public void onStateChanged(PangyaPrepareTask.State state) {
        // Prevents painting or starting after the activity is finishing, for example after
        // launchGame has already called finish.
        if (isFinishing()) return;
        switch (state.phase) {
            // Because IDLE triggers start, attaching the observer in onResume is what kicks off
            // the first run.
            case IDLE:    start(); break; // begin (guarded if already running)
            case RUNNING: showProgress(state.text, state.percent); break;
            // takeResult resets the task to IDLE, so a later replay sees IDLE instead of
            // relaunching with the same result.
            case DONE:    launchGame(PangyaPrepareTask.takeResult()); break;
            case FAILED:  showError(state.text, "Tentar de novo", this::retry); break;
        }
    }

    /** "Tentar de novo": clear the failure so the next start() really runs, then begin. */
    private void retry() {
        // Needed because start returns early unless the phase is IDLE.
        PangyaPrepareTask.clearFailure();
        start();
    }

    private void start() {
        // Only start from a clean IDLE, so a run in flight is never duplicated.
        if (isFinishing() || PangyaPrepareTask.getState().phase != PangyaPrepareTask.Phase.IDLE) return;

        if (!hasStoragePermission()) {
            if (!permissionAsked) {
                permissionAsked = true;
                // A percent of -1 makes the bar indeterminate.
                showProgress("Pedindo permissão para ler a pasta Download...", -1);
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 1);
            } else {
                showPermissionError();
            }
            // When the prompt was shown, the run continues from onRequestPermissionsResult rather
            // than from here.
            return;
        }

        // Copy the bundled overlay files that are missing from the client folder.
        try {
            // Runs on the main thread, before the task's worker is started.
            PangyaOverlay.ensure(this, PangyaSetup.getClientDir());
        } catch (IOException e) {
            // The retry calls start directly, because the task is still IDLE here and no
            // clearFailure is needed.
            showError("Não consegui preparar a pasta Download/PangYa: " + e.getMessage(), "Tentar de novo", this::start);
            return;
        }

        // A non-null value is shown to the user exactly as returned.
        String clientProblem = PangyaClientCheck.problem(PangyaSetup.getClientDir());
        if (clientProblem != null) {
            showError(clientProblem, "Tentar de novo", this::start);
            return;
        }

        // The heavy work runs on PangyaPrepareTask's worker; progress arrives through onStateChanged().
        PangyaPrepareTask.start(this);
    }

    /** Preparation finished: open the game. Runs on the main thread. */
    private void launchGame(PangyaSetup.Result result) {
        // A null result means the task was not DONE when takeResult ran.
        if (result == null || isFinishing() || isDestroyed()) return;

        showProgress("Abrindo o jogo...", -1);
        Intent launch = new Intent(this, XServerDisplayActivity.class);
        launch.putExtra("container_id", result.containerId);
        launch.putExtra("shortcut_path", result.shortcutPath);
        launch.putExtra("pangya_close_app_on_exit", true);
        startActivity(launch);
        // No transition animation between the launcher and the game.
        overridePendingTransition(0, 0);
        // Finishing removes the launcher from the back stack, so leaving the game does not return
        // to it.
        finish();
    }

    private boolean hasStoragePermission() {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers for any other request code are ignored, since 1 is the only code this screen
        // uses.
        if (requestCode != 1) return;
        // Re-checks the real grants instead of grantResults, so a partial grant counts as a
        // denial.
        if (hasStoragePermission()) {
            start();
            return;
        }
        showPermissionError();
    }

    private void showPermissionError() {
        String message = "O PangYa precisa da permissão de arquivos para ler o jogo em Download/PangYa.";
        // The rationale flag is false after the user chose not to be asked again. In that case
        // only the settings screen can grant the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showError(message + " Toque em Permitir e aceite o pedido.", "Permitir", () -> ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 1));
        } else {
            showError(message + " Toque em Abrir configurações, entre em Permissões e permita o acesso a arquivos.", "Abrir configurações", this::openAppSettings);
        }
    }

    private void openAppSettings() {
        // When the user comes back from settings, onResume replays IDLE and start runs again with
        // the new grants.
        Intent launch = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        startActivity(launch);
    }

    private void showProgress(String status, int percent) {
        tvStatus.setText(status);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(percent < 0);
        if (percent >= 0) progressBar.setProgress(percent);
        tvMessage.setVisibility(View.GONE);
        btAction.setVisibility(View.GONE);
    }

    private void showError(String message, String actionLabel, Runnable action) {
        tvStatus.setText("Não foi possível abrir o jogo");
        progressBar.setVisibility(View.GONE);
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
        btAction.setText(actionLabel);
        // Each call replaces the click listener, so the button always runs the most recent action.
        btAction.setOnClickListener((v) -> action.run());
        btAction.setVisibility(View.VISIBLE);
    }
}

/*
 * Runs one game session. onCreate reads the container, the shortcut and the exit mode from the
 * intent. It then hooks a window listener into a new X server and starts the Wine guest and a game
 * watcher on that server. Map, unmap and content events from the server decide when the loading
 * overlay shows, through the shared gameWindows set and the mainGameContentReady flag. The watcher
 * reports the game's end or freeze through the Listener methods, which exit or ask the user. The
 * back key toggles an overlay menu whose buttons are rebuilt on every show.
 */
package com.caltania;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.displaytools.DisplayTools;
import com.caltania.pangya.PangyaGameWatcher;
import com.caltania.pangya.PangyaMenuPolicy;
import com.caltania.pangya.PangyaStartupGate;
import com.caltania.xenvironment.RootFS;
import com.caltania.xenvironment.WineGuest;
import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;
import com.caltania.xserver.XServer;
import com.pangyapp.R;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game screen: runs the launcher's shortcut in the Wine guest, shows the X server's display, covers the
 * startup with loading screens and closes when the game ends.
 */
public class XServerDisplayActivity extends AppCompatActivity implements PangyaGameWatcher.Listener {
    /** Overlay menu labels, in PangyaMenuPolicy.Entry order. */
    private static final String[] MENU_LABELS = {"Teclado", "Controles na tela", "Tela cheia", "Gerenciador de tarefas",
            "Janelas abertas", "Lupa", "Efeito de tela", "Picture-in-picture", "Logs", "Ajuda do touchpad", "Sair"};

    /**
     * Made in onCreate; its window manager's callbacks drive the loading overlay, and the game
     * watcher is built on it.
     */
    private XServer xServer;
    private PangyaGameWatcher gameWatcher;
    /**
     * Read from the launch intent; exitGame uses it to pick finishAffinity over finish.
     */
    private boolean closeAppOnExit;
    /**
     * Shown and hidden only through setLoadingVisible, which posts the change to the UI thread.
     */
    private View loadingView;
    private View menuView;
    private LinearLayout menuItems;
    /**
     * Fed the uptime of each title tap in milliseconds, it reports true when a tap completes the
     * gesture; once set, advancedUnlocked stays true for the activity's life.
     */
    private final PangyaMenuPolicy.TapGesture menuTitleTaps = new PangyaMenuPolicy.TapGesture();
    private boolean advancedUnlocked = false;
    // Written by the X server's window callbacks.
    private final Set<Integer> gameWindows = ConcurrentHashMap.newKeySet();
    /**
     * Set once, on the first content update of the main game window, and never reset; volatile
     * because the callbacks that set and read it can run off the UI thread.
     */
    private volatile boolean mainGameContentReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xserver_display_activity);
        loadingView = findViewById(R.id.LLLoading);
        menuView = findViewById(R.id.LLMenu);
        menuItems = findViewById(R.id.LLMenuItems);
        // Calling showMenu again after the unlock rebuilds the buttons, so the advanced entries
        // appear at once.
        findViewById(R.id.TVMenuTitle).setOnClickListener((v) -> {
            if (menuTitleTaps.onTap(SystemClock.uptimeMillis())) {
                advancedUnlocked = true;
                showMenu();
            }
        });

        Intent intent = getIntent();
        // A missing container_id asks for id 0; getContainerById returns null when no container
        // has that id, and the null goes on to WineGuest.
        Container container = new ContainerManager(this).getContainerById(intent.getIntExtra("container_id", 0));
        File shortcut = new File(intent.getStringExtra("shortcut_path"));
        closeAppOnExit = intent.getBooleanExtra("pangya_close_app_on_exit", false);

        xServer = new XServer();
        // Added before the guest starts, so the first windows the guest maps already reach this
        // listener.
        xServer.windowManager.addOnWindowModificationListener(new WindowManager.OnWindowModificationListener() {
            @Override
            public void onMapWindow(Window window) {
                // Records the id before the loading check, so a later unmap sees this window in
                // the set.
                if (PangyaStartupGate.isGameWindow(window.getClassName())) gameWindows.add(window.id);
                if (PangyaStartupGate.shouldDismissLoading(window.getClassName())) setLoadingVisible(false);
            }

            @Override
            public void onUnmapWindow(Window window) {
                // Removing the id first makes the second argument tell whether any other game
                // window is still mapped.
                gameWindows.remove(window.id);
                if (PangyaStartupGate.shouldShowTransitionLoading(window.getClassName(), !gameWindows.isEmpty())
                        || PangyaStartupGate.shouldShowPostSplashLoading(window.getClassName(), window.getWidth(), mainGameContentReady)) {
                    setLoadingVisible(true);
                }
            }

            @Override
            public void onUpdateWindowContent(Window window) {
                // Checks the flag first, so the overlay is hidden only once, on the first matching
                // update.
                if (!mainGameContentReady && PangyaStartupGate.isMainGameWindow(window.getClassName(), window.getWidth())) {
                    mainGameContentReady = true;
                    setLoadingVisible(false);
                }
            }
        });
        // Starts after the listener is in place and before the watcher, which gets this activity
        // as its Listener.
        new WineGuest(RootFS.find(this), container, shortcut).start();
        gameWatcher = new PangyaGameWatcher(xServer, this);
        gameWatcher.start();
    }

    public XServer getXServer() {
        return xServer;
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameWatcher.setPaused(false);
    }

    @Override
    protected void onPause() {
        // The watcher is paused before the activity leaves the foreground and resumed again in
        // onResume.
        gameWatcher.setPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        gameWatcher.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back hides an open menu and opens a closed one; it never finishes the activity by
        // itself.
        if (menuView.getVisibility() == View.VISIBLE) {
            menuView.setVisibility(View.GONE);
        } else {
            showMenu();
        }
    }

    @Override
    public void onGameEnded() {
        // The watcher can call from its own thread, so the exit is posted to the UI thread.
        runOnUiThread(this::exitGame);
    }

    @Override
    public void onGameFrozen() {
        // Aguardar only dismisses the dialog and leaves the session running; Fechar o jogo exits
        // the same way as a normal game end.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("O jogo parou de responder")
                .setMessage("Fechar o jogo ou aguardar mais um pouco?")
                .setPositiveButton("Fechar o jogo", (dialog, which) -> exitGame())
                .setNegativeButton("Aguardar", (dialog, which) -> dialog.dismiss())
                .show());
    }

    private void exitGame() {
        if (closeAppOnExit) {
            // finishAffinity also finishes the task's earlier activities, so the app's other
            // screens close with the game; finish closes only this screen.
            finishAffinity();
        } else {
            finish();
        }
    }

    private void setLoadingVisible(boolean visible) {
        // Posted to the UI thread because the window callbacks call it from the X server's side.
        runOnUiThread(() -> loadingView.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    private void showMenu() {
        // The buttons are rebuilt on every show, so a change to advancedUnlocked takes effect the
        // next time the menu opens.
        menuItems.removeAllViews();
        for (PangyaMenuPolicy.Entry entry : PangyaMenuPolicy.Entry.values()) {
            // Every session this app opens is PangYa's, and the app has no log viewer.
            if (!PangyaMenuPolicy.isVisible(entry, true, advancedUnlocked, false)) continue;
            Button button = new Button(this);
            // Labels are looked up by ordinal, so MENU_LABELS must keep the same length and order
            // as Entry.
            button.setText(MENU_LABELS[entry.ordinal()]);
            button.setOnClickListener((v) -> {
                menuView.setVisibility(View.GONE);
                onMenuEntry(entry);
            });
            menuItems.addView(button);
        }
        menuView.setVisibility(View.VISIBLE);
    }

    private void onMenuEntry(PangyaMenuPolicy.Entry entry) {
        // Only the keyboard and exit entries are handled here; every other entry goes to
        // DisplayTools along with the entry itself.
        if (entry == PangyaMenuPolicy.Entry.KEYBOARD) {
            // SHOW_FORCED toggles the soft keyboard on and off on each press.
            getSystemService(InputMethodManager.class).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else if (entry == PangyaMenuPolicy.Entry.EXIT) {
            exitGame();
        } else {
            DisplayTools.open(this, entry);
        }
    }
}

/*
 * Polls every two seconds for the game process in /proc and feeds its liveness, its CPU ticks, the
 * number of mapped game windows and the time of the last window redraw into GameExitDetector, then
 * turns its verdict into a listener callback. The window callbacks only update the shared mapped
 * set and lastDrawTime, and tick reads both on its own scheduled thread. A CLOSE verdict stops the
 * schedule before notifying the listener. An ASK verdict leaves the schedule running.
 */
package com.caltania.pangya;

import android.os.SystemClock;
import android.util.Log;

import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;
import com.caltania.xserver.XServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Wires {@link GameExitDetector} to the X server's window events and the ProjectG.exe process found in
 * {@code /proc}, and tells the listener when the game has ended or looks frozen.
 */
public class PangyaGameWatcher {
    private static final String TAG = "PangyaGameWatcher";
    /**
     * Used both as the first delay and as the gap between the end of one tick and the start of the
     * next, because scheduleWithFixedDelay is used.
     */
    private static final long PERIOD_MS = 2000L;

    public interface Listener {
        void onGameEnded();
        void onGameFrozen();
    }

    private final GameExitDetector detector = new GameExitDetector();
    private final Listener listener;
    /**
     * Ids of the mapped windows whose class marks them as the game. It is a concurrent set because
     * the callbacks add and remove ids while tick reads its size. Removing an id that was never
     * added leaves the set unchanged.
     */
    private final Set<Integer> mapped = ConcurrentHashMap.newKeySet();

    // Written by the window callbacks, read by the tick thread.
    private volatile long lastDrawTime = SystemClock.uptimeMillis();
    /**
     * Written through setPaused and read on the tick thread.
     */
    private volatile boolean paused;

    /**
     * Null while stopped. It is guarded by the instance lock in start and stop, so repeated start
     * calls never create a second schedule.
     */
    private ScheduledExecutorService executor;

    public PangyaGameWatcher(XServer xServer, Listener listener) {
        this.listener = listener;

        xServer.windowManager.addOnWindowModificationListener(new WindowManager.OnWindowModificationListener() {
            @Override
            public void onUpdateWindowContent(Window window) {
                // A content update on any window counts as a drawn frame, not only on the game
                // window.
                lastDrawTime = SystemClock.uptimeMillis();
            }

            @Override
            public void onMapWindow(Window window) {
                if (isGameWindow(window)) mapped.add(window.id);
            }

            @Override
            public void onUnmapWindow(Window window) {
                mapped.remove(window.id);
            }
        });
    }

    private static boolean isGameWindow(Window window) {
        // The match is on a prefix of the lower-cased class name, so any class that begins with
        // "projectg.exe" counts.
        return window.getClassName().toLowerCase().startsWith("projectg.exe");
    }

    public synchronized void start() {
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(this::tick, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a tick that is in progress. Clearing the field lets a later
            // start create a fresh executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Passed to the detector on every tick. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private void tick() {
        try {
            GameExitDetector.ProcStat game = findGameProcess();
            // A process in state 'Z' or 'X' is treated the same as having no matching process.
            boolean processAlive = game != null && game.state != 'Z'
                    && game.state != 'X';

            // CPU ticks are passed as 0 whenever the process isn't alive, which also keeps a null
            // game from being dereferenced.
            GameExitDetector.Action action = detector.update(
                    SystemClock.uptimeMillis(),
                    processAlive,
                    mapped.size(),
                    lastDrawTime,
                    processAlive ? game.cpuTicks : 0,
                    paused);

            if (action == GameExitDetector.Action.CLOSE) {
                Log.i(TAG, "Game ended (process " + (processAlive ? "alive, no window" : "gone") + "); closing");
                // Stopping before the callback means no later tick reports the end again. Because
                // tick runs on the executor, this call shuts down the executor's own thread.
                stop();
                listener.onGameEnded();
            } else if (action == GameExitDetector.Action.ASK) {
                Log.i(TAG, "Game frozen: no frame and no CPU use; asking the user");
                listener.onGameFrozen();
            }
        } catch (Throwable t) {
            // An escaping exception would cancel the scheduled task.
            Log.w(TAG, "tick failed", t);
        }
    }

    /**
     * Reads the stat file of every numeric /proc entry and returns the first one whose parsed comm
     * is exactly "ProjectG.exe". Unlike the window check, this match is case-sensitive. Returns
     * null when /proc can't be listed or nothing matches.
     */
    private static GameExitDetector.ProcStat findGameProcess() {
        File[] pids = new File("/proc").listFiles();
        if (pids == null) return null;

        for (File dir : pids) {
            String name = dir.getName();
            // Only names that start with a digit are treated as process ids. Entries such as self
            // are skipped.
            if (name.isEmpty() || !Character.isDigit(name.charAt(0))) continue;

            try {
                String stat = new String(
                        Files.readAllBytes(new File(dir, "stat").toPath()),
                        StandardCharsets.UTF_8);
                // trim drops the trailing newline before parsing.
                GameExitDetector.ProcStat parsed = GameExitDetector.parseProcStat(stat.trim());
                if (parsed != null && "ProjectG.exe".equals(parsed.comm)) return parsed;
            } catch (Exception e) {
                // The process may have exited between listFiles() and here.
            }
        }
        return null;
    }
}

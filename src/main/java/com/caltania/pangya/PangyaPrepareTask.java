/*
 * Keeps a process-wide state machine that goes from IDLE to RUNNING to DONE or FAILED, and back to
 * IDLE through takeResult or clearFailure. The worker runs three steps in order: the rootfs
 * install when needed, the Wine DLL fix, then PangyaSetup.ensure. It reports by posting new State
 * objects to the main looper, where setState stores each one and passes it to the observer if one
 * is attached. Since state is written only on the main thread, the static methods use no locking
 * and must be called there.
 */
package com.caltania.pangya;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltania.xenvironment.RootFSInstaller;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the "prepare the PangYa container" work once, process-wide, so it survives the Activity being
 * paused, stopped or recreated. Its progress and result are kept in static fields the launcher
 * re-attaches to.
 *
 * The worker thread never touches a View: every state change is posted to the main looper and read by
 * the Activity's {@link Observer}.
 */
abstract class PangyaPrepareTask {
    enum Phase { IDLE, RUNNING, DONE, FAILED }

    /**
     * One immutable snapshot of the task state, replaced wholesale on every change, so {@code phase},
     * {@code text} and {@code percent} are always read together.
     */
    static final class State {
        final Phase phase;
        final String text;
        /**
         * -1 means indeterminate progress, otherwise a value from 0 to 100.
         */
        final int percent;
        /** Non-null only while DONE. */
        final PangyaSetup.Result result;

        private State(Phase phase, String text, int percent, PangyaSetup.Result result) {
            this.phase = phase;
            this.text = text;
            this.percent = percent;
            this.result = result;
        }
    }

    private static final State IDLE = new State(Phase.IDLE, null, -1, null);

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // A single thread serialises prepares.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    // Written only on the main thread (posted there from the worker).
    private static State state = IDLE;

    /**
     * Holds a single listener, so attaching a new one replaces the old.
     */
    private static Observer observer; // main-thread only

    interface Observer {
        void onStateChanged(State state);
    }

    static State getState() {
        return state;
    }

    /** Attach the launcher (null to detach on pause). Immediately replays the current state so a returning UI repaints. Main thread only. */
    static void setObserver(Observer o) {
        observer = o;
        // The replay happens synchronously, so the observer can react, for example by calling
        // start, before setObserver returns.
        if (observer != null) observer.onStateChanged(state);
    }

    /** Begin a prepare if none is running and nothing is finished-but-unconsumed. Returns true iff it started one. Main thread only. */
    static boolean start(Context context) {
        // RUNNING: one is in flight. DONE: a result is waiting to be taken. Otherwise a new run starts.
        if (state.phase == Phase.RUNNING || state.phase == Phase.DONE) return false;

        // The worker holds only the application context, never the activity passed in.
        final Context appContext = context.getApplicationContext();
        // The state is set to RUNNING before the work is queued, so a second start on the main
        // thread sees RUNNING and returns false.
        setState(new State(Phase.RUNNING, "Preparando o jogo...", -1, null));
        WORKER.execute(() -> run(appContext));
        return true;
    }

    /** If the prepare finished successfully, hand over its result and clear the model. Main thread only. */
    static PangyaSetup.Result takeResult() {
        if (state.phase != Phase.DONE) return null;
        PangyaSetup.Result result = state.result;
        // Assigned directly rather than through setState, so the observer is not told about the
        // reset.
        state = IDLE; // don't hand the result out twice
        return result;
    }

    /** Clears a failure so the next visit can start a fresh run. Main thread only. */
    static void clearFailure() {
        // Also assigned without notifying the observer. RUNNING and DONE are left untouched.
        if (state.phase == Phase.FAILED) state = IDLE;
    }

    private static void setState(State value) {
        state = value;
        if (observer != null) observer.onStateChanged(value);
    }

    /** Worker-thread entry: performs the prepare and posts every state change to the main thread. */
    private static void run(Context appContext) {
        try {
            if (RootFSInstaller.isInstallNeeded(appContext)) {
                progress("Instalando os arquivos do sistema (só na primeira vez, pode levar alguns minutos)...", 0);
                // Each progress callback posts its own RUNNING state, and the main looper applies
                // them in posting order.
                boolean ok = RootFSInstaller.installBlocking(appContext,
                    (p) -> progress("Instalando os arquivos do sistema (só na primeira vez, pode levar alguns minutos)... " + p + "%", p));
                if (!ok) throw new PangyaSetup.SetupException("Não foi possível instalar os arquivos do sistema. Confira se há espaço livre no aparelho e tente de novo.");
            }
            progress("Corrigindo as DLLs do Wine...", -1);
            PangyaSetup.ensureWineDlls(appContext);
            // The percent uses integer math, so step 2 of 3 gives 66. A total of 0 throws
            // ArithmeticException, which ends in FAILED through the RuntimeException branch.
            PangyaSetup.Result result = PangyaSetup.ensure(appContext, (step, total, message) ->
                progress(message, step * 100 / total));
            // Posted after every progress post from this run, so DONE is the last state applied.
            MAIN.post(() -> setState(new State(Phase.DONE, null, 100, result)));
        } catch (PangyaSetup.SetupException e) {
            Log.e("PangyaPrepare", "setup failed", e);
            MAIN.post(() -> setState(new State(Phase.FAILED, e.getMessage(), -1, null)));
        } catch (RuntimeException e) {
            Log.e("PangyaPrepare", "setup crashed", e);
            // Unexpected runtime errors get a generic message that names only the exception class.
            MAIN.post(() -> setState(new State(Phase.FAILED,
                    "Algo deu errado ao preparar o jogo (" + e.getClass().getSimpleName() + "). Tente de novo.", -1, null)));
        }
    }

    private static void progress(String text, int percent) {
        MAIN.post(() -> setState(new State(Phase.RUNNING, text, percent, null)));
    }
}

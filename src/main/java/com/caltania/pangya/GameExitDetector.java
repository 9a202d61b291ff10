/*
 * Decides from periodic samples whether a running game has exited, lost its windows or gone idle,
 * keeping its timers across update calls. It returns CLOSE once the process stays absent 2 s after
 * being seen, or windows stay gone 6 s after one existed. It returns ASK once when nothing was
 * drawn for 20 s and CPU use over a 10 s window is at most 50 ticks. parseProcStat reads a Linux
 * /proc stat line into the CPU ticks that update expects.
 */
package com.caltania.pangya;

public final class GameExitDetector {
    public enum Action { NONE, CLOSE, ASK }

    private static final long GONE_MS = 2000;
    private static final long NO_WINDOW_MS = 6000;
    private static final long WAKE_MS = 20000;
    private static final long IDLE_WINDOW_MS = 10000;
    private static final long IDLE_CPU_TICKS = 50;

    private boolean gameSeen = false;
    private long goneSince = -1;
    private boolean hadWindow = false;
    private long noWindowSince = -1;
    private long idleCheckSince = -1;
    private long idleCheckCpuTicks = 0;
    private boolean asked = false;

    public Action update(long now, boolean gameRunning, int gameWindows, long lastDrawTime, long gameCpuTicks, boolean paused) {
        // Pausing restarts every timer but keeps gameSeen, hadWindow and asked.
        if (paused) {
            goneSince = -1L;
            noWindowSince = -1L;
            idleCheckSince = -1L;
            return Action.NONE;
        }
        if (!gameRunning) {
            if (!gameSeen) return Action.NONE;
            // Example: the first absent sample at 1000 ms starts the timer, and a sample at 3000
            // ms returns CLOSE.
            if (goneSince < 0L) goneSince = now;
            return now - goneSince >= GONE_MS ? Action.CLOSE : Action.NONE;
        }
        gameSeen = true;
        goneSince = -1L;
        if (gameWindows > 0) {
            hadWindow = true;
            noWindowSince = -1L;
        } else if (hadWindow) {
            if (noWindowSince < 0L) noWindowSince = now;
            if (now - noWindowSince >= NO_WINDOW_MS) return Action.CLOSE;
        }
        // Drawing within 20 s clears asked, so a later idle spell can ask again.
        if (!hadWindow || now - lastDrawTime < WAKE_MS) {
            idleCheckSince = -1L;
            asked = false;
            return Action.NONE;
        }
        if (idleCheckSince < 0L) {
            idleCheckSince = now;
            idleCheckCpuTicks = gameCpuTicks;
            return Action.NONE;
        }
        if (now - idleCheckSince < IDLE_WINDOW_MS) return Action.NONE;
        // Example: 1000 ticks at the window start and 1040 ten seconds later give used 40, which
        // is within 50, so the result is ASK.
        long used = gameCpuTicks - idleCheckCpuTicks;
        idleCheckSince = now;
        idleCheckCpuTicks = gameCpuTicks;
        if (used <= IDLE_CPU_TICKS && !asked) {
            asked = true;
            return Action.ASK;
        }
        return Action.NONE;
    }

    public static final class ProcStat {
        public final int pid;
        public final String comm;
        public final char state;
        public final long cpuTicks;

        ProcStat(int pid, String comm, char state, long cpuTicks) {
            this.pid = pid;
            this.comm = comm;
            this.state = state;
            this.cpuTicks = cpuTicks;
        }
    }

    public static ProcStat parseProcStat(String line) {
        if (line == null) return null;
        int open = line.indexOf('(');
        int close = line.lastIndexOf(')');
        // lastIndexOf keeps a comm that contains ')' intact, and text must follow the ') ' gap.
        if (open <= 0 || close < open || close + 2 >= line.length()) return null;
        try {
            int pid = Integer.parseInt(line.substring(0, open).trim());
            String comm = line.substring(open + 1, close);
            // fields[0] is the state, so indexes 11 and 12 are utime and stime.
            String[] fields = line.substring(close + 2).trim().split(" +");
            if (fields.length < 13) return null;
            long utime = Long.parseLong(fields[11]);
            long stime = Long.parseLong(fields[12]);
            return new ProcStat(pid, comm, fields[0].charAt(0), utime + stime);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/*
 * Measures elapsed wall-clock milliseconds between start and stop, leaving out time spent between
 * pause and resume. start resets the paused total, each resume adds its pause length to it, and
 * stop returns the elapsed time minus that total.
 */
package app.util2;

public class CountUpTimer {
    public long startTime = 0L;
    public long pauseTime = 0L;
    public long pausedTotal = 0L;

    public void start() {
        pausedTotal = 0L;
        pauseTime = 0L;
        startTime = System.currentTimeMillis();
        Logger.logDebugTag("CountUpTimeUtil", String.format("start %d", startTime));
    }

    public long stop() {
        long stopTime = System.currentTimeMillis();
        long duration = stopTime - startTime;
        Logger.logDebugTag("CountUpTimeUtil", String.format("stop (%d - %d) = %d, ", duration, pausedTotal, duration - pausedTotal));
        // For example, started at 0, paused from 1000 to 1500 and stopped at 3000 gives 3000 - 500
        // = 2500.
        return duration - pausedTotal;
    }

    public void pause() {
        pauseTime = System.currentTimeMillis();
        Logger.logDebugTag("CountUpTimeUtil", String.format("pause %d", pauseTime));
    }

    public long resume() {
        // Without a pending pause there is nothing to add, so resume returns 0 and leaves the
        // total unchanged.
        if (pauseTime == 0L) {
            return 0L;
        }

        long resumeTime = System.currentTimeMillis();
        long durationPaused = resumeTime - pauseTime;
        pausedTotal += durationPaused;
        Logger.logDebugTag("CountUpTimeUtil", String.format("resume (%d-%d) = %d", resumeTime, pauseTime, durationPaused));
        pauseTime = 0L;
        return durationPaused;
    }
}

package net.velnetec.blackeye;

import java.util.HashSet;
import java.util.Set;

/**
 * Pure state machine for the idle screensaver: arms a 10-minute timer on
 * resume, ignores stale finish callbacks via a generation counter, swallows
 * the held-down wake key until its matching release, and re-arms instead of
 * starting while the host reports it is blocked.
 */
final class IdleScreensaver {
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    static final long IDLE_MS = 10 * 60 * 1000;
    private final Scheduler scheduler;
    private final Host host;
    private final Set<Integer> swallowedKeys = new HashSet<>();
    /**
     * One stored instance, so cancel matches the exact Runnable that post scheduled.
     */
    private final Runnable deadline = this::expire;
    private boolean resumed, active;
    private int generation;

    interface Scheduler { void post(Runnable r, long delay); void cancel(Runnable r); }
    interface Host { boolean blocked(); void start(int token); void stop(); }

    IdleScreensaver(Scheduler scheduler, Host host) {
        this.scheduler = scheduler;
        this.host = host;
    }

    private void arm() {
        // Cancelling first keeps at most one deadline pending; when not resumed this only cancels.
        scheduler.cancel(deadline);
        if (resumed) scheduler.post(deadline, IDLE_MS);
    }

    /** Starts counting idle time from now. */
    void resume() { resumed = true; activity(); }
    /** Cancels the timer, drops a running takeover, and forgets in-flight swallowed keys. */
    void suspend() { resumed = false; activity(); swallowedKeys.clear(); }

    boolean isActive() { return active; }

    /** Activity: bump the generation (stranding a mid-flight end callback) and reset the countdown. */
    void activity() {
        generation++;
        if (active) {
            active = false;
            host.stop();
        }
        arm();
    }

    private void expire() {
        if (!resumed) return;
        // While blocked, wait another full IDLE_MS rather than start.
        if (host.blocked()) { arm(); return; }
        active = true;
        // Pre-increment gives a token no earlier run had; any later activity bumps generation past
        // it, so its finish is ignored.
        host.start(++generation);
    }

    /** Host reports the takeover finished; idle counting restarts only when the token still matches. */
    void finished(int token) {
        // The active check also ignores a repeated finish for the same token.
        if (token == generation && active) {
            active = false;
            arm();
        }
    }

    /**
     * Screensaver owns dispatch as long as it is (or was, for a held pair) up.
     * A fresh down marks the key; an up unmarks it. Both wake the screensaver.
     */
    boolean key(int code, boolean down) {
        // Decided before activity() clears active, so the waking key itself is swallowed.
        boolean swallow = active || swallowedKeys.contains(code);
        if (swallow && down) swallowedKeys.add(code);
        if (!down) swallowedKeys.remove(code);
        activity();
        return swallow;
    }

    /** True if the screensaver was up and the touch only woke it; caller swallows the event. */
    boolean touch() {
        boolean woke = active;
        activity();
        return woke;
    }
}

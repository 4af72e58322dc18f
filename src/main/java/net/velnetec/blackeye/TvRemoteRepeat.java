package net.velnetec.blackeye;

/**
 * Converts one physical D-pad hold into one immediate navigation step followed
 * by its own timed repeats. Only the initial key-down (repeat count 0) starts a
 * hold; the system's own key repeats are ignored.
 */
final class TvRemoteRepeat {
    static final long HOLD_DELAY_MS = 450L;

    interface Scheduler {
        void post(Runnable task, long delayMs);
        void cancel(Runnable task);
    }

    interface Host {
        boolean ready();
        void move(String direction);
    }

    private final Scheduler scheduler;
    private final Host host;
    private final long interval;
    private final Runnable repeat = this::repeat;
    /**
     * An empty direction means no hold is active.
     */
    private String held = "";
    private long downTime = Long.MIN_VALUE;

    TvRemoteRepeat(Scheduler scheduler, Host host, boolean dense) {
        this.scheduler = scheduler;
        this.host = host;
        interval = dense ? 110L : 90L;
    }

    void down(String direction, long eventTime, int repeatCount) {
        // Skips system key repeats and a second delivery of the same key-down, which would
        // otherwise double the first step.
        if (repeatCount != 0 || (direction.equals(held) && eventTime == downTime)) return;
        stop();
        held = direction;
        downTime = eventTime;
        host.move(direction);
        scheduler.post(repeat, HOLD_DELAY_MS);
    }

    void up(String direction, long eventTime) {
        // An up older than the current hold's key-down is ignored.
        if (direction.equals(held) && eventTime >= downTime) stop();
    }

    void stop() {
        held = "";
        downTime = Long.MIN_VALUE;
        scheduler.cancel(repeat);
    }

    private void repeat() {
        if (held.isEmpty()) return;
        // When the host is not ready the step is skipped, but repeating continues.
        if (host.ready()) host.move(held);
        // Checked again because move may have called stop.
        if (!held.isEmpty()) scheduler.post(repeat, interval);
    }
}

/*
 * Measures how long playback waits without its position moving and answers NONE, RETRY or
 * EXHAUSTED. Callers sample periodically, report the first rendered frame and call discontinuity
 * after seeks. At most two retries are granted per reset.
 */
package net.velnetec.blackeye;

// Detects stalled startup or rebuffering; waits longer before the first frame has rendered.
final class VodRecovery {
  static final int NONE = 0, RETRY = 1, EXHAUSTED = 2;
  static final long STARTUP_MS = 45_000L, STALL_MS = 20_000L;
  private long waitingSince = -1, lastPosition = -1;
  private boolean rendered; private int attempts;

  void reset() { waitingSince = lastPosition = -1; rendered = false; attempts = 0; }
  void frameRendered() { rendered = true; }
  void discontinuity() { waitingSince = lastPosition = -1; }
  int attempts() { return attempts; }

  int sample(long now, long position, boolean waiting, boolean narrowlyPlaying) {
    // Leaving the waiting state clears the timer and records the current position.
    if (!waiting || !narrowlyPlaying) { waitingSince = -1; lastPosition = position; return NONE; }
    // Movement of more than 300 ms counts as progress and restarts the timer.
    if (waitingSince < 0 || lastPosition < 0 || Math.abs(position - lastPosition) > 300) {
      waitingSince = now; lastPosition = position; return NONE;
    }
    if (now - waitingSince < (rendered ? STALL_MS : STARTUP_MS)) return NONE;
    // Restarting the timer means each decision needs a full interval. After a frame has rendered,
    // RETRY comes at 20 s and 40 s and EXHAUSTED at 60 s.
    waitingSince = now;
    if (attempts >= 2) return EXHAUSTED;
    attempts++;
    return RETRY;
  }
}

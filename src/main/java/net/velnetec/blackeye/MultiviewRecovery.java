/*
 * Compares rendered-frame counts across samples to detect a stall, and limits recovery attempts
 * with a growing delay, clearing them after a long healthy stretch.
 */
package net.velnetec.blackeye;

final class MultiviewRecovery {
  private long sampleAt;
  private long progressAt;
  private long lastFrames;
  private long healthySince = -1L;
  private int attempts;

  void start(long now, long frames) {
    attempts = 0;
    restartClock(now, frames);
  }

  void restartClock(long now, long frames) {
    sampleAt = now;
    progressAt = now;
    lastFrames = frames;
    healthySince = -1L;
  }

  boolean stalled(long now, long frames, boolean foregroundReady, boolean bufferingOrLoading,
      boolean codecTransitioning) {
    if (frames > lastFrames) progressAt = now;
    boolean progressed = frames > lastFrames;
    // The healthy stretch breaks on no new frames, a foreground not ready, or more than 5 s since
    // the previous sample; 30 s unbroken clears attempts.
    if (!progressed || !foregroundReady || now - sampleAt > 5_000) {
      healthySince = -1L;
    } else {
      if (healthySince < 0L) healthySince = now;
      if (healthy(now)) attempts = 0;
    }
    sampleAt = now;
    lastFrames = frames;
    long threshold = bufferingOrLoading || codecTransitioning ? 35_000L : 60_000L;
    return now - progressAt >= threshold;
  }

  boolean healthy(long now) {
    return healthySince >= 0L && now - healthySince >= 30_000L;
  }

  boolean retry(long now, long frames) {
    if (attempts >= 6) return false;
    attempts++;
    restartClock(now, frames);
    return true;
  }

  long retryDelayMs() {
    // Attempts 1 to 4 give 1,500, 3,000, 6,000 and 12,000 ms, and later attempts stay at the
    // 12,000 ms cap; 0 gives 1,500.
    return Math.min(12_000L, 1_500L << Math.max(0, attempts - 1));
  }
}

/*
 * Watches presentation timestamps and reports once, when two consecutive windows of 48 frame
 * intervals both look fast; after that it always returns false.
 */
package net.velnetec.blackeye;

final class MultiviewFrameCadence {
  private static final int WINDOW = 48;
  private long previousUs = Long.MIN_VALUE;
  private int samples;
  private int fastSamples;
  private int highWindows;
  private long durationUs;
  private boolean confirmed;

  boolean observe(long presentationTimeUs) {
    if (confirmed) return false;
    if (previousUs == Long.MIN_VALUE) { previousUs = presentationTimeUs; return false; }
    long delta = presentationTimeUs - previousUs;
    previousUs = presentationTimeUs;
    // A backward, repeated or over-100 ms step discards the current window and the streak of fast
    // windows.
    if (delta <= 0 || delta > 100_000) { highWindows = 0; reset(); return false; }
    samples++;
    durationUs += delta;
    if (delta < 29_411) fastSamples++;
    if (samples < WINDOW) return false;
    // A window is fast with at least 38 intervals under 29,411 µs and at most 1,411,764 µs in
    // total; 48 intervals of 20,000 µs (960,000 total) qualify.
    boolean high = fastSamples >= 38 && durationUs > 0 && (long) WINDOW * 1_000_000L > durationUs * 34L;
    highWindows = high ? highWindows + 1 : 0;
    reset();
    if (highWindows >= 2) { confirmed = true; return true; }
    return false;
  }

  private void reset() { samples = 0; fastSamples = 0; durationUs = 0; }
}

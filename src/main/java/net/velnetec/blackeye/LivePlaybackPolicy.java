/*
 * Declares fixed millisecond bounds and a live target offset as constants.
 */
package net.velnetec.blackeye;

final class LivePlaybackPolicy {
  static final int MINIMUM_MS = 15_000;
  static final int MAXIMUM_MS = 45_000;
  static final long TARGET_OFFSET_MS = 12_000;

  private LivePlaybackPolicy() {}
}

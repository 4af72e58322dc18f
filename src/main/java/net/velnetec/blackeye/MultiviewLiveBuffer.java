package net.velnetec.blackeye;

/** Caps the live target offset at the window duration for dynamic live windows. */
final class MultiviewLiveBuffer {
  /**
   * Same value as Media3's C.TIME_UNSET.
   */
  private static final long UNSET = -9_223_372_036_854_775_807L;

  static long targetOffsetUs(boolean multiview, boolean liveDynamicWindow,
      long windowDurationUs, long requestedOffsetUs) {
    // An unset request takes the whole window; otherwise the request is capped by it.
    // Non-multiview or non-dynamic cases return the request unchanged.
    if (!multiview || !liveDynamicWindow || windowDurationUs <= 0) return requestedOffsetUs;
    if (requestedOffsetUs == UNSET) return windowDurationUs;
    return Math.min(requestedOffsetUs, windowDurationUs);
  }
}

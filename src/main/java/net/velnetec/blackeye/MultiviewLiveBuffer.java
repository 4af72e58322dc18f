package net.velnetec.blackeye;

import androidx.media3.common.C;

/** Caps the live target offset at the window duration for dynamic live windows. */
final class MultiviewLiveBuffer {
  static long targetOffsetUs(boolean multiview, boolean liveDynamicWindow,
      long windowDurationUs, long requestedOffsetUs) {
    // An unset request takes the whole window; otherwise the request is capped by it.
    // Non-multiview or non-dynamic cases return the request unchanged.
    if (!multiview || !liveDynamicWindow || windowDurationUs <= 0) return requestedOffsetUs;
    if (requestedOffsetUs == C.TIME_UNSET) return windowDurationUs;
    return Math.min(requestedOffsetUs, windowDurationUs);
  }
}

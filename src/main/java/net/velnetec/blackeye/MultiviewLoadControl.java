/*
 * Configures a DefaultLoadControl with fixed buffer durations, no back buffer and a byte target
 * set by the hardwareAcceleration and compact flags. When the original flag is set,
 * shouldStartPlayback caps the target live offset it judges against at the live window's duration,
 * using MultiviewLiveBuffer.
 */
package net.velnetec.blackeye;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

final class MultiviewLoadControl extends DefaultLoadControl {
  private final boolean original;
  private final Timeline.Period period = new Timeline.Period();
  private final Timeline.Window window = new Timeline.Window();

  MultiviewLoadControl(boolean compact, boolean hardwareAcceleration, boolean original) {
    super(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
      /* minBufferMs */ 18_000,
      /* maxBufferMs */ 36_000,
      /* bufferForPlaybackMs */ 6_000,
      /* bufferForPlaybackAfterRebufferMs */ 8_000,
      (hardwareAcceleration ? (compact ? 12 : 16) : (compact ? 4 : 6)) * 1024 * 1024,
      /* prioritizeTimeOverSizeThresholds */ false,
      /* backBufferDurationMs */ 0,
      /* retainBackBufferFromKeyframe */ false);
    this.original = original;
  }

  @Override
  public boolean shouldStartPlayback(Parameters parameters) {
    if (!original || parameters.timeline.isEmpty()) return super.shouldStartPlayback(parameters);
    int index = parameters.timeline.getIndexOfPeriod(parameters.mediaPeriodId.periodUid);
    if (index < 0) return super.shouldStartPlayback(parameters);
    parameters.timeline.getPeriod(index, period);
    parameters.timeline.getWindow(period.windowIndex, window);
    // For a live dynamic window of 20 s, a requested 30 s offset becomes 20 s and an unset one
    // also becomes 20 s; other windows keep the request.
    long target = MultiviewLiveBuffer.targetOffsetUs(original,
      window.isLive() && window.isDynamic, window.durationUs, parameters.targetLiveOffsetUs);
    // An unchanged target passes the player's Parameters through; only a capped one is rebuilt,
    // with every other field copied.
    if (target == parameters.targetLiveOffsetUs) return super.shouldStartPlayback(parameters);
    return super.shouldStartPlayback(new Parameters(parameters.playerId, parameters.timeline,
      parameters.mediaPeriodId, parameters.playbackPositionUs, parameters.bufferedDurationUs,
      parameters.playbackSpeed, parameters.playWhenReady, parameters.rebuffering, target,
      parameters.lastRebufferRealtimeMs));
  }
}

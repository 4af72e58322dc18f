/*
 * Turns Left/Right and the media seek keys into a paused scrub preview for on-demand playback,
 * then seeks once when the key is released. Every key event goes through handle(). A first DPAD
 * press passes through, and only a key still held when the startDirectionalHold timer fires, which
 * re-enters handle with directionalCommit set, starts a session. While active, step moves a
 * private preview position, renderPreview paints it on the time bar and label, and the repeat
 * runnable keeps stepping. finish seeks, restores the controller timeout, buffering mode,
 * subtitles and play state saved at session start, then calls Finished; after dispose, handle
 * returns false and Finished is no longer called.
 */
package net.velnetec.blackeye;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import java.util.Locale;

final class NativeVodScrubber {
  static final long REWIND_STEP_MS = 20 * 1000L;
  static final long FORWARD_STEP_MS = 60 * 1000L;
  static final long FAST_FORWARD_STEP_MS = 5 * 60 * 1000L;
  /**
   * Serves both as the hold delay before a DPAD press becomes a scrub and as the pause before the
   * first repeated step.
   */
  static final long FIRST_REPEAT_MS = 350L;
  static final long REPEAT_MS = 140L;
  /**
   * Holding Right gives five steps of 60 s each, then 300 s per step from the sixth on, until the
   * direction changes or a new session starts.
   */
  static final int FORWARD_MINUTE_STEPS = 5;

  /**
   * Receives true only when the session ended by seeking to the preview position.
   */
  interface Finished {
    void run(boolean seeked);
  }

  private final Player player;
  private final PlayerView playerView;
  private final Finished finished;
  private final View nextEpisode;
  private final PlayerControlView controls;
  private final TimeBar timeBar;
  private final TextView positionLabel;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Fires FIRST_REPEAT_MS after a first DPAD down unless a release or another key cleared it, and
   * replays that key as a committed down so handle starts the session; it does nothing once focus
   * has left the player window.
   */
  private final Runnable startDirectionalHold = new Runnable() {
    @Override
    public void run() {
      int key = pendingDirectionCode;
      pendingDirectionCode = 0;
      if (!disposed && key != 0 && playerView.hasWindowFocus()) {
        handle(new KeyEvent(KeyEvent.ACTION_DOWN, key), true);
      }
    }
  };
  /**
   * Steps in the held key's direction every REPEAT_MS; the active check stops the chain once
   * finish has run.
   */
  private final Runnable repeat = new Runnable() {
    @Override
    public void run() {
      if (!active) return;
      step(direction(heldCode));
      handler.postDelayed(this, REPEAT_MS);
    }
  };

  private boolean active;
  /**
   * Play-when-ready at session start, restored by finish only when restoreControls is true.
   */
  private boolean resume;
  /**
   * Set when Back cancels a session, so the matching Back release is swallowed too.
   */
  private boolean consumeBackUp;
  private long duration;
  /**
   * Preview target in ms; the player only moves to it in finish.
   */
  private long position;
  /**
   * Key whose release commits the session and whose direction the repeat runnable follows.
   */
  private int heldCode;
  /**
   * DPAD key waiting for hold confirmation, 0 when none.
   */
  private int pendingDirectionCode;
  private int previousTimeout;
  private int subtitleVisibility;
  private int forwardSteps;
  private boolean disposed;

  NativeVodScrubber(
      Player player, PlayerView playerView, Finished finished, View nextEpisode) {
    this.player = player;
    this.playerView = playerView;
    this.finished = finished;
    this.nextEpisode = nextEpisode;
    controls = playerView.findViewById(androidx.media3.ui.R.id.exo_controller);
    timeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
    positionLabel = playerView.findViewById(androidx.media3.ui.R.id.exo_position);
    // The controller redraws progress on its own schedule, so the preview is repainted on each
    // update to keep the real position from showing through.
    controls.setProgressUpdateListener((position, bufferedPosition) -> renderPreview());
  }

  boolean isActive() { return active; }
  long previewPositionMs() { return position; }

  /**
   * Returns true when the event is consumed and must not reach the rest of the player.
   */
  boolean handle(KeyEvent event, boolean directionalCommit) {
    if (disposed) return false;
    int key = event.getKeyCode();
    if (consumeBackUp && key == KeyEvent.KEYCODE_BACK
        && event.getAction() == KeyEvent.ACTION_UP) {
      consumeBackUp = false;
      return true;
    }
    // Back during a session discards the preview and restores play state; both its down and up are
    // consumed.
    if (active && key == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        consumeBackUp = true;
        cancel(true);
      }
      return true;
    }
    int direction = direction(key);
    // Releasing the pending key before the hold timer fires cancels it, so a quick tap never
    // becomes a scrub.
    if (key == pendingDirectionCode && event.getAction() == KeyEvent.ACTION_UP) {
      clearPendingDirection();
    }
    if (direction == 0) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) clearPendingDirection();
      // Any down here cancels a pending hold; during a session every non-direction key except
      // volume is swallowed.
      return active && key != KeyEvent.KEYCODE_VOLUME_UP
          && key != KeyEvent.KEYCODE_VOLUME_DOWN
          && key != KeyEvent.KEYCODE_VOLUME_MUTE;
    }
    if (!active && !directionalCommit) {
      // A plain Left/Right tap passes through; only a DPAD key still held after
      // the first repeat delay enters the scrubber, and its repeats are consumed.
      if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
          && event.getAction() == KeyEvent.ACTION_DOWN) {
        if (event.getRepeatCount() == 0) {
          clearPendingDirection();
          pendingDirectionCode = key;
          handler.postDelayed(startDirectionalHold, FIRST_REPEAT_MS);
          return false;
        }
        // System repeats of the pending key are swallowed until the hold timer starts the session;
        // media seek keys fall through to return false unless the caller commits them.
        if (pendingDirectionCode == key) return true;
      }
      return false;
    }
    if (event.getAction() == KeyEvent.ACTION_UP) {
      // Only the held key's release ends the session, seeking unless the system canceled the
      // event; other releases are just consumed.
      if (active && heldCode == key) finish(!event.isCanceled(), true);
      return true;
    }
    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
    // Repeats from the system are ignored because the repeat runnable paces stepping itself.
    if (event.getRepeatCount() != 0) return true;
    clearPendingDirection();
    if (!active) {
      duration = player.getDuration();
      // An unknown or non-positive duration or an unseekable item consumes the key without
      // starting a session.
      if (duration <= 0 || !player.isCurrentMediaItemSeekable()
          || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return true;
      active = true;
      resume = player.getPlayWhenReady();
      position = player.getCurrentPosition();
      forwardSteps = 0;
      previousTimeout = playerView.getControllerShowTimeoutMs();
      // A timeout of 0 keeps the controller on screen for the whole session.
      playerView.setControllerShowTimeoutMs(0);
      playerView.showController();
      // Show the bar during preview, never the buffering spinner.
      playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
      if (nextEpisode != null) nextEpisode.setVisibility(View.GONE);
      if (playerView.getSubtitleView() != null) {
        subtitleVisibility = playerView.getSubtitleView().getVisibility();
        playerView.getSubtitleView().setVisibility(View.INVISIBLE);
      }
      // Pausing keeps playback from moving while the preview position changes.
      player.pause();
    }
    // Switching direction within a session restarts the one-minute forward steps.
    if (direction(heldCode) != direction) forwardSteps = 0;
    heldCode = key;
    // Removing any pending repeat first keeps only one repeat chain running; the first step is
    // immediate.
    handler.removeCallbacks(repeat);
    step(direction);
    handler.postDelayed(repeat, FIRST_REPEAT_MS);
    return true;
  }

  static int direction(int key) {
    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND
        || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) return -1;
    if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        || key == KeyEvent.KEYCODE_MEDIA_NEXT) return 1;
    return 0;
  }

  private void step(int direction) {
    long interval;
    if (direction < 0) {
      interval = REWIND_STEP_MS;
    } else {
      // Forward steps start at one minute and switch to five minutes after a few repeats.
      interval = forwardSteps < FORWARD_MINUTE_STEPS
          ? FORWARD_STEP_MS : FAST_FORWARD_STEP_MS;
      forwardSteps = Math.min(FORWARD_MINUTE_STEPS, forwardSteps + 1);
    }
    // Results are clamped to 0..duration−1000; e.g. duration 600000 at 570000 stepping +60000
    // gives 599000, and rewinding 20000 from 10000 gives 0.
    long maximum = Math.max(0L, duration - 1000L);
    long delta = direction * interval;
    position = Math.max(0L, Math.min(maximum, position + delta));
    renderPreview();
  }

  private void renderPreview() {
    // Does nothing outside a session, so controller progress updates then show the player's own
    // position.
    if (!active) return;
    if (timeBar != null) timeBar.setPosition(position);
    if (positionLabel != null) positionLabel.setText(time(position));
  }

  /**
   * Ends without seeking; with restoreControls false the player stays paused.
   */
  void cancel(boolean restoreControls) {
    finish(false, restoreControls);
  }

  private void clearPendingDirection() {
    pendingDirectionCode = 0;
    handler.removeCallbacks(startDirectionalHold);
  }

  /**
   * Timers are cleared even when no session is active, so this also drops a pending hold.
   */
  private void finish(boolean seek, boolean restoreControls) {
    clearPendingDirection();
    handler.removeCallbacks(repeat);
    if (!active) return;
    if (seek) player.seekTo(position);
    if (restoreControls) player.setPlayWhenReady(resume);
    active = false;
    // With active now false renderPreview draws nothing, so the bar and label are set from the
    // player here.
    if (timeBar != null) timeBar.setPosition(player.getCurrentPosition());
    if (positionLabel != null) positionLabel.setText(time(player.getCurrentPosition()));
    playerView.setControllerShowTimeoutMs(previousTimeout);
    // Buffering display is set to ALWAYS, not to the mode in use before the session.
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
    if (playerView.getSubtitleView() != null) {
      playerView.getSubtitleView().setVisibility(subtitleVisibility);
    }
    if (!disposed) finished.run(seek);
  }

  /**
   * disposed is set first so the cancel below skips Finished; all handler messages and the
   * progress listener are then removed.
   */
  void dispose() {
    disposed = true;
    cancel(false);
    handler.removeCallbacksAndMessages(null);
    controls.setProgressUpdateListener(null);
  }

  /**
   * E.g. 3725000 ms gives "1:02:05" and 125000 ms gives "02:05"; below one hour the minutes are
   * never above 59.
   */
  private static String time(long total) {
    long seconds = Math.max(0L, total / 1000L);
    long hours = seconds / 3600L;
    long minutes = seconds / 60L % 60L;
    long remaining = seconds % 60L;
    return hours > 0
        ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remaining)
        : String.format(Locale.US, "%02d:%02d", seconds / 60L, remaining);
  }
}

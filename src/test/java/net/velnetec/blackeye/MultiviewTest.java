/*
 * Drives the native multiview grid end to end through MainActivity, then checks the helpers it
 * rests on one by one: source rewriting, the data-spec resolver, focus moves, event status, frame
 * cadence, live offset and stall recovery. The first test makes bridge calls in the order the page
 * would (open, play, keys, picker, back, close) and checks the JavaScript event string the page
 * receives after each step. A MockWebServer answers every request with the same HLS playlist. The
 * later tests call static methods or fresh objects directly and need no activity.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.datasource.DataSpec;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 7 (MultiView) through MainActivity, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {
  /**
   * The source carries mv=1, which the rewrite requires (see the sources test), and a tile count
   * and live flag; the played cell is expected to ask for /api/media/event-1?live=1, so only live
   * survives.
   */
  static final String SOURCE = "https://media.example/api/compat/event-1?mv=1&mv_tiles=4&live=1";

  @Test public void multiviewPlaysTilesMovesAudioWithFocusPicksEventsAndCloses() throws Exception {
    // The dispatcher returns PlayerTest.PLAYLIST as an HLS playlist on every path, so the media
    // request and any follow-up fetch succeed alike.
    MockWebServer server = TestHosts.start(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(PlayerTest.PLAYLIST);
      }
    });
    try {
      MainActivity activity = MainActivityTest.start().get();
      MainActivityTest.loaded(activity);
      MainActivity.Bridge bridge = MainActivityTest.bridge(activity);
      // Opens session s1 with four tiles and a one-item event list; that single event, e1, is the
      // row the picker offers at position 0 later on.
      bridge.openMultiview("s1", 4, "[{\"key\":\"e1\",\"title\":\"Final\",\"status\":\"live\"}]", false);
      shadowOf(Looper.getMainLooper()).idle();
      // Relies on openMultiview adding the grid as the root's last child.
      NativeMultiview multiview = (NativeMultiview) MainActivityTest.root(activity)
          .getChildAt(MainActivityTest.root(activity).getChildCount() - 1);
      assertEquals(4, multiview.cells.length);
      assertTrue(multiview.cells[0].hasFocus());

      // Playing into cell 0 under generation g1 should create its player and send one media
      // request; TestHosts.take waits for the first path starting with /api/media/.
      bridge.multiviewPlay(0, "g1", SOURCE, "Final");
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(multiview.cells[0].player);
      RecordedRequest media = TestHosts.take(server, "/api/media/");
      assertEquals("/api/media/event-1?live=1", media.getPath());

      long now = SystemClock.uptimeMillis();
      // RIGHT from cell 0 of four lands on cell 1, as next(4, -1, 0, RIGHT) == 1 below; cell 0's
      // player is then expected to be muted.
      activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
      assertTrue(multiview.cells[1].hasFocus());
      assertEquals(0f, multiview.cells[0].player.getVolume(), 0f);
      // The generation is empty for cell 1 because g1 was only ever given to cell 0.
      assertEquals("window.__blackEyeMultiviewEvent?.({\"type\":\"focus\",\"session\":\"s1\",\"index\":1,\"generation\":\"\"})",
          MainActivityTest.page(activity).getLastEvaluatedJavascript());

      // A center press and release 50 ms apart open the event picker rather than acting on the
      // cell.
      activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
      activity.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
      AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(picker.isShowing());
      // Clicking row 0 picks e1, closes the picker and reports a select event for the focused
      // index 1.
      picker.getListView().performItemClick(null, 0, 0);
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(picker.isShowing());
      assertEquals("window.__blackEyeMultiviewEvent?.({\"session\":\"s1\",\"type\":\"select\",\"index\":1,\"key\":\"e1\"})",
          MainActivityTest.page(activity).getLastEvaluatedJavascript());

      // Back only tells the page to close; the grid stays attached until the page answers with
      // closeMultiview, which detaches it and drops cell 0's player.
      activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
      activity.dispatchKeyEvent(new KeyEvent(now, now + 150, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
      assertEquals("window.__blackEyeMultiviewEvent?.({\"type\":\"close\",\"session\":\"s1\"})",
          MainActivityTest.page(activity).getLastEvaluatedJavascript());
      bridge.closeMultiview();
      assertNull(multiview.getParent());
      assertNull(multiview.cells[0].player);
    } finally {
      // Shut down in finally so that a failed assertion still stops the server.
      server.shutdown();
    }
  }

  /**
   * A compat-hls segment passes with either constructor flag, a /api/media/ audio URL passes only
   * with true, and any other host throws IOException; assertSame shows a passed spec comes back
   * unchanged, not rebuilt.
   */
  @Test public void resolverPassesTrustedSegmentsAndRefusesOthers() throws Exception {
    DataSpec trusted = new DataSpec(Uri.parse("https://media.example/api/compat-hls/abc/seg1.ts"));
    assertSame(trusted, new NativeMultiviewResolver(false).resolveDataSpec(trusted));
    DataSpec audio = new DataSpec(Uri.parse("https://media.example/api/media/abc?m=a"));
    assertSame(audio, new NativeMultiviewResolver(true).resolveDataSpec(audio));
    assertThrows(IOException.class, () -> new NativeMultiviewResolver(false).resolveDataSpec(audio));
    assertThrows(IOException.class, () -> new NativeMultiviewResolver(true)
        .resolveDataSpec(new DataSpec(Uri.parse("https://elsewhere.example/api/compat/abc"))));
  }

  @Test public void sourcesNeedMvAndCarryTheirTileCountAndQualityOnce() {
    // trustedMedia refuses a non-default port and a path outside /api/compat/.
    assertFalse(NativeMultiview.trustedMedia(Uri.parse("https://media.example:8443/api/compat/x")));
    assertFalse(NativeMultiview.trustedMedia(Uri.parse("https://media.example/api/other/x")));
    // providerSource swaps /api/compat/ for /api/media/ and keeps only live and q in input order,
    // dropping mv, start and audio; without mv it throws.
    assertEquals("https://media.example/api/media/x?live=1&q=2",
        NativeMultiview.providerSource("https://media.example/api/compat/x?mv=1&live=1&start=5&q=2&audio=en"));
    assertThrows(IllegalArgumentException.class, () -> NativeMultiview.providerSource("https://media.example/api/compat/x?live=1"));
    assertThrows(IllegalArgumentException.class, () -> NativeMultiview.boundedSource("https://media.example/api/compat/x", 4, false, false));
    // Earlier mv_tiles, mv_quality and lite are dropped and fresh mv_quality, mv_tiles and mv_low
    // are appended: input tiles 2 and quality 3 with tile argument 4 give
    // mv_quality=2&mv_tiles=4&mv_low=0.
    assertEquals("https://media.example/api/compat/x?mv=1&mv_quality=2&mv_tiles=4&mv_low=0",
        NativeMultiview.boundedSource("https://media.example/api/compat/x?mv=1&mv_tiles=2&lite=1&mv_quality=3", 4, false, false));
    // The five-argument overload with tile argument 4 and flags true, false, true yields tiles 2,
    // quality 3, low 1; the next case with tile argument 2 and false, true, true yields quality 2,
    // tiles 2, low 0.
    assertEquals("https://media.example/api/compat/x?mv=1&mv_quality=3&mv_tiles=2&mv_low=1",
        NativeMultiview.boundedSource("https://media.example/api/compat/x?mv=1", 4, true, false, true));
    assertEquals("https://media.example/api/compat/x?mv=1&mv_quality=2&mv_tiles=2&mv_low=0",
        NativeMultiview.boundedSource("https://media.example/api/compat/x?mv=1", 2, false, true, true));
  }

  @Test public void focusMovesOverTheGridAndThePinnedRow() {
    // With second argument -1 and four tiles, RIGHT from 0 gives 1 and DOWN gives 2, a two-by-two
    // grid; with two tiles DOWN stays at 0, and an out-of-range 7 moved LEFT falls back to 0.
    assertEquals(1, MultiviewFocusNavigation.next(4, -1, 0, MultiviewFocusNavigation.RIGHT));
    assertEquals(2, MultiviewFocusNavigation.next(4, -1, 0, MultiviewFocusNavigation.DOWN));
    assertEquals(0, MultiviewFocusNavigation.next(2, -1, 0, MultiviewFocusNavigation.DOWN));
    assertEquals(0, MultiviewFocusNavigation.next(4, -1, 7, MultiviewFocusNavigation.LEFT));
    // With second argument 2, RIGHT from 3 stays at 3 and UP from 3 reaches 2; a tile count of 3
    // is refused.
    assertEquals(0, MultiviewFocusNavigation.next(4, 1, 1, MultiviewFocusNavigation.DOWN));
    assertEquals(3, MultiviewFocusNavigation.next(4, 2, 1, MultiviewFocusNavigation.RIGHT));
    assertEquals(2, MultiviewFocusNavigation.next(4, 2, 0, MultiviewFocusNavigation.LEFT));
    assertEquals(3, MultiviewFocusNavigation.next(4, 2, 3, MultiviewFocusNavigation.RIGHT));
    assertEquals(2, MultiviewFocusNavigation.next(4, 2, 3, MultiviewFocusNavigation.UP));
    assertThrows(IllegalArgumentException.class, () -> MultiviewFocusNavigation.next(3, -1, 0, 0));
  }

  @Test public void eventStatusFollowsAValidScheduleAndFilters() {
    // With a schedule window of 100 to 200, the time decides over the given status: 50 is
    // upcoming, 200 is already finished, 150 is live. A window with start equal to end is ignored
    // and the given status kept, and an unknown status from a non-schedule source becomes unknown.
    assertEquals("upcoming", MultiviewEventStatus.resolve("live", "schedule", 100, 200, 50));
    assertEquals("finished", MultiviewEventStatus.resolve("live", "schedule", 100, 200, 200));
    assertEquals("live", MultiviewEventStatus.resolve("upcoming", "schedule", 100, 200, 150));
    assertEquals("upcoming", MultiviewEventStatus.resolve("upcoming", "schedule", 100, 100, 150));
    assertEquals("unknown", MultiviewEventStatus.resolve("soon", "feed", 100, 200, 150));
    // The LIVE filter takes only live, INACTIVE also takes unknown, and ALL takes even finished.
    assertTrue(MultiviewEventStatus.matches(MultiviewEventStatus.LIVE, "live"));
    assertFalse(MultiviewEventStatus.matches(MultiviewEventStatus.LIVE, "unknown"));
    assertTrue(MultiviewEventStatus.matches(MultiviewEventStatus.INACTIVE, "unknown"));
    assertTrue(MultiviewEventStatus.matches(MultiviewEventStatus.ALL, "finished"));
  }

  @Test public void frameCadenceNeedsTwoHighWindowsInARow() {
    MultiviewFrameCadence cadence = new MultiviewFrameCadence();
    long time = 0;
    // Forty-nine observations 20,000 apart, then a 200,000 gap, then 95 more all return false; the
    // next returns true and the one after false again, so true marks a single crossing, not a
    // lasting state.
    for (int i = 0; i <= 48; i++) assertFalse(cadence.observe(time += 20_000));
    assertFalse(cadence.observe(time += 200_000));
    for (int i = 0; i < 95; i++) assertFalse(cadence.observe(time += 20_000));
    assertTrue(cadence.observe(time += 20_000));
    assertFalse(cadence.observe(time += 20_000));
    // With both flags true the third argument wins, even when the fourth is the value of
    // C.TIME_UNSET; with the second flag false the fourth is used.
    assertEquals(5_000_000, MultiviewLiveBuffer.targetOffsetUs(true, true, 5_000_000, 9_000_000));
    assertEquals(5_000_000, MultiviewLiveBuffer.targetOffsetUs(true, true, 5_000_000, -9_223_372_036_854_775_807L));
    assertEquals(9_000_000, MultiviewLiveBuffer.targetOffsetUs(true, false, 5_000_000, 9_000_000));
  }

  @Test public void recoveryResetsWhenHealthyAndClimbsItsDelayLadder() {
    MultiviewRecovery recovery = new MultiviewRecovery();
    recovery.start(0, 0);
    // With no frame progress since start, flags true, true, false stall at exactly 35,000 ms, and
    // the idle case below with the second flag false only at 60,000 ms.
    assertFalse(recovery.stalled(34_999, 0, true, true, false));
    assertTrue(recovery.stalled(35_000, 0, true, true, false));
    long[] delays = new long[7];
    boolean[] allowed = new boolean[7];
    for (int i = 0; i < 7; i++) {
      // Six retries are allowed and the seventh refused; the delay read after each doubles from
      // 1,500 ms and stops at 12,000.
      allowed[i] = recovery.retry(60_000, 0);
      delays[i] = recovery.retryDelayMs();
    }
    assertArrayEquals(new boolean[] {true, true, true, true, true, true, false}, allowed);
    assertArrayEquals(new long[] {1_500, 3_000, 6_000, 12_000, 12_000, 12_000, 12_000}, delays);
    long now = 60_000, frames = 0;
    // Thirty-two samples a second apart, each 30 frames on, count as healthy progress and make
    // retry allowed again after the ladder had run out.
    for (int i = 0; i <= 31; i++) recovery.stalled(now += 1_000, frames += 30, true, false, false);
    assertTrue(recovery.healthy(now));
    assertTrue(recovery.retry(now, frames));
    MultiviewRecovery idle = new MultiviewRecovery();
    idle.start(0, 0);
    assertFalse(idle.stalled(59_999, 0, true, false, false));
    assertTrue(idle.stalled(60_000, 0, true, false, false));
  }
}

/*
 * Drives MainActivity's native player through its page bridge against a local HTTPS server, then
 * checks three things: the media item it builds, the requests that reach the server, and the
 * events it sends back to the page. The dispatcher serves a one-segment HLS playlist for playlist,
 * media and manifest paths, and a JSON answer for the compat movie path. Paths under /stall/ get a
 * live playlist whose segments never arrive, and any other path gets 404. Each test passes JSON to
 * bridge.play, then drives keys and the main looper, and reads views and page scripts through
 * helpers shared with MainActivityTest.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5 (on-demand video) and job 6 (live channels) through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /**
   * A finished playlist (it ends with ENDLIST) holding one 600-second segment, so a prepared
   * player reports a 600 s duration. The stall route strips ENDLIST so that the same text reads as
   * a live playlist.
   */
  static final String PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:600\n"
      + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:600.0,\nseg0.ts\n#EXT-X-ENDLIST\n";
  /**
   * Returned as the relative source of the compat movie answer; the first test expects it joined
   * to the host of the compat request.
   */
  static final String MANIFEST = "/api/playback/0123456789abcdef0123456789abcdef0123/manifest";
  /**
   * Started before and shut down after each test, because TestHosts binds a fixed port that only
   * one server can hold.
   */
  MockWebServer server;

  @Before public void hosts() throws Exception {
    server = TestHosts.start(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        // Segment requests get NO_RESPONSE, so the connection stays open and no bytes come back;
        // segment loads hang while the playlist, without ENDLIST, keeps looking live.
        if (request.getPath().startsWith("/stall/"))
          return request.getPath().endsWith(".ts") ? new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
              : new MockResponse().setBody(PLAYLIST.replace("#EXT-X-ENDLIST\n", ""));
        // Gives playbackOffset 0 and seekSeconds 120; the first test expects playback to start at
        // 120 000 ms on the request's host.
        if (request.getPath().startsWith("/api/compat/movie"))
          return new MockResponse().setBody("{\"ok\":true,\"timelineVersion\":1,\"source\":\"" + MANIFEST
              + "\",\"playbackOffset\":0,\"seekSeconds\":120}");
        // Playlist, media and manifest paths all get the same playlist with the HLS content type,
        // so both on-demand and live items can prepare.
        if (request.getPath().contains(".m3u8") || request.getPath().startsWith("/api/media/")
            || request.getPath().endsWith("/manifest"))
          return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(PLAYLIST);
        return new MockResponse().setResponseCode(404);
      }
    });
  }

  /**
   * Frees the port for the next test's server.
   */
  @After public void stop() throws Exception { server.shutdown(); }

  /**
   * Polls up to 500 times, idling the main looper and then sleeping 20 ms of real time so network
   * and player threads can progress. After about 10 s of sleep the final assert fails the test.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Scans only the root's direct children; null means no player is on screen, which the tests use
   * to check that Back closed it.
   */
  static PlayerView playerView(MainActivity activity) {
    FrameLayout root = MainActivityTest.root(activity);
    for (int i = 0; i < root.getChildCount(); i++)
      if (root.getChildAt(i) instanceof PlayerView) return (PlayerView) root.getChildAt(i);
    return null;
  }

  /**
   * Player events reach the page as window.__blackEyePlayerEvent calls, so the last evaluated
   * script holds the latest event.
   */
  static String lastEvent(MainActivity activity) { return MainActivityTest.page(activity).getLastEvaluatedJavascript(); }

  @Test public void onDemandVideoPlaysNativelyWithSessionCookieSubtitlesScrubbingAndBack() throws Exception {
    // The player host holds the session cookie and a tracking cookie. The request checked below
    // carries only the session cookie, so tracking must not be forwarded.
    CookieManager.getInstance().setCookie("https://player.example/", "blackeye_user_session=abc");
    CookieManager.getInstance().setCookie("https://player.example/", "tracking=1");
    // The streaming host also has a session cookie, yet the later play on that host is expected to
    // send no Cookie header at all.
    CookieManager.getInstance().setCookie("https://streaming.example/", "blackeye_user_session=abc");
    MainActivity activity = MainActivityTest.start().get();
    MainActivity.Bridge bridge = MainActivityTest.bridge(activity);
    // The subtitle URL is relative, and the test expects it resolved against the streaming host
    // rather than the player host the video comes from.
    bridge.play("{\"url\":\"https://player.example/vod/master.m3u8\",\"title\":\"Película\",\"hasNext\":true,"
        + "\"tracks\":{\"selectedSubtitle\":\"es\",\"subtitles\":[{\"key\":\"es\",\"url\":\"/subs/es.vtt\",\"language\":\"es\"}]}}");
    Player player = playerView(activity).getPlayer();
    MediaItem.LocalConfiguration item = player.getCurrentMediaItem().localConfiguration;
    assertEquals("https://player.example/vod/master.m3u8", item.uri.toString());
    assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType);
    assertEquals("https://streaming.example/subs/es.vtt", item.subtitleConfigurations.get(0).uri.toString());
    // take skips requests under other prefixes and waits up to 10 s for the one wanted.
    RecordedRequest playlist = TestHosts.take(server, "/vod/");
    assertEquals("/vod/master.m3u8", playlist.getPath());
    assertEquals("blackeye_user_session=abc", playlist.getHeader("Cookie"));

    // Scrubbing needs a known duration, so this waits until the playlist has been fetched and
    // parsed.
    await(() -> player.getDuration() > 0);
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
    // Holding DPAD_RIGHT for the first repeat interval moves the shown position to 01:00 (60 s)
    // while the key is still down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeVodScrubber.FIRST_REPEAT_MS));
    TextView position = playerView(activity).findViewById(androidx.media3.ui.R.id.exo_position);
    assertEquals("01:00", position.getText().toString());
    View next = playerView(activity).findViewById(R.id.native_next_episode);
    // The next-episode button stays hidden while scrubbing and appears only once the key is
    // released, since the item was played with hasNext true.
    assertEquals(View.GONE, next.getVisibility());
    activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
    assertEquals(View.VISIBLE, next.getVisibility());
    // Back needs both down and up. Afterwards the player view is gone and the page gets a closed
    // event at the scrubbed 60 s.
    activity.dispatchKeyEvent(new KeyEvent(now + 200, now + 200, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    activity.dispatchKeyEvent(new KeyEvent(now + 200, now + 300, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    assertNull(playerView(activity));
    assertEquals("window.__blackEyePlayerEvent?.({\"type\":\"closed\",\"position\":60})", lastEvent(activity));

    bridge.play("{\"url\":\"https://streaming.example/other/master.m3u8\"}");
    RecordedRequest other = TestHosts.take(server, "/other/");
    // The request to the streaming host goes out without any Cookie header, although that host has
    // a session cookie set.
    assertNull(other.getHeader("Cookie"));

    // The app first asks the compat endpoint and then plays the manifest it names. Both the
    // query's start and the answer's seekSeconds are 120, so the 120 000 ms start holds whichever
    // one the app reads.
    bridge.play("{\"url\":\"https://stream.example/api/compat/movie1?start=120\"}");
    // The compat answer arrives asynchronously, so the player item only exists after waiting.
    await(() -> playerView(activity) != null && playerView(activity).getPlayer().getCurrentMediaItem() != null);
    Player compat = playerView(activity).getPlayer();
    assertEquals("https://stream.example" + MANIFEST, compat.getCurrentMediaItem().localConfiguration.uri.toString());
    assertEquals(120_000, compat.getCurrentPosition());
  }

  @Test public void liveChannelsPlayDirectWithTheirListFavouritesAndTicker() throws Exception {
    MainActivity activity = MainActivityTest.start().get();
    MainActivity.Bridge bridge = MainActivityTest.bridge(activity);
    // The 32 c's fill the id segment of a compat path; live and trusted make the app play it
    // directly instead of asking the server.
    String compat = "https://player.example/api/compat/" + "c".repeat(32) + "?live=1&quality=original&m=a";
    bridge.play("{\"url\":\"" + compat + "\",\"live\":true,\"trusted\":true,\"channels\":["
        + "{\"index\":0,\"title\":\"Uno\",\"category\":\"Deportes\",\"active\":true,\"id\":\"c1\"},"
        + "{\"index\":1,\"title\":\"Dos\",\"category\":\"Noticias\",\"id\":\"c2\"}]}");
    PlayerView view = playerView(activity);
    MediaItem item = view.getPlayer().getCurrentMediaItem();
    // The direct play only swaps /api/compat/ for /api/media/ and keeps the query string
    // unchanged.
    assertEquals(compat.replace("/api/compat/", "/api/media/"), item.localConfiguration.uri.toString());
    assertEquals(MimeTypes.APPLICATION_M3U8, item.localConfiguration.mimeType);
    // The live offsets come straight from LivePlaybackPolicy, so changing those constants keeps
    // this assertion valid.
    assertEquals(LivePlaybackPolicy.TARGET_OFFSET_MS, item.liveConfiguration.targetOffsetMs);
    assertEquals(LivePlaybackPolicy.MINIMUM_MS, item.liveConfiguration.minOffsetMs);
    assertEquals(LivePlaybackPolicy.MAXIMUM_MS, item.liveConfiguration.maxOffsetMs);

    long now = SystemClock.uptimeMillis();
    MainActivityTest.key(activity, KeyEvent.KEYCODE_LAST_CHANNEL, KeyEvent.ACTION_DOWN, now, 0);
    // With no earlier channel played, LAST_CHANNEL only shows a toast.
    assertEquals(activity.getString(R.string.live_channel_no_previous), ShadowToast.getTextOfLatestToast());

    // The toggle adds the channel list as the last overlay child, which is why the list is read
    // from the last index.
    view.findViewById(R.id.native_channel_toggle).performClick();
    LiveChannelList list = (LiveChannelList) view.getOverlayFrameLayout()
        .getChildAt(view.getOverlayFrameLayout().getChildCount() - 1);
    // DPAD_DOWN moves from the active row 0 to row 1, and a short centre press and release picks
    // it, giving a channel event with index 1.
    MainActivityTest.key(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN, now + 10, 0);
    MainActivityTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, now + 20, 0);
    MainActivityTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP, now + 30, 0);
    assertEquals("window.__blackEyePlayerEvent?.({\"type\":\"channel\",\"index\":1})", lastEvent(activity));
    long held = SystemClock.uptimeMillis();
    MainActivityTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, held, 0);
    // Holding centre for 700 ms of looper time counts as a long press, which sends a favourite
    // event carrying the channel id instead of a switch.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    MainActivityTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP, held + 700, 0);
    assertEquals("window.__blackEyePlayerEvent?.({\"type\":\"favorite\",\"index\":1,\"id\":\"c2\"})", lastEvent(activity));
    // The page's answer marks c2 as a favourite: a toast is shown and row 1's text gains a heart
    // sign.
    bridge.favoriteResult("c2", true, true);
    assertEquals(activity.getString(R.string.live_favorite_added), ShadowToast.getTextOfLatestToast());
    // The list's first child is a group whose third child is the row ListView.
    ListView rows = (ListView) ((ViewGroup) list.getChildAt(0)).getChildAt(2);
    assertTrue(((TextView) rows.getAdapter().getView(1, null, rows)).getText().toString().contains("\u2665"));

    // The ticker sits at overlay index 2 and stays hidden until setTicker asks for it to be
    // visible.
    LiveEventTicker ticker = (LiveEventTicker) view.getOverlayFrameLayout().getChildAt(2);
    assertEquals(View.GONE, ticker.getVisibility());
    bridge.setTicker("{\"visible\":true,\"items\":[{\"title\":\"Final\",\"state\":\"live\"}]}");
    assertEquals(View.VISIBLE, ticker.getVisibility());
  }

  @Test public void liveStallAsksTheServerAgainForEachRetryBeforeTheError() throws Exception {
    MainActivity activity = MainActivityTest.start().get();
    MainActivityTest.bridge(activity).play("{\"url\":\"https://player.example/stall/live.m3u8\",\"live\":true}");
    assertEquals("/stall/live.m3u8", TestHosts.take(server, "/stall/live").getPath());
    String error = activity.getString(R.string.live_signal_unavailable);
    // Each of the three rounds advances 22 s of looper time, with real sleeps so the network
    // threads run. The test expects a fresh playlist request in each round and no error event yet.
    for (int retry = 1; retry <= 3; retry++) {
      for (int second = 0; second < 22; second++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(20);
      }
      assertNotNull("retry " + retry, TestHosts.take(server, "/stall/live"));
      assertFalse(String.valueOf(lastEvent(activity)).contains(error));
    }
    // Only after the third retry does the unavailable-signal message reach the page.
    await(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return String.valueOf(lastEvent(activity)).contains(error);
    });
  }
}

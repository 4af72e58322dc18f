/*
 * Checks the player rules under job 5: where media credentials may go and which headers are
 * stripped, track JSON turned into subtitle configurations, compat timeline preparation and
 * validation, on-demand stall recovery and load-error retries, the scrubber's key handling, and
 * the audio menu's pruning of sources. Most tests call parsers or policies directly. The
 * credential test sends real OkHttp calls to a MockWebServer. The scrubber test inflates the
 * player layout in a Robolectric activity around a ForwardingPlayer that records seeks instead of
 * seeking.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules under job 5: credentials, tracks, timelines, recovery, errors, scrubbing, audio. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
  @Test public void mediaCredentialsGoOnlyToTrustedHostsAndOnlyAsSessionCookies() throws Exception {
    // The host matches without regard to case, and an explicit 443 is accepted; a subdomain,
    // another port, user info or plain http is refused.
    assertTrue(MediaCredentialPolicy.trusted("https://PORTAL.example:443/x"));
    assertFalse(MediaCredentialPolicy.trusted("https://cdn.portal.example/x"));
    assertFalse(MediaCredentialPolicy.trusted("https://portal.example:8443/x"));
    assertFalse(MediaCredentialPolicy.trusted("https://user@portal.example/x"));
    assertFalse(MediaCredentialPolicy.trusted("http://portal.example/x"));
    // Only the two session cookies are kept, in input order; other pairs and the empty-named one
    // are dropped.
    assertEquals("blackeye_user_session=u; blackeye_kids_session=k",
        MediaCredentialPolicy.sessionCookies("a=1; blackeye_user_session=u; =x; blackeye_kids_session=k"));
    // QueueDispatcher answers in order, so one response is queued before each call; both requests
    // are then read back from this server.
    MockWebServer server = TestHosts.start(new QueueDispatcher());
    try {
      // A network interceptor sees the request as sent; its cookie lookup offers a tracking cookie
      // next to the session cookie.
      OkHttpClient client = new OkHttpClient.Builder()
          .addNetworkInterceptor(new MediaCredentialInterceptor(url -> "tracking=1; blackeye_user_session=u")).build();
      for (String host : new String[] {"portal.example", "streaming.example"}) {
        server.enqueue(new MockResponse());
        client.newCall(new Request.Builder().url("https://" + host + "/media").header("Authorization", "Bearer t")
            .header("Origin", "https://portal.example").header("X-BlackEye-Device", "d").build()).execute().close();
      }
      RecordedRequest trusted = server.takeRequest(5, TimeUnit.SECONDS);
      RecordedRequest other = server.takeRequest(5, TimeUnit.SECONDS);
      // The trusted host gets only the session cookie and the other host gets no Cookie header at
      // all.
      assertEquals("blackeye_user_session=u", trusted.getHeader("Cookie"));
      assertNull(other.getHeader("Cookie"));
      // Authorization, Origin and the device header are stripped from both requests, trusted or
      // not.
      for (RecordedRequest request : new RecordedRequest[] {trusted, other}) {
        assertNull(request.getHeader("Authorization"));
        assertNull(request.getHeader("Origin"));
        assertNull(request.getHeader("X-BlackEye-Device"));
      }
    } finally {
      server.shutdown();
    }
  }

  @Test public void trackDataBecomesSubtitleConfigurations() throws Exception {
    JSONArray subtitles = new JSONArray()
        .put(new JSONObject().put("key", "es").put("url", "/a.vtt").put("language", "spanish!"))
        .put(new JSONObject().put("key", "dup").put("url", "https://streaming.example/a.vtt"))
        .put(new JSONObject().put("key", "pt").put("url", "https://cdn.example/b.SRT?t=1").put("language", "pt_BR"))
        .put(new JSONObject().put("key", "bad").put("url", "ftp://cdn.example/c.vtt"));
    // Forty extra entries push the list to 44, but the result is capped at 30.
    for (int i = 0; i < 40; i++) subtitles.put(new JSONObject().put("url", "/extra" + i + ".vtt"));
    NativeMediaTracks tracks = NativeMediaTracks.parse(new JSONObject().put("selectedSubtitle", "pt").put("subtitles", subtitles).toString());
    List<MediaItem.SubtitleConfiguration> result = tracks.subtitles(null);
    assertEquals(30, result.size());
    // The relative es entry with the invalid language spanish! comes first as und, VTT and not
    // default.
    assertEquals("und", result.get(0).language);
    assertEquals(MimeTypes.TEXT_VTT, result.get(0).mimeType);
    assertEquals(0, result.get(0).selectionFlags);
    // pt comes second, not dup: pt_BR becomes pt-BR, .SRT with a query maps to SubRip, and because
    // its key matches selectedSubtitle it gets the default flag and a blackeye-subtitle: id.
    assertEquals("pt-BR", result.get(1).language);
    assertEquals(MimeTypes.APPLICATION_SUBRIP, result.get(1).mimeType);
    assertEquals(C.SELECTION_FLAG_DEFAULT, result.get(1).selectionFlags);
    assertEquals("blackeye-subtitle:pt", result.get(1).id);
    // key returns the text after blackeye-subtitle: in a track id and null for any other id or for
    // null.
    assertEquals("en", NativeSubtitleSelection.key("0:1:blackeye-subtitle:en"));
    assertNull(NativeSubtitleSelection.key("0:other"));
    assertNull(NativeSubtitleSelection.key(null));
  }

  @Test public void compatLinksNeedATimelineThatStaysOnTheirHost() throws Exception {
    // Preparation is needed only for a link on the stream host with a nonzero start and the second
    // argument false; start=0, no start, true or another host all skip it.
    assertTrue(PlaybackTimeline.needsPreparation("https://stream.example/api/compat/x?start=5", false, false));
    assertFalse(PlaybackTimeline.needsPreparation("https://stream.example/api/compat/x?start=0", false, false));
    assertFalse(PlaybackTimeline.needsPreparation("https://stream.example/api/compat/x", false, false));
    assertFalse(PlaybackTimeline.needsPreparation("https://stream.example/api/compat/x?start=5", true, false));
    assertFalse(PlaybackTimeline.needsPreparation("https://other.example/api/compat/x?start=5", false, false));
    String requested = "https://stream.example/api/compat/x?start=5";
    String manifest = "/api/playback/0123456789abcdef0123456789abcdef0123/manifest";
    JSONObject good = new JSONObject().put("ok", true).put("timelineVersion", 1).put("source", manifest)
        .put("playbackOffset", 30).put("seekSeconds", 0);
    PlaybackTimeline timeline = PlaybackTimeline.parse(requested, good.toString());
    // The relative manifest path is resolved against the requested link's host.
    assertEquals("https://stream.example" + manifest, timeline.source);
    // On /api/media/ the old subtitle_start is replaced by playbackOffset, 30 written as 30.0 and
    // appended last; other paths are returned unchanged.
    assertEquals("https://stream.example/api/media/s.vtt?a=1&subtitle_start=30.0",
        timeline.subtitle("https://stream.example/api/media/s.vtt?subtitle_start=9&a=1"));
    assertEquals("https://stream.example/subs/s.vtt", timeline.subtitle("https://stream.example/subs/s.vtt"));
    // Each bad copy changes one field of the good reply (foreign host, malformed manifest id,
    // nonzero seekSeconds, timeline version 2, ok false) and must throw.
    for (JSONObject bad : new JSONObject[] {
        new JSONObject(good.toString()).put("source", "https://other.example" + manifest),
        new JSONObject(good.toString()).put("source", "/api/playback/xyz/manifest"),
        new JSONObject(good.toString()).put("seekSeconds", 10),
        new JSONObject(good.toString()).put("timelineVersion", 2),
        new JSONObject(good.toString()).put("ok", false)}) {
      assertThrows(IllegalArgumentException.class, () -> PlaybackTimeline.parse(requested, bad.toString()));
    }
  }

  @Test public void onDemandStallsRetryTwiceThenGiveUpAndDeniedLoadsAreNotRetried() {
    VodRecovery recovery = new VodRecovery();
    recovery.sample(0, 1000, true, true);
    // Before the first frame, STALL_MS without movement is not yet a stall; retry comes at
    // STARTUP_MS.
    assertEquals(VodRecovery.NONE, recovery.sample(VodRecovery.STALL_MS, 1000, true, true));
    assertEquals(VodRecovery.RETRY, recovery.sample(VodRecovery.STARTUP_MS, 1000, true, true));
    recovery.frameRendered();
    long now = VodRecovery.STARTUP_MS + VodRecovery.STALL_MS;
    // After frameRendered, STALL_MS still at the same position brings a second RETRY; a sample
    // with the third argument false returns NONE.
    assertEquals(VodRecovery.RETRY, recovery.sample(now, 1000, true, true));
    assertEquals(VodRecovery.NONE, recovery.sample(now + 10, 1000, false, true));
    recovery.sample(now + 20, 1000, true, true);
    // The stall after that exhausts recovery instead of a third retry.
    assertEquals(VodRecovery.EXHAUSTED, recovery.sample(now + 20 + VodRecovery.STALL_MS, 1000, true, true));
    VodLoadErrorPolicy policy = new VodLoadErrorPolicy();
    // 401, 403, 404, 410 and 429 get TIME_UNSET, so those loads are not retried, while 503 gets a
    // retry delay.
    for (int status : new int[] {401, 403, 404, 410, 429})
      assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(loadError(status)));
    assertNotEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(loadError(503)));
  }

  /**
   * Wraps an InvalidResponseCodeException with the given status in load-error info for a media
   * load on its first error.
   */
  static LoadErrorHandlingPolicy.LoadErrorInfo loadError(int status) {
    DataSpec spec = new DataSpec(Uri.parse("https://media.example/a.ts"));
    return new LoadErrorHandlingPolicy.LoadErrorInfo(new LoadEventInfo(1, spec, 0), new MediaLoadData(C.DATA_TYPE_MEDIA),
        new HttpDataSource.InvalidResponseCodeException(status, "x", null, Map.of(), spec, new byte[0]), 1);
  }

  @Test public void scrubberPassesTapsSpeedsUpForwardAndCancelsOnBack() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    PlayerView view = (PlayerView) activity.getLayoutInflater().inflate(R.layout.native_texture_player, null);
    activity.setContentView(view);
    List<Long> seeks = new ArrayList<>();
    ExoPlayer exo = new ExoPlayer.Builder(activity).build();
    // The overrides report a one-hour seekable item with every command available and record seeks
    // instead of performing them.
    ForwardingPlayer player = new ForwardingPlayer(exo) {
      @Override public long getDuration() { return 3_600_000; }
      @Override public boolean isCurrentMediaItemSeekable() { return true; }
      @Override public boolean isCommandAvailable(int command) { return true; }
      @Override public void seekTo(long position) { seeks.add(position); }
    };
    view.setPlayer(player);
    List<Boolean> finished = new ArrayList<>();
    NativeVodScrubber scrubber = new NativeVodScrubber(player, view, finished::add, null);
    // With the second argument false the press is not consumed, and one second later no scrub is
    // active.
    assertFalse(scrubber.handle(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), false));
    assertFalse(scrubber.handle(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT), false));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(scrubber.isActive());
    assertTrue(scrubber.handle(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), true));
    // The press and five repeats make six steps: five at FORWARD_STEP_MS and the sixth at
    // FAST_FORWARD_STEP_MS; the extra half repeat lets the last one fire without reaching the
    // next.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeVodScrubber.FIRST_REPEAT_MS + 4 * NativeVodScrubber.REPEAT_MS + NativeVodScrubber.REPEAT_MS / 2));
    assertEquals(5 * NativeVodScrubber.FORWARD_STEP_MS + NativeVodScrubber.FAST_FORWARD_STEP_MS, scrubber.previewPositionMs());
    // Back cancels the scrub without seeking and reports false to the finish callback; the
    // matching release is consumed too.
    assertTrue(scrubber.handle(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), false));
    assertFalse(scrubber.isActive());
    assertTrue(seeks.isEmpty());
    assertEquals(List.of(false), finished);
    assertTrue(scrubber.handle(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), false));
    // The ExoPlayer built for this test is released by hand.
    exo.release();
  }

  @Test public void audioMenuSkipsSourcesThatAPlayerTrackCovers() throws Exception {
    // The mocked player offers one selected Spanish AAC track.
    ExoPlayer player = mock(ExoPlayer.class);
    Format spanish = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("spa").build();
    when(player.getCurrentTracks()).thenReturn(new Tracks(ImmutableList.of(new Tracks.Group(
        new TrackGroup(spanish), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {true}))));
    NativeMediaTracks tracks = NativeMediaTracks.parse("{\"selectedAudio\":\"orig\",\"audio\":["
        + "{\"key\":\"orig\",\"label\":\"Original\",\"language\":\"en\"},"
        + "{\"key\":\"lat\",\"label\":\"Latino\",\"language\":\"es-419\"},"
        + "{\"key\":\"en2\",\"label\":\"English\",\"language\":\"en\"}]}");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Of three audio sources only two choices remain, the es-419 one being left out; the first
    // choice is selected and the second is labeled English.
    List<NativeAudioMenu.Choice> choices = new NativeAudioMenu(activity, player, tracks, (key, seconds) -> { }).audioChoices();
    assertEquals(2, choices.size());
    assertTrue(choices.get(0).selected);
    assertEquals("English", choices.get(1).label);
  }
}

/*
 * Exercises Cast through MainActivity's bridge: castRequest calls reach NativeCast, which answers
 * the page by evaluating window.__blackEyeCastReply and window.__blackEyeCastStatus scripts that
 * ScriptLog records. CastContext.getSharedInstance is mocked statically, so sessions, the remote
 * client and load results are scripted with Mockito. CastMediaPolicy is checked alone for which
 * URLs may be cast, how seek positions are clamped and when captions may go with a video.
 * NativeCast is also driven directly to show how it treats stale callbacks and bad tracks.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Job 8 (Cast) through MainActivity; the Cast device is played by Mockito. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class CastTest {
  /**
   * A 64-character ticket and a two-part token form the delivery URL shape the policy accepts.
   * CAPTION matches VIDEO in every path segment except the file name.
   */
  static final String TICKET = "a".repeat(64);
  static final String VIDEO = "https://brand-two.example/api/cast-delivery/" + TICKET + "/token12345." + "b".repeat(64) + "/video.m3u8";
  static final String CAPTION = VIDEO.replace("video.m3u8", "captions.vtt");

  /**
   * Returns the most recent evaluated script. ScriptLog is static, so tests clear it first to keep
   * earlier runs out.
   */
  static String last() { return ScriptLog.scripts.get(ScriptLog.scripts.size() - 1); }

  @Test @SuppressWarnings("unchecked")
  public void castLoadsRoutesControlsAndStopsTheScreen() throws Exception {
    ScriptLog.scripts.clear();
    MainActivity activity = MainActivityTest.start().get();
    MainActivity.Bridge bridge = MainActivityTest.bridge(activity);
    // Before CastContext is mocked, the bridge reports no Cast support, and a URL on a foreign
    // host is refused with ok false.
    assertFalse(bridge.castSupported());
    bridge.castRequest(1, "r1", "load", "{\"url\":\"https://elsewhere.example/video.m3u8\"}");
    assertTrue(last().startsWith("window.__blackEyeCastReply?.(1,\"r1\",{\"ok\":false"));

    try (MockedStatic<CastContext> shared = mockStatic(CastContext.class)) {
      CastContext context = mock(CastContext.class);
      SessionManager sessions = mock(SessionManager.class);
      shared.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(context);
      when(context.getSessionManager()).thenReturn(sessions);
      // With no current session, a load opens CastRouteActivity to pick a device. Cancelling that
      // activity answers request 2 with error CANCELLED.
      bridge.castRequest(2, "r2", "load", new JSONObject().put("url", VIDEO).toString());
      ShadowActivity.IntentForResult route = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(CastRouteActivity.class.getName(), route.intent.getComponent().getClassName());
      shadowOf(activity).receiveResult(route.intent, Activity.RESULT_CANCELED, new Intent());
      assertEquals("window.__blackEyeCastReply?.(2,\"r2\",{\"ok\":false,\"error\":\"CANCELLED\"})", last());

      CastSession session = mock(CastSession.class);
      RemoteMediaClient client = mock(RemoteMediaClient.class);
      // From here a connected session exists, so loads go straight to the remote client.
      when(sessions.getCurrentCastSession()).thenReturn(session);
      when(session.isConnected()).thenReturn(true);
      when(session.getRemoteMediaClient()).thenReturn(client);
      PendingResult<RemoteMediaClient.MediaChannelResult> pending = mock(PendingResult.class);
      ArgumentCaptor<MediaLoadRequestData> load = ArgumentCaptor.forClass(MediaLoadRequestData.class);
      when(client.load(load.capture())).thenReturn(pending);
      // The stubbed callback reports success at once and makes getMediaInfo return the media just
      // loaded, so the status sent afterwards sees it.
      doAnswer(call -> {
        when(client.getMediaInfo()).thenReturn(load.getValue().getMediaInfo());
        RemoteMediaClient.MediaChannelResult result = mock(RemoteMediaClient.MediaChannelResult.class);
        when(result.getStatus()).thenReturn(Status.RESULT_SUCCESS);
        ((ResultCallback<RemoteMediaClient.MediaChannelResult>) call.getArgument(0)).onResult(result);
        return null;
      }).when(pending).setResultCallback(any());
      JSONObject data = new JSONObject().put("url", VIDEO).put("title", "Final").put("tracks",
          new JSONArray().put(new JSONObject().put("id", 1).put("url", CAPTION).put("language", "es")));
      bridge.castRequest(3, "r3", "load", data.toString());
      MediaInfo info = load.getValue().getMediaInfo();
      assertEquals(VIDEO, info.getContentId());
      // The .m3u8 URL is sent with the HLS content type. The caption keeps its id and URL, and
      // playback autoplays.
      assertEquals("application/x-mpegURL", info.getContentType());
      MediaTrack caption = info.getMediaTracks().get(0);
      assertEquals(1, caption.getId());
      assertEquals(CAPTION, caption.getContentId());
      assertTrue(load.getValue().getAutoplay());
      // A successful load leaves two scripts in order: the ok reply for r3, then a connected
      // status naming r3 as its request.
      List<String> answers = ScriptLog.scripts.subList(ScriptLog.scripts.size() - 2, ScriptLog.scripts.size());
      assertEquals("window.__blackEyeCastReply?.(3,\"r3\",{\"ok\":true,\"error\":\"\"})", answers.get(0));
      assertTrue(answers.get(1).startsWith("window.__blackEyeCastStatus?.(3,{\"connected\":true,\"requestId\":\"r3\""));

      bridge.castRequest(4, "r4", "pause", "{}");
      bridge.castRequest(5, "r5", "seek", "{\"position\":90.5}");
      verify(client).pause();
      // Seconds become milliseconds, so 90.5 becomes 90500.
      verify(client).seek(90_500);
      bridge.castRequest(6, "r6", "stop", "{}");
      verify(sessions).endCurrentSession(true);
      // Stop ends the session with true. The second-to-last script is a disconnected status still
      // tagged r3, the load that set the media, not r6.
      assertEquals("window.__blackEyeCastStatus?.(6,{\"connected\":false,\"requestId\":\"r3\"})",
          ScriptLog.scripts.get(ScriptLog.scripts.size() - 2));
    }
  }

  /**
   * Each delivery path passes only on its own host, and swapping the paths between hosts fails. A
   * non-default port fails while an explicit :443 passes. Any query, fragment or shortened token
   * also fails.
   */
  @Test public void castPolicyAllowsOnlyTicketedDeliveryShapes() {
    assertTrue(CastMediaPolicy.allowed(VIDEO));
    assertTrue(CastMediaPolicy.allowed(VIDEO.replace("brand-two.example/api/cast-delivery", "hola.brand-one.example/api/playback/cast")
        .replace("video.m3u8", "video.mp4")));
    assertFalse(CastMediaPolicy.allowed(VIDEO.replace("brand-two.example/api/cast-delivery", "brand-two.example/api/playback/cast")));
    assertFalse(CastMediaPolicy.allowed(VIDEO.replace("brand-two.example", "brand-two.example:8443")));
    assertTrue(CastMediaPolicy.allowed(VIDEO.replace("brand-two.example", "brand-two.example:443")));
    assertFalse(CastMediaPolicy.allowed(VIDEO + "?t=1"));
    assertFalse(CastMediaPolicy.allowed(VIDEO + "#t"));
    assertFalse(CastMediaPolicy.allowed(VIDEO.replace("token12345", "short")));
    // Seconds become clamped milliseconds: 1e9 caps at 172800000 (48 hours), and negatives and NaN
    // become 0.
    assertEquals(90_500, CastMediaPolicy.position(90.5));
    assertEquals(172_800_000, CastMediaPolicy.position(1e9));
    assertEquals(0, CastMediaPolicy.position(-5));
    assertEquals(0, CastMediaPolicy.position(Double.NaN));
    // A caption passes only with the same ticket as its video and the file name captions.vtt.
    assertTrue(CastMediaPolicy.captionAllowed(CAPTION, VIDEO));
    assertFalse(CastMediaPolicy.captionAllowed(CAPTION.replace(TICKET, "c".repeat(64)), VIDEO));
    assertFalse(CastMediaPolicy.captionAllowed(CAPTION.replace("captions.vtt", "other.vtt"), VIDEO));
  }

  @Test @SuppressWarnings("unchecked")
  public void castRefusesForeignMediaStaleResultsAndBadTracks() throws Exception {
    List<String> replies = new java.util.ArrayList<>();
    Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    // NativeCast is built directly with a Host that records each reply as "requestId ok". The
    // final list therefore shows which requests answered and whether they succeeded.
    NativeCast cast = new NativeCast(activity, new NativeCast.Host() {
      @Override public void reply(int generation, String requestId, JSONObject result) { replies.add(requestId + " " + result.optBoolean("ok")); }
      @Override public void status(int generation, JSONObject status) { }
    });
    try (MockedStatic<CastContext> shared = mockStatic(CastContext.class)) {
      CastContext context = mock(CastContext.class);
      SessionManager sessions = mock(SessionManager.class);
      CastSession session = mock(CastSession.class);
      RemoteMediaClient client = mock(RemoteMediaClient.class);
      shared.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(context);
      when(context.getSessionManager()).thenReturn(sessions);
      when(sessions.getCurrentCastSession()).thenReturn(session);
      when(session.isConnected()).thenReturn(true);
      when(session.getRemoteMediaClient()).thenReturn(client);
      // The client reports media that this NativeCast never loaded, so pausing it is refused.
      when(client.getMediaInfo()).thenReturn(new MediaInfo.Builder(VIDEO).build());
      cast.request(1, "foreign", "pause", new JSONObject());
      PendingResult<RemoteMediaClient.MediaChannelResult> pending = mock(PendingResult.class);
      when(client.load(any(MediaLoadRequestData.class))).thenReturn(pending);
      ArgumentCaptor<ResultCallback<RemoteMediaClient.MediaChannelResult>> callback = ArgumentCaptor.forClass(ResultCallback.class);
      cast.request(2, "stale", "load", new JSONObject().put("url", VIDEO));
      verify(pending).setResultCallback(callback.capture());
      // Stop lands while request 2's load is still pending. When that callback fires afterwards it
      // adds no reply, so "stale" never appears in the list.
      cast.request(3, "stop", "stop", new JSONObject());
      RemoteMediaClient.MediaChannelResult result = mock(RemoteMediaClient.MediaChannelResult.class);
      when(result.getStatus()).thenReturn(Status.RESULT_SUCCESS);
      callback.getValue().onResult(result);
      // After the stop, a pause is refused again.
      cast.request(4, "after", "pause", new JSONObject());
      JSONArray five = new JSONArray();
      // A load with five caption tracks is refused, as is one whose language is the word "Spanish"
      // rather than a tag like "es".
      for (int i = 1; i <= 5; i++) five.put(new JSONObject().put("id", i).put("url", CAPTION).put("language", "es"));
      cast.request(5, "five", "load", new JSONObject().put("url", VIDEO).put("tracks", five));
      cast.request(6, "language", "load", new JSONObject().put("url", VIDEO).put("tracks",
          new JSONArray().put(new JSONObject().put("id", 1).put("url", CAPTION).put("language", "Spanish"))));
      assertEquals(List.of("foreign false", "stop true", "after false", "five false", "language false"), replies);
    }
  }
}

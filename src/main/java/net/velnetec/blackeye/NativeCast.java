/*
 * Bridges a host that sends numbered commands to a Cast session, and sends back replies and status
 * objects tagged with the host's generation number. request() handles load, route, stop and
 * remote-control commands. A load starts at once on a connected session; otherwise it waits in
 * pending until activityResult() reports the route picker's outcome. When the receiver confirms a
 * load, the source becomes owned, listeners are attached to its media client, and publish() keeps
 * sending position status. The attempt counter and the destroyed flag make late load callbacks
 * drop themselves after a stop, a newer load or destroy().
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCast {
    /**
     * reply answers exactly one request id; status pushes connection and playback state without a
     * request. Both carry the generation the host supplied.
     */
    interface Host { void reply(int generation, String requestId, JSONObject result); void status(int generation, JSONObject status); }

    /**
     * Request code used both to launch CastRouteActivity and to recognise its result in
     * activityResult().
     */
    static final int ROUTE_REQUEST = 4520;
    private final Activity activity;
    private final Host host;
    private SessionManager sessions;
    /**
     * Load data waiting for a route to be picked; null when no load is waiting. pendingRequest
     * holds the id to reply to.
     */
    private JSONObject pending;
    private String pendingRequest;
    /**
     * Content id of media this instance loaded successfully. Empty means nothing is owned, so
     * owns() is false and control commands fail.
     */
    private String ownedSource = "";
    private String ownedRequest = "";
    /**
     * Non-empty only while a load is in flight, so that stop can end the session before the
     * receiver confirms.
     */
    private String loadingSource = "";
    private int generation;
    /**
     * Bumped by each load, stop and destroy. A load callback captures the value and ignores its
     * result once it differs: load captures 3, stop raises it to 4, and the callback returns
     * without replying.
     */
    private int attempt;
    private boolean destroyed;
    private RemoteMediaClient watched;
    private final RemoteMediaClient.ProgressListener progress = (p, d) -> publish();
    private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
        @Override public void onStatusUpdated() { publish(); }
        @Override public void onMetadataUpdated() { publish(); }
    };
    /**
     * Treats both an ended session and a failed resume as a disconnect.
     */
    private final CastSessionEvents listener = new CastSessionEvents() {
        @Override public void onSessionEnded(CastSession session, int reason) { disconnected(); }
        @Override public void onSessionResumeFailed(CastSession session, int reason) { disconnected(); }
    };

    NativeCast(Activity activity, Host host) { this.activity = activity; this.host = host; }

    /**
     * Returns false on TV and leanback devices, and when the com.google.android.gms package is
     * missing or disabled.
     */
    static boolean supported(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) return false;
        try { return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    /**
     * Gets the session manager lazily and registers the listener once; later calls return early,
     * so the listener is never added twice.
     */
    private void ensure() {
        if (sessions != null) return;
        sessions = CastContext.getSharedInstance(activity).getSessionManager();
        sessions.addSessionManagerListener(listener, CastSession.class);
    }

    /**
     * Returns a client only for a connected session; a null result means callers treat the screen
     * as unavailable.
     */
    private RemoteMediaClient client() {
        CastSession session = sessions == null ? null : sessions.getCurrentCastSession();
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    /**
     * True only when the receiver is playing exactly the content id this instance loaded, not
     * media started by another sender.
     */
    private boolean owns(RemoteMediaClient media) {
        return media != null && !ownedSource.isEmpty() && media.getMediaInfo() != null && ownedSource.equals(media.getMediaInfo().getContentId());
    }

    /**
     * The generation is stored first so that later status messages use the newest one. Any
     * RuntimeException becomes a failure reply carrying a user-facing message, including a
     * rejected URL, an unknown command, or control of media not owned here.
     */
    void request(int nextGeneration, String requestId, String command, JSONObject data) {
        if (destroyed) return;
        generation = nextGeneration;
        try {
            ensure();
            if (command.equals("load")) {
                // Loads whose URL fails the policy end with the failure reply.
                if (!CastMediaPolicy.allowed(data.optString("url"))) throw new IllegalArgumentException();
                // Raising attempt makes an earlier in-flight load's callback drop its result
                // instead of replying.
                attempt++;
                pending = data;
                pendingRequest = requestId;
                if (client() != null) load();
                else activity.startActivityForResult(new Intent(activity, CastRouteActivity.class), ROUTE_REQUEST);
                // The reply is sent once loading finishes or the route picker returns.
                return;
            } else if (command.equals("route")) {
                // Replies ok as soon as the picker opens. activityResult() only acts on the
                // outcome if a load is pending.
                activity.startActivityForResult(new Intent(activity, CastRouteActivity.class), ROUTE_REQUEST);
            } else if (command.equals("stop")) {
                // Drops any waiting load; the counter bump silences an in-flight load callback.
                pending = null;
                attempt++;
                // The session is ended, stopping receiver playback, only when it plays owned media
                // or a load of ours is under way.
                if (owns(client()) || (!loadingSource.isEmpty() && client() != null)) sessions.endCurrentSession(true);
                loadingSource = "";
                // Clears ownership and tells the host it is disconnected, even when no session was
                // ended.
                disconnected();
            } else {
                RemoteMediaClient media = client();
                // pause, play and seek work only on media this instance loaded.
                if (!owns(media)) throw new IllegalStateException();
                if (command.equals("pause")) media.pause();
                else if (command.equals("play")) media.play();
                else if (command.equals("seek")) media.seek(CastMediaPolicy.position(data.optDouble("position")));
                else throw new IllegalArgumentException();
            }
            reply(nextGeneration, requestId, true, "");
        } catch (RuntimeException e) {
            reply(nextGeneration, requestId, false, "No se pudo conectar con la pantalla. La reproducción local sigue disponible.");
        }
    }

    /**
     * Returns true whenever the code is ROUTE_REQUEST, even with no load waiting, so the caller
     * treats the result as handled.
     */
    boolean activityResult(int requestCode, int resultCode) {
        if (requestCode != ROUTE_REQUEST) return false;
        if (pending != null) {
            // The load goes ahead only if the picker succeeded and a session is actually
            // connected. Any other outcome replies CANCELLED to the waiting request.
            if (resultCode == Activity.RESULT_OK && client() != null) load();
            else {
                String id = pendingRequest;
                pending = null;
                reply(generation, id, false, "CANCELLED");
            }
        }
        return true;
    }

    /**
     * Takes the pending load exactly once; clearing pending up front stops a second call from
     * loading the same data twice.
     */
    private void load() {
        JSONObject pack = pending;
        if (pack == null || destroyed) return;
        pending = null;
        String id = pendingRequest;
        String source = pack.optString("url");
        // Captured so the asynchronous callback replies with the generation of this request and
        // can detect being superseded.
        int currentGeneration = generation, currentAttempt = attempt;
        try {
            RemoteMediaClient media = client();
            if (media == null) throw new IllegalStateException();
            // Set before the load call, so a stop arriving meanwhile still ends the session.
            loadingSource = source;
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
            String title = pack.optString("title", "EVO+");
            // The title is capped at 240 characters.
            metadata.putString(MediaMetadata.KEY_TITLE, title.substring(0, Math.min(title.length(), 240)));
            // The MIME type is chosen only from the URL ending: ".m3u8" gets the HLS type, and
            // anything else is sent as MP4.
            String contentType = source.endsWith(".m3u8") ? "application/x-mpegURL" : "video/mp4";
            List<MediaTrack> tracks = new ArrayList<>();
            JSONArray subtitles = pack.optJSONArray("tracks");
            if (subtitles != null) {
                // At most four tracks are accepted. Each track's id must equal its position plus
                // one (1, 2, 3), and its caption URL must pass the policy against the video
                // source. Its language must be lowercase, like "en" or "pt-BR". Any violation
                // fails the whole load.
                if (subtitles.length() > 4) throw new IllegalArgumentException();
                for (int i = 0; i < subtitles.length(); i++) {
                    JSONObject track = subtitles.optJSONObject(i);
                    if (track == null || track.optInt("id") != i + 1 || !CastMediaPolicy.captionAllowed(track.optString("url"), source)) throw new IllegalArgumentException();
                    String language = track.optString("language");
                    if (!language.matches("[a-z]{2,3}(-[A-Za-z0-9]{2,8})?")) throw new IllegalArgumentException();
                    tracks.add(new MediaTrack.Builder(i + 1, MediaTrack.TYPE_TEXT)
                            .setContentId(track.optString("url")).setContentType("text/vtt")
                            .setSubtype(MediaTrack.SUBTYPE_SUBTITLES).setLanguage(track.optString("language"))
                            .setName(track.optString("name", track.optString("language"))).build());
                }
            }
            // Every built track is made active, so all accepted subtitles show at start.
            long[] active = new long[tracks.size()];
            for (int i = 0; i < tracks.size(); i++) active[i] = tracks.get(i).getId();
            // White outlined text with no background or window behind it.
            TextTrackStyle style = new TextTrackStyle();
            style.setBackgroundColor(Color.TRANSPARENT);
            style.setWindowColor(Color.TRANSPARENT);
            style.setWindowType(TextTrackStyle.WINDOW_TYPE_NONE);
            style.setForegroundColor(Color.WHITE);
            style.setEdgeColor(Color.BLACK);
            style.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE);
            MediaInfo info = new MediaInfo.Builder(source).setContentType(contentType)
                    .setMetadata(metadata).setMediaTracks(tracks).setTextTrackStyle(style)
                    .setStreamType(pack.optBoolean("live") ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED).build();
            PendingResult<RemoteMediaClient.MediaChannelResult> operation = media.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(info).setAutoplay(true)
                    .setCurrentTime(pack.optBoolean("live") ? 0 : CastMediaPolicy.position(pack.optDouble("position")))
                    .setActiveTrackIds(active).build());
            // On success, ownership is recorded before watching and replying, so publish() sends
            // the first status right away.
            operation.setResultCallback(result -> {
                if (destroyed || currentAttempt != attempt) return;
                loadingSource = "";
                if (result.getStatus().isSuccess()) {
                    ownedSource = source;
                    ownedRequest = id;
                    watch(media);
                    reply(currentGeneration, id, true, "");
                    publish();
                } else reply(currentGeneration, id, false, "La pantalla no pudo abrir este video. Puedes seguir en el teléfono.");
            });
        } catch (RuntimeException e) {
            // Failures thrown while building the request clear the in-flight marker so a later
            // stop does not treat a load as running.
            loadingSource = "";
            reply(currentGeneration, id, false, "No se pudo iniciar el video en la pantalla.");
        }
    }

    /**
     * unwatch() first keeps listeners on a single client. Progress is reported every 1000 ms.
     */
    private void watch(RemoteMediaClient media) {
        unwatch();
        watched = media;
        media.registerCallback(callback);
        media.addProgressListener(progress, 1000);
    }

    private void unwatch() {
        if (watched != null) {
            watched.unregisterCallback(callback);
            watched.removeProgressListener(progress);
            watched = null;
        }
    }

    /**
     * Sends status only for owned media. Positions are converted from milliseconds to seconds:
     * 90500 becomes 90.5.
     */
    private void publish() {
        RemoteMediaClient media = client();
        if (!owns(media) || destroyed) return;
        try {
            host.status(generation, new JSONObject().put("connected", true).put("requestId", ownedRequest)
                    .put("position", media.getApproximateStreamPosition() / 1000.0)
                    .put("duration", media.getStreamDuration() / 1000.0)
                    .put("paused", media.isPaused()));
        } catch (Exception ignored) {}
    }

    private void disconnected() {
        unwatch();
        ownedSource = "";
        // ownedRequest is kept, so the host can match the disconnect to the last successful load.
        try { host.status(generation, new JSONObject().put("connected", false).put("requestId", ownedRequest)); } catch (Exception ignored) {}
    }

    private void reply(int replyGeneration, String requestId, boolean ok, String error) {
        // A success reply carries an empty error. JSON or host exceptions are swallowed.
        try { host.reply(replyGeneration, requestId, new JSONObject().put("ok", ok).put("error", error)); } catch (Exception ignored) {}
    }

    /**
     * Stops future work and late callbacks, and removes listeners; the current Cast session itself
     * is left running.
     */
    void destroy() {
        destroyed = true;
        attempt++;
        pending = null;
        unwatch();
        if (sessions != null) sessions.removeSessionManagerListener(listener, CastSession.class);
    }
}

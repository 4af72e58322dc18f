/*
 * Decides whether a compatibility stream URL with a positive start must be prepared by the server,
 * then turns the server's JSON reply into a checked manifest URL plus either a playback offset or
 * a seek position. parse throws on any reply that fails its checks, so a PlaybackTimeline always
 * carries values within those bounds. subtitle then rewrites media subtitle URLs so their start
 * matches the offset.
 */
package net.velnetec.blackeye;

import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;

final class PlaybackTimeline {
  final String source;
  final double offset;
  final double seek;

  private PlaybackTimeline(String source, double offset, double seek) {
    this.source = source;
    this.offset = offset;
    this.seek = seek;
  }

  /**
   * True only for https URLs on one of three fixed hosts, under /api/compat/, with a start above
   * 0; a missing path or start, or an unparsable start, throws inside the try and yields false.
   */
  static boolean needsPreparation(String url, boolean locallyVerified, boolean alreadyPrepared) {
    if (locallyVerified || alreadyPrepared || url == null) return false;
    try {
      Uri uri = Uri.parse(url);
      return "https".equals(uri.getScheme())
          && ("primary.example".equals(uri.getHost())
              || "www.stream.example".equals(uri.getHost())
              || "stream.example".equals(uri.getHost()))
          && uri.getPath().startsWith("/api/compat/")
          && Double.parseDouble(uri.getQueryParameter("start")) > 0;
    } catch (Exception ignored) {
      return false;
    }
  }

  static PlaybackTimeline parse(String requested, String json) throws Exception {
    JSONObject value = new JSONObject(json);
    Uri origin = Uri.parse(requested);
    // The source is resolved against the requested URL, so a relative path in the reply is
    // accepted.
    String source = new URL(new URL(requested), value.getString("source")).toString();
    Uri sourceUri = Uri.parse(source);
    double offset = value.getDouble("playbackOffset");
    double seek = value.getDouble("seekSeconds");
    // The manifest must stay on the requested host and port with no user info; both numbers must
    // be finite, 0..43200, and at most one nonzero, e.g. offset 30 with seek 0 passes while 30 and
    // 30 are rejected.
    if (!value.optBoolean("ok")
        || value.optInt("timelineVersion") != 1
        || !"https".equals(sourceUri.getScheme())
        || !origin.getHost().equals(sourceUri.getHost())
        || origin.getPort() != sourceUri.getPort()
        || sourceUri.getUserInfo() != null
        || !sourceUri.getPath().matches("/api/playback/[a-f0-9]{36}/manifest")
        || !Double.isFinite(offset) || !Double.isFinite(seek)
        || offset < 0 || seek < 0 || offset > 43_200 || seek > 43_200
        || (offset > 0 && seek > 0)) {
      throw new IllegalArgumentException("Invalid playback timeline");
    }
    return new PlaybackTimeline(source, offset, seek);
  }

  /**
   * URLs outside /api/media/ come back unchanged; others keep every query value except
   * subtitle_start, which is replaced by the offset when it is above 0, e.g. offset 90 gives
   * subtitle_start=90.0.
   */
  String subtitle(String raw) {
    if (raw == null || raw.isEmpty()) return "";
    Uri uri = Uri.parse(raw);
    if (uri.getPath() == null || !uri.getPath().startsWith("/api/media/")) return raw;
    Uri.Builder builder = uri.buildUpon().clearQuery();
    for (String name : uri.getQueryParameterNames()) {
      if ("subtitle_start".equals(name)) continue;
      for (String value : uri.getQueryParameters(name)) {
        builder.appendQueryParameter(name, value);
      }
    }
    if (offset > 0) builder.appendQueryParameter("subtitle_start", Double.toString(offset));
    return builder.build().toString();
  }
}

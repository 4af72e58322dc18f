/*
 * Chooses the URL and HLS flag for a live stream. The fallback is the given source with HLS forced
 * by explicitHls or guessed from ".m3u8". A trusted, non-cast compatibility link asking only for
 * the plain original live copy is instead rewritten from /api/compat/ to /api/media/. A failure
 * while parsing also returns the fallback.
 */
package net.velnetec.blackeye;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** Converts provider-trusted Evo+ compatibility links into direct media. */
final class ProviderLiveSource {
  /**
   * original is true only for the rewritten direct link.
   */
  static final class Selection {
    final String source;
    final boolean hls;
    final boolean original;

    Selection(String source, boolean hls, boolean original) {
      this.source = source;
      this.hls = hls;
      this.original = original;
    }
  }

  private ProviderLiveSource() {
  }

  static Selection select(String source, boolean trusted, boolean cast, boolean explicitHls) {
    Selection fallback = new Selection(source,
        explicitHls || (source != null && source.toLowerCase(java.util.Locale.US).contains(".m3u8")),
        false);
    if (!trusted || cast || !MediaCredentialPolicy.trusted(source)) return fallback;
    try {
      URI parsed = new URI(source);
      if (parsed.getRawFragment() != null) return fallback;
      String path = parsed.getRawPath();
      if (path == null || !path.matches("/api/compat/[A-Za-z0-9_-]{30,12000}")) return fallback;
      String query = parsed.getRawQuery();
      if (query == null) return fallback;
      Map<String, String> parameters = new HashMap<>();
      // Splitting with -1 keeps empty pairs; a name that appears twice after decoding rejects the
      // link, so no value can be shadowed.
      for (String pair : query.split("&", -1)) {
        String[] split = pair.split("=", 2);
        String name = URLDecoder.decode(split[0], "UTF-8");
        String value = split.length == 2 ? URLDecoder.decode(split[1], "UTF-8") : "";
        if (parameters.put(name, value) != null) return fallback;
      }
      // Only a plain live copy of the original stream goes direct.
      if (!"1".equals(parameters.get("live")) || !"original".equals(parameters.get("quality"))
          || parameters.containsKey("mv") || parameters.containsKey("container")
          || parameters.containsKey("audio_compat")) return fallback;
      String direct = parsed.getScheme() + "://" + parsed.getRawAuthority()
          + path.replaceFirst("^/api/compat/", "/api/media/") + "?" + query;
      return new Selection(direct, "a".equals(parameters.get("m")), true);
    } catch (Exception ignored) {
      return fallback;
    }
  }
}

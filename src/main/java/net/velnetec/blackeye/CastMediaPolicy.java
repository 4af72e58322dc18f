/*
 * Checks cast video and caption URLs and clamps seek positions. allowed requires https on port 443
 * or the default, with no user info, query or fragment. Each host must use its own path prefix,
 * and the whole path must match the ticket shape ending in video.m3u8 or video.mp4.
 */
package net.velnetec.blackeye;

import java.net.URI;

final class CastMediaPolicy {
    static boolean allowed(String value) {
        try {
            URI uri = new URI(value);
            boolean ojo = "hola.brand-one.example".equals(uri.getHost()) && uri.getRawPath().startsWith("/api/playback/cast/");
            boolean evo = "brand-two.example".equals(uri.getHost()) && uri.getRawPath().startsWith("/api/cast-delivery/");
            return "https".equals(uri.getScheme()) && (ojo || evo) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null &&
                uri.getRawPath().matches("/api/(playback/cast|cast-delivery)/[a-f0-9]{64}/[A-Za-z0-9_-]{10,20000}\\.[a-f0-9]{64}/video\\.(m3u8|mp4)");
        } catch (Exception ignored) { return false; }
    }
    static long position(double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds)) return 0;
        // NaN or infinity gives 0, and other values are clamped to 0–172800 seconds; for example,
        // 90.5 becomes 90500 ms.
        return (long) (Math.max(0, Math.min(172800, seconds)) * 1000);
    }
    static boolean captionAllowed(String caption, String video) {
        if (!allowed(video) || caption == null || !caption.endsWith("/captions.vtt")) return false;
        // The caption must be the same URL with video.m3u8 swapped in, and it must share the
        // video's host and its first segment after the prefix.
        if (!allowed(caption.substring(0, caption.length() - "captions.vtt".length()) + "video.m3u8")) return false;
        try {
            URI captionUri = new URI(caption), videoUri = new URI(video);
            return captionUri.getHost().equals(videoUri.getHost()) && ticket(captionUri).equals(ticket(videoUri));
        } catch (Exception ignored) { return false; }
    }
    private static String ticket(URI uri) {
        return uri.getRawPath().replaceFirst("^/api/(playback/cast|cast-delivery)/", "").split("/")[0];
    }
}

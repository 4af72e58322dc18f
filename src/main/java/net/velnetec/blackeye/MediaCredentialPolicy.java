/*
 * Decides which URLs may receive session cookies, and reduces a cookie header to the two session
 * cookie names.
 */
package net.velnetec.blackeye;

import java.net.URI;

final class MediaCredentialPolicy {
  static boolean trusted(String value) {
    try {
      URI uri = new URI(value);
      String scheme = uri.getScheme();
      String host = uri.getHost();
      // Only https on the default port or 443 with no user info passes, and any parse error
      // returns false.
      boolean direct = "https".equalsIgnoreCase(scheme) && uri.getRawUserInfo() == null &&
        (uri.getPort() == -1 || uri.getPort() == 443);
      if (!direct) return false;
      return "portal.example".equalsIgnoreCase(host) || "player.example".equalsIgnoreCase(host) ||
        "www.player.example".equalsIgnoreCase(host) ||
        "www.portal.example".equalsIgnoreCase(host) ||
        "kids.portal.example".equalsIgnoreCase(host) ||
        "hola.portal.example".equalsIgnoreCase(host);
    } catch (Exception error) {
      return false;
    }
  }

  static String sessionCookies(String header) {
    if (header == null) return "";
    StringBuilder result = new StringBuilder();
    for (String part : header.split(";")) {
      String cookie = part.trim();
      int split = cookie.indexOf('=');
      // Skips parts with no name, no '=' or an embedded line break; for example "a=1;
      // blackeye_user_session=x; b=2" reduces to "blackeye_user_session=x".
      if (split < 1 || cookie.indexOf('\r') >= 0 || cookie.indexOf('\n') >= 0) continue;
      String name = cookie.substring(0, split);
      if (!"blackeye_user_session".equals(name) && !"blackeye_kids_session".equals(name)) continue;
      if (result.length() > 0) result.append("; ");
      result.append(cookie);
    }
    return result.toString();
  }
}

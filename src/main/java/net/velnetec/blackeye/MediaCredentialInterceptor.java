/*
 * Strips credential, device, origin and referer headers from every outgoing request. It then
 * re-adds a Cookie header only for URLs that MediaCredentialPolicy.trusted accepts, holding just
 * the session cookies filtered from the CookieSource value for that URL.
 */
package net.velnetec.blackeye;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class MediaCredentialInterceptor implements Interceptor {
  interface CookieSource { String get(String url); }
  private final CookieSource cookies;

  MediaCredentialInterceptor(CookieSource cookies) {
    this.cookies = cookies;
  }

  @Override public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    String url = request.url().toString();
    Request.Builder builder = request.newBuilder()
      .removeHeader("Cookie")
      .removeHeader("Authorization")
      .removeHeader("Proxy-Authorization")
      .removeHeader("X-BlackEye-Device")
      .removeHeader("X-Device-Stable")
      .removeHeader("Origin")
      .removeHeader("Referer");
    if (MediaCredentialPolicy.trusted(url)) {
      String cookie = MediaCredentialPolicy.sessionCookies(cookies.get(url));
      // An empty filtered result means the request goes out with no Cookie header at all.
      if (!cookie.isEmpty()) builder.header("Cookie", cookie);
    }
    return chain.proceed(builder.build());
  }
}

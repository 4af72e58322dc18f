/*
 * Builds OkHttp-backed Media3 HTTP data source factories from one shared base client. That client
 * attaches WebView cookies through a network interceptor and does not follow redirects that switch
 * between HTTP and HTTPS. headers() supplies a matching cookie header for callers that make their
 * own requests.
 */
package net.velnetec.blackeye;

import android.webkit.CookieManager;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

final class NativeMediaHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followSslRedirects(false)
            .addNetworkInterceptor(new MediaCredentialInterceptor(url -> CookieManager.getInstance().getCookie(url)))
            .build();

    static Map<String, String> headers(String url) {
        Map<String, String> headers = new HashMap<>();
        // Cookies are sent only for trusted URLs, reduced by the policy to session cookies; an
        // empty result adds no header.
        if (MediaCredentialPolicy.trusted(url)) {
            String cookie = MediaCredentialPolicy.sessionCookies(CookieManager.getInstance().getCookie(url));
            if (!cookie.isEmpty()) headers.put("Cookie", cookie);
        }
        return headers;
    }

    static HttpDataSource.Factory multiviewFactory(String userAgent) {
        // Uses its own small pool, keeping at most two idle connections for one minute, and a
        // short connect timeout.
        OkHttpClient client = CLIENT.newBuilder()
                .connectionPool(new ConnectionPool(2, 1, TimeUnit.MINUTES))
                .connectTimeout(8000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .addInterceptor(chain -> {
                    // Requests under this path get an 8-second read timeout instead of the
                    // 30-second default set above.
                    if (chain.request().url().encodedPath().startsWith("/api/compat-hls/")) {
                        chain = chain.withReadTimeout(8000, TimeUnit.MILLISECONDS);
                    }
                    return chain.proceed(chain.request());
                })
                .build();
        return new OkHttpDataSource.Factory(client).setUserAgent(userAgent);
    }

    /**
     * Same base client with caller-chosen timeouts in milliseconds.
     */
    static HttpDataSource.Factory factory(String userAgent, int connectMs, int readMs) {
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
                .readTimeout(readMs, TimeUnit.MILLISECONDS)
                .build();
        return new OkHttpDataSource.Factory(client).setUserAgent(userAgent);
    }
}

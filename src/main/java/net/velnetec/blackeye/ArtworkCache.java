/*
 * Serves artwork for a WebView as WebResourceResponses, backed by an in-memory LRU and a directory
 * of expiring files. get accepts only URLs matching fixed per-host rules, rewrites each to the
 * size variant it fetches, and hashes that into a 64-character key. It looks in memory, then on
 * disk, and otherwise downloads through ArtworkRequests, so concurrent requests for one key share
 * a single fetch. Downloads are limited to three at a time and 2 MiB each, and images larger than
 * the target dimension are downscaled to WebP. Results are kept in memory and written to disk
 * through a temporary file; once enough bytes have been written, the oldest files are pruned.
 * diskLock serializes every disk read, write and prune, and it guards bytesUntilPrune.
 */
package net.velnetec.blackeye;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ArtworkCache {
    /**
     * Entries expire 24 hours after download; the expiry is stored with each entry and checked on
     * every memory and disk read.
     */
    private static final long TTL = 24L * 60 * 60 * 1000;
    /**
     * After a prune, about 1 MiB more must be written before the directory is scanned again.
     */
    private static final long PRUNE_BATCH_BYTES = 1024 * 1024;
    /**
     * A 2 MiB cap that applies both to downloaded bodies and to entries read back from disk.
     */
    private static final int MAX_IMAGE = 2 * 1024 * 1024;
    private final File directory;
    private final long diskLimit;
    private final LruCache<String, Entry> memory;
    /**
     * Up to three downloads run at once, and download waits at most five seconds for a permit.
     */
    private final Semaphore downloads = new Semaphore(3);
    private final ArtworkRequests<Entry> requests = new ArtworkRequests<>();
    private final Object diskLock = new Object();
    /**
     * Starts at zero so the first disk write triggers a prune scan, and each write subtracts its
     * size. Only changed while diskLock is held.
     */
    private long bytesUntilPrune;
    ArtworkCache(File parent, boolean lowMemory) {
        directory = new File(parent, "public-artwork-300-v2");
        // 32 MiB on low-memory devices, 64 MiB otherwise.
        diskLimit = (lowMemory ? 32L : 64L)*1024*1024;
        bytesUntilPrune = 0;
        memory = new LruCache<String, Entry>((lowMemory ? 2 : 4)*1024*1024) {
            @Override protected int sizeOf(String key, Entry entry) { return entry.bytes.length; }
        };
    }
    /**
     * Allows only https on the default port with no user info. A query passes only in the exact
     * marker or version forms below, and the path must match its host's pattern. For anything else
     * get returns null.
     */
    static boolean accepts(Uri uri) {
        if (!"https".equals(uri.getScheme()) || uri.getPort()!=-1 || uri.getUserInfo()!=null) return false;
        String query = uri.getQuery();
        boolean deliveryDetail = "be_detail=1".equals(query) && ("imagedelivery.net".equals(uri.getHost()) || "image.tmdb.org".equals(uri.getHost()));
        boolean tmdbBackdrop = "be_backdrop=1".equals(query) && "image.tmdb.org".equals(uri.getHost());
        // Apart from the markers, a query is allowed only on the two brand hosts and only as a
        // single version token, such as v=1.2 or cfv= followed by 16 hex digits.
        if (query!=null && !deliveryDetail && !tmdbBackdrop &&
            !(("brand-one.example".equals(uri.getHost()) || "brand-two.example".equals(uri.getHost())) &&
              query.matches("(v=[A-Za-z0-9.-]+|cfv=[a-f0-9]{16})"))) return false;
        String path = uri.getPath();
        if (path==null) return false;
        if ("imagedelivery.net".equals(uri.getHost()))
            return path.matches("/ACCOUNT_HASH/[A-Za-z0-9_-]+/(poster|postersmall|postermedium|channel|channelsmall|logo|category|categorysmall|episode|backdrop|public|apk300)");
        if ("brand-one.example".equals(uri.getHost()) || "brand-two.example".equals(uri.getHost()))
            return path.matches("/(?:blackeye|evo-plus)/[A-Za-z0-9_/-]+\\.(png|jpg|jpeg|webp)") && !path.contains("..");
        if ("image.tmdb.org".equals(uri.getHost()))
            return path.matches("/t/p/(original|w[0-9]+|h[0-9]+)/[A-Za-z0-9_-]+\\.(jpg|png|webp)");
        // Any other host must be an a, or a followed by one digit, subdomain of that CDN, with an
        // /i/ path and an image extension.
        return uri.getHost()!=null && uri.getHost().matches("a[0-9]?\\.espncdn\\.com") &&
            path.startsWith("/i/") && path.matches(".*\\.(png|jpg|jpeg|webp)");
    }
    /**
     * Drops the marker query and picks the fetched size in the path. For example, ".../id/logo"
     * becomes ".../id/apk300", ".../id/logo?be_detail=1" becomes ".../id/poster", and
     * "/t/p/original/x.jpg?be_backdrop=1" becomes "/t/p/w1280/x.jpg". URIs on other hosts are
     * returned unchanged.
     */
    static Uri deliveryUri(Uri uri) {
        boolean detail = "be_detail=1".equals(uri.getQuery());
        if ("imagedelivery.net".equals(uri.getHost()))
            return uri.buildUpon().clearQuery().path(uri.getPath()
                .replaceFirst("/[^/]+$", detail ? "/poster" : "/apk300")).build();
        if ("image.tmdb.org".equals(uri.getHost()))
            return uri.buildUpon().clearQuery().path(uri.getPath().replaceFirst("/t/p/[^/]+/",
                "be_backdrop=1".equals(uri.getQuery()) ? "/t/p/w1280/" : (detail ? "/t/p/w500/" : "/t/p/w300/"))).build();
        return uri;
    }
    /**
     * Disk entries survive and are reloaded into memory on the next read.
     */
    void trimMemory() { memory.evictAll(); }
    private static boolean isNflHero(Uri uri) {
        return ("brand-two.example".equals(uri.getHost()) || "brand-one.example".equals(uri.getHost())) &&
            "/evo-plus/nfl-evo-20261011-hero.webp".equals(uri.getPath());
    }
    static int maxDimension(Uri uri) {
        if (isNflHero(uri) || "be_backdrop=1".equals(uri.getQuery())) return 1280;
        if ("be_detail=1".equals(uri.getQuery())) return 600;
        return 300;
    }
    /**
     * The hero image keeps the same URL while it is fetched at 1280, so a suffix gives it a key
     * different from the hash of its URL alone.
     */
    static String cacheIdentity(Uri uri) {
        return uri.toString()+(isNflHero(uri) ? "\nnfl-hero-1280-v1" : "");
    }
    WebResourceResponse get(Uri uri) {
        if (!accepts(uri)) return null;
        // Must be read from the original URI, because deliveryUri clears the be_detail and
        // be_backdrop queries that maxDimension checks.
        int max = maxDimension(uri);
        Uri delivery = deliveryUri(uri);
        String key;
        try {
            // The lowercase hex SHA-256, 64 characters long, is also the disk file name that
            // prune's filter matches.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cacheIdentity(delivery).getBytes("UTF-8"));
            char[] out = new char[digest.length*2];
            char[] hex = "0123456789abcdef".toCharArray();
            for (int i=0;i<digest.length;i++) {
                out[i*2] = hex[(digest[i]&255)>>>4];
                out[i*2+1] = hex[digest[i]&15];
            }
            key = new String(out);
        } catch (Exception ignored) { return null; }
        Entry cached = cached(key);
        if (cached!=null) return response(cached);
        try {
            // Checks the cache again because another caller may have stored the entry between the
            // first lookup and this caller winning the slot in requests.
            Entry entry = requests.get(key, () -> {
                Entry existing = cached(key);
                return existing==null ? download(delivery, key, max) : existing;
            }, 15000L);
            // A null from download, meaning no permit, a refused response or a failure, becomes a
            // 503.
            return entry==null ? unavailable() : response(entry);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }
        // Every failure path ends with an empty 503 marked no-store.
        return unavailable();
    }
    /**
     * Memory wins only while unexpired; otherwise the disk file is read under diskLock. A missing
     * or unreadable file yields null. Expired or invalid files are not deleted here; they remain
     * until prune removes them by age.
     */
    private Entry cached(String key) {
        Entry found = memory.get(key);
        if (found!=null && found.expires>System.currentTimeMillis()) return found;
        synchronized (diskLock) {
            File file = new File(directory, key);
            // Disk entry layout: expiry, mime type, length, image bytes.
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                long expires = in.readLong();
                String mime = in.readUTF();
                int length = in.readInt();
                // Rejects the file before allocating when the stored length is out of range, so a
                // corrupt header never asks for more than 2 MiB.
                if (expires<=System.currentTimeMillis() || length<=0 || length>MAX_IMAGE || !validMime(mime)) return null;
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                Entry entry = new Entry(bytes, mime, expires);
                memory.put(key, entry);
                // Refreshing the modification time marks the file as recently used, because prune
                // deletes the oldest timestamps first.
                file.setLastModified(System.currentTimeMillis());
                return entry;
            } catch (IOException ignored) { return null; }
        }
    }
    /**
     * Returns null when no permit arrives within five seconds. A permit is released in the finally
     * block only after it was acquired.
     */
    private Entry download(Uri uri, String key, int max) {
        boolean acquired;
        try { acquired = downloads.tryAcquire(5, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        if (!acquired) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // With redirects off, a 3xx response fails the 200 check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg");
            if (connection.getResponseCode()!=200) return null;
            String mime = connection.getContentType();
            if (mime==null) return null;
            // Strips parameters, so "image/JPEG; charset=x" becomes "image/jpeg".
            mime = mime.split(";", 2)[0].trim().toLowerCase(Locale.US);
            // An unknown length is -1 and passes this check; the read loop below still enforces
            // the cap.
            if (!validMime(mime) || connection.getContentLength()>MAX_IMAGE) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = input.read(chunk))!=-1) {
                    // Stops as soon as the body would pass 2 MiB, whatever Content-Length said.
                    if (output.size()+n > MAX_IMAGE) return null;
                    output.write(chunk, 0, n);
                }
            }
            if (output.size()==0) return null;
            byte[] original = output.toByteArray();
            byte[] bytes = fit(original, max);
            if (bytes == null) return null;
            // fit returns the same array when no scaling was needed, so the server's mime type
            // still applies; otherwise the bytes are WebP.
            Entry entry = new Entry(bytes, bytes == original ? mime : "image/webp", System.currentTimeMillis()+TTL);
            // String.valueOf turns a missing header into "null", which contains neither token, so
            // a response with no Cache-Control is stored. Responses marked no-store or private are
            // still served but kept nowhere.
            String cacheControl = String.valueOf(connection.getHeaderField("Cache-Control")).toLowerCase(Locale.US);
            if (!cacheControl.contains("no-store") && !cacheControl.contains("private")) {
                memory.put(key, entry);
                synchronized (diskLock) {
                    // A failed disk write still serves the downloaded image from memory.
                    try {
                        if (directory.isDirectory() || directory.mkdirs()) {
                            // The entry is written to a temporary file in the same directory and
                            // then renamed to the key. The finally block deletes the temporary
                            // file, which does nothing once the rename has moved it.
                            File part = File.createTempFile("art-", ".tmp", directory);
                            try {
                                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(part))) {
                                    out.writeLong(entry.expires); out.writeUTF(entry.mime); out.writeInt(entry.bytes.length);
                                    out.write(entry.bytes);
                                }
                                part.renameTo(new File(directory, key));
                            } finally { part.delete(); }
                            pruneIfNeeded(entry.bytes.length);
                        }
                    } catch (IOException ignored) { }
                }
            }
            return entry;
        } catch (Exception ignored) { return null; }
        finally {
            if (connection!=null) connection.disconnect();
            downloads.release();
        }
    }
    static byte[] fit300(byte[] source) { return fit(source, 300); }
    /**
     * Reads only the bounds first, returning null for data it cannot decode and the source
     * unchanged when the largest side already fits. Otherwise it doubles inSampleSize while the
     * subsampled side stays above twice the target, then scales exactly. For a 2000x1000 image at
     * 300, the sample size goes 1, 2, 4 (2000/4 = 500 ≤ 600), which decodes about 500x250 and
     * scales by 0.6 to 300x150.
     */
    static byte[] fit(byte[] source, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth<=0 || bounds.outHeight<=0) return null;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        if (largest<=maxDimension) return source;
        BitmapFactory.Options scaled = new BitmapFactory.Options();
        scaled.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight)/scaled.inSampleSize > maxDimension*2) scaled.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, scaled);
        if (decoded == null) return null;
        Bitmap small = null;
        try {
            double scale = (double) maxDimension / Math.max(decoded.getWidth(), decoded.getHeight());
            small = Bitmap.createScaledBitmap(decoded,
                Math.max(1, (int) Math.round(decoded.getWidth()*scale)),
                Math.max(1, (int) Math.round(decoded.getHeight()*scale)), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Uses quality 90 for the larger detail and backdrop sizes and 80 for 300-pixel
            // artwork.
            return small.compress(Bitmap.CompressFormat.WEBP, maxDimension > 300 ? 90 : 80, out) ? out.toByteArray() : null;
        } finally {
            // createScaledBitmap can return the decoded bitmap itself, so it must not be recycled
            // twice.
            if (small != null && small != decoded) small.recycle();
            decoded.recycle();
        }
    }
    private static WebResourceResponse unavailable() {
        return new WebResourceResponse("image/png", null, 503, "Artwork unavailable",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0]));
    }
    private static boolean validMime(String mime) {
        return "image/webp".equals(mime) || "image/png".equals(mime) || "image/jpeg".equals(mime);
    }
    /**
     * The bytes are shared between responses; each response reads them through its own stream.
     */
    private static WebResourceResponse response(Entry entry) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "public, max-age=86400");
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(entry.mime, null, 200, "OK", headers, new ByteArrayInputStream(entry.bytes));
    }
    /**
     * Example: after a prune the counter is 1 MiB (1048576). Three 300 KiB writes leave 126976,
     * and the fourth drives it negative and triggers the next scan.
     */
    private void pruneIfNeeded(long savedBytes) {
        bytesUntilPrune -= savedBytes;
        if (bytesUntilPrune > 0) return;
        prune();
        bytesUntilPrune = PRUNE_BATCH_BYTES;
    }
    private void prune() {
        // Counts only names of 64 hex characters, so leftover .tmp files are neither counted nor
        // deleted. listFiles returns null when the directory does not exist.
        File[] files = directory.listFiles(file -> file.getName().matches("[a-f0-9]{64}"));
        long used = 0;
        if (files == null) return;
        for (File file : files) used += file.length();
        if (used <= diskLimit) return;
        // Delete least recently used files until usage drops to 90% of the limit.
        Arrays.sort(files, (one, two) -> Long.compare(one.lastModified(), two.lastModified()));
        for (File file : files) {
            long length = file.length();
            if (file.delete()) used -= length;
            // With the 64 MiB limit this stops at or below 60397977 bytes. A failed delete does
            // not lower the usage, so the loop may go through every file.
            if (used <= diskLimit * 9 / 10) break;
        }
    }
    private static final class Entry {
        final byte[] bytes; final String mime; final long expires;
        Entry(byte[] bytes, String mime, long expires) {
            this.bytes = bytes; this.mime = mime; this.expires = expires;
        }
    }
}

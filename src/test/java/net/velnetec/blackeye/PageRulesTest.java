/*
 * Checks the rules under the page jobs without the full activity: idle screensaver, remote key
 * repeat, which artwork URLs are accepted and which variant they are rewritten to, artwork caching
 * with no-store, and the native text-field overlay. Tasks implements both scheduler interfaces and
 * ignores delays, so each test picks the moment a posted task runs. Saver records what the
 * screensaver asks of its host.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the page jobs: screensaver, remote repeats, artwork, native text fields. */
@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {
  /** Runs posted tasks by hand, oldest first. */
  static final class Tasks implements IdleScreensaver.Scheduler, TvRemoteRepeat.Scheduler {
    /**
     * Tasks are kept in post order; the delay is dropped, so time passes only when the test runs a
     * task.
     */
    final List<Runnable> posted = new ArrayList<>();
    @Override public void post(Runnable task, long delay) { posted.add(task); }
    /**
     * List.remove(Object) drops the first equal entry, so a cancelled task never runs.
     */
    @Override public void cancel(Runnable task) { posted.remove(task); }
    /**
     * The task is removed before it runs, so a task that posts itself again leaves a fresh entry
     * rather than being run twice.
     */
    void runNext() { posted.remove(0).run(); }
  }

  static final class Saver implements IdleScreensaver.Host {
    boolean blocked;
    final List<Integer> starts = new ArrayList<>();
    int stops;
    @Override public boolean blocked() { return blocked; }
    @Override public void start(int token) { starts.add(token); }
    @Override public void stop() { stops++; }
  }

  @Test public void screensaverIgnoresStaleTokensWaitsWhileBlockedAndSwallowsTheHeldWakeKey() {
    Tasks tasks = new Tasks();
    Saver host = new Saver();
    IdleScreensaver saver = new IdleScreensaver(tasks, host);
    // resume posts the idle task; run while blocked it starts nothing but leaves one task posted,
    // so it waits and tries again.
    saver.resume();
    host.blocked = true;
    tasks.runNext();
    assertTrue(host.starts.isEmpty());
    assertEquals(1, tasks.posted.size());
    host.blocked = false;
    tasks.runNext();
    int first = host.starts.get(0);
    // Key 20 pressed while active is consumed and stops the saver; its repeat and release are
    // consumed too, and only a fresh press passes through as false.
    assertTrue(saver.key(20, true));
    assertEquals(1, host.stops);
    assertTrue(saver.key(20, true));
    assertTrue(saver.key(20, false));
    assertFalse(saver.key(20, true));
    // Runs the last posted task; the second start it produces carries a new token.
    tasks.posted.get(tasks.posted.size() - 1).run();
    int second = host.starts.get(1);
    assertNotEquals(first, second);
    // finished with the older token is ignored and the saver stays active; only the current token
    // ends it.
    saver.finished(first);
    assertTrue(saver.isActive());
    saver.finished(second);
    assertFalse(saver.isActive());
  }

  @Test public void remoteRepeatIgnoresSystemRepeatsAndDuplicatesAndSkipsStepsWhileNotReady() {
    Tasks tasks = new Tasks();
    List<String> moves = new ArrayList<>();
    boolean[] ready = {false};
    TvRemoteRepeat repeat = new TvRemoteRepeat(tasks, new TvRemoteRepeat.Host() {
      @Override public boolean ready() { return ready[0]; }
      @Override public void move(String direction) { moves.add(direction); }
    }, false);
    // The first down moves at once; an identical down at the same time and a down with repeat
    // count 1 add nothing.
    repeat.down("up", 100, 0);
    repeat.down("up", 100, 0);
    repeat.down("up", 150, 1);
    assertEquals(List.of("up"), moves);
    // The scheduled step is skipped while the host is not ready but stays scheduled, so the next
    // run moves once ready.
    tasks.runNext();
    assertEquals(List.of("up"), moves);
    ready[0] = true;
    tasks.runNext();
    assertEquals(List.of("up", "up"), moves);
    // A release stamped 90, before the press at 100, leaves the repeat running; the release at 300
    // cancels it.
    repeat.up("up", 90);
    assertEquals(1, tasks.posted.size());
    repeat.up("up", 300);
    assertTrue(tasks.posted.isEmpty());
  }

  @Test public void artworkAcceptsEachHostsShapeAndPicksItsVariant() {
    // One host requires a fixed account segment, another allows only a v query, and the third
    // refuses any query, plain http and a non-default port.
    assertTrue(ArtworkCache.accepts(Uri.parse("https://imagedelivery.net/ACCOUNT_HASH/abc-1/poster")));
    assertFalse(ArtworkCache.accepts(Uri.parse("https://imagedelivery.net/OTHER/abc-1/poster")));
    assertTrue(ArtworkCache.accepts(Uri.parse("https://brand-one.example/evo-plus/art/a.webp?v=1.2")));
    assertFalse(ArtworkCache.accepts(Uri.parse("https://brand-one.example/evo-plus/art/a.webp?x=1")));
    assertFalse(ArtworkCache.accepts(Uri.parse("https://image.tmdb.org/t/p/w300/a.jpg?v=1")));
    assertFalse(ArtworkCache.accepts(Uri.parse("http://image.tmdb.org/t/p/w300/a.jpg")));
    assertFalse(ArtworkCache.accepts(Uri.parse("https://image.tmdb.org:8443/t/p/w300/a.jpg")));
    assertTrue(ArtworkCache.accepts(Uri.parse("https://a1.espncdn.com/i/teamlogos/x.png")));
    // Rewriting drops the query and picks a variant: be_detail=1 gives poster, no flag gives
    // apk300, and an original size with be_backdrop=1 becomes w1280.
    assertEquals("https://imagedelivery.net/ACCOUNT_HASH/abc/poster",
        ArtworkCache.deliveryUri(Uri.parse("https://imagedelivery.net/ACCOUNT_HASH/abc/logo?be_detail=1")).toString());
    assertEquals("https://imagedelivery.net/ACCOUNT_HASH/abc/apk300",
        ArtworkCache.deliveryUri(Uri.parse("https://imagedelivery.net/ACCOUNT_HASH/abc/logo")).toString());
    assertEquals("https://image.tmdb.org/t/p/w1280/a.jpg",
        ArtworkCache.deliveryUri(Uri.parse("https://image.tmdb.org/t/p/original/a.jpg?be_backdrop=1")).toString());
    // A hero file caps at 1280; w300 doubles to 600 with be_detail and stays 300 without it.
    assertEquals(1280, ArtworkCache.maxDimension(Uri.parse("https://brand-two.example/evo-plus/nfl-evo-20261011-hero.webp")));
    assertEquals(600, ArtworkCache.maxDimension(Uri.parse("https://image.tmdb.org/t/p/w300/a.jpg?be_detail=1")));
    assertEquals(300, ArtworkCache.maxDimension(Uri.parse("https://image.tmdb.org/t/p/w300/a.jpg")));
  }

  @Test public void artworkAnsweredNoStoreIsServedButNotCached() throws Exception {
    // An 8 by 8 PNG built in memory gives the server a real image body.
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", png);
    MockWebServer server = TestHosts.start(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().setHeader("Content-Type", "image/png").setHeader("Cache-Control", "no-store")
            .setBody(new Buffer().write(png.toByteArray()));
      }
    });
    try {
      ArtworkCache cache = new ArtworkCache(RuntimeEnvironment.getApplication().getCacheDir(), false);
      Uri poster = Uri.parse("https://image.tmdb.org/t/p/w92/nostore.png");
      // Both gets return 200 while the server counts two requests, so a no-store answer is served
      // but never stored.
      assertEquals(200, cache.get(poster).getStatusCode());
      assertEquals(200, cache.get(poster).getStatusCode());
      assertEquals(2, server.getRequestCount());
    } finally {
      server.shutdown();
    }
  }

  @Test public void textInputStartsOnlyForValidIdsAndOneFieldAtATime() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    WebView web = new WebView(activity);
    root.addView(web);
    activity.setContentView(root);
    WebTextInputController input = new WebTextInputController(activity, root, web);
    // Both calls are refused: the first has a '!' in its first argument, the second has a second
    // argument starting with a digit.
    input.begin("key!", "email", "", false, 10, false, "{}");
    input.begin("1", "9email", "", false, 10, false, "{}");
    assertFalse(input.isActive());
    input.begin("1", "email", "", false, 10, false, "{}");
    // A second begin replaces the field, so the root holds only the WebView and one overlay, and
    // cancel removes that overlay.
    input.begin("2", "password", "", true, 10, false, "{}");
    assertTrue(input.isActive());
    assertEquals(2, root.getChildCount());
    input.cancel();
    assertEquals(1, root.getChildCount());
  }
}

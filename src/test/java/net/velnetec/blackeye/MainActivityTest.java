/*
 * Starts the real MainActivity under Robolectric and checks what it wires onto its WebView: the
 * startup cover and retry, the secure window flag and default locale, and the native text field.
 * It also covers link and file-chooser refusal, artwork caching in the request interceptor, the
 * idle screensaver, D-pad repeat and the exit dialog. The static helpers are shared with the other
 * test classes. start builds and focuses the activity, root, web, page and bridge dig out the
 * views and the JavaScript interface, and loaded reports the portal as finished. Page effects are
 * read from ShadowWebView's last loaded URL and last evaluated script.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.velnetec.blackeye.stubs.AndroidKeyStoreStandIn;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The app as it starts: the jobs that MainActivity joins to the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** The device's key store is installed first, as a device has it before the app starts. */
  static ActivityController<MainActivity> start() {
    AndroidKeyStoreStandIn.install();
    // setup runs create through resume, and the window is then given focus as a running app would
    // have.
    return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
  }

  static FrameLayout root(MainActivity activity) {
    // The content root's first child is the app's FrameLayout. Its child 0 is the WebView, with
    // the cover or text field above it.
    return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView web(MainActivity activity) { return (WebView) root(activity).getChildAt(0); }

  static ShadowWebView page(MainActivity activity) { return shadowOf(web(activity)); }

  static MainActivity.Bridge bridge(MainActivity activity) {
    // The bridge is the object the activity registered under the name BlackEyeNative.
    return (MainActivity.Bridge) page(activity).getJavascriptInterface("BlackEyeNative");
  }

  static void loaded(MainActivity activity) {
    // Fires onPageFinished for PORTAL, which the cover, screensaver, key handling and exit dialog
    // here depend on.
    page(activity).getWebViewClient().onPageFinished(web(activity), MainActivity.PORTAL);
  }

  static WebResourceRequest request(String url) {
    // A main-frame GET with a gesture, no redirect and no headers.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static void key(MainActivity activity, int code, int action, long time, int repeat) {
    // Down and event times are equal, and a repeat count above 0 marks an auto-repeat event.
    activity.dispatchKeyEvent(new KeyEvent(time, time, action, code, repeat));
  }

  @Test public void startCoversThePortalUntilItLoadsAndRetriesAfter25Seconds() {
    MainActivity activity = start().get();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals("es-MX", activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
    assertEquals(MainActivity.PORTAL, page(activity).getLastLoadedUrl());
    assertNotNull(bridge(activity));
    View cover = root(activity).getChildAt(1);
    assertTrue(cover instanceof StartupCover);
    // Loading a blank page keeps the portal from reporting loaded. After 25 s the cover shows its
    // retry button, which reloads PORTAL, and the next load removes the cover.
    web(activity).loadUrl("about:blank");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    Button retry = findButton((ViewGroup) cover);
    assertEquals(View.VISIBLE, retry.getVisibility());
    retry.performClick();
    assertEquals(MainActivity.PORTAL, page(activity).getLastLoadedUrl());
    loaded(activity);
    assertNull(cover.getParent());
  }

  /**
   * Searches depth first and returns the first Button found, or null when there is none.
   */
  private static Button findButton(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof Button) return (Button) child;
      if (child instanceof ViewGroup && findButton((ViewGroup) child) != null) return findButton((ViewGroup) child);
    }
    return null;
  }

  @Test public void nativeKeyboardMirrorsTypingAndCommitsOnDone() {
    MainActivity activity = start().get();
    bridge(activity).beginTextInput("12", "email", "ab", false, 64, false, "{\"x\":0.1,\"y\":0.2,\"w\":0.5,\"h\":0.1}");
    // The text field is added last to the root, so it is the root's final child.
    EditText field = (EditText) root(activity).getChildAt(root(activity).getChildCount() - 1);
    // Each edit sends the whole text to the page with both flags false. Done sends it once more
    // with both true and removes the field.
    field.append("c");
    assertEquals("window.__blackEyeNativeTextUpdate?.(\"12\",\"abc\",false,false)", page(activity).getLastEvaluatedJavascript());
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals("window.__blackEyeNativeTextUpdate?.(\"12\",\"abc\",true,true)", page(activity).getLastEvaluatedJavascript());
    assertNull(field.getParent());
  }

  @Test public void linksOffThePortalAndFileChoosersAreRefused() {
    MainActivity activity = start().get();
    WebView web = web(activity);
    // Portal links stay in the WebView, while others are blocked with a toast. The file chooser
    // returns false with its own toast.
    assertFalse(page(activity).getWebViewClient().shouldOverrideUrlLoading(web, request("https://portal.example/live")));
    assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(web, request("https://elsewhere.example/")));
    assertEquals(activity.getString(R.string.blocked_link), ShadowToast.getTextOfLatestToast());
    assertFalse(page(activity).getWebChromeClient().onShowFileChooser(web, null, null));
    assertEquals(activity.getString(R.string.file_chooser_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test public void artworkIsServedFromTheNativeCache() throws Exception {
    // The server returns a 20x10 PNG for every path but counts only artwork paths.
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", png);
    AtomicInteger artworkRequests = new AtomicInteger();
    MockWebServer server = TestHosts.start(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().startsWith("/t/p/")) artworkRequests.incrementAndGet();
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
      }
    });
    try {
      MainActivity activity = start().get();
      WebResourceResponse response = page(activity).getWebViewClient()
          .shouldInterceptRequest(web(activity), request("https://image.tmdb.org/t/p/original/poster.png"));
      assertEquals(200, response.getStatusCode());
      assertEquals("image/png", response.getMimeType());
      assertEquals("/t/p/w300/poster.png", TestHosts.take(server, "/t/p/").getPath());
      WebResourceResponse again = page(activity).getWebViewClient()
          .shouldInterceptRequest(web(activity), request("https://image.tmdb.org/t/p/original/poster.png"));
      assertEquals(png.size(), again.getData().readAllBytes().length);
      assertEquals(1, artworkRequests.get());
      assertNull(page(activity).getWebViewClient().shouldInterceptRequest(web(activity), request("https://portal.example/app.js")));
    } finally {
      server.shutdown();
    }
  }

  @Test public void tenIdleMinutesStartTheScreensaverAndAKeyOnlyWakesIt() {
    MainActivity activity = start().get();
    loaded(activity);
    // Ten idle minutes after load start the screensaver. The first key down only stops it, and the
    // key up sends nothing more.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IdleScreensaver.IDLE_MS));
    assertTrue(page(activity).getLastEvaluatedJavascript().startsWith("window.__blackEyeScreensaverStart?.("));
    long now = SystemClock.uptimeMillis();
    key(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN, now, 0);
    assertEquals("window.__blackEyeScreensaverStop?.()", page(activity).getLastEvaluatedJavascript());
    key(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP, now + 10, 0);
    assertEquals("window.__blackEyeScreensaverStop?.()", page(activity).getLastEvaluatedJavascript());
  }

  @Test public void aHeldDpadKeyMovesThePageOnceThenRepeats() {
    MainActivity activity = start().get();
    loaded(activity);
    long now = SystemClock.uptimeMillis();
    // The first key down moves once, and a repeat event straight after is swallowed. After
    // HOLD_DELAY_MS of holding, the move is sent again. After key up nothing more is sent even a
    // second later, and the "marker" scripts show whether anything ran.
    key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN, now, 0);
    assertEquals("window.__blackEyeRemoteMove?.(\"right\")", page(activity).getLastEvaluatedJavascript());
    web(activity).evaluateJavascript("marker", null);
    key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN, now, 1);
    assertEquals("marker", page(activity).getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TvRemoteRepeat.HOLD_DELAY_MS));
    assertEquals("window.__blackEyeRemoteMove?.(\"right\")", page(activity).getLastEvaluatedJavascript());
    key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP, now + 500, 0);
    web(activity).evaluateJavascript("marker", null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("marker", page(activity).getLastEvaluatedJavascript());
  }

  @Test public void backWithNothingOpenAsksBeforeLeaving() {
    MainActivity activity = start().get();
    loaded(activity);
    long now = SystemClock.uptimeMillis();
    // With nothing open, a back press and release shows the exit dialog with FLAG_SECURE set. Its
    // positive button finishes the activity once the looper runs.
    key(activity, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, now, 0);
    key(activity, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP, now + 10, 0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertNotEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }
}

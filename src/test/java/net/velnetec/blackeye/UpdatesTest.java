/*
 * Checks the app's updater and its Kids and Lite installers. The first three tests run through
 * MainActivity against a local HTTPS server whose dispatcher answers from the manifests map, with
 * Robolectric's DownloadManager shadow recording each enqueued download. The update dialog is read
 * by child position through column(), and returnFromPermission models leaving for the install
 * permission and coming back after the download changes status. The remaining tests call the
 * parsers and APK checks of AppUpdater, KidsInstaller and LiteInstaller directly, using mocked
 * package data.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs 11 (mandatory update), 12 (Kids) and 13 (Lite) through MainActivity, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  /**
   * The hash and length of these bytes go into every manifest, so a file of the same length but
   * other bytes passes the size check and fails the hash.
   */
  static final byte[] APK = "stand-in package bytes".getBytes();
  /**
   * Keyed by Host header plus request path. The Host has no port because 443 is the HTTPS default,
   * and a path with a query would need the query in the key.
   */
  final Map<String, String> manifests = new HashMap<>();
  MockWebServer server;

  /** Plays the device's download store: each finished download reads back as this file. */
  public static class Downloads extends ContentProvider {
    static File served;
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  static String sha(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Masking with 255 keeps each signed byte in 0..255, so every byte prints as exactly two
    // lowercase hex digits.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
    return hex.toString();
  }

  /**
   * A manifest that matches APK in both hash and size, so only the field a test changes decides
   * whether it is refused.
   */
  static JSONObject manifest(int version, String name, String url) throws Exception {
    return new JSONObject().put("ok", true).put("versionCode", version).put("versionName", name).put("url", url)
        .put("sha256", sha(APK)).put("size", APK.length);
  }

  @Before public void hosts() throws Exception {
    server = TestHosts.start(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        String body = manifests.get(request.getHeader("Host") + request.getPath());
        return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
      }
    });
  }

  @After public void stop() throws Exception { server.shutdown(); }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 300 rounds, each advancing the looper clock 100 ms and sleeping 20 ms of real time,
    // which is about 30 s of app time before the assert fails.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  static AlertDialog shown() {
    // Only the newest dialog counts, and null is returned once it has been dismissed.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** The dialog's column: title, label, status, progress, amount, primary button, guide, exit. */
  static ViewGroup column(AlertDialog dialog) {
    ViewGroup custom = dialog.findViewById(android.R.id.custom);
    // The column is the first child of the first child of the dialog's custom view, and the other
    // helpers rely on its child order.
    return (ViewGroup) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
  }

  static ShadowDownloadManager downloads(Context context) {
    return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  /** The one request enqueued; the shadow numbers requests from 0. */
  static ShadowDownloadManager.ShadowRequest request(Context context) {
    return Shadow.extract(downloads(context).getRequest(0));
  }

  /**
   * Opens the install permission from the guide mid-download, as a user may, leaves the app, and
   * comes back once the download has reached status.
   */
  static void returnFromPermission(ActivityController<MainActivity> controller, int status) throws InterruptedException {
    ((Button) column(shown()).getChildAt(6)).performClick();
    ((Button) column(shown()).getChildAt(2)).performClick();
    // The pause, real sleep and idle let background work run while the app is away. The status is
    // set before resume so the app finds it on return.
    controller.pause();
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    // Looks up the request from the controller's current activity, since the download is enqueued
    // through that activity's DownloadManager.
    request(controller.get()).setStatus(status);
    controller.resume();
  }

  @Test public void mandatoryUpdateBlocksDownloadsAndRefusesACopyThatFailsVerification() throws Exception {
    String url = "https://appupdates.example/downloads/app.apk?v=105932";
    manifests.put("appupdates.example/api/app-update", manifest(105932, "3.2.3", url).toString());
    ActivityController<MainActivity> controller = MainActivityTest.start();
    MainActivity activity = controller.get();
    // The mandatory-update dialog appears only after the page has loaded and the manifest fetch
    // has finished.
    MainActivityTest.loaded(activity);
    await(() -> shown() != null);
    ViewGroup column = column(shown());
    assertEquals("EVO+ 3.2.3", ((TextView) column.getChildAt(0)).getText().toString());
    long now = SystemClock.uptimeMillis();
    // A remote key pressed while the dialog is up must not reach the page as a remote move.
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0));
    assertFalse(String.valueOf(MainActivityTest.page(activity).getLastEvaluatedJavascript()).contains("RemoteMove"));

    Button primary = (Button) column.getChildAt(5);
    primary.performClick();
    await(() -> downloads(activity).getRequestCount() == 1);
    assertEquals(url, request(activity).getUri().toString());
    // The primary button disables once the download is enqueued, so it cannot be started twice.
    await(() -> !primary.isEnabled());

    File wrong = new File(activity.getCacheDir(), "wrong.apk");
    // All-zero bytes of the right length pass the size check, so the hash check is what rejects
    // the file.
    Files.write(wrong.toPath(), new byte[APK.length]);
    Downloads.served = wrong;
    Robolectric.setupContentProvider(Downloads.class, "downloads");
    returnFromPermission(controller, DownloadManager.STATUS_SUCCESSFUL);
    TextView status = (TextView) column.getChildAt(2);
    await(() -> status.getText().toString().startsWith("La actualización no pasó la verificación de seguridad."));
    // After a refused copy, the primary button offers a retry.
    assertEquals("REINTENTAR", primary.getText().toString());
  }

  @Test public void kidsAppInstallsThroughItsOwnManifest() throws Exception {
    installsThroughItsOwnManifest("updates.example/api/kids-app-update",
        "https://updates.example/downloads/evo-kids.apk?v=3", 3, "EVO+ Kids 1.0.0", MainActivity.Bridge::installKidsApp);
  }

  @Test public void liteAppInstallsThroughItsOwnManifest() throws Exception {
    installsThroughItsOwnManifest("updates.example/downloads/evo-lite-update.json",
        "https://updates.example/downloads/EVO-Lite-1.0.0-prueba.apk?v=7", 7, "EVO+ Lite 1.0.0", MainActivity.Bridge::installLiteApp);
  }

  /** The page's install call fetches the app's own manifest, enqueues its APK and reaches REINTENTAR when that download fails. */
  private void installsThroughItsOwnManifest(String manifestPath, String url, int version, String title,
      Consumer<MainActivity.Bridge> install) throws Exception {
    manifests.put(manifestPath, manifest(version, "1.0.0", url).toString());
    ActivityController<MainActivity> controller = MainActivityTest.start();
    MainActivity activity = controller.get();
    // The install is started straight from the bridge, with no page load, and it fetches that
    // app's own manifest path.
    install.accept(MainActivityTest.bridge(activity));
    await(() -> downloads(activity).getRequestCount() == 1);
    assertEquals(title, ((TextView) column(shown()).getChildAt(0)).getText().toString());
    assertEquals(url, request(activity).getUri().toString());
    Button primary = (Button) column(shown()).getChildAt(5);
    // A failed download must end with the retry label, just like a refused copy does.
    returnFromPermission(controller, DownloadManager.STATUS_FAILED);
    await(() -> "REINTENTAR".equals(primary.getText().toString()));
  }

  /**
   * Lets the three Info::parse methods, whose return types differ, share one loop.
   */
  interface Parser { Object parse(JSONObject manifest) throws Exception; }

  @Test public void eachManifestParserKeepsItsHostPathVersionHashAndSize() throws Exception {
    Map<String, Parser> parsers = new HashMap<>();
    parsers.put("https://appupdates.example/downloads/app.apk", AppUpdater.Info::parse);
    parsers.put("https://updates.example/downloads/evo-kids.apk", KidsInstaller.Info::parse);
    parsers.put("https://updates.example/downloads/EVO-Lite-1.2.3-prueba.apk", LiteInstaller.Info::parse);
    for (Map.Entry<String, Parser> entry : parsers.entrySet()) {
      String base = entry.getKey();
      Parser parser = entry.getValue();
      // The hash is upper-cased and must still parse, and an explicit :443 port is accepted as the
      // same host.
      JSONObject good = manifest(9, "9.0", base + "?v=9").put("sha256", sha(APK).toUpperCase());
      assertNotNull(parser.parse(good));
      assertNotNull(parser.parse(new JSONObject(good.toString()).put("url", base.replace(".example/", ".example:443/") + "?v=9")));
      // Each refused case changes one thing: another host, port 8443, another file name, a query
      // version (10) that differs from the manifest version (9), a fragment, a short hash, a
      // negative size, or one byte over 256 MiB.
      for (JSONObject bad : new JSONObject[] {
          new JSONObject(good.toString()).put("url", base.replace("https://", "https://other.") + "?v=9"),
          new JSONObject(good.toString()).put("url", base.replace(".example/", ".example:8443/") + "?v=9"),
          new JSONObject(good.toString()).put("url", base.replace(".apk", "-x.apk") + "?v=9"),
          new JSONObject(good.toString()).put("url", base + "?v=10"),
          new JSONObject(good.toString()).put("url", base + "?v=9#x"),
          new JSONObject(good.toString()).put("sha256", "abc"),
          new JSONObject(good.toString()).put("size", -1),
          new JSONObject(good.toString()).put("size", 256L * 1024 * 1024 + 1)}) {
        assertThrows(base, IllegalArgumentException.class, () -> parser.parse(bad));
      }
    }
  }

  static PackageInfo signed(String... certificates) {
    PackageInfo info = new PackageInfo();
    info.signatures = new Signature[certificates.length];
    // Null entries stay null so a test can model a signature that cannot be read.
    for (int i = 0; i < certificates.length; i++) info.signatures[i] = certificates[i] == null ? null : new Signature(certificates[i]);
    return info;
  }

  @Test public void signersCompareAsSetsAndUnreadableOnesAreRefused() {
    // SDK 27 asks only for GET_SIGNATURES, while 28 also asks for GET_SIGNING_CERTIFICATES.
    assertEquals(PackageManager.GET_SIGNATURES, AppUpdater.signingFlags(27));
    assertEquals(PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES, KidsInstaller.signingFlags(28));
    // Order does not matter, but a different number of signers fails; a null entry or an empty
    // array counts as having no usable signatures.
    assertTrue(AppUpdater.sameSigners(signed("0a", "0b"), signed("0b", "0a")));
    assertFalse(KidsInstaller.sameSigners(signed("0a"), signed("0a", "0b")));
    assertFalse(LiteInstaller.hasSignatures(signed("0a", null)));
    assertFalse(AppUpdater.hasSignatures(signed()));
  }

  @Test public void downloadedCopiesAreRefusedForSizeHashPackageAndSigner() throws Exception {
    Activity real = Robolectric.buildActivity(Activity.class).setup().get();
    // The spy lets getPackageManager return a mock. Every package lookup fails except the app's
    // own, which reports signer 0a at the current version code.
    Activity activity = spy(real);
    PackageManager packages = mock(PackageManager.class);
    when(activity.getPackageManager()).thenReturn(packages);
    when(packages.getPackageInfo(anyString(), anyInt())).thenThrow(new PackageManager.NameNotFoundException());
    PackageInfo installed = signed("0a");
    installed.setLongVersionCode(BuildConfig.VERSION_CODE);
    doReturn(installed).when(packages).getPackageInfo(eq(real.getPackageName()), anyInt());
    File file = new File(real.getCacheDir(), "copy.apk");
    Files.write(file.toPath(), APK);
    AppUpdater updater = new AppUpdater(activity, () -> { });
    String url = "https://appupdates.example/downloads/app.apk?v=105932";
    // The manifest size is one more than the file, so the check fails on size even though the hash
    // is right.
    Exception size = assertThrows(Exception.class, () -> updater.validateApk(file,
        AppUpdater.Info.parse(manifest(105932, "x", url).put("size", APK.length + 1))));
    assertEquals("El tamaño de la descarga no coincide.", size.getMessage());
    // With the size right and a hash of zeros, the security message is the one expected.
    Exception hash = assertThrows(Exception.class, () -> updater.validateApk(file,
        AppUpdater.Info.parse(manifest(105932, "x", url).put("sha256", "0".repeat(64)))));
    assertEquals("La actualización no pasó la verificación de seguridad.", hash.getMessage());
    PackageInfo other = signed("0a");
    other.packageName = "com.other";
    // An archive naming another package is refused with the compatibility message.
    when(packages.getPackageArchiveInfo(anyString(), anyInt())).thenReturn(other);
    Exception wrongPackage = assertThrows(Exception.class, () -> updater.validateApk(file, AppUpdater.Info.parse(manifest(105932, "x", url))));
    assertEquals("El archivo no corresponde a una actualización compatible de EVO+.", wrongPackage.getMessage());

    PackageInfo lite = signed("0a");
    lite.packageName = "one.evoplus.lite.preview";
    lite.setLongVersionCode(7);
    when(packages.getPackageArchiveInfo(anyString(), anyInt())).thenReturn(lite);
    LiteInstaller installer = new LiteInstaller(activity, () -> { });
    // The Lite archive is signed 0a like the installed app, yet LiteInstaller is expected to
    // refuse it with its signer message.
    Exception signer = assertThrows(Exception.class, () -> installer.validateApk(file, LiteInstaller.Info.parse(
        manifest(7, "1.0.0", "https://updates.example/downloads/EVO-Lite-1.0.0-prueba.apk?v=7"))));
    assertEquals("La firma de la actualización no coincide con EVO+ Lite.", signer.getMessage());
  }
}

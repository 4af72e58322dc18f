/*
 * Finds, downloads, checks and hands to the system installer a newer build of a separate companion
 * package, described by a JSON manifest fetched over HTTPS. check runs the network fetch on a
 * single worker thread, and ui() brings each result back to the main thread, where all fields are
 * changed. startDownload queues the APK with the system DownloadManager. pollDownload queries its
 * progress every 750 ms while resumed. verifyDownload copies the file into internal storage and
 * runs validateApk. continueInstall, requestPermission and openInstaller then drive the install.
 * The host activity must forward its resume, pause, destroy and activity-result callbacks, and
 * update plus downloadId are saved in SharedPreferences so a pending update survives a restart.
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LiteInstaller {
    /**
     * Request codes that let activityResult tell the permission screens apart from the system
     * installer.
     */
    static final int INSTALL_REQUEST = 0x118c, PERMISSION_REQUEST = 0x118d;
    private static final String MANIFEST = "https://updates.example/downloads/evo-lite-update.json";
    /**
     * 256 MiB, which is 268,435,456 bytes. The same limit caps the manifest size, the sizes
     * reported while polling and the bytes copied during verification.
     */
    private static final long MAX_APK_BYTES = 256L * 1024 * 1024;

    /**
     * Immutable description of one update target. json and parse round-trip it through
     * preferences, and parse checks it again on every reload.
     */
    static final class Info {
        final int version; final String name, url, sha; final long size;
        Info(int version, String name, String url, String sha, long size) {
            this.version = version; this.name = name; this.url = url; this.sha = sha; this.size = size;
        }
        /**
         * Every field is checked before an Info exists. The URL must be https on one fixed host,
         * use the default port or 443, have no user info or fragment, and have a path matching the
         * versioned file pattern. Its v query parameter must equal versionCode, so versionCode 12
         * needs ?v=12. The hash must be 64 lowercase hex characters. All failures throw the same
         * generic message.
         */
        static Info parse(JSONObject json) throws Exception {
            int version = json.getInt("versionCode");
            String name = json.getString("versionName"), url = json.getString("url");
            // Lowercasing here lets the plain equals in validateApk match the lowercase digest it
            // builds.
            String sha = json.getString("sha256").toLowerCase(Locale.US);
            Uri uri = Uri.parse(url);
            // Size is optional. A value of 0 means unknown, which skips the exact length check in
            // validateApk and the manifest-based total while polling.
            long size = json.optLong("size", 0);
            if (version < 1 || name.isEmpty() || name.length() > 80 || url.length() > 300) throw new IllegalArgumentException("Información de actualización no válida.");
            if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null) throw new IllegalArgumentException("Información de actualización no válida.");
            if (!uri.getPath().matches("/downloads/EVO-Lite-[0-9]+\\.[0-9]+\\.[0-9]+-prueba\\.apk") || uri.getFragment() != null) throw new IllegalArgumentException("Información de actualización no válida.");
            if (!String.valueOf(version).equals(uri.getQueryParameter("v")) || !sha.matches("[a-f0-9]{64}") || size < 0 || size > MAX_APK_BYTES) throw new IllegalArgumentException("Información de actualización no válida.");
            return new Info(version, name, url, sha, size);
        }
        String json() throws Exception { return new JSONObject().put("versionCode", version).put("versionName", name).put("url", url).put("sha256", sha).put("size", size).toString(); }
    }

    private final Activity activity;
    private final Runnable pausePlayback;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * Main-thread handler used for result delivery and the poll loop. Because the worker is
     * single-threaded, a check, a poll and a verification never run at the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A single stored Runnable, so removeCallbacks can cancel exactly the poll that was scheduled.
     */
    private final Runnable poll = this::pollDownload;
    /**
     * The current target. When it is null, show and render do nothing, and resume returns at once.
     */
    private Info update;
    private long lastCheck;
    /**
     * -1 means no queued download. Any value of 0 or more is a DownloadManager id and is
     * persisted.
     */
    private long downloadId = -1;
    /**
     * checking, polling and verifying block re-entry while background work is pending.
     * installerOpen and awaitingPermission record that another screen was launched, so resume can
     * interpret the return.
     */
    private boolean checking, autoInstall, installerOpen, awaitingPermission, resumed, destroyed, polling, verifying;
    /**
     * phase is one of available, checking, downloading, verifying, ready, permission, installer or
     * error. render derives the progress style and the primary button from it.
     */
    private String phase = "available", message = "";
    private int percent;
    private long downloaded, total;
    /**
     * Set only after a successful verification, and not restored from preferences. After a restart
     * the saved download is polled and verified again.
     */
    private File verifiedFile;
    private AlertDialog dialog, guide;
    private TextView title, status, amount;
    private ProgressBar progress;
    private Button primary;

    /**
     * Restores any saved target and drops it if the installed package already has that version or
     * newer. Any parse failure wipes the preferences, so a corrupt entry is not retried on every
     * launch.
     */
    LiteInstaller(Activity activity, Runnable pausePlayback) {
        this.activity = activity; this.pausePlayback = pausePlayback;
        prefs = activity.getSharedPreferences("evo-lite-install", Activity.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            String saved = prefs.getString("target", "");
            if (!saved.isEmpty()) update = Info.parse(new JSONObject(saved));
            downloadId = prefs.getLong("downloadId", -1);
            if (update != null && update.version <= installedVersion()) clearCompletedUpdate();
            if (update != null) message = UiLanguage.text(activity, "Actualización pendiente. Conserva tu sesión y tus datos; continúa aquí para instalarla.");
        } catch (Exception ignored) { update = null; downloadId = -1; prefs.edit().clear().apply(); }
    }
    /**
     * Order matters here. A return from the permission screen is handled first, then a return from
     * the installer, and only then is an install or a poll resumed.
     */
    void resume() {
        resumed = true;
        if (update == null) return;
        show();
        // On return from the permission screen, a download still running is polled again, and
        // installation continues only if the permission was actually granted.
        if (awaitingPermission) { awaitingPermission = false; if (verifiedFile == null) pollDownload(); else if (canInstall()) { autoInstall = true; continueInstall(); } else setPhase("permission", UiLanguage.text(activity, "Falta autorizar a EVO+ Lite. Abre Permitir instalación o consulta la guía.")); return; }
        // installerOpen still being set means activityResult did not clear it. The dialog falls
        // back to ready and autoInstall is cleared, so the installer is not relaunched without a
        // press.
        if (installerOpen) { installerOpen = false; autoInstall = false; setPhase("ready", UiLanguage.text(activity, "Si cancelaste o la instalación no terminó, pulsa Instalar actualización para intentarlo otra vez.")); return; }
        if (verifiedFile != null) continueInstall(); else if (downloadId >= 0) pollDownload();
    }
    /**
     * Stops the poll loop. pollDownload also returns early while not resumed, and resume starts it
     * again.
     */
    void pause() { resumed = false; handler.removeCallbacks(poll); }
    /**
     * shutdownNow interrupts the worker, which the verification copy loop checks. From then on,
     * ui() drops any result still posted.
     */
    void destroy() { destroyed = true; resumed = false; handler.removeCallbacksAndMessages(null); worker.shutdownNow(); if (guide != null) guide.dismiss(); if (dialog != null) dialog.dismiss(); }
    /**
     * Lets the host know whether the update dialog is on screen.
     */
    boolean isBlocking() { return dialog != null && dialog.isShowing(); }

    /**
     * An automatic check (manual false) stays silent on failure and never starts a download. A
     * manual check shows progress and errors, and on success either starts the download or
     * launches the already-current package.
     */
    void check(boolean manual) {
        if (checking || destroyed) return;
        // A manual retry after an error discards the previous download and its files, and persists
        // downloadId as -1.
        if (manual && "error".equals(phase)) { removeOwnDownload(); if (update != null) persist(); }
        checking = true; lastCheck = System.currentTimeMillis();
        if (manual) setPhase("checking", UiLanguage.text(activity, "Consultando la versión más reciente…"));
        worker.execute(() -> {
            Info found = null; String error = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(MANIFEST).openConnection();
                // Redirects are not followed, so any 3xx response counts as a non-200 failure
                // below. Caches are bypassed so each check sees the current manifest.
                connection.setConnectTimeout(12000); connection.setReadTimeout(12000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "BlackEyeAndroid/" + installedVersion());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception(UiLanguage.text(activity, "No se pudo consultar la actualización. Revisa la conexión y reintenta."));
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096]; int read;
                    // The size check runs before each write, so a read that would cross 65,536
                    // bytes fails instead of being stored.
                    while ((read = input.read(buffer)) != -1) { if (response.size() + read > 65536) throw new Exception(UiLanguage.text(activity, "Respuesta de actualización demasiado grande.")); response.write(buffer, 0, read); }
                }
                JSONObject body = new JSONObject(response.toString("UTF-8"));
                // A missing "ok" field reads as false and is treated as no update.
                if (!body.optBoolean("ok")) throw new Exception(UiLanguage.text(activity, "Actualización no disponible. Intenta nuevamente."));
                found = Info.parse(body);
            } catch (Exception exception) { error = exception.getMessage(); } finally { if (connection != null) connection.disconnect(); }
            // Effectively final copies so the lambda below can capture the outcome.
            Info remote = found; String failure = error;
            ui(() -> {
                checking = false;
                if (remote == null) { if (manual) setPhase("error", failure == null ? UiLanguage.text(activity, "Revisa tu conexión y reintenta.") : failure); return; }
                // The remote version is not newer. Any stale pending target is cleared, and a
                // manual check opens the installed package, trying the leanback launcher intent
                // when there is no normal one, after pausing playback.
                if (remote.version <= installedVersion()) {
                    if (update != null) { clearCompletedUpdate(); if (dialog != null) dialog.dismiss(); dialog = null; }
                    if (manual) { Intent launch = activity.getPackageManager().getLaunchIntentForPackage("one.evoplus.lite.preview"); if (launch == null) launch = activity.getPackageManager().getLeanbackLaunchIntentForPackage("one.evoplus.lite.preview"); if (launch != null) { pausePlayback.run(); activity.startActivity(launch); } }
                    return;
                }
                // The state is replaced only when the version or hash differs. A repeated check
                // for the same target keeps its download id, progress and verified file.
                if (update == null || remote.version != update.version || !remote.sha.equals(update.sha)) {
                    removeOwnDownload(); update = remote; verifiedFile = null; autoInstall = false; phase = "available"; message = UiLanguage.text(activity, "Instala EVO+ Lite. Vincula tu celular por QR para reproducir en esta pantalla."); percent = 0; downloaded = 0; total = remote.size; persist();
                }
                // Both run when both flags hold. An automatic check only shows the dialog, and
                // only a manual one starts downloading.
                if (resumed) show(); if (manual) startDownload();
            });
        });
    }

    /**
     * commit is synchronous, so the download id is stored before the caller continues. A failure
     * is ignored, leaving the old saved state.
     */
    private void persist() { try { prefs.edit().putString("target", update.json()).putLong("downloadId", downloadId).commit(); } catch (Exception ignored) { } }
    /**
     * Removes the DownloadManager entry, which also deletes its file, and the internal final and
     * .part copies for the current target. update itself is kept.
     */
    private void removeOwnDownload() {
        if (downloadId >= 0 && downloads != null) try { downloads.remove(downloadId); } catch (Exception ignored) { }
        downloadId = -1;
        if (update != null) { File file = apkFile(update); if (file.exists()) file.delete(); File partial = new File(file.getPath() + ".part"); if (partial.exists()) partial.delete(); }
    }
    /**
     * Forgets the target completely, including everything in preferences.
     */
    private void clearCompletedUpdate() { removeOwnDownload(); update = null; verifiedFile = null; prefs.edit().clear().apply(); }
    /**
     * The name combines the version with the first 12 hex characters of the hash, so two targets
     * differing in either field never share a path.
     */
    private File apkFile(Info target) { return new File(activity.getFilesDir(), "updates/evo-lite-" + target.version + "-" + target.sha.substring(0, 12) + ".apk"); }

    private void startDownload() {
        if (update == null || destroyed || verifying || polling) return;
        // A download already queued and not in error is polled instead of being queued a second
        // time.
        if (downloadId >= 0 && !"error".equals(phase)) { pollDownload(); return; }
        try {
            if (downloads == null) throw new Exception(UiLanguage.text(activity, "El gestor de descargas está deshabilitado en este dispositivo. Habilítalo en Ajustes → Aplicaciones del sistema."));
            // autoInstall is set so that once verification succeeds, the installer opens without
            // another press.
            removeOwnDownload(); verifiedFile = null; autoInstall = true;
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); if (directory == null) throw new Exception(UiLanguage.text(activity, "No hay almacenamiento disponible para descargar la actualización."));
            // Needs the larger of three times the size and 40 MiB. A 30 MiB APK needs 90 MiB free,
            // and an unknown size (0) needs 40 MiB.
            String name = "evo-lite-install-" + update.version + "-" + update.sha.substring(0, 12) + ".apk"; File file = new File(directory, name); if (file.exists() && !file.delete()) throw new Exception(UiLanguage.text(activity, "No fue posible reemplazar la descarga anterior.")); if (directory.getUsableSpace() < Math.max(update.size * 3, 40L * 1024 * 1024)) throw new Exception(UiLanguage.text(activity, "Libera espacio en el dispositivo y reintenta la actualización."));
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.url)).setTitle("EVO+ Lite " + update.name).setDescription(UiLanguage.text(activity, "Actualización de EVO+ Lite")).setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            // The id is persisted right after enqueue, so a restart during the download can find
            // it again.
            request.setAllowedOverMetered(true); request.setAllowedOverRoaming(false); downloadId = downloads.enqueue(request); persist(); percent = 0; downloaded = 0; total = update.size; setPhase("downloading", UiLanguage.text(activity, "Descargando dentro de EVO+ Lite…")); pollDownload();
        } catch (Exception exception) { setPhase("error", exception.getMessage() == null ? UiLanguage.text(activity, "No fue posible iniciar la descarga. Revisa almacenamiento y permisos.") : exception.getMessage()); }
    }

    /**
     * Makes one DownloadManager query per run and reschedules itself 750 ms later while the
     * download is still running and the activity is resumed.
     */
    private void pollDownload() {
        if (destroyed || !resumed || polling || verifying || downloads == null || downloadId < 0 || verifiedFile != null) return;
        // id and target are captured so the result can be recognised as stale if the download is
        // replaced in the meantime.
        polling = true; long id = downloadId; Info target = update;
        worker.execute(() -> {
            // The default is FAILED, so a missing row, such as a download removed outside the app,
            // surfaces as an error.
            int status = DownloadManager.STATUS_FAILED, reason = 0; long soFar = 0, size = -1;
            try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor != null && cursor.moveToFirst()) { status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)); soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)); size = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)); }
            } catch (Exception exception) { /* keep whatever was read before the failure */ }
            long bytes = soFar, reportedSize = size; int finalStatus = status, finalReason = reason;
            ui(() -> {
                // A stale result triggers a poll for whatever download is current now. percent
                // stays at most 99 until success: 45 MB of 50 MB gives 90, and 50 MB of 50 MB not
                // yet marked successful gives 99.
                polling = false; if (update != target || downloadId != id) { if (resumed) pollDownload(); return; } downloaded = bytes; total = reportedSize > 0 ? reportedSize : target.size; percent = total > 0 ? (int) Math.min(99, bytes * 100 / total) : 0;
                if (finalStatus == DownloadManager.STATUS_SUCCESSFUL) { percent = 100; autoInstall = true; verifyDownload(id, target); return; }
                if (finalStatus == DownloadManager.STATUS_FAILED) { String reasonText = finalReason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? UiLanguage.text(activity, "No hay espacio suficiente.") : finalReason == DownloadManager.ERROR_DEVICE_NOT_FOUND ? UiLanguage.text(activity, "El almacenamiento no está disponible.") : UiLanguage.text(activity, "La descarga se interrumpió (") + finalReason + ")."; setPhase("error", reasonText + UiLanguage.text(activity, " Pulsa Reintentar; no necesitas volver a iniciar sesión.")); return; }
                // The size limit is checked again against the sizes DownloadManager reports.
                // Removing and then persisting stores id -1, so Retry queues a fresh copy.
                if (total > MAX_APK_BYTES || bytes > MAX_APK_BYTES) { removeOwnDownload(); persist(); setPhase("error", UiLanguage.text(activity, "El archivo recibido excede el tamaño permitido.")); return; }
                // Paused, pending and running each get their own message, and only these non-final
                // states schedule another poll.
                setPhase("downloading", finalStatus == DownloadManager.STATUS_PAUSED ? UiLanguage.text(activity, "Descarga en espera. Revisa la conexión Wi-Fi; se reanudará automáticamente.") : UiLanguage.text(activity, finalStatus == DownloadManager.STATUS_PENDING ? "Preparando la descarga…" : "Descargando dentro de EVO+ Lite…")); if (resumed) { handler.removeCallbacks(poll); handler.postDelayed(poll, 750); }
            });
        });
    }

    private void verifyDownload(long id, Info target) {
        if (verifying || destroyed) return; verifying = true; setPhase("verifying", UiLanguage.text(activity, "Descarga completa. Verificando firma y archivo…")); worker.execute(() -> {
            // The download is copied into internal storage as a ".part" file, validated there, and
            // only then renamed to the apkFile name. Nothing else creates apkFile, so a file
            // at that path has always passed validateApk.
            File source = apkFile(target), staged = new File(source.getPath() + ".part"); String error = null;
            try {
                if (!source.getParentFile().isDirectory() && !source.getParentFile().mkdirs()) throw new Exception(UiLanguage.text(activity, "No se pudo preparar el archivo de instalación."));
                // The file is read through the DownloadManager descriptor rather than by path.
                try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(downloads.openDownloadedFile(id)); FileOutputStream output = new FileOutputStream(staged)) {
                    byte[] buffer = new byte[32 * 1024]; long copied = 0; int read;
                    // The interrupt check lets destroy's shutdownNow stop a long copy. The running
                    // byte count enforces the size limit even when the manifest gave no size.
                    while ((read = input.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new Exception(UiLanguage.text(activity, "Verificación interrumpida.")); copied += read; if (copied > MAX_APK_BYTES) throw new Exception(UiLanguage.text(activity, "Archivo de actualización demasiado grande.")); output.write(buffer, 0, read); }
                    // Flushes the copy to disk before it is hashed and renamed.
                    output.getFD().sync();
                }
                // Validation runs on the .part copy. Only then is any older final file removed and
                // the copy renamed into place.
                validateApk(staged, target); if (source.exists() && !source.delete()) throw new Exception(UiLanguage.text(activity, "No se pudo preparar la instalación.")); if (!staged.renameTo(source)) throw new Exception(UiLanguage.text(activity, "No se pudo guardar la actualización verificada."));
            } catch (Exception exception) { error = exception.getMessage() == null ? UiLanguage.text(activity, "No fue posible verificar el archivo descargado.") : exception.getMessage(); if (staged.exists()) staged.delete(); }
            String failure = error;
            // verifying is cleared even for a stale result, so a verification for the new target
            // can still run. A stale result is otherwise dropped without touching verifiedFile.
            ui(() -> { verifying = false; if (update != target || downloadId != id) return; if (failure != null) { setPhase("error", failure + UiLanguage.text(activity, " Pulsa Reintentar para obtener una copia nueva.")); return; } verifiedFile = source; percent = 100; setPhase("ready", UiLanguage.text(activity, "Actualización verificada y lista para instalar.")); continueInstall(); });
        });
    }

    /**
     * Checks run in this order: exact length when the size is known, SHA-256 against the manifest,
     * then the archive's package name and version, readable signatures, a single pinned signer,
     * and, if the package is installed, the same signer set as the installed copy.
     */
    void validateApk(File file, Info target) throws Exception {
        if (target.size > 0 && file.length() != target.size) throw new Exception(UiLanguage.text(activity, "El tamaño de la descarga no coincide."));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[32 * 1024]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        // value & 255 turns each signed byte into 0 to 255, so a byte of -1 formats as "ff", two
        // lowercase hex digits.
        StringBuilder actual = new StringBuilder(); for (byte value : digest.digest()) actual.append(String.format(Locale.US, "%02x", value & 255));
        if (!target.sha.equals(actual.toString())) throw new Exception(UiLanguage.text(activity, "La actualización no pasó la verificación de seguridad."));
        int flags = signingFlags(Build.VERSION.SDK_INT);
        PackageManager pm = activity.getPackageManager(); PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags); PackageInfo installed = null; try { installed = pm.getPackageInfo("one.evoplus.lite.preview", flags); } catch (PackageManager.NameNotFoundException ignored) { }
        // The archive's version must equal the manifest versionCode exactly and be higher than the
        // installed version. A manifest that does not match its APK is rejected.
        if (archive == null || !"one.evoplus.lite.preview".equals(archive.packageName) || version(archive) != target.version || version(archive) <= installedVersion()) throw new Exception(UiLanguage.text(activity, "El archivo no corresponde a una actualización compatible de EVO+ Lite."));
        if (!hasSignatures(archive)) throw new Exception(UiLanguage.text(activity, "No se pudo leer la firma de la actualización en este dispositivo."));
        if (!trustedSigner(archive) || (installed != null && !sameSigners(archive, installed))) throw new Exception(UiLanguage.text(activity, "La firma de la actualización no coincide con EVO+ Lite."));
    }

    // Accepts only a single signer whose certificate SHA-256 matches the pinned fingerprint.
    private static boolean trustedSigner(PackageInfo archive) throws Exception {
        // More than one signer fails at once, even if one of them would match.
        Signature[] signatures = signatures(archive); if (signatures == null || signatures.length != 1) return false;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        StringBuilder fingerprint = new StringBuilder(); for (byte value : digest) fingerprint.append(String.format(Locale.US, "%02x", value & 255));
        // The certificate digest, formatted as lowercase hex, must equal this fixed value exactly.
        return "d3c7ae92b7c67b687baca8b91806bb1eecc21109a8cf383d57533bacb67bc8ba".equals(fingerprint.toString());
    }

    /**
     * GET_SIGNATURES is always included, and GET_SIGNING_CERTIFICATES is added from API 28. For
     * example, sdk 27 yields only GET_SIGNATURES.
     */
    static int signingFlags(int sdk) { return PackageManager.GET_SIGNATURES | (sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0); }
    /**
     * On API 28 and later the current APK content signers are preferred, falling back to the
     * legacy signatures field when signingInfo is missing or empty.
     */
    private static Signature[] signatures(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) { Signature[] modern = info.signingInfo.getApkContentsSigners(); if (modern != null && modern.length > 0) return modern; }
        return info.signatures;
    }
    /**
     * Returns false for a null array, an empty array or any null element.
     */
    static boolean hasSignatures(PackageInfo info) { Signature[] signatures = signatures(info); if (signatures == null || signatures.length == 0) return false; for (Signature signature : signatures) if (signature == null) return false; return true; }
    /**
     * Equal lengths plus containment in both directions gives an order-insensitive comparison of
     * the two signer sets.
     */
    static boolean sameSigners(PackageInfo archive, PackageInfo installed) {
        if (!hasSignatures(archive)) return false;
        Signature[] candidate = signatures(archive), active = signatures(installed);
        return candidate.length == active.length && Arrays.asList(candidate).containsAll(Arrays.asList(active)) && Arrays.asList(active).containsAll(Arrays.asList(candidate));
    }

    /**
     * On API 28 and later this reads the long version code, and before that the int field.
     */
    private static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    /**
     * An uninstalled package reports 0, so any valid target (version 1 or more) counts as newer.
     */
    private long installedVersion() { try { return version(activity.getPackageManager().getPackageInfo("one.evoplus.lite.preview", 0)); } catch (Exception ignored) { return 0; } }
    /**
     * Before API 26 there is no per-app install permission to check, so this returns true.
     */
    private boolean canInstall() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls(); }

    /**
     * Proceeds only while resumed, with a verified file, and with no installer or permission
     * screen already open.
     */
    private void continueInstall() {
        if (!resumed || destroyed || verifiedFile == null || installerOpen || awaitingPermission) return;
        if (!canInstall()) { setPhase("permission", UiLanguage.text(activity, "Autoriza a EVO+ para instalar EVO+ Lite. Después regresa aquí; no se volverá a descargar.")); return; }
        // autoInstall is consumed here, so a later resume shows Install instead of relaunching the
        // installer again.
        setPhase("ready", UiLanguage.text(activity, "Archivo verificado. Confirma Actualizar o Instalar en la ventana del sistema.")); if (autoInstall) { autoInstall = false; openInstaller(); }
    }

    /**
     * Tries the settings screens from the most specific to the most general, and stops at the
     * first one that starts. awaitingPermission is set first so resume knows to re-check.
     */
    private void requestPermission() {
        awaitingPermission = true; Intent[] candidates;
        // 26 is API level O, where the per-app unknown-sources screen exists and can target this
        // package.
        if (Build.VERSION.SDK_INT >= 26) candidates = new Intent[] { new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), new Intent(Settings.ACTION_SECURITY_SETTINGS), new Intent(Settings.ACTION_SETTINGS) };
        else candidates = new Intent[] { new Intent(Settings.ACTION_SECURITY_SETTINGS), new Intent(Settings.ACTION_SETTINGS) };
        for (Intent intent : candidates) try { activity.startActivityForResult(intent, PERMISSION_REQUEST); return; } catch (Exception ignored) { }
        // Reached only when no settings screen could be started, so the guide dialog is shown
        // instead.
        awaitingPermission = false; showGuide(); setPhase("permission", UiLanguage.text(activity, "Abre Ajustes del dispositivo → Instalar apps desconocidas y autoriza EVO+."));
    }

    private void openInstaller() { openInstaller(false); }
    /**
     * Passing true skips the permission check, letting the guide's button launch the installer so
     * the system can register the request.
     */
    private void openInstaller(boolean bypassPermissionCheck) {
        if (!resumed || verifiedFile == null || installerOpen) return;
        if (!canInstall() && !bypassPermissionCheck) { requestPermission(); return; }
        // The APK is shared as a content URI with a read grant, and the clip data carries the same
        // URI so the grant reaches the receiver. installerOpen is set before launch for resume. If
        // no activity handles INSTALL_PACKAGE, the same intent is retried as ACTION_VIEW.
        try { Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", verifiedFile); Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true); intent.setClipData(ClipData.newRawUri("EVO+ Lite", uri)); installerOpen = true; setPhase("installer", UiLanguage.text(activity, "Confirma la actualización en el instalador del dispositivo. No borres la aplicación.")); try { activity.startActivityForResult(intent, INSTALL_REQUEST); } catch (ActivityNotFoundException missing) { intent.setAction(Intent.ACTION_VIEW); activity.startActivityForResult(intent, INSTALL_REQUEST); } }
        catch (Exception exception) { installerOpen = false; setPhase("ready", UiLanguage.text(activity, "No se pudo abrir el instalador. Consulta la guía, revisa los permisos de EVO+ Lite y vuelve a pulsar Instalar actualización.")); }
    }

    /**
     * Returns true when the result belongs to this class. A permission result needs no work here
     * because resume re-checks canInstall.
     */
    boolean activityResult(int request, int result) {
        if (request == PERMISSION_REQUEST) return true; if (request != INSTALL_REQUEST) return false; installerOpen = false; autoInstall = false;
        // Success is judged by the installed version, not the result code. A completed install
        // clears everything and closes the dialog.
        if (update != null && installedVersion() >= update.version) { clearCompletedUpdate(); if (dialog != null) dialog.dismiss(); dialog = null; }
        else setPhase("ready", result == Activity.RESULT_CANCELED ? UiLanguage.text(activity, "La instalación no terminó o fue cancelada. Pulsa Instalar actualización para continuar.") : UiLanguage.text(activity, "El sistema no completó la instalación. Revisa el espacio disponible y el permiso; puedes volver a intentarlo sin descargar otra vez."));
        return true;
    }

    /**
     * An existing dialog is only re-rendered. Playback is paused before a new one is built.
     */
    private void show() {
        if (destroyed || !resumed || update == null || activity.isFinishing()) return; if (dialog != null && dialog.isShowing()) { render(); return; } pausePlayback.run();
        LinearLayout content = column(); title = text("", 23); title.setTypeface(null, Typeface.BOLD); content.addView(title); content.addView(text(UiLanguage.text(activity, "ACTUALIZACIÓN NECESARIA"), 13));
        status = text("", 16); content.addView(status); progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); content.addView(progress, new LinearLayout.LayoutParams(-1, dp(18))); amount = text("", 16); content.addView(amount);
        // The same button asks for the permission, opens the installer or starts a manual check,
        // depending on phase and whether a verified file exists.
        primary = button(UiLanguage.text(activity, "DESCARGAR ACTUALIZACIÓN"), () -> { if ("permission".equals(phase)) requestPermission(); else if (verifiedFile != null) openInstaller(); else check(true); }); content.addView(primary);
        content.addView(button(UiLanguage.text(activity, "CÓMO HABILITAR LA INSTALACIÓN"), this::showGuide)); content.addView(button(UiLanguage.text(activity, "CERRAR"), () -> { if (dialog != null) dialog.dismiss(); }));
        // The dialog ignores cancel and outside touches. Back dismisses it on key-up and consumes
        // both down and up events.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(content); dialog = new AlertDialog.Builder(activity).setView(scroll).setCancelable(false).create(); dialog.setCanceledOnTouchOutside(false); dialog.setOnKeyListener((d, key, event) -> { if (key != KeyEvent.KEYCODE_BACK) return false; if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss(); return true; }); SecureWindow.show(dialog); sizeDialog(dialog, 740, 470); render(); primary.requestFocus();
    }
    private void setPhase(String nextPhase, String nextMessage) { phase = nextPhase; message = nextMessage; render(); }
    private void render() {
        // Does nothing until show has created the views, so setPhase is safe to call before the
        // dialog exists.
        if (title == null || update == null) return; title.setText("EVO+ Lite " + update.name); status.setText(UiLanguage.text(activity, message)); boolean busy = "checking".equals(phase) || "downloading".equals(phase) || "verifying".equals(phase) || "installer".equals(phase);
        // The bar is indeterminate while checking, verifying, or downloading with an unknown
        // total. The primary button is disabled in every busy phase.
        progress.setIndeterminate("checking".equals(phase) || "verifying".equals(phase) || ("downloading".equals(phase) && total <= 0)); progress.setProgress(percent); amount.setText((total > 0 ? percent + "% · " + mb(downloaded) + " / " + mb(total) : mb(downloaded)) + ("verifying".equals(phase) ? UiLanguage.text(activity, " · Verificando") : "")); primary.setEnabled(!busy);
        // The label is chosen first by the permission phase, then by whether a verified file
        // exists, then by error or busy state.
        primary.setText("permission".equals(phase) ? UiLanguage.text(activity, "PERMITIR INSTALACIÓN") : verifiedFile == null ? ("error".equals(phase) ? UiLanguage.text(activity, "REINTENTAR") : UiLanguage.text(activity, busy ? "ACTUALIZANDO…" : "DESCARGAR ACTUALIZACIÓN")) : UiLanguage.text(activity, "INSTALAR ACTUALIZACIÓN"));
    }
    /**
     * Converts using 1,048,576 bytes per MB, so 52,428,800 bytes shows as 50.0, formatted with the
     * es-MX locale. Negative values show as 0.0.
     */
    private String mb(long bytes) { return String.format(Locale.forLanguageTag("es-MX"), "%.1f MB", Math.max(0, bytes) / 1048576.0); }

    /**
     * Only one guide can be open at a time, and none opens while paused or destroyed.
     */
    private void showGuide() {
        if (destroyed || !resumed) return; if (guide != null && guide.isShowing()) return; LinearLayout content = column(); content.addView(text(UiLanguage.text(activity, "Permitir actualizaciones de EVO+ Lite"), 23));
        content.addView(text(UiLanguage.text(activity, "Fire TV / Firestick\n1. Ajustes → Mi Fire TV (o Dispositivo y software) → Opciones para desarrolladores.\n2. Instalar apps desconocidas → EVO+ Lite → Activado.\n3. Regresa a EVO+ Lite y pulsa Instalar actualización.\nSi no ves Opciones para desarrolladores: entra en Acerca de y pulsa 7 veces sobre el nombre del dispositivo."), 16));
        content.addView(button(UiLanguage.text(activity, "ABRIR PERMISO DE EVO+ Lite"), () -> { guide.dismiss(); requestPermission(); }));
        addGuideImage(content, R.drawable.update_install_guide);
        content.addView(text(UiLanguage.text(activity, "Google TV / Android TV / celular / tablet\nAjustes → Aplicaciones → Acceso especial → Instalar apps desconocidas → EVO+ Lite → Permitir. El nombre del menú puede variar. Después regresa a la app y confirma la instalación del sistema."), 16));
        content.addView(text(UiLanguage.text(activity, "¿Dice que ninguna aplicación ha solicitado permiso?\nRegresa a EVO+ Lite e inicia la actualización. Cuando termine la descarga, usa Solicitar al sistema aquí abajo para que el instalador registre la solicitud y te pida la autorización. Si sigue sin aparecer, puede ser una versión antigua sin el permiso o una restricción del dispositivo: instala la nueva APK mediante tu instalador de confianza o solicita ayuda. No desinstales EVO+ Lite ni borres sus datos."), 16));
        // The system-request button appears only once a verified file exists, since openInstaller
        // returns without one.
        if (verifiedFile != null) content.addView(button(UiLanguage.text(activity, "SI EVO+ Lite NO APARECE: SOLICITAR AL SISTEMA"), () -> { guide.dismiss(); openInstaller(true); }));
        addGuideImage(content, R.drawable.update_install_missing);
        content.addView(text(UiLanguage.text(activity, "Paso adicional para Firestick que no avanza\nSi ya autorizaste Instalar apps desconocidas y sigue sin continuar, prueba activar Depuración ADB en Opciones para desarrolladores y regresa a EVO+ Lite. Se ha reportado que esto ayuda en algunos Firestick; no es un requisito general de Android ni de Google TV. Desactiva ADB al terminar y nunca autorices computadoras desconocidas. Algunas versiones del sistema restringen las instalaciones; esta app no puede saltarse esa protección."), 15));
        content.addView(button(UiLanguage.text(activity, "VOLVER A LA ACTUALIZACIÓN"), () -> guide.dismiss()));
        // The positive button has no listener, so pressing it simply dismisses the guide.
        ScrollView scroll = new ScrollView(activity); scroll.setFocusable(true); scroll.addView(content); guide = new AlertDialog.Builder(activity).setView(scroll).setPositiveButton(UiLanguage.text(activity, "VOLVER"), null).create(); SecureWindow.show(guide); sizeDialog(guide, 790, 620);
    }
    /**
     * inSampleSize 2 halves each dimension, using about a quarter of the memory. inScaled false
     * skips density scaling before the view fits the bitmap.
     */
    private void addGuideImage(LinearLayout content, int resource) { ImageView image = new ImageView(activity); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2; options.inScaled = false; image.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), resource, options)); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(UiLanguage.text(activity, "Referencia de ajustes de Fire TV para permitir que EVO+ Lite instale actualizaciones")); content.addView(image, new LinearLayout.LayoutParams(-1, dp(440))); }
    private LinearLayout column() { LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20), dp(16), dp(20), dp(16)); return content; }
    private TextView text(String value, int size) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(Color.WHITE); view.setPadding(0, dp(7), 0, dp(9)); return view; }
    private Button button(String label, Runnable action) { Button button = new Button(activity); button.setText(label); button.setTextSize(14); button.setMinHeight(dp(48)); button.setOnClickListener(view -> action.run()); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(6); button.setLayoutParams(params); return button; }
    /**
     * Uses the smaller of the requested dp size and 94% of the screen width or 90% of its height.
     * At density 2, 740 dp is 1480 px, which fits a 1920 px width but is cut to 1203 px on a 1280
     * px one.
     */
    private void sizeDialog(AlertDialog target, int width, int height) { DisplayMetrics metrics = activity.getResources().getDisplayMetrics(); if (target.getWindow() != null) target.getWindow().setLayout(Math.min(dp(width), (int) (metrics.widthPixels * 0.94)), Math.min(dp(height), (int) (metrics.heightPixels * 0.90))); }
    /**
     * Rounds to whole pixels. For example, 18 dp at density 1.5 gives 27 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Every worker result returns through here, so fields are only changed on the main thread, and
     * nothing runs once destroy has been called.
     */
    private void ui(Runnable action) { handler.post(() -> { if (!destroyed) action.run(); }); }
}

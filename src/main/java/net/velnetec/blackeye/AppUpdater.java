/*
 * Runs a mandatory in-app update flow. A single worker thread fetches a JSON manifest, Info.parse
 * validates it, and the target is persisted in private preferences so it survives restarts.
 * startDownload hands the package to the system DownloadManager, and pollDownload re-queries it
 * every 750 ms while the activity is resumed. verifyDownload copies the finished file into private
 * storage and checks its size, SHA-256, package name, version and signers before continueInstall
 * opens the system installer. All flow state is read and written on the main thread, because
 * worker results come back through ui(). The hosting activity must forward resume, pause, destroy
 * and activityResult, and isBlocking stays true while a target is pending.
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

/**
 * The fields are not synchronized. Worker lambdas only read values captured before execute and
 * hand results back through ui(), so every field stays confined to the main thread.
 */
final class AppUpdater {
    private static final String MANIFEST = "https://appupdates.example/api/app-update";
    /**
     * 256 MiB, which is 268,435,456 bytes. The same cap bounds the manifest size, the sizes
     * reported while polling and the bytes copied during verification.
     */
    private static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    /**
     * The activity must route this request code to activityResult, which consumes it without
     * acting; resume rechecks the permission instead.
     */
    static final int PERMISSION_REQUEST = 4481;
    /**
     * The result for this request code is inspected in activityResult, where success is judged by
     * the installed version rather than by the result code.
     */
    static final int INSTALL_REQUEST = 4480;

    /**
     * Immutable description of one target build. It is built only through parse, both from the
     * network and from persisted JSON.
     */
    static final class Info {
        final int version;
        final String name;
        final String url;
        final String sha;
        final long size;
        Info(int version, String name, String url, String sha, long size) {
            this.version = version; this.name = name; this.url = url; this.sha = sha; this.size = size;
        }
        // Only accepts the pinned download location, a matching version query and a well-formed SHA-256.
        static Info parse(JSONObject item) throws Exception {
            int version = item.getInt("versionCode");
            String name = item.getString("versionName");
            // The hash is lowercased so a manifest that sends uppercase hex still matches the
            // lowercase hex that validateApk computes.
            String url = item.getString("url"), sha = item.getString("sha256").toLowerCase(Locale.US);
            Uri parsed = Uri.parse(url);
            // Size is optional and 0 means unknown. A 0 size skips the exact-length check in
            // validateApk and makes startDownload's free-space check fall back to 40 MiB.
            long size = item.optLong("size", 0L);
            // The query parameter v must equal the decimal versionCode. For versionCode 12, a URL
            // ending "/downloads/app.apk?v=12" on the default port passes, while "?v=13", port
            // 8443 or an added fragment throws.
            if (version < 1 || name.isEmpty() || name.length() > 80 || url.length() > 300 ||
                    !"https".equals(parsed.getScheme()) || !"appupdates.example".equals(parsed.getHost()) ||
                    (parsed.getPort() != -1 && parsed.getPort() != 443) || parsed.getUserInfo() != null ||
                    !"/downloads/app.apk".equals(parsed.getPath()) ||
                    parsed.getFragment() != null ||
                    !String.valueOf(version).equals(parsed.getQueryParameter("v")) ||
                    !sha.matches("[a-f0-9]{64}") || size < 0 || size > MAX_APK_BYTES) {
                throw new IllegalArgumentException("Información de actualización no válida.");
            }
            return new Info(version, name, url, sha, size);
        }
        /**
         * Writes exactly the keys parse reads, so a restored target passes through the same
         * validation in parse.
         */
        String json() throws Exception { return new JSONObject().put("versionCode", version).put("versionName", name).put("url", url).put("sha256", sha).put("size", size).toString(); }
    }

    private final Activity activity;
    /**
     * Main-looper handler. Every ui() post and every rescheduled poll run here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread serializes manifest fetches, download queries and verification, so none of them
     * run concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Run each time the dialog is built, before it appears.
     */
    private final Runnable pausePlayback;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * The current target. While it is non-null, the dialog is shown on resume and isBlocking
     * reports true.
     */
    private Info update;
    /**
     * Prevents overlapping manifest fetches. It is cleared only in the ui callback of check.
     */
    private boolean checking;
    private boolean destroyed;
    /**
     * Gates showing dialogs, polling and launching the installer. Callbacks that arrive while
     * paused update state but do not act.
     */
    private boolean resumed;
    private boolean verifying;
    /**
     * Set just before the installer is launched, so resume can tell the user came back from it
     * without a result.
     */
    private boolean installerOpen;
    /**
     * Set before the settings screen is launched, so the next resume rechecks canInstall.
     */
    private boolean awaitingPermission;
    /**
     * True while a DownloadManager query is in flight, so only one poll runs at a time.
     */
    private boolean polling;
    /**
     * One-shot request to open the installer automatically. continueInstall clears it when it
     * opens the installer, so a later resume cannot relaunch it.
     */
    private boolean autoInstall;
    /**
     * A value of -1 means no DownloadManager job is owned. The id is persisted together with the
     * target.
     */
    private long downloadId = -1L;
    /**
     * Milliseconds of the last check start. It begins at 0, so the first resume always checks.
     */
    private long lastCheck;
    private long downloaded;
    private long total;
    private int percent;
    /**
     * One of available, checking, downloading, verifying, ready, permission, installer or error.
     * render derives the progress style and the primary button's label and enabled state from it.
     */
    private String phase = "available";
    private String message = "";
    /**
     * Set only after validateApk passed and the copy was renamed into private storage. While it is
     * set, polling stops and the primary button installs.
     */
    private File verifiedFile;

    private AlertDialog dialog;
    private AlertDialog guide;
    /**
     * The views are assigned in show; render does nothing until title exists.
     */
    private TextView title;
    private TextView status;
    private ProgressBar progress;
    private TextView amount;
    private Button primary;

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the pending poll.
     */
    private final Runnable poll = this::pollDownload;

    AppUpdater(Activity activity, Runnable pausePlayback) {
        this.activity = activity;
        this.pausePlayback = pausePlayback;
        // Private preferences hold only the keys target and downloadId.
        prefs = activity.getSharedPreferences("blackeye-app-update", Activity.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            String saved = prefs.getString("target", "");
            // The saved JSON is reparsed, so outdated or malformed content throws and falls into
            // the catch, which clears everything.
            if (!saved.isEmpty()) update = Info.parse(new JSONObject(saved));
            downloadId = prefs.getLong("downloadId", -1L);
            // An installed version at or above the target means the update completed since the
            // last run, so its download and preferences are discarded.
            if (update != null && update.version <= installedVersion()) clearCompletedUpdate();
            else if (update != null) message = UiLanguage.text(activity, "Actualización pendiente. Conserva tu sesión y tus datos; continúa aquí para instalarla.");
        } catch (Exception ignored) {
            // Any failure while restoring resets to no target, which lets the app run unblocked.
            update = null;
            downloadId = -1L;
            prefs.edit().clear().apply();
        }
    }

    /**
     * The branches are ordered: a pending permission return first, then a return from the
     * installer, then an already verified file, then an in-progress download.
     */
    void resume() {
        resumed = true;
        if (update != null) {
            show();
            if (awaitingPermission) {
                awaitingPermission = false;
                // A download still running is polled again. Once verified, if the permission was
                // granted in settings, autoInstall makes continueInstall open the installer
                // without another press.
                if (verifiedFile == null) pollDownload();
                else if (canInstall()) {
                    autoInstall = true;
                    continueInstall();
                } else setPhase("permission", UiLanguage.text(activity, "Falta autorizar a EVO+. Abre Permitir instalación o consulta la guía."));
            } else if (installerOpen) {
                installerOpen = false;
                autoInstall = false;
                setPhase("ready", UiLanguage.text(activity, "Si cancelaste o la instalación no terminó, pulsa Instalar actualización para intentarlo otra vez."));
            } else if (verifiedFile != null) continueInstall();
            else if (downloadId >= 0L) pollDownload();
        }
        // Background checks are throttled to one per 600,000 ms, which is ten minutes.
        if (System.currentTimeMillis() - lastCheck > 600_000L) check(false);
    }

    /**
     * Only the scheduled poll is cancelled. A query already running still completes, and its
     * callback sees resumed false and does not reschedule.
     */
    void pause() { resumed = false; handler.removeCallbacks(poll); }

    void destroy() {
        // Set first, so ui() drops any callback still queued from the worker.
        destroyed = true;
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        // Interrupts the worker; the copy loop in verifyDownload checks the interrupt flag. After
        // this the executor rejects new work, so the instance cannot be reused.
        worker.shutdownNow();
        if (guide != null) guide.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    boolean isBlocking() { return update != null; }

    /**
     * With interactive false the check runs silently; only a found newer target changes state.
     */
    void check(boolean interactive) {
        if (checking || destroyed) return;
        // A manual retry after an error discards the owned job and any files, then re-persists the
        // target with downloadId -1 so startDownload enqueues fresh.
        if (interactive && "error".equals(phase)) {
            removeOwnDownload();
            if (update != null) persist();
        }
        checking = true;
        lastCheck = System.currentTimeMillis();
        if (interactive) setPhase("checking", UiLanguage.text(activity, "Consultando la versión más reciente…"));
        worker.execute(() -> {
            Info found = null;
            String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(MANIFEST).openConnection();
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(12_000);
                // Redirects are not followed, so a 3xx response fails the response-code check
                // below like any other non-200 status.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "BlackEyeAndroid/" + installedVersion());
                if (connection.getResponseCode() != 200)
                    throw new Exception(UiLanguage.text(activity, "No se pudo consultar la actualización. Revisa la conexión y reintenta."));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = input.read(buffer)) != -1; ) {
                        // The body is capped at 65,536 bytes. Sixteen full 4,096-byte reads reach
                        // exactly the cap, and any further data throws.
                        if (body.size() + n > 65_536) throw new Exception(UiLanguage.text(activity, "Respuesta de actualización demasiado grande."));
                        body.write(buffer, 0, n);
                    }
                }
                JSONObject response = new JSONObject(body.toString("UTF-8"));
                // The manifest must carry ok:true before its fields are parsed.
                if (!response.optBoolean("ok")) throw new Exception(UiLanguage.text(activity, "Actualización no disponible. Intenta nuevamente."));
                found = Info.parse(response);
            } catch (Exception ex) {
                error = ex.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
            }
            final Info finalFound = found;
            final String finalError = error;
            ui(() -> {
                checking = false;
                if (finalFound == null) {
                    // Failures of background checks are dropped; only interactive checks surface
                    // the error.
                    if (interactive) setPhase("error", finalError == null ? UiLanguage.text(activity, "Revisa tu conexión y reintenta.") : finalError);
                    return;
                }
                // A manifest that is not newer than the installed build ends any pending update
                // and closes the dialog.
                if (finalFound.version <= installedVersion()) {
                    if (update != null) {
                        clearCompletedUpdate();
                        if (dialog != null) dialog.dismiss();
                        dialog = null;
                    }
                    return;
                }
                // The same version and hash keep the existing download and progress, so repeated
                // checks never restart it. A changed target first removes the old files while
                // update still points to the old Info.
                if (update == null || finalFound.version != update.version || !finalFound.sha.equals(update.sha)) {
                    removeOwnDownload();
                    update = finalFound;
                    verifiedFile = null;
                    autoInstall = false;
                    phase = "available";
                    message = UiLanguage.text(activity, "Esta actualización es necesaria para continuar usando EVO+. Conserva tu sesión y tus datos.");
                    percent = 0; downloaded = 0; total = finalFound.size;
                    persist();
                }
                if (resumed) show();
                // Only a user-initiated check starts downloading; background checks just show the
                // dialog.
                if (interactive) startDownload();
            });
        });
    }

    private void persist() {
        // commit writes synchronously, so the target and download id are on disk before the next
        // step.
        try { prefs.edit().putString("target", update.json()).putLong("downloadId", downloadId).commit(); } catch (Exception ignored) { }
    }

    /**
     * Removes the DownloadManager job and the private .apk and .part files of the current target.
     * It must run before update is reassigned, since the file names derive from it.
     */
    private void removeOwnDownload() {
        if (downloadId >= 0L && downloads != null) {
            try { downloads.remove(downloadId); } catch (Exception ignored) { }
        }
        downloadId = -1L;
        if (update != null) {
            File file = apkFile(update);
            if (file.exists()) file.delete();
            File partial = new File(file.getPath() + ".part");
            if (partial.exists()) partial.delete();
        }
    }

    private void clearCompletedUpdate() {
        removeOwnDownload();
        update = null;
        verifiedFile = null;
        // Clearing all preferences drops both target and downloadId at once.
        prefs.edit().clear().apply();
    }

    private File apkFile(Info info) {
        // The name combines the version and the first 12 hex characters of the hash, so different
        // builds never share a file.
        return new File(activity.getFilesDir(), "updates/blackeye-" + info.version + "-" + info.sha.substring(0, 12) + ".apk");
    }

    private void startDownload() {
        if (update == null || destroyed || verifying || polling) return;
        // An existing job that is not in error is resumed by polling, not enqueued again.
        if (downloadId >= 0L && !"error".equals(phase)) { pollDownload(); return; }
        try {
            if (downloads == null) throw new Exception(UiLanguage.text(activity, "El gestor de descargas está deshabilitado en este dispositivo. Habilítalo en Ajustes → Aplicaciones del sistema."));
            removeOwnDownload();
            verifiedFile = null;
            // A user-started download should open the installer once it is verified, without
            // another press.
            autoInstall = true;
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) throw new Exception(UiLanguage.text(activity, "No hay almacenamiento disponible para descargar la actualización."));
            String name = "blackeye-update-" + update.version + "-" + update.sha.substring(0, 12) + ".apk";
            File local = new File(directory, name);
            if (local.exists() && !local.delete()) throw new Exception(UiLanguage.text(activity, "No fue posible reemplazar la descarga anterior."));
            // Requires max(3 × size, 40 MiB) free. For a 30 MiB package that is 90 MiB; for an
            // unknown size it is 40 MiB.
            if (directory.getUsableSpace() < Math.max(update.size * 3L, 40L * 1024L * 1024L))
                throw new Exception(UiLanguage.text(activity, "Libera espacio en el dispositivo y reintenta la actualización."));
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.url));
            request.setTitle("EVO+ " + update.name);
            request.setDescription(UiLanguage.text(activity, "Actualización de EVO+"));
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Same directory and name as local above, so the stale-file deletion targets the file
            // DownloadManager will write.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            request.setAllowedOverMetered(true);
            // Downloads on roaming wait; the poll reports that as a paused state.
            request.setAllowedOverRoaming(false);
            downloadId = downloads.enqueue(request);
            // Persisting the id lets a restarted app resume polling the same job.
            persist();
            percent = 0; downloaded = 0; total = update.size;
            setPhase("downloading", UiLanguage.text(activity, "Descargando dentro de EVO+…"));
            pollDownload();
        } catch (Exception ex) {
            // Any failure here, including a null DownloadManager, ends in the error phase with the
            // thrown message.
            setPhase("error", ex.getMessage() == null ? UiLanguage.text(activity, "No fue posible iniciar la descarga. Revisa almacenamiento y permisos.") : ex.getMessage());
        }
    }

    private void pollDownload() {
        // Stops once a file is verified. A missing id, a paused activity or an in-flight query
        // also skip the poll.
        if (destroyed || !resumed || polling || verifying || downloads == null || downloadId < 0L || verifiedFile != null) return;
        polling = true;
        // The id and target are captured so the callback can detect that either changed while
        // querying.
        long id = downloadId;
        Info current = update;
        worker.execute(() -> {
            // These defaults mean a job missing from the cursor reads as failed with reason 0.
            int status = DownloadManager.STATUS_FAILED, reason = 0;
            long done = 0, size = -1;
            try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    size = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }
            } catch (Exception ignored) { }
            final int finalStatus = status, finalReason = reason;
            final long finalDone = done, finalSize = size;
            ui(() -> {
                polling = false;
                // A stale result is discarded, and polling restarts for whatever job is current
                // now.
                if (update != current || downloadId != id) { if (resumed) pollDownload(); return; }
                downloaded = finalDone;
                total = finalSize > 0L ? finalSize : current.size;
                // Progress is held at 99 until the job succeeds. For example, 50 MiB of 200 MiB
                // gives 25, and an unknown total gives 0.
                percent = total > 0 ? (int) Math.min(99L, finalDone * 100L / total) : 0;
                if (finalStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    percent = 100;
                    // Completion re-arms autoInstall so a verified file goes straight to the
                    // installer.
                    autoInstall = true;
                    verifyDownload(id, current);
                    return;
                }
                if (finalStatus == DownloadManager.STATUS_FAILED) {
                    String reasonText;
                    if (finalReason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
                        reasonText = UiLanguage.text(activity, "No hay espacio suficiente.");
                    else if (finalReason == DownloadManager.ERROR_DEVICE_NOT_FOUND)
                        reasonText = UiLanguage.text(activity, "El almacenamiento no está disponible.");
                    else reasonText = UiLanguage.text(activity, "La descarga se interrumpió (") + finalReason + ").";
                    setPhase("error", reasonText + UiLanguage.text(activity, " Pulsa Reintentar; no necesitas volver a iniciar sesión."));
                    return;
                }
                // Reported sizes over the cap discard the job immediately instead of waiting for
                // verification.
                if (total > MAX_APK_BYTES || finalDone > MAX_APK_BYTES) {
                    removeOwnDownload();
                    persist();
                    setPhase("error", UiLanguage.text(activity, "El archivo recibido excede el tamaño permitido."));
                    return;
                }
                setPhase("downloading", finalStatus == DownloadManager.STATUS_PAUSED
                        ? UiLanguage.text(activity, "Descarga en espera. Revisa la conexión Wi-Fi; se reanudará automáticamente.")
                        : UiLanguage.text(activity, finalStatus == DownloadManager.STATUS_PENDING ? "Preparando la descarga…" : "Descargando dentro de EVO+…"));
                // The removeCallbacks call keeps one pending poll at most, even if pollDownload is
                // re-entered from another path.
                if (resumed) { handler.removeCallbacks(poll); handler.postDelayed(poll, 750); }
            });
        });
    }

    private void verifyDownload(long id, Info info) {
        // The verifying flag blocks a second concurrent verification and also blocks polling and
        // new downloads.
        if (verifying || destroyed) return;
        verifying = true;
        setPhase("verifying", UiLanguage.text(activity, "Descarga completa. Verificando firma y archivo…"));
        worker.execute(() -> {
            String error = null;
            File finalFile = apkFile(info);
            File partial = new File(finalFile.getPath() + ".part");
            try {
                if (!finalFile.getParentFile().isDirectory() && !finalFile.getParentFile().mkdirs())
                    throw new Exception(UiLanguage.text(activity, "No se pudo preparar el archivo de instalación."));
                // Copies from the DownloadManager file into a .part file in private storage, so
                // the checks apply to the exact bytes later handed to the installer.
                try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(downloads.openDownloadedFile(id));
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32_768]; long copied = 0;
                    for (int n; (n = input.read(buffer)) != -1; ) {
                        if (Thread.currentThread().isInterrupted()) throw new Exception(UiLanguage.text(activity, "Verificación interrumpida."));
                        copied += n;
                        if (copied > MAX_APK_BYTES) throw new Exception(UiLanguage.text(activity, "Archivo de actualización demasiado grande."));
                        output.write(buffer, 0, n);
                    }
                    // Flushes to disk before the copy is hashed and renamed.
                    output.getFD().sync();
                }
                // The .part copy is renamed to the final name only after every check in
                // validateApk passes.
                validateApk(partial, info);
                if (finalFile.exists() && !finalFile.delete()) throw new Exception(UiLanguage.text(activity, "No se pudo preparar la instalación."));
                if (!partial.renameTo(finalFile)) throw new Exception(UiLanguage.text(activity, "No se pudo guardar la actualización verificada."));
            } catch (Exception ex) {
                error = ex.getMessage() == null ? UiLanguage.text(activity, "No fue posible verificar el archivo descargado.") : ex.getMessage();
                // A failed verification leaves no partial copy behind; the DownloadManager job
                // itself is kept until a retry.
                if (partial.exists()) partial.delete();
            }
            final String finalError = error;
            ui(() -> {
                verifying = false;
                // Results for a target or job that has since changed are dropped.
                if (update != info || downloadId != id) return;
                if (finalError != null) {
                    setPhase("error", finalError + UiLanguage.text(activity, " Pulsa Reintentar para obtener una copia nueva."));
                    return;
                }
                verifiedFile = finalFile;
                percent = 100;
                setPhase("ready", UiLanguage.text(activity, "Actualización verificada y lista para instalar."));
                continueInstall();
            });
        });
    }

    /**
     * The checks run from cheapest to costliest: length, SHA-256, then package identity and
     * version, then signers. The first failure throws a user-facing message.
     */
    void validateApk(File file, Info info) throws Exception {
        // Exact length is enforced only when the manifest gave a size.
        if (info.size > 0 && file.length() != info.size) throw new Exception(UiLanguage.text(activity, "El tamaño de la descarga no coincide."));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            for (int n; (n = input.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Produces 64 lowercase hex characters, the same form Info.parse requires.
        for (byte item : digest.digest()) hex.append(String.format(Locale.US, "%02x", item & 0xff));
        if (!info.sha.equals(hex.toString())) throw new Exception(UiLanguage.text(activity, "La actualización no pasó la verificación de seguridad."));
        int signatureFlags = signingFlags(Build.VERSION.SDK_INT);
        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), signatureFlags);
        // The archive must declare this app's package, a version equal to the manifest's and one
        // greater than the installed version.
        if (packageInfo == null || !activity.getPackageName().equals(packageInfo.packageName) ||
                version(packageInfo) != info.version || version(packageInfo) <= version(installed))
            throw new Exception(UiLanguage.text(activity, "El archivo no corresponde a una actualización compatible de EVO+."));
        // Unreadable signatures get a distinct message from mismatched ones.
        if (!hasSignatures(packageInfo) || !hasSignatures(installed))
            throw new Exception(UiLanguage.text(activity, "No se pudo leer la firma de la actualización en este dispositivo."));
        if (!sameSigners(packageInfo, installed)) throw new Exception(UiLanguage.text(activity, "La firma de la actualización no coincide con EVO+."));
    }

    static int signingFlags(int sdkInt) {
        // From API 28 both flags are requested, so signingInfo and the legacy array are both
        // filled. For example, sdkInt 27 returns GET_SIGNATURES alone.
        return PackageManager.GET_SIGNATURES | (sdkInt >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
    }

    /**
     * Prefers signingInfo's content signers on API 28+ and falls back to the legacy signatures
     * array when they are absent or empty.
     */
    private static Signature[] signatures(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length > 0) return signers;
        }
        return info.signatures;
    }

    static boolean hasSignatures(PackageInfo info) {
        Signature[] signers = signatures(info);
        if (signers == null || signers.length == 0) return false;
        // A null entry counts as unreadable, so the whole set is rejected.
        for (Signature signer : signers) if (signer == null) return false;
        return true;
    }

    /**
     * Compares the signers as sets with equal length, ignoring order. [A,B] matches [B,A], while
     * [A] against [A,B] fails on length.
     */
    static boolean sameSigners(PackageInfo candidate, PackageInfo installed) {
        if (!hasSignatures(candidate) || !hasSignatures(installed)) return false;
        Signature[] candidateSigners = signatures(candidate);
        Signature[] installedSigners = signatures(installed);
        return candidateSigners.length == installedSigners.length &&
                Arrays.asList(candidateSigners).containsAll(Arrays.asList(installedSigners)) &&
                Arrays.asList(installedSigners).containsAll(Arrays.asList(candidateSigners));
    }

    private static long version(PackageInfo info) {
        // Uses the long version code on API 28+ and the int field below it.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private long installedVersion() {
        // If the lookup fails, Long.MAX_VALUE makes every target look installed, so pending state
        // is cleared rather than blocking.
        try { return version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)); }
        catch (Exception ignored) { return Long.MAX_VALUE; }
    }

    /**
     * Below API 26 there is no per-app install permission to check.
     */
    private boolean canInstall() { return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls(); }

    private void continueInstall() {
        // Does nothing while paused, already installing or waiting on settings, so repeated calls
        // from resume or verification are harmless.
        if (!resumed || destroyed || verifiedFile == null || installerOpen || awaitingPermission) return;
        if (!canInstall()) {
            setPhase("permission", UiLanguage.text(activity, "Autoriza a EVO+ para instalar actualizaciones. Después regresa aquí; no se volverá a descargar."));
            return;
        }
        setPhase("ready", UiLanguage.text(activity, "Archivo verificado. Confirma Actualizar o Instalar en la ventana del sistema."));
        // autoInstall is consumed here, so the installer opens on its own once per arming.
        if (autoInstall) { autoInstall = false; openInstaller(); }
    }

    private void requestPermission() {
        // Set before launching, so the next resume rechecks canInstall.
        awaitingPermission = true;
        Intent[] attempts;
        // The intents are tried from most specific to most general, and the first one that
        // launches wins.
        if (Build.VERSION.SDK_INT >= 26) attempts = new Intent[] {
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())),
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                new Intent(Settings.ACTION_SECURITY_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS) };
        else attempts = new Intent[] {
                new Intent(Settings.ACTION_SECURITY_SETTINGS), new Intent(Settings.ACTION_SETTINGS) };
        for (Intent intent : attempts) {
            try { activity.startActivityForResult(intent, PERMISSION_REQUEST); return; }
            catch (Exception ignored) { }
        }
        // No settings screen could be opened, so the guide is shown instead.
        awaitingPermission = false;
        showGuide();
        setPhase("permission", UiLanguage.text(activity, "Abre Ajustes del dispositivo → Instalar apps desconocidas y autoriza EVO+."));
    }

    private void openInstaller() { openInstaller(false); }

    /**
     * forceSystemRetry launches the installer even without the install permission; only the
     * guide's system-request button passes true.
     */
    private void openInstaller(boolean forceSystemRetry) {
        if (!resumed || verifiedFile == null || installerOpen) return;
        if (!canInstall() && !forceSystemRetry) { requestPermission(); return; }
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", verifiedFile);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // The URI is also carried as clip data, so the read grant covers it there.
            intent.setClipData(ClipData.newRawUri("EVO+", uri));
            // Set before launching, so a resume without a result is recognized as a return from
            // the installer.
            installerOpen = true;
            setPhase("installer", UiLanguage.text(activity, "Confirma la actualización en el instalador del dispositivo. No borres la aplicación."));
            try {
                activity.startActivityForResult(intent, INSTALL_REQUEST);
            } catch (ActivityNotFoundException first) {
                // Falls back to ACTION_VIEW when no activity handles the install action.
                intent.setAction(Intent.ACTION_VIEW);
                activity.startActivityForResult(intent, INSTALL_REQUEST);
            }
        } catch (Exception ex) {
            installerOpen = false;
            setPhase("ready", UiLanguage.text(activity, "No se pudo abrir el instalador. Consulta la guía, revisa los permisos de EVO+ y vuelve a pulsar Instalar actualización."));
        }
    }

    /**
     * Returns whether the request code belonged to this updater.
     */
    boolean activityResult(int requestCode, int resultCode) {
        if (requestCode == PERMISSION_REQUEST) return true;
        if (requestCode != INSTALL_REQUEST) return false;
        installerOpen = false;
        autoInstall = false;
        // Success is judged by the installed version, not by resultCode.
        if (update != null && installedVersion() >= update.version) {
            clearCompletedUpdate();
            if (dialog != null) dialog.dismiss();
            dialog = null;
        }
        else setPhase("ready", resultCode == Activity.RESULT_CANCELED
                ? UiLanguage.text(activity, "La instalación no terminó o fue cancelada. Pulsa Instalar actualización para continuar.")
                : UiLanguage.text(activity, "El sistema no completó la instalación. Revisa el espacio disponible y el permiso; puedes volver a intentarlo sin descargar otra vez."));
        return true;
    }

    private void show() {
        // Shows nothing while paused, finishing or without a target.
        if (destroyed || !resumed || update == null || activity.isFinishing()) return;
        // An open dialog is only re-rendered, so playback is paused once per build.
        if (dialog != null && dialog.isShowing()) { render(); return; }
        pausePlayback.run();
        LinearLayout root = column();
        title = text("", 23); title.setTypeface(null, Typeface.BOLD); root.addView(title);
        root.addView(text(UiLanguage.text(activity, "ACTUALIZACIÓN NECESARIA"), 13));
        status = text("", 16); root.addView(status);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(18)));
        amount = text("", 16); root.addView(amount);
        primary = button(UiLanguage.text(activity, "DESCARGAR ACTUALIZACIÓN"), () -> {
            // The primary button dispatches by state: request permission, install the verified
            // file, or check and download.
            if ("permission".equals(phase)) requestPermission();
            else if (verifiedFile != null) openInstaller();
            else check(true);
        });
        root.addView(primary);
        root.addView(button(UiLanguage.text(activity, "CÓMO HABILITAR LA INSTALACIÓN"), this::showGuide));
        // Exit moves the task to the back without finishing the activity, so the update remains
        // pending.
        root.addView(button(UiLanguage.text(activity, "SALIR DE EVO+"), () -> activity.moveTaskToBack(true)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity).setView(scroll).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        // Back sends the app to the background instead of dismissing the mandatory update dialog.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            // Acting only on key-up moves the task once per press; returning true consumes both
            // the down and up events.
            if (event.getAction() == KeyEvent.ACTION_UP) activity.moveTaskToBack(true);
            return true;
        });
        SecureWindow.show(dialog);
        sizeDialog(dialog, 740, 470);
        render();
        // Initial focus lands on the primary button for key navigation.
        primary.requestFocus();
    }

    private void setPhase(String phase, String message) {
        this.phase = phase; this.message = message;
        // Every state change repaints immediately; before show runs, render does nothing.
        render();
    }

    private void render() {
        if (title == null || update == null) return;
        title.setText("EVO+ " + update.name);
        status.setText(UiLanguage.text(activity, message));
        // Busy phases disable the primary button so a second action cannot start mid-step.
        boolean busy = "checking".equals(phase) || "downloading".equals(phase) || "verifying".equals(phase) || "installer".equals(phase);
        // Indeterminate while checking or verifying, or while downloading with an unknown total.
        progress.setIndeterminate("checking".equals(phase) || "verifying".equals(phase) || ("downloading".equals(phase) && total <= 0));
        progress.setProgress(percent);
        // For example, percent 25, 52,428,800 bytes downloaded and a 209,715,200 total render as
        // "25% · 50.0 MB / 200.0 MB".
        String sizeText = total > 0 ? percent + "% · " + mb(downloaded) + " / " + mb(total) : mb(downloaded);
        amount.setText(sizeText + ("verifying".equals(phase) ? UiLanguage.text(activity, " · Verificando") : ""));
        primary.setEnabled(!busy);
        // Label priority: the permission phase first, then retry on error, then a busy or download
        // label while unverified, and install once verified.
        primary.setText("permission".equals(phase) ? UiLanguage.text(activity, "PERMITIR INSTALACIÓN") :
                verifiedFile == null ? ("error".equals(phase) ? UiLanguage.text(activity, "REINTENTAR") :
                    UiLanguage.text(activity, busy ? "ACTUALIZANDO…" : "DESCARGAR ACTUALIZACIÓN")) :
                UiLanguage.text(activity, "INSTALAR ACTUALIZACIÓN"));
    }

    private String mb(long bytes) {
        // Divides by 1,048,576 and clamps negatives to 0, such as the -1 size a query can report.
        return String.format(Locale.forLanguageTag("es-MX"), "%.1f MB", Math.max(0, bytes) / 1_048_576d);
    }

    private void showGuide() {
        // Because && binds tighter than ||, this returns when destroyed, when paused, or when a
        // guide is already showing.
        if (destroyed || !resumed || guide != null && guide.isShowing()) return;
        LinearLayout root = column();
        root.addView(text(UiLanguage.text(activity, "Permitir actualizaciones de EVO+"), 23));
        root.addView(text(UiLanguage.text(activity,
                "Fire TV / Firestick\n" +
                "1. Ajustes → Mi Fire TV (o Dispositivo y software) → Opciones para desarrolladores.\n" +
                "2. Instalar apps desconocidas → EVO+ → Activado.\n" +
                "3. Regresa a EVO+ y pulsa Instalar actualización.\n" +
                "Si no ves Opciones para desarrolladores: entra en Acerca de y pulsa 7 veces sobre el nombre del dispositivo."), 16));
        root.addView(button(UiLanguage.text(activity, "ABRIR PERMISO DE EVO+"), () -> {
            guide.dismiss(); requestPermission();
        }));
        addGuideImage(root, R.drawable.update_install_guide);
        root.addView(text(UiLanguage.text(activity,
                "Google TV / Android TV / celular / tablet\n" +
                "Ajustes → Aplicaciones → Acceso especial → Instalar apps desconocidas → EVO+ → Permitir. El nombre del menú puede variar. Después regresa a la app y confirma la instalación del sistema."), 16));
        root.addView(text(UiLanguage.text(activity,
                "¿Dice que ninguna aplicación ha solicitado permiso?\n" +
                "Regresa a EVO+ e inicia la actualización. Cuando termine la descarga, usa Solicitar al sistema aquí abajo para que el instalador registre la solicitud y te pida la autorización. Si sigue sin aparecer, puede ser una versión antigua sin el permiso o una restricción del dispositivo: instala la nueva APK mediante tu instalador de confianza o solicita ayuda. No desinstales EVO+ ni borres sus datos."), 16));
        // Offered only with a verified file, since openInstaller returns early without one.
        if (verifiedFile != null) root.addView(button(UiLanguage.text(activity, "SI EVO+ NO APARECE: SOLICITAR AL SISTEMA"), () -> {
            guide.dismiss(); openInstaller(true);
        }));
        addGuideImage(root, R.drawable.update_install_missing);
        root.addView(text(UiLanguage.text(activity,
                "Paso adicional para Firestick que no avanza\n" +
                "Si ya autorizaste Instalar apps desconocidas y sigue sin continuar, prueba activar Depuración ADB en Opciones para desarrolladores y regresa a EVO+. Se ha reportado que esto ayuda en algunos Firestick; no es un requisito general de Android ni de Google TV. Desactiva ADB al terminar y nunca autorices computadoras desconocidas. Algunas versiones del sistema restringen las instalaciones; esta app no puede saltarse esa protección."), 15));
        root.addView(button(UiLanguage.text(activity, "VOLVER A LA ACTUALIZACIÓN"), () -> guide.dismiss()));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(true);
        scroll.addView(root);
        // The positive button has a null listener, so it only dismisses the guide.
        guide = new AlertDialog.Builder(activity).setView(scroll).setPositiveButton(UiLanguage.text(activity, "VOLVER"), null).create();
        SecureWindow.show(guide);
        sizeDialog(guide, 790, 620);
    }

    private void addGuideImage(LinearLayout root, int resource) {
        ImageView image = new ImageView(activity);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves both dimensions, a quarter of the pixels, and inScaled false skips
        // density scaling.
        options.inSampleSize = 2;
        options.inScaled = false;
        image.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), resource, options));
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(UiLanguage.text(activity, "Referencia de ajustes de Fire TV para permitir que EVO+ instale actualizaciones"));
        root.addView(image, new LinearLayout.LayoutParams(-1, dp(440)));
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(16), dp(20), dp(16));
        return layout;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(Color.WHITE);
        view.setPadding(0, dp(7), 0, dp(9));
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label); button.setTextSize(14); button.setMinHeight(dp(48));
        button.setOnClickListener(v -> action.run());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        button.setLayoutParams(params);
        return button;
    }

    private void sizeDialog(AlertDialog window, int preferredWidth, int preferredHeight) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Each side is the smaller of the preferred dp size and a share of the screen. For
        // example, at density 2, 740 dp is 1,480 px, and on a 1,920 px wide screen 94% is 1,804
        // px, so the width is 1,480.
        if (window.getWindow() != null) window.getWindow().setLayout(Math.min(dp(preferredWidth), (int) (metrics.widthPixels * 0.94)), Math.min(dp(preferredHeight), (int) (metrics.heightPixels * 0.90)));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * destroyed is tested when the action runs, not when it is posted, so work finishing after
     * destroy never touches state.
     */
    private void ui(Runnable action) { handler.post(() -> { if (!destroyed) action.run(); }); }
}

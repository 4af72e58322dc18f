/*
 * Runs an in-app update of a separate app package from one blocking dialog: it fetches a JSON
 * manifest, downloads the APK with DownloadManager, verifies it and hands it to the system
 * installer. Network checks, download polling and file verification run one at a time on a single
 * worker thread. Their results come back through ui() to the main thread, where all phase and flag
 * state is read and changed. Each background result is checked against a snapshot of update and
 * downloadId, so results for a target that has since changed are dropped. The host activity must
 * forward resume, pause, destroy and activity results, and the pending target and download id are
 * kept in preferences so the flow survives a restart.
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

final class KidsInstaller {
    /**
     * Request codes that activityResult matches against the result the host activity receives.
     */
    static final int INSTALL_REQUEST = 4490;
    static final int PERMISSION_REQUEST = 4491;
    private static final String MANIFEST = "https://updates.example/api/kids-app-update";
    /**
     * 256 MiB, or 268,435,456 bytes: the upper bound for the manifest size, the size reported
     * while downloading, and the bytes copied during verification.
     */
    private static final long MAX_APK_BYTES = 256L * 1024 * 1024;
    /**
     * One manifest entry: the target version, its display name, download URL, lowercase SHA-256
     * hex and expected byte size, where 0 means the size is unknown.
     */
    static final class Info {
        final int version;
        final String name;
        final String url;
        final String sha;
        final long size;

        Info(int version, String name, String url, String sha, long size) {
            this.version = version;
            this.name = name;
            this.url = url;
            this.sha = sha;
            this.size = size;
        }

        /**
         * Accepts a manifest only if every check passes. The version is at least 1, the name is 1
         * to 80 chars and the URL is at most 300 chars. The URL must use https with the expected
         * host, a default or 443 port, no user info, the exact path, no fragment, and a "v" query
         * equal to the version. For version 42 only v=42 matches, because v=042 differs from
         * String.valueOf(42). The hash must be 64 hex chars after lowercasing, and the size must
         * be 0 to 256 MiB.
         */
        static Info parse(JSONObject body) throws Exception {
            int versionCode = body.getInt("versionCode");
            String versionName = body.getString("versionName");
            String downloadUrl = body.getString("url");
            String sha = body.getString("sha256").toLowerCase(Locale.US);
            Uri uri = Uri.parse(downloadUrl);
            // Size is optional; a missing key gives 0, which later skips the exact-length check
            // and falls back to the live total.
            long reportedSize = body.optLong("size", 0);
            if (versionCode < 1 || versionName.isEmpty() || versionName.length() > 80
                    || downloadUrl.length() > 300
                    || !"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
                    || !"/downloads/evo-kids.apk".equals(uri.getPath()) || uri.getFragment() != null
                    || !String.valueOf(versionCode).equals(uri.getQueryParameter("v"))
                    || !sha.matches("[a-f0-9]{64}") || reportedSize < 0 || reportedSize > MAX_APK_BYTES) {
                throw new IllegalArgumentException("Información de actualización no válida.");
            }
            return new Info(versionCode, versionName, downloadUrl, sha, reportedSize);
        }

        /**
         * Serialises with the same keys parse reads, so a stored target is checked again by parse
         * when it is restored.
         */
        String json() throws Exception {
            return new JSONObject()
                    .put("versionCode", version)
                    .put("versionName", name)
                    .put("url", url)
                    .put("sha256", sha)
                    .put("size", size)
                    .toString();
        }
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * Main-thread handler; every UI change and every state flag update is funnelled through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a check, a poll and a verification never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Run before the update dialog first appears.
     */
    private final Runnable pausePlayback;

    /**
     * Current target; null means no update is pending, and most methods return early in that case.
     */
    private Info update;
    private AlertDialog dialog;
    private AlertDialog guide;
    private TextView title;
    private TextView status;
    private TextView amount;
    private Button primary;
    private ProgressBar progress;
    /**
     * Each flag guards against re-entry or records where the user went. checking and polling block
     * overlapping worker jobs. awaitingPermission and installerOpen tell resume() which screen the
     * user is returning from. autoInstall lets the system installer open on its own once.
     */
    private boolean checking;
    private boolean destroyed;
    private boolean resumed;
    private boolean awaitingPermission;
    private boolean installerOpen;
    private boolean verifying;
    private boolean polling;
    private boolean autoInstall;
    /**
     * -1 means no DownloadManager entry is owned; any value of 0 or more is an id returned by
     * enqueue.
     */
    private long downloadId = -1;
    private int percent;
    private long downloaded;
    private long total;
    /**
     * One of available, checking, downloading, verifying, ready, permission, installer or error;
     * render() and the primary button depend on it.
     */
    private String phase = "available";
    private String message = "";

    KidsInstaller(Activity activity, Runnable pausePlayback) {
        this.activity = activity;
        this.pausePlayback = pausePlayback;
        // Private preferences hold only the serialised target and the download id.
        prefs = activity.getSharedPreferences("evo-kids-install", Activity.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        try {
            // Restores a pending target. Parsing it again re-applies every manifest check to the
            // stored data.
            String pending = prefs.getString("target", "");
            if (!pending.isEmpty()) update = Info.parse(new JSONObject(pending));
            // The id is loaded before the completed-update check so removeOwnDownload can also
            // remove the old DownloadManager entry.
            downloadId = prefs.getLong("downloadId", -1);
            if (update != null && update.version <= installedVersion()) clearCompletedUpdate();
            if (update != null) message = UiLanguage.text(activity, "Actualización pendiente. Conserva tu sesión y tus datos; continúa aquí para instalarla.");
        } catch (Exception ignored) {
            // Any corrupt or rejected stored state is discarded completely, and the flow starts
            // over with no pending update.
            update = null;
            downloadId = -1;
            prefs.edit().clear().apply();
        }
    }

    /**
     * Called from the host's resume. It reopens the dialog and picks up where the flow stopped,
     * based on which flag says the user left. It polls if nothing has been verified yet and
     * installs if a file is verified. After the installer returns with no result it offers a
     * retry.
     */
    void resume() {
        resumed = true;
        if (update == null) return;
        show();
        if (awaitingPermission) {
            awaitingPermission = false;
            // Coming back from the permission screen before verification finished means the
            // download still needs polling.
            if (verifiedFile == null) {
                pollDownload();
            } else if (canInstall()) {
                autoInstall = true;
                continueInstall();
            } else {
                setPhase("permission", UiLanguage.text(activity, "Falta autorizar a EVO+ Kids. Abre Permitir instalación o consulta la guía."));
            }
        } else if (installerOpen) {
            // Returning from the installer without a handled result resets autoInstall so the
            // installer does not reopen by itself.
            installerOpen = false;
            autoInstall = false;
            setPhase("ready", UiLanguage.text(activity, "Si cancelaste o la instalación no terminó, pulsa Instalar actualización para intentarlo otra vez."));
        } else if (verifiedFile != null) {
            continueInstall();
        } else if (downloadId >= 0) {
            pollDownload();
        }
    }

    /**
     * Stops the periodic poll; pollDownload also refuses to run while not resumed, so polling
     * stays off until resume().
     */
    void pause() {
        resumed = false;
        handler.removeCallbacks(poll);
    }

    /**
     * shutdownNow interrupts the worker, which the verification copy loop checks. The destroyed
     * flag makes ui() drop any result already posted.
     */
    void destroy() {
        destroyed = true;
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (guide != null) guide.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    boolean isBlocking() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Fetches the manifest on the worker and applies the result on the main thread. force marks a
     * user action: it shows progress and errors, and starts the download once a newer target is
     * found. A call while a check is running is ignored.
     */
    void check(boolean force) {
        if (checking || destroyed) return;
        // A forced retry after an error deletes the owned download and copies so the next download
        // starts fresh. Saving then records the id as -1.
        if (force && "error".equals(phase)) {
            removeOwnDownload();
            if (update != null) persist();
        }
        checking = true;
        lastCheck = System.currentTimeMillis();
        if (force) setPhase("checking", UiLanguage.text(activity, "Consultando la versión más reciente…"));
        worker.execute(() -> {
            Info found = null;
            String failure = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(MANIFEST).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                // Redirects are not followed, so only a direct 200 from the manifest URL is
                // accepted.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "BlackEyeAndroid/" + installedVersion());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception(UiLanguage.text(activity, "No se pudo consultar la actualización. Revisa la conexión y reintenta."));
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Caps the manifest body at 64 KiB. The test runs before writing, so a
                        // body of exactly 65536 bytes passes and one more byte fails.
                        if (output.size() + count > 65536) {
                            throw new Exception(UiLanguage.text(activity, "Respuesta de actualización demasiado grande."));
                        }
                        output.write(buffer, 0, count);
                    }
                }
                JSONObject body = new JSONObject(output.toString("UTF-8"));
                // The manifest must carry ok=true as well as pass Info.parse.
                if (!body.optBoolean("ok")) {
                    throw new Exception(UiLanguage.text(activity, "Actualización no disponible. Intenta nuevamente."));
                }
                found = Info.parse(body);
            } catch (Exception exception) {
                failure = exception.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Effectively final copies so the lambda posted to the main thread can capture them.
            Info result = found;
            String error = failure;
            ui(() -> {
                checking = false;
                if (result == null) {
                    // Background checks fail silently; only a forced check shows an error.
                    if (force) setPhase("error", error == null ? UiLanguage.text(activity, "Revisa tu conexión y reintenta.") : error);
                    return;
                }
                boolean newer = result.version > installedVersion();
                // An installed version at or above the manifest means nothing is left to do, so
                // any pending target is cleared and the dialog closed.
                if (!newer) {
                    if (update != null) {
                        clearCompletedUpdate();
                        if (dialog != null) dialog.dismiss();
                        dialog = null;
                    }
                    return;
                }
                // The same version with the same hash keeps the current download, progress and
                // verified file. A different hash for the same version counts as a new target.
                boolean sameTarget = update != null
                        && result.version == update.version
                        && result.sha.equals(update.sha);
                if (!sameTarget) {
                    // Old files are removed while update still points at the old target, because
                    // removeOwnDownload derives the file names from it.
                    removeOwnDownload();
                    update = result;
                    verifiedFile = null;
                    autoInstall = false;
                    phase = "available";
                    message = UiLanguage.text(activity, "Instala EVO+ Kids. Usarás tu misma cuenta, con una sola sesión entre ambas apps.");
                    percent = 0;
                    downloaded = 0;
                    total = result.size;
                    persist();
                }
                if (resumed) show();
                if (force) startDownload();
            });
        });
    }

    private long lastCheck;

    /**
     * Writes the target and id synchronously with commit. Callers must have update set, since any
     * exception here is swallowed and nothing is saved.
     */
    private void persist() {
        try {
            prefs.edit()
                    .putString("target", update.json())
                    .putLong("downloadId", downloadId)
                    .commit();
        } catch (Exception ignored) {}
    }

    /**
     * Removes the DownloadManager entry, which also deletes its downloaded file, and deletes the
     * verified copy and the .part copy for the current target.
     */
    private void removeOwnDownload() {
        if (downloadId >= 0 && downloads != null) {
            try { downloads.remove(downloadId); } catch (Exception ignored) {}
        }
        downloadId = -1;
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
        prefs.edit().clear().apply();
    }

    /**
     * Internal path for the verified copy. Version 42 with a hash starting abcdef012345 gives
     * updates/evo-kids-42-abcdef012345.apk under the app's files directory.
     */
    private File apkFile(Info target) {
        return new File(activity.getFilesDir(), "updates/evo-kids-" + target.version
                + "-" + target.sha.substring(0, 12) + ".apk");
    }

    /**
     * Enqueues a new download, or polls the existing one when an id is owned and the phase is not
     * error. Every failure path ends in the error phase with a message.
     */
    private void startDownload() {
        if (update == null || destroyed || verifying || polling) return;
        if (downloadId >= 0 && !"error".equals(phase)) {
            pollDownload();
            return;
        }
        try {
            if (downloads == null) {
                throw new Exception(UiLanguage.text(activity, "El gestor de descargas está deshabilitado en este dispositivo. Habilítalo en Ajustes → Aplicaciones del sistema."));
            }
            removeOwnDownload();
            verifiedFile = null;
            // A fresh download should open the installer by itself once it is verified.
            autoInstall = true;
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                throw new Exception(UiLanguage.text(activity, "No hay almacenamiento disponible para descargar la actualización."));
            }
            String fileName = "evo-kids-install-" + update.version + "-" + update.sha.substring(0, 12) + ".apk";
            File staged = new File(directory, fileName);
            // A leftover file with the same name is deleted first; if deletion fails the download
            // is not started.
            if (staged.exists() && !staged.delete()) {
                throw new Exception(UiLanguage.text(activity, "No fue posible reemplazar la descarga anterior."));
            }
            // Requires three times the manifest size, with a floor of 40 MiB. A 30 MiB package
            // needs 90 MiB, and an unknown size of 0 needs 40 MiB.
            long requiredSpace = Math.max(update.size * 3L, 40L * 1024 * 1024);
            if (directory.getUsableSpace() < requiredSpace) {
                throw new Exception(UiLanguage.text(activity, "Libera espacio en el dispositivo y reintenta la actualización."));
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.url))
                    .setTitle("EVO+ Kids " + update.name)
                    .setDescription(UiLanguage.text(activity, "Actualización de EVO+ Kids"))
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            // The id is saved right after enqueue so a restart can resume polling the same
            // download.
            downloadId = downloads.enqueue(request);
            persist();
            percent = 0;
            downloaded = 0;
            total = update.size;
            setPhase("downloading", UiLanguage.text(activity, "Descargando dentro de EVO+ Kids…"));
            pollDownload();
        } catch (Exception exception) {
            setPhase("error", exception.getMessage() == null
                    ? UiLanguage.text(activity, "No fue posible iniciar la descarga. Revisa almacenamiento y permisos.")
                    : exception.getMessage());
        }
    }

    /**
     * Kept in one field so removeCallbacks can find the exact instance that was posted.
     */
    private final Runnable poll = this::pollDownload;

    /**
     * Queries the download status on the worker and applies it on the main thread. It either
     * starts verification, reports an error, or schedules another poll 750 ms later while resumed.
     */
    private void pollDownload() {
        if (destroyed || !resumed || polling || verifying || downloads == null || downloadId < 0 || verifiedFile != null) return;
        polling = true;
        // Snapshots of the target and id let the main-thread callback tell whether the download
        // changed while the query ran.
        Info expected = update;
        long expectedId = downloadId;
        worker.execute(() -> {
            // A download the manager no longer reports is treated as failed.
            int status = DownloadManager.STATUS_FAILED;
            int reason = 0;
            long soFar = 0;
            long totalBytes = -1;
            try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(expectedId))) {
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }
            } catch (Exception ignored) {}
            long resultBytes = soFar;
            long resultTotal = totalBytes;
            int resultStatus = status;
            int resultReason = reason;
            ui(() -> {
                polling = false;
                // A stale result is discarded, and the current download is polled instead.
                if (update != expected || downloadId != expectedId) {
                    if (resumed) pollDownload();
                    return;
                }
                downloaded = resultBytes;
                // The live total is preferred; if DownloadManager does not know it yet, the
                // manifest size is used.
                total = resultTotal > 0 ? resultTotal : expected.size;
                // Capped at 99 until the manager reports success. For example, 50 MiB of 200 MiB
                // gives 25 percent.
                percent = total > 0 ? (int) Math.min(99, resultBytes * 100 / total) : 0;
                if (resultStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    percent = 100;
                    autoInstall = true;
                    verifyDownload(expectedId, expected);
                } else if (resultStatus == DownloadManager.STATUS_FAILED) {
                    // Two storage reasons get specific text; any other reason code is shown as a
                    // number in parentheses.
                    String reasonText = resultReason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? UiLanguage.text(activity, "No hay espacio suficiente.")
                            : resultReason == DownloadManager.ERROR_DEVICE_NOT_FOUND ? UiLanguage.text(activity, "El almacenamiento no está disponible.")
                            : UiLanguage.text(activity, "La descarga se interrumpió (") + resultReason + ").";
                    setPhase("error", reasonText + UiLanguage.text(activity, " Pulsa Reintentar; no necesitas volver a iniciar sesión."));
                } else {
                    // A running download already past the size cap is removed, and the removal is
                    // saved so it is not resumed.
                    if (total > MAX_APK_BYTES || resultBytes > MAX_APK_BYTES) {
                        removeOwnDownload();
                        persist();
                        setPhase("error", UiLanguage.text(activity, "El archivo recibido excede el tamaño permitido."));
                        return;
                    }
                    setPhase("downloading", resultStatus == DownloadManager.STATUS_PAUSED
                            ? UiLanguage.text(activity, "Descarga en espera. Revisa la conexión Wi-Fi; se reanudará automáticamente.")
                            : UiLanguage.text(activity, resultStatus == DownloadManager.STATUS_PENDING ? "Preparando la descarga…" : "Descargando dentro de EVO+ Kids…"));
                    if (resumed) {
                        // Removing before posting keeps at most one pending poll.
                        handler.removeCallbacks(poll);
                        handler.postDelayed(poll, 750);
                    }
                }
            });
        });
    }

    /**
     * Copies the finished download into the internal .part file and validates it. On success it
     * renames the file to the final path, marks it verified and continues to install. Any failure
     * deletes the .part file and puts the phase in error.
     */
    private void verifyDownload(long id, Info expected) {
        if (verifying || destroyed) return;
        verifying = true;
        setPhase("verifying", UiLanguage.text(activity, "Descarga completa. Verificando firma y archivo…"));
        worker.execute(() -> {
            File target = apkFile(expected);
            File partial = new File(target.getPath() + ".part");
            String failure = null;
            try {
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new Exception(UiLanguage.text(activity, "No se pudo preparar el archivo de instalación."));
                }
                try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(downloads.openDownloadedFile(id));
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32768];
                    long copied = 0;
                    int count;
                    // Stops if interrupted by destroy() or if the copy passes the size cap, even
                    // when the manager reported a smaller size.
                    while ((count = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new Exception(UiLanguage.text(activity, "Verificación interrumpida."));
                        }
                        copied += count;
                        if (copied > MAX_APK_BYTES) {
                            throw new Exception(UiLanguage.text(activity, "Archivo de actualización demasiado grande."));
                        }
                        output.write(buffer, 0, count);
                    }
                    // The copy is synced to disk before hashing and renaming.
                    output.getFD().sync();
                }
                validateApk(partial, expected);
                // An older copy at the target path is replaced; the rename happens only after
                // validation passed.
                if (target.exists() && !target.delete()) {
                    throw new Exception(UiLanguage.text(activity, "No se pudo preparar la instalación."));
                }
                if (!partial.renameTo(target)) {
                    throw new Exception(UiLanguage.text(activity, "No se pudo guardar la actualización verificada."));
                }
            } catch (Exception exception) {
                failure = exception.getMessage() == null
                        ? UiLanguage.text(activity, "No fue posible verificar el archivo descargado.")
                        : exception.getMessage();
                if (partial.exists()) partial.delete();
            }
            String result = failure;
            ui(() -> {
                verifying = false;
                // A result for a target or download that changed while verifying is ignored.
                if (update != expected || downloadId != id) return;
                if (result != null) {
                    setPhase("error", result + UiLanguage.text(activity, " Pulsa Reintentar para obtener una copia nueva."));
                    return;
                }
                verifiedFile = target;
                percent = 100;
                setPhase("ready", UiLanguage.text(activity, "Actualización verificada y lista para instalar."));
                continueInstall();
            });
        });
    }

    /**
     * Checks, in order, the exact size when it is known, then the SHA-256 hash. Next it checks the
     * archive's package name and that its version equals the manifest version and is above the
     * installed one. Last, its signers must be readable and match those of this app.
     */
    void validateApk(File apk, Info expected) throws Exception {
        if (expected.size > 0 && apk.length() != expected.size) {
            throw new Exception(UiLanguage.text(activity, "El tamaño de la descarga no coincide."));
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // Lowercase two-digit hex per byte, the same form the manifest hash is lowercased to, so
        // equals compares them directly.
        for (byte value : digest.digest()) hex.append(String.format(Locale.US, "%02x", value & 0xff));
        if (!expected.sha.equals(hex.toString())) {
            throw new Exception(UiLanguage.text(activity, "La actualización no pasó la verificación de seguridad."));
        }
        int flags = signingFlags(Build.VERSION.SDK_INT);
        PackageManager packages = activity.getPackageManager();
        PackageInfo downloadedPackage = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installedPackage = packages.getPackageInfo(activity.getPackageName(), flags);
        if (downloadedPackage == null || !"one.evoplus.kids".equals(downloadedPackage.packageName)
                || version(downloadedPackage) != expected.version
                || version(downloadedPackage) <= installedVersion()) {
            throw new Exception(UiLanguage.text(activity, "El archivo no corresponde a una actualización compatible de EVO+ Kids."));
        }
        if (!hasSignatures(downloadedPackage) || !hasSignatures(installedPackage)) {
            throw new Exception(UiLanguage.text(activity, "No se pudo leer la firma de la actualización en este dispositivo."));
        }
        if (!sameSigners(downloadedPackage, installedPackage)) {
            throw new Exception(UiLanguage.text(activity, "La firma de la actualización no coincide con EVO+ Kids."));
        }
    }

    /**
     * On API 28 and up it prefers the signingInfo content signers. It falls back to the legacy
     * signatures array when those are missing or empty.
     */
    private static Signature[] signatures(PackageInfo information) {
        if (information == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && information.signingInfo != null) {
            Signature[] signers = information.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length > 0) return signers;
        }
        @SuppressWarnings("deprecation")
        Signature[] legacy = information.signatures;
        return legacy;
    }

    @SuppressWarnings("deprecation")
    static int signingFlags(int sdk) {
        int flags = PackageManager.GET_SIGNATURES;
        if (sdk >= Build.VERSION_CODES.P) {
            flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        }
        return flags;
    }

    /**
     * False for null info, an empty array, or any null element.
     */
    static boolean hasSignatures(PackageInfo information) {
        Signature[] values = signatures(information);
        if (values == null || values.length == 0) return false;
        for (Signature value : values) if (value == null) return false;
        return true;
    }

    /**
     * Requires equal length and mutual containment, so order does not matter. For example [A,B]
     * matches [B,A], while [A,B] against [A,C] fails.
     */
    static boolean sameSigners(PackageInfo downloaded, PackageInfo installed) {
        if (!hasSignatures(downloaded) || !hasSignatures(installed)) return false;
        Signature[] first = signatures(downloaded);
        Signature[] second = signatures(installed);
        if (first.length != second.length) return false;
        return Arrays.asList(first).containsAll(Arrays.asList(second))
                && Arrays.asList(second).containsAll(Arrays.asList(first));
    }

    @SuppressWarnings("deprecation")
    private static long version(PackageInfo information) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? information.getLongVersionCode()
                : information.versionCode;
    }

    /**
     * Returns 0 when the package is not installed or lookup fails, so any valid manifest version
     * of 1 or more counts as newer.
     */
    private long installedVersion() {
        try {
            return version(activity.getPackageManager().getPackageInfo("one.evoplus.kids", 0));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Below API 26 there is no per-app install permission to check, so installing is always
     * allowed.
     */
    private boolean canInstall() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private File verifiedFile;

    /**
     * Moves a verified file to the installer once the activity is resumed and not waiting on
     * another screen. It shows the permission phase when installing is not allowed. autoInstall is
     * cleared before opening so the installer opens on its own only once.
     */
    private void continueInstall() {
        if (!resumed || destroyed || verifiedFile == null || installerOpen || awaitingPermission) return;
        if (!canInstall()) {
            setPhase("permission", UiLanguage.text(activity, "Autoriza a EVO+ para instalar EVO+ Kids. Después regresa aquí; no se volverá a descargar."));
            return;
        }
        setPhase("ready", UiLanguage.text(activity, "Archivo verificado. Confirma Actualizar o Instalar en la ventana del sistema."));
        if (autoInstall) {
            autoInstall = false;
            openInstaller();
        }
    }

    /**
     * Tries settings screens from most to least specific and uses the first one that starts. The
     * flag is set first so resume() knows the user is coming back from it. If none can start, it
     * shows the guide.
     */
    private void requestPermission() {
        awaitingPermission = true;
        Intent[] candidates;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            candidates = new Intent[] {
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())),
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                    new Intent(Settings.ACTION_SECURITY_SETTINGS),
                    new Intent(Settings.ACTION_SETTINGS)
            };
        } else {
            candidates = new Intent[] {
                    new Intent(Settings.ACTION_SECURITY_SETTINGS),
                    new Intent(Settings.ACTION_SETTINGS)
            };
        }
        for (Intent intent : candidates) {
            try {
                activity.startActivityForResult(intent, PERMISSION_REQUEST);
                return;
            } catch (Exception ignored) {
            }
        }
        awaitingPermission = false;
        showGuide();
        setPhase("permission", UiLanguage.text(activity, "Abre Ajustes del dispositivo → Instalar apps desconocidas y autoriza EVO+."));
    }

    private void openInstaller() {
        openInstaller(false);
    }

    /**
     * forceProbe skips the permission check and opens the installer anyway, which the guide uses
     * when no permission entry appears. Without it, a missing permission leads to
     * requestPermission.
     */
    private void openInstaller(boolean forceProbe) {
        if (!resumed || verifiedFile == null || installerOpen) return;
        if (!canInstall() && !forceProbe) {
            requestPermission();
            return;
        }
        try {
            // The file is shared through a FileProvider with the authority packageName +
            // ".updates", and the intent grants read access to that URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", verifiedFile);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.setClipData(ClipData.newRawUri("EVO+ Kids", uri));
            // Set before launching so that a return without a result is handled in resume(); the
            // catch below clears it again if launching fails.
            installerOpen = true;
            setPhase("installer", UiLanguage.text(activity, "Confirma la actualización en el instalador del dispositivo. No borres la aplicación."));
            try {
                activity.startActivityForResult(intent, INSTALL_REQUEST);
            } catch (ActivityNotFoundException ignored) {
                // If no activity handles ACTION_INSTALL_PACKAGE, the same intent is sent again as
                // ACTION_VIEW.
                intent.setAction(Intent.ACTION_VIEW);
                activity.startActivityForResult(intent, INSTALL_REQUEST);
            }
        } catch (Exception exception) {
            installerOpen = false;
            setPhase("ready", UiLanguage.text(activity, "No se pudo abrir el instalador. Consulta la guía, revisa los permisos de EVO+ Kids y vuelve a pulsar Instalar actualización."));
        }
    }

    /**
     * Returns true when the request code belongs to this class. A permission result needs no work
     * here, because resume() handles it. An install result is judged by the installed version, not
     * only by resultCode.
     */
    boolean activityResult(int requestCode, int resultCode) {
        if (requestCode == PERMISSION_REQUEST) {
            return true;
        }
        if (requestCode != INSTALL_REQUEST) return false;
        installerOpen = false;
        autoInstall = false;
        if (update != null && installedVersion() >= update.version) {
            clearCompletedUpdate();
            if (dialog != null) dialog.dismiss();
            dialog = null;
        } else {
            setPhase("ready", resultCode == Activity.RESULT_CANCELED
                    ? UiLanguage.text(activity, "La instalación no terminó o fue cancelada. Pulsa Instalar actualización para continuar.")
                    : UiLanguage.text(activity, "El sistema no completó la instalación. Revisa el espacio disponible y el permiso; puedes volver a intentarlo sin descargar otra vez."));
        }
        return true;
    }

    /**
     * Builds the non-cancelable update dialog once; later calls only refresh it. The primary
     * button asks for permission in that phase, installs when a file is verified, and otherwise
     * runs a forced check.
     */
    private void show() {
        if (destroyed || !resumed || update == null || activity.isFinishing()) return;
        if (dialog != null && dialog.isShowing()) {
            render();
            return;
        }
        pausePlayback.run();
        LinearLayout root = column();
        title = text("", 23);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(text(UiLanguage.text(activity, "ACTUALIZACIÓN NECESARIA"), 13));
        status = text("", 16);
        root.addView(status);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(18)));
        amount = text("", 16);
        root.addView(amount);
        primary = button(UiLanguage.text(activity, "DESCARGAR ACTUALIZACIÓN"), () -> {
            if ("permission".equals(phase)) requestPermission();
            else if (verifiedFile != null) openInstaller();
            else check(true);
        });
        root.addView(primary);
        root.addView(button(UiLanguage.text(activity, "CÓMO HABILITAR LA INSTALACIÓN"), this::showGuide));
        root.addView(button(UiLanguage.text(activity, "CERRAR"), () -> { if (dialog != null) dialog.dismiss(); }));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity).setView(scroll).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        // Back is consumed on both key down and key up, and only the up event closes the dialog,
        // so one press closes it once.
        dialog.setOnKeyListener((ignored, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
            return true;
        });
        SecureWindow.show(dialog);
        sizeDialog(dialog, 740, 470);
        render();
        primary.requestFocus();
    }

    private void setPhase(String newPhase, String newMessage) {
        phase = newPhase;
        message = newMessage;
        render();
    }

    /**
     * Updates every view from phase, message and progress. The button is disabled during checking,
     * downloading, verifying and installer. The bar is indeterminate while checking or verifying,
     * or while downloading with no known total.
     */
    private void render() {
        // title is null until show() has built the views, so calls before then do nothing.
        if (title == null || update == null) return;
        title.setText("EVO+ Kids " + update.name);
        status.setText(UiLanguage.text(activity, message));
        boolean indeterminate = "checking".equals(phase) || "verifying".equals(phase);
        boolean busy = indeterminate || "downloading".equals(phase) || "installer".equals(phase);
        progress.setIndeterminate(indeterminate || "downloading".equals(phase) && total <= 0);
        progress.setProgress(percent);
        amount.setText((total > 0 ? percent + "% · " + mb(downloaded) + " / " + mb(total)
                : mb(downloaded)) + ("verifying".equals(phase) ? UiLanguage.text(activity, " · Verificando") : ""));
        primary.setEnabled(!busy);
        primary.setText("permission".equals(phase) ? UiLanguage.text(activity, "PERMITIR INSTALACIÓN")
                : verifiedFile == null ? ("error".equals(phase) ? UiLanguage.text(activity, "REINTENTAR") : UiLanguage.text(activity, busy ? "ACTUALIZANDO…" : "DESCARGAR ACTUALIZACIÓN"))
                : UiLanguage.text(activity, "INSTALAR ACTUALIZACIÓN"));
    }

    /**
     * Formats bytes in MiB with one decimal using the es-MX locale, clamping negatives to 0. For
     * example, 52,428,800 bytes gives "50.0 MB".
     */
    private String mb(long bytes) {
        return String.format(Locale.forLanguageTag("es-MX"), "%.1f MB",
                Math.max(0, bytes) / 1_048_576d);
    }

    /**
     * Builds a scrollable help dialog, shown at most once at a time. The system-request button is
     * added only when a verified file exists, since openInstaller needs one.
     */
    private void showGuide() {
        if (destroyed || !resumed || (guide != null && guide.isShowing())) return;
        LinearLayout root = column();
        root.addView(text(UiLanguage.text(activity, "Permitir actualizaciones de EVO+ Kids"), 23));
        root.addView(text(UiLanguage.text(activity, "Fire TV / Firestick\n1. Ajustes → Mi Fire TV (o Dispositivo y software) → Opciones para desarrolladores.\n2. Instalar apps desconocidas → EVO+ Kids → Activado.\n3. Regresa a EVO+ Kids y pulsa Instalar actualización.\nSi no ves Opciones para desarrolladores: entra en Acerca de y pulsa 7 veces sobre el nombre del dispositivo."), 16));
        root.addView(button(UiLanguage.text(activity, "ABRIR PERMISO DE EVO+ Kids"), () -> {
            // guide is assigned below before the dialog is shown, so it is set by the time any
            // button can be clicked.
            guide.dismiss();
            requestPermission();
        }));
        addGuideImage(root, R.drawable.update_install_guide);
        root.addView(text(UiLanguage.text(activity, "Google TV / Android TV / celular / tablet\nAjustes → Aplicaciones → Acceso especial → Instalar apps desconocidas → EVO+ Kids → Permitir. El nombre del menú puede variar. Después regresa a la app y confirma la instalación del sistema."), 16));
        root.addView(text(UiLanguage.text(activity, "¿Dice que ninguna aplicación ha solicitado permiso?\nRegresa a EVO+ Kids e inicia la actualización. Cuando termine la descarga, usa Solicitar al sistema aquí abajo para que el instalador registre la solicitud y te pida la autorización. Si sigue sin aparecer, puede ser una versión antigua sin el permiso o una restricción del dispositivo: instala la nueva APK mediante tu instalador de confianza o solicita ayuda. No desinstales EVO+ Kids ni borres sus datos."), 16));
        if (verifiedFile != null) {
            root.addView(button(UiLanguage.text(activity, "SI EVO+ Kids NO APARECE: SOLICITAR AL SISTEMA"), () -> {
                guide.dismiss();
                openInstaller(true);
            }));
        }
        addGuideImage(root, R.drawable.update_install_missing);
        root.addView(text(UiLanguage.text(activity, "Paso adicional para Firestick que no avanza\nSi ya autorizaste Instalar apps desconocidas y sigue sin continuar, prueba activar Depuración ADB en Opciones para desarrolladores y regresa a EVO+ Kids. Se ha reportado que esto ayuda en algunos Firestick; no es un requisito general de Android ni de Google TV. Desactiva ADB al terminar y nunca autorices computadoras desconocidas. Algunas versiones del sistema restringen las instalaciones; esta app no puede saltarse esa protección."), 15));
        root.addView(button(UiLanguage.text(activity, "VOLVER A LA ACTUALIZACIÓN"), () -> guide.dismiss()));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(true);
        scroll.addView(root);
        guide = new AlertDialog.Builder(activity)
                .setView(scroll)
                .setPositiveButton(UiLanguage.text(activity, "VOLVER"), null)
                .create();
        SecureWindow.show(guide);
        sizeDialog(guide, 790, 620);
    }

    private void addGuideImage(LinearLayout root, int drawable) {
        ImageView image = new ImageView(activity);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves width and height, so a quarter of the pixels are decoded.
        // inScaled false skips density scaling.
        options.inSampleSize = 2;
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawable, options);
        image.setImageBitmap(bitmap);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(UiLanguage.text(activity, "Referencia de ajustes de Fire TV para permitir que EVO+ Kids instale actualizaciones"));
        root.addView(image, new LinearLayout.LayoutParams(-1, dp(440)));
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(20), dp(16), dp(20), dp(16));
        return view;
    }

    private TextView text(String value, int size) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(0xffffffff);
        textView.setPadding(0, dp(7), 0, dp(9));
        return textView;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Uses the dp size unless it exceeds 94 percent of screen width or 90 percent of screen
     * height. For example, 740 dp at density 2 is 1480 px, and on a 1920 px wide screen that stays
     * under the 1804 px limit.
     */
    private void sizeDialog(AlertDialog value, int width, int height) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (value.getWindow() != null) {
            value.getWindow().setLayout(
                    Math.min(dp(width), (int) (metrics.widthPixels * 0.94)),
                    Math.min(dp(height), (int) (metrics.heightPixels * 0.90)));
        }
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Runs the action on the main thread; once destroy() has run, queued actions are dropped.
     */
    private void ui(Runnable action) {
        handler.post(() -> {
            if (!destroyed) action.run();
        });
    }
}

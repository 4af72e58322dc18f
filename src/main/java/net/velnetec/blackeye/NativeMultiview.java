/*
 * Runs a MultiView screen of two or four video tiles, each with its own ExoPlayer. One tile can be
 * expanded to full screen while the others shrink into a strip of minis, and only one tile plays
 * audio. The host receives JSON events and supplies the data source factory; play(), clear() and
 * error() drive what each tile shows. Player creation goes through start(), which spaces decoder
 * starts out and drops any scheduled work whose cell epoch has since changed. A main-thread
 * watchdog runs every 1.5 s and moves failing tiles through recoverStream(), recover() and fail().
 * Key handling covers D-pad focus, hold-to-expand on the center key, a size menu and an event
 * picker dialog that refreshes every 30 s.
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** MultiView pane with 2 or 4 ExoPlayer tiles, a single audio owner and grid-to-focus expansion. */
final class NativeMultiview extends FrameLayout {
    /**
     * Callback surface for the owner: event() receives every JSON event (focus, ready, error,
     * select, choices, size, close), and media() builds the network factory that start() wraps
     * with a resolver.
     */
    interface Host {
        void event(JSONObject value);

        /**
         * The default ignores the source argument and returns the same MultiView factory
         * configuration for every tile.
         */
        default DataSource.Factory media(String source) {
            return NativeMediaHttp.multiviewFactory("BlackEye/3.2.2");
        }

        Map<String, String> headers(String userAgent);
    }

    /**
     * How long the center key must stay down before confirmHold expands the selected tile;
     * releasing sooner counts as a click in key().
     */
    private static final long HOLD_MS = 650;
    final Activity activity;
    final String session;
    /**
     * Every delayed task in this view (watchdog, hide, confirmHold, decoder starts, stream
     * retries, picker refresh) is posted here, so close() can drop all of them with one call.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerClock playerClock;
    final Host host;
    final boolean low;
    /**
     * Event list shown by the picker; updateChoices() swaps in a new array, and EventAdapter keeps
     * only indexes into whichever array is current.
     */
    JSONArray choices;
    final Cell[] cells;
    /**
     * selected is the focused tile, expanded is the full-screen tile or -1 in grid mode, and
     * eventFilter is the picker tab, kept on the view so a reopened picker starts on the last tab.
     */
    int selected, expanded = -1, eventFilter = MultiviewEventStatus.ALL;
    final boolean hdQuality = true;
    /**
     * Fires HOLD_MS after a center press, but expands only if the key is still down, no dialog is
     * open and focus has not moved off the pressed tile; confirmConsumed then stops the later
     * key-up from also acting as a click.
     */
    private final Runnable confirmHold = () -> {
        if (this.confirmDown && !this.disposed && !this.paused && this.picker == null && selected == this.confirmSlot) {
            confirmConsumed = true;
            expandSelected();
        }
    };
    private boolean confirmDown, confirmConsumed;
    private int confirmSlot = -1;
    /**
     * disposed is set once by close() and never cleared; paused is toggled by pause() and
     * resume(). Most scheduled tasks check both before touching a player.
     */
    boolean disposed, paused;
    boolean controls = true;
    /**
     * The event picker currently open, used by updateChoices() to refresh its rows in place.
     * picker holds whichever dialog is open (menu or event picker); while it is non-null no second
     * dialog opens and key() hands keys to the dialog.
     */
    private EventPicker activeEventPicker;
    AlertDialog picker;
    /**
     * Hides the clock, titles and outline; reveal() reschedules it 3.5 s out after each
     * interaction.
     */
    private final Runnable hide = () -> { controls = false; drawFocus(); };
    /**
     * Earliest elapsedRealtime at which the next player may be built. Each start() takes the later
     * of now and this value and pushes it 350 ms further, so four tiles started together at time T
     * build at T, T+350, T+700 and T+1050.
     */
    private long nextDecoderStart;
    /**
     * Polls every 1.5 s, reposting itself even while paused; only close() stops it. Cells with no
     * player or with a recovery already pending are skipped.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (disposed) return;
            if (!paused) {
                for (Cell stalled : cells) if (stalled.player != null && !stalled.pendingRecovery) {
                    long now = SystemClock.elapsedRealtime();
                    // A stalled stream is retried in place by recoverStream(); otherwise two poor
                    // frame-loss windows trigger the step-down in recover(). A healthy reading
                    // resets retries and live-edge attempts so a later failure starts again from
                    // the first step.
                    boolean stream = stalled.streamRecovery.stalled(now, stalled.frames,
                            stalled.player.isPlaying(), stalled.firstFrame, stalled.original);
                    if (stalled.streamRecovery.healthy(now)) {
                        stalled.retries = 0;
                        stalled.liveEdgeRecoveries = 0;
                    }
                    if (stream) recoverStream(stalled);
                    else if (stalled.hasSustainedFrameLoss(now)) recover(stalled);
                }
            }
            handler.postDelayed(this, 1_500);
        }
    };

    /**
     * Children are added as cells, backdrop, clock; later bringToFront() calls change that order
     * when a tile expands.
     */
    NativeMultiview(Activity activity, String session, int size, JSONArray choices,
                    boolean lowBandwidth, Host host) {
        super(activity);
        this.activity = activity;
        this.session = session;
        this.choices = choices;
        low = lowBandwidth;
        this.host = host;
        setBackgroundColor(Color.BLACK);
        setKeepScreenOn(true);
        setElevation(dp(40));
        setClipChildren(true);
        setFocusable(false);
        // Any size other than 4 gives two tiles, so 3 or 0 both produce a two-tile grid.
        cells = new Cell[size == 4 ? 4 : 2];
        for (int i = 0; i < cells.length; i++) { cells[i] = new Cell(i); addView(cells[i]); }
        // Backdrop framing the mini tiles while one cell is expanded.
        miniBackground = new View(activity);
        miniBackground.setBackgroundColor(0xFFDDDDDD);
        miniBackground.setVisibility(View.GONE);
        addView(miniBackground);
        playerClock = new PlayerClock(activity);
        playerClock.setBackgroundColor(0x99000000);
        playerClock.setElevation(dp(50));
        addView(playerClock);
        // Posted so focus is requested after the view is attached; the disposed check covers a
        // close() that lands first.
        post(() -> { if (!disposed) { cells[0].requestFocus(); reveal(); } });
        handler.postDelayed(watchdog, 1_500);
    }

    /**
     * Video overload: paths under /api/media/ are rejected because audio is false.
     */
    static boolean trustedMedia(Uri uri) {
        return trustedMedia(uri, false);
    }

    /**
     * Accepts only https on the default port (unset or 443), one of three fixed hosts, no user
     * info and a non-null path with one of the listed prefixes; /api/media/ passes only when audio
     * is true. For example http, port 8443 or a user:pass@ prefix each return false.
     */
    static boolean trustedMedia(Uri uri, boolean audio) {
        String host = uri.getHost(), path = uri.getPath();
        return "https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("media.example".equals(host) || "app.example".equals(host)
                || "portal.app.example".equals(host))
                && uri.getUserInfo() == null
                && path != null
                && (path.startsWith("/api/compat/") || path.startsWith("/api/compat-hls/")
                || path.startsWith("/api/playback/")
                || (audio && path.startsWith("/api/media/")));
    }

    /** Refuses every request that leaves the trusted media hosts and paths. */
    static DataSpec resolve(boolean audio, DataSpec spec) throws IOException {
        // Any DataSpec outside trustedMedia() fails its load with an IOException; accepted specs
        // pass through unchanged.
        if (!trustedMedia(spec.uri, audio)) throw new IOException("Untrusted MultiView segment");
        return spec;
    }

    /**
     * Turns a MultiView compat URL into the provider media URL by swapping the /api/compat/ prefix
     * for /api/media/ and dropping every mv* parameter plus lite, silk, start, audio, vod and
     * timeline. For example /api/compat/x?mv=1&mv_tiles=4&id=7&start=10 becomes /api/media/x?id=7.
     * The rewritten path passes trustedMedia() only with audio set.
     */
    static String providerSource(String source) {
        Uri original = Uri.parse(source);
        if (!trustedMedia(original)
                || !original.getPath().startsWith("/api/compat/")
                || !"1".equals(original.getQueryParameter("mv")))
            throw new IllegalArgumentException("Untrusted original MultiView media");
        Uri.Builder builder = original.buildUpon()
                .path(original.getPath().replaceFirst("^/api/compat/", "/api/media/"))
                .clearQuery();
        for (String name : original.getQueryParameterNames()) {
            if (name.startsWith("mv") || name.equals("lite") || name.equals("silk") || name.equals("start")
                    || name.equals("audio") || name.equals("vod") || name.equals("timeline")) {
                continue;
            }
            // Every value of a repeated parameter is copied, so multi-valued parameters survive
            // the rewrite.
            for (String value : original.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        }
        return builder.build().toString();
    }

    /** Rewrites a trusted MultiView URL with its tile count, low-bandwidth flag and quality level. */
    static String boundedSource(String source, int size, boolean audience, boolean reduced) {
        // Passes hdQuality as false, so this overload always requests mv_quality 2.
        return boundedSource(source, size, audience, reduced, false);
    }

    static String boundedSource(String source, int size, boolean audience, boolean reduced,
                                boolean hdQuality) {
        // mv=1 must already be present; it is kept because only the tile, low and quality
        // parameters and lite/silk are stripped below.
        Uri original = Uri.parse(source);
        if (!trustedMedia(original) || !"1".equals(original.getQueryParameter("mv")))
            throw new IllegalArgumentException("Untrusted MultiView media");
        // The low-bandwidth flag forces two tiles even on a four-tile screen.
        int tiles = audience ? 2 : size == 4 ? 4 : 2;
        Uri.Builder builder = original.buildUpon().clearQuery();
        for (String name : original.getQueryParameterNames()) {
            if (name.equals("mv_tiles") || name.equals("mv_low") || name.equals("mv_quality")
                    || name.equals("lite") || name.equals("silk")) continue;
            for (String value : original.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        }
        // Quality 3 needs both reduced false and hdQuality true. Example: size 4, audience false,
        // reduced false, hdQuality true gives mv_quality=3, mv_tiles=4, mv_low=0; with audience
        // true it gives mv_tiles=2, mv_low=1.
        return builder.appendQueryParameter("mv_quality", reduced || !hdQuality ? "2" : "3")
                .appendQueryParameter("mv_tiles", String.valueOf(tiles))
                .appendQueryParameter("mv_low", audience ? "1" : "0")
                .build().toString();
    }

    /**
     * Returns {maxWidth, maxHeight, maxBitrate}: 640x360 at 850 kbps when lowBandwidth is set,
     * otherwise 854x480 at 1.2 Mbps.
     */
    static int[] videoProfile(int size, boolean lowBandwidth, boolean reduced) {
        if (reduced) return lowBandwidth ? new int[]{640, 360, 850_000} : new int[]{854, 480, 1_200_000};
        return lowBandwidth ? new int[]{640, 360, 850_000} : new int[]{854, 480, 1_200_000};
    }

    /**
     * The expanded tile is measured at the full pane size and the others at their slot; onLayout()
     * must compute the same rectangles because children are measured EXACTLY. The backdrop is 2 dp
     * larger than the mini strip in each dimension, giving the 1 dp border that onLayout() places.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        for (Cell cell : cells) {
            Rect bounds = cell.index == expanded ? new Rect(0, 0, width, height)
                    : slotBounds(cell.index, width, height, expanded >= 0);
            cell.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
        }
        playerClock.measure(MeasureSpec.makeMeasureSpec(dp(78), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(36), MeasureSpec.EXACTLY));
        Rect mini = miniBounds(width, height);
        miniBackground.measure(
                MeasureSpec.makeMeasureSpec(mini.width() + dp(2), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mini.height() + dp(2), MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Same bounds rule as onMeasure(), so each cell gets exactly the size it was measured at.
        int width = right - left, height = bottom - top;
        for (Cell cell : cells) {
            Rect bounds = cell.index == expanded ? new Rect(0, 0, width, height)
                    : slotBounds(cell.index, width, height, expanded >= 0);
            cell.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        // Clock in the top-right corner; the backdrop extends one dp around the mini strip.
        playerClock.layout(width - dp(94), dp(12), width - dp(16), dp(48));
        Rect mini = miniBounds(width, height);
        miniBackground.layout(
                mini.left - dp(1), mini.top - dp(1),
                mini.right + dp(1), mini.bottom + dp(1));
    }

    /**
     * Bottom-right strip 18 dp in from the edges. Each mini is 16% of the pane width (at least 2
     * px), the total is capped to the width minus both margins, and the height follows 16:9 of one
     * mini. Example at density 1, width 1920, four tiles: tile 307, strip 921 wide, height
     * round(172.7)=173, left edge 981.
     */
    private Rect miniBounds(int width, int height) {
        // cells.length is 2 or 4, so minis is at least 1 and the divisions below never divide by
        // zero.
        int minis = cells.length - 1, outer = dp(18);
        int tileWidth = Math.max(2, Math.round(width * 0.16f));
        int miniWidth = Math.min(width - outer * 2, tileWidth * minis);
        int miniHeight = Math.round(miniWidth / (float) minis * 9f / 16f);
        return new Rect(width - outer - miniWidth, height - outer - miniHeight,
                width - outer, height - outer);
    }

    /**
     * In expanded mode the expanded tile is skipped when numbering slots: with tile 1 expanded
     * among four, tiles 0, 2, 3 take slots 0, 1, 2.
     */
    private Rect slotBounds(int index, int width, int height, boolean expandedMode) {
        int gap = Math.max(1, dp(1));
        if (expandedMode) {
            Rect mini = miniBounds(width, height);
            int minis = cells.length - 1, slot = index - (index > expanded ? 1 : 0);
            // Split the exact measured bounds so every 16:9 mini occupies an equal horizontal
            // share up to the last pixel, even for widths that are not divisible by the tile count.
            int left = mini.left + mini.width() * slot / minis;
            // For a 921-px strip and three minis the boundaries fall at 0, 307, 614 and 921.
            int right = mini.left + mini.width() * (slot + 1) / minis;
            // Every slot after the first starts gap pixels later, so the backdrop shows as a line
            // between minis.
            return new Rect(left + (slot > 0 ? gap : 0), mini.top, right, mini.bottom);
        }
        // Two tiles sit side by side at full height (row is 0 for both); four tiles form a 2x2
        // grid.
        int columns = cells.length == 4 ? 2 : 1;
        int column = index % 2;
        int row = index / 2;
        int halfW = width / 2;
        int halfH = height / 2;
        // The gap is split unevenly so its pixels add up exactly: with gap 3 the left column ends
        // at halfW-2 and the right starts at halfW+1, leaving three pixels between them; with gap
        // 1 they end at halfW-1 and start at halfW.
        int left = column == 0 ? 0 : halfW + gap / 2;
        int top = row == 0 ? 0 : halfH + gap / 2;
        int right = column == 0 ? halfW - (gap - gap / 2) : width;
        int bottom = columns == 1 || row > 0 ? height : halfH - (gap - gap / 2);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Shown only while a tile is expanded; expandSelected() and restoreGrid() toggle its
     * visibility, and onLayout() keeps it 1 dp larger than the strip.
     */
    final View miniBackground;

    /**
     * Clears any pending hold and the press state, so a later key-up cannot count as a click;
     * every other key path, pause() and close() call it first.
     */
    private void cancelConfirm() {
        handler.removeCallbacks(confirmHold); confirmDown = confirmConsumed = false; confirmSlot = -1;
    }

    /**
     * Refuses unless the selected tile has a player that has shown its first frame and is not
     * terminal; returns true if it is already expanded or becomes so. Switching from one expanded
     * tile to another only rearranges views, while the first expansion from the grid may also
     * restart the tile on the bounded HD stream.
     */
    boolean expandSelected() {
        Cell cell = cells[selected];
        if (disposed || paused || cell.player == null || !cell.firstFrame || cell.terminal) return false;
        if (expanded == selected) return true;
        boolean switching = expanded >= 0;
        expanded = selected;
        // useTexture only rebinds cells whose surface type actually changes.
        cell.bringToFront();
        // Order matters: the expanded tile goes to the front first, then the backdrop over it,
        // then each mini over the backdrop, so the strip draws on top of the full-screen tile.
        miniBackground.bringToFront();
        for (Cell item : cells) {
            item.setFocusable(true);
            // Minis move to TextureView, which composes inside the view hierarchy and so stays
            // visible layered over the expanded tile's SurfaceView.
            item.useTexture(item.index != expanded);
            // Layout changes restart the frame-loss windows so the transition itself does not
            // count as loss.
            item.resetFrameHealth();
            if (item.index != expanded) item.bringToFront();
        }
        miniBackground.setVisibility(View.VISIBLE);
        cell.requestFocus();
        // selected equals expanded here, so audio() accepts it and mutes every other tile.
        audio(expanded);
        requestLayout();
        reveal();
        emit("focus", cell);
        // A switch between expanded tiles keeps every stream as it is; promotion only runs on the
        // first expansion from the grid.
        if (switching) return true;
        Format inspectedFormat = cell.player.getVideoFormat();
        // A tile on the reduced profile, with no known format or with fewer than 720 lines (for
        // example 480p) is promoted; a 720-line stream on its current source is left alone.
        cell.promoted = cell.reduced || inspectedFormat == null || inspectedFormat.height < 720;
        if (cell.promoted) {
            // The grid flags are saved so restoreGrid() can put the tile back on the source it
            // used before expanding.
            cell.gridReduced = cell.reduced;
            cell.gridHdConverted = cell.hdConverted;
            // Release the current player before restarting this cell on the bounded HD stream.
            cell.epoch++; release(cell);
            // reduced false plus hdConverted true makes start() choose the bounded stream with
            // quality 3 and a 720p cap.
            cell.reduced = false;
            cell.hdConverted = true;
            cell.retries = 0; cell.message.setText(tr("Conectando…")); cell.message.setVisibility(View.VISIBLE);
            start(cell);
        }
        return true;
    }

    /**
     * No-op in grid mode. Every tile returns to SurfaceView, promoted tiles are restarted on their
     * saved grid flags, and focus and audio go back to the tile that was expanded.
     */
    private void restoreGrid() {
        int old = expanded; if (old < 0) return; expanded = -1;
        miniBackground.setVisibility(View.GONE);
        for (Cell cell : cells) {
            cell.useTexture(false);
            cell.resetFrameHealth();
            cell.setFocusable(true); cell.bringToFront();
        }
        for (Cell cell : cells) {
            if (cell.promoted) {
                cell.promoted = false;
                cell.epoch++; release(cell);
                cell.reduced = cell.gridReduced; cell.hdConverted = cell.gridHdConverted; cell.retries = 0;
                // Tiles cleared (empty source) or failed (terminal) while expanded stay stopped.
                if (!cell.source.isEmpty() && !cell.terminal) start(cell);
            }
        }
        requestLayout();
        cells[old].requestFocus(); audio(old); reveal();
    }

    /**
     * Rounds a dp value to pixels; at density 2.0, dp(18) is 36.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * es-MX returns the key unchanged, since the keys are already in that language. For the listed
     * keys, en gets English and every other language gets the Portuguese text.
     */
    private String tr(String value) {
        String language = UiLanguage.current(activity);
        if ("es-MX".equals(language)) return value;
        boolean english = "en".equals(language);
        // Local English and Portuguese texts for this view; anything else goes to the shared table.
        switch (value) {
            case "Automático": return english ? "Automatic" : "Automático";
            case "Reconectando esta pantalla…": return english ? "Reconnecting this screen…" : "Reconectando esta tela…";
            case "Señal no disponible.": return english ? "Stream unavailable." : "Transmissão indisponível.";
            case "Conectando…": return english ? "Connecting…" : "Conectando…";
            case "Ajustando esta pantalla para mantener la reproducción.":
                return english ? "Adjusting this screen to keep playing." : "Ajustando esta tela para manter a reprodução.";
            case "En vivo": return english ? "Live" : "Ao vivo";
            case "Selecciona un evento": return english ? "Select an event" : "Selecione um evento";
            case "2 PANTALLAS": return english ? "2 SCREENS" : "2 TELAS";
            case "Todos": return english ? "All" : "Todos";
            case "No hay eventos en este filtro.": return english ? "No events in this filter." : "Não há eventos neste filtro.";
            case "Finalizado": return english ? "Finished" : "Encerrado";
            case "Selecciona un evento en vivo…": return english ? "Select a live event…" : "Selecione um evento ao vivo…";
            case "Por empezar": return english ? "Upcoming" : "A seguir";
            case "Activos": return english ? "Live" : "Ativos";
            case "4 PANTALLAS": return english ? "4 SCREENS" : "4 TELAS";
            case "Sin horario": return english ? "No schedule" : "Sem horário";
            case "No activos": return english ? "Not live" : "Não ativos";
            case "CERRAR": return english ? "CLOSE" : "FECHAR";
            default: return UiLanguage.text(activity, value);
        }
    }

    /**
     * Builds {type, session} plus index and generation when a cell is given; generation lets the
     * host match the event to the play() call that started the tile. JSON and host exceptions are
     * swallowed so reporting never breaks a playback path.
     */
    private void emit(String type, Cell cell) {
        try {
            JSONObject object = new JSONObject().put("type", type).put("session", session);
            if (cell != null) object.put("index", cell.index).put("generation", cell.generation);
            host.event(object);
        } catch (Exception ignored) { }
    }

    /**
     * Brings the overlays in line with the current state. A title reads label, Automático and the
     * video height, falling back to 720p when no format is known, and only the selected tile's
     * title shows while controls are visible. The speaker glyph marks the audioIndex() tile when
     * it has a player and is not terminal.
     */
    private void drawFocus() {
        playerClock.setVisibility(controls ? View.VISIBLE : View.GONE);
        playerClock.bringToFront();
        for (Cell cell : cells) {
            Format format = cell.player == null ? null : cell.player.getVideoFormat();
            int shownHeight = format != null && format.height > 0 ? format.height : 720;
            cell.title.setText(cell.label + " · " + tr("Automático") + " · " + shownHeight + "p");
            cell.title.setVisibility(controls && cell.index == selected ? View.VISIBLE : View.GONE);
            cell.outline.invalidate();
            boolean active = cell.index == audioIndex() && cell.player != null && !cell.terminal;
            cell.audioIndicator.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the controls and restarts the 3.5 s hide timer.
     */
    private void reveal() {
        controls = true; drawFocus();
        handler.removeCallbacks(hide); handler.postDelayed(hide, 3_500);
    }

    /**
     * While expanded only the full-screen tile owns audio, even when focus is on a mini.
     */
    private int audioIndex() { return expanded >= 0 ? expanded : selected; }

    /**
     * Out-of-range indexes and calls after close() are ignored, and while expanded any index other
     * than the expanded one is refused. The owner gets volume 1; every other tile gets volume 0
     * and has its audio track type disabled. Cells without a player are skipped, and start()
     * applies the same rule when it builds one.
     */
    void audio(int index) {
        if (index < 0 || index >= cells.length || disposed) return;
        if (expanded >= 0 && index != expanded) return;
        selected = index;
        for (Cell cell : cells) {
            if (cell.player == null) continue;
            cell.player.setVolume(cell.index == index ? 1f : 0f);
            cell.player.setTrackSelectionParameters(cell.player.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, cell.index != index).build());
        }
        drawFocus();
    }

    /**
     * In the grid, focus also moves audio and reports a focus event; while expanded, focus moves
     * among the minis without taking audio.
     */
    private void choose(Cell cell) { selected = cell.index; if (expanded < 0) { audio(cell.index); emit("focus", cell); } reveal(); }

    /**
     * Bumping epoch cancels any pending start or retry before the player is released. terminal is
     * cleared so a later play() can start again.
     */
    void clear(int index) {
        if (index < 0 || index >= cells.length) return;
        Cell cell = cells[index]; cell.epoch++; release(cell); cell.generation = "";
        cell.source = ""; cell.terminal = false;
        cell.message.setText(tr("Selecciona un evento en vivo…")); cell.message.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the host's message and stops the tile for good; unlike fail() it emits no error event.
     */
    void error(int index, String message) {
        if (index < 0 || index >= cells.length) return;
        Cell cell = cells[index]; cell.epoch++; release(cell); cell.terminal = true;
        cell.message.setText(message); cell.message.setVisibility(View.VISIBLE);
    }

    /**
     * clear() runs first, then every recovery and statistics counter is reset. With reduced and
     * hdConverted false, start() begins on the provider source.
     */
    void play(int index, String generation, String source, String label) {
        if (disposed || index < 0 || index >= cells.length) return;
        Cell cell = cells[index]; clear(index); cell.generation = generation; cell.source = source;
        cell.label = label; cell.title.setText(label); cell.message.setText(tr("Conectando…"));
        cell.retries = 0; cell.liveEdgeRecoveries = 0; cell.reduced = false; cell.hdConverted = false; cell.promoted = false;
        cell.lastErrorCode = 0; cell.lastHttpStatus = 0; cell.bufferingCount = 0;
        cell.bufferingMs = 0; cell.bufferingSince = 0;
        start(cell);
    }

    /**
     * Closes any open buffering interval into bufferingMs. cell.player is nulled before the old
     * player is released, so late listener callbacks fail their cell.player != player check and
     * return. Both video views are hidden until start() shows the right one.
     */
    private void release(Cell cell) {
        cell.pendingRecovery = false; cell.firstFrame = false;
        if (cell.bufferingSince > 0) {
            cell.bufferingMs += SystemClock.elapsedRealtime() - cell.bufferingSince;
            cell.bufferingSince = 0;
        }
        if (cell.player != null) { ExoPlayer old = cell.player; cell.player = null; old.clearVideoSurface(); old.release(); }
        cell.surface.setVisibility(View.INVISIBLE); cell.texture.setVisibility(View.INVISIBLE); drawFocus();
    }

    /**
     * The epoch captured now guards the delayed task, so any later clear, error, fail, recover,
     * adaptToHd, pause or close cancels it. Inside, the source follows the cell flags: provider
     * media when neither reduced nor hdConverted, otherwise the bounded stream. If building fails,
     * the provider source steps down through recover() and the bounded one fails the tile.
     */
    private void start(Cell cell) {
        int epoch = cell.epoch;
        long now = SystemClock.elapsedRealtime();
        // Waits for this cell's decoder slot; the subtraction passed to postDelayed below is zero
        // when no slot is pending.
        long delay = Math.max(now, nextDecoderStart);
        nextDecoderStart = delay + 350;
        handler.postDelayed(() -> {
            if (disposed || cell.epoch != epoch || paused) return;
            try {
                // Each cell picks its source from its own recovery state: the original provider
                // media, or the bounded adaptive stream.
                cell.original = !cell.reduced && !cell.hdConverted;
                // adaptiveHd is true for both the provider source and the bounded HD stream; only
                // the reduced profile turns it off.
                boolean adaptiveHd = !cell.reduced;
                String media = cell.original ? providerSource(cell.source)
                        : boundedSource(cell.source, cells.length, low, cell.reduced, adaptiveHd);
                boolean mediaOrigin = cell.original;
                // Refuse every request that leaves the trusted media hosts and paths.
                DataSource.Factory factory = new ResolvingDataSource.Factory(
                        host.media(media), new NativeMultiviewResolver(mediaOrigin));
                MultiviewLoadControl loadControl = new MultiviewLoadControl(low, adaptiveHd, mediaOrigin);
                ExoPlayer player = new ExoPlayer.Builder(activity,
                        // Decoder fallback lets another decoder take over if the preferred one fails.
                        new DefaultRenderersFactory(activity).setEnableDecoderFallback(true))
                        .setMediaSourceFactory(new DefaultMediaSourceFactory(factory)
                                .setLoadErrorHandlingPolicy(new LiveLoadErrorPolicy()))
                        .setLoadControl(loadControl).build();
                // Counters start from zero on every new player, so frames counts only this
                // player's output.
                cell.player = player; cell.pendingRecovery = false; cell.firstFrame = false;
                cell.frames = 0; cell.droppedFrames = 0; cell.startedMs = SystemClock.elapsedRealtime();
                cell.lastFrameMs = cell.startedMs;
                cell.streamRecovery.start(cell.startedMs, 0);
                // Non-reduced cells are capped at 720p; reduced cells use the bandwidth profile.
                int[] profile = adaptiveHd ? new int[]{1_280, 720, mediaOrigin ? Integer.MAX_VALUE : 2_500_000}
                        : videoProfile(cells.length, low, cell.reduced);
                // For HD the bitrate cap is unlimited on provider media and 2.5 Mbps on the
                // bounded stream. Audio follows audioIndex() so a new player matches what audio()
                // set on the others.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setMaxVideoSize(profile[0], profile[1]).setMaxVideoBitrate(profile[2])
                        // Frame rate is capped as well to bound decoder load.
                        .setMaxVideoFrameRate(adaptiveHd ? 30 : 24)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, cell.index != audioIndex()).build());
                player.setVolume(cell.index == audioIndex() ? 1f : 0f);
                // Set directly rather than through useTexture(), because a new player has to be
                // bound to a view either way.
                cell.usingTexture = expanded >= 0 && cell.index != expanded;
                if (cell.usingTexture) {
                    cell.surface.setVisibility(View.GONE);
                    cell.texture.setVisibility(View.VISIBLE);
                    player.setVideoTextureView(cell.texture);
                } else {
                    cell.texture.setVisibility(View.GONE);
                    cell.surface.setVisibility(View.VISIBLE);
                    player.setVideoSurfaceView(cell.surface);
                }
                cell.resetFrameHealth();
                drawFocus();
                MultiviewFrameCadence hdCadence = new MultiviewFrameCadence();
                // Count rendered frames. Original media without a declared frame rate is checked by
                // presentation cadence and moved to the bounded HD stream when the cadence says so.
                player.setVideoFrameMetadataListener((presentationUs, releasedNs, format, mediaFormat) -> {
                    // This listener is called on the playback thread, which is why frames and
                    // lastFrameMs are volatile and adaptToHd() is posted back to the main handler.
                    if (cell.player != player) return;
                    cell.lastFrameMs = SystemClock.elapsedRealtime();
                    cell.frames++;
                    if (mediaOrigin && hdCadence.observe(presentationUs)
                            && format.frameRate <= 0f) handler.post(() -> {
                                if (!disposed && cell.player == player) adaptToHd(cell);
                            });
                });
                player.addAnalyticsListener(new AnalyticsListener() {
                    @Override public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                                                    DecoderReuseEvaluation reuseEvaluation) {
                        if (cell.player != player || !mediaOrigin) return;
                        // Provider media over 1280x720 or above 30.5 fps moves to the bounded HD
                        // stream; the 30.5 margin lets 30 and 29.97 fps through.
                        if (format.width > 1_280 || format.height > 720 || format.frameRate > 30.5f) {
                            adaptToHd(cell);
                        }
                    }
                    @Override public void onDroppedVideoFrames(EventTime eventTime, int dropped, long msSince) {
                        if (cell.player == player) cell.droppedFrames += dropped;
                    }
                });
                player.addListener(new Player.Listener() {
                    // The first frame is checked again against the actual format. An oversized
                    // provider stream switches to HD without ever being marked ready, so that
                    // player sends no ready event.
                    @Override public void onRenderedFirstFrame() {
                        if (disposed || cell.player != player) return;
                        Format actual = player.getVideoFormat();
                        if (mediaOrigin && actual != null && (actual.width > 1_280
                                || actual.height > 720 || actual.frameRate > 30.5f)) {
                            adaptToHd(cell);
                            return;
                        }
                        cell.firstFrame = true;
                        // Ready means the surface received its first frame; this is also the
                        // baseline for the freeze and dropped-frame checks.
                        cell.lastFrameMs = SystemClock.elapsedRealtime();
                        cell.message.setVisibility(View.GONE); drawFocus(); emit("ready", cell);
                    }
                    // A size over the cap moves provider media to HD and sends a bounded stream
                    // down a step through recover().
                    @Override public void onVideoSizeChanged(VideoSize size) {
                        if (cell.player != player) return;
                        int[] profile = adaptiveHd ? new int[]{1_280, 720}
                                : videoProfile(cells.length, low, cell.reduced);
                        if (size.height > profile[1] || size.width > profile[0]) {
                            if (mediaOrigin) adaptToHd(cell);
                            else recover(cell);
                            return;
                        }
                        // Uses the pixel aspect ratio, so 1280x720 with square pixels gives 1.78;
                        // a zero height falls back to 16:9.
                        cell.ratio = size.height > 0
                                ? size.width * size.pixelWidthHeightRatio / size.height : 16f / 9f;
                        cell.requestLayout(); drawFocus();
                    }
                    // Order matters: access denial fails the tile with no retry, a
                    // behind-live-window error first tries up to two in-place seeks to the live
                    // edge, IO codes (2000-2999), remaining live-window errors and timeouts retry
                    // the same stream, and anything else such as a decoder error steps down
                    // through recover().
                    @Override public void onPlayerError(PlaybackException error) {
                        if (cell.player != player || disposed) return;
                        cell.lastErrorCode = error.errorCode;
                        cell.lastHttpStatus = LiveLoadErrorPolicy.httpStatus(error);
                        if (LiveLoadErrorPolicy.accessDenied(error)) {
                            fail(cell);
                            return;
                        }
                        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                                && recoverLiveEdge(cell, player)) {
                            return;
                        }
                        if ((error.errorCode >= 2_000 && error.errorCode < 3_000)
                                || error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                                || error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
                            recoverStream(cell);
                            return;
                        }
                        recover(cell);
                    }
                    // Buffering is counted only after the first frame, and at most one interval is
                    // open at a time. A live stream reaching ENDED is restarted at the live edge
                    // through recoverStream().
                    @Override public void onPlaybackStateChanged(int state) {
                        if (cell.player != player || disposed) return;
                        long now = SystemClock.elapsedRealtime();
                        if (state == Player.STATE_BUFFERING && cell.firstFrame
                                && cell.bufferingSince == 0) {
                            cell.bufferingCount++;
                            cell.bufferingSince = now;
                        } else if (state != Player.STATE_BUFFERING && cell.bufferingSince > 0) {
                            cell.bufferingMs += now - cell.bufferingSince;
                            cell.bufferingSince = 0;
                        }
                        if (state == Player.STATE_ENDED && cell.player == player && !disposed)
                            recoverStream(cell);
                    }
                });
                // Hold each pane at a fixed live offset and play at exactly 1.0x, with no
                // speed-based catch-up.
                MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(media)
                        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                                .setTargetOffsetMs(24_000).setMinOffsetMs(18_000)
                                .setMaxOffsetMs(40_000)
                                .setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build());
                // The bounded stream is always declared as HLS; provider media is declared only
                // when its m parameter is "a", otherwise the media source factory infers the type
                // from the URL.
                if (!mediaOrigin || "a".equals(Uri.parse(media).getQueryParameter("m")))
                    mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
                player.setMediaItem(mediaItem.build());
                player.prepare(); player.play();
            } catch (Exception ignored) { if (cell.original) recover(cell); else fail(cell); }
        }, delay - now);
    }

    /**
     * A terminal tile stays stopped: the watchdog skips it because it has no player, and resume()
     * and restoreGrid() do not restart it. Only clear() or play() bring it back.
     */
    private void fail(Cell cell) {
        cell.epoch++; release(cell); cell.terminal = true;
        cell.message.setText(tr("Señal no disponible.")); cell.message.setVisibility(View.VISIBLE);
        emit("error", cell);
    }

    /**
     * Allows at most two live-edge rejoins per tile, reset by play() or a healthy watchdog
     * reading. It refuses while a recovery is pending or after the player has been replaced.
     * Restarting the recovery clock keeps the watchdog from flagging the seek as a stall, and a
     * false return lets onPlayerError() fall through to recoverStream().
     */
    boolean recoverLiveEdge(Cell cell, ExoPlayer expected) {
        if (disposed || paused || cell.player != expected || cell.pendingRecovery
                || cell.liveEdgeRecoveries >= 2) return false;
        cell.liveEdgeRecoveries++;
        cell.startedMs = SystemClock.elapsedRealtime();
        cell.lastFrameMs = cell.startedMs;
        cell.streamRecovery.restartClock(cell.startedMs, cell.frames);
        try {
            // Rejoin the live edge with the same player instead of rebuilding the cell.
            expected.seekToDefaultPosition();
            expected.prepare();
            expected.play();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * One-way: once hdConverted is set, later calls do nothing. pendingRecovery keeps the watchdog
     * and recover() away until start() builds the new player and clears it.
     */
    private void adaptToHd(Cell cell) {
        if (disposed || cell.pendingRecovery || cell.hdConverted) return;
        cell.epoch++;
        release(cell);
        cell.hdConverted = true;
        cell.pendingRecovery = true;
        cell.message.setText(tr("Conectando…"));
        cell.message.setVisibility(View.VISIBLE);
        start(cell);
    }

    /**
     * Retries the same player after the delay MultiviewRecovery gives, and fails the tile when it
     * allows no further retry. pendingRecovery blocks duplicate requests until the delayed task
     * runs.
     */
    private void recoverStream(Cell cell) {
        if (disposed || paused || cell.pendingRecovery || cell.player == null) return;
        long now = SystemClock.elapsedRealtime();
        if (!cell.streamRecovery.retry(now, cell.frames)) { fail(cell); return; }
        ExoPlayer expected = cell.player;
        int epoch = cell.epoch;
        long framesAtRequest = cell.frames;
        cell.pendingRecovery = true;
        handler.postDelayed(() -> {
            // Skipped if the tile was restarted, released or paused meanwhile, since each of those
            // changes the epoch or the player.
            if (disposed || paused || cell.epoch != epoch || cell.player != expected) return;
            cell.pendingRecovery = false;
            cell.startedMs = cell.lastFrameMs = SystemClock.elapsedRealtime();
            cell.streamRecovery.restartClock(cell.startedMs, cell.frames);
            try {
                // If the player recovered by itself (no error, playing, and frames advanced since
                // the request), it is left alone.
                if (expected.getPlayerError() == null && expected.isPlaying()
                        && cell.frames > framesAtRequest) {
                    return;
                }
                // Restart from the live edge; stop first unless the player is already in error.
                if (expected.getPlayerError() == null) expected.stop();
                expected.seekToDefaultPosition();
                expected.prepare();
                expected.play();
            } catch (RuntimeException ignored) {
                fail(cell);
            }
        }, cell.streamRecovery.retryDelayMs());
    }

    /**
     * Counts step-downs and fails on the third (++retries > 2), unless a healthy watchdog reading
     * reset the count. The first step moves provider media to the bounded HD stream; later steps
     * set reduced. Example: a decoder error on provider media goes to HD, a second goes to
     * reduced, a third fails.
     */
    private void recover(Cell cell) {
        if (disposed || cell.pendingRecovery) return;
        if (++cell.retries > 2) { fail(cell); return; }
        // Step down: original media, then the bounded HD stream, then the reduced profile.
        boolean demotesAdaptiveHd = !cell.reduced && !cell.hdConverted;
        // The toast shows only on the step from bounded HD to reduced.
        if (!demotesAdaptiveHd && !cell.reduced)
            Toast.makeText(activity, tr("Ajustando esta pantalla para mantener la reproducción."),
                    Toast.LENGTH_LONG).show();
        cell.epoch++; release(cell); cell.hdConverted |= demotesAdaptiveHd; cell.reduced = !demotesAdaptiveHd; cell.pendingRecovery = true;
        cell.message.setText(tr("Reconectando esta pantalla…")); cell.message.setVisibility(View.VISIBLE);
        // Space this restart out from other decoder starts.
        nextDecoderStart = Math.max(nextDecoderStart, SystemClock.elapsedRealtime() + 500);
        start(cell);
    }

    /**
     * Epoch bumps cancel pending starts and recoverStream() tasks, which compare epochs, while the
     * players themselves are kept.
     */
    void pause() {
        cancelConfirm(); paused = true;
        for (Cell cell : cells) {
            // Invalidate any delayed decoder start or retry scheduled before pausing.
            cell.epoch++; cell.pendingRecovery = false;
            // Pause only; resume() decides whether the player must be prepared again.
            if (cell.player != null) cell.player.pause();
        }
    }

    /**
     * Restarts the stall clocks so paused time does not count as a freeze. Ended, idle or errored
     * players are prepared again at the live edge; tiles with a source but no player, such as one
     * whose start was cancelled by pause(), get a fresh start().
     */
    void resume() {
        if (!paused || disposed) return;
        paused = false;
        for (Cell cell : cells) {
            cell.startedMs = cell.lastFrameMs = SystemClock.elapsedRealtime();
            cell.streamRecovery.restartClock(cell.startedMs, cell.frames);
            if (cell.player != null) {
                int state = cell.player.getPlaybackState();
                if (state == Player.STATE_ENDED || state == Player.STATE_IDLE
                        || cell.player.getPlayerError() != null) {
                    // An ended player is stopped before rejoining the live edge.
                    if (state == Player.STATE_ENDED) cell.player.stop();
                    cell.player.seekToDefaultPosition();
                    cell.player.prepare();
                }
                cell.player.play();
            }
            else if (!cell.source.isEmpty() && !cell.terminal) start(cell);
        }
    }

    /**
     * Safe to call twice in the sense that the second call returns at once. The dismiss listener
     * is removed before dismissing so it does not refocus a closing view, and the view removes
     * itself from its parent at the end.
     */
    void close() {
        if (disposed) return;
        disposed = true; cancelConfirm(); handler.removeCallbacksAndMessages(null);
        if (picker != null) { picker.setOnDismissListener(null); picker.dismiss(); picker = null; }
        activeEventPicker = null;
        for (Cell cell : cells) { cell.epoch++; release(cell); }
        setKeepScreenOn(false);
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Only one dialog at a time; choosing the tile first moves focus, and in the grid also audio,
     * to it.
     */
    private void openPicker(Cell cell) {
        if (picker != null) return;
        cancelConfirm(); choose(cell);
        new EventPicker(cell).show();
    }

    /** Update an open picker in place. */
    void updateChoices(JSONArray incoming) {
        // The selection and its key are read before choices is replaced, because adapter positions
        // index into the old array. The forced refresh then restores focus by key.
        if (disposed || incoming == null) return;
        EventPicker active = activeEventPicker;
        int selected = active != null && active.list != null
                ? active.list.getSelectedItemPosition() : AdapterView.INVALID_POSITION;
        // getItem() returns null for INVALID_POSITION, so no selection gives an empty key.
        JSONObject selectedChoice = active == null ? null : active.adapter.getItem(selected);
        String logicalKey = selectedChoice == null ? "" : selectedChoice.optString("key");
        boolean listFocused = active != null && active.list != null && active.list.hasFocus();
        choices = incoming;
        if (active != null && picker == active.dialog && active.dialog.isShowing())
            active.refreshRows(true, selected, logicalKey, listFocused);
    }

    private GradientDrawable shape(int fill, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    /**
     * Any status other than live, upcoming or finished is shown as Sin horario.
     */
    private String eventStatusLabel(String status) {
        switch (status) {
            case "live": return tr("En vivo");
            case "upcoming": return tr("Por empezar");
            case "finished": return tr("Finalizado");
            default: return tr("Sin horario");
        }
    }

    /**
     * Items 0, 1 and 2 send size 2, size 4 and close events; this view does not resize itself, the
     * host decides.
     */
    private void menu() {
        if (picker != null) return;
        picker = new AlertDialog.Builder(UiLanguage.localizedContext(activity))
                .setTitle("MultiView")
                .setItems(new String[]{tr("2 PANTALLAS"), tr("4 PANTALLAS"), tr("CERRAR")}, (d, which) -> {
                    try {
                        JSONObject event = new JSONObject().put("session", session)
                                .put("type", which == 2 ? "close" : "size");
                        if (which < 2) event.put("size", which == 0 ? 2 : 4);
                        host.event(event);
                    } catch (Exception ignored) { }
                }).create();
        // Clearing picker lets later dialogs open and lets key() handle keys again.
        picker.setOnDismissListener(d -> { picker = null; if (!disposed) cells[selected].requestFocus(); });
        SecureWindow.show(picker);
    }

    /**
     * Always consumes the key: it dismisses a dialog, else leaves expanded mode, else asks the
     * host to close.
     */
    boolean back() {
        cancelConfirm();
        if (picker != null) picker.dismiss();
        else if (expanded >= 0) restoreGrid();
        else emit("close", null);
        return true;
    }

    /**
     * Returns false while a dialog is open so the dialog gets the key. Back acts on key-up. On
     * center, the press starts the hold timer and the release counts as a click only within
     * HOLD_MS on the same tile: releasing at 300 ms opens the action, while releasing at 700 ms
     * finds the tile already expanded at 650 ms. Repeated key-down events are ignored.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        if (picker != null) return false;
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) cancelConfirm();
            if (event.getAction() == KeyEvent.ACTION_UP) back();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MENU) {
            cancelConfirm();
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) menu();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                cancelConfirm(); confirmDown = true; confirmSlot = selected;
                handler.postDelayed(confirmHold, HOLD_MS);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // A canceled key event or a focus change during the press voids the click.
                boolean click = confirmDown && !confirmConsumed && !event.isCanceled()
                        && confirmSlot == selected;
                cancelConfirm(); if (click) activateSelected();
            }
            return true;
        }
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? MultiviewFocusNavigation.LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? MultiviewFocusNavigation.RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? MultiviewFocusNavigation.UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? MultiviewFocusNavigation.DOWN : -1;
        if (direction < 0) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            cancelConfirm();
            // The focus listener on the target cell then calls choose(), which updates selection
            // and audio.
            int next = MultiviewFocusNavigation.next(cells.length, expanded, selected, direction);
            cells[next].requestFocus(); reveal();
        }
        return true;
    }

    /**
     * On a selected mini while expanded it tries to swap that tile to full screen and opens the
     * picker only if it cannot (no first frame, no player or terminal). In the grid, or on the
     * expanded tile itself, it opens the picker.
     */
    private void activateSelected() {
        if (expanded >= 0 && selected != expanded) {
            if (!expandSelected()) openPicker(cells[selected]);
        } else {
            openPicker(cells[selected]);
        }
    }

    /**
     * One tile: a video view pair with overlays, plus the playback and recovery state that the
     * outer methods read and change. epoch is bumped by every path that releases the player, to
     * cancel delayed work.
     */
    final class Cell extends FrameLayout {
        final int index;
        final SurfaceView surface;
        final TextureView texture;
        final TextView title, message;
        final View outline;
        final View audioIndicator;
        ExoPlayer player;
        /**
         * reduced marks the low profile, hdConverted the bounded HD stream, and original a player
         * on provider media. promoted, gridReduced and gridHdConverted hold the state saved across
         * an expansion.
         */
        boolean pendingRecovery, terminal, firstFrame, reduced, promoted, gridReduced, hdConverted, original;
        boolean gridHdConverted, usingTexture;
        String generation = "", source = "", key = "", label = "";
        float ratio = 16f / 9f;
        int retries, epoch;
        long startedMs, bufferingMs, bufferingSince;
        /**
         * Written from the playback thread by the frame listener and read by the watchdog on the
         * main thread.
         */
        volatile long lastFrameMs;
        int droppedFrames, lastErrorCode, lastHttpStatus, bufferingCount, liveEdgeRecoveries;
        /**
         * Snapshot of the current frame-loss window, kept by resetFrameHealth() and
         * hasSustainedFrameLoss().
         */
        long healthAt, healthFrames;
        int healthDrops, unhealthyWindows;
        final MultiviewRecovery streamRecovery = new MultiviewRecovery();
        volatile long frames;

        /**
         * Children are added surface, texture, title, message, outline, indicator, so later ones
         * draw on top of the video. The listeners at the end give touch users the same select,
         * activate and expand paths as the keys.
         */
        Cell(int index) {
            super(activity); this.index = index;
            setFocusable(true); setFocusableInTouchMode(true); setClickable(true);
            setBackgroundColor(Color.BLACK);
            surface = new SurfaceView(activity);
            surface.setFocusable(false); addView(surface);
            texture = new TextureView(activity); texture.setOpaque(true); texture.setFocusable(false);
            texture.setVisibility(GONE); addView(texture);
            label = tr("Selecciona un evento en vivo…");
            title = new TextView(activity);
            title.setText(label);
            title.setTextColor(Color.WHITE); title.setBackgroundColor(0xB3000000); title.setTextSize(15);
            title.setMaxLines(2); title.setPadding(dp(12), dp(6), dp(12), dp(6)); addView(title);
            message = new TextView(activity);
            message.setText(tr("Selecciona un evento en vivo…"));
            message.setTextColor(Color.WHITE); message.setTextSize(14); message.setGravity(Gravity.CENTER);
            message.setPadding(dp(20), dp(12), dp(20), dp(12)); addView(message);
            // Drawn only on the selected tile while controls are visible; drawFocus() invalidates
            // it on each change.
            outline = new View(activity) {
                private final Paint paint = new Paint();
                @Override protected void onDraw(Canvas canvas) {
                    if (controls && selected == index) {
                        paint.setColor(0xFFA61F32); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3));
                        float inset = dp(2);
                        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
                    }
                }
            };
            addView(outline);
            // Speaker glyph drawn on a 24-unit grid scaled to the view width, which is 22 dp.
            audioIndicator = new View(activity) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Path speaker = new Path();
                private final RectF wave = new RectF();
                @Override protected void onDraw(Canvas canvas) {
                    float s = getWidth() / 24f;
                    paint.setColor(0xFFA5A5A5);
                    paint.setStyle(Paint.Style.FILL);
                    speaker.reset();
                    speaker.moveTo(3 * s, 9 * s); speaker.lineTo(7 * s, 9 * s);
                    speaker.lineTo(12 * s, 5 * s); speaker.lineTo(12 * s, 19 * s);
                    speaker.lineTo(7 * s, 15 * s); speaker.lineTo(3 * s, 15 * s);
                    speaker.close();
                    canvas.drawPath(speaker, paint);
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f * s);
                    wave.set(10 * s, 7 * s, 20 * s, 17 * s);
                    canvas.drawArc(wave, -55, 110, false, paint);
                }
            };
            audioIndicator.setContentDescription(
                    UiLanguage.text(activity, "Audio activo"));
            audioIndicator.setFocusable(false); audioIndicator.setClickable(false);
            audioIndicator.setVisibility(GONE); addView(audioIndicator);
            setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) choose(this); });
            setOnClickListener(v -> { requestFocus(); activateSelected(); });
            setOnLongClickListener(v -> { requestFocus(); cancelConfirm(); expandSelected(); return true; });
        }

        /**
         * Does nothing when the type is unchanged, so the player is not rebound. The new view is
         * shown before binding and the old one hidden after.
         */
        void useTexture(boolean wanted) {
            if (usingTexture == wanted) return;
            usingTexture = wanted;
            if (wanted) {
                texture.setVisibility(VISIBLE);
                if (player != null) player.setVideoTextureView(texture);
                surface.setVisibility(GONE);
            } else {
                surface.setVisibility(VISIBLE);
                if (player != null) player.setVideoSurfaceView(surface);
                texture.setVisibility(GONE);
            }
        }

        /**
         * Starts a new window from the current counts and clears the streak of poor windows.
         */
        void resetFrameHealth() {
            healthAt = SystemClock.elapsedRealtime();
            healthFrames = frames;
            healthDrops = droppedFrames;
            unhealthyWindows = 0;
        }

        /**
         * Flags loss only after two consecutive windows of at least 8 s each with more than 80
         * drops and drops above a quarter of all frames. Example: 400 rendered and 150 dropped
         * gives 150 > 80 and 600 > 550, so the window is poor. Reduced tiles, tiles not playing
         * and tiles before their first frame are never flagged and keep their window reset.
         */
        boolean hasSustainedFrameLoss(long now) {
            if (!firstFrame || reduced || player == null || !player.isPlaying()) {
                resetFrameHealth();
                return false;
            }
            if (now - healthAt < 8_000) return false;
            long newFrames = Math.max(0, frames - healthFrames);
            int newDrops = Math.max(0, droppedFrames - healthDrops);
            healthAt = now;
            healthFrames = frames;
            healthDrops = droppedFrames;
            // Require two consecutive poor windows so a single decoder hiccup does not
            // trigger a reconnect.
            boolean poor = newDrops > 80 && newDrops * 4L > newFrames + newDrops;
            unhealthyWindows = poor ? unhealthyWindows + 1 : 0;
            return unhealthyWindows >= 2;
        }

        /**
         * Fills the width when that height fits, otherwise fills the height. Example with a 16:9
         * ratio: 960x1080 gives 960x540, and 1920x800 gives round(800*1.78)=1422x800.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            // Letterbox the video surface to the stream's aspect ratio inside the cell.
            int surfaceHeight = height;
            int surfaceWidth = Math.round(surfaceHeight * ratio);
            if (Math.round(width / ratio) <= height) {
                surfaceWidth = width;
                surfaceHeight = Math.round(surfaceWidth / ratio);
            }
            surface.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.EXACTLY));
            texture.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.EXACTLY));
            // Leave room for the clock in the cell that holds the top-right corner.
            title.setPadding(dp(12), dp(6), dp(
                    (expanded >= 0 ? index == expanded : index == 1) ? 110 : 12), dp(6));
            title.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(70), MeasureSpec.AT_MOST));
            // The message and outline take the cell's own specs, so both cover the whole tile.
            message.measure(widthSpec, heightSpec);
            outline.measure(widthSpec, heightSpec);
            audioIndicator.measure(MeasureSpec.makeMeasureSpec(dp(22), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(22), MeasureSpec.EXACTLY));
        }

        /**
         * The video views are centered on the sizes measured above, and the indicator sits in a 22
         * dp square 10 dp from the bottom-left corner.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, height = bottom - top;
            int surfaceWidth = surface.getMeasuredWidth(), surfaceHeight = surface.getMeasuredHeight();
            surface.layout((width - surfaceWidth) / 2, (height - surfaceHeight) / 2,
                    (width + surfaceWidth) / 2, (height + surfaceHeight) / 2);
            texture.layout((width - surfaceWidth) / 2, (height - surfaceHeight) / 2,
                    (width + surfaceWidth) / 2, (height + surfaceHeight) / 2);
            title.layout(0, 0, width, title.getMeasuredHeight());
            message.layout(0, 0, width, height); outline.layout(0, 0, width, height);
            audioIndicator.layout(dp(10), height - dp(32), dp(32), height - dp(10));
        }
    }

    /**
     * Event list dialog for one tile. run() is its 30 s refresh, which keeps the statuses current
     * as time passes.
     */
    private final class EventPicker implements Runnable {
        final Cell cell;
        AlertDialog dialog;
        ListView list;
        final EventAdapter adapter;
        final TextView empty;
        final TextView[] filters = new TextView[3];
        final LinearLayout header;

        /**
         * The adapter is filled before updateHeader(), so the empty text shows correctly when the
         * dialog first opens.
         */
        EventPicker(Cell cell) {
            this.cell = cell;
            adapter = new EventAdapter(cell);
            adapter.refresh();
            header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(dp(20), dp(16), dp(20), dp(10));
            TextView heading = new TextView(activity);
            heading.setText(tr("Selecciona un evento"));
            heading.setTextColor(Color.WHITE);
            heading.setTextSize(20);
            heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(0, 0, 0, dp(12));
            header.addView(heading);

            LinearLayout tabs = new LinearLayout(activity);
            header.addView(tabs, new LinearLayout.LayoutParams(-1, dp(44)));
            // Filter tabs: all events, live events and events that are not live.
            String[] labels = {"Todos", "Activos", "No activos"};
            String[] ids = {"multiview-filter-all", "multiview-filter-live", "multiview-filter-inactive"};
            for (int i = 0; i < filters.length; i++) {
                int filter = i;
                TextView tab = new TextView(activity);
                filters[i] = tab;
                tab.setTag(ids[i]);
                tab.setText(tr(labels[i]));
                tab.setTextSize(16);
                tab.setTextColor(Color.WHITE);
                tab.setGravity(Gravity.CENTER);
                tab.setSingleLine(true);
                tab.setFocusable(true);
                tab.setClickable(true);
                tab.setOnClickListener(v -> applyFilter(filter));
                // Left and right move between tabs, clamped to the first and last; down enters the
                // list, or goes to the close button when it is empty.
                tab.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                            && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                    // Consume both key edges; only ACTION_DOWN moves focus.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) focusList(0);
                        else filters[Math.max(0, Math.min(filters.length - 1,
                                filter + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)))].requestFocus();
                    }
                    return true;
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
                if (i > 0) params.leftMargin = dp(8);
                tabs.addView(tab, params);
            }

            empty = new TextView(activity);
            empty.setText(tr("No hay eventos en este filtro."));
            empty.setTextColor(0xFFB9C9E3);
            empty.setTextSize(16);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(16), 0, dp(8));
            header.addView(empty);
            updateHeader();
        }

        /**
         * AlertDialog builds its list and buttons only when shown, so the dialog is shown before
         * getListView() and getButton() are read. Those views are then moved into a custom
         * container.
         */
        void show() {
            dialog = new AlertDialog.Builder(UiLanguage.localizedContext(activity),
                    android.R.style.Theme_Material_Dialog_Alert)
                    .setCustomTitle(header)
                    .setAdapter(adapter, (d, which) -> {
                        // Records the choice on the tile and reports a select event; the tile's
                        // stream is not changed here.
                        JSONObject choice = adapter.getItem(which);
                        if (choice == null) return;
                        cell.key = choice.optString("key");
                        cell.label = choice.optString("title");
                        cell.title.setText(cell.label);
                        try { host.event(new JSONObject().put("session", session)
                                .put("type", "select").put("index", cell.index).put("key", cell.key)); } catch (Exception ignored) { }
                        d.dismiss();
                    })
                    .setNegativeButton(tr("CERRAR"), (d, which) -> d.dismiss()).create();
            picker = dialog; activeEventPicker = this;
            // Stops the refresh and clears the shared fields only if they still point at this
            // dialog.
            dialog.setOnDismissListener(d -> { handler.removeCallbacks(this); if (picker == dialog) picker = null;
                if (activeEventPicker == this) activeEventPicker = null;
                if (!disposed) { cell.requestFocus(); reveal(); } });
            SecureWindow.show(dialog);
            int dialogHeight = Math.min(dp(520),
                    getResources().getDisplayMetrics().heightPixels - dp(36));
            list = dialog.getListView();
            list.setPadding(dp(16), dp(4), dp(16), dp(4));
            list.setClipToPadding(false);
            list.setDivider(new ColorDrawable(0));
            list.setDividerHeight(dp(6));
            list.setSelector(new ColorDrawable(0));
            list.setOnKeyListener((v, keyCode, event) -> {
                // Up from the first row moves to the active filter tab.
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP || list.getSelectedItemPosition() > 0) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) filters[eventFilter].requestFocus();
                return true;
            });

            Button close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (close instanceof TextView) {
                TextView label = (TextView) close;
                label.setTextColor(Color.WHITE);
                label.setTextSize(15);
            }
            StateListDrawable buttonBackground = new StateListDrawable();
            buttonBackground.addState(new int[]{android.R.attr.state_focused},
                    shape(0xFF174680, Color.WHITE, 2, 8));
            buttonBackground.addState(new int[]{android.R.attr.state_pressed},
                    shape(0xFF174680, Color.WHITE, 2, 8));
            buttonBackground.addState(new int[]{}, shape(0xFF102039, 0xFF375476, 1, 8));
            close.setBackground(buttonBackground);

            // A View can have only one parent, so each part is detached from the dialog's own
            // layout before it is added to the new container.
            for (View part : new View[]{header, list, close}) {
                if (part.getParent() instanceof ViewGroup) ((ViewGroup) part.getParent()).removeView(part);
            }
            LinearLayout surface = new LinearLayout(activity);
            surface.setOrientation(LinearLayout.VERTICAL);
            surface.setPadding(dp(8), dp(6), dp(8), dp(10));
            surface.setBackground(shape(0xFF071225, 0xFF315071, 1, 16));
            surface.addView(header, new LinearLayout.LayoutParams(-1, -2));
            list.setMinimumHeight(0);
            // Zero height with weight 1 gives the list whatever height is left between header and
            // footer.
            surface.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout footer = new LinearLayout(activity);
            footer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            footer.setPadding(dp(16), dp(4), dp(16), 0);
            close.setMinimumHeight(0);
            close.setMinimumWidth(0);
            close.setPadding(dp(22), 0, dp(22), 0);
            footer.addView(close, new LinearLayout.LayoutParams(dp(132), dp(44)));
            surface.addView(footer, new LinearLayout.LayoutParams(-1, dp(52)));

            if (dialog.getWindow() != null) {
                dialog.getWindow().setContentView(surface);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int dialogWidth = Math.min(dp(720),
                        getResources().getDisplayMetrics().widthPixels - dp(32));
                dialog.getWindow().setLayout(dialogWidth, dialogHeight);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setDimAmount(0.65f);
            }
            // Up from the close button moves to the last row, or to the active tab when the list
            // is empty.
            close.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (adapter.getCount() > 0) focusList(adapter.getCount() - 1);
                    else filters[eventFilter].requestFocus();
                }
                return true;
            });
            // Starts on the row of the tile's current event, or on the first row.
            if (adapter.getCount() > 0) focusList(Math.max(0, adapter.positionOf(cell.key)));
            else filters[eventFilter].requestFocus();
            // Re-evaluate event statuses every 30 seconds while the picker is open.
            handler.postDelayed(this, 30_000);
            emit("choices", null);
        }

        /**
         * eventFilter lives on the outer view, so the chosen tab persists for later pickers.
         */
        void applyFilter(int filter) {
            eventFilter = filter;
            adapter.refresh(); updateHeader();
            filters[filter].requestFocus();
            if (list != null && adapter.getCount() > 0)
                list.setSelection(Math.max(0, adapter.positionOf(cell.key)));
        }

        /**
         * An empty list sends focus to the close button; otherwise the position is clamped to the
         * last row.
         */
        void focusList(int position) {
            if (adapter.getCount() == 0) {
                Button close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (close != null) close.requestFocus();
                return;
            }
            list.requestFocus();
            list.setSelection(Math.min(position, adapter.getCount() - 1));
        }

        /**
         * Rebuilds each tab background so the active tab keeps its fill and stroke in every focus
         * state.
         */
        void updateHeader() {
            for (int i = 0; i < filters.length; i++) {
                TextView tab = filters[i];
                boolean active = i == eventFilter;
                tab.setSelected(active);
                tab.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
                int fill = active ? 0xFF174680 : 0xFF102039;
                int stroke = active ? 0xFF4AB7FF : 0xFF375476;
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_focused}, shape(fill, Color.WHITE, 2, 9));
                background.addState(new int[]{android.R.attr.state_pressed}, shape(fill, Color.WHITE, 2, 9));
                background.addState(new int[]{}, shape(fill, stroke, 1, 9));
                tab.setBackground(background);
            }
            empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Non-forced refresh: rows change only when the filtered set or a status changed, for
         * example when an event's time moves it from upcoming to live. It reposts only while this
         * dialog is still the open picker.
         */
        @Override public void run() {
            if (disposed || picker != dialog || !dialog.isShowing()) return;
            int selected = list.getSelectedItemPosition();
            JSONObject choice = adapter.getItem(selected);
            refreshRows(false, selected, choice == null ? "" : choice.optString("key"),
                    list.hasFocus());
            emit("choices", null);
            if (!disposed && picker == dialog) handler.postDelayed(this, 30_000);
        }

        /**
         * Returns early when nothing changed, and moves focus only if the list had it, restoring
         * by key first and otherwise by the old position.
         */
        void refreshRows(boolean force, int selected, String logicalKey, boolean listFocused) {
            if (!adapter.refresh(force)) return;
            updateHeader();
            if (!listFocused) return;
            if (adapter.getCount() == 0) {
                filters[eventFilter].requestFocus();
                return;
            }
            int preserved = adapter.positionOf(logicalKey);
            focusList(preserved >= 0 ? preserved : Math.max(0, selected));
        }
    }

    /**
     * positions maps each row to its index in choices, and statuses holds each row's status as
     * resolved at the last refresh.
     */
    private final class EventAdapter extends BaseAdapter {
        final Cell cell;
        final ArrayList<Integer> positions = new ArrayList<>();
        final ArrayList<String> statuses = new ArrayList<>();

        EventAdapter(Cell cell) { this.cell = cell; }

        boolean refresh() {
            return refresh(false);
        }

        /**
         * Entries that are not JSON objects are skipped. The return value is false when nothing
         * changed and force is off, so callers can skip redrawing and refocusing.
         */
        boolean refresh(boolean force) {
            long now = System.currentTimeMillis();
            ArrayList<Integer> nextPositions = new ArrayList<>();
            ArrayList<String> nextStatuses = new ArrayList<>();
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                if (choice == null) continue;
                String status = MultiviewEventStatus.resolve(
                        choice.optString("status"), choice.optString("statusSource"),
                        choice.optLong("startAt"), choice.optLong("endAt"), now);
                if (!MultiviewEventStatus.matches(eventFilter, status)) continue;
                nextPositions.add(i);
                nextStatuses.add(status);
            }
            if (!force && positions.equals(nextPositions) && statuses.equals(nextStatuses)) return false;
            positions.clear(); positions.addAll(nextPositions);
            statuses.clear(); statuses.addAll(nextStatuses);
            notifyDataSetChanged();
            return true;
        }

        /**
         * An empty or null key finds nothing; otherwise the first row whose key matches is
         * returned by a linear scan.
         */
        int positionOf(String logicalKey) {
            if (logicalKey == null || logicalKey.isEmpty()) return AdapterView.INVALID_POSITION;
            for (int position = 0; position < getCount(); position++)
                if (logicalKey.equals(getItem(position).optString("key"))) return position;
            return AdapterView.INVALID_POSITION;
        }

        @Override public int getCount() { return positions.size(); }
        @Override public JSONObject getItem(int position) {
            if (position < 0 || position >= getCount()) return null;
            return choices.optJSONObject(positions.get(position));
        }
        /**
         * The id is the index in choices, and since updateChoices() can replace that array the ids
         * are declared unstable.
         */
        @Override public long getItemId(int position) { return positions.get(position); }
        @Override public boolean hasStableIds() { return false; }

        /**
         * Reuses EventRow views. The check mark shows when the row's key matches the tile's
         * current key, and live events get a dot prefix and their own colors.
         */
        @Override public View getView(int position, View convert, ViewGroup parent) {
            EventRow row = convert instanceof EventRow ? (EventRow) convert : new EventRow();
            JSONObject choice = getItem(position);
            String status = statuses.get(position);
            String labelText = choice.optString("title");
            String rowKey = choice.optString("key");
            row.setTag(rowKey);
            row.setContentDescription(labelText + ", " + eventStatusLabel(status));
            row.title.setText(labelText);
            String prefix = "live".equals(status) ? "● " : "";
            row.status.setText(prefix + eventStatusLabel(status));
            row.check.setVisibility(!rowKey.isEmpty() && rowKey.equals(cell.key)
                    ? View.VISIBLE : View.GONE);

            boolean live = "live".equals(status);
            int fill = live ? 0xFF34121D : 0xFF102745;
            int stroke = live ? 0xFFE7445C : 0xFF3984E9;
            row.status.setTextColor(live ? 0xFFFF8B9B : 0xFF9ACBFF);
            StateListDrawable rowBackground = new StateListDrawable();
            rowBackground.addState(new int[]{android.R.attr.state_selected},
                    shape(fill, Color.WHITE, 3, 10));
            rowBackground.addState(new int[]{android.R.attr.state_focused},
                    shape(fill, Color.WHITE, 3, 10));
            rowBackground.addState(new int[]{android.R.attr.state_pressed},
                    shape(fill, Color.WHITE, 3, 10));
            rowBackground.addState(new int[]{}, shape(fill, stroke, 1, 10));
            row.setBackground(rowBackground);
            return row;
        }
    }

    /**
     * Row view: a two-line title and status column that takes the remaining width, followed by the
     * check mark.
     */
    private final class EventRow extends LinearLayout {
        final TextView title, status, check;
        EventRow() {
            super(activity);
            setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(14), dp(9), dp(14), dp(9)); setMinimumHeight(dp(66));
            setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            LinearLayout text = new LinearLayout(activity); text.setOrientation(VERTICAL);
            addView(text, new LayoutParams(0, -2, 1));
            title = new TextView(activity); title.setTextColor(Color.WHITE); title.setTextSize(17);
            title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2);
            text.addView(title); status = new TextView(activity); status.setTextSize(13);
            status.setPadding(0, dp(2), 0, 0); text.addView(status);
            check = new TextView(activity); check.setText("✓"); check.setTextColor(Color.WHITE);
            check.setTextSize(22); check.setPadding(dp(12), 0, 0, 0); addView(check);
        }
    }

}

/*
 * Builds a full-screen ExoPlayer layer on the activity root from the page's play options, for an
 * on-demand or a live item, and reports playback to the page as JSON events through Host. Live
 * playback adds the ticker, a channel list overlay and last-channel switching; on-demand playback
 * adds a scrubber and may first fetch a playback timeline on a worker thread. A sample task
 * repeating each second feeds position and buffering into the recovery helpers, whose verdicts can
 * reload the item or end playback. dispose() runs its teardown at most once, and close() and
 * fail() send their event only when it did.
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native player over the page, for an on-demand item or a live channel, built from the
 * options of BlackEyeNative.play. Its events go to the page through the Host.
 */
final class NativePlayer {
    interface Host {
        void event(JSONObject event);
        void closed(NativePlayer player);
    }

    private final Activity activity;
    private final FrameLayout root;
    private final Host host;
    /**
     * Fixed at construction; it picks the recovery helper, the load-error policy, the live offsets
     * and which keys apply.
     */
    private final boolean live;
    /**
     * Index the last-channel key asks the page for; a negative value means no earlier channel and
     * gives a toast.
     */
    private final int previousChannel;
    /**
     * Null unless live with a non-empty list; null leaves out the channel toggle and the
     * center-key channel list.
     */
    private final JSONArray channels;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final PlayerView view;
    final ExoPlayer player;
    private final NativeMediaTracks tracks;
    private final NativeAudioMenu menu;
    private final VodRecovery vodRecovery = new VodRecovery();
    private final LiveRecovery liveRecovery = new LiveRecovery();
    private final NativeVodScrubber scrubber;
    private LiveChannelList channelList;
    /**
     * The item last built by start(); live retries replay it with no position given, on-demand
     * retries from the current position.
     */
    private MediaItem item;
    /**
     * Set by dispose(); the prepare worker's callback checks it so a closed player is never
     * started again.
     */
    private boolean closed;

    /** Samples the recovery of the item in play about once a second while the player shows. */
    private final Runnable sample = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            boolean buffering = player.getPlaybackState() == Player.STATE_BUFFERING;
            if (live) {
                // RETRY reloads the same item; EXHAUSTED shows an error message but keeps the live
                // layer and this sampling loop running.
                int verdict = liveRecovery.sample(now, player.getCurrentPosition(), buffering, player.getPlayWhenReady());
                if (verdict == LiveRecovery.RETRY) {
                    player.setMediaItem(item);
                    player.prepare();
                } else if (verdict == LiveRecovery.EXHAUSTED) {
                    String text = activity.getString(R.string.live_signal_unavailable);
                    view.setCustomErrorMessage(text);
                    send("error", "message", text);
                }
            } else {
                int verdict = vodRecovery.sample(now, player.getCurrentPosition(), buffering, player.getPlayWhenReady());
                if (verdict == VodRecovery.RETRY) {
                    // On-demand retries resume at the current position; exhaustion ends the layer
                    // through fail(), and the return skips the repost.
                    player.setMediaItem(item, player.getCurrentPosition());
                    player.prepare();
                } else if (verdict == VodRecovery.EXHAUSTED) {
                    fail("Playback stalled");
                    return;
                }
            }
            // Reposting itself keeps the one-second cadence until dispose removes every callback
            // on the handler.
            handler.postDelayed(this, 1_000);
        }
    };

    NativePlayer(Activity activity, FrameLayout root, JSONObject options, int previousChannel,
                 LiveEventTicker ticker, Host host) {
        this.activity = activity;
        this.root = root;
        this.host = host;
        this.previousChannel = previousChannel;
        live = options.optBoolean("live");
        JSONArray list = options.optJSONArray("channels");
        channels = live && list != null && list.length() > 0 ? list : null;
        // Inflated without attaching; it joins root only after the overlay, controls and listeners
        // are in place.
        view = (PlayerView) activity.getLayoutInflater().inflate(R.layout.native_texture_player, root, false);
        FrameLayout overlay = view.getOverlayFrameLayout();
        TextView heading = new TextView(activity);
        heading.setText(PlayerHeading.format(options.optString("title"), options.optLong("startsAt"),
                options.optLong("endsAt"), TimeZone.getDefault()));
        heading.setTextColor(Color.WHITE);
        heading.setTextSize(18);
        heading.setShadowLayer(3f, 0f, 1f, Color.BLACK);
        heading.setPadding(dp(24), dp(16), dp(24), 0);
        overlay.addView(heading, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        PlayerClock clock = new PlayerClock(activity);
        clock.setPadding(dp(24), dp(16), dp(24), 0);
        overlay.addView(clock, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        if (live) {
            // The shared ticker view is detached from any earlier parent, such as a previous
            // player's overlay, because a view can have only one parent.
            if (ticker.getParent() != null) ((ViewGroup) ticker.getParent()).removeView(ticker);
            overlay.addView(ticker, new FrameLayout.LayoutParams(-1, dp(30), Gravity.BOTTOM));
        }

        // Live and on-demand items get different load-error policies.
        player = new ExoPlayer.Builder(activity).setMediaSourceFactory(
                new DefaultMediaSourceFactory(NativeMediaHttp.factory("BlackEye/3.2.2", 8_000, 30_000))
                        .setLoadErrorHandlingPolicy(live ? new LiveLoadErrorPolicy() : new VodLoadErrorPolicy()))
                .build();
        view.setPlayer(player);
        // A tracks option wins; without it, the single subtitleUrl and subtitleName fields
        // describe the subtitle.
        tracks = options.has("tracks") ? NativeMediaTracks.parse(String.valueOf(options.opt("tracks")))
                : NativeMediaTracks.legacy(options.optString("subtitleUrl", null), options.optString("subtitleName", null));
        player.addListener(new NativeSubtitleSelection(player, tracks));
        player.addListener(new Player.Listener() {
            // Both recovery helpers hear every frame and jump, though only the one for this mode
            // is sampled.
            @Override public void onRenderedFirstFrame() {
                vodRecovery.frameRendered();
                liveRecovery.frameRendered();
            }

            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition, int reason) {
                vodRecovery.discontinuity();
                liveRecovery.discontinuity();
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) send("ended");
            }

            @Override public void onPlayerError(PlaybackException error) {
                // Errors go to the page without disposing the layer.
                send("error", "message", error.getMessage());
            }
        });

        menu = new NativeAudioMenu(activity, player, tracks,
                (key, seconds) -> send("audioSource", "key", key, "position", seconds));
        view.findViewById(androidx.media3.ui.R.id.exo_settings).setOnClickListener(v -> menu.showSettings());
        LinearLayout controls = view.findViewById(androidx.media3.ui.R.id.exo_basic_controls);
        View episodes = activity.getLayoutInflater().inflate(R.layout.native_episode_button, controls, false);
        View previous = episodes.findViewById(R.id.native_previous_episode);
        View next = episodes.findViewById(R.id.native_next_episode);
        previous.setVisibility(options.optBoolean("hasPrevious") ? View.VISIBLE : View.GONE);
        // Kept so the scrubber callback can restore the next button to its starting visibility
        // after a seek.
        int nextVisibility = options.optBoolean("hasNext") ? View.VISIBLE : View.GONE;
        next.setVisibility(nextVisibility);
        previous.setOnClickListener(v -> send("previous"));
        next.setOnClickListener(v -> send("next"));
        // Added at index 0 so the episode buttons lead the stock controls; a channel toggle added
        // after them at index 0 comes first.
        controls.addView(episodes, 0);
        if (channels != null) {
            View toggle = activity.getLayoutInflater().inflate(R.layout.native_channel_toggle_button, controls, false);
            toggle.setOnClickListener(v -> showChannels());
            controls.addView(toggle, 0);
        }
        // Only on-demand items get a scrubber; after a seek it restores the next button and
        // reshows the controller.
        scrubber = live ? null : new NativeVodScrubber(player, view, seeked -> {
            next.setVisibility(nextVisibility);
            view.showController();
        }, next);

        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        view.requestFocus();
        String url = options.optString("url");
        // Three ways to start: live resolves its source through the provider selection with an
        // unset position; an on-demand link needing preparation is fetched first; anything else
        // starts at the position option in seconds, e.g. 90.5 gives 90500 ms.
        if (live) {
            ProviderLiveSource.Selection selection = ProviderLiveSource.select(url, options.optBoolean("trusted"),
                    false, options.optBoolean("hls"));
            start(selection.source, selection.hls, C.TIME_UNSET, null);
        } else if (PlaybackTimeline.needsPreparation(url, options.optBoolean("locallyVerified"), options.optBoolean("prepared"))) {
            prepare(url, options.optBoolean("hls"));
        } else {
            start(url, hls(url, options.optBoolean("hls")), (long) (options.optDouble("position", 0) * 1000), null);
        }
        // The first sample runs a second after the start.
        handler.postDelayed(sample, 1_000);
    }

    /**
     * The URL is lowercased first, e.g. a link containing .M3U8 counts as HLS without the flag.
     */
    private static boolean hls(String url, boolean flagged) {
        return flagged || url.toLowerCase(Locale.US).contains(".m3u8");
    }

    /**
     * Converts dp to pixels by display density, e.g. 24 at density 2.0 gives 48.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private void start(String source, boolean hls, long positionMs, PlaybackTimeline timeline) {
        // Subtitles come from the tracks, given the timeline, which is null unless prepare()
        // produced one.
        MediaItem.Builder builder = new MediaItem.Builder().setUri(source)
                .setSubtitleConfigurations(tracks.subtitles(timeline));
        if (hls) builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Live items take target, minimum and maximum offsets from the shared playback policy.
        if (live) builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(LivePlaybackPolicy.TARGET_OFFSET_MS)
                .setMinOffsetMs(LivePlaybackPolicy.MINIMUM_MS)
                .setMaxOffsetMs(LivePlaybackPolicy.MAXIMUM_MS).build());
        item = builder.build();
        // Recovery restarts from scratch for each new item, so stalls on an earlier item do not
        // count against it.
        vodRecovery.reset();
        liveRecovery.reset();
        player.setMediaItem(item, positionMs);
        player.prepare();
        player.play();
    }

    /** A compat link is asked for its playback timeline off the main thread, then played from it. */
    private void prepare(String url, boolean flaggedHls) {
        // The fetch runs on a plain thread and posts its result back, since network I/O is not
        // allowed on the main thread.
        new Thread(() -> {
            PlaybackTimeline timeline = null;
            String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(15_000);
                for (Map.Entry<String, String> header : NativeMediaHttp.headers(url).entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
                // Any status but 200 is a failure, and its message reaches the page through
                // fail().
                if (connection.getResponseCode() != 200) throw new IllegalStateException("HTTP " + connection.getResponseCode());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = input.read(buffer)) != -1; ) body.write(buffer, 0, n);
                }
                // The body is read in full and decoded as UTF-8 before parsing.
                timeline = PlaybackTimeline.parse(url, body.toString("UTF-8"));
            } catch (Exception failure) {
                // String.valueOf turns a null message into the text null, so fail() always gets a
                // string.
                error = String.valueOf(failure.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
            PlaybackTimeline prepared = timeline;
            String message = error;
            handler.post(() -> {
                // A player closed while the fetch ran ignores the result; otherwise it fails, or
                // starts at the timeline's seek in seconds turned to milliseconds.
                if (closed) return;
                if (prepared == null) fail(message);
                else start(prepared.source, hls(prepared.source, flaggedHls), (long) (prepared.seek * 1000), prepared);
            });
        }).start();
    }

    /**
     * Pairs are key then value, e.g. send("error", "message", "x") gives
     * {"type":"error","message":"x"}; an odd count or a rejected value drops the whole event
     * silently.
     */
    private void send(String type, Object... pairs) {
        try {
            JSONObject event = new JSONObject().put("type", type);
            for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
            host.event(event);
        } catch (Exception ignored) { }
    }

    /** Keys go here first while the player shows; true when one was used. */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // While the channel list is open it takes vertical moves, paging and confirm, both down
        // and up, before anything else.
        if (channelList != null) {
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (down) channelList.move(code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN
                    || code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                // Page and channel keys both move a page, down keys forward, e.g. CHANNEL_DOWN
                // moves one page down.
                if (down) channelList.movePage(code == KeyEvent.KEYCODE_PAGE_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                channelList.confirmKey(event);
                return true;
            }
        }
        if (scrubber != null && scrubber.handle(event, false)) return true;
        if (code == KeyEvent.KEYCODE_MENU) {
            // Only the first down of a press opens settings; repeats and the up are consumed
            // without effect.
            if (down && event.getRepeatCount() == 0) menu.showSettings();
            return true;
        }
        if (live && code == KeyEvent.KEYCODE_LAST_CHANNEL) {
            if (down && event.getRepeatCount() == 0) {
                // The page is asked for previousChannel, which was fixed when this player was
                // built.
                if (previousChannel < 0) Toast.makeText(activity, R.string.live_channel_no_previous, Toast.LENGTH_SHORT).show();
                else send("channel", "index", previousChannel);
            }
            return true;
        }
        // Center opens the list only while the controller is not fully visible, so with the
        // controls showing, center still reaches them.
        if (channels != null && channelList == null && code == KeyEvent.KEYCODE_DPAD_CENTER && !view.isControllerFullyVisible()) {
            if (down) showChannels();
            return true;
        }
        return false;
    }

    private void showChannels() {
        if (channelList != null) return;
        channelList = new LiveChannelList(activity, channels, new LiveChannelList.Listener() {
            @Override public void onChannelSelected(int index) {
                send("channel", "index", index);
                // The selection is marked playing at once, before the page switches channel.
                channelList.markPlaying(index);
            }

            @Override public void onChannelFocused(int index, String id, String visibleIndicesJson) {
                // Malformed visible-index JSON drops just this focus event.
                try { send("channelFocus", "index", index, "id", id, "visible", new JSONArray(visibleIndicesJson)); }
                catch (Exception ignored) { }
            }

            @Override public void onFavoriteRequested(int index, String id) {
                send("favorite", "index", index, "id", id);
            }
        });
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        view.hideController();
        view.getOverlayFrameLayout().addView(channelList, new FrameLayout.LayoutParams(
                channelList.preferredWidth(metrics.widthPixels, metrics.heightPixels), -1, Gravity.START));
        channelList.focusCurrentChannel();
    }

    private void hideChannels() {
        // Focus returns to the player view so keys reach the controls again.
        view.getOverlayFrameLayout().removeView(channelList);
        channelList.dispose();
        channelList = null;
        view.requestFocus();
    }

    void favoriteResult(String id, boolean success, boolean favorite) {
        if (channelList != null) channelList.favoriteResult(id, success, favorite);
    }

    /** The channel list goes first, then the player itself. */
    void back() {
        // With the list open, it is removed only when its own back returns false.
        if (channelList == null) close();
        else if (!channelList.back()) hideChannels();
    }

    void pause() { player.pause(); }

    /** Back and stopPlayback: the page hears "closed" with the position in seconds. */
    void close() {
        // The position is read before dispose releases the player, then sent in seconds, e.g.
        // 90500 ms as 90.5.
        long position = player.getCurrentPosition();
        if (dispose()) send("closed", "position", position / 1000.0);
    }

    private void fail(String message) {
        if (dispose()) send("error", "message", message);
    }

    /** Releases the player and removes the layer; false when that was done already. */
    boolean dispose() {
        if (closed) return false;
        closed = true;
        // Removing every callback stops the sample loop and any prepare result still queued.
        handler.removeCallbacksAndMessages(null);
        if (scrubber != null) scrubber.dispose();
        if (channelList != null) channelList.dispose();
        menu.close();
        player.release();
        root.removeView(view);
        // Host hears last, after the view is gone, so MainActivity can clear its field and refocus
        // the page.
        host.closed(this);
        return true;
    }
}

/*
 * Hosts the portal page in a WebView and lays native pieces over it: a startup cover, a text-input
 * overlay, a player, a multiview grid, cast, installers and a screensaver. The page drives them
 * through Bridge, and they answer through page(), which calls optional window functions named
 * __blackEye*. A key passes through the screensaver, then the open native layer, before the page
 * gets it; back closes text input, multiview, player and web history in that order.
 * nativeHoldsScreen() decides when the page counts as covered. Lifecycle callbacks pass pause,
 * resume and destroy on to each helper.
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: a WebView over the portal, with the native parts that the page reaches through
 * the BlackEyeNative interface.
 */
public final class MainActivity extends Activity {
    /**
     * Chosen at build time from the KIDS_APP flag; loadPortal loads this address at start, from
     * the cover's callback, after a renderer crash and after logout.
     */
    static final String PORTAL = BuildConfig.KIDS_APP ? "https://kids.portal.example/" : "https://portal.example/";
    /**
     * Main-thread handler behind both the screensaver and the key-repeat timers, through
     * Scheduler; onDestroy clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView web;
    private StartupCover cover;
    /**
     * Set by the first finished load and never set back to false here; until then arrow keys are
     * not turned into remote moves.
     */
    private boolean pageLoaded;
    private ArtworkCache artwork;
    private WebTextInputController textInput;
    private IdleScreensaver screensaver;
    private TvRemoteRepeat remote;
    private LiveEventTicker ticker;
    private NativePlayer player;
    private NativeMultiview multiview;
    private NativeCast cast;
    private SavedAccountVault vault;
    private AppUpdater updater;
    private KidsInstaller kids;
    private LiteInstaller lite;
    /**
     * Channel history that outlives each player: playingChannel is the last active live channel
     * and previousChannel the one before it, which NativePlayer offers for the last-channel key;
     * -1 means none yet.
     */
    private int playingChannel = -1, previousChannel = -1;
    /**
     * Shared by onPause and the three installers, so an install or update dialog can stop both
     * player and multiview without holding either.
     */
    private final Runnable pausePlayback = () -> {
        if (player != null) player.pause();
        if (multiview != null) multiview.pause();
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SecureWindow.protect(getWindow());
        // Runs before any view is built; setLanguage later saves a new choice and calls
        // recreate(), which reruns onCreate and so this line.
        UiLanguage.apply(this);
        root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // Added after the WebView so it draws on top until onPageFinished removes it; its callback
        // reloads the portal.
        cover = new StartupCover(this, this::loadPortal);
        root.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // The cache is told whether the device is low on RAM; it also answers intercepted requests
        // and is trimmed in onTrimMemory.
        artwork = new ArtworkCache(getCacheDir(), ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice());
        textInput = new WebTextInputController(this, root, web);
        // One Scheduler posts onto the activity handler for both timers, so onDestroy's
        // removeCallbacksAndMessages cancels them together.
        Scheduler scheduler = new Scheduler();
        screensaver = new IdleScreensaver(scheduler, new IdleScreensaver.Host() {
            @Override public boolean blocked() { return nativeHoldsScreen(); }
            // The ticker pauses while the screensaver runs; the token goes to the page, which
            // hands it back through screensaverFinished.
            @Override public void start(int token) {
                ticker.setRunning(false);
                page("__blackEyeScreensaverStart", String.valueOf(token));
            }

            @Override public void stop() {
                ticker.setRunning(true);
                page("__blackEyeScreensaverStop", "");
            }
        });
        remote = new TvRemoteRepeat(scheduler, new TvRemoteRepeat.Host() {
            // Held-key moves are dropped until the page has loaded and while a native layer holds
            // the screen, the same test dispatchKeyEvent uses.
            @Override public boolean ready() { return pageLoaded && !nativeHoldsScreen(); }
            // quote turns the direction into a JSON string literal, as page() expects its
            // arguments, e.g. up becomes "up" with quotes.
            @Override public void move(String direction) { page("__blackEyeRemoteMove", JSONObject.quote(direction)); }
        }, false);
        ticker = new LiveEventTicker(this);
        vault = new SavedAccountVault(this);
        updater = new AppUpdater(this, pausePlayback);
        kids = new KidsInstaller(this, pausePlayback);
        lite = new LiteInstaller(this, pausePlayback);
        cast = new NativeCast(this, new NativeCast.Host() {
            @Override public void reply(int generation, String requestId, JSONObject result) {
                // The arguments are joined as a JSON argument list, e.g. generation 3, request id
                // r1 and an empty result give 3,"r1",{}.
                page("__blackEyeCastReply", generation + "," + JSONObject.quote(requestId) + "," + result);
            }

            @Override public void status(int generation, JSONObject status) {
                page("__blackEyeCastStatus", generation + "," + status);
            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Exposes Bridge to page scripts as window.BlackEyeNative; WebView calls its methods on a
        // background thread, hence the runOnUiThread hops inside.
        web.addJavascriptInterface(new Bridge(), "BlackEyeNative");
        web.setWebViewClient(new WebViewClient() {
            // Runs after every finished load, not just the first; removeView on a cover already
            // removed does nothing.
            @Override public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                root.removeView(cover);
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs off the UI thread; a non-null response from the cache replaces the network
                // load, and null lets the WebView load it normally.
                return artwork.get(request.getUrl());
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps accepted URLs loading in this WebView; any other link is
                // cancelled with a toast and opened nowhere.
                if (MediaCredentialPolicy.trusted(request.getUrl().toString())) return false;
                toast(R.string.blocked_link);
                return true;
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the crash was handled so the app is not killed;
                // text input tied to the dead renderer is dropped before the reload.
                textInput.abandonRenderer();
                loadPortal();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> files, FileChooserParams params) {
                // Returning false declines the chooser and leaves the callback unused, so the page
                // never gets files.
                toast(R.string.file_chooser_unavailable);
                return false;
            }
        });
        // From API 33 back arrives through this dispatcher; older versions reach back() through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            ApiHelper.getOnBackInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        loadPortal();
    }

    private void loadPortal() { web.loadUrl(PORTAL); }

    private void toast(int text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /** Calls window.name?.(arguments) on the page; arguments are already JSON literals. */
    void page(String name, String arguments) {
        // The optional call lets a page without that function ignore the message, e.g. name
        // __blackEyeScreensaverStop with empty arguments runs
        // window.__blackEyeScreensaverStop?.().
        web.evaluateJavascript("window." + name + "?.(" + arguments + ")", null);
    }

    /** A text field, a native layer or an update dialog holds the screen instead of the page. */
    private boolean nativeHoldsScreen() {
        // Used by the screensaver's blocked check and by both arrow-key gates; any open player or
        // multiview counts, focused or not.
        return textInput.isActive() || player != null || multiview != null
                || updater.isBlocking() || kids.isBlocking() || lite.isBlocking();
    }

    /**
     * An earlier player is disposed, not closed, so the page gets no closed event for it before
     * the new one is built.
     */
    private void play(JSONObject options) {
        if (player != null) player.dispose();
        JSONArray channels = options.optJSONArray("channels");
        int active = -1;
        // Only live options are scanned; the last entry flagged active wins, and its index
        // defaults to its array position, e.g. an active second entry without index gives 1.
        for (int i = 0; options.optBoolean("live") && channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null && channel.optBoolean("active")) active = channel.optInt("index", i);
        }
        // History shifts only when the active channel changes, e.g. playing 4 then 7 sets previous
        // to 4, and playing 7 again leaves it at 4.
        if (active >= 0 && active != playingChannel) {
            previousChannel = playingChannel;
            playingChannel = active;
        }
        player = new NativePlayer(this, root, options, previousChannel, ticker, new NativePlayer.Host() {
            @Override public void event(JSONObject event) { page("__blackEyePlayerEvent", event.toString()); }
            @Override public void closed(NativePlayer closed) {
                // The identity check keeps a late callback from an earlier player from clearing
                // the current one.
                if (player == closed) player = null;
                web.requestFocus();
            }
        });
        // A live player's constructor has just moved the ticker into its overlay; visibility
        // follows whether the ticker has content.
        showTicker();
    }

    /** The ticker shows along the live player while it has something to show. */
    private void showTicker() { ticker.setVisibility(ticker.hasContent() ? View.VISIBLE : View.GONE); }

    private void openMultiview(String session, int size, JSONArray choices, boolean lowBandwidth) {
        // close() rather than dispose(), so the page hears the player's closed event with its
        // position before the grid opens.
        if (player != null) player.close();
        // Closing any open grid first keeps at most one multiview attached to root.
        closeMultiview();
        multiview = new NativeMultiview(this, session, size, choices, lowBandwidth, new NativeMultiview.Host() {
            @Override public void event(JSONObject value) { page("__blackEyeMultiviewEvent", value.toString()); }
            @Override public Map<String, String> headers(String userAgent) {
                // Grid streams send only the User-Agent header, with the value the multiview
                // passes in.
                return Collections.singletonMap("User-Agent", userAgent);
            }
        });
        root.addView(multiview, new FrameLayout.LayoutParams(-1, -1));
    }

    private void closeMultiview() {
        if (multiview == null) return;
        multiview.close();
        multiview = null;
        web.requestFocus();
    }

    /**
     * Order matters: the screensaver may swallow the key, then the open multiview or player gets
     * it, and only then do arrows become page moves; other keys go on to normal dispatch and the
     * WebView.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (screensaver.key(event.getKeyCode(), down)) return true;
        if (multiview != null && multiview.key(event)) return true;
        if (player != null && player.key(event)) return true;
        String direction = direction(event.getKeyCode());
        if (direction != null && pageLoaded && !nativeHoldsScreen()) {
            // Both down and up are consumed here, so the WebView never sees arrow keys while the
            // page holds the screen.
            if (down) remote.down(direction, event.getEventTime(), event.getRepeatCount());
            else remote.up(direction, event.getEventTime());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Maps D-pad codes to the direction names the page receives; null leaves any other key to
     * normal dispatch.
     */
    private static String direction(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            default: return null;
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch the screensaver consumes, when touch() returns true, never reaches the views.
        return screensaver.touch() || super.dispatchTouchEvent(event);
    }

    /**
     * Back path below API 33; the deprecation warning is silenced because newer versions use the
     * dispatcher registered in onCreate.
     */
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { back(); }

    /** Closes the innermost open layer; with nothing open, asks before leaving. */
    private void back() {
        if (textInput.back()) return;
        if (multiview != null) { multiview.back(); return; }
        if (player != null) { player.back(); return; }
        // Page history is used only once every native layer is closed, so the exit dialog appears
        // only at the first page of history.
        if (web.canGoBack()) { web.goBack(); return; }
        SecureWindow.show(new AlertDialog.Builder(this)
                .setTitle(R.string.exit_app_title)
                .setMessage(R.string.exit_app_question)
                .setPositiveButton(R.string.exit_app_accept, (dialog, which) -> finish())
                .setNegativeButton(R.string.exit_app_stay, (dialog, which) -> dialog.dismiss())
                .setNeutralButton(R.string.exit_app_logout, (dialog, which) -> logOut())
                .create());
    }

    /**
     * Cookies are cleared and flushed so the reloaded portal starts without them; if the cookie
     * store throws, a toast shows but the portal still reloads.
     */
    private void logOut() {
        try {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } catch (RuntimeException error) {
            toast(R.string.exit_app_logout_unavailable);
        }
        loadPortal();
    }

    @Override protected void onResume() {
        super.onResume();
        screensaver.resume();
        ticker.setRunning(true);
        // The player is not resumed here, so playback paused by onPause stays paused.
        if (multiview != null) multiview.resume();
        updater.resume();
        kids.resume();
        lite.resume();
    }

    @Override protected void onPause() {
        // The screensaver and key repeat are stopped before the base call, so their timers do not
        // fire in the background.
        screensaver.suspend();
        remote.stop();
        ticker.setRunning(false);
        pausePlayback.run();
        updater.pause();
        kids.pause();
        lite.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Drops pending screensaver and repeat timers before the helpers are torn down.
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.dispose();
        closeMultiview();
        cast.destroy();
        updater.destroy();
        kids.destroy();
        lite.destroy();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each installer returns true when the request code was its own; the chain stops at the
        // first match, and cast gets whatever none of the three claimed.
        if (!updater.activityResult(requestCode, resultCode) && !kids.activityResult(requestCode, resultCode)
                && !lite.activityResult(requestCode, resultCode)) cast.activityResult(requestCode, resultCode);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        artwork.trimMemory();
    }

    /**
     * One object serves both interfaces, so both helpers time against the same main-thread
     * handler.
     */
    private final class Scheduler implements IdleScreensaver.Scheduler, TvRemoteRepeat.Scheduler {
        @Override public void post(Runnable task, long delay) { handler.postDelayed(task, delay); }
        @Override public void cancel(Runnable task) { handler.removeCallbacks(task); }
    }

    /** The page's calls; each hops to the UI thread. */
    final class Bridge {
        @JavascriptInterface public void beginTextInput(String key, String elementId, String text, boolean secure,
                int maxLength, boolean rowInput, String rectJson) {
            runOnUiThread(() -> textInput.begin(key, elementId, text, secure, maxLength, rowInput, rectJson));
        }

        @JavascriptInterface public void cancelTextInput() { runOnUiThread(textInput::cancel); }

        @JavascriptInterface public void screensaverFinished(int token) {
            runOnUiThread(() -> screensaver.finished(token));
        }

        @JavascriptInterface public void play(String optionsJson) {
            runOnUiThread(() -> {
                // Malformed options are dropped, and the page gets no event back.
                try { MainActivity.this.play(new JSONObject(optionsJson)); } catch (JSONException ignored) { }
            });
        }

        @JavascriptInterface public void stopPlayback() {
            // close() rather than dispose(), so the page gets the closed event with the position.
            runOnUiThread(() -> { if (player != null) player.close(); });
        }

        @JavascriptInterface public void favoriteResult(String id, boolean success, boolean favorite) {
            runOnUiThread(() -> {
                if (player != null) player.favoriteResult(id, success, favorite);
                // The toast shows even when no player or channel list is open.
                toast(!success ? R.string.live_favorite_failed
                        : favorite ? R.string.live_favorite_added : R.string.live_favorite_removed);
            });
        }

        @JavascriptInterface public void openMultiview(String session, int size, String choicesJson, boolean lowBandwidth) {
            runOnUiThread(() -> {
                try { MainActivity.this.openMultiview(session, size, new JSONArray(choicesJson), lowBandwidth); }
                catch (JSONException ignored) { }
            });
        }

        @JavascriptInterface public void multiviewPlay(int index, String generation, String source, String label) {
            runOnUiThread(() -> { if (multiview != null) multiview.play(index, generation, source, label); });
        }

        @JavascriptInterface public void multiviewClear(int index) {
            runOnUiThread(() -> { if (multiview != null) multiview.clear(index); });
        }

        @JavascriptInterface public void multiviewError(int index, String message) {
            runOnUiThread(() -> { if (multiview != null) multiview.error(index, message); });
        }

        @JavascriptInterface public void multiviewChoices(String choicesJson) {
            runOnUiThread(() -> {
                try { if (multiview != null) multiview.updateChoices(new JSONArray(choicesJson)); }
                catch (JSONException ignored) { }
            });
        }

        @JavascriptInterface public void closeMultiview() { runOnUiThread(MainActivity.this::closeMultiview); }

        /**
         * Runs on the bridge thread without a hop, because the page needs the return value at
         * once.
         */
        @JavascriptInterface public boolean castSupported() { return NativeCast.supported(MainActivity.this); }

        @JavascriptInterface public void castRequest(int generation, String requestId, String command, String dataJson) {
            runOnUiThread(() -> {
                JSONObject data;
                // Bad data becomes an empty object, so the request still reaches cast and can be
                // answered.
                try { data = new JSONObject(dataJson); } catch (JSONException invalid) { data = new JSONObject(); }
                cast.request(generation, requestId, command, data);
            });
        }

        @JavascriptInterface public String savedAccounts() {
            // Runs on the bridge thread; any vault failure reads to the page as an empty list.
            try { return vault.list().toString(); } catch (Exception error) { return "[]"; }
        }

        @JavascriptInterface public String savedAccount(String username) {
            // Any failure, including a vault exception, returns an empty string to the page.
            try { return vault.find(username).toString(); } catch (Exception error) { return ""; }
        }

        @JavascriptInterface public boolean saveAccount(String username, String password) {
            // True only when the vault update finished without throwing.
            try { vault.update(username, password, false); return true; } catch (Exception error) { return false; }
        }

        @JavascriptInterface public boolean removeAccount(String username) {
            // Removal reuses update with an empty password and the remove flag set; false reports
            // any vault failure.
            try { vault.update(username, "", true); return true; } catch (Exception error) { return false; }
        }

        @JavascriptInterface public void clearSavedAccounts() { vault.clear(); }

        @JavascriptInterface public String language() { return UiLanguage.current(MainActivity.this); }

        @JavascriptInterface public void setLanguage(String language) {
            // Unsupported codes are ignored before the hop; a supported one is saved, then
            // recreate() rebuilds the activity so onCreate applies it.
            if (!UiLanguage.supported(language)) return;
            runOnUiThread(() -> {
                UiLanguage.save(MainActivity.this, language);
                recreate();
            });
        }

        @JavascriptInterface public void installKidsApp() { runOnUiThread(() -> kids.check(true)); }

        @JavascriptInterface public void installLiteApp() { runOnUiThread(() -> lite.check(true)); }

        @JavascriptInterface public void setTicker(String payloadJson) {
            runOnUiThread(() -> {
                // Visibility is refreshed right after the content changes, whether or not a player
                // is showing the ticker.
                ticker.setPayload(payloadJson);
                showTicker();
            });
        }
    }
}

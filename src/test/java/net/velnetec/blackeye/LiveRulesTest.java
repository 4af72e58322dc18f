/*
 * Checks live-TV parts without an activity. These are LiveChannelList's rows, filtering, selection
 * and long-press favourites, and ProviderLiveSource's choice between a compat link and a direct
 * media URL. They also include LiveRecovery's stall retries, LiveLoadErrorPolicy's reading of HTTP
 * statuses, and the text of LiveEventTicker, LiveEventTime and PlayerHeading. Views are measured
 * and laid out by hand so their texts can be read back.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
  /**
   * Collects TextViews depth first in child order, so indices follow the order in which the views
   * were added.
   */
  private static List<TextView> texts(View view, List<TextView> found) {
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  @Test public void channelListShowsLocalizedRowsAndHandsOnTheSelectedIndex() throws Exception {
    JSONArray channels = new JSONArray()
        .put(new org.json.JSONObject().put("index", 4).put("title", "Uno").put("category", "Deportes").put("active", true))
        .put(new org.json.JSONObject().put("index", 7).put("title", "Dos").put("category", "Noticias"));
    List<Integer> selected = new ArrayList<>();
    LiveChannelList list = new LiveChannelList(RuntimeEnvironment.getApplication(), channels, selected::add);
    // A fixed 600 by 900 layout makes the list lay out its children, so the header, filter and
    // footer texts can be read.
    list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 600, 900);
    List<TextView> shown = texts(list, new ArrayList<>());
    assertEquals("CANALES", shown.get(0).getText().toString());
    assertEquals("Categoría: Todas", shown.get(2).getText().toString());
    ListView rows = null;
    for (int i = 0; i < ((ViewGroup) list.getChildAt(0)).getChildCount(); i++)
      if (((ViewGroup) list.getChildAt(0)).getChildAt(i) instanceof ListView) rows = (ListView) ((ViewGroup) list.getChildAt(0)).getChildAt(i);
    // The row marked active gets a play-triangle prefix.
    assertEquals("\u25b6 Uno", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
    assertEquals("1 de 2 · OK para ver · mantén OK para favorito", shown.get(shown.size() - 1).getText().toString());
    // Moving down one row and confirming passes the channel's own "index" field, 7, not its row
    // position 1.
    list.move(1);
    list.confirm();
    assertEquals(List.of(7), selected);
  }

  static final String COMPAT = "https://portal.example/api/compat/" + "a".repeat(32) + "?live=1&quality=original";

  @Test public void originalLiveCompatLinksGoDirectOnlyWhenPlainAndTrusted() {
    // The compat link goes direct, with /api/compat/ swapped for /api/media/, only when the second
    // argument is true and the third false. An "&m=a" suffix still goes direct but is flagged HLS.
    // A fragment, a repeated live flag or the other listed parameters keep the compat URL.
    ProviderLiveSource.Selection direct = ProviderLiveSource.select(COMPAT, true, false, false);
    assertEquals(COMPAT.replace("/api/compat/", "/api/media/"), direct.source);
    assertTrue(direct.original);
    assertFalse(direct.hls);
    assertTrue(ProviderLiveSource.select(COMPAT + "&m=a", true, false, false).hls);
    assertFalse(ProviderLiveSource.select(COMPAT, false, false, false).original);
    assertFalse(ProviderLiveSource.select(COMPAT, true, true, false).original);
    for (String suffix : new String[] {"#x", "&live=1", "&mv=1", "&container=ts", "&audio_compat=1"}) {
      ProviderLiveSource.Selection fallback = ProviderLiveSource.select(COMPAT + suffix, true, false, false);
      assertEquals(COMPAT + suffix, fallback.source);
      assertFalse(fallback.original);
    }
    // HLS is recognised from an .m3u8 ending in any letter case.
    assertTrue(ProviderLiveSource.select("https://cdn.example/x.M3U8", true, false, false).hls);
  }

  @Test public void liveStallsRetryThreeTimesAndPausedProgressRefundsThem() {
    LiveRecovery recovery = new LiveRecovery();
    // Trace: with no progress, the first RETRY comes at 20000 ms. After a rendered frame the next
    // needs 12000 ms more, at 32000. Then 31 s of samples with a rising position and a false last
    // flag bring attempts back to 0. From a fresh sample at 80000, retries come at 92000, 104000
    // and 116000, and 128000 gives EXHAUSTED.
    recovery.sample(0, 0, true, true);
    assertEquals(LiveRecovery.NONE, recovery.sample(19_999, 0, true, true));
    assertEquals(LiveRecovery.RETRY, recovery.sample(20_000, 0, true, true));
    recovery.frameRendered();
    assertEquals(LiveRecovery.NONE, recovery.sample(31_999, 0, true, true));
    assertEquals(LiveRecovery.RETRY, recovery.sample(32_000, 0, true, true));
    for (long at = 0; at <= 31_000; at += 1_000) recovery.sample(40_000 + at, at, true, false);
    assertEquals(0, recovery.attempts());
    recovery.sample(80_000, 0, true, true);
    for (int i = 1; i <= 3; i++) assertEquals(LiveRecovery.RETRY, recovery.sample(80_000 + i * 12_000, 0, true, true));
    assertEquals(LiveRecovery.EXHAUSTED, recovery.sample(80_000 + 4 * 12_000, 0, true, true));
    LiveLoadErrorPolicy policy = new LiveLoadErrorPolicy();
    // The status is found through nested causes. 403 counts as access denied, 404 and 429 get
    // TIME_UNSET (no retry), and 500 gets a delay.
    IOException wrapped = new IOException(new RuntimeException(PlayerRulesTest.loadError(403).exception));
    assertEquals(403, LiveLoadErrorPolicy.httpStatus(wrapped));
    assertTrue(LiveLoadErrorPolicy.accessDenied(wrapped));
    assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(PlayerRulesTest.loadError(404)));
    assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(PlayerRulesTest.loadError(429)));
    assertNotEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(PlayerRulesTest.loadError(500)));
  }

  @Test public void channelListFiltersFocusesTheHeaderAndHoldsFavourites() throws Exception {
    JSONArray channels = new JSONArray()
        .put(new org.json.JSONObject().put("title", "A").put("category", "X").put("active", true).put("id", "a"))
        .put(new org.json.JSONObject().put("title", "B").put("category", "Y").put("id", "b"))
        .put(new org.json.JSONObject().put("title", "C").put("category", "X").put("id", "c"));
    List<Integer> selected = new ArrayList<>();
    List<String> favourites = new ArrayList<>();
    LiveChannelList list = new LiveChannelList(RuntimeEnvironment.getApplication(), channels, new LiveChannelList.Listener() {
      @Override public void onChannelSelected(int index) { selected.add(index); }
      @Override public void onFavoriteRequested(int index, String id) { favourites.add(id); }
    });
    // Moving up from the first row reaches the header. The confirms there change the category
    // filter rather than select, leaving A and C at source indices 0 and 2 and no selection.
    list.move(-1);
    list.confirm();
    list.move(1);
    list.confirm();
    assertEquals(2, list.channelCount());
    assertEquals("[0,2]", list.channelIndicesJson());
    assertTrue(selected.isEmpty());
    long now = android.os.SystemClock.uptimeMillis();
    // Each press is held 700 ms, which counts as a hold. Two holds give only one request for "a"
    // and no selection. After favoriteResult answers for "a", the next hold asks again.
    for (int hold = 0; hold < 2; hold++) {
      list.confirmKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
      list.confirmKey(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    }
    assertEquals(List.of("a"), favourites);
    assertTrue(selected.isEmpty());
    list.favoriteResult("a", false, true);
    list.confirmKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    list.confirmKey(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    assertEquals(List.of("a", "a"), favourites);
  }

  @Test public void tickerDropsUntitledItemsAndEventTimesDropWhatTheyShareWithNow() throws Exception {
    LiveEventTicker ticker = new LiveEventTicker(RuntimeEnvironment.getApplication());
    // A whitespace-only title does not count, a title with a trailing newline does, and visible
    // false hides everything.
    ticker.setPayload("{\"visible\":true,\"items\":[{\"title\":\" \",\"state\":\"live\"}]}");
    assertFalse(ticker.hasContent());
    ticker.setPayload("{\"visible\":true,\"items\":[{\"title\":\"Final\\n\",\"state\":\"final\"}]}");
    assertTrue(ticker.hasContent());
    ticker.setPayload("{\"visible\":false,\"items\":[{\"title\":\"Final\"}]}");
    assertFalse(ticker.hasContent());
    TimeZone utc = TimeZone.getTimeZone("UTC");
    long event = java.time.Instant.parse("2026-03-05T14:05:00Z").toEpochMilli();
    // Times drop what they share with now. The same day shows only hours and minutes, and a later
    // month of the same year adds day and month. A later year adds the year too, and a zero time
    // gives "".
    assertEquals("14:05", LiveEventTime.format(event, event + 3_600_000, utc));
    assertEquals("05/03 14:05", LiveEventTime.format(event, event + 40L * 86_400_000, utc));
    assertEquals("05/03/2026 14:05", LiveEventTime.format(event, event + 400L * 86_400_000, utc));
    assertEquals("", LiveEventTime.format(0, event, utc));
    // A blank title falls back to the formatted time plus a fixed suffix. A zero time returns the
    // trimmed title alone.
    assertEquals("14:05 · EVO+", PlayerHeading.format(" ", event, event, utc));
    assertEquals("Canal 5", PlayerHeading.format(" Canal 5 ", 0, event, utc));
  }
}

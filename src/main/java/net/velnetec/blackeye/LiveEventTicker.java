/*
 * Draws a horizontally scrolling strip of event lines taken from a JSON payload. setPayload turns
 * each item into one text cell and measures the cells once into a table of start positions. onDraw
 * advances a scroll offset by elapsed uptime and draws the cells from that table, repeating the
 * list end to end. It re-posts itself every 33 ms while running and shown, and setRunning and
 * visibility changes clear the frame timestamp so the next frame does not jump.
 */
package net.velnetec.blackeye;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveEventTicker extends View {
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint();
  private final ArrayList<String> cells = new ArrayList<>();
  /**
   * Start x of each cell, as running sums of measured text width plus a 72dp gap; totalWidth is
   * the sum over all cells.
   */
  private float[] starts = new float[0];
  private float totalWidth;
  /**
   * Scroll position in pixels, kept in [0, totalWidth) by the modulo steps in setPayload and
   * onDraw.
   */
  private float offset;
  private boolean wanted;
  private boolean running = true;
  private long lastFrame;
  /**
   * Text form of the last accepted cell list, compared so that an identical payload skips
   * re-measuring.
   */
  private String signature = "";

  LiveEventTicker(Context context) {
    super(context);
    text.setColor(Color.WHITE);
    text.setTextSize(dp(12));
    text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    label.setColor(Color.WHITE);
    label.setTextSize(dp(10));
    label.setTypeface(Typeface.DEFAULT_BOLD);
    setFocusable(false);
    setClickable(false);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  private static String clean(Object value, int max) {
    // Only strings and numbers become text; nested objects, arrays, booleans and absent values
    // give an empty string.
    if (!(value instanceof String) && !(value instanceof Number)) return "";
    String source = String.valueOf(value);
    source = source.replaceAll("[\\p{Cntrl}]", " ").trim();
    return source.substring(0, Math.min(source.length(), max));
  }

  void setPayload(String payloadJson) {
    try {
      JSONObject payload = new JSONObject(payloadJson);
      JSONArray source = payload.optJSONArray("items");
      wanted = payload.optBoolean("visible") && source != null;
      ArrayList<String> allowed = new ArrayList<>();
      if (wanted) {
        // At most 2000 items are read, and items that are not objects or whose cleaned title is
        // empty are skipped.
        for (int i = 0; i < Math.min(source.length(), 2000); ++i) {
          JSONObject item = source.optJSONObject(i);
          if (item == null) continue;
          String title = clean(item.opt("title"), 220);
          if (title.isEmpty()) continue;
          String leagueName = clean(item.opt("league"), 60);
          String score = clean(item.opt("score"), 48);
          String status = clean(item.opt("statusLabel"), 40);
          if (status.isEmpty()) {
            String state = item.optString("state");
            status = "live".equals(state) ? "EN DIRECTO" : "final".equals(state) ? "FIN" : "";
          }
          String time = clean(item.opt("timeText"), 90);
          // For example league Liga, title A vs B, score 2-1 and state live give "Liga  ·  A vs B
          // 2-1   EN DIRECTO"; a time equal to the status is left out.
          allowed.add((leagueName.isEmpty() ? "" : leagueName + "  ·  ") + title +
            (score.isEmpty() ? "" : "   " + score) +
            (status.isEmpty() ? "" : "   " + status) +
            (time.isEmpty() || time.equals(status) ? "" : "   " + time));
        }
      }
      String incoming = allowed.toString();
      if (!signature.equals(incoming)) {
        signature = incoming;
        cells.clear();
        cells.addAll(allowed);
        starts = new float[cells.size()];
        totalWidth = 0f;
        for (int i = 0; i < cells.size(); ++i) { starts[i] = totalWidth; totalWidth += text.measureText(cells.get(i)) + dp(72); }
        // Wraps the old offset into the new width so an update does not restart the scroll; an
        // empty list resets it to 0.
        offset = totalWidth > 0 ? offset % totalWidth : 0f;
      }
    } catch (Exception ignored) { wanted = false; }
    invalidate();
  }

  boolean hasContent() {
    return wanted && !cells.isEmpty() && totalWidth > 0;
  }

  void setRunning(boolean value) {
    running = value;
    lastFrame = 0;
    if (running) invalidate();
  }

  @Override protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    lastFrame = 0;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!hasContent()) return;
    long now = SystemClock.uptimeMillis();
    // Moves 36dp per second of uptime, with each step capped at 100 ms so a late frame does not
    // skip far; at density 1 a 33 ms frame adds about 1.2 px.
    if (running && lastFrame != 0) offset = (offset + dp(36) * Math.min(100, now - lastFrame) / 1000f) % totalWidth;
    lastFrame = now;
    canvas.drawColor(0xFF07101F);
    fill.setColor(0xFF17305C);
    canvas.drawRect(0, 0, getWidth(), dp(1), fill);
    float gutter = dp(78);
    float y = (getHeight() - text.ascent() - text.descent()) / 2f;
    int saved = canvas.save();
    canvas.clipRect(gutter, 0, getWidth(), getHeight());
    // Binary search for the first cell visible at the current scroll offset.
    int low = 0, high = starts.length;
    while (low + 1 < high) {
      int mid = (low + high) >>> 1;
      if (starts[mid] <= offset) low = mid; else high = mid;
    }
    // starts[0] is 0 and offset is never negative, so index is the last cell starting at or before
    // offset.
    int index = low;
    float x = starts[index] + gutter - offset;
    while (x < getWidth()) {
      canvas.drawText(cells.get(index), x, y, text);
      int next = index + 1;
      // Width includes the 72dp gap, and the last cell runs to totalWidth; index wraps with modulo
      // so the list repeats until the right edge is passed.
      float width = next < starts.length ? starts[next] - starts[index] : totalWidth - starts[index];
      fill.setColor(0xFF555555);
      // A 1dp divider in the middle of the gap after the cell.
      canvas.drawRect(x + width - dp(36), dp(7), x + width - dp(35), getHeight() - dp(7), fill);
      index = next % cells.size();
      x += width;
    }
    canvas.restoreToCount(saved);
    fill.setColor(0xFF02050C);
    canvas.drawRect(0, 0, gutter, getHeight(), fill);
    fill.setColor(0xFF1264FF);
    canvas.drawRect(0, 0, dp(3), getHeight(), fill);
    canvas.drawText("EVO+", dp(10), (getHeight() - label.ascent() - label.descent()) / 2f, label);
    if (running && isShown()) postInvalidateDelayed(33);
  }
}

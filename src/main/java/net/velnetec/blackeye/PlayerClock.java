package net.velnetec.blackeye;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextClock;

/** Native time overlay used by the fullscreen player. */
final class PlayerClock extends TextClock {
  PlayerClock(Context context) {
    super(context);
    // Both formats are HH:mm, so the clock shows 24-hour time whatever the device setting.
    setFormat12Hour("HH:mm");
    setFormat24Hour("HH:mm");
    setTimeZone(null); // the device's default time zone
    setTextColor(Color.WHITE);
    setTextSize(15f);
    setGravity(Gravity.CENTER);
    setSingleLine(true);
    // Remote focus navigation skips this view.
    setFocusable(false);
    setClickable(false);
    setTag("evo-player-clock");
    setShadowLayer(3f, 0f, 1f, Color.BLACK);
  }
}

package net.velnetec.blackeye;

import java.util.TimeZone;

/** Calendar event time intentionally prefixed to the real channel name. */
final class PlayerHeading {
  private PlayerHeading() {}

  /**
   * A null or blank channel falls back to the built-in name. An empty event time gives the channel
   * alone, and otherwise the result is "time · channel".
   */
  static String format(
      String channelName, long startMs, long endMs, TimeZone zone) {
    String channel = channelName == null || channelName.trim().isEmpty()
        ? "EVO+" : channelName.trim();
    String programme = LiveEventTime.format(
        startMs, endMs, zone);
    return programme.isEmpty() ? channel : programme + " · " + channel;
  }
}

/*
 * Works out an event's status from schedule times when they form a valid interval, otherwise from
 * the reported status, and tests a status against a list filter.
 */
package net.velnetec.blackeye;

final class MultiviewEventStatus {
  static final int ALL = 0;
  static final int LIVE = 1;
  static final int INACTIVE = 2;

  private MultiviewEventStatus() {}

  static String resolve(String sourceStatus, String timingSource, long startsAtMs, long endsAtMs, long nowMs) {
    if ("schedule".equals(timingSource) && startsAtMs > 0 && endsAtMs > startsAtMs) {
      if (nowMs < startsAtMs) return "upcoming";
      if (nowMs >= endsAtMs) return "finished";
      return "live";
    }
    return "live".equals(sourceStatus) || "upcoming".equals(sourceStatus) ||
      "finished".equals(sourceStatus) ? sourceStatus : "unknown";
  }

  static boolean matches(int filter, String status) {
    if (filter == LIVE) return "live".equals(status);
    // Anything not live, including upcoming, finished and unknown, counts as inactive; ALL and
    // unrecognised filter values match everything.
    if (filter == INACTIVE) return !"live".equals(status);
    return true;
  }
}

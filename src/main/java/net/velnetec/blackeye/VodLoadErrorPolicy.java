package net.velnetec.blackeye;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

// Fail immediately on authorization, missing, gone and rate-limit responses instead of retrying.
final class VodLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
  /**
   * Keeps at least two retries for errors not listed below.
   */
  VodLoadErrorPolicy() { super(2); }
  @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo i) {
    // TIME_UNSET means no retry, so these codes fail at once; others use the default backoff.
    return i.exception instanceof HttpDataSource.InvalidResponseCodeException r && (r.responseCode == 401 || r.responseCode == 403 || r.responseCode == 404 || r.responseCode == 410 || r.responseCode == 429)
      ? androidx.media3.common.C.TIME_UNSET : super.getRetryDelayMsFor(i);
  }
}

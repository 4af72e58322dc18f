/*
 * Adjusts media3 load-error handling: a minimum retry count of 2 is passed to the default policy,
 * and the listed HTTP codes return C.TIME_UNSET, which stops retrying.
 */
package net.velnetec.blackeye;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

// Fail immediately on authorization, missing, gone and rate-limit responses instead of retrying.
final class VodLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
  /**
   * The argument is the default policy's minimum loadable retry count.
   */
  VodLoadErrorPolicy() { super(2); }
  /**
   * Other HTTP codes and non-HTTP failures keep the default backoff.
   */
  @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
    return loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException error && (error.responseCode == 401 || error.responseCode == 403 || error.responseCode == 404 || error.responseCode == 410 || error.responseCode == 429)
      ? C.TIME_UNSET : super.getRetryDelayMsFor(loadErrorInfo);
  }
}

/*
 * Load-error policy for live playback. It stops at once on HTTP statuses that retrying will not
 * cure, and otherwise uses the default policy with a minimum retry count of 2.
 */
package net.velnetec.blackeye;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

final class LiveLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
	LiveLoadErrorPolicy() {
		super(2);
	}

	static int httpStatus(Throwable error) {
		// Walks at most 12 levels of the cause chain looking for a response-code error; 0 means
		// none was found.
		for (int depth = 0; error != null && depth < 12; depth++, error = error.getCause()) {
			if (error instanceof HttpDataSource.InvalidResponseCodeException)
				return ((HttpDataSource.InvalidResponseCodeException) error).responseCode;
		}
		return 0;
	}

	static boolean accessDenied(Throwable error) {
		int status = httpStatus(error);
		return status == 401 || status == 403 || status == 410 || status == 429;
	}

	@Override
	public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
		// 401, 403, 404, 410 and 429 return C.TIME_UNSET, so the load is not retried.
		if (accessDenied(loadErrorInfo.exception) ||
				httpStatus(loadErrorInfo.exception) == 404)
			return C.TIME_UNSET;
		return super.getRetryDelayMsFor(loadErrorInfo);
	}
}

/*
 * Stall watchdog for live playback: the caller feeds periodic samples and gets NONE, RETRY or
 * EXHAUSTED back. Buffering while the position moves by no more than 300 ms counts as stalled. A
 * stall lasting 12 s after a frame has rendered, or 20 s before that, asks for a retry. Only three
 * retries are allowed until reset() or recovery clears the count.
 */
package net.velnetec.blackeye;

final class LiveRecovery {
	static final int NONE = 0;
	static final int RETRY = 1;
	static final int EXHAUSTED = 2;
	private long waitingSince = -1L;
	private long lastPosition = -1L;
	private long healthySince = -1L;
	private int attempts;
	private boolean rendered;

	void reset() {
		waitingSince = -1L;
		lastPosition = -1L;
		healthySince = -1L;
		attempts = 0;
		rendered = false;
	}

	void frameRendered() {
		rendered = true;
	}

	void discontinuity() {
		waitingSince = -1L;
		lastPosition = -1L;
		healthySince = -1L;
	}

	int attempts() {
		return attempts;
	}

	int retry(long nowMillis) {
		waitingSince = nowMillis;
		healthySince = -1L;
		if (attempts >= 3)
			return EXHAUSTED;
		attempts++;
		return RETRY;
	}

	int sample(
			long nowMillis,
			long positionMillis,
			boolean buffering,
			boolean playWhenReady) {
		if (!buffering) {
			waitingSince = -1L;
			healthySince = -1L;
			lastPosition = positionMillis;
			return NONE;
		}
		// A jump of more than 300 ms counts as progress and restarts the stall clock. When
		// playback is not requested, such progress held for 30 s clears the attempt count.
		if (lastPosition < 0L ||
				Math.abs(positionMillis - lastPosition) > 300L) {
			waitingSince = nowMillis;
			lastPosition = positionMillis;
			if (playWhenReady)
				healthySince = -1L;
			else if (healthySince < 0L)
				healthySince = nowMillis;
			else if (nowMillis - healthySince >= 30_000L)
				attempts = 0;
			return NONE;
		}
		healthySince = -1L;
		if (waitingSince < 0L)
			waitingSince = nowMillis;
		return nowMillis - waitingSince >=
				(rendered ? 12_000L : 20_000L) ? retry(nowMillis) : NONE;
	}
}

/*
 * Formats an event timestamp in the given zone, dropping the date when it falls on the current day
 * and the year when it falls in the current year.
 */
package net.velnetec.blackeye;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class LiveEventTime {
	private LiveEventTime() {
	}

	static String format(long timestampMillis, long nowMillis, TimeZone zone) {
		// A zero or negative timestamp gives an empty string rather than a formatted epoch.
		if (timestampMillis <= 0L)
			return "";
		Calendar eventCalendar = Calendar.getInstance(zone);
		eventCalendar.setTimeInMillis(timestampMillis);
		Calendar now = Calendar.getInstance(zone);
		now.setTimeInMillis(nowMillis);
		// Day-of-year is compared only within the same year, so the same calendar day in another
		// year still gets the full pattern.
		boolean sameYear =
				eventCalendar.get(Calendar.YEAR) == now.get(Calendar.YEAR);
		boolean sameDay = sameYear &&
				eventCalendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		String pattern = sameDay ? "HH:mm" : sameYear ? "dd/MM HH:mm" : "dd/MM/yyyy HH:mm";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
		formatter.setTimeZone(zone);
		return formatter.format(new Date(timestampMillis));
	}
}

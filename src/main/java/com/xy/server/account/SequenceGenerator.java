package com.xy.server.account;

/**
 * Guest name numbers without a database: the current time in milliseconds, or the last
 * number plus one if that is not larger. 13 digits (until the year 2286), unique across
 * restarts as long as the clock does not go back and fewer than 1000 numbers a second are taken.
 */
public class SequenceGenerator {

	private static long last = 0;

	/**
	 * The static lock stops two callers from getting the same number.
	 */
	public static synchronized String getAccountName() {
		// For example, if last is 5000 and the clock reads 4998, the result is 5001.
		last = Math.max(last + 1, System.currentTimeMillis());
		return String.valueOf(last);
	}
}

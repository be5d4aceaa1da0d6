/*
 * Converts timestamp strings to milliseconds, with optional fractional or ratio seconds, and
 * formats milliseconds back as H:MM:SS.
 */
package android.media.utils;

import java.util.Formatter;
import java.util.Locale;

/**
 * 时间转换工具类
 * 
 */
public class TimeUtils {

	/**
	 * 转换真实时间为单位（ms）
	 * 
	 * @param realTime
	 *            真实时间（HH:MM:SS.ss）
	 * @return 毫秒值（ms）
	 */
	public static int convertRealTimeToInt(String realTime) {

		if (realTime == null || "".equals(realTime)) {
			return -1;
		}

		try {
			// A fraction after '.' or '-' becomes a millisecond field; a '/' fraction is a ratio,
			// so "14.1/4" becomes "14:250".
			String[] temp = realTime.split("\\.|-");
			boolean hasFraction = temp.length > 1;
			if (hasFraction) {
				double sec = 0;
				String fracSec = temp[1];
				String[] fracSecArray = fracSec.split("\\/");
				if (fracSecArray.length > 1) {
					sec = Double.parseDouble(fracSecArray[0])
							/ Double.parseDouble(fracSecArray[1]);
				} else {
					sec = Double.parseDouble("0." + fracSec);
				}
				realTime = temp[0] + ":" + ((int) (sec * 1000));
			}

			int result = 0;
			int rate = 1000;
			String[] s = realTime.split(":");
			// Fields are read right to left with rate 1000 for seconds, then times 60: "1:02:03"
			// gives 3000 + 120000 + 3600000 = 3723000.
			for (int i = s.length - 1; i >= 0; i--) {
				int time = Integer.parseInt(s[i]);
				// With four fields, or after a fraction, the last one is milliseconds, so
				// "0:00:14:500" and "14.5" give 14500.
				if (i == s.length - 1 && (s.length == 4 || hasFraction)) {
					result = time;
				} else {
					result += time * rate;
					rate *= 60;
				}
			}
			return result;
		} catch (Exception ex) {
			// A parse failure returns 0, unlike the -1 for null or empty input.
			return 0;
		}
	}

	public static String convertToRealTime(int timeMs) {
		// Integer division drops leftover milliseconds and hours are not wrapped, so 3723999 gives
		// "1:02:03".
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		
		StringBuilder   formatBuilder = new StringBuilder();
		Formatter       formatter = new Formatter(formatBuilder, Locale.getDefault());
		formatBuilder.setLength(0);
		return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
	}

	public static void main(String[] args) {
		// Prints 14000, since the fraction becomes a zero millisecond field.
		System.out.println(TimeUtils.convertRealTimeToInt("0:00:14.0"));
	}

}

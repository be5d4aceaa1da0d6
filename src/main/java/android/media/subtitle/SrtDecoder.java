/*
 * Parses SubRip text into entries under the single key "SRT0", sorted by start. A line containing
 * "-->" after at least one character opens an entry, later non-blank lines are joined onto it, and
 * a blank line closes it. The reader comes from SubContentUtil, with the charset given or
 * detected, and the shared stop flag ends reading early.
 */
package android.media.subtitle;

import android.media.utils.SubContentUtil;
import android.media.utils.TimeUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * SubRip: an index line, "00:01:02,500 --> 00:01:04,000", then the text lines up to a blank line.
 */
public class SrtDecoder extends SubTitleDecoder {

	@Override
	public Map<String, List<SubTitleContent>> decodeSubTitle(String subTitlePath,
			String encode) throws Exception {
		Log.d("+++", ">>>>>>>>>>>>>>>>>>>>>>>decode srt file " + subTitlePath);
		BufferedReader br = encode == null ? SubContentUtil.getEncodeType(subTitlePath)
				: SubContentUtil.getEncodeType(subTitlePath, encode);

		Map<String, List<SubTitleContent>> subTitleMap = new TreeMap<String, List<SubTitleContent>>();
		String langStr = "SRT0";
		List<SubTitleContent> list = new ArrayList<SubTitleContent>();
		SubTitleContent content = null;
		String subTitleLine = null;
		try {
			while ((subTitleLine = br.readLine()) != null && !SubContentUtil.stopDecodeFlag) {
				subTitleLine = subTitleLine.trim();
				// A line starting with "-->" has arrow 0 and is not taken as a timing line.
				int arrow = subTitleLine.indexOf("-->");
				if (arrow > 0) {
					content = new SubTitleContent();
					content.setmLanguageClass(langStr);
					content.setmSubTitleStartTime(toMs(subTitleLine.substring(0, arrow)));
					content.setmSubTitleEndTime(toMs(subTitleLine.substring(arrow + 3)));
					list.add(content);
				} else if (subTitleLine.length() == 0) {
					// Lines read while no entry is open, such as index lines, are ignored.
					content = null;
				} else if (content != null) {
					String line = content.getmSubTitleLine();
					// Text lines "Hi" then "there" give "Hi<br>there".
					content.setmSubTitleLine(line == null ? subTitleLine : line + "<br>" + subTitleLine);
				}
			}
		} finally {
			br.close();
		}
		subTitleMap.put(langStr, list);
		SubContentUtil.sortByStartTime(subTitleMap);
		return subTitleMap;
	}

	// "00:01:02,500" (a position may follow the end time after a space)
	private static int toMs(String time) {
		// "00:01:04,000 X1:100" becomes "00:01:04.000" before conversion.
		time = time.trim();
		if (time.indexOf(' ') > 0) {
			time = time.substring(0, time.indexOf(' '));
		}
		return TimeUtils.convertRealTimeToInt(time.replace(',', '.'));
	}
}

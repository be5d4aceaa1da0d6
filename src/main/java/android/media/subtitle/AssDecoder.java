/*
 * Parses an ASS or SSA script into timed text entries, sorted by start time, under the single key
 * "SSA0" or "ASS0". The reader comes from SubContentUtil, with the charset given or detected.
 * Section headers switch Events parsing on and off, and the Events Format line sets the column
 * order that every later Dialogue line is split by.
 */
package android.media.subtitle;

import android.media.utils.SubContentUtil;
import android.media.utils.TimeUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ASS and SSA: the Dialogue lines of [Events], read by its Format line. Override blocks {...} are
 * dropped and \N becomes <br>.
 */
public class AssDecoder extends SubTitleDecoder {

	@Override
	public Map<String, List<SubTitleContent>> decodeSubTitle(String subTitlePath,
			String encode) throws Exception {
		Log.d("+++", ">>>>>>>>>>>>>>>>>>>>>>>decode ass/ssa file " + subTitlePath);
		BufferedReader br = encode == null ? SubContentUtil.getEncodeType(subTitlePath)
				: SubContentUtil.getEncodeType(subTitlePath, encode);

		Map<String, List<SubTitleContent>> subTitleMap = new TreeMap<String, List<SubTitleContent>>();
		// The key follows the extension regardless of case: "a.SSA" gives SSA0, and any other path
		// gives ASS0.
		String langStr = subTitlePath.toLowerCase().endsWith(".ssa") ? "SSA0" : "ASS0";
		List<SubTitleContent> list = new ArrayList<SubTitleContent>();
		boolean inEvents = false;
		List<String> format = null;
		String subTitleLine = null;
		try {
			// The shared stopDecodeFlag ends reading early, and the entries read so far are still
			// returned.
			while ((subTitleLine = br.readLine()) != null && !SubContentUtil.stopDecodeFlag) {
				subTitleLine = subTitleLine.trim();
				if (subTitleLine.startsWith("[")) {
					// Every section header resets the state, so only lines under an [Events]
					// header, matched without regard to case, are parsed.
					inEvents = subTitleLine.equalsIgnoreCase("[Events]");
				} else if (inEvents && subTitleLine.startsWith("Format:")) {
					// Spaces are removed and names lowercased, e.g. "Format: Layer, Start, End,
					// Style, Text" gives [layer, start, end, style, text].
					format = Arrays.asList(subTitleLine.substring(7).replace(" ", "").toLowerCase().split(","));
				} else if (inEvents && format != null && subTitleLine.startsWith("Dialogue:")) {
					// The split limit keeps commas inside the last column. With the five columns
					// above, "0,0:00:01.00,0:00:02.00,Default,Hi, you" gives the text "Hi, you".
					String[] fields = subTitleLine.substring(9).trim().split(",", format.size());
					int textIndex = format.indexOf("text");
					// Lines with fewer fields than the Format, or a Format without a Text column,
					// are skipped.
					if (fields.length != format.size() || textIndex < 0) {
						continue;
					}
					SubTitleContent content = new SubTitleContent();
					content.setmLanguageClass(langStr);
					content.setmSubTitleStartTime(
							TimeUtils.convertRealTimeToInt(fields[format.indexOf("start")].trim()));
					content.setmSubTitleEndTime(
							TimeUtils.convertRealTimeToInt(fields[format.indexOf("end")].trim()));
					// "{\i1}Hi\Nthere" becomes "Hi<br>there".
					content.setmSubTitleLine(fields[textIndex].replaceAll("\\{[^}]*\\}", "")
							.replace("\\N", "<br>").replace("\\n", "<br>"));
					list.add(content);
				}
			}
		} finally {
			br.close();
		}
		// The map always holds one key, whose list may be empty.
		subTitleMap.put(langStr, list);
		SubContentUtil.sortByStartTime(subTitleMap);
		return subTitleMap;
	}
}

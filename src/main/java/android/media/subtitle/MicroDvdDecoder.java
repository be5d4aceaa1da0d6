/*
 * Reads MicroDVD lines into entries under the single key SUB0, sorted by start. The start and end
 * values are kept as frame numbers. Lines that do not match the pattern after trimming are
 * skipped, and the shared stop flag ends reading early.
 */
package android.media.subtitle;

import android.media.utils.SubContentUtil;
import android.util.Log;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MicroDVD .sub: "{start}{end}text" in frame numbers, | between lines. The times stay frame
 * numbers until SubContentUtil.updateMicroDVDSubtitle turns them into ms.
 */
public class MicroDvdDecoder extends SubTitleDecoder {
	public static final String LANGUAGE_CLASS = "SUB0";
	/**
	 * Group 1 is the start frame, group 2 the end frame, and group 3 the text.
	 */
	private static final Pattern LINE = Pattern.compile("^\\{(\\d+)\\}\\{(\\d+)\\}(.*)$");

	@Override
	public Map<String, List<SubTitleContent>> decodeSubTitle(String subTitlePath,
			String encode) throws Exception {
		Log.d("+++", ">>>>>>>>>>>>>>>>>>>>>>>decode microdvd file " + subTitlePath);
		BufferedReader br = encode == null ? SubContentUtil.getEncodeType(subTitlePath)
				: SubContentUtil.getEncodeType(subTitlePath, encode);

		Map<String, List<SubTitleContent>> subTitleMap = new TreeMap<String, List<SubTitleContent>>();
		List<SubTitleContent> list = new ArrayList<SubTitleContent>();
		String subTitleLine = null;
		try {
			while ((subTitleLine = br.readLine()) != null && !SubContentUtil.stopDecodeFlag) {
				Matcher m = LINE.matcher(subTitleLine.trim());
				if (!m.matches()) {
					continue;
				}
				SubTitleContent content = new SubTitleContent();
				content.setmLanguageClass(LANGUAGE_CLASS);
				// A digit run beyond int range makes parseInt throw, and the exception leaves the
				// method after the reader is closed.
				content.setmSubTitleStartTime(Integer.parseInt(m.group(1)));
				content.setmSubTitleEndTime(Integer.parseInt(m.group(2)));
				// "{25}{75}Hi|there" gives start 25, end 75 and "Hi<br>there".
				content.setmSubTitleLine(m.group(3).replace("|", "<br>"));
				list.add(content);
			}
		} finally {
			br.close();
		}
		subTitleMap.put(LANGUAGE_CLASS, list);
		SubContentUtil.sortByStartTime(subTitleMap);
		return subTitleMap;
	}
}

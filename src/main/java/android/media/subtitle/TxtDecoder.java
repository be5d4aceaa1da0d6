/*
 * Parses a plain-text subtitle file whose lines begin with a 10-character timestamp, turning each
 * line with text into a cue listed under the single TreeMap key TXT0. A line holding only a
 * timestamp sets the end time of the latest cue; otherwise cues keep Integer.MAX_VALUE as their
 * end.
 */
package android.media.subtitle;

import android.media.utils.SubContentUtil;
import android.media.utils.TimeUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TxtDecoder extends SubTitleDecoder {


	@Override
	public Map<String, List<SubTitleContent>> decodeSubTitle(String subTitlePath,
			String encode) throws Exception {
		Log.d("+++", ">>>>>>>>>>>>>>>>>>>>>>>decode txt file " + subTitlePath);
		BufferedReader br = null;
		// With no encoding given, the one-argument getEncodeType supplies the reader; otherwise
		// the named encoding is passed on.
		if (encode == null) {
			br = SubContentUtil.getEncodeType(subTitlePath);
		} else {
			br = SubContentUtil.getEncodeType(subTitlePath,encode);
		}

		Map<String, List<SubTitleContent>> subTitleMap = new TreeMap<String, List<SubTitleContent>>();
		SubTitleContent content = null;
		String subTitleLine = null;
		String langStr = "TXT0";
		int indexCount = 0;
		try {
			while ((subTitleLine = br.readLine()) != null) {
				
				subTitleLine = subTitleLine.trim();
				// Lines shorter than 10 characters are skipped, since the first 10 characters are
				// the timestamp and character 11, which trimming may drop, is a separator.
				if (subTitleLine.length() < 10){
					continue;
				}
				String startTime = subTitleLine.substring(0, 10);
				// Math.min keeps a line exactly 10 characters long from throwing in substring(11);
				// such a line yields empty text.
				String subLine = subTitleLine.substring(Math.min(11, subTitleLine.length()));
				if (TextUtils.isEmpty(subLine)) {
					// Before any cue exists, a timestamp-only line is ignored.
					if (content != null)
						content.setmSubTitleEndTime(TimeUtils.convertRealTimeToInt(startTime));
					continue; 
				}
				
				content = new SubTitleContent();
				content.setmLanguageClass(langStr);
				content.setmSubTitleStartTime(TimeUtils.convertRealTimeToInt(startTime));
				content.setmSubTitleEndTime(Integer.MAX_VALUE);
				// Only lines with text are counted, so indices run 0, 1, 2 without gaps.
				content.setmSubTitleIndex(indexCount++);
				content.setmSubTitleLine(subLine);
				
				if (!subTitleMap.containsKey(langStr)) {
					subTitleMap.put(langStr, new ArrayList<SubTitleContent>());
				}
				subTitleMap.get(langStr).add(content);
				
			}
		} finally {
			br.close();
		}
		return subTitleMap;
	}
	

}

package android.media.subtitle;

import java.util.List;
import java.util.Map;

/**
 * Decodes one subtitle file into its entries, grouped by language class. A null encode means the
 * charset is detected.
 */
public abstract class SubTitleDecoder {

	/**
	 * The decoders shown stop early when SubContentUtil.stopDecodeFlag is set and return what they
	 * have read so far.
	 */
	public abstract Map<String, List<SubTitleContent>> decodeSubTitle(String subTitlePath,
			String encode) throws Exception;
}

package android.media.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.subtitle.AssDecoder;
import android.media.subtitle.MicroDvdDecoder;
import android.media.subtitle.PgsDecoder;
import android.media.subtitle.SrtDecoder;
import android.media.subtitle.SubTitleContent;
import android.media.subtitle.SubTitleDecoder;
import android.media.subtitle.TxtDecoder;
import android.media.subtitle.VobSubDecoder;
import android.media.subtitle.autodetect.nsCharsetDetector;
import android.media.subtitle.autodetect.nsICharsetDetectionObserver;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds, reads and decodes external subtitle files, and looks entries up by playback position.
 */
public class SubContentUtil {
	private static final String TAG = "SubContentUtil";

	/** Extensions of the subtitle files taken beside a media file (".idx" goes with its ".sub"). */
	public static final String[] SUBTITLETYPESTR = { ".srt", ".ass", ".ssa", ".sub", ".txt", ".pgs" };

	/** Set by reset(): decoders stop early while it is set. */
	public static volatile boolean stopDecodeFlag = false;

	/**
	 * Only sets the flag; this class never sets it back to false.
	 */
	public static void reset() {
		stopDecodeFlag = true;
	}

	/**
	 * What a decode gives: the entries by language class, whether they are text or pictures, and
	 * what picture decoding needs from the whole file.
	 */
	public static class SubtitleDecoderResult {
		public boolean isTextSub = false;
		public boolean isPictureSub = false;
		public Map<String, List<SubTitleContent>> subtitleContentMap =
				new TreeMap<String, List<SubTitleContent>>();
		public int[] palette = null;
		public int videoWidth = 0;
		public int videoHeight = 0;

		/**
		 * References are copied, not contents: afterwards both objects share the same map and
		 * palette.
		 */
		public void setResult(SubtitleDecoderResult result) {
			isTextSub = result.isTextSub;
			isPictureSub = result.isPictureSub;
			subtitleContentMap = result.subtitleContentMap;
			palette = result.palette;
			videoWidth = result.videoWidth;
			videoHeight = result.videoHeight;
		}
	}

	/**
	 * The subtitle files beside the media: same folder, name starting with the media's base name,
	 * a known extension in any case; sorted. Null when the media path can't be resolved.
	 */
	public static ArrayList<String> getSubTitleFile(Context context, Uri uri) {
		String mediaPath = getMediaPath(context, uri);
		if (mediaPath == null) {
			return null;
		}
		File mediaFile = new File(mediaPath);
		File dir = mediaFile.getAbsoluteFile().getParentFile();
		String name = mediaFile.getName();
		// A dot at index 0 keeps the whole name, so ".movie" stays ".movie"; "movie.mp4" gives
		// "movie".
		String baseName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		ArrayList<String> subtitleFiles = new ArrayList<String>();
		// A folder that can't be listed gives an empty list; null is kept for an unresolved media
		// path.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return subtitleFiles;
		}
		for (File f : files) {
			String fileName = f.getName();
			// The prefix test is case-sensitive and loose: for "movie.mp4", both "movie.en.srt"
			// and "movie2.srt" match.
			if (!f.isFile() || !fileName.startsWith(baseName)) {
				continue;
			}
			for (String ext : SUBTITLETYPESTR) {
				if (fileName.toLowerCase().endsWith(ext)) {
					subtitleFiles.add(f.getPath());
					break;
				}
			}
		}
		Collections.sort(subtitleFiles);
		return subtitleFiles;
	}

	private static String getMediaPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme)) {
			return uri.getPath();
		}
		if (!"content".equals(scheme) || context == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			// Only the first row counts; a null _data value returns null.
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "getMediaPath failed: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** A reader on the file in its detected charset: a BOM first, else the detector's answer. */
	public static BufferedReader getEncodeType(String path) throws IOException {
		byte[] data = Files.readAllBytes(new File(path).toPath());
		int bomLength = 0;
		String charset = null;
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
				&& (data[2] & 0xFF) == 0xBF) {
			charset = "UTF-8";
			bomLength = 3;
		} else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
			charset = "UTF-16LE";
			bomLength = 2;
		} else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
			charset = "UTF-16BE";
			bomLength = 2;
		} else {
			charset = detectCharset(data);
		}
		Log.d(TAG, "getEncodeType " + path + ": " + charset);
		// The BOM bytes are skipped so the reader does not return a leading U+FEFF before the
		// first cue.
		InputStream in = new ByteArrayInputStream(data, bomLength, data.length - bomLength);
		return new BufferedReader(new InputStreamReader(in, charset));
	}

	public static BufferedReader getEncodeType(String path, String charset) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
	}

	private static String detectCharset(byte[] data) {
		nsCharsetDetector detector = new nsCharsetDetector();
		// A one-slot array, because the anonymous observer can only capture effectively final
		// locals.
		final String[] found = { null };
		detector.Init(new nsICharsetDetectionObserver() {
			public void Notify(String charset) {
				found[0] = charset;
			}
		});
		// Pure ASCII reads the same in UTF-8, so detection is skipped.
		if (detector.isAscii(data, data.length)) {
			return "UTF-8";
		}
		detector.DoIt(data, data.length, false);
		detector.Done();
		String charset = found[0];
		if (charset == null) {
			String[] probable = detector.getProbableCharsets();
			charset = probable.length > 0 ? probable[0] : null;
		}
		// Unknown or unsupported names fall back to UTF-8, so the reader in getEncodeType does not
		// fail on the name.
		return charset != null && Charset.isSupported(charset) ? charset : "UTF-8";
	}

	/** Decodes with the decoder that the extension names; encode null detects the charset. */
	public static SubtitleDecoderResult decodeSubtitle2(String path, String encode) {
		SubtitleDecoderResult result = new SubtitleDecoderResult();
		String lowercasePath = path.toLowerCase();
		SubTitleDecoder decoder = null;
		if (lowercasePath.endsWith(".srt")) {
			decoder = new SrtDecoder();
		} else if (lowercasePath.endsWith(".ass") || lowercasePath.endsWith(".ssa")) {
			decoder = new AssDecoder();
		} else if (lowercasePath.endsWith(".txt")) {
			decoder = new TxtDecoder();
		} else if (lowercasePath.endsWith(".sub")) {
			// The lower-cased path picks the decoder, but the idx name keeps the original stem:
			// for "A.SUB" the file looked for is "A.idx".
			if (new File(path.substring(0, path.lastIndexOf('.')) + ".idx").exists()) {
				decoder = new VobSubDecoder(result);
			} else {
				decoder = new MicroDvdDecoder();
			}
		} else if (lowercasePath.endsWith(".pgs")) {
			decoder = new PgsDecoder(result);
		}
		if (decoder == null) {
			Log.w(TAG, "No decoder for " + path);
			return result;
		}
		// The flags are set before decoding, so a failed decode still reports the kind.
		result.isPictureSub = decoder instanceof VobSubDecoder || decoder instanceof PgsDecoder;
		result.isTextSub = !result.isPictureSub;
		try {
			Map<String, List<SubTitleContent>> map = decoder.decodeSubTitle(path, encode);
			// A null map or an exception keeps the empty map, so callers never get null.
			if (map != null) {
				result.subtitleContentMap = map;
			}
		} catch (Exception e) {
			Log.e(TAG, "decodeSubtitle2 " + path + " failed: " + e);
		}
		return result;
	}

	/** MicroDVD entries hold frame numbers: they become ms at the given frame rate. */
	public static void updateMicroDVDSubtitle(Map<String, List<SubTitleContent>> map, double fps) {
		List<SubTitleContent> list = map.get(MicroDvdDecoder.LANGUAGE_CLASS);
		// A second call divides the already converted times again.
		if (list == null || fps <= 0) {
			return;
		}
		for (SubTitleContent content : list) {
			// Frame 25 at 25 fps is 25 * 1000 / 25 = 1000 ms; the cast drops fractions, so frame 1
			// at 30 fps is 33 ms.
			content.setmSubTitleStartTime((int) (content.getmSubTitleStartTime() * 1000 / fps));
			if (content.getmSubTitleEndTime() != Integer.MAX_VALUE) {
				content.setmSubTitleEndTime((int) (content.getmSubTitleEndTime() * 1000 / fps));
			}
		}
	}

	/** Of the entries whose start..end holds pos, the one that started last, or null. */
	public static SubTitleContent getCurrentSubTitle(int pos, Map<String, List<SubTitleContent>> map) {
		SubTitleContent current = null;
		for (List<SubTitleContent> list : map.values()) {
			for (SubTitleContent content : list) {
				// Both ends are inclusive. On equal starts the first entry met wins, so the map's
				// iteration order decides.
				if (pos >= content.getmSubTitleStartTime() && pos <= content.getmSubTitleEndTime()
						&& (current == null || content.getmSubTitleStartTime() > current.getmSubTitleStartTime())) {
					current = content;
				}
			}
		}
		return current;
	}

	/** The entry after content in its list, or null. */
	public static SubTitleContent getNextSubtitleContent(SubTitleContent content,
			Map<String, List<SubTitleContent>> map) {
		List<SubTitleContent> list = map.get(content.getmLanguageClass());
		if (list == null) {
			return null;
		}
		// indexOf compares with equals; content absent from its list, or last in it, gives null.
		int index = list.indexOf(content);
		return index >= 0 && index + 1 < list.size() ? list.get(index + 1) : null;
	}

	/**
	 * Decodes the picture of one entry into its bitmap, scaled by screenWidth over the video's
	 * width when both are known.
	 */
	public static void decodePictureSubtitle(String path, SubTitleContent content,
			SubtitleDecoderResult result, int screenWidth) {
		try {
			Bitmap bmp = path.toLowerCase().endsWith(".pgs")
					? new PgsDecoder(result).decodePicture(path, content)
					: new VobSubDecoder(result).decodePicture(path, content);
			if (bmp != null && screenWidth > 0 && result.videoWidth > 0) {
				// Both sides use the width ratio, keeping the aspect: 16x8 at screen 320 over
				// video 640 gives 8x4. Multiplying first stops small ratios rounding to 0; max(1,
				// ...) keeps sizes above 0, as createScaledBitmap requires.
				int width = Math.max(1, bmp.getWidth() * screenWidth / result.videoWidth);
				int height = Math.max(1, bmp.getHeight() * screenWidth / result.videoWidth);
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
				// createScaledBitmap can return its input when the size is unchanged; recycling it
				// then would kill the kept bitmap.
				if (scaled != bmp) {
					bmp.recycle();
				}
				bmp = scaled;
			}
			// On an exception the content keeps its previous bitmap.
			content.setmSubTitleBmp(bmp);
		} catch (Exception e) {
			Log.e(TAG, "decodePictureSubtitle " + path + " failed: " + e);
		}
	}

	/** Sorts the entries of each list by start time and numbers them. */
	public static void sortByStartTime(Map<String, List<SubTitleContent>> map) {
		for (List<SubTitleContent> list : map.values()) {
			// The sort is stable, so equal starts keep decode order; the index then matches the
			// list position.
			Collections.sort(list, (a, b) -> Integer.compare(a.getmSubTitleStartTime(),
					b.getmSubTitleStartTime()));
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setmSubTitleIndex(i);
			}
		}
	}
}

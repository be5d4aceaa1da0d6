/*
 * Reads a PGS file whose segments each start with a 13-byte header: "PG", a PTS at bytes 2-5, a
 * type at byte 10 and the payload size at bytes 11-12. decodeSubTitle looks only at composition
 * segments. Each one closes the open entry at its time and, if it lists objects, opens a new one
 * and records the segment's file offset. The video size goes into the shared result object.
 * decodePicture later rereads the file from that offset, gathers the palette and the first
 * object's run-length data up to the end segment, and expands them into an ARGB bitmap.
 */
package android.media.subtitle;

import android.graphics.Bitmap;
import android.media.utils.SubContentUtil;
import android.media.utils.SubContentUtil.SubtitleDecoderResult;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * PGS: "PG" segments (PTS in 90 kHz, type, size). A display set runs from a composition segment
 * to an end segment; one with objects starts a picture, one with none clears it.
 */
public class PgsDecoder extends SubTitleDecoder {
	private static final int PALETTE = 0x14;
	private static final int OBJECT = 0x15;
	private static final int COMPOSITION = 0x16;
	private static final int END = 0x80;
	private static final int HEADER = 13;

	/**
	 * Shared result object that receives the video size from each composition.
	 */
	private final SubtitleDecoderResult mResult;

	public PgsDecoder(SubtitleDecoderResult result) {
		mResult = result;
	}

	@Override
	public Map<String, List<SubTitleContent>> decodeSubTitle(String subTitlePath,
			String encode) throws Exception {
		Log.d("+++", ">>>>>>>>>>>>>>>>>>>>>>>decode pgs file " + subTitlePath);
		byte[] data = Files.readAllBytes(new File(subTitlePath).toPath());
		Map<String, List<SubTitleContent>> subTitleMap = new TreeMap<String, List<SubTitleContent>>();
		String langStr = "PGS0";
		List<SubTitleContent> list = new ArrayList<SubTitleContent>();
		SubTitleContent open = null;
		// Advances by header plus payload size. Fewer than 13 bytes left at the end are ignored.
		for (int pos = 0; pos + HEADER <= data.length && !SubContentUtil.stopDecodeFlag;
				pos += HEADER + u16(data, pos + 11)) {
			// A segment without the "PG" marker throws IOException, which ends the whole decode.
			checkSegment(data, pos);
			if ((data[pos + 10] & 0xFF) != COMPOSITION) {
				continue;
			}
			// The PTS counts 90 kHz ticks, so 90000 gives 1000 ms.
			int time = (int) (u32(data, pos + 2) / 90);
			int d = pos + HEADER;
			mResult.videoWidth = u16(data, d);
			mResult.videoHeight = u16(data, d + 2);
			if (open != null) {
				open.setmSubTitleEndTime(time);
				open = null;
			}
			// Byte 10 of the composition payload is its object count. Zero means the display set
			// only clears the picture.
			if ((data[d + 10] & 0xFF) > 0) {
				open = new SubTitleContent();
				open.setmLanguageClass(langStr);
				open.setmSubTitleStartTime(time);
				// Stays open-ended until the next composition, so the last picture of the file
				// never ends.
				open.setmSubTitleEndTime(Integer.MAX_VALUE);
				// The offset of the composition segment, where decodePicture starts reading.
				open.setmSubTitleFilePos(pos);
				list.add(open);
			}
		}
		subTitleMap.put(langStr, list);
		SubContentUtil.sortByStartTime(subTitleMap);
		return subTitleMap;
	}

	/** Decodes the first object of the entry's display set with that set's palette. */
	public Bitmap decodePicture(String subTitlePath, SubTitleContent content) throws IOException {
		byte[] data = Files.readAllBytes(new File(subTitlePath).toPath());
		int[] palette = new int[256];
		byte[] rle = null;
		int rleLength = 0;
		int width = 0;
		int height = 0;
		// Reading starts at the entry's composition and stops at its END segment, so only that
		// display set is read.
		for (int pos = (int) content.getmSubTitleFilePos(); pos + HEADER <= data.length;
				pos += HEADER + u16(data, pos + 11)) {
			checkSegment(data, pos);
			int type = data[pos + 10] & 0xFF;
			int d = pos + HEADER;
			int size = u16(data, pos + 11);
			if (type == END) {
				break;
			} else if (type == PALETTE) {
				// id, version, then entries of id, Y, Cr, Cb, alpha
				for (int i = d + 2; i + 5 <= d + size; i += 5) {
					palette[data[i] & 0xFF] = toArgb(data[i + 1] & 0xFF, data[i + 2] & 0xFF,
							data[i + 3] & 0xFF, data[i + 4] & 0xFF);
				}
			} else if (type == OBJECT && (rle == null || (data[d + 3] & 0x80) == 0)) {
				// id (2), version, sequence flag; the first fragment adds length (3), width, height
				int start = d + 4;
				if ((data[d + 3] & 0x80) != 0) {
					// Three-byte length: bytes 00 01 00 give 256.
					rle = new byte[(data[d + 4] & 0xFF) << 16 | u16(data, d + 5)];
					width = u16(data, d + 7);
					height = u16(data, d + 9);
					start = d + 11;
				}
				// The copy is capped at the space left in rle, so fragments never write past its
				// end.
				int length = Math.min(d + size - start, rle.length - rleLength);
				System.arraycopy(data, start, rle, rleLength, length);
				rleLength += length;
			}
		}
		if (rle == null || width <= 0 || height <= 0) {
			return null;
		}
		int[] pixels = new int[width * height];
		int x = 0;
		int y = 0;
		int i = 0;
		// A nonzero byte is one pixel of that palette index. After a 0 byte comes a flag byte: 0
		// ends the line, the low six bits give the length, 0x40 adds a second length byte, and
		// 0x80 means a colour byte follows (else colour 0). E.g. 00 85 07 gives five pixels of
		// colour 7.
		while (i < rleLength && y < height) {
			int b = rle[i++] & 0xFF;
			int length = 1;
			int color = b;
			if (b == 0) {
				int flags = rle[i++] & 0xFF;
				if (flags == 0) {
					x = 0;
					y++;
					continue;
				}
				length = flags & 0x3F;
				if ((flags & 0x40) != 0) {
					length = length << 8 | (rle[i++] & 0xFF);
				}
				color = (flags & 0x80) != 0 ? rle[i++] & 0xFF : 0;
			}
			// Runs are clipped at the row width. Pixels never written stay 0, which is
			// transparent.
			for (int k = 0; k < length && x < width; k++) {
				pixels[y * width + x++] = palette[color];
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static void checkSegment(byte[] data, int pos) throws IOException {
		if (data[pos] != 'P' || data[pos + 1] != 'G') {
			throw new IOException("no PGS segment at " + pos);
		}
	}

	// BT.601 YCbCr to ARGB
	private static int toArgb(int y, int cr, int cb, int alpha) {
		// Y=235 with Cr=Cb=128 gives r=g=b=235.
		int r = clamp(y + 1.402 * (cr - 128));
		int g = clamp(y - 0.344136 * (cb - 128) - 0.714136 * (cr - 128));
		int b = clamp(y + 1.772 * (cb - 128));
		return alpha << 24 | r << 16 | g << 8 | b;
	}

	private static int clamp(double v) {
		// Rounds and limits to 0..255, e.g. 270.4 gives 255 and -3 gives 0.
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/**
	 * Big-endian: bytes 01 02 give 258.
	 */
	private static int u16(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}

	private static long u32(byte[] b, int i) {
		// Built as a long, so a high first byte does not turn the value negative.
		return ((long) u16(b, i) << 16) | u16(b, i + 2);
	}
}

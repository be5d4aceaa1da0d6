/*
 * Builds VobSub entries under the single key "IDX0" from an .idx file and its .sub. decodeSubTitle
 * reads the .idx as ISO-8859-1, stores the size and palette in the shared result, and makes an
 * entry per timestamp of the first stream. It then reads each entry's SPU from the .sub to set its
 * end time. decodePicture rereads one SPU and decodes its interlaced 2-bit run-length image.
 * readSpu unwraps MPEG program stream packets, and Spu parses the control sequences.
 */
package android.media.subtitle;

import android.graphics.Bitmap;
import android.media.utils.SubContentUtil;
import android.media.utils.SubContentUtil.SubtitleDecoderResult;
import android.media.utils.TimeUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * VobSub: the .idx gives the video size, the palette and, for its first stream, each picture's
 * time and position in the .sub, an MPEG program stream whose private stream 1 packets carry one
 * subpicture unit (SPU) per picture.
 */
public class VobSubDecoder extends SubTitleDecoder {
	/**
	 * Receives the size and palette from decodeSubTitle. decodePicture reads the palette from it,
	 * so without an earlier decode every colour is black.
	 */
	private final SubtitleDecoderResult mResult;

	public VobSubDecoder(SubtitleDecoderResult result) {
		mResult = result;
	}

	@Override
	public Map<String, List<SubTitleContent>> decodeSubTitle(String subTitlePath,
			String encode) throws Exception {
		Log.d("+++", ">>>>>>>>>>>>>>>>>>>>>>>decode vobsub file " + subTitlePath);
		// "/x/movie.sub" gives "/x/movie.idx". A path with no dot makes substring throw.
		String idxPath = subTitlePath.substring(0, subTitlePath.lastIndexOf('.')) + ".idx";
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(idxPath), "ISO-8859-1"));
		Map<String, List<SubTitleContent>> subTitleMap = new TreeMap<String, List<SubTitleContent>>();
		String langStr = "IDX0";
		List<SubTitleContent> list = new ArrayList<SubTitleContent>();
		int streams = 0;
		String line = null;
		try {
			while ((line = br.readLine()) != null && !SubContentUtil.stopDecodeFlag) {
				line = line.trim();
				if (line.startsWith("size:")) {
					// "size: 720x576" gives 720 and 576.
					String[] size = line.substring(5).trim().split("x");
					mResult.videoWidth = Integer.parseInt(size[0].trim());
					mResult.videoHeight = Integer.parseInt(size[1].trim());
				} else if (line.startsWith("palette:")) {
					// Hex RGB values: "palette: 000000, ffffff" gives 0x000000 and 0xffffff.
					// Missing slots stay 0, and values beyond sixteen are ignored.
					String[] colors = line.substring(8).split(",");
					mResult.palette = new int[16];
					for (int i = 0; i < colors.length && i < 16; i++) {
						mResult.palette[i] = Integer.parseInt(colors[i].trim(), 16);
					}
				} else if (line.startsWith("id:")) {
					streams++;
				} else if (line.startsWith("timestamp:") && streams <= 1) {
					// timestamp: 00:00:01:000, filepos: 000000000
					String[] parts = line.split(",");
					SubTitleContent content = new SubTitleContent();
					content.setmLanguageClass(langStr);
					// substring(10) drops "timestamp:", and substring(8) drops "filepos:" before
					// the hex parse, so "00000a000" gives 40960.
					content.setmSubTitleStartTime(TimeUtils.convertRealTimeToInt(parts[0].substring(10).trim()));
					content.setmSubTitleFilePos(Long.parseLong(parts[1].trim().substring(8).trim(), 16));
					list.add(content);
				}
			}
		} finally {
			br.close();
		}

		// Each picture ends at its SPU's stop time, else at the next picture's start.
		RandomAccessFile sub = new RandomAccessFile(subTitlePath, "r");
		try {
			for (int i = 0; i < list.size() && !SubContentUtil.stopDecodeFlag; i++) {
				SubTitleContent content = list.get(i);
				// The neighbour is taken in file order, before sorting.
				int end = i + 1 < list.size() ? list.get(i + 1).getmSubTitleStartTime() : Integer.MAX_VALUE;
				try {
					Spu spu = new Spu(readSpu(sub, content.getmSubTitleFilePos()));
					// stopMs is relative to the start: start 1000 and stopMs 2048 give 3048.
					if (spu.stopMs >= 0) {
						end = content.getmSubTitleStartTime() + spu.stopMs;
					}
				} catch (IOException e) {
					Log.w("+++", "vobsub picture at " + content.getmSubTitleFilePos() + ": " + e);
				}
				content.setmSubTitleEndTime(end);
			}
		} finally {
			sub.close();
		}
		subTitleMap.put(langStr, list);
		SubContentUtil.sortByStartTime(subTitleMap);
		return subTitleMap;
	}

	/** Reads the entry's SPU from the .sub and decodes it with the .idx palette. */
	public Bitmap decodePicture(String subTitlePath, SubTitleContent content) throws IOException {
		RandomAccessFile sub = new RandomAccessFile(subTitlePath, "r");
		Spu spu;
		try {
			spu = new Spu(readSpu(sub, content.getmSubTitleFilePos()));
		} finally {
			sub.close();
		}
		// Without a stored palette, all sixteen colours are black.
		int[] palette = mResult.palette != null ? mResult.palette : new int[16];
		int[] colors = new int[4];
		for (int i = 0; i < 4; i++) {
			// The 4-bit alpha times 17 spans 0..255, e.g. 15 gives 255. The colour value picks one
			// of the sixteen palette entries.
			colors[i] = (spu.alpha[i] * 17) << 24 | (palette[spu.color[i]] & 0xFFFFFF);
		}
		// Bounds are inclusive: x1=0 and x2=719 give 720.
		int width = spu.x2 - spu.x1 + 1;
		int height = spu.y2 - spu.y1 + 1;
		if (width <= 0 || height <= 0) {
			return null;
		}
		int[] pixels = new int[width * height];
		// Two interlaced fields: even rows from the first offset, odd rows from the second.
		for (int field = 0; field < 2; field++) {
			// The offsets count bytes, so doubling them gives a nibble index.
			int nib = (field == 0 ? spu.topOffset : spu.bottomOffset) * 2;
			for (int y = field; y < height; y += 2) {
				int x = 0;
				while (x < width && nib / 2 < spu.data.length) {
					// 2-bit run-length codes of 4, 8, 12 or 16 bits: length << 2 | colour
					int v = nibble(spu.data, nib++);
					if (v < 0x4) {
						v = v << 4 | nibble(spu.data, nib++);
						if (v < 0x10) {
							v = v << 4 | nibble(spu.data, nib++);
							if (v < 0x40) {
								v = v << 4 | nibble(spu.data, nib++);
							}
						}
					}
					int length = v >> 2;
					// Length 0 fills to the end of the line, and longer runs are clipped at the
					// width.
					if (length == 0 || x + length > width) {
						length = width - x;
					}
					for (int i = 0; i < length; i++) {
						pixels[y * width + x + i] = colors[v & 3];
					}
					x += length;
				}
				// Each line starts on a byte boundary, so an odd nibble index is rounded up.
				nib += nib % 2;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int nibble(byte[] data, int index) {
		// The high nibble of each byte comes first.
		int b = data[index / 2] & 0xFF;
		return index % 2 == 0 ? b >> 4 : b & 0x0F;
	}

	/** Collects the private stream 1 payloads of one substream from pos until the SPU is whole. */
	private static byte[] readSpu(RandomAccessFile sub, long pos) throws IOException {
		sub.seek(pos);
		ByteArrayOutputStream spu = new ByteArrayOutputStream();
		int spuSize = -1;
		int subStream = -1;
		// Runs until the size from the first two SPU bytes is known and that many bytes are
		// collected, or until a program end code arrives.
		while (spuSize < 0 || spu.size() < spuSize) {
			int code = sub.readInt();
			// Each unit must start with 00 00 01. Anything else throws.
			if ((code >>> 8) != 1) {
				throw new IOException("no start code at " + (sub.getFilePointer() - 4));
			}
			code &= 0xFF;
			if (code == 0xBA) {
				// MPEG-2 pack header: 10 bytes, the last with the stuffing length
				sub.skipBytes(9);
				sub.skipBytes(sub.readUnsignedByte() & 0x07);
			} else if (code == 0xB9) {
				break;
			} else {
				// Other start codes carry a two-byte length. Their packets are read whole, and
				// those that are not private stream 1 are dropped.
				byte[] packet = new byte[sub.readUnsignedShort()];
				sub.readFully(packet);
				if (code != 0xBD) {
					continue;
				}
				// MPEG-2 PES header: two flag bytes, then its data length
				int start = 3 + (packet[2] & 0xFF);
				int id = packet[start] & 0xFF;
				// The first substream seen is kept, and packets of other substreams are skipped.
				if (subStream < 0) {
					subStream = id;
				} else if (id != subStream) {
					continue;
				}
				spu.write(packet, start + 1, packet.length - start - 1);
				byte[] data = spu.toByteArray();
				if (spuSize < 0 && data.length >= 2) {
					spuSize = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
				}
			}
		}
		byte[] data = spu.toByteArray();
		// A size below 4, or data that ended short, throws.
		if (spuSize < 4 || data.length < spuSize) {
			throw new IOException("incomplete subpicture at " + pos);
		}
		// Only spuSize bytes are returned, so trailing padding is dropped.
		byte[] whole = new byte[spuSize];
		System.arraycopy(data, 0, whole, 0, spuSize);
		return whole;
	}

	/** The control sequences of one SPU. */
	private static class Spu {
		final byte[] data;
		final int[] color = new int[4];
		/**
		 * Index 0 is transparent and the others are opaque until an alpha command changes them.
		 */
		final int[] alpha = { 0, 15, 15, 15 };
		int x1, x2, y1, y2;
		int topOffset, bottomOffset;
		/**
		 * -1 means no stop command was found.
		 */
		int stopMs = -1;

		Spu(byte[] spu) {
			data = spu;
			// Bytes 2-3 give the offset of the first control sequence.
			int seq = u16(spu, 2);
			while (seq + 4 <= spu.length) {
				// The date counts units of 1024 ticks at 90 kHz: 90 gives 1024 ms.
				int ms = u16(spu, seq) * 1024 / 90;
				// A next offset at or before the current one ends the parsing.
				int next = u16(spu, seq + 2);
				int i = seq + 4;
				boolean end = false;
				while (!end && i < spu.length) {
					switch (spu[i++] & 0xFF) {
					case 0x00: // forced start
					case 0x01: // start
						break;
					case 0x02:
						// A later stop command overwrites an earlier one.
						stopMs = ms;
						break;
					case 0x03:
					case 0x04:
						// Four nibbles fill indices 3, 2, 1, 0 in that order: bytes F0 10 give
						// [0]=0, [1]=1, [2]=0, [3]=15.
						int[] target = (spu[i - 1] == 0x03) ? color : alpha;
						target[3] = (spu[i] & 0xF0) >> 4;
						target[2] = spu[i] & 0x0F;
						target[1] = (spu[i + 1] & 0xF0) >> 4;
						target[0] = spu[i + 1] & 0x0F;
						i += 2;
						break;
					case 0x05:
						// Four 12-bit values in 6 bytes: bytes 00 02 CF give x1=0 and x2=719.
						x1 = (spu[i] & 0xFF) << 4 | (spu[i + 1] & 0xF0) >> 4;
						x2 = (spu[i + 1] & 0x0F) << 8 | (spu[i + 2] & 0xFF);
						y1 = (spu[i + 3] & 0xFF) << 4 | (spu[i + 4] & 0xF0) >> 4;
						y2 = (spu[i + 4] & 0x0F) << 8 | (spu[i + 5] & 0xFF);
						i += 6;
						break;
					case 0x06:
						topOffset = u16(spu, i);
						bottomOffset = u16(spu, i + 2);
						i += 4;
						break;
					// Any byte not listed above ends the sequence, not only 0xFF.
					default: // 0xFF ends the sequence
						end = true;
						break;
					}
				}
				if (next <= seq) {
					break;
				}
				seq = next;
			}
		}

		private static int u16(byte[] b, int i) {
			return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
		}
	}
}

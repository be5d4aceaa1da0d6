package android.media.subtitle;

import android.graphics.Bitmap;

/**
 * One subtitle entry: start and end in ms (MicroDVD entries hold frame numbers until converted),
 * its text line or, for picture subtitles, where its data starts in the file and the decoded
 * bitmap.
 */
public class SubTitleContent {
	private String mLanguageClass;
	private int mSubTitleIndex;
	private int mSubTitleStartTime;
	/**
	 * Picture entries may hold Integer.MAX_VALUE when no later time ends them.
	 */
	private int mSubTitleEndTime;
	private String mSubTitleLine;
	/**
	 * -1 means no position. Text entries keep it.
	 */
	private long mSubTitleFilePos = -1;
	private Bitmap mSubTitleBmp;

	public String getmLanguageClass() {
		return mLanguageClass;
	}

	public void setmLanguageClass(String languageClass) {
		mLanguageClass = languageClass;
	}

	public int getmSubTitleIndex() {
		return mSubTitleIndex;
	}

	public void setmSubTitleIndex(int index) {
		mSubTitleIndex = index;
	}

	public int getmSubTitleStartTime() {
		return mSubTitleStartTime;
	}

	public void setmSubTitleStartTime(int startTime) {
		mSubTitleStartTime = startTime;
	}

	public int getmSubTitleEndTime() {
		return mSubTitleEndTime;
	}

	public void setmSubTitleEndTime(int endTime) {
		mSubTitleEndTime = endTime;
	}

	public String getmSubTitleLine() {
		return mSubTitleLine;
	}

	public void setmSubTitleLine(String line) {
		mSubTitleLine = line;
	}

	public long getmSubTitleFilePos() {
		return mSubTitleFilePos;
	}

	public void setmSubTitleFilePos(long filePos) {
		mSubTitleFilePos = filePos;
	}

	public Bitmap getmSubTitleBmp() {
		return mSubTitleBmp;
	}

	public void setmSubTitleBmp(Bitmap bmp) {
		mSubTitleBmp = bmp;
	}

	public boolean hasSubTitleBmp() {
		// A recycled bitmap counts as none.
		return mSubTitleBmp != null && !mSubTitleBmp.isRecycled();
	}

	/**
	 * Always drops the reference, even when the bitmap was already recycled.
	 */
	public void recycleSubTitleBmp() {
		if (hasSubTitleBmp()) {
			mSubTitleBmp.recycle();
		}
		mSubTitleBmp = null;
	}
}

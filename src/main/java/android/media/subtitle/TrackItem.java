package android.media.subtitle;

import java.util.Objects;

/**
 * One external subtitle track: its type (MediaPlayer.TrackInfo track type), mime, file path and
 * language. Two items are equal when all four fields are.
 */
public class TrackItem {
	private int mTrackType;
	private String mMime;
	private String mPath;
	private String mLanguage;

	public int getTrackType() {
		return mTrackType;
	}

	public void setTrackType(int trackType) {
		mTrackType = trackType;
	}

	public String getMime() {
		return mMime;
	}

	public void setMime(String mime) {
		mMime = mime;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TrackItem)) {
			return false;
		}
		TrackItem other = (TrackItem) o;
		return mTrackType == other.mTrackType && Objects.equals(mMime, other.mMime)
				&& Objects.equals(mPath, other.mPath) && Objects.equals(mLanguage, other.mLanguage);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals. Changing a field after the item is in a hash set or
		// map breaks lookups.
		return Objects.hash(mTrackType, mMime, mPath, mLanguage);
	}
}

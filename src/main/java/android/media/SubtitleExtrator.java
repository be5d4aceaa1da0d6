/*
 * Finds subtitle files that go with a media URI on a background thread and exposes them as
 * MediaPlayer.TrackInfo entries. The constructor starts the probe at once. The probe asks
 * SubContentUtil for candidate paths, keeps those whose suffix maps to a known subtitle format,
 * and appends a TrackItem for each to a shared Vector. The volatile mProbeDone flag is the
 * handshake: getTrackInfo returns an empty list until the flag is set, then builds one TrackInfo
 * per item by writing a Parcel and passing it to the TrackInfo(Parcel) constructor through
 * reflection. stopProbeThread interrupts the scan early.
 */
package android.media;

import android.content.Context;
import android.media.subtitle.TrackItem;
import android.media.utils.ReflectionUtils;
import android.media.utils.SubContentUtil;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class SubtitleExtrator {
   private static final String TAG = "SubtitleExtrator";

   public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
   public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
   public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
   public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
   public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;

   public static final String MEDIA_MIMETYPE_TEXT_MATROSKA_SSA = "text/matroska-tt-ssa";
   public static final String MEDIA_MIMETYPE_TEXT_MATROSKA_VOBSUB = "text/matroska-tt-vobsub";

   public static final String MIME_SUBTITLE_SUB  = "SUB";
   public static final String MIME_SUBTITLE_ASS  = "ASS";
   public static final String MIME_SUBTITLE_SSA  = "SSA";
   public static final String MIME_SUBTITLE_PGS  = "PGS";
   public static final String MIME_SUBTITLE_SRT  = "SRT";

   /**
    * Appended to by the probe thread; getTrackInfo reads it only after mProbeDone is set, and the
    * thread makes no further adds after that point.
    */
   public Vector<TrackItem> mOutOfBandSubtitleTracks = null; // record all out of band track information
   /**
    * One list object is reused across calls: each getTrackInfo clears and refills it, so a list
    * returned earlier changes too.
    */
   private Vector<MediaPlayer.TrackInfo> mTrackList = null; // out of band track information returned by getTrackInfo

   private Thread mProbeThread = null;
   public volatile boolean mProbeDone = false; // set once the probe thread has finished

   public SubtitleExtrator(Context context, Uri uri) {

      mOutOfBandSubtitleTracks = new Vector<TrackItem>();
      mOutOfBandSubtitleTracks.clear();
      mTrackList = new Vector<MediaPlayer.TrackInfo>();
      mTrackList.clear();
      mProbeDone = false;
      mProbeThread = new Thread(new ProbeThread(context, uri));
      mProbeThread.start();
   }

   /**
    * Only requests a stop; the probe checks the flag between files, so the file in progress is
    * still handled.
    */
   public void stopProbeThread(){
     if( mProbeThread != null && mProbeThread.isAlive()){
       mProbeThread.interrupt();
     }
   }
   
   public Vector<MediaPlayer.TrackInfo> getTrackInfo() {
        mTrackList.clear();
    	// Until the probe finishes, callers get an empty list and must ask again later.
    	if (!mProbeDone) {
    		Log.d(TAG,"Probe Subtitle Thread is Running, Wait...");
    		return mTrackList;
    	}
    	
        
   		Log.d(TAG,"mOutOfBandSubtitleTracks size: " + mOutOfBandSubtitleTracks.size());  
        for (TrackItem trackItem : mOutOfBandSubtitleTracks) {
            Parcel dataIn = Parcel.obtain();
            // The write order has to match what the TrackInfo(Parcel) constructor reads; for
            // subtitle tracks, three more ints follow the strings.
            dataIn.writeInt(trackItem.getTrackType());
            dataIn.writeString(trackItem.getMime());
            dataIn.writeString(trackItem.getLanguage());

            if (trackItem.getTrackType() == MEDIA_TRACK_TYPE_SUBTITLE) {
                // extra fields for subtitle tracks
                dataIn.writeInt(0);
                dataIn.writeInt(0);
                dataIn.writeInt(0);
            }
            dataIn.writeInt(1);

            // Rewinds the parcel so the constructor starts reading at the first int written.
            dataIn.setDataPosition(0);
            Object o = ReflectionUtils.newInstance(MediaPlayer.TrackInfo.class, new Class[]{Parcel.class}, dataIn);

            dataIn.recycle();
            // One failed construction discards every track built so far and returns an empty list.
            if (o == null) {
                Log.d(TAG,"getTrackInfoList: null");
                mTrackList.clear();
                return mTrackList;
            }
            MediaPlayer.TrackInfo trackinfo = (MediaPlayer.TrackInfo) o;
            mTrackList.add(trackinfo);
        }

       return mTrackList;
   }

   public class ProbeThread implements Runnable {
      private Context mContext = null;
      private Uri mUri = null;

      ProbeThread(Context context, Uri uri) {
         mContext = context;
         mUri = uri;
      }

      public void run() {
         long startTime = System.currentTimeMillis();
         ArrayList<String> subTitleFileList = SubContentUtil
               .getSubTitleFile(mContext, mUri);
         long endTime = System.currentTimeMillis();
         Log.d(TAG, "[probeAllSubtitle-Step1]time-consumption:"
               + (endTime - startTime) + " ms");
         // With no candidates, the probe is marked done with no tracks, so getTrackInfo returns an
         // empty list.
         if (subTitleFileList == null) {
         	mProbeDone = true;
         	return;
         }

         for (int inc = 0; inc < subTitleFileList.size(); inc++) {
         	// Checks the interrupt flag set by stopProbeThread; after the break, mProbeDone is
         	// still set, so an interrupted probe reports the tracks found so far.
         	if(mProbeThread.isInterrupted()){
         	 Log.e(TAG,"ProbeThread is isInterrupted");
         	 mContext = null;
         	 break;
         	}
        	
            try{
            	Thread.sleep(10);
            }catch(InterruptedException e){
            	mContext = null;
            	Thread.currentThread().interrupt();
            }
            probeOneSubtitle(subTitleFileList.get(inc));
         }
         mProbeDone = true;
         endTime = System.currentTimeMillis();
         Log.d(TAG, "[probeAllSubtitle-Step2]time-consumption:"
               + (endTime - startTime) + " ms");
      }
   }

   private void probeOneSubtitle(String path) {

      String mime = getMimeForUri(path);
      if (mime != null) {
         TrackItem trackInfo = createTrackInfo(path, mime);
         mOutOfBandSubtitleTracks.add(trackInfo);
      } else {
         Log.e(TAG, "probeOneSubtitle error...path=" + path);
      }
   }
   
   private String getMimeForUri(String path) {
  
      // Matching is by exact, case-sensitive suffix: "a.srt" gives SRT, while "a.SRT" or "a.idx"
      // gives null and is skipped.
      if (path.endsWith(".srt"))
         return MIME_SUBTITLE_SRT;
      else if (path.endsWith(".ass"))
         return MIME_SUBTITLE_ASS;
      else if (path.endsWith(".ssa"))
         return MIME_SUBTITLE_SSA;
      else if (path.endsWith(".sub"))
         return MIME_SUBTITLE_SUB;
      else if (path.endsWith(".pgs"))
         return MIME_SUBTITLE_PGS;
      else
         return null;

   }

   private TrackItem createTrackInfo(String subPath, String mimeType) {

      // Text formats default to TIMEDTEXT; a .sub file with a sibling .idx becomes SUBTITLE, which
      // makes getTrackInfo write the extra ints.
      int trackType = MEDIA_TRACK_TYPE_TIMEDTEXT;
      if (MEDIA_MIMETYPE_TEXT_MATROSKA_VOBSUB.equals(mimeType)
            || isVobSub(subPath)) {
         trackType = MEDIA_TRACK_TYPE_SUBTITLE;
      }

      TrackItem trackInfo = new TrackItem();
      trackInfo.setTrackType(trackType);
      trackInfo.setMime(mimeType);
      trackInfo.setPath(subPath);
      // No language is detected, so each track gets the undetermined code "und".
      trackInfo.setLanguage("und");
      return trackInfo;
   }
 
   private boolean isVobSub(String subTitlePath) {
      
      if (subTitlePath != null && !"".equals(subTitlePath)) {
         // handle probable subtitle VOBSUB
         if (subTitlePath.endsWith(".sub") || subTitlePath.endsWith(".idx")) {
            // Strips the last extension and checks for a .idx beside the file; for example,
            // "/v/movie.sub" counts only if "/v/movie.idx" exists.
            if(new File(subTitlePath.substring(0,subTitlePath .lastIndexOf("."))+ ".idx").exists()){
               return true;
            }
            else{
               return false;
            }
         } 
         else{
            return false;
         }
     }
      else{
         return false;
      }

   }
}

/*
 * Shows external subtitle files for a MediaPlayer, either in an overlay window or through a
 * registered timed-text listener. setDataSource records the context and URI, makes a fresh track
 * extractor and creates a handler on the calling thread's looper or the main looper. When
 * onMessageReceived reports MEDIA_PREPARED, onPrepared leaves playback to any in-band subtitle
 * track; otherwise it picks the selected out-of-band track or the first subtitle file found for
 * the media. setSubPath stops any running session and posts a runnable that builds the overlay and
 * starts two threads: one decodes the file into subtitleList, and the other polls the player
 * position and sends show and hide messages to MediaSubtitleHandler. mLock and isSubtitleFinished
 * let stopSubtitle wait up to 1.5 s for the display thread to exit.
 */
package android.media;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.MediaPlayer.TrackInfo;
import android.media.subtitle.SubTitleContent;
import android.media.subtitle.TrackItem;
import android.media.utils.ReflectionUtils;
import android.media.utils.SubContentUtil;
import android.media.utils.SubContentUtil.SubtitleDecoderResult;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One subtitle session runs at a time. Fields such as runSubtitleThread, subtitleList and
 * isShowingSubtitle are written by the caller, the handler thread and the two worker threads, and
 * read across them.
 */
public class MediaPlayerSubTitle extends AbstractMediaPlayerPlugin {
    private WindowManager.LayoutParams wmParams = null;
    private WindowManager mWindowManager = null;
    private Context mContext;
    private Uri mUri;

    public static final String TAG = "MediaPlayer";

    /**
     * Static, so it is shared by every instance. setVideoFrameRate sets it with a floor of 10, and
     * it is used to convert text subtitles and to set the polling interval for ".sub" files.
     */
    public static double framePerSec = 25;
    /**
     * Parameter key passed by reflection to the player's getParcelParameter and getIntParameter
     * calls in setVideoFrameRate.
     */
    private static final int KEY_PARAMETER_GET_VIDEO_FRAME_RATE = 2001;
    /**
     * Filled by SubContentUtil.getSubTitleFile in onPrepared; only the first entry is used.
     */
    private ArrayList<String> allsubtitlePath = null;
    /**
     * Loop condition of the display thread. doRelease clears it, so the thread stops at its next
     * check. setSubPath also reads it to decide whether a session for the same path is still live.
     */
    private boolean runSubtitleThread = true;
    /**
     * When false, setVideoFrameRate returns at once and the display loop only waits;
     * subTitleThreadStart sets it false for a null path.
     */
    private boolean hasExtSubtitle = true;
    /**
     * Decoded entries. The field is set to null at the start of each session and assigned when the
     * decode thread finishes, and the display loop waits while it is null or empty.
     */
    public Map<String, List<SubTitleContent>> subtitleList = null;
    /**
     * Static. The handler sets it true on a show and false on a hide. The display thread uses it
     * to choose between showing a new entry and replacing or prefetching while one is already up.
     */
    public static boolean isShowingSubtitle = false;
    public boolean decodeSubtitleFinish = false;

    /**
     * False while a session may be running. It becomes true, with mLock notified, when the posted
     * runnable gives up or the display thread exits; stopSubtitle waits on it.
     */
    public boolean isSubtitleFinished = true;
    public Thread subTitleShowThread = null;
    public TextView mSubTitleText = null;
    private ImageView mSubTitleImg = null;
    private LinearLayout mSubTitleGroup = null;
    private Bitmap mSubTitleBitmap = null;
    private Handler subtitleHandler;
    private int mScreenWidth = 0;
    /**
     * Monitor that pairs the notify calls in the runnable and the display thread with the timed
     * wait in stopSubtitle.
     */
    private Object mLock = new Object();
    /**
     * Message codes handled by MediaSubtitleHandler. clearAllMsg removes pending messages of all
     * five codes.
     */
    public static final int SHOW_SUBTITLE = 5;
    public static final int HIDE_SUBTITLE = 6;
    public static final int SHOW_IMGSUBTITLE = 9;
    public static final int HIDE_IMGSUBTITLE = 16;
    public static final int SHOW_LASTSUBTITLE = 17;


    /**
     * Compared with TrackInfo.getTrackType in hasInbandSubtitle, together with the timed-text
     * type.
     */
    public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;

    public static final String MEDIA_MIMETYPE_TEXT_MATROSKA_SSA = "text/matroska-tt-ssa";
    public static final String MEDIA_MIMETYPE_TEXT_MATROSKA_VOBSUB = "text/matroska-tt-vobsub";

    /**
     * Tags written into the Parcel built by showTimedText, placed ahead of the values they label,
     * in the order TimedText(Parcel) reads them.
     */
    private static final int KEY_STRUCT_TEXT = 16;
    private static final int KEY_START_TIME = 7;
    private static final int KEY_LOCAL_SETTING = 102;
    private static final int KEY_STRUCT_TEXT_POS = 14;
    private static final int KEY_STRUCT_STYLE_LIST = 13;
    private static final int KEY_FONT_SIZE = 106;
    private static final int KEY_TEXT_COLOR_RGBA = 107;

    /**
     * Only this code in onMessageReceived triggers onPrepared.
     */
    private static final int MEDIA_PREPARED = 1;

    /**
     * Holds mOutOfBandSubtitleTracks. It is replaced on every setDataSource, so tracks must be
     * added after the data source is set.
     */
    private SubtitleExtrator mSubtitleExtrator;
    private boolean mIsMediaPrepared;
    private MediaPlayer mMediaPlayer;

    /**
     * Gates showTimedText; when false, nothing at all is passed to the listener.
     */
    private boolean mSubtitleState = true; // default
    private int mSubtitleColor = Color.WHITE;
    /**
     * Used as top padding and added to the 30 px bottom padding by updateSubtitleView.
     */
    private int mSubtitlePosition = 0;
    /**
     * Passed to TextView.setTextSize, which takes scaled pixels, and written into the TimedText
     * parcel.
     */
    private int mSubtitleFontSize = 43;

    /**
     * selectOrDeselectTrack compares it by identity, and setSubPath compares its path.
     */
    private TrackItem mSelectedTrackItem;
    /**
     * Index into mOutOfBandSubtitleTracks. It defaults to 0, so onPrepared picks the first added
     * track unless a selection changed it.
     */
    private int mSelectedTrackIndex;

    /**
     * Chooses the overlay window type in createSubtitleView.
     */
    private boolean mIsAppContext;
    private OnTimedTextListener mOnTimedTextListener;

    /**
     * True whenever a timed-text listener is set; the handler then sends text to the listener
     * instead of to the overlay TextView.
     */
    private boolean isInStandardAPIMode;
    /**
     * Kept so that a start runnable still pending can be removed before a new one is posted.
     */
    private Runnable mSubtitleRunable;

    private int mSubtitleChasetIndex = 0;
    /**
     * Starts true so the first handled message applies the style; each setter raises it only when
     * its value changes.
     */
    private boolean mSubtitleChanged = true;
    /**
     * Charset name passed to decodeSubtitle2; null until setSubtitleChaset maps a known index.
     */
    private String mSubtitleChaset = null;

    /**
     * Platform line separator, used to split listener text into lines in mTimeTextListener.
     */
    public static final String CRLF = System.getProperty("line.separator");

    public MediaPlayerSubTitle(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        isInStandardAPIMode = false;
        mIsMediaPrepared = false;
        mSelectedTrackIndex = 0;
    }

    /**
     * Ignores the holder and reports success, since subtitles are drawn in their own window.
     */
    public boolean setSubDisplay(SurfaceHolder holder) {
        return true;
    }

    @Override
    public void setDataSource(String path) {
        // A null context makes the three-argument overload run with isAppContext false.
        setDataSource(null, path);
    }

    @Override
    public void setDataSource(Context context, String path) {
        Log.d(TAG, "setStringDataSource " + path + ", " + (context == null));
        File f = null;
        // The "file:" prefix is stripped only for the existence check. A file that does not exist
        // is just logged and leaves all state as it was.
        if (path != null && path.startsWith("file:")) {
            f = new File(path.substring("file:".length()));
        } else {
            f = new File(path);
        }
        if (f.exists()) {
            try {
                // Builds a file URI, for example "/sdcard/a.mp4" becomes "file:/sdcard/a.mp4" and
                // "a.mp4" becomes "file:/a.mp4".
                if (!path.startsWith("file:")) {
                    if (path.startsWith("/")) {
                        path = "file:" + path;
                    } else {
                        path = "file:/" + path;
                    }
                }
                Uri u = Uri.parse(path);
                if (context == null) {
                    setDataSource(context, u, false);
                } else {
                    setDataSource(context, u, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "File is not existed. ");
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        setDataSource(context, uri, (context != null));
    }

    /**
     * Resets the session state for a new media. The handler is created only for content, file or
     * schemeless URIs; for other schemes subtitleHandler keeps its old value, and
     * startSubtitleProcedure returns early if it is null.
     */
    private void setDataSource(Context context, Uri uri, boolean isAppContext) {
        mSubtitleExtrator = new SubtitleExtrator(context, uri);
        // Assign info variables
        mContext = context;
        mIsAppContext = isAppContext;
        mUri = uri;
        mIsMediaPrepared = false;

        String scheme = uri.getScheme();
        Log.d(TAG, "setDataSource " + uri + ", scheme: " + scheme + ", isAppContext: " + isAppContext);
        try {
            if ("content".equals(scheme) || "file".equals(scheme)
                    || scheme == null) {
                // The handler, and so all view work, runs on this looper: the calling thread's own
                // if it has one, else the main thread's.
                Looper myLooper = Looper.myLooper();
                if (myLooper == null) {
                    myLooper = Looper.getMainLooper();
                }
                if (myLooper != null) {
                    subtitleHandler = new MediaSubtitleHandler(myLooper);
                    // Get system context if needed
                    getAppContextIfNeed();
                } else {
                    Log.e(TAG, "Start subtitle thread failed, looper null.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Get system context if needed
    private Context getAppContextIfNeed() {
        try {
            if (mContext != null) {
                return mContext;
            }
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method method = clazz.getMethod("currentApplication");
            Application app = (Application) method.invoke(null, (Object[]) null);
            if (app != null) {
                return app;
            } else {
                Log.e(TAG, "Get system context failed");
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Get system context failed, msg: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cancels a pending start, resets the decoder, marks the session running and posts the start
     * work to the handler thread. Every early-exit path inside the runnable sets
     * isSubtitleFinished and notifies mLock, so stopSubtitle does not wait out its full timeout.
     */
    private void startSubtitleProcedure(final Context ctx, final Uri uri, final boolean isAppContext,
            final boolean useExtSubPath) {
        if (subtitleHandler == null) {
            Log.e(TAG, "Subtitle handler null");
            return;
        }

        if (mSubtitleRunable != null) {
            subtitleHandler.removeCallbacks(mSubtitleRunable);
        }

        // Stop all decode subtitle
        SubContentUtil.reset();

        // Set before posting, so that a stopSubtitle call arriving before the runnable runs still
        // sees a running session and waits.
        runSubtitleThread = true;
        isSubtitleFinished = false;

        mSubtitleRunable = new Runnable() {
            public void run() {
                try {
                    // Fills mContext once, so later sessions reuse the context obtained here.
                    if (mContext == null) {
                        mContext = getAppContextIfNeed();
                        if (mContext == null) {
                            Log.e(TAG, "Get context failed");
                            isSubtitleFinished = true;
                            runSubtitleThread = false;
                            synchronized (mLock) {
                                mLock.notify();
                            }
                            return;
                        }
                    }

                    String subtitlePath = uri.toString();

                    hasExtSubtitle = (subtitlePath != null);
                    Log.d(TAG, "Has ext subtitle? " + hasExtSubtitle + " - "
                            + runSubtitleThread);
                    if (hasExtSubtitle && runSubtitleThread) {
                        // Views are created here on the handler thread, which is the thread that
                        // later updates them. Each session builds a new overlay; doRelease removed
                        // the previous one.
                        createSubtitleView(isAppContext);
                        Log.d(TAG, "Start ext subtitle runner. ");
                        subTitleThreadStart(subtitlePath);
                    } else {
                        isSubtitleFinished = true;
                        runSubtitleThread = false;
                        synchronized (mLock) {
                            mLock.notify();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSubtitleFinished = true;
                    runSubtitleThread = false;
                    synchronized (mLock) {
                        mLock.notify();
                    }
                }
            }
        };

        subtitleHandler.post(mSubtitleRunable);
    }

    /**
     * Builds a full-screen, translucent overlay that cannot take focus or touches and is anchored
     * bottom-centre. It is an application window for an app context, otherwise a toast window.
     * Both child views start GONE and are made visible by the handler.
     */
    private void createSubtitleView(boolean isAppContext) {
        mSubTitleText = new TextView(mContext);
        mSubTitleText.setTextSize(43);
        mSubTitleText.setText("");
        mSubTitleText.setGravity(Gravity.CENTER);
        mSubTitleText.setTextColor(Color.WHITE);
        mSubTitleText.setVisibility(View.GONE);

        mSubTitleImg = new ImageView(mContext);
        mSubTitleImg.setVisibility(View.GONE);

        // The 30 px bottom padding lifts the subtitle off the screen edge; updateSubtitleView
        // later adds mSubtitlePosition to it.
        mSubTitleText.setPadding(0, 0, 0, 30);
        mSubTitleImg.setPadding(0, 0, 0, 30);

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // To get Screen size
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        // Saved so picture subtitles are decoded to the screen width.
        mScreenWidth = dm.widthPixels;
        wmParams = new WindowManager.LayoutParams(mScreenWidth, dm.heightPixels,
                isAppContext ? WindowManager.LayoutParams.TYPE_APPLICATION
                        : WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        wmParams.windowAnimations = 0;
        wmParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        mSubTitleGroup = new LinearLayout(mContext);
        mSubTitleGroup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // LinearLayout defaults to horizontal, so the image sits to the left of the text.
        mSubTitleGroup.addView(mSubTitleImg, lp);
        mSubTitleGroup.addView(mSubTitleText, lp);
        mWindowManager.addView(mSubTitleGroup, wmParams);
    }

    @Override
    public void reset() {
        // Same as release: the out-of-band tracks are cleared as well.
        release();
    }

    @Override
    public void release() {
        mSubtitleExtrator.mOutOfBandSubtitleTracks.clear();
        doRelease();
    }

    /**
     * Signals the display thread to stop and detaches the overlay if it is attached. It does not
     * wait; stopSubtitle adds the wait.
     */
    private void doRelease() {
        try {
            runSubtitleThread = false;
            if (mSubTitleGroup != null && mSubTitleGroup.getParent() != null) {
                mWindowManager.removeView(mSubTitleGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnPreparedListener() {

    }

    /**
     * Runs on the decode thread. The player is queried only when the system property is null,
     * empty or parses to 0; a non-numeric value throws, the exception is caught, and framePerSec
     * is left unchanged.
     */
    public void setVideoFrameRate() {
        if (!hasExtSubtitle) return;
        try {
            String ffmpegSwitch = (String) ReflectionUtils.invokeStaticMethod(
                    "android.os.SystemProperties",
                    "get",
                    new Class[] { String.class, String.class },
                    "sys.ffmpeg_sf.switch",
                    null);

            if (ffmpegSwitch == null || "".equals(ffmpegSwitch)
                    || Integer.parseInt(ffmpegSwitch) == 0) {
                Parcel parcelParameter = (Parcel) ReflectionUtils.invokeMethod(
                        mMediaPlayer,
                        "getParcelParameter",
                        new Class[] { int.class },
                        KEY_PARAMETER_GET_VIDEO_FRAME_RATE);
                if (parcelParameter != null) {
                    framePerSec = parcelParameter.readDouble();
                    parcelParameter.recycle();
                    // A double rate of 0 falls back to the integer interface.
                    if (framePerSec == 0) {
                        framePerSec = (Integer) ReflectionUtils.invokeMethod(
                                mMediaPlayer,
                                "getIntParameter",
                                new Class[] { int.class },
                                KEY_PARAMETER_GET_VIDEO_FRAME_RATE);
                        Log.d(TAG, "Try use old interface to get frameRate");
                    }
                }

                // Floors the rate, for example 0 or 5 becomes 10.0 while 23.976 stays as it is.
                if (framePerSec < 10.0) {
                    framePerSec = 10.0;
                }

                Log.d(TAG, "onPrepared framePerSec:" + framePerSec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from the player, such as being called in a state it rejects, counts as not
     * playing, so the display loop just waits.
     */
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            try {
                return mMediaPlayer.isPlaying();
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Starts a decode thread and a display thread for one file. decodeResult is shared between
     * them: the decode thread fills it, and the display thread reads isPictureSub to choose
     * between bitmap and text handling.
     */
    public void subTitleThreadStart(final String subtitlePath) {
        if (subtitlePath == null || !hasExtSubtitle) {
            hasExtSubtitle = false;
            return;
        }

        final SubtitleDecoderResult decodeResult = new SubtitleDecoderResult();
        // The previous track's entries must not show while this one decodes.
        subtitleList = null;
        Thread decodeThread = new Thread() {
            public void run() {
                long startTime = System.currentTimeMillis();
                SubContentUtil.stopDecodeFlag = false;
                isShowingSubtitle = false;
                SubtitleDecoderResult result = SubContentUtil.decodeSubtitle2(subtitlePath, mSubtitleChaset);
                // The frame rate is fetched before updateMicroDVDSubtitle is given framePerSec, so
                // the conversion uses this file's video rate.
                if (result.isTextSub) {
                    setVideoFrameRate();
                    SubContentUtil.updateMicroDVDSubtitle(result.subtitleContentMap, framePerSec);
                }
                subtitleList = result.subtitleContentMap;
                decodeResult.setResult(result);
                Log.d(TAG, "Decode subtitlePath:" + subtitlePath + ", decode time: "
                        + (System.currentTimeMillis() - startTime) + " ms");
                Log.d(TAG, "result.subtitleContentMap.size()= "
                        + result.subtitleContentMap.size());
                decodeSubtitleFinish = true;
            }
        };
        decodeThread.start();

        subTitleShowThread = new Thread() {
            // currPos is the last polled player position in ms; showPos is the position at which
            // the current picture was shown.
            int currPos = 0;
            int showPos = 0;

            public void run() {
                // Duration in ms of the current entry, later clamped to between 1000 and 6000 ms
                // as described below.
                int delayTime = 0;
                Message msg = null;
                SubTitleContent content = null;
                SubTitleContent preContent = null;
                SubTitleContent nextContent = null;
                // Set after a picture is shown; the next pass that finds it still showing
                // prefetches the following entry's bitmap.
                boolean doGetNextContent = false;

                // Polls until runSubtitleThread is cleared; every pass ends in a sleep, 500 ms for
                // most formats.
                while (runSubtitleThread) {
                    if (subtitleList == null || subtitleList.size() == 0
                            || !hasExtSubtitle) {
                        Log.d(TAG, ">>>>>>>>>>>>>>waiting for decode subtitle finish");
                        currentSleep(500);
                        continue;
                    }

                    try {
                        // While paused nothing is sent, so whatever is on screen stays.
                        if (!isPlaying()) {
                            Log.d(TAG, ">>>>>>>>>>>>>>waiting for isPlaying");
                            currentSleep(500);
                            continue;
                        }

                        currPos = mMediaPlayer.getCurrentPosition();
                    } catch (Exception e) {
                        currentSleep(500);
                        e.printStackTrace();
                        continue;
                    }

                    if (decodeResult.isPictureSub) {
                        // && binds tighter than ||. The picture is hidden if the position moved
                        // further than the entry's duration from where it was shown, for example
                        // shown at 10000 with a 3000 ms duration and now at 14000 (4000 > 3000),
                        // or if the last fetched entry differs from the last shown one.
                        if (delayTime > 0 && Math.abs(showPos - currPos) > delayTime
                                || content != null && preContent != null
                                && content.getmSubTitleIndex() != preContent.getmSubTitleIndex()) {
                            clearAllMsg();
                            subtitleHandler.sendEmptyMessage(HIDE_IMGSUBTITLE);
                        }
                    }

                    // Null means no entry covers the position; only the text hide is sent and the
                    // loop sleeps an extra 200 ms.
                    content = SubContentUtil.getCurrentSubTitle(currPos, subtitleList);
                    if (content == null) {
                        currentSleep(200);
                        clearAllMsg();
                        subtitleHandler.sendEmptyMessage(HIDE_SUBTITLE);
                        continue;
                    }

                    delayTime = content.getmSubTitleEndTime() - content.getmSubTitleStartTime();
                    // When nothing is showing, a new entry is displayed. When something is
                    // showing, text is replaced if its line changed, or for pictures the next
                    // bitmap is prefetched.
                    if (!isShowingSubtitle) {
                        if (decodeResult.isPictureSub) {
                            /*
                             * Handle picture subtitle
                             */
                            // Not repeat decode
                            if (preContent != null
                                    && content.getmSubTitleIndex() == preContent.getmSubTitleIndex()) {
                                currentSleep(500);
                                continue;
                            }

                            // Reuses a prefetched bitmap when its index matches; otherwise decodes
                            // on this thread at screen width, which can take time.
                            if (runSubtitleThread && !content.hasSubTitleBmp()) {
                                if (nextContent != null && nextContent.hasSubTitleBmp()
                                        && nextContent.getmSubTitleIndex() == content.getmSubTitleIndex()) {
                                    content = nextContent;
                                    nextContent = null;
                                } else {
                                    SubContentUtil.decodePictureSubtitle(
                                            subtitlePath, content, decodeResult, mScreenWidth);
                                }
                            }

                            // If the position left the entry's range while decoding, the entry is
                            // recorded as handled and not shown.
                            if (currPos > content.getmSubTitleEndTime()
                                    || currPos < content.getmSubTitleStartTime()) {
                                Log.d(TAG, "Decode picture, but endtime changed. ");
                                preContent = content;
                                continue;
                            }

                            delayTime = content.getmSubTitleEndTime() - content.getmSubTitleStartTime();
                            showPos = currPos;
                            msg = new Message();
                            msg.what = SHOW_IMGSUBTITLE;
                            msg.obj = content.getmSubTitleBmp();

                            // Pending messages are cleared first so an old delayed hide cannot
                            // remove the new picture. HIDE is queued before SHOW so the handler
                            // drops the old bitmap before installing the new one.
                            clearAllMsg();
                            subtitleHandler.sendEmptyMessage(HIDE_IMGSUBTITLE);
                            subtitleHandler.sendMessage(msg);

                            // An end time of Integer.MAX_VALUE makes the duration huge; for
                            // example a start of 120000 gives MAX_VALUE-120000, capped to 6000 ms.
                            if (content.getmSubTitleEndTime() == Integer.MAX_VALUE) {
                                delayTime = (delayTime > 6000) ? 6000 : delayTime;
                                subtitleHandler.sendEmptyMessage(SHOW_LASTSUBTITLE);
                            }

                            // Very short entries stay at least one second, for example 400 becomes
                            // 1000.
                            if (delayTime < 1000) {
                                delayTime = 1000;
                            }
                            subtitleHandler.sendEmptyMessageDelayed(HIDE_IMGSUBTITLE, delayTime);
                            doGetNextContent = true;
                        } else {
                            /*
                             * Handle text subtitle
                             */
                            msg = new Message();
                            // Text follows the same clear, hide, show and timed-hide order as
                            // pictures, with the same 1000 to 6000 ms clamps.
                            msg.what = SHOW_SUBTITLE;
                            msg.obj = content.getmSubTitleLine();

                            clearAllMsg();
                            subtitleHandler.sendEmptyMessage(HIDE_SUBTITLE);
                            subtitleHandler.sendMessage(msg);
                            if (content.getmSubTitleEndTime() == Integer.MAX_VALUE) {
                                delayTime = delayTime > 6000 ? 6000 : delayTime;
                                subtitleHandler.sendEmptyMessage(SHOW_LASTSUBTITLE);
                            }
                            if (delayTime < 1000) {
                                delayTime = 1000;
                            }
                            subtitleHandler.sendEmptyMessageDelayed(HIDE_SUBTITLE, delayTime);
                        }
                        // Remembers the last shown entry for the index and line comparisons on
                        // later passes.
                        preContent = content;
                    } else {
                        // While text is showing, an entry with a different line replaces it at
                        // once without a hide first, and gets its own timed hide.
                        if (!decodeResult.isPictureSub
                                && preContent != null && content != null
                                && preContent.getmSubTitleLine() != null
                                && !preContent.getmSubTitleLine().equals(content.getmSubTitleLine())) {
                            clearAllMsg();
                            msg = new Message();
                            msg.what = SHOW_SUBTITLE;
                            msg.obj = content.getmSubTitleLine();
                            subtitleHandler.sendMessage(msg);

                            if (content.getmSubTitleEndTime() == Integer.MAX_VALUE) {
                                delayTime = delayTime > 6000 ? 6000 : delayTime;
                                subtitleHandler.sendEmptyMessage(SHOW_LASTSUBTITLE);
                            }
                            if (delayTime < 1000) {
                                delayTime = 1000;
                            }
                            subtitleHandler.sendEmptyMessageDelayed(HIDE_SUBTITLE, delayTime);
                            preContent = content;
                        } else if (doGetNextContent && preContent != null && content != null) {
                            doGetNextContent = false;
                            if (nextContent != null) {
                                nextContent.recycleSubTitleBmp();
                            }
                            nextContent = SubContentUtil.getNextSubtitleContent(content, subtitleList);
                            if (nextContent != null && !nextContent.hasSubTitleBmp()) {
                                SubContentUtil.decodePictureSubtitle(
                                        subtitlePath, nextContent, decodeResult, mScreenWidth);
                                Log.d(TAG, "Decode next subtitle: " + nextContent.getmSubTitleIndex()
                                        + ", " + content.getmSubTitleIndex());
                            }
                        }
                    }

                    if (subtitlePath.endsWith(".sub")) {
                        // ".sub" files poll faster: framePerSec ms for pictures (25 fps gives 25
                        // ms), ten times that for text (250 ms), with 10 as the lowest base.
                        long time = framePerSec > 10 ? (long) framePerSec : 10L;
                        if (!decodeResult.isPictureSub) {
                            time *= 10L;
                        }
                        currentSleep(time);
                    } else {
                        currentSleep(500);
                    }
                }
                Log.d(TAG, "show_subtitle and delay time:" + delayTime + " ms");
                // Frees the bitmaps this thread still holds before signalling that it has
                // finished.
                if (nextContent != null) {
                    nextContent.recycleSubTitleBmp();
                }
                if (content != null) {
                    content.recycleSubTitleBmp();
                }
                // Setting the flag and notifying under mLock wakes a stopSubtitle that is waiting.
                synchronized (mLock) {
                    isSubtitleFinished = true;
                    try {
                        mLock.notify();
                    } catch (Exception e) {
                    }
                }
            }
        };
        subTitleShowThread.start();
    }

    /**
     * An interrupt is logged and swallowed, so it cannot end the loop early; only
     * runSubtitleThread stops it.
     */
    private void currentSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every pending message of the five codes, so an earlier delayed hide or show cannot
     * act on a newer entry.
     */
    private void clearAllMsg() {
        if (subtitleHandler != null) {
            subtitleHandler.removeMessages(HIDE_IMGSUBTITLE);
            subtitleHandler.removeMessages(HIDE_SUBTITLE);
            subtitleHandler.removeMessages(SHOW_SUBTITLE);
            subtitleHandler.removeMessages(SHOW_LASTSUBTITLE);
            subtitleHandler.removeMessages(SHOW_IMGSUBTITLE);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void seekTo(int sec) {
    }

    @Override
    public void onMessageReceived(int msg, int ext1, int ext2) {
        // Only the prepared event is acted on; all other events are ignored.
        if (msg == MEDIA_PREPARED) {
            onPrepared();
        }
    }

    /**
     * Chooses a subtitle source in order of preference: any in-band track, then the out-of-band
     * track at mSelectedTrackIndex, then the first subtitle file found for mUri. Exceptions are
     * logged and nothing starts.
     */
    private void onPrepared() {
        try {
            TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            // Set before the in-band check, so getTrackInfoList works even when in-band subtitles
            // are used.
            mIsMediaPrepared = true;

            // Default use inband subtitle, using internal APIs
            if (hasInbandSubtitle(trackInfo)) {
                Log.d(TAG, "Default use inband subtile");
                return;
            }

            // Get the first external subtitles
            if (mSelectedTrackIndex >= 0 &&
                    mSelectedTrackIndex < mSubtitleExtrator.mOutOfBandSubtitleTracks.size()) {
                // use mOutOfBandSubtitleTracks
                TrackItem selectedTrackItem =
                    mSubtitleExtrator.mOutOfBandSubtitleTracks.get(mSelectedTrackIndex);
                // mSelectedTrackItem is not set on this path, so a later selectTrack of the same
                // index restarts through setSubPath, which returns early when the path and running
                // session match.
                setSubPath(selectedTrackItem.getPath());
                Log.d(TAG, "[onPrepared] use mOutOfBandSubtitleTracks");
            } else {
                // use mUri
                if (mUri == null) {
                    return;
                }
                // Stops any running session before scanning for files, even when none is found.
                stopSubtitle();
                allsubtitlePath = SubContentUtil.getSubTitleFile(mContext, mUri);
                if (allsubtitlePath == null || allsubtitlePath.size() <= 0
                        || allsubtitlePath.get(0) == null) {
                    return;
                }

                String subtitlePath = allsubtitlePath.get(0);
                String mimeType = null;
                // Tags a VobSub pair so createTrackInfo gives it the subtitle track type.
                if (isVobSub(subtitlePath)) {
                    mimeType = MEDIA_MIMETYPE_TEXT_MATROSKA_VOBSUB;
                }
                // The track is recorded only if setSubPath accepted the path.
                if (setSubPath(subtitlePath)) {
                    mSelectedTrackItem = createTrackInfo(subtitlePath, mimeType);
                }
                Log.d(TAG, "[onPrepared] use mUri --> subtitle");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only for a path ending in ".sub" or ".idx" (case-sensitive) whose sibling ".idx"
     * exists; for example "/m/a.sub" checks "/m/a.idx".
     */
    private boolean isVobSub(String subtitlePath) {
        if (subtitlePath == null || "".equals(subtitlePath)) return false;
        if (subtitlePath.endsWith(".sub") || subtitlePath.endsWith(".idx")) {
            String subtitleIdxPath =
                subtitlePath.substring(0, subtitlePath.lastIndexOf(".")) + ".idx";
            if (new File(subtitleIdxPath).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any track is timed text or has type 4; a null array counts as none.
     */
    private boolean hasInbandSubtitle(TrackInfo[] trackInfo) {
        if (trackInfo == null) {
            return false;
        }

        for (TrackInfo track : trackInfo) {
            if (track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ||
                    track.getTrackType() == MEDIA_TRACK_TYPE_SUBTITLE) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void invoke(String method, Object param1, Object param2) {
        Log.d(TAG, "[" + method + "] params1: " + param1 + ", params2: " + param2);
        if ("addTimedTextSource".equals(method)) {
            if (param1 instanceof String && param2 instanceof String) {
                addTimedTextSource((String) param1, (String) param2);
                return;
            }
        } else if ("getTrackInfoList".equals(method)) {
            // mMediaPlayer.getTrackInfo() don't contain external track info, so
            // use this method to contain external track info
            if (param2 != null) {
                @SuppressWarnings("unchecked")
                Vector<TrackInfo> vecTrackInfo = (Vector<TrackInfo>) param2;
                // The caller's vector is filled in place; nothing is returned to the caller.
                getTrackInfoList(vecTrackInfo);
            }
            return;
        } else if ("selectOrDeselectTrack".equals(method)) {
            if (param1 != null && param2 != null) {

                int track = (Integer) param1;
                boolean isSelect = (Boolean) param2;
                selectOrDeselectTrack(track, isSelect);
            }
        }else if("setOnTimedTextListener".equals(method)){
            if(param1 != null){
                setOnTimedTextListener(param1);
            }
        }
    }

    /**
     * Only registers the track after checking its path; display does not start until onPrepared or
     * a track selection.
     */
    private boolean addTimedTextSource(String path, String mimeType) {
        if (path == null || "".equals(path)) {
            Log.w(TAG, "Invalid subtitle path, null. ");
            return false;
        }

        String subPath = getRealSubtitlePath(path);
        Log.d(TAG, "[addTimedTextSource] subtitle path: " + subPath);
        if (subPath != null) {
            addTrackInfo(subPath, mimeType);
            return true;
        }
        return false;
    }

    /**
     * A non-null listener switches the handler to listener mode; null switches it back to the
     * overlay.
     */
    public void setOnTimedTextListener(Object listener){
        Log.d(TAG, "setOnTimedTextListener (2) ");
        mOnTimedTextListener = (OnTimedTextListener)listener;
        isInStandardAPIMode = (mOnTimedTextListener != null);
    }


    public boolean setSubPath(String subPath) {
        return setSubPath(subPath, null);
    }

    /**
     * Resolves the path and restarts display unless the same path is already selected and running.
     * Returns false for an empty, missing or unsupported path, in which case the running session
     * is left alone.
     */
    public boolean setSubPath(String subPath, String mimeType) {
        Log.d(TAG, "Set subtitle path: " + subPath);
        if (subPath == null || "".equals(subPath)) {
            Log.w(TAG, "Invalid subtitle path, null. ");
            return false;
        }

        String realSubPath = getRealSubtitlePath(subPath);
        Log.d(TAG, "Real subtitle path: " + realSubPath);

        if (realSubPath != null) {
            // Avoid set the same path
            if (mSelectedTrackItem != null && realSubPath.equals(mSelectedTrackItem.getPath())
                    && runSubtitleThread) {

                Log.d(TAG, "[setSubPath] already start subtitle path: " + realSubPath);
                return true;
            }
            // stop thread
            stopSubtitle();
            startSubtitle(realSubPath);
        } else {
            Log.w(TAG, "Invalid subtitle path. ");
            return false;
        }

        return true;
    }

    /**
     * A plain path parses to a schemeless Uri whose toString gives back the same path, which the
     * runnable then decodes.
     */
    private void startSubtitle(String path) {
        Uri mediaUri = Uri.parse(path);
        startSubtitleProcedure(mContext, mediaUri, mIsAppContext, true);
    }

    /**
     * Signals the stop and then waits up to 1500 ms if the session is not yet finished. The wait
     * can end early from a notify or time out while the thread is still in a decode or sleep; the
     * warning below marks that case.
     */
    private void stopSubtitle() {
        Log.d(TAG, "stopSubtitle... ");

        doRelease();
        // Joint the subtilte thread
        synchronized (mLock) {
            if (!isSubtitleFinished) {
                try {
                    // Waiting the subtitle finished
                    Log.d(TAG, "Waiting subtitle finish... ");
                    mLock.wait(1500);
                    Log.d(TAG, "Subtitle may be finished. ");
                } catch (Exception e) {
                }
            }
        }
        if (!isSubtitleFinished) {
            Log.w(TAG, "Subtitle still running. ");
        }
    }

    /**
     * Duplicates are skipped according to TrackItem.equals, which indexOf uses. The new item is
     * returned even when it was not added.
     */
    public TrackItem addTrackInfo(String path, String mimeType) {

        TrackItem trackItem = createTrackInfo(path, mimeType);
        if (mSubtitleExtrator.mOutOfBandSubtitleTracks.indexOf(trackItem) < 0) {
            mSubtitleExtrator.mOutOfBandSubtitleTracks.add(trackItem);
        }
        Log.d(TAG, "addTrackInfo size: "
                + mSubtitleExtrator.mOutOfBandSubtitleTracks.size() + ", path: "
                + path);

        return trackItem;
    }

    /**
     * VobSub, by mime type or by file pair, becomes a subtitle track and everything else timed
     * text; the language is always "und".
     */
    public TrackItem createTrackInfo(String path, String mimeType) {
        final int trackType;
        if (MEDIA_MIMETYPE_TEXT_MATROSKA_VOBSUB.equals(mimeType) ||
                isVobSub(path)) {
            trackType = TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;
        } else {
            trackType = TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
        }

        TrackItem trackInfo = new TrackItem();
        trackInfo.setTrackType(trackType);
        trackInfo.setMime(mimeType);
        trackInfo.setPath(path);
        trackInfo.setLanguage("und");

        return trackInfo;
    }

    public Vector<TrackInfo> getTrackInfoList() {
        return mSubtitleExtrator.getTrackInfo();
    }

    /**
     * Returns the list unchanged before prepare. Afterwards it appends one TrackInfo per
     * out-of-band track, built through TrackInfo's Parcel constructor by reflection. It stops at
     * the first failure, keeping any tracks already added.
     */
    public Vector<TrackInfo> getTrackInfoList(Vector<TrackInfo> trackList) {
        if (!mIsMediaPrepared) {
            Log.d(TAG, "[getTrackInfoList] media player doesn't prepared");
            return trackList;
        }

        Log.d(TAG, "mOutOfBandSubtitleTracks size: "
                + mSubtitleExtrator.mOutOfBandSubtitleTracks.size());

        // The Parcel fields are written in the order the TrackInfo(Parcel) constructor reads them:
        // type, mime and language, then three extra ints only for subtitle-type tracks, then a
        // final int. Changing the order or count breaks construction.
        for (TrackItem trackItem : mSubtitleExtrator.mOutOfBandSubtitleTracks) {
            Parcel p = Parcel.obtain();
            p.writeInt(trackItem.getTrackType());
            p.writeString(trackItem.getMime());
            p.writeString(trackItem.getLanguage());
            if (trackItem.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                p.writeInt(0);
                p.writeInt(0);
                p.writeInt(0);
            }
            p.writeInt(1);
            // Rewinds so the constructor reads from the first written int.
            p.setDataPosition(0);

            Object trackObj = ReflectionUtils.newInstance(
                    TrackInfo.class,
                    new Class[] { Parcel.class },
                    p
                    );
            p.recycle();
            if (trackObj == null) {
                Log.d(TAG, "getTrackInfoList: null");
                return trackList;
            }

            TrackInfo trackInfo = (TrackInfo) trackObj;
            trackList.add(trackInfo);
        }

        return trackList;
    }

    public void selectTrack(int index) {
        selectOrDeselectTrack(index, true);
    }

    public void deselectTrack(int index) {
        selectOrDeselectTrack(index, false);
    }

    /**
     * Notifies the listener with null only when subtitles were already disabled before this call,
     * then stores the new state that showTimedText checks.
     */
    public void enableSubtitle(boolean enable) {
        if (!mSubtitleState) {
            // exit
            notifyTimedTextListener(null);
        }

        mSubtitleState = enable;
        Log.e(TAG, "[enableSubtitle] mSubtitleState = " + mSubtitleState);
    }

    /**
     * The index is stored even when it is out of range, so a later onPrepared falls back to the
     * file scan. Selecting compares items by identity; deselecting stops display only for the
     * selected item.
     */
    public void selectOrDeselectTrack(int index, boolean select) {
        // the index must be map the Vector<TrackInfo> list
        mSelectedTrackIndex = index;

        if (index < 0 ||
                index >= mSubtitleExtrator.mOutOfBandSubtitleTracks.size()) {
            Log.e(TAG, "[selectOrDeselectTrack] Invalid index track. ");
            return;
        }

        Log.d(TAG, "[selectOrDeselectTrack] index track: " + index + ", "
                + "    total size: " + mSubtitleExtrator.mOutOfBandSubtitleTracks.size());

        TrackItem trackItem = mSubtitleExtrator.mOutOfBandSubtitleTracks.get(index);
        if (select) {
            // select
            if (mSelectedTrackItem == trackItem) {
                Log.d(TAG, "[selectOrDeselectTrack] already select index: " + index);
            } else if (setSubPath(trackItem.getPath())) {
                mSelectedTrackItem = trackItem;
            }
        } else if (mSelectedTrackItem == trackItem) {
            // deselect
            mSelectedTrackItem = null;
            stopSubtitle();
        }
    }

    /**
     * Strips "file:" and requires the file to exist. An ".idx" path is mapped to its sibling
     * ".sub", which must also exist, for example "file:/m/A.IDX" becomes "/m/A.sub". Otherwise the
     * lowercase path must end with one of SubContentUtil.SUBTITLETYPESTR, else the result is null.
     */
    public String getRealSubtitlePath(String path) {
        if (path != null && path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        if (!new File(path).exists()) {
            return null;
        }
        String lowercasePath = path.toLowerCase();

        // Handle the vobsub
        if (lowercasePath.endsWith(".idx")) {
            path = path.substring(0, path.lastIndexOf(".")) + ".sub";
            if (!new File(path).exists()) {
                return null;
            } else {
                return path;
            }
        }

        for (String ext : SubContentUtil.SUBTITLETYPESTR) {
            if (lowercasePath.endsWith(ext)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Converts a line to a TimedText for the listener; null text sends a clear instead.
     */
    public void showTimedText(String text, int startTime) {
        if (!mSubtitleState) {
            return;
        }
        if (text == null) {
            notifyTimedTextListener(null);
            return;
        }

        // Tags other than those starting with "br" are stripped only when the text begins with
        // "<", for example "<i>Hi</i><br>yo" gives "Hi<br>yo" and then "Hi\r\nyo".
        if (text.startsWith("<")) {
            String reg = "<(?!br).*?>";
            text = text.replaceAll(reg, "");
        }
        text = text.replaceAll("<br>", "\r\n");
        Parcel parcel = Parcel.obtain();
        // Fields are written tag first, in the order TimedText(Parcel) reads them: start time,
        // text bytes in the default charset, colour and font size, then the position and three
        // zeros. Changing the order breaks parsing.
        parcel.writeInt(KEY_LOCAL_SETTING);
        parcel.writeInt(KEY_START_TIME);
        parcel.writeInt(startTime);
        parcel.writeInt(KEY_STRUCT_TEXT);
        byte[] buf = text.getBytes();
        parcel.writeInt(buf.length);
        parcel.writeByteArray(buf);

        parcel.writeInt(KEY_STRUCT_STYLE_LIST);
        parcel.writeInt(KEY_TEXT_COLOR_RGBA);
        parcel.writeInt(mSubtitleColor);
        parcel.writeInt(KEY_FONT_SIZE);
        parcel.writeInt(mSubtitleFontSize);
        parcel.writeInt(KEY_STRUCT_TEXT_POS);
        parcel.writeInt(mSubtitlePosition);
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.writeInt(0);

        TimedText tt = new TimedText(parcel);
        parcel.recycle();
        notifyTimedTextListener(tt);
    }

    /**
     * A null TimedText tells the listener to clear the subtitle.
     */
    private void notifyTimedTextListener(TimedText tt) {
        if (mOnTimedTextListener != null && mMediaPlayer != null) {
            mOnTimedTextListener.onTimedText(mMediaPlayer, tt);
        }
    }

    /**
     * Returns 0 if the player throws.
     */
    public int getCurrentPosition() {
        int time = 0;

        try {
            time = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
        }

        return time;
    }

    /**
     * Maps indexes 0 to 5 to colours and anything else to white; the style is reapplied only when
     * the colour actually changes.
     */
    public void setSubtitleColor(int color) {
        int oldColor = mSubtitleColor;
        switch (color) {
        case 0: // white
            mSubtitleColor = Color.WHITE;
            break;
        case 1: // black
            mSubtitleColor = Color.BLACK;
            break;
        case 2: // red
            mSubtitleColor = Color.RED;
            break;
        case 3: // yellow
            mSubtitleColor = Color.YELLOW;
            break;
        case 4: // blue
            mSubtitleColor = Color.BLUE;
            break;
        case 5: // green
            mSubtitleColor = Color.GREEN;
            break;
        default:
            mSubtitleColor = Color.WHITE;
            break;
        }
        if (mSubtitleColor != oldColor) {
            mSubtitleChanged = true;
        }
    }

    public void setSubtitlePosition(int position) {
        if (mSubtitlePosition != position) {
            mSubtitleChanged = true;
        }
        mSubtitlePosition = position;
    }

    public void setSubtitleSize(int size) {
        if (mSubtitleFontSize != size) {
            mSubtitleChanged = true;
        }
        mSubtitleFontSize = size;
    }

    /**
     * Maps an index to a charset name, with null for unknown indexes. The name is read only when a
     * decode thread starts, so a change affects the next session, not the text already on screen.
     */
    public void setSubtitleChaset(int index) {
        if (mSubtitleChasetIndex != index) {
            mSubtitleChanged = true;
        }
        mSubtitleChasetIndex = index;

        switch (index) {
        case 0: // Big5
            mSubtitleChaset = "Big5";
            break;
        case 1: // UTF-8
            mSubtitleChaset = "UTF-8";
            break;
        case 2: // ISO-8859-1
            mSubtitleChaset = "ISO-8859-1";
            break;
        case 3: // ISO-8859-2
            mSubtitleChaset = "ISO-8859-2";
            break;
        case 4: // ISO-8859-3
            mSubtitleChaset = "ISO-8859-3";
            break;
        case 5: // ISO-8859-4
            mSubtitleChaset = "ISO-8859-4";
            break;
        case 6: // ISO-8859-5
            mSubtitleChaset = "ISO-8859-5";
            break;
        case 7: // ISO-8859-6
            mSubtitleChaset = "ISO-8859-6";
            break;
        case 8: // ISO-8859-7
            mSubtitleChaset = "ISO-8859-7";
            break;
        case 9: // ISO-8859-8
            mSubtitleChaset = "ISO-8859-8";
            break;
        case 10: // ISO-8859-9
            mSubtitleChaset = "ISO-8859-9";
            break;
        case 11: // ISO-8859-10
            mSubtitleChaset = "ISO-8859-10";
            break;
        case 12: // TIS-620
            mSubtitleChaset = "TIS-620";
            break;
        case 13: // ISO-8859-13
            mSubtitleChaset = "ISO-8859-13";
            break;
        case 14: // ISO-8859-14
            mSubtitleChaset = "ISO-8859-14";
            break;
        case 15: // ISO-8859-15
            mSubtitleChaset = "ISO-8859-15";
            break;
        case 16: // ISO-8859-16
            mSubtitleChaset = "ISO-8859-16";
            break;
        case 17: // UTF-16LE
            mSubtitleChaset = "UTF-16LE";
            break;
        case 18: // UTF-16BE
            mSubtitleChaset = "UTF-16BE";
            break;
        case 19: // GBK
            mSubtitleChaset = "GBK";
            break;
        case 20: // windows-1250
            mSubtitleChaset = "windows-1250";
            break;
        case 21: // windows-1251
            mSubtitleChaset = "windows-1251";
            break;
        case 22: // windows-1252
            mSubtitleChaset = "windows-1252";
            break;
        case 23: // windows-1253
            mSubtitleChaset = "windows-1253";
            break;
        case 24: // windows-1254
            mSubtitleChaset = "windows-1254";
            break;
        case 25: // windows-1255
            mSubtitleChaset = "windows-1255";
            break;
        case 26: // windows-1256
            mSubtitleChaset = "windows-1256";
            break;
        case 27: // windows-1257
            mSubtitleChaset = "windows-1257";
            break;
        case 28: // windows-1258
            mSubtitleChaset = "windows-1258";
            break;
        default:
            mSubtitleChaset = null;
            break;
        }
    }

    /**
     * Runs on the looper chosen in setDataSource; every view change and listener call made from
     * the display thread goes through here.
     */
    class MediaSubtitleHandler extends Handler {
        public MediaSubtitleHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Applies any pending style change before handling each message.
            updateSubtitleView();
            switch (msg.what) {
            case SHOW_SUBTITLE:

                if (isInStandardAPIMode) {
                    // In listener mode the start time is the player's position when the message is
                    // handled.
                    showTimedText((String) msg.obj, getCurrentPosition());
                } else {
                    if (mSubTitleText.getVisibility() != View.VISIBLE) {
                        mSubTitleText.setVisibility(View.VISIBLE);
                    }
                    mSubTitleText.setText(Html.fromHtml((String)msg.obj));
                }
                isShowingSubtitle = true;
                break;
            case HIDE_SUBTITLE:

                // In listener mode, when something is showing, the listener is told to clear.
                // Otherwise the text is blanked; if the view does not exist yet, the hide is
                // retried every 500 ms.
                if (isInStandardAPIMode && isShowingSubtitle) {
                    notifyTimedTextListener(null);
                } else {
                	if(mSubTitleText!=null){
                		mSubTitleText.setText("         \t");
                		isShowingSubtitle = false;
                	}else{
                		sendEmptyMessageDelayed(HIDE_SUBTITLE, 500);
                	}
                }
                break;
            case SHOW_IMGSUBTITLE:
                Log.d(TAG, "----> TIMED_IMG_SUBTITLE:" + msg.obj);
                if (mSubTitleImg.getVisibility() != View.VISIBLE) {
                    mSubTitleImg.setVisibility(View.VISIBLE);
                }
                Bitmap bitmap = (Bitmap) msg.obj;
                mSubTitleImg.setImageBitmap(bitmap);
                // The previous bitmap is freed only after the view has been given the new one.
                if (mSubTitleBitmap != null && !mSubTitleBitmap.isRecycled()) {
                    mSubTitleBitmap.recycle();
                }
                mSubTitleBitmap = bitmap;
                isShowingSubtitle = true;
                break;
            case HIDE_IMGSUBTITLE:

                mSubTitleImg.setImageBitmap(null);
                isShowingSubtitle = false;
                // mSubTitleBitmap still refers to the freed bitmap; the isRecycled checks stop it
                // being recycled a second time.
                if (mSubTitleBitmap != null && !mSubTitleBitmap.isRecycled()) {
                    mSubTitleBitmap.recycle();
                }
                break;
            case SHOW_LASTSUBTITLE:

                // Clears isShowingSubtitle and, in listener mode, clears the listener.
                if (isInStandardAPIMode && isShowingSubtitle) {
                    notifyTimedTextListener(null);
                }
                isShowingSubtitle = false;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Applies style once per change: size, colour, and padding with the position on top and 30
     * plus the position below, for example 20 gives 20 and 50.
     */
    private void updateSubtitleView() {
        if (mSubTitleText != null && mSubtitleChanged) {
            mSubtitleChanged = false;
            mSubTitleText.setTextSize(mSubtitleFontSize);
            mSubTitleText.setTextColor(mSubtitleColor);
            mSubTitleText.setPadding(0, mSubtitlePosition, 0, 30 + mSubtitlePosition);
            mSubTitleImg.setPadding(0, mSubtitlePosition, 0, 30 + mSubtitlePosition);
        }
    }

    /**
     * Joins the lines of the player's timed text with "<br>" for Html.fromHtml, shows the result,
     * and schedules a hide after a fixed 2000 ms.
     */
    OnTimedTextListener mTimeTextListener = new OnTimedTextListener() {
        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (mp == null || text == null) {
                return;
            }

            String strSubDataSrc = text.getText();
            if (strSubDataSrc == null) {
                return;
            }

            String strSubDataDst = "";
            int strSubDataSrcLen = strSubDataSrc.length();
            int iCRLFIndex = 0;
            int iLastCRLFIndex = strSubDataSrc.lastIndexOf(CRLF);
            int iSubstrStart = 0;
            int iSubstrEnd = 0;
            // With "\n" as separator, "a\nb" gives first index 1, so "a<br>" is appended and the
            // start becomes 2. Index 1 is also the last separator, so "b" is appended, giving
            // "a<br>b".
            while (iCRLFIndex >= 0 && iCRLFIndex < strSubDataSrc.length()) {
                iCRLFIndex = strSubDataSrc.indexOf(CRLF, iSubstrStart);
                // A separator at index 0 is skipped. If no later separator follows, the loop ends
                // with nothing collected.
                if (iCRLFIndex == 0) { // no subtitle data
                    iSubstrStart = iSubstrStart + CRLF.length();
                    continue;
                } else if (iCRLFIndex >= 1) { // found subtitle data
                    iSubstrEnd = iCRLFIndex;
                    strSubDataDst =
                            strSubDataDst +
                            strSubDataSrc.substring(iSubstrStart, iSubstrEnd);
                    strSubDataDst = strSubDataDst + "<br>";
                    iSubstrStart = iSubstrEnd + CRLF.length();
                }

                if (iLastCRLFIndex >= 0) { // the last line!
                    if (iCRLFIndex == iLastCRLFIndex) {
                        strSubDataDst =
                                strSubDataDst +
                                strSubDataSrc.substring(iLastCRLFIndex + CRLF.length());
                        break; // get all subtitle data
                    }
                }
            }
            // When nothing was collected, such as text with no separator, the original text is
            // shown.
            if (strSubDataDst == "") {
                strSubDataDst = strSubDataSrc;
            }

            Message msg = new Message();
            msg.what = SHOW_SUBTITLE;
            msg.obj = strSubDataDst;
            subtitleHandler.sendMessage(msg);

            subtitleHandler.sendEmptyMessageDelayed(HIDE_SUBTITLE, 2000);
        }
    };
}

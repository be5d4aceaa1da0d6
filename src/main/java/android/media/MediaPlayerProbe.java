/*
 * Observes a MediaPlayer's lifecycle and turns it into broadcast intents with the action
 * MEDIA_PLAY_MONITOR_MESSAGE, each tagged with an event type and the player's audio session id.
 * setDataSource must come first: it resolves a Context, sends PLAY_PREPARE and starts a handler
 * loop that sends a cache report every 10 seconds while the player is active. Transport calls
 * update a small state enum and emit pause, resume and quit events. Native info codes passed to
 * onMessageReceived become start, seek and buffering events, with flags pairing each start with
 * its end. Every broadcast goes through one helper that needs the Context and swallows failures.
 */
package android.media;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.utils.ReflectionUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

public class MediaPlayerProbe extends AbstractMediaPlayerPlugin{

    /**
     * Parameter keys passed to the player's getIntParameter through reflection; the bitrate key
     * feeds PLAY_START and the two cache keys feed the periodic report.
     */
    public final static int KEY_PARAMETER_GET_FF_BITRATE = 1860;
    public final static int KEY_PARAMETER_GET_CACHE_DURATION = 1861;
    public final static int KEY_PARAMETER_GETBUFFERSTATUS = 1206;
    
    /**
     * Native event codes as delivered to onMessageReceived; of these, only MEDIA_INFO is acted on
     * there.
     */
    private final static int MEDIA_PREPARED = 1;
    private final static int MEDIA_PLAYBACK_COMPLETE = 2;
    private final static int MEDIA_BUFFERING_UPDATE = 3;
    private final static int MEDIA_SEEK_COMPLETE = 4;
    private final static int MEDIA_SET_VIDEO_SIZE = 5;
    private final static int MEDIA_TIMED_TEXT = 99;
    private final static int MEDIA_ERROR = 100;
    private final static int MEDIA_INFO = 200;

    /**
     * Values of ext1 under MEDIA_INFO that onMessageReceived maps to PLAY_START, SEEK_START and
     * SEEK_END.
     */
    private static final int MEDIA_INFO_RENDERING_START = 3;
    private static final int MEDIA_INFO_SEEK_START = 1880;
    private static final int MEDIA_INFO_SEEK_END = 1881;

    public final static String TAG = "MediaPlayerProbe";
    /**
     * Action shared by every event; receivers tell events apart by the K_TYPE extra.
     */
    public final static String ACTION = "MEDIA_PLAY_MONITOR_MESSAGE";
    // Only receivers that hold it get the events, which carry the playback URL.
    public final static String PERMISSION = android.Manifest.permission.MEDIA_CONTENT_CONTROL;
    /**
     * Extra keys; each must be read back with the type it was put with: K_ID, K_PLAYTIME and
     * K_BITRATE are ints and the time stamps are longs, as dumpMsg shows.
     */
    public final static String K_TYPE = "TYPE";
    public final static String K_ID = "ID";
    public final static String K_URL = "URL";
    public final static String K_STARTTIME = "START_TIME";
    public final static String K_ENDTIME = "END_TIME";
    public final static String K_PLAYTIME = "PLAY_TIME";
    public final static String K_TIME = "TIME";
    public final static String K_BITRATE = "BITRATE";
    public final static String K_SECONDS = "SECONDS";


    /**
     * Cache report period in milliseconds: 10 * 1000 = 10,000 ms, so one report every 10 seconds.
     */
    private final static int REPORT_CACHE_INTERVAL = 10 * 1000;

    private MediaPlayer mMediaPlayer = null;
    private Uri mUri;
    /**
     * Audio session id read from the player in setDataSource; it stays 0 until then and becomes
     * the K_ID of each event.
     */
    private int mSessionId = 0;
    private long mSessionTime = 0;
    /**
     * Context used for broadcasting; it is null until setDataSource resolves one, and while it is
     * null every event is dropped.
     */
    private Context mContext = null;
    /**
     * Bound to the looper of the thread that called setDataSource, or to the main looper; it runs
     * the cache report loop.
     */
    private Handler mMainHandler = null;
    private boolean mIsAppContext;
    /**
     * True only when the system property media.probe.debug is "1"; it gates logDebug and dumpMsg.
     */
    private  boolean mEnabledPrint;

    /**
     * Pairing flags: an end event is sent only after its start event, and a buffering start during
     * a seek is ignored.
     */
    private boolean mIsSeekStart;
    private boolean mIsBufferStart;
    /**
     * Set in setDataSource and cleared in release; the cache loop stops once it is false.
     */
    private boolean mIsPlayerStart;

    @Override
    public void invoke(String key, Object value1, Object value2) {
    }

    /**
     * Of these states, the class only ever assigns IDLE, INITIALIZED, STARTED, PAUSED and STOPPED.
     */
    enum PlayerStatus {
        PLAYER_STATE_ERROR, PLAYER_IDLE, PLAYER_INITIALIZED, PLAYER_PREPARING, PLAYER_PREPARED, PLAYER_STARTED, PLAYER_PAUSED, PLAYER_STOPPED, PLAYER_PLAYBACK_COMPLETE
    }

    private PlayerStatus mState;

    /**
     * Position, session id and parameters are read from this player; nothing is sent until
     * setDataSource runs.
     */
    public MediaPlayerProbe(MediaPlayer player) {
        mMediaPlayer = player;
        mState = PlayerStatus.PLAYER_IDLE;
        mIsSeekStart = false;
        mIsBufferStart = false;
        mIsPlayerStart = false;
    }

    @Override
    public void setDataSource(String path) {
        setDataSource(null, path);
    }

    @Override
    public void setDataSource(Context context, String path) {
        setDataSource(context, Uri.parse(path));
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        // A caller-supplied context marks the source as an app context; the String-only overload
        // passes null, so the current application is looked up instead.
        setDataSource(context, uri, context != null);
    }

    private void setDataSource(Context context, Uri uri, boolean isAppContext) {
        setDataSource(context, uri, isAppContext, false);
    }
    private void setDataSource(Context context, Uri uri, boolean isAppContext, boolean useExtSubPath) {
        logDebug("setDataSource");
        try {
            // SystemProperties is read through reflection with a null default, so when the
            // property is unset the flag stays false.
            Object debugProperty = ReflectionUtils.invokeStaticMethod("android.os.SystemProperties",
                    "get", new Class[]{String.class, String.class}, "media.probe.debug", null);
            mEnabledPrint =  "1".equals(debugProperty);
            mUri = uri;
            mSessionId = mMediaPlayer.getAudioSessionId();
            mSessionTime = System.currentTimeMillis();
            mIsAppContext = isAppContext;
            mContext =  context;
            if (mContext == null) {
                // With no caller context, the current Application is fetched reflectively from
                // ActivityThread.
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                mContext = (Application) method.invoke(null, (Object[]) null);
                if(mContext == null) {
                    // currentApplication returned null
                    Log.e(TAG, "setDataSource " + uri +", System context is null. ");
                    // Returning here leaves the state unchanged, sends no PLAY_PREPARE and starts
                    // no cache loop; later events are dropped for lack of a context.
                    return;
                }
            }
            mState = PlayerStatus.PLAYER_INITIALIZED;
            sendPlayPrepare();
            // Uses the calling thread's looper when it has one, else the main looper, so the
            // report always runs on a thread that is looping.
            Looper looper = Looper.myLooper();
            if (looper == null) {
               looper = Looper.getMainLooper();
            }
            mIsPlayerStart = true;
            if (looper != null) {
               mMainHandler = new Handler(looper);
               // The first report fires 10 s after setup, and each run re-posts itself.
               mMainHandler.postDelayed(mReportCacheAction, REPORT_CACHE_INTERVAL);
            }
        } catch (Exception e) {
            // Any failure, including in the reflective lookups, is logged and not rethrown, so the
            // caller never gets an exception from the probe.
            Log.d(TAG, "setDataSource failed. " + uri);
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int sec) {

    }

    @Override
    public void pause() {
        logDebug("pause");
        // The pause event is sent on every call, whatever the previous state was.
        sendPause();
        mState = PlayerStatus.PLAYER_PAUSED;
    }

    @Override
    public void start() {
        logDebug("start");
        // Only a start that follows a pause sends RESUME_MESSAGE; the first start sends nothing,
        // because PLAY_START comes from the rendering-start info code.
        if ( mState == PlayerStatus.PLAYER_PAUSED) {
            sendResume();
        }
        mState = PlayerStatus.PLAYER_STARTED;
    }

    @Override
    public void stop() {
        logDebug("stop");
        // Sends no event; on its next run the cache loop sees STOPPED and stops re-posting.
        mState = PlayerStatus.PLAYER_STOPPED;
    }

    @Override
    public void reset() {
        logDebug("reset");
        // Reset is handled as release: it sends PLAY_QUIT if active and returns to IDLE, so
        // setDataSource must be called again to resume reporting.
        release();
    }

    @Override
    public void release() {
        logDebug("release");
        mIsPlayerStart = false;
        // Skipping IDLE keeps a second release, or one made before setup finished, from sending a
        // duplicate PLAY_QUIT.
        if (mState != PlayerStatus.PLAYER_IDLE) {
            sendQuit();
        }
        if  (mMainHandler != null) {
            // Removes a pending report; the flag and state checks in the runnable also end any run
            // that is already queued.
            mMainHandler.removeCallbacks(mReportCacheAction);
        }
        mState = PlayerStatus.PLAYER_IDLE;
    }

    @Override
    public void onMessageReceived(int msg, int ext1, int ext2) {
        logDebug("onMessageReceived, msg: " + msg + ", ext1: " + ext1 + ", ext2: " + ext2);
        // Only MEDIA_INFO is handled; other codes, including errors and completion, send nothing.
        switch (msg) {
            case MEDIA_INFO:
                if (ext1 == MEDIA_INFO_RENDERING_START) {
                    sendPlayStart();
                } else if (ext1 == MEDIA_INFO_SEEK_START) {
                    mIsSeekStart = true;
                    sendSeekStart();
                } else if (ext1 == MEDIA_INFO_SEEK_END) {
                   // A seek end with no recorded seek start is dropped, so each SEEK_END follows
                   // one SEEK_START.
                   if (!mIsSeekStart) {
                      logDebug("Seek no start. ");
                      return;
                   }
                   mIsSeekStart = false;
                   sendSeekEnd();
                } else if (ext1 == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // Buffering during a seek is not reported, and because the flag then stays
                    // false, the matching buffering end is dropped as well; for example,
                    // SEEK_START, BUFFERING_START, BUFFERING_END, SEEK_END yields only SEEK_START
                    // and SEEK_END.
                    if (mIsSeekStart) {
                        logDebug("Buffer start in seeking. ");
                        return;
                    }
                    mIsBufferStart = true;
                    sendBufferStart();
                } else if (ext1 == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (!mIsBufferStart) {
                        logDebug("Buffer no start. ");
                        return;
                    }
                    mIsBufferStart = false;
                    sendBufferEnd();
                }
                break;
        }

    }

    private Runnable mReportCacheAction = new Runnable() {
        @Override
        public void run() {
            // Reports only while a context and handler exist, the probe was set up and not
            // released, and the state is INITIALIZED, STARTED or PAUSED; otherwise it does not
            // re-post, which ends the loop.
            if (mContext != null
                    && mMainHandler != null
                    && mIsPlayerStart
                    && mState != PlayerStatus.PLAYER_STOPPED
                    && mState != PlayerStatus.PLAYER_IDLE) {
                sendCacheReport();
                mMainHandler.postDelayed(this, REPORT_CACHE_INTERVAL);
            }
        }
    };

    private void sendPlayPrepare(){
        Intent intent = createIntent("PLAY_PREPARE");
        // The literal string "null" is sent when no URI was set.
        intent.putExtra(K_URL, mUri != null ? mUri.toString() : "null");
        intent.putExtra(K_STARTTIME,System.currentTimeMillis());
        sendBroadcast(intent);
    }


    private void sendPlayStart(){
        Intent intent = createIntent("PLAY_START");
        // The wall-clock time of rendering start goes under K_ENDTIME, the key whose start
        // counterpart is set by PLAY_PREPARE.
        intent.putExtra(K_PLAYTIME, getCurrentPositionSec());
        intent.putExtra(K_ENDTIME, System.currentTimeMillis());
        // Reads the bitrate through the reflective parameter query; the value is 0 if that call
        // fails.
        intent.putExtra(K_BITRATE, getIntParameter(KEY_PARAMETER_GET_FF_BITRATE));
        sendBroadcast(intent);
    }

    private void sendSeekStart(){
        Intent intent = createIntent("SEEK_START");
        intent.putExtra(K_STARTTIME, System.currentTimeMillis());
        intent.putExtra(K_PLAYTIME, getCurrentPositionSec());
        sendBroadcast(intent);
    }

    private void sendSeekEnd(){
        Intent intent = createIntent("SEEK_END");
        intent.putExtra(K_ENDTIME, System.currentTimeMillis());
        sendBroadcast(intent);
    }

    private void sendPause(){
        Intent intent = createIntent("PAUSE_MESSAGE");
        intent.putExtra(K_PLAYTIME, getCurrentPositionSec());
        intent.putExtra(K_TIME, System.currentTimeMillis());
        sendBroadcast(intent);
    }

    private void sendResume(){
        Intent intent = createIntent("RESUME_MESSAGE");
        intent.putExtra(K_PLAYTIME, getCurrentPositionSec());
        intent.putExtra(K_TIME, System.currentTimeMillis());
        sendBroadcast(intent);
    }

    private void sendBufferStart(){
        Intent intent = createIntent("BUFFER_START");
        intent.putExtra(K_STARTTIME, System.currentTimeMillis());
        intent.putExtra(K_PLAYTIME, getCurrentPositionSec());
        sendBroadcast(intent);
    }

    private void sendBufferEnd(){
        Intent intent = createIntent("BUFFER_END");
        intent.putExtra(K_ENDTIME, System.currentTimeMillis());
        sendBroadcast(intent);
    }

    private void sendCacheReport(){
        Intent intent = createIntent("PLAYABE_REPORT");
        intent.putExtra(K_TIME, System.currentTimeMillis());
        // A negative result from the first parameter makes it fall back to the second one; a
        // failed reflective call returns 0, which is not negative, so the fallback is skipped in
        // that case. Held as a long so the extra is read back with getLongExtra under K_SECONDS.
        long cache = getIntParameter(KEY_PARAMETER_GET_CACHE_DURATION);
        if (cache < 0) {
            // can't get video framerate, report cache size
            cache = getIntParameter(KEY_PARAMETER_GETBUFFERSTATUS);
            logDebug("Can't get video frame rate, report cache size.");
        }
        intent.putExtra(K_SECONDS, cache);
        sendBroadcast(intent);
    }

    private void sendQuit(){
        Intent intent = createIntent("PLAY_QUIT");
        intent.putExtra(K_TIME, System.currentTimeMillis());
        intent.putExtra(K_PLAYTIME, getCurrentPositionSec());
        sendBroadcast(intent);
    }


   /**
    * Converts milliseconds to whole seconds by integer division, so 12,345 ms gives 12; any
    * exception from the player yields 0.
    */
   private int getCurrentPositionSec(){
       int time = 0;
       try {
           time = mMediaPlayer.getCurrentPosition() / 1000;
       } catch (Exception e) {
           e.printStackTrace();
       }
       return  time;
   }

   /**
    * Every event gets the shared action, its type string and the session id; each caller then adds
    * its own extras.
    */
   private Intent createIntent(String type){
       Intent intent = new Intent();
       intent.setAction(ACTION);
       intent.putExtra(K_TYPE, type);
       intent.putExtra(K_ID, mSessionId);
       return  intent;
   }

    private void sendBroadcast(Intent intent) {
        try {
            if (mContext == null || intent == null) {
                Log.e(TAG, "MediaPlayer probe context null ");
                return;
            }
            dumpMsg(intent);
            // Any exception from the send is logged and swallowed, so reporting never throws into
            // the player callbacks.
            mContext.sendBroadcast(intent, PERMISSION);
        } catch ( Exception e) {
            Log.e(TAG, "MediaPlayer probe sendBroadcast error, msg: " + e.getMessage());
        }
    }


    private void dumpMsg(Intent intent) {
        // Each extra is logged with the getter that matches how it was put; reading an int extra
        // as a long would return the -1 default.
        if (!mEnabledPrint) return;
        Log.d(TAG, K_TYPE   + ": " + intent.getStringExtra(K_TYPE));
        Log.d(TAG, K_ID + ": " + intent.getIntExtra(K_ID, -1));
        if (intent.hasExtra(K_URL)) {
            Log.d(TAG, K_URL+ ": " + intent.getStringExtra(K_URL));
        }
        if (intent.hasExtra(K_STARTTIME)) {
            Log.d(TAG, K_STARTTIME + ": " + intent.getLongExtra(K_STARTTIME, -1));
        }
        if (intent.hasExtra(K_ENDTIME)) {
            Log.d(TAG, K_ENDTIME + ": " + intent.getLongExtra(K_ENDTIME, -1));
        }
        if (intent.hasExtra(K_PLAYTIME)) {
            Log.d(TAG, K_PLAYTIME + ": " + intent.getIntExtra(K_PLAYTIME, -1));
        }
        if (intent.hasExtra(K_TIME)) {
            Log.d(TAG, K_TIME + ": " + intent.getLongExtra(K_TIME,-1));
        }
        if (intent.hasExtra(K_BITRATE)) {
            Log.d(TAG, K_BITRATE + ": " + intent.getIntExtra(K_BITRATE, -1));
        }
        if (intent.hasExtra(K_SECONDS)) {
            Log.d(TAG, K_SECONDS + ": " + intent.getLongExtra(K_SECONDS, -1));
        }
    }

    private int getIntParameter(int key) {
        try {
          // Calls MediaPlayer.getIntParameter reflectively and unboxes the Integer; any exception,
          // including a null result that fails to unbox, returns 0.
          return (Integer)ReflectionUtils.invokeMethod(mMediaPlayer, "getIntParameter",
                 new Class[]{int.class}, key);
        } catch (Exception e) {
          Log.e(TAG, "MediaPlayer probe getIntParameter failed. " + e.getMessage());
          return 0;
        }
    }

    private void logDebug(String msg) {
        if (!mEnabledPrint) return;
        Log.d(TAG, msg);
    }
}

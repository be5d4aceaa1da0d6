/*
 * Declares the hooks a media player forwards to an attached observer: data-source setup, the
 * transport calls from seek to release, native event codes with two extras, and a keyed invoke
 * with two values.
 */
package android.media;

import android.content.Context;
import android.net.Uri;

public  abstract  class AbstractMediaPlayerPlugin {
    public  abstract  void setDataSource(String path);
    public  abstract  void setDataSource(Context context, String path);
    public  abstract  void setDataSource(Context context, Uri uri);
    public  abstract  void seekTo(int sec);
    public  abstract  void pause();
    public  abstract  void start();
    public  abstract  void stop();
    public  abstract  void reset();
    public  abstract  void release();
    public  abstract  void onMessageReceived(int msg, int ext1, int ext2);
    public  abstract  void invoke(String key, Object value1, Object value2);

}

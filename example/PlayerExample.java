/*
 * Runs the subtitle and probe plug-ins beside a Robolectric MediaPlayer over a 12 s media file
 * given on the command line, and prints what they produce. The test registers a receiver for probe
 * broadcasts, then prepares the player and plug-ins, lists the tracks, and optionally adds and
 * selects a SubRip track. It then steps the main looper clock in 100 ms steps, with one 1 s pause
 * near 6000 ms, and prints each change of the overlay. The player subclass and awaitDisplayPoll
 * share the displayPolls semaphore, so the simulated clock only moves on after the subtitle thread
 * has read the position.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AbstractMediaPlayerPlugin;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.MediaPlayerProbe;
import android.media.MediaPlayerSubTitle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the player's part for the two plug-ins, on Robolectric's simulated MediaPlayer:
 * mvn -q test -Dtest=PlayerExample -Dmedia=FILE [-Dsubtitle=FILE]
 * It prints each change of the subtitle overlay and each probe broadcast with the playback time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    /**
     * Duration registered with the shadow player. The playback loop ends once the position reaches
     * LENGTH_MS - 100 = 11900 ms.
     */
    private static final int LENGTH_MS = 12000;
    /**
     * Starts with no permits and gets one each time the subtitle thread reads the position.
     * awaitDisplayPoll drains it first, so only a read made after that point counts.
     */
    private final Semaphore displayPolls = new Semaphore(0);
    private MediaPlayer player;
    private MediaPlayerSubTitle sub;

    private void print(String line) {
        // Every line carries the position right-aligned in six places, e.g. "[  6000 ms] subtitle
        // hidden".
        System.out.printf("[%6d ms] %s%n", player.getCurrentPosition(), line);
    }

    @Test
    public void play() throws Exception {
        String media = System.getProperty("media");
        String subtitle = System.getProperty("subtitle");
        assertNotNull("give the media file with -Dmedia=FILE", media);
        assertTrue("no such media file: " + media, new File(media).isFile());
        Application app = RuntimeEnvironment.getApplication();
        // MediaInfo takes the duration and then a preparation delay of 0, so prepare completes
        // without waiting on the simulated clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media),
                new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
        // The position itself is unchanged. The override only signals reads made from the subtitle
        // plug-in's thread.
        player = new MediaPlayer() {
            @Override
            public int getCurrentPosition() {
                // sub is still null while the plug-in is being built below, so reads made before
                // then signal nothing.
                if (sub != null && Thread.currentThread() == sub.subTitleShowThread) {
                    displayPolls.release();
                }
                return super.getCurrentPosition();
            }
        };
        player.setAudioSessionId(1); // Robolectric draws a random one: this keeps the runs alike
        sub = new MediaPlayerSubTitle(player);
        // Every forEach below calls the probe first and the subtitle plug-in second.
        List<AbstractMediaPlayerPlugin> plugins = List.of(new MediaPlayerProbe(player), sub);
        shadowOf(app).grantPermissions(MediaPlayerProbe.PERMISSION); // the probe's events need it
        // Prints the probe type first, then the other extras sorted by key through the TreeSet, so
        // the output order stays stable between runs.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder("probe " + intent.getStringExtra(MediaPlayerProbe.K_TYPE));
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    if (!key.equals(MediaPlayerProbe.K_TYPE)) {
                        line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                    }
                }
                print(line.toString());
            }
        }, new IntentFilter(MediaPlayerProbe.ACTION), Context.RECEIVER_NOT_EXPORTED);

        player.setDataSource(media);
        // Each plug-in gets the same path after the player itself has it.
        plugins.forEach(p -> p.setDataSource(app, media));
        player.prepare();
        // A player's prepare takes a while: by its end the plug-in has probed the files beside
        // the media, which the no-argument getTrackInfoList lists once that probe is done.
        for (int i = 0; i < 20 && sub.getTrackInfoList().isEmpty(); i++) {
            Thread.sleep(100);
        }
        plugins.forEach(p -> p.onMessageReceived(1, 0, 0)); // MEDIA_PREPARED
        if (subtitle != null) {
            // The added file joins the plug-in's track list, which is read next.
            sub.invoke("addTimedTextSource", subtitle, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        }
        Vector<TrackInfo> tracks = new Vector<>();
        // Fills the vector passed in with the plug-in's tracks.
        sub.invoke("getTrackInfoList", null, tracks);
        for (int i = 0; i < tracks.size(); i++) {
            print("track " + i + ": type " + tracks.get(i).getTrackType() + ", "
                    + tracks.get(i).getFormat().getString(android.media.MediaFormat.KEY_MIME));
        }
        if (subtitle != null) {
            // Selects the last listed track, index size - 1. With three tracks that is index 2.
            sub.invoke("selectOrDeselectTrack", tracks.size() - 1, true);
        }
        player.start();
        plugins.forEach(AbstractMediaPlayerPlugin::start);
        plugins.forEach(p -> p.onMessageReceived(200, 3, 0)); // MEDIA_INFO rendering start

        String shown = "";
        // Each step advances the main looper by 100 ms of simulated time.
        for (int step = 0; player.getCurrentPosition() < LENGTH_MS - 100; step++) {
            // The pause happens once. The position stays at 6000 ms while the clock moves 1000 ms,
            // and after the resume the next step carries it to 6100, out of the window.
            if (player.getCurrentPosition() >= 6000 && player.isPlaying() && player.getCurrentPosition() < 6100) {
                player.pause();
                plugins.forEach(AbstractMediaPlayerPlugin::pause);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
                player.start();
                plugins.forEach(AbstractMediaPlayerPlugin::start);
            }
            // Every fifth step is 500 ms of simulated time, matching the display thread's reading
            // interval.
            if (step % 5 == 0) {
                awaitDisplayPoll();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Prints only when the overlay differs from what was last printed, and "" counts as
            // hidden.
            String now = overlay(sub);
            if (!now.equals(shown)) {
                print(now.isEmpty() ? "subtitle hidden" : "subtitle " + now);
                shown = now;
            }
        }
        // Plug-ins are released before the player. The final idle runs whatever is still queued on
        // the main looper.
        plugins.forEach(AbstractMediaPlayerPlugin::release);
        player.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The display thread reads the position every 500 ms of real time: the clock moves on by 500
     * ms once it has read this one and gone back to sleep, so that each run shows the same.
     */
    private void awaitDisplayPoll() throws InterruptedException {
        // The thread is read once, so the state checks below follow the same thread even if the
        // field changes. With no thread, or no read within 1 s, the method returns at once.
        Thread display = sub.subTitleShowThread;
        displayPolls.drainPermits();
        if (display != null && displayPolls.tryAcquire(1, TimeUnit.SECONDS)) {
            // Spins in 5 ms sleeps until the thread is back in a timed sleep or has ended.
            while (display.isAlive() && display.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(5);
            }
        }
    }

    /**
     * A bitmap in the first child of the text view's parent wins over the text. Text newlines
     * become " / ", e.g. "Hi\nthere" gives text "Hi / there". The empty string means nothing is
     * shown.
     */
    private static String overlay(MediaPlayerSubTitle sub) {
        if (sub.mSubTitleText == null) {
            return "";
        }
        ImageView image = (ImageView) ((ViewGroup) sub.mSubTitleText.getParent()).getChildAt(0);
        if (image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
            return "picture " + image.getDrawable().getIntrinsicWidth() + "x"
                    + image.getDrawable().getIntrinsicHeight();
        }
        String text = sub.mSubTitleText.getText().toString().trim();
        return text.isEmpty() ? "" : "text \"" + text.replace("\n", " / ") + "\"";
    }
}

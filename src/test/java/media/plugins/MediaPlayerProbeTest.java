/*
 * Drives MediaPlayerProbe beside a Robolectric MediaPlayer and checks the broadcasts it sends,
 * read back from the shadow application's record of sent intents rather than from receivers. Each
 * test calls the probe's player-facing methods in playback order and compares the sequence of
 * K_TYPE extras with an expected list. Periodic reports are produced by advancing the main
 * looper's clock. One test also registers a real receiver to show that delivery depends on the
 * probe's permission, and another turns logging on through a system property.
 */
package media.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayerProbe;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The probe's broadcasts, as a player drives it through AbstractMediaPlayerPlugin. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerProbeTest {
    private static final String URL = "file:/sdcard/movie.mp4";
    private Application app;
    private MediaPlayer player;
    private MediaPlayerProbe probe;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = new MediaPlayer();
        probe = new MediaPlayerProbe(player);
    }

    /**
     * Keeps only the probe's broadcasts, in send order; getBroadcastIntents records every sent
     * intent whether or not a receiver got it, so events show up here even before any permission
     * is granted.
     */
    private List<Intent> events() {
        List<Intent> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MediaPlayerProbe.ACTION.equals(intent.getAction())) {
                events.add(intent);
            }
        }
        return events;
    }

    /**
     * Turns each event into its K_TYPE extra, the form most assertions compare.
     */
    private List<String> types() {
        List<String> types = new ArrayList<>();
        for (Intent intent : events()) {
            types.add(intent.getStringExtra(MediaPlayerProbe.K_TYPE));
        }
        return types;
    }

    @Test
    public void setDataSourceWithoutContextSendsPrepareThroughTheApplication() {
        probe.setDataSource(URL);

        // The prepare event ties the URL to this player through its audio session id.
        Intent prepare = events().get(0);
        assertEquals("PLAY_PREPARE", prepare.getStringExtra(MediaPlayerProbe.K_TYPE));
        assertEquals(URL, prepare.getStringExtra(MediaPlayerProbe.K_URL));
        assertEquals(player.getAudioSessionId(), prepare.getIntExtra(MediaPlayerProbe.K_ID, -1));
        assertTrue(prepare.getLongExtra(MediaPlayerProbe.K_STARTTIME, 0) > 0);

        // The URL reaches only a receiver that holds the permission.
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(MediaPlayerProbe.ACTION), Context.RECEIVER_EXPORTED);
        probe.setDataSource(URL);
        // Robolectric delivers registered broadcasts on the main looper, so each send is followed
        // by idle() before received is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver has no permission yet, so this prepare is recorded by the shadow but not
        // delivered.
        assertTrue(received.isEmpty());
        shadowOf(app).grantPermissions(MediaPlayerProbe.PERMISSION);
        probe.setDataSource(URL);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the send made after the grant arrives.
        assertEquals(1, received.size());
    }

    @Test
    public void infoMessagesGivePairedSeekAndBufferEvents() {
        probe.setDataSource(app, URL);
        // The expected list traces the pairing: 3 gives PLAY_START; a 1881 with no open seek is
        // dropped; 1880 opens a seek, during which 701 is dropped, and 1881 closes it; a 702 with
        // no open buffering is dropped; then 701 and 702 pair up.
        probe.onMessageReceived(200, 3, 0);
        probe.onMessageReceived(200, 1881, 0); // end with no start: dropped
        probe.onMessageReceived(200, 1880, 0);
        probe.onMessageReceived(200, 701, 0); // buffering while seeking: dropped
        probe.onMessageReceived(200, 1881, 0);
        probe.onMessageReceived(200, 702, 0); // end with no start: dropped
        probe.onMessageReceived(200, 701, 0);
        probe.onMessageReceived(200, 702, 0);
        probe.onMessageReceived(100, 701, 0); // not MEDIA_INFO

        assertEquals(List.of("PLAY_PREPARE", "PLAY_START", "SEEK_START", "SEEK_END",
                "BUFFER_START", "BUFFER_END"), types());
    }

    @Test
    public void pauseAndStartGiveResumeOnlyAfterAPause() {
        probe.setDataSource(app, URL);
        // The first start follows no pause and sends nothing; only a start after a pause gives
        // RESUME_MESSAGE, and the repeated start at the end adds nothing.
        probe.start();
        probe.pause();
        probe.start();
        probe.start();

        assertEquals(List.of("PLAY_PREPARE", "PAUSE_MESSAGE", "RESUME_MESSAGE"), types());
    }

    @Test
    public void reportsEveryTenSecondsUntilReleaseThenQuitOnce() {
        probe.setDataSource(app, URL);
        probe.start();
        // 21 s of looper time passes the 10 s and 20 s marks, so two reports are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Release sends PLAY_QUIT and ends the reports; the reset that follows adds no second
        // quit, and 30 more seconds add no report.
        probe.release();
        probe.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(List.of("PLAY_PREPARE", "PLAYABE_REPORT", "PLAYABE_REPORT", "PLAY_QUIT"), types());
        assertEquals(0L, events().get(1).getLongExtra(MediaPlayerProbe.K_SECONDS, -1));
    }

    @Test
    public void stoppedPlaybackEndsTheReports() {
        probe.setDataSource(app, URL);
        // Stopping before any start leaves only the prepare event: in 30 s of looper time neither
        // a report nor a quit is sent.
        probe.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(List.of("PLAY_PREPARE"), types());
    }

    @Test
    public void debugPropertyLogsEachBroadcast() {
        probe.setDataSource(app, URL);
        // With the property unset, broadcasting logs nothing under the probe's tag.
        assertTrue(ShadowLog.getLogsForTag(MediaPlayerProbe.TAG).isEmpty());

        // Setting media.probe.debug to 1 makes the next broadcast log its type as "TYPE: "
        // followed by the type.
        ShadowSystemProperties.override("media.probe.debug", "1");
        probe.setDataSource(app, URL);

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MediaPlayerProbe.TAG)) {
            logged |= item.msg.equals("TYPE: PLAY_PREPARE");
        }
        assertTrue(logged);
    }
}

/*
 * Runs MediaPlayerSubTitle beside a Robolectric MediaPlayer on subtitle files written into a
 * temporary folder next to a one-byte movie.mp4, and calls SubContentUtil directly for decoding
 * and lookup. Playback time comes from the main looper's clock, which the shadow player follows,
 * while the plug-in's display thread polls in real time. Tests therefore advance the looper with
 * playTo and then poll with await until the view shows the expected text or picture. Picture
 * formats are built byte by byte, and their expected size follows from the configured 320 dp mdpi
 * screen against a 640-pixel-wide video.
 */
package media.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.MediaPlayerSubTitle;
import android.media.TimedText;
import android.media.subtitle.SubTitleContent;
import android.media.utils.SubContentUtil;
import android.media.utils.SubContentUtil.SubtitleDecoderResult;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The subtitle plug-in as a player drives it, on subtitle files that the tests write. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class MediaPlayerSubTitleTest {
    /**
     * Two cues with a gap between them: 1–3 s holds a two-line cue and 4–6 s an italic one, whose
     * tags the tests expect to be stripped from the view.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:03,000\nHello\nworld\n\n"
            + "2\n00:00:04,000 --> 00:00:06,000\n<i>Second</i>\n";

    /**
     * Media and subtitle files share this folder, so the plug-in finds the subtitles whose names
     * start with movie.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private MediaPlayer player;
    private MediaPlayerSubTitle sub;
    private File media;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        player = new MediaPlayer();
        sub = new MediaPlayerSubTitle(player);
        media = write("movie.mp4", new byte[] {0});
        // Gives the shadow player a 60 000 ms duration and no preparation delay for this path, so
        // prepare succeeds on the one-byte file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Only a plug-in that started its display thread needs stopping; join waits up to 2 s so
        // the thread does not run on into the next test.
        if (sub.subTitleShowThread != null) {
            sub.release();
            sub.subTitleShowThread.join(2000);
        }
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File write(String name, String text) throws Exception {
        return write(name, text.getBytes("UTF-8"));
    }

    private void open() throws Exception {
        // Player and plug-in get the same path; the plug-in's setDataSource is what looks for
        // subtitle files beside it.
        player.setDataSource(media.getPath());
        sub.setDataSource(app, media.getPath());
    }

    private void prepareAndStart() throws Exception {
        player.prepare();
        // After the shadow prepare, the plug-in is handed message 1, and idle() runs whatever it
        // posts to the main looper before playback starts.
        sub.onMessageReceived(1, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        player.start();
    }

    private void playTo(int ms) {
        // Advances by the gap between ms and the current position, so calls within a test must
        // move forward: playTo(1500) then playTo(3500) idles 1500 ms and then about 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - player.getCurrentPosition()));
    }

    // The display thread polls in real time: wait for it, running what it posts to the main looper.
    private void await(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s, before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text() {
        // Null until the plug-in has created its text view.
        return sub.mSubTitleText == null ? null : sub.mSubTitleText.getText().toString();
    }

    private Bitmap picture() {
        // The image view is taken as the first child of the text view's parent.
        ImageView image = (ImageView) ((ViewGroup) sub.mSubTitleText.getParent()).getChildAt(0);
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ from the expected one by less than 6 and the pixel must be fully
        // opaque; the failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 6
                && Math.abs(Color.green(expected) - Color.green(actual)) < 6
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 6
                && Color.alpha(actual) == 255);
    }

    @Test
    public void srtLinesShowAtTheirTimesAndHideAfter() throws Exception {
        write("movie.srt", SRT);
        open();
        prepareAndStart();

        // 1500 ms falls in the first cue, 3500 ms in the gap and 4500 ms in the second cue.
        playTo(1500);
        await(() -> "Hello\nworld".equals(text()));
        playTo(3500);
        await(() -> text().trim().isEmpty());
        playTo(4500);
        await(() -> "Second".equals(text()));
    }

    @Test
    public void assDialogueShowsWithoutOverrideBlocks() throws Exception {
        // The override block {\b1} is expected to vanish and \N to become a line break, while the
        // comma stays in the text, which is the last Format field.
        write("movie.ass", "[Script Info]\nTitle: t\n\n[V4+ Styles]\nFormat: Name, Fontname\n"
                + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\b1}Bold, text\\Nnext\n");
        player.setDataSource(media.getPath());
        sub.setDataSource(media.getPath()); // no context: the current Application is used
        prepareAndStart();

        // The cue spans 1.5–3 s, so 2000 shows it and 4000 is past its end.
        playTo(2000);
        await(() -> "Bold, text\nnext".equals(text()));
        playTo(4000);
        await(() -> text().trim().isEmpty());
    }

    @Test
    public void textFormatsDecodeToEntriesInMs() throws Exception {
        // SSA times carry hundredths, so 0:00:04.25 gives 4250 ms; the entries sit under the class
        // key SSA0.
        Map<String, List<SubTitleContent>> ssa = SubContentUtil.decodeSubtitle2(write("a.ssa",
                "[Events]\nFormat: Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: Marked=0,0:00:02.00,0:00:04.25,Default,,0,0,0,,Hi\n").getPath(), null)
                .subtitleContentMap;
        SubTitleContent line = ssa.get("SSA0").get(0);
        assertEquals(2000, line.getmSubTitleStartTime());
        assertEquals(4250, line.getmSubTitleEndTime());

        SubtitleDecoderResult txt = SubContentUtil.decodeSubtitle2(
                write("b.txt", "0:00:01.00 One\n0:00:02.00 Two\n0:00:03.00 \n0:00:04.00 Three\n0:00:05.00:\n")
                .getPath(), null);
        List<SubTitleContent> cues = txt.subtitleContentMap.get("TXT0");
        assertTrue(txt.isTextSub);
        // Each TXT line starts an entry at its time; the expectations show the first entry
        // open-ended, Two ending when the blank line at 3 s starts and Three ending at the 5 s
        // line.
        assertEquals(Integer.MAX_VALUE, cues.get(0).getmSubTitleEndTime());
        assertEquals(3000, cues.get(1).getmSubTitleEndTime());
        assertEquals(5000, cues.get(2).getmSubTitleEndTime());
        // At 2500 both One (1000 to MAX_VALUE) and Two (2000 to 3000) hold the position;
        // getCurrentSubTitle keeps the later start, Two.
        assertEquals("Two", SubContentUtil.getCurrentSubTitle(2500, txt.subtitleContentMap).getmSubTitleLine());
        // cues.get(2) is the last entry of TXT0, so nothing follows it.
        assertNull(SubContentUtil.getNextSubtitleContent(cues.get(2), txt.subtitleContentMap));

        // MicroDVD frame numbers become ms at the frame rate; other formats are left alone.
        Map<String, List<SubTitleContent>> micro = SubContentUtil.decodeSubtitle2(
                write("c.sub", "{50}{100}Top|Bottom\n{25}{40}First\n").getPath(), null).subtitleContentMap;
        // micro now also holds the SSA0 list itself, so the conversion below must leave that list
        // alone while it changes SUB0.
        micro.putAll(ssa);
        SubContentUtil.updateMicroDVDSubtitle(micro, 25);
        // At 25 fps frame 25 becomes 25 * 1000 / 25 = 1000 ms and frame 100 becomes 4000 ms; the
        // {25} entry is expected first and the | split as <br>.
        assertEquals(1000, micro.get("SUB0").get(0).getmSubTitleStartTime());
        assertEquals("Top<br>Bottom", micro.get("SUB0").get(1).getmSubTitleLine());
        assertEquals(4000, micro.get("SUB0").get(1).getmSubTitleEndTime());
        assertEquals(2000, ssa.get("SSA0").get(0).getmSubTitleStartTime());

        // No decoder matches .xyz, and none.srt does not exist; both give an empty map rather than
        // an exception.
        assertTrue(SubContentUtil.decodeSubtitle2(write("d.xyz", "x").getPath(), null)
                .subtitleContentMap.isEmpty());
        assertTrue(SubContentUtil.decodeSubtitle2(new File(folder.getRoot(), "none.srt").getPath(), null)
                .subtitleContentMap.isEmpty());
    }

    @Test
    public void chosenCharsetDecodesWhatDetectionMisreadsAndStyleApplies() throws Exception {
        // Cyrillic text in windows-1251 with no BOM, which detection alone is expected to misread.
        File srt = write("movie.srt", ("1\n00:00:01,000 --> 00:00:03,000\nПривет, мир\n\n"
                + "2\n00:00:04,000 --> 00:00:06,000\nПока\n").getBytes(Charset.forName("windows-1251")));
        assertNotEquals("Привет, мир", SubContentUtil.decodeSubtitle2(srt.getPath(), null)
                .subtitleContentMap.get("SRT0").get(0).getmSubTitleLine());

        File utf8 = write("a.srt", "1\n00:00:01,000 --> 00:00:03,000\nGrüße, 你好\n");
        File utf16 = write("b.srt", "\uFEFF1\n00:00:01,000 --> 00:00:03,000\nGrüße\n".getBytes("UTF-16LE"));
        assertEquals("Grüße, 你好", SubContentUtil.decodeSubtitle2(utf8.getPath(), null)
                .subtitleContentMap.get("SRT0").get(0).getmSubTitleLine());
        assertEquals("Grüße", SubContentUtil.decodeSubtitle2(utf16.getPath(), null)
                .subtitleContentMap.get("SRT0").get(0).getmSubTitleLine());

        // Settings made before open apply to the first line: the chosen charset setting reads the
        // windows-1251 file as written, colour 2 is expected as opaque red and size 20 as a
        // 20-pixel text size at mdpi.
        sub.setSubtitleChaset(21);
        sub.setSubtitleColor(2);
        sub.setSubtitleSize(20);
        open();
        prepareAndStart();
        playTo(1500);
        await(() -> "Привет, мир".equals(text()));
        assertEquals(0xFFFF0000, sub.mSubTitleText.getCurrentTextColor());
        assertEquals(20f, sub.mSubTitleText.getTextSize(), 0.01f);

        // A colour change during playback is expected on the next line shown, here in opaque
        // green.
        sub.setSubtitleColor(5);
        playTo(4500);
        await(() -> "Пока".equals(text()));
        assertEquals(0xFF00FF00, sub.mSubTitleText.getCurrentTextColor());
    }

    @Test
    public void timedTextModeHandsEachLineToTheListener() throws Exception {
        List<String> texts = new ArrayList<>();
        write("movie.srt", SRT);
        open();
        // invoke dispatches by method name; with a timed-text listener set, lines reach the
        // listener with \r\n breaks, and a null text marks the end of a cue.
        sub.invoke("setOnTimedTextListener", (MediaPlayer.OnTimedTextListener) (mp, text) ->
                texts.add(text == null ? null : text.getText()), null);
        prepareAndStart();

        playTo(1500);
        await(() -> texts.contains("Hello\r\nworld"));
        playTo(3500);
        await(() -> texts.get(texts.size() - 1) == null);

        // With subtitles disabled, showTimedText reaches no listener.
        sub.enableSubtitle(false);
        int count = texts.size();
        sub.showTimedText("ignored", 0);
        assertEquals(count, texts.size());
    }

    @Test
    public void tracksAreFoundAddedListedAndSelected() throws Exception {
        write("movie.ass", "[Events]\nFormat: Start, End, Text\nDialogue: 0:00:01.00,0:00:09.00,From ass\n");
        StringBuilder srt = new StringBuilder("1\n00:00:01,000 --> 00:00:09,000\nFrom srt\n");
        // 20 000 extra cues make movie.srt slow to decode, which leaves time to watch the view
        // during the track switch below.
        for (int i = 0; i < 20000; i++) { // takes a while to decode
            srt.append("\n00:10:00,000 --> 00:10:01,000\nLater\n");
        }
        write("movie.srt", srt.toString());
        // other.srt and extra.* do not start with movie, so only movie.ass and movie.srt are
        // found.
        write("other.srt", SRT);
        File idx = write("extra.idx", "size: 640x480\n");
        write("extra.sub", new byte[] {0});
        open();
        await(() -> sub.getTrackInfoList().size() == 2);
        Vector<TrackInfo> before = new Vector<>();
        // Before prepare the invoke form fills nothing, although the no-argument list already
        // holds the two found files.
        sub.invoke("getTrackInfoList", null, before);
        assertTrue(before.isEmpty());

        // Adding the same .idx twice yields one track; a missing file and a .doc file yield none.
        sub.invoke("addTimedTextSource", idx.getPath(), "application/vobsub");
        sub.invoke("addTimedTextSource", idx.getPath(), "application/vobsub");
        sub.invoke("addTimedTextSource", folder.getRoot() + "/missing.srt", "application/x-subrip");
        sub.invoke("addTimedTextSource", write("notes.doc", "x").getPath(), "application/x-subrip");
        prepareAndStart();
        Vector<TrackInfo> tracks = new Vector<>();
        sub.invoke("getTrackInfoList", null, tracks);
        // The two found text files come first as timed-text tracks with language und, then the
        // added VobSub as a subtitle track with its MIME type.
        assertEquals(3, tracks.size());
        assertEquals(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, tracks.get(0).getTrackType());
        assertEquals("und", tracks.get(0).getLanguage());
        assertEquals(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, tracks.get(2).getTrackType());
        assertEquals("application/vobsub", tracks.get(2).getFormat().getString(MediaFormat.KEY_MIME));

        // Track 0 is movie.ass, since found files are sorted, and it shows without any selection.
        playTo(1500);
        await(() -> "From ass".equals(text()));
        playTo(9500);
        await(() -> text().trim().isEmpty());
        player.seekTo(1500);
        // Seeking back to 1.5 s puts the position inside the first cue of both files, and index 1
        // is movie.srt.
        sub.invoke("selectOrDeselectTrack", 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        // While the new track decodes, the old one's lines don't show again.
        List<String> shown = new ArrayList<>(List.of(text()));
        sub.mSubTitleText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        await(() -> "From srt".equals(text()));
        assertFalse(shown.toString(), shown.contains("From ass"));
        // Index 7 names no track, so the shown line stays.
        sub.selectTrack(7);
        assertEquals("From srt", text());

        // Deselecting the shown track stops the display thread and detaches the text view's
        // container from its parent.
        sub.deselectTrack(1);
        sub.subTitleShowThread.join(2000);
        assertFalse(sub.subTitleShowThread.isAlive());
        assertNull(sub.mSubTitleText.getParent().getParent());
    }

    @Test
    public void releaseEndsTheDisplayAndClearsTheTracks() throws Exception {
        write("movie.srt", SRT);
        open();
        prepareAndStart();
        playTo(1500);
        await(() -> "Hello\nworld".equals(text()));

        // Release is expected to end the thread, detach the view's container and empty the track
        // list.
        sub.release();
        sub.subTitleShowThread.join(2000);
        assertFalse(sub.subTitleShowThread.isAlive());
        assertNull(sub.mSubTitleText.getParent().getParent());
        assertTrue(sub.getTrackInfoList(new Vector<TrackInfo>()).isEmpty());
    }

    /**
     * Answers every query with one _data row, the column getMediaPath reads, holding whatever path
     * the test put in the static field.
     */
    public static class MediaStoreProvider extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contentUriIsResolvedAndAMissingFileStartsNothing() throws Exception {
        write("movie.srt", SRT);
        MediaStoreProvider.path = media.getPath();
        // Registers the provider under authority media.test, so the content URI below resolves to
        // the movie's path and movie.srt is found beside it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media.test");
        sub.setDataSource(app, Uri.parse("content://media.test/video/1"));
        await(() -> sub.getTrackInfoList().size() == 1);

        MediaPlayerSubTitle missing = new MediaPlayerSubTitle(player);
        // No such media file, so the plug-in only logs and starts no display thread.
        missing.setDataSource(folder.getRoot() + "/none.mp4");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MediaPlayerSubTitle.TAG)) {
            logged |= item.msg.equals("File is not existed. ");
        }
        assertTrue(logged);
        assertNull(missing.subTitleShowThread);
    }

    // --- picture subtitles ---

    private static byte[] bytes(int... values) {
        // The cast keeps the low 8 bits of each int, so values up to 0xFF are written as unsigned
        // bytes.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    // One subpicture unit: 16x8, left half palette entry 5, right half entry 9, stop after 2002 ms.
    private static byte[] vobSubPack() throws Exception {
        ByteArrayOutputStream spu = new ByteArrayOutputStream();
        spu.write(bytes(0, 58, 0, 28));
        for (int i = 0; i < 8; i++) {
            spu.write(bytes(0x21, 0x00, 0x02)); // 8 pixels of colour 1, the rest of the line colour 2
        }
        spu.write(bytes(0, 0, 0, 52, 0x01, 0x03, 0x09, 0x50, 0x04, 0xFF, 0xF0,
                0x05, 0, 0, 15, 0, 0, 7, 0x06, 0, 4, 0, 16, 0xFF));
        spu.write(bytes(0, 176, 0, 52, 0x02, 0xFF));
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(bytes(0, 0, 1, 0xBA, 0x44, 0, 4, 0, 4, 1, 0, 0, 3, 0xF8));
        pack.write(bytes(0, 0, 1, 0xBD, 0, 4 + spu.size(), 0x81, 0, 0, 0x20));
        pack.write(spu.toByteArray());
        return pack.toByteArray();
    }

    private void writeVobSub() throws Exception {
        byte[] pack = vobSubPack();
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        sub.write(pack);
        // The .sub holds the same pack twice, at offsets 0 and pack.length, the two file positions
        // the en track's index lines name.
        sub.write(pack);
        write("movie.sub", sub.toByteArray());
        // Palette entries 5 and 9, the ones the pack uses, are red and blue; en has pictures at 1
        // s and 5 s, and fr one at 2 s.
        write("movie.idx", "# VobSub index file, v7\nsize: 640x480\npalette: 000000, 000000, 000000, "
                + "000000, 000000, ff0000, 000000, 000000, 000000, 0000ff, 000000, 000000, 000000, "
                + "000000, 000000, 000000\nid: en, index: 0\n"
                + "timestamp: 00:00:01:000, filepos: 000000000\n"
                + String.format("timestamp: 00:00:05:000, filepos: %09x\n", pack.length)
                + "id: fr, index: 1\ntimestamp: 00:00:02:000, filepos: 000000000\n");
    }

    private void assertPicture(Bitmap bitmap) {
        assertEquals(8, bitmap.getWidth()); // 16x8 scaled by the screen's 320 over the video's 640
        assertEquals(4, bitmap.getHeight());
        // (1,1) lies in the scaled left half and (6,2) in the right half, so the two palette
        // colours are both checked.
        assertColor(Color.RED, bitmap.getPixel(1, 1));
        assertColor(Color.BLUE, bitmap.getPixel(6, 2));
    }

    @Test
    public void vobSubPictureShowsScaledInItsColoursAndAgainAfterItWasHidden() throws Exception {
        writeVobSub();
        open();
        prepareAndStart();

        playTo(1500);
        await(() -> picture() != null);
        Bitmap first = picture();
        assertPicture(first);
        // The first picture stops about 3002 ms in, so 3700 is past it; the second starts at 5 s
        // and must be a new bitmap.
        playTo(3700);
        await(() -> picture() == null);
        playTo(5500);
        await(() -> picture() != null && picture() != first);

        player.seekTo(1500);
        // Seeking back to 1.5 s is expected to bring a fresh bitmap, not one that was recycled
        // when the picture was hidden.
        await(() -> picture() != null && picture() != first && player.getCurrentPosition() < 3000);
        assertFalse(picture().isRecycled());
        assertPicture(picture());
    }

    private static byte[] pgsSegment(int ms, int type, byte[] payload) {
        // Presentation time in 90 kHz ticks: 1000 ms gives 90 000.
        int pts = ms * 90;
        // The header is the letters P and G, four time bytes, four zero bytes, the segment type
        // and a two-byte payload length.
        byte[] head = bytes('P', 'G', pts >>> 24, pts >>> 16, pts >>> 8, pts, 0, 0, 0, 0,
                type, payload.length >> 8, payload.length);
        byte[] segment = new byte[head.length + payload.length];
        System.arraycopy(head, 0, segment, 0, head.length);
        System.arraycopy(payload, 0, segment, head.length, payload.length);
        return segment;
    }

    @Test
    public void pgsPictureShowsScaledInItsColoursUntilItIsCleared() throws Exception {
        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            rle.write(bytes(0, 0x88, 1, 0, 0x88, 2, 0, 0));
        }
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        object.write(bytes(0, 0, 0, 0xC0, 0, 0, rle.size() + 4, 0, 16, 0, 8));
        object.write(rle.toByteArray());
        ByteArrayOutputStream pgs = new ByteArrayOutputStream();
        // Segments stamped 1000 ms make up the picture and those stamped 3000 ms end it, so it
        // shows at 1500 and is gone by 5500.
        pgs.write(pgsSegment(1000, 0x16, bytes(2, 128, 1, 224, 0x10, 0, 0, 0x80, 0, 0, 1,
                0, 0, 0, 0, 0, 100, 1, 144)));
        pgs.write(pgsSegment(1000, 0x14, bytes(0, 0, 1, 76, 255, 85, 255, 2, 29, 107, 255, 255)));
        pgs.write(pgsSegment(1000, 0x15, object.toByteArray()));
        pgs.write(pgsSegment(1000, 0x80, new byte[0]));
        pgs.write(pgsSegment(3000, 0x16, bytes(2, 128, 1, 224, 0x10, 0, 1, 0, 0, 0, 0)));
        pgs.write(pgsSegment(3000, 0x80, new byte[0]));
        write("movie.pgs", pgs.toByteArray());
        open();
        prepareAndStart();

        playTo(1500);
        await(() -> picture() != null);
        assertPicture(picture());
        playTo(5500);
        await(() -> picture() == null);
    }
}

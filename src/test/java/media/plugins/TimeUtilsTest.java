/*
 * Tests TimeUtils by capturing what main prints and by asserting exact values for clock-string
 * parsing and its reverse.
 */
package media.plugins;

import static org.junit.Assert.assertEquals;

import android.media.utils.TimeUtils;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void mainPrintsFourteenSecondsInMs() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The finally block restores the real stream even if main throws, so later tests still
        // print normally.
        System.setOut(new PrintStream(buffer));
        try {
            TimeUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("14000", buffer.toString().trim());
    }

    @Test
    public void convertsBetweenClockTimesAndMs() {
        // 1 h + 2 min + 3.5 s gives 3600000 + 120000 + 3500 = 3723500.
        assertEquals(3723500, TimeUtils.convertRealTimeToInt("1:02:03.5"));
        // A fourth colon field counts as milliseconds: 14 s + 500 ms.
        assertEquals(14500, TimeUtils.convertRealTimeToInt("0:00:14:500"));
        assertEquals(123500, TimeUtils.convertRealTimeToInt("02:03.5"));
        assertEquals(-1, TimeUtils.convertRealTimeToInt(""));
        // Empty input yields -1, but unparsable fields yield 0.
        assertEquals(0, TimeUtils.convertRealTimeToInt("x:y"));
        // 3725999 ms is 1:02:05.999, so the fraction is dropped, not rounded.
        assertEquals("1:02:05", TimeUtils.convertToRealTime(3725999));
    }
}

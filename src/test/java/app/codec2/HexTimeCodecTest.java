/*
 * Tests HexTimeCodec's BCD time encoding and decoding, its hex string helpers, and FloatRounder's
 * rounding of halves away from zero. Each time test sets the JVM default zone first, and
 * restoreZone puts the saved zone back after every test so a zone change cannot leak into later
 * tests. The encoded time is eight bytes: a leading 0xFF, then seven date-time bytes. The tests
 * strip that lead byte before decoding.
 */
package app.codec2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The BCD time codec (yyyyMMddHHmmss as GMT+08:00 wall time) and the hex helpers under it. */
// Under Robolectric: the SDK logs through android.util.Log, which a plain JVM cannot load.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HexTimeCodecTest {
    /**
     * Captured when JUnit builds the instance for each test, before that test changes the default
     * zone.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void bcdTimeRoundTripsInGmt8() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        long instant = 1709618829000L; // 2024-03-05 14:07:09 GMT+08:00

        // The extra 456 ms must be dropped, since the BCD digits stop at seconds; decoding
        // therefore gives back the whole-second instant.
        byte[] bcd = HexTimeCodec.encodeBcdTime(instant + 456);

        // After the 0xFF lead byte, the year is split over two bytes (0x20 0x24). Month, day,
        // hour, minute and second each take one BCD byte, so 14 hours is 0x14.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x20, 0x24, 0x03, 0x05, 0x14, 0x07, 0x09}, bcd);
        // Bytes 1 to 7 skip the lead byte, because bcdToCalendar takes only the seven time bytes.
        Calendar back = HexTimeCodec.bcdToCalendar(Arrays.copyOfRange(bcd, 1, 8));
        assertEquals(instant, back.getTimeInMillis());
        // The decoded Calendar must carry the GMT+08:00 offset itself, not just the matching
        // instant.
        assertEquals(TimeZone.getTimeZone("GMT+08:00").getRawOffset(), back.getTimeZone().getRawOffset());
    }

    @Test
    public void nowIsWrittenAsGmt8WallTimeWhateverTheDeviceZone() {
        // This zone is 13 hours behind GMT+08:00. If nowBcdTime wrote local wall time, decoding it
        // as GMT+08:00 would land 13 hours early and fail the range check.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        // Truncated to whole seconds because the BCD form drops milliseconds. Otherwise a read in
        // the same second could fall below this bound.
        long before = System.currentTimeMillis() / 1000 * 1000;

        byte[] bcd = HexTimeCodec.nowBcdTime();

        long read = HexTimeCodec.bcdToCalendar(Arrays.copyOfRange(bcd, 1, 8)).getTimeInMillis();
        assertTrue(read >= before && read <= System.currentTimeMillis());
    }

    @Test
    public void hexStringsAndBytesConvertBothWays() {
        // An odd-length string is read as if it had a leading zero, so 123 becomes 0x01 0x23.
        assertArrayEquals(new byte[]{0x01, 0x23}, HexTimeCodec.hexToBytes("123"));
        assertArrayEquals(new byte[]{0x2A, (byte) 0xFF, 0x00}, HexTimeCodec.hexToBytes("2aFF00"));
        // The second argument is the start index. The output is upper-case, with two digits per
        // byte.
        assertEquals("0AFF00", HexTimeCodec.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x00}, 0));
        assertEquals("FF00", HexTimeCodec.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x00}, 1));
        // For 0x00 0x12 the plain form would be 0012; the trimmed form gives 012.
        assertEquals("012", HexTimeCodec.bytesToHexTrimmed(new byte[]{0x00, 0x12}, 0));
        // Each BCD byte reads as its two hex digits, so 0x20 0x24 0x03 0x05 gives 20240305.
        assertEquals("20240305", HexTimeCodec.bcd2Str(new byte[]{0x20, 0x24, 0x03, 0x05}, 0));
    }

    @Test
    public void halvesRoundAwayFromZero() {
        // The float 0.35f is stored slightly below 0.35, yet it still rounds to 0.4. Likewise
        // -0.35f goes to -0.4, not toward zero.
        assertEquals(0.4f, FloatRounder.INSTANCE.roundToScale(0.35f, 1), 0f);
        assertEquals(-0.4f, FloatRounder.INSTANCE.roundToScale(-0.35f, 1), 0f);
        // roundTemperature rounds to one decimal the same way: 25.35 gives 25.4.
        assertEquals(25.4f, FloatRounder.roundTemperature(25.35f), 0f);
    }
}

/*
 * Tests that SettingsParser picks ThSetting2 or ThSetting from the region tag, and that both
 * classes read fields at fixed offsets and write back the bytes they were given. Regions are built
 * in big-endian ByteBuffers, which is ByteBuffer's default order. region fills everything with
 * 0xFF, writes the shared header fields and puts the twelve APPEND bytes at the layout's append
 * start. thSettingBytes and thSetting2Bytes then add their own fields. Further tests cover setter
 * round trips, append-length bookkeeping, rejection of bad lengths, ThRecordSetting's slot scan
 * and replacing the first block of a BlockList.
 */
package app.setting;

import app.label.setting.BleRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.DataFormatException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** A label's settings region read from bytes (SettingsParser → ThSetting / ThSetting2) and written back. */
// Under Robolectric: the SDK logs through android.util.Log, which a plain JVM cannot load.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsRegionTest {
    /**
     * BCD for 2024-03-05 14:07:09, checked against gmt8 below.
     */
    private static final byte[] SET_TIME = {0x20, 0x24, 0x03, 0x05, 0x14, 0x07, 0x09};
    private static final byte[] BOOT_TIME = {0x20, 0x24, 0x03, 0x06, 0x08, 0x30, 0x00};
    private static final byte[] APPEND = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /** ThSetting layout: fixed part 0..0xB7, append bytes from 0xB8. */
    private static byte[] thSettingBytes(int warningType, int humWarningType) {
        // Append start 0xB8 plus 12 append bytes gives 196 bytes in all.
        ByteBuffer b = region(0xB8);
        b.putShort(0x24, (short) 0xFFFE);       // alarm mode
        b.putShort(0x26, (short) 350);          // max temp
        b.putShort(0x2a, (short) -50);          // min temp
        b.putShort(0x2e, (short) 800);          // max humidity
        b.putShort(0x32, (short) 200);          // min humidity
        b.putInt(0x38, 4096);                   // record address
        b.put(0x3C, (byte) warningType);
        b.put(0x3F, (byte) 0xFE);               // report language
        b.put(0x40, (byte) 0xFE);               // date format
        // 0x85 has the sign bit set and magnitude 5, so getReportTimeZone reads it as -5.
        b.put(0x87, (byte) 0x85);               // time zone -5, sign-magnitude
        b.put(0x89, (byte) humWarningType);
        b.putShort(0xB4, (short) APPEND.length);
        return b.array();
    }

    /** ThSetting2 layout: 175-byte header, append bytes from 175. */
    private static byte[] thSetting2Bytes() {
        // 175 plus 12 append bytes gives 187 bytes in all.
        ByteBuffer b = region(175);
        b.putShort(36, (short) 0xFFFE);         // stop flags
        b.putShort(38, (short) 350);            // max temp
        b.putShort(42, (short) -50);            // min temp
        b.putShort(46, (short) 800);            // max humidity
        b.putShort(50, (short) 200);            // min humidity
        b.putInt(56, 4096);                     // record address
        b.put(110, (byte) 0xFA);                // warning type
        b.put(113, (byte) 0xFE);                // report language
        b.putShort(171, (short) APPEND.length);
        return b.array();
    }

    /** The fields both layouts share: length, version, mode, start flags, times, delay, interval. */
    private static ByteBuffer region(int appendStart) {
        byte[] bytes = new byte[appendStart + APPEND.length];
        // Every byte not written below stays 0xFF.
        Arrays.fill(bytes, (byte) 0xFF);
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // The first short is the total length, append bytes included, so it matches the array
        // length.
        b.putShort(0, (short) bytes.length);
        b.putShort(2, (short) 1);
        b.putShort(4, (short) 0xFFFC);
        b.putShort(6, (short) 0xFFFE);
        // The setting time fills bytes 9 to 15 and the boot time bytes 21 to 27, seven BCD bytes
        // each.
        b.position(9);
        b.put(SET_TIME);
        b.putShort(16, (short) 300);            // delay
        b.putShort(18, (short) 60);             // sample interval
        b.position(21);
        b.put(BOOT_TIME);
        b.position(appendStart);
        b.put(APPEND);
        return b;
    }

    private static BleRecord bleRegion(String tag) throws DataFormatException {
        byte[] bytes = new byte[292];
        // The first eight bytes are BTHS, the two-character tag and 00. The tests vary only the
        // tag, 13 or 10, to steer the parser.
        System.arraycopy(("BTHS" + tag + "00").getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 8);
        BleRecord record = new BleRecord();
        record.loadBytes(bytes);
        return record;
    }

    private static short shortAt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes).getShort(offset);
    }

    private static long gmt8(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        c.clear();
        // Calendar months are zero-based, hence mo - 1. clear leaves the milliseconds at zero.
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTimeInMillis();
    }

    @Test
    public void nfcRegionGivesThSetting2ThatWritesBackTheSameBytes() throws Exception {
        BootRegion nfc = new BootRegion();
        byte[] boot = new byte[292];
        System.arraycopy("NTHS1000".getBytes(StandardCharsets.US_ASCII), 0, boot, 0, 8);
        nfc.loadBytes(boot);
        byte[] bytes = thSetting2Bytes();

        // A clone is passed so that the final comparison against bytes cannot see changes the
        // parser makes.
        DeviceSettings s = SettingsParser.INSTANCE.parseSettings(nfc, 0x2000, bytes.clone());

        assertTrue(s instanceof ThSetting2);
        assertEquals(0x2000, s.getStoreAddress());
        assertEquals(300, s.getDelayTime());
        assertEquals(60, s.getReportPeriod());
        assertEquals(350, s.getMaxTemp());
        assertEquals(-50, s.getMinTemp());
        assertEquals(800, s.getMaxHumidity());
        assertEquals(200, s.getMinHumidity());
        assertEquals(4096, s.getRecordAddress());
        assertEquals(gmt8(2024, 3, 5, 14, 7, 9), s.getSettingTime().getTimeInMillis());
        assertEquals(gmt8(2024, 3, 6, 8, 30, 0), s.getBootTime().getTimeInMillis());
        assertEquals((byte) 0xFA, s.getWarningType().getCode());
        assertArrayEquals(APPEND, s.getAppendBytes());
        // Round trip: the bytes produced equal the bytes parsed.
        assertArrayEquals(bytes, s.getSettingBytes());
    }

    @Test
    public void tag13RegionGivesDividedThSettingThatWritesBackTheSameBytes() throws Exception {
        // Each of 0x21 and 0x43 packs two 4-bit codes, the high nibble for the high warning and
        // the low nibble for the low. That gives temperature 2 and 1, and humidity 4 and 3.
        byte[] bytes = thSettingBytes(0x21, 0x43);

        // Parsing used to pass 0 as the maximum size, so this threw "数据溢出".
        DeviceSettings s = SettingsParser.INSTANCE.parseSettings(bleRegion("13"), 0x1000, bytes.clone());

        ThSetting th = (ThSetting) s;
        assertTrue(th.isDivideHLWarningLabel());
        assertEquals(2, th.getTempHighWarningType().getCode());
        assertEquals(1, th.getTempLowWarningType().getCode());
        assertEquals(4, th.getHumHighWarningType().getCode());
        assertEquals(3, th.getHumLowWarningType().getCode());
        assertEquals(-5, th.getReportTimeZone());
        assertEquals(200, th.getMinHumidity());
        assertEquals(gmt8(2024, 3, 6, 8, 30, 0), th.getBootTime().getTimeInMillis());
        assertArrayEquals(APPEND, th.getAppendBytes());
        assertArrayEquals(bytes, th.getSettingBytes());
    }

    @Test
    public void plainBleRegionGivesThSettingWithOneSharedWarningType() throws Exception {
        // With tag 10, the single byte 0xFA serves all four warning types. The 0xFF at 0x89 has no
        // effect, since humidity low also reads 0xFA.
        byte[] bytes = thSettingBytes(0xFA, 0xFF);

        ThSetting th = (ThSetting) SettingsParser.INSTANCE.parseSettings(bleRegion("10"), 0x1000, bytes.clone());

        assertFalse(th.isDivideHLWarningLabel());
        assertEquals((byte) 0xFA, th.getTempHighWarningType().getCode());
        assertEquals((byte) 0xFA, th.getHumLowWarningType().getCode());
        assertArrayEquals(bytes, th.getSettingBytes());
    }

    @Test
    public void thSettingMinHumidityAndConfigIdReadBackWhereTheyAreWritten() throws Exception {
        ThSetting th = new ThSetting(0x1000, thSettingBytes(0xFA, 0xFF), ThSetting.SETTING_MAX_LENGTH, false);
        UUID id = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");

        th.setMinHumidity((short) 150);
        th.setAllowUnderTTime((short) 7);
        th.setConfigId(id);

        byte[] out = th.getSettingBytes();
        assertEquals(150, th.getMinHumidity());
        assertEquals(150, shortAt(out, 0x32));
        assertEquals(7, th.getAllowUnderTTime());
        assertEquals(id, th.getConfigId());
        // The config id is stored as its 36-character ASCII text at 0x5E.
        assertArrayEquals(id.toString().getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(out, 0x5E, 0x5E + 36));
    }

    @Test
    public void thSetting2MinHumidityAndConfigIdReadBackWhereTheyAreWritten() throws Exception {
        ThSetting2 th = new ThSetting2(0x2000, thSetting2Bytes());
        UUID id = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");

        th.setMinHumidity((short) 150);
        th.setConfigId(id);

        byte[] out = th.getSettingBytes();
        assertEquals(150, th.getMinHumidity());
        assertEquals(150, shortAt(out, 50));
        // getConfigId used to hash the stored text, so the id read back was never the one set.
        assertEquals(id, th.getConfigId());
        // ThSetting2 stores the same 36-character text at offset 74.
        assertArrayEquals(id.toString().getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(out, 74, 74 + 36));
    }

    @Test
    public void appendBytesSetBothLengthsAndTheWrittenSize() throws Exception {
        ThSetting th = new ThSetting(0x1000, thSettingBytes(0xFA, 0xFF), ThSetting.SETTING_MAX_LENGTH, false);
        byte[] append = {42, 43, 44};

        th.setAppendBytes(append);
        byte[] out = th.getSettingBytes();
        // Three append bytes resize the output to 0xB8 + 3 = 187. The total length at 0 and the
        // append length at 0xB4 are both updated.
        assertEquals(0xB8 + 3, out.length);
        assertEquals(0xB8 + 3, shortAt(out, 0));
        assertEquals(3, shortAt(out, 0xB4));
        assertArrayEquals(append, th.getAppendBytes());

        // An empty array writes no append bytes, yet getAppendBytes then returns the default text.
        th.setAppendBytes(new byte[0]);
        assertEquals(0xB8, th.getSettingBytes().length);
        assertArrayEquals("Default Setting".getBytes(StandardCharsets.US_ASCII), th.getAppendBytes());
    }

    @Test
    public void regionsTooShortEmptyOrLongerThanTheirBytesAreRejected() {
        byte[] ok = thSettingBytes(0xFA, 0xFF);
        // One byte short of the fixed 0xB8-byte part.
        assertThrows(DataFormatException.class, () -> new ThSetting(0, Arrays.copyOf(ok, 0xB7), 1024, false));
        // 1025 bytes exceed the 1024-byte limit passed as the last-but-one argument.
        assertThrows(DataFormatException.class, () -> new ThSetting(0, new byte[1025], 1024, false));
        byte[] empty = ok.clone();
        // A stored length of zero is rejected with RegionDataException.
        empty[0] = 0;
        empty[1] = 0;
        assertThrows(RegionDataException.class, () -> new ThSetting(0, empty, 1024, false));
        byte[] overlong = ok.clone();
        // A stored length one more than the array holds.
        ByteBuffer.wrap(overlong).putShort(0, (short) (ok.length + 1));
        assertThrows(DataFormatException.class, () -> new ThSetting(0, overlong, 1024, false));
        // 174 bytes is one short of ThSetting2's 175-byte header.
        assertThrows(DataFormatException.class, () -> new ThSetting2(0, new byte[174]));
    }

    /** 4 KB of setting then 16-byte record slots: 1 = a record, 0 = a zeroed slot; null fills the area. */
    private static byte[] recordArea(int settingLength, int[] slots) {
        // The setting length stored at 0 tells where the 16-byte slots begin.
        byte[] b = new byte[4096];
        Arrays.fill(b, (byte) 0xFF);
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.putShort(0, (short) settingLength);
        // With null, slots fill the rest of the 4 KB. For 192 setting bytes that is (4096 - 192) /
        // 16 = 244 slots.
        int n = slots == null ? (4096 - settingLength) / 16 : slots.length;
        for (int i = 0; i < n; i++) {
            int p = settingLength + i * 16;
            if (slots != null && slots[i] == 0) {
                Arrays.fill(b, p, p + 16, (byte) 0);
                continue;
            }
            bb.position(p);
            // Each slot is a one-byte index, seven BCD boot-time bytes and two ints: 1 + 7 + 4 + 4
            // = 16 bytes.
            bb.put((byte) (i + 1)).put(BOOT_TIME).putInt(0x1000 + i * 16).putInt(0x1008 + i * 16);
        }
        return b;
    }

    /**
     * The timeout fails the test if the scan never stops on a full area.
     */
    @Test(timeout = 10000)
    public void zeroedRecordSlotsAreSkippedAndAFullRecordAreaEndsTheScan() throws Exception {
        // A zeroed slot is skipped, not taken as the end. Both the 1,0,1 and the 0,1,1 areas yield
        // two records.
        assertEquals(2, new ThRecordSetting(0x1000, recordArea(184, new int[]{1, 0, 1}), false).getRecords().size());
        assertEquals(2, new ThRecordSetting(0x1000, recordArea(184, new int[]{0, 1, 1}), false).getRecords().size());
        // With every slot filled, the scan stops at the end of the area with all 244 records.
        assertEquals(244, new ThRecordSetting(0x1000, recordArea(192, null), false).getRecords().size());
    }

    @Test
    public void aCoverReplacingTheFirstBlockKeepsItFirst() throws Exception {
        RegionSet regions = new RegionSet();
        IndexRegion si = regions.createSiRegion(regions.createDefaultBootRegion());
        BlockList list = regions.createThsRegion(si);
        BlockList.Block first = new BlockList.Block(si.allocatePage(), new ThSetting("a".getBytes(), (short) 2, ThSetting.SETTING_MAX_LENGTH, false));
        BlockList.Block second = new BlockList.Block(si.allocatePage(), new ThSetting("b".getBytes(), (short) 2, ThSetting.SETTING_MAX_LENGTH, false));
        assertTrue(list.addBlock(first) && list.addBlock(second));
        // The cover reuses the first block's page index and replaces the block at list position 0.
        BlockList.Block cover = new BlockList.Block(first.getPageIndex(), new ThSetting("c".getBytes(), (short) 2, ThSetting.SETTING_MAX_LENGTH, false));
        list.replaceBlock(cover, 0);
        // The cover takes position 0 and the second block stays at 1, so the order is kept.
        assertSame(cover, list.getBlockList().get(0));
        assertSame(second, list.getBlockList().get(1));
    }
}

/*
 * Converts between byte arrays and uppercase hex text, and packs date-times as BCD digits.
 * Encoding formats a time as a yyyyMMddHHmmss digit string. hexToBytes then turns each pair of
 * digits into one byte, and the seven bytes go into an eight-byte array padded with 0xFF. Decoding
 * reads the nibbles of seven bytes back as decimal digits into a Calendar in GMT+08:00. nowBcdTime
 * shifts the current time by a zone-offset difference before encoding.
 */
package app.codec2;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class HexTimeCodec {
    private static final String[] twoDigitStrings = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09"};
    /**
     * Indexed by nibble value 0-15, so each nibble maps straight to one uppercase digit.
     */
    private static String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    /**
     * Convert byte[] to hex string starting at offset, dropping a single leading '0' digit.
     *
     * @param src    byte[] data
     * @param offset first index to convert
     * @return hex string
     */
    public static String bytesToHexTrimmed(byte[] src, int offset) {
        if (src == null || src.length == 0)
            return "";
        StringBuffer stringBuilder = new StringBuffer(src.length * 2);
        for (int i = offset; i < src.length; i++) {
            stringBuilder.append(hexDigits[(src[i] & 0x000000F0) >>> 4]);
            stringBuilder.append(hexDigits[src[i] & 0x0000000F]);
        }

        // Only one leading '0' is dropped: bytes 0x05 0x12 give "0512", then "512".
        if (stringBuilder.toString().substring(0, 1).equalsIgnoreCase("0")) {
            return stringBuilder.toString().substring(1);
        } else {
            return stringBuilder.toString();
        }
    }

    /**
     * Convert byte[] to hex string starting at offset.
     *
     * @param src    byte[] data
     * @param offset first index to convert
     * @return hex string
     */
    public static String bytesToHex(byte[] src, int offset) {
        if (src == null || src.length == 0)
            return "";
        StringBuilder stringBuilder = new StringBuilder(src.length * 2);
        // Bytes before offset are skipped, though the builder is sized for the whole array.
        for (int i = offset; i < src.length; i++) {
            stringBuilder.append(hexDigits[(src[i] & 0x000000F0) >>> 4]);
            stringBuilder.append(hexDigits[src[i] & 0x0000000F]);
        }
        return stringBuilder.toString();
    }

    /**
     * BCD bytes read as their decimal digit string, the same text as bytesToHex.
     */
    public static String bcd2Str(byte[] bytes, int offset) {
        return bytesToHex(bytes, offset);
    }

    /**
     * Convert hex string to byte[]
     *
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] hexToBytes(String hexString) {


        int len = hexString.length();
        // Odd lengths get a leading '0', so "ABC" becomes "0ABC" and yields 0x0A 0xBC.
        if (len % 2 != 0) {
            hexString = "0" + hexString;
            len = hexString.length();
        }
        // After padding len is always even, so this is len / 2; an empty string gives an empty
        // array.
        byte[] bytes = new byte[len >= 2 ? len / 2 : len];
        byte[] hex = hexString.getBytes();
        for (int i = 0; i < hexString.length() / 2; i++) {
            // 先将字符串转换为10进制，然后拼接起来
            int high = hex[2 * i];
            // Digits map to 0-9. Lowercase letters are offset from 'a', and any other char from
            // 'A', then 10 is added, so 'f' and 'F' both give 15.
            if (high >= 0x30 && high <= 0x39) {
                high = high - 48;
            } else {
                if (high >= 0x61 && high <= 0x7a) {
                    high = high - 97;
                } else {
                    high = high - 65;
                }
                high = high + 10;
            }
            int low = hex[2 * i + 1];
            if (low >= 0x30 && low <= 0x39) {
                low = low - 48;
            } else {
                if (low >= 0x61 && low <= 0x7a) {
                    low = low - 97;
                } else {
                    low = low - 65;
                }
                low = low + 10;
            }
            // "1A" gives 1 << 4 plus 10 = 26.
            bytes[i] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    /**
     * Decodes a 7-byte BCD time (yyyyMMddHHmmss) as GMT+08:00 time.
     */
    public static Calendar bcdToCalendar(byte[] bytes) {
        // Four BCD digits make the year: bytes 0x12 0x34 give 1*1000 + 2*100 + 3*10 + 4 = 1234.
        int year = highNibble(bytes[0]) * 1000 + lowNibble(bytes[0]) * 100 + highNibble(bytes[1]) * 10 + (lowNibble(bytes[1]) & 0xf);
        int month = highNibble(bytes[2]) * 10 + lowNibble(bytes[2]);
        int day = highNibble(bytes[3]) * 10 + lowNibble(bytes[3]);
        int hour = highNibble(bytes[4]) * 10 + lowNibble(bytes[4]);
        int minute = highNibble(bytes[5]) * 10 + lowNibble(bytes[5]);
        int second = highNibble(bytes[6]) * 10 + lowNibble(bytes[6]);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"), Locale.CHINESE);
        // Calendar months are zero-based, hence month - 1.
        cal.set(year, month - 1, day, hour, minute, second);
        long time = cal.getTime().getTime();
        // set() leaves the milliseconds taken from getInstance untouched, so this rounds down to
        // whole seconds.
        long ms2s = (time / 1000) * 1000;
        Date date = new Date(ms2s);
        cal.setTime(date);
        return cal;
    }

    // 当前时间转成 BCD码
    public static byte[] nowBcdTime() {

        long nativeOffset = TimeZone.getDefault().getRawOffset();
        long cstOffset = TimeZone.getTimeZone("GMT+08:00").getRawOffset();

        // encodeBcdTime formats in the default zone. Subtracting local minus GMT+08:00 raw offset
        // makes its fields show GMT+08:00 wall-clock time: on a GMT+00:00 device, diff is -8h, so
        // 8h is added. Raw offsets ignore daylight saving.
        long diffOffset = nativeOffset - cstOffset;
        return HexTimeCodec.encodeBcdTime(System.currentTimeMillis() - diffOffset);
    }

    // 时间转成BCD码
    public static byte[] encodeBcdTime(long time) {
        Date date = new Date(time);

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        // The year is unpadded and the other fields take two digits, so month 3 gives "03".
        String ts = calendar.get(Calendar.YEAR) + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + padTwoDigits(calendar.get(Calendar.DATE)) +
                padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + padTwoDigits(calendar.get(Calendar.MINUTE)) + padTwoDigits(calendar.get(Calendar.SECOND));

        byte[] bcdTime = HexTimeCodec.hexToBytes(ts);
        byte[] out = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // The time bytes start at index 1, leaving index 0 and any unfilled tail as 0xFF.
        System.arraycopy(bcdTime, 0, out, 1, bcdTime.length);
        return out;
    }

    public static String padTwoDigits(int i) {
        // Only 0-9 are zero-padded; negatives and values of 10 or more use String.valueOf as is.
        if (i >= 0 && i < 10) {
            return twoDigitStrings[i];
        }
        return String.valueOf(i);
    }

    private static int highNibble(byte b) {
        return (b & 0xf0) >> 4;
    }

    private static int lowNibble(byte b) {
        return b & 0xf;
    }

}

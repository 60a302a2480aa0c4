package app.codec2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteConverter {

    /**
     * URL-encodes the string as UTF-8 and then changes it to a byte array
     *
     * @return byte array, or null if encoding fails
     */
    public static byte[] urlEncodeToBytes(String str) {
        try {
            // Spaces become '+' here, and percentToBytes keeps that '+' as a literal byte.
            str = URLEncoder.encode(str, "UTF-8");
            return percentToBytes(str);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts string to bytes, two little-endian bytes per char
     */
    public static byte[] charsToBytes(String str) {
        // Two bytes per char, low byte first, so 'A' (0x0041) gives 41 00.
        byte[] bytes = new byte[str.length() << 1];
        for (int i = 0; i < str.length(); i++) {
            char cr = str.charAt(i);
            int j = i << 1;
            bytes[j] = (byte) (cr & 0x00ff);
            bytes[j + 1] = (byte) ((cr >> 8) & 0x00ff);
        }
        return bytes;
    }

    public static byte[] stringToByte(String str) {
        return charsToBytes(str);
    }

    /**
     * Percent-encodes every byte and URL-decodes the result as UTF-8
     *
     * @return decoded string, or null if decoding fails
     */
    public static String percentDecodeBytes(byte[] bb) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bb) {
            // Every byte, ASCII included, becomes %xx, so URLDecoder reads the whole array as
            // UTF-8.
            sb.append("%");
            sb.append(byteToHex(b));
        }

        String str = sb.toString();
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Changes two bytes in [exponent, mantissa format] to float (mantissa / 10^exponent)
     */
    public static float decodeScaledFloat(byte[] bytes) {
        int i0 = 0xff & bytes[0];
        double mant = 0xff & bytes[1];
        // Both bytes are unsigned. For example, {0x02, 0x7B} gives 123 / 10^2 = 1.23.
        double expo = Math.pow(10, i0);
        float value = (float) (mant / expo);
        return value;
    }

    public static int bytesToIntLE(byte[] bytes) {
        int value = 0;
        if (bytes == null) {
            return value;
        }
        for (int i = 0; i < bytes.length; i++) {
            // The first byte is least significant, so {0x01, 0x02} gives 0x0201 = 513. Null
            // returns 0.
            value += (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    public static short bytesToShortBE(byte[] bytes) {
        // The high byte keeps its sign, so {0xFF, 0xFE} gives -2.
        return (short) ((bytes[0] << 8) + (bytes[1] & 0xFF));
    }

    /**
     * string will be decoded as unicode utf-16 (little endian)
     */
    public static String byteToString(byte[] byteArray) {
        // An odd trailing byte is ignored.
        int id_length = byteArray.length >> 1;
        char[] tmp_char = new char[id_length];
        for (int i = 0; i < id_length; i++) {
            int i_tmp = i << 1;
            tmp_char[i] = (char) ((byteArray[i_tmp] & 0XFF) + ((byteArray[i_tmp + 1] & 0XFF) << 8));
        }
        return new String(tmp_char);
    }

    // byte转16进制
    public static String bytesToHexString(byte[] bs) {
        if (bs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    /**
     * Turns a percent-encoded string into bytes; other chars are taken as single bytes
     */
    public static byte[] percentToBytes(String str) {
        int len = str.length();
        // One byte per char is enough, because "%xx" (three chars) yields one byte. Other chars
        // keep only their low 8 bits.
        ByteBuffer bb = ByteBuffer.allocate(str.length());
        for (int i = 0; i < len; ) {
            //handle percent case
            if (str.charAt(i) == '%') {
                //turn the percent into a single byte then put in the buffer
                byte b = (byte) ((Character.digit(str.charAt(i + 1), 16) << 4)
                        + Character.digit(str.charAt(i + 2), 16));

                bb.put(b);
                i += 3;
            } else {
                //regular ascii
                bb.put((byte) str.charAt(i));
                i++;
            }
        }
        int clen = bb.position();
        ((Buffer) bb).position(0);
        byte[] ba = new byte[clen];
        bb.get(ba);
        return ba;
    }

    public static String byteToHex(byte b) {
        // The mask gives 0 to 255. Output is lowercase and padded to two chars, so 0x0A gives
        // "0a".
        String hex = Integer.toHexString(b & 0xFF);
        StringBuilder sb = new StringBuilder();
        if (hex.length() == 1) {
            sb.append('0');
        }
        sb.append(hex);
        return sb.toString();
    }

    /**
     * Returns short big endian
     */
    public static short readShortBE(byte[] bytes, int startIndex) {
        return (short) ((bytes[startIndex] << 8) + (bytes[startIndex + 1] & 0xFF));
    }

    /**
     * Returns int from byte array assuming bytes passed in are big endian.
     *
     * @param bytes      byte array to read from
     * @param startIndex index of the first of four bytes
     * @return int
     */
    public static int readIntBE(byte[] bytes, int startIndex) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The first byte is most significant, shifted by 24.
            int shift = (4 - 1 - i) * 8;
            value += (bytes[i + startIndex] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Returns byte array big endian
     */
    public static byte[] intToBytesBE(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }


    /**
     * Returns byte array big endian
     */
    public static byte[] shortToBytesBE(short i) {
        return new byte[]{(byte) (i >> 8), (byte) i};
    }


    /**
     * Low byte first, the reverse of intToBytesBE.
     */
    public static byte[] intToBytesLE(int i) {
        byte[] pktlen = new byte[4];
        pktlen[0] = (byte) i;
        pktlen[1] = (byte) (i >> 8);
        pktlen[2] = (byte) (i >> 16);
        pktlen[3] = (byte) (i >> 24);
        return pktlen;
    }
}

package com.beldelin.one.h7.printer.sdk;

import java.nio.charset.Charset;

/**
 * ESC/POS byte sequences for a receipt printer.
 */
public class PrinterCommand {

    /** ESC @: clears the print buffer and resets the modes to their power-on values. */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{0x1B, 0x40};
    }

    /** ESC J n: prints the buffer and feeds the paper n motion units (dots). */
    public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
        return new byte[]{0x1B, 0x4A, (byte) feed};
    }

    /** GS V 66 n: feeds to the cutting position plus n motion units and cuts, leaving one point. */
    public static byte[] POS_Set_Cut(int feed) {
        return new byte[]{0x1D, 0x56, 0x42, (byte) feed};
    }

    /**
     * Text in the given encoding, after the modes it prints in: GS ! with the width and height
     * multiples (0 for normal, up to 7 for eight times), the character table (codepage 0 turns on the
     * printer's double-byte Chinese mode with FS &amp;; any other selects single-byte table ESC t n and
     * turns that mode off with FS .) and ESC M with the font (0 font A, 1 font B).
     */
    public static byte[] POS_Print_Text(String text, String encoding, int codepage, int widthTimes, int heightTimes, int fontType) {
        byte[] size = {0x1D, 0x21, (byte) ((widthTimes & 7) << 4 | (heightTimes & 7))};
        byte[] table = codepage == 0 ? new byte[]{0x1C, 0x26} : new byte[]{0x1B, 0x74, (byte) codepage, 0x1C, 0x2E};
        byte[] font = {0x1B, 0x4D, (byte) fontType};
        byte[] bytes = text.getBytes(Charset.forName(encoding));
        byte[] out = new byte[size.length + table.length + font.length + bytes.length];
        int at = 0;
        for (byte[] part : new byte[][]{size, table, font, bytes}) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }
}

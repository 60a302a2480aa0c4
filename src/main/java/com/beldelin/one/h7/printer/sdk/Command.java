package com.beldelin.one.h7.printer.sdk;

/**
 * ESC/POS commands whose last byte (index 2) the caller sets before sending.
 */
public class Command {
    /** ESC a n: justification, n = 0 left, 1 centre, 2 right. */
    public static byte[] ESC_Align = {0x1B, 0x61, 0x00};
    /** GS ! n: character size, width multiple - 1 in bits 4-6 and height multiple - 1 in bits 0-2. */
    public static byte[] GS_ExclamationMark = {0x1D, 0x21, 0x00};
}

package com.beldelin.one.h7.utils;

import app.codec2.ByteConverter;

/**
 * Hex text of a frame for the logs, as the SDK's ByteConverter writes it.
 */
public class HexUtil {

    public static String encodeHexStr(byte[] data) {
        return ByteConverter.bytesToHexString(data);
    }
}

/*
 * Builds outgoing BLE command frames and parses incoming ones. Each frame is 20 bytes: a 0xAA
 * head, a length or device-prefix byte, a message byte, then data padded with 0xFF. parsePack
 * fills the public fields from a received packet.
 */
package com.beldelin.one.h7.ble.bean;

import com.beldelin.one.h7.common.bean.BaseBean;
import com.beldelin.one.h7.utils.LogUtil;

import java.nio.ByteBuffer;

/**
 * ble数据包
 */
public class BlePack extends BaseBean {
    public byte head=(byte) 0xAA;
    public byte length=2;
    public byte msg;
    public byte[] data;

    /**
     * 根据返回的数据解析包数据
     *
     * @param data
     */
    public void parsePack(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        head = byteBuffer.get();
        length = byteBuffer.get();
        msg = byteBuffer.get();
        LogUtil.logE("获取到长度："+length+"   data长度:"+data.length);
        // A length of 0, or a negative byte (raw values above 127), skips the copy and leaves data
        // as it was. Otherwise at most 17 bytes are copied, and fewer if the packet is shorter:
        // length 10 copies 10 bytes, length 30 copies 17.
        if (length > 0) {
            int size;
            if(length>=17){
                size=17;
            }else{
                size=length;
            }
            this.data = new byte[Math.min(size, byteBuffer.remaining())];

            byteBuffer.get(this.data);
        }
    }

    public static byte[] buildPack(byte msg) {
        return buildPack(msg, null);
    }

    /**
     * 根据传入的msg和data组装成蓝牙发送包
     *
     * @param msg
     * @param data
     * @return
     */
    public static byte[] buildPack(byte msg, byte[] data) {
        // The 3 header bytes leave room for 17 data bytes; longer data makes ByteBuffer.put throw
        // BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);
        byteBuffer.put((byte) 0xAA);
        if (data != null) {
            byteBuffer.put((byte) data.length);
        } else {
            byteBuffer.put((byte) 0);
        }
        byteBuffer.put(msg);
        if (data != null) {
            byteBuffer.put(data);
        }
        // Fills every byte after the data with 0xFF, so every frame has the full 20 bytes.
        for (int i = byteBuffer.position(); i < byteBuffer.limit(); i++) {
            byteBuffer.put((byte) 0xFF);
        }
        return byteBuffer.array();
    }

    /**
     * Same frame, except the second byte carries devicePre instead of the data length.
     */
    public static byte[] buildPack(byte msg, byte[] data,byte devicePre) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);
        byteBuffer.put((byte) 0xAA);
        byteBuffer.put(devicePre);
        byteBuffer.put(msg);
        if (data != null) {
            byteBuffer.put(data);
        }
        for (int i = byteBuffer.position(); i < byteBuffer.limit(); i++) {
            byteBuffer.put((byte) 0xFF);
        }
        return byteBuffer.array();
    }
}

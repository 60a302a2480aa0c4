package com.beldelin.one.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import app.codec2.ByteConverter;
import app.codec2.HexTimeCodec;
import app.label.usb.HeaderCheckedLabel;
import app.setting.IndexRegion;
import app.setting.ThSetting;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands for the USB label adapter (VID 9354, PID 34817) with a label on it: a mass-storage
 * interface (class 8, subclass 6, protocol 80) with a bulk IN and a bulk OUT endpoint speaking
 * bulk-only transport. Each command block ("USBC", tag) is answered by a data phase and a status
 * block ("USBS", the tag echoed, residue, status). READ(10)/WRITE(10) read and write the label
 * memory, which the adapter maps 8 MiB into its disk (block 16384 on); 0x02-framed label commands
 * (checksum byte at the end) answer from the label: '{' 0x10 reads its memory (the id at 0x1000),
 * 'w' its firmware info, 'q' 0/2/3/4/5/7 boot it, report its status, set its clock, report its
 * sensor reading, report its clock and its mark points. The memory holds an "UTHS" boot region,
 * the index region at 0x2000 with one page (settings at 0x3000) and the records at 0x4000 up to
 * an FF FF FF FF marker; writes change it. Bulk transfers reach it through {@link Connection},
 * and permission requests are answered by {@link Manager} (granted when the device was plugged
 * in with permission); a test registers both with @Config(shadows = ...).
 */
public final class UsbLabel {
    public static final int VENDOR_ID = 9354;
    public static final String ID = "12345678", TEXT = "cold chain 7";
    public static final short SAMPLE_INTERVAL = 10;
    public static final int SETTING_ADDRESS = 0x3000;
    public static final byte[] RECORDS = new byte[48];
    private static final int PRODUCT_ID = 34817, RECORD_ADDRESS = 0x4000, DISK_OFFSET = 8 * 1024 * 1024, BLOCK = 512;

    /** The label memory. */
    public static byte[] memory;
    /** The label's clock, 7 BCD bytes yyyyMMddHHmmss. */
    public static byte[] clock;
    private static byte[] firmware, status, markPoints, reading;
    private static final Deque<byte[]> toHost = new ArrayDeque<>();
    private static int writeAddress, writeLength;
    private static byte[] writeTag;
    private static int deviceNumber;

    private UsbLabel() {
    }

    /** A new label: configured, with RECORDS recorded, stopped. */
    public static synchronized void reset() {
        HeaderCheckedLabel boot = new HeaderCheckedLabel();
        memory = new byte[boot.getTotalSize()];
        Arrays.fill(memory, (byte) 0xFF);
        put(0, boot.getRegionBytes());
        // raw id: 8-byte number, type 1 in byte 15
        byte[] id = ByteBuffer.allocate(16).putLong(Long.parseLong(ID)).put(15, (byte) 1).array();
        put(0x1000, id);
        IndexRegion si = new IndexRegion(boot);
        IndexRegion.PageIndex page = IndexRegion.Factory.createFirstPage(boot);
        si.writePageEntry(page);
        put(page.getAddress(), si.toByteArray());
        ThSetting setting = new ThSetting(ByteConverter.stringToByte(TEXT), (short) 2, 1024, false);
        setting.setSampleInterval(SAMPLE_INTERVAL);
        setting.setRecordAddress(RECORD_ADDRESS);
        byte[] settingBytes = setting.getSettingBytes();
        // started: boot time in place of the 0xFF filler
        System.arraycopy(HexTimeCodec.nowBcdTime(), 0, settingBytes, 20, 8);
        put(page.getDataOffset(), settingBytes);
        for (int i = 0; i < RECORDS.length; i++) RECORDS[i] = (byte) (0x10 + i);
        put(RECORD_ADDRESS, RECORDS);
        firmware = new byte[]{1, 2, 3, 0, 0x20, 0, 60, 0, 64, 1, 0, 4, 1, 0, 0, (byte) 0xFF};
        status = new byte[]{0, 0x09, (byte) 0xC4, 1, (byte) 0xCC, 0, 0, 0, 0};
        markPoints = new byte[17];
        Arrays.fill(markPoints, (byte) 0xFF);
        System.arraycopy(new byte[]{2, 0, 11, 0, 21}, 0, markPoints, 0, 5);
        reading = new byte[]{0, 0x1C, 0x11, 0x13, (byte) 0x88};
        clock = HexTimeCodec.hexToBytes("20240101000000");
        toHost.clear();
        writeLength = 0;
    }

    /** Plugs an adapter with the given vendor id in; permission: whether the user grants access. */
    public static UsbDevice plugIn(int vendorId, boolean permission) {
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        storage.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "label", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (++deviceNumber), vendorId,
                PRODUCT_ID, 0, 0, 0, "vendor", "label adapter", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static void put(int address, byte[] bytes) {
        System.arraycopy(bytes, 0, memory, address, bytes.length);
    }

    private static synchronized void fromHost(byte[] data) {
        if (writeLength > 0) { // WRITE(10) data phase
            int length = Math.min(data.length, writeLength);
            put(writeAddress, Arrays.copyOf(data, length));
            toHost.add(statusBlock(writeTag, writeLength - length, data.length == writeLength ? 0 : 2));
            writeLength = 0;
            return;
        }
        ByteBuffer cbw = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 15 || cbw.getInt(0) != 0x43425355) return; // not "USBC": ignored
        byte[] tag = Arrays.copyOfRange(data, 4, 8);
        int transferLength = cbw.getInt(8);
        byte[] cb = Arrays.copyOfRange(data, 15, 15 + data[14]);
        ByteBuffer command = ByteBuffer.wrap(cb);
        if (cb[0] == 0x28 || cb[0] == 0x2A) { // READ(10) / WRITE(10): block address, block count
            int address = command.getInt(2) * BLOCK - DISK_OFFSET;
            int length = (command.getShort(7) & 0xFFFF) * BLOCK;
            if (cb[0] == 0x2A) {
                writeAddress = address;
                writeLength = length;
                writeTag = tag;
            } else {
                toHost.add(Arrays.copyOfRange(memory, address, address + length));
                toHost.add(statusBlock(tag, transferLength - length, 0));
            }
            return;
        }
        byte sum = 0;
        for (int i = 0; i < cb.length - 1; i++) sum += cb[i];
        byte[] answer = cb[0] == 0x02 && sum == cb[cb.length - 1] ? answer(command) : null;
        if (answer == null) {
            toHost.add(statusBlock(tag, transferLength, 1));
            return;
        }
        byte[] reply = new byte[answer.length + 2];
        reply[0] = 0x02;
        System.arraycopy(answer, 0, reply, 1, answer.length);
        for (int i = 0; i < reply.length - 1; i++) reply[reply.length - 1] += reply[i];
        toHost.add(reply);
        toHost.add(statusBlock(tag, transferLength - reply.length, 0));
    }

    /** The label's answer to the command after the 0x02 header, null if it does not know it. */
    private static byte[] answer(ByteBuffer command) {
        byte code = command.get(1);
        if (code == '{' && command.get(2) == 0x10) {
            int address = command.getShort(3) & 0xFFFF;
            return Arrays.copyOfRange(memory, address, address + (command.getShort(5) & 0xFFFF));
        }
        if (code == 'w') return firmware;
        if (code != 'q') return null;
        switch (command.get(2)) {
            case 0: // boot: start recording
                status[4] = 0x55;
                return new byte[]{0};
            case 2:
                return status;
            case 3: // set the clock
                clock = Arrays.copyOfRange(command.array(), 3, 10);
                return new byte[]{0};
            case 4:
                return reading;
            case 5:
                byte[] time = new byte[8];
                System.arraycopy(clock, 0, time, 1, 7);
                return time;
            case 7:
                return markPoints;
            default:
                return null;
        }
    }

    private static byte[] statusBlock(byte[] tag, int residue, int result) {
        return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).put(tag)
                .putInt(residue).put((byte) result).array();
    }

    /** One IN transfer: the next bytes of the current phase, -1 when the adapter has nothing to send. */
    private static synchronized int toHost(byte[] buffer, int offset, int length) {
        byte[] phase = toHost.peek();
        if (phase == null) return -1;
        int count = Math.min(length, phase.length);
        System.arraycopy(phase, 0, buffer, offset, count);
        toHost.poll();
        if (count < phase.length) toHost.push(Arrays.copyOfRange(phase, count, phase.length));
        return count;
    }

    /** The adapter's end of the bulk pipes. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return toHost(buffer, offset, length);
            fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
    }

    /** The system's permission dialog: answers the request with the user's choice. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

package com.beldelin.one.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands for a BLE temperature/humidity logger label, the hardware behind ble.BleLabelDevice, on
 * Robolectric's Bluetooth shadows. It advertises (ShadowBluetoothLeScanner) a scan record in the
 * layout BleAdvertDevice parses, computed from its id and state, and serves one GATT service
 * (ShadowBluetoothGatt): each frame written to its write characteristic is answered with one
 * notification computed from the memory image it holds (all 0xFF when new), its id block and its
 * state. Frames: 0x02 header, then 'u' read memory, 'z' write memory, '{' read the id block, 'w'
 * firmware info, 'q' 0x00 boot (stamp the start time, record), 'q' 0x02 status, 'q' 0x04 reading,
 * 'q' 0x07 mark points (none).
 */
public class BleLabel {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte OK = 0x00, ERROR = 0x0C;
    /** What its sensor reads: 25.00 C and 50.00 %RH, in hundredths. */
    private static final int TEMPERATURE = 2500, HUMIDITY = 5000;

    private final BluetoothDevice device;
    private final long id;
    private final byte[] memory = new byte[0x10000];
    private int recorded;

    /**
     * A new label: blank memory, the given id; it answers connections to address.
     */
    public BleLabel(String address, long id) {
        this.id = id;
        Arrays.fill(memory, (byte) 0xFF);
        BluetoothAdapter.getDefaultAdapter().enable();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("Label");
        shadow.setGattConnectionInterceptor(this::attach);
    }

    /**
     * Puts the current advert in the scanner's results.
     */
    public void advertise(int rssi) {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * The label takes samples: their bytes go to its record area, which its setting names.
     */
    public void record(byte[] samples) {
        int recordStart = ByteBuffer.wrap(memory).getInt(settingAddress() + 56);
        System.arraycopy(samples, 0, memory, recordStart + recorded, samples.length);
        recorded += samples.length;
    }

    /**
     * The boot region gives the block size and the index region; index slot 0 gives the setting's
     * block.
     */
    private int settingAddress() {
        ByteBuffer image = ByteBuffer.wrap(memory);
        int blockSize = image.getShort(8);
        return image.getShort((image.getShort(14) + image.getShort(18)) * blockSize) * blockSize;
    }

    /**
     * Flags, then manufacturer data: layout 1 at byte 16, id as BCD at 18..22, temperature at
     * 12..13, humidity at 14..15, use flag at 24 and status at 28.
     */
    private byte[] advert() {
        ByteBuffer ad = ByteBuffer.allocate(29);
        ad.put(new byte[]{0x02, 0x01, 0x06, 25, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0xFF, 0x00, 0x11});
        ad.putShort((short) (TEMPERATURE + 4685)).putShort((short) HUMIDITY).putShort((short) (0x1000 | 300));
        ad.put(bcd(id, 5)).put((byte) 0).put(configured() ? (byte) 0xC3 : (byte) 0xC0).put((byte) 0);
        // A label that is not started advertises 0xAA, whether it holds settings or not.
        ad.put((byte) 0xA0).put((byte) 0x50).put(booted() ? (byte) 0x55 : (byte) 0xAA);
        return ad.array();
    }

    private boolean configured() {
        return memory[0] != (byte) 0xFF;
    }

    private boolean booted() {
        return configured() && memory[settingAddress() + 21] != (byte) 0xFF;
    }

    private byte status() {
        return booted() ? (byte) 0x55 : configured() ? (byte) 0x33 : (byte) 0xAA;
    }

    private static byte[] bcd(long value, int size) {
        byte[] out = new byte[size];
        for (int i = size - 1; i >= 0; i--, value /= 100) {
            out[i] = (byte) ((value / 10 % 10) << 4 | value % 10);
        }
        return out;
    }

    private void attach(BluetoothGatt gatt) {
        serve(gatt, device.getAddress(), frame -> java.util.Collections.singletonList(answer(frame)));
    }

    /**
     * The GATT side of a peripheral on the FFF0 service: writes to FFF2 are answered by the frames
     * answers gives for them, as notifications of FFF1; the connection is reported on the main looper.
     */
    static void serve(BluetoothGatt gatt, String address, java.util.function.Function<byte[], List<byte[]>> answers) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(g, written, status);
                for (byte[] answer : answers.apply(written.getValue().clone())) {
                    notify.setValue(answer);
                    app.onCharacteristicChanged(g, notify, answer);
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private byte[] answer(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame, 1, frame.length - 1);
        byte command = in.get();
        if (command == 'u') {
            int address = in.getInt();
            int length = in.getShort();
            if (address + length > memory.length) return reply(ERROR);
            return reply(Arrays.copyOfRange(memory, address, address + length));
        } else if (command == 'z') {
            int address = in.getInt();
            if (address + in.remaining() > memory.length) return reply(ERROR);
            in.get(memory, address, in.remaining());
            return reply(OK);
        } else if (command == '{') {
            in.get();
            int offset = in.getShort() - 0x1000;
            int length = in.getShort();
            byte[] idBlock = ByteBuffer.allocate(16).putLong(id).put(15, (byte) 1).array();
            return reply(Arrays.copyOfRange(idBlock, offset, offset + length));
        } else if (command == 'w') {
            return reply(ByteBuffer.allocate(16).put(new byte[]{0x0A, 1, 0, 0, 1}).putShort((short) (recorded / 4))
                    .putShort((short) (memory.length / 1024)).put(new byte[]{1, 0, 1, 2, 0x00, 0x01, (byte) 0xFF}).array());
        } else if (command == 'q' && frame[2] == 0x00) {
            if (!configured()) return reply(ERROR);
            // Booting stamps the start time (BCD yyyyMMddHHmmss) into the setting at 21..27.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("GMT+08:00")); // the zone the SDK reads label times in
            String now = format.format(new Date());
            for (int i = 0; i < 7; i++) {
                memory[settingAddress() + 21 + i] = (byte) Integer.parseInt(now.substring(2 * i, 2 * i + 2), 16);
            }
            return reply(OK);
        } else if (command == 'q' && frame[2] == 0x02) {
            return reply(ByteBuffer.allocate(9).put(OK).putShort((short) TEMPERATURE).put((byte) 0).put(status())
                    .putInt(recorded / 4).array());
        } else if (command == 'q' && frame[2] == 0x04) {
            return reply(ByteBuffer.allocate(5).put(OK).putShort((short) (TEMPERATURE + 4685))
                    .putShort((short) HUMIDITY).array());
        } else if (command == 'q' && frame[2] == 0x07) {
            return reply(OK);
        }
        return reply(ERROR);
    }

    private static byte[] reply(byte... body) {
        byte[] out = new byte[body.length + 1];
        out[0] = 0x02;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }
}

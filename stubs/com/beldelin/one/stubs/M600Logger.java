package com.beldelin.one.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stands for the "m600" BLE logger (temperature, or temperature and humidity) behind the h7
 * screens (h7.ble.BleHelper, BlePackUtils), on Robolectric's Bluetooth shadows. Once advertising
 * it hands its scan record to the adapter's LE scan callbacks every second: flags, the name, then
 * manufacturer data in the layout BleDevice.parseDevice reads (number, state, battery, reading,
 * probe kind, alarm limits or humidity). It serves one GATT service (FFF0, notify FFF1, write
 * FFF2): each 20-byte frame written to it ([0xAA][data length][message][data][0xFF...]) is answered
 * at once with notification frames computed from the settings, shipment texts and records it
 * holds: 0x0D settings (packs 0, 1 and 2 for humidity), 0x0E the six shipment texts, 0x0F the
 * summary of its records (packs 0-3, 4-5 for humidity), 0x04 / 0x12 temperatures / humidities from
 * a 1-based index, 8 a frame, then 0x88. Settings writes change what it holds and get 0x82 with
 * the message; 0x00 starts recording; anything else gets 0x80. Values go as a whole part
 * (sign-and-magnitude byte) and signed hundredths, records as a whole part and unsigned
 * hundredths; times as second, minute, hour, day, month, year-2000 (and weekday) in its own zone.
 */
public class M600Logger {
    private static final String NAME = "m600";
    /** What its sensors read before it holds records: 23.50 C and 55.00 %RH, in hundredths. */
    private static final int TEMPERATURE = 2350, HUMIDITY = 5500;

    private final BluetoothDevice device;
    private final int id;
    private final boolean humidity;
    private byte language, property, unit = 1, state, startDelay, startMode, reportZone, alarmType = 1, buttonStop = 1;
    private byte deviceZone, alarmDelay, battery = 87;
    private short interval = 1;
    private int temperatureMax = 3000, temperatureMin = 200, humidityMax = 8000, humidityMin = 2000;
    private final ByteArrayOutputStream[] texts = new ByteArrayOutputStream[6];
    private final boolean[] textOpen = new boolean[6];
    private long clockOffset, recordStart = System.currentTimeMillis();
    /** {temperature, humidity} in hundredths, one every interval minutes from recordStart. */
    private final List<int[]> records = new ArrayList<>();

    /** A new logger, not started, that answers connections to address. */
    public M600Logger(String address, int id, boolean humidity) {
        this.id = id;
        this.humidity = humidity;
        int hours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        deviceZone = reportZone = (byte) (hours < 0 ? 12 - hours : hours);
        for (int i = 0; i < texts.length; i++) texts[i] = new ByteArrayOutputStream();
        BluetoothAdapter.getDefaultAdapter().enable();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(NAME);
        shadow.setGattConnectionInterceptor(this::attach);
    }

    /** Advertises from now on, once a second. */
    public void advertise() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
                    callback.onLeScan(device, -60, scanRecord());
                }
                main.postDelayed(this, 1000);
            }
        });
    }

    /** Takes a sample (the humidity is kept by humidity loggers); the first one starts recording. */
    public void record(float celsius, float relativeHumidity) {
        if (state == 0) start();
        records.add(new int[]{Math.round(celsius * 100), humidity ? Math.round(relativeHumidity * 100) : 0});
    }

    /** The record interval it holds, in minutes. */
    public int interval() {
        return interval;
    }

    private void start() {
        state = (byte) (startDelay > 0 ? 1 : 3);
        recordStart = clock() + startDelay * 60000L;
    }

    private long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    private int[] reading() {
        return records.isEmpty() ? new int[]{TEMPERATURE, HUMIDITY} : records.get(records.size() - 1);
    }

    /** 62 bytes, advertisement and scan response as Android hands them on, zero-filled. */
    private byte[] scanRecord() {
        ByteBuffer ad = ByteBuffer.allocate(62);
        ad.put(new byte[]{2, 0x01, 0x06, (byte) (NAME.length() + 1), 0x09}).put(NAME.getBytes(StandardCharsets.US_ASCII));
        ad.put((byte) (humidity ? 17 : 19)).put((byte) 0xFF).put((byte) (humidity ? 2 : 1)).put((byte) 0);
        int[] now = reading();
        boolean alarm = now[0] > temperatureMax || now[0] < temperatureMin;
        ad.put((byte) 'A').put((byte) 'A').putInt(id).put(state).put(battery).put((byte) (alarm ? 1 : 0));
        value(ad, now[0]);
        ad.put((byte) (humidity ? 0 : 1));
        if (humidity) {
            value(ad, now[1]);
        } else {
            value(ad, temperatureMax);
            value(ad, temperatureMin);
        }
        return ad.array();
    }

    private void attach(BluetoothGatt gatt) {
        BleLabel.serve(gatt, device.getAddress(), this::answer);
    }

    private List<byte[]> answer(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        int length = frame[1];
        byte msg = frame[2];
        ByteBuffer in = ByteBuffer.wrap(frame, 3, Math.max(0, Math.min(length, 17)));
        if (msg == 0x0D) {
            ByteBuffer p0 = ByteBuffer.allocate(16).put((byte) 0).putInt(id).put(language).put(property).put(unit)
                    .put((byte) 0).put(state).putShort(interval).put(startDelay).put(new byte[]{1, 2, 0});
            out.add(frame(0x0D, p0.array()));
            ByteBuffer p1 = ByteBuffer.allocate(17).put((byte) 1);
            value(value(p1, temperatureMax), temperatureMin).put(startMode).put(reportZone).put(alarmType).put(buttonStop);
            time(p1, clock(), false).put(deviceZone).put(alarmDelay);
            out.add(frame(0x0D, p1.array()));
            if (humidity) out.add(frame(0x0D, value(value(ByteBuffer.allocate(5).put((byte) 2), humidityMax), humidityMin).array()));
        } else if (msg == 0x0E) {
            for (int type = 0; type < texts.length; type++) {
                byte[] text = texts[type].toByteArray();
                int packs = Math.max(1, (text.length + 15) / 16);
                for (int i = 0; i < packs; i++) {
                    int size = Math.min(16, text.length - i * 16);
                    byte[] pack = frame(0x0E, ByteBuffer.allocate(size + 1).put((byte) type).put(text, i * 16, size).array());
                    // as BlePackUtils.setGoodInfo writes them: a pack with more to come says so in its length
                    if (i < packs - 1) pack[1] = (byte) (text.length - i * 16 + packs - i);
                    out.add(pack);
                }
            }
        } else if (msg == 0x0F) {
            summary(out);
        } else if (msg == 0x04 || msg == 0x12) {
            int kind = msg == 0x04 ? 0 : 1;
            int from = in.getShort() - 1;
            for (int i = Math.max(0, from); i < records.size(); i += 8) {
                ByteBuffer data = ByteBuffer.allocate(2 * Math.min(8, records.size() - i));
                for (int j = i; j < records.size() && j < i + 8; j++) {
                    int v = records.get(j)[kind];
                    data.put((byte) (Math.abs(v) / 100 | (v < 0 ? 0x80 : 0))).put((byte) (Math.abs(v) % 100));
                }
                out.add(frame(msg, data.array()));
            }
            out.add(frame(0x88));
        } else {
            out.add(frame(write(msg, in, length) ? 0x82 : 0x80, msg));
        }
        return out;
    }

    /** Carries out a settings write; false for a message it does not take. */
    private boolean write(byte msg, ByteBuffer in, int length) {
        switch (msg) {
            case 0x00: start(); return true;
            case 0x01: interval = in.getShort(); return true;
            case 0x02: temperatureMin = value(in); return true;
            case 0x03: temperatureMax = value(in); return true;
            case 0x10: humidityMin = value(in); return true;
            case 0x11: humidityMax = value(in); return true;
            case 0x07: buttonStop = in.get(); return true;
            case 0x0A: startDelay = in.get(); return true;
            case 0x05:
                if (length == 1) {
                    reportZone = in.get();
                } else {
                    // the phone's clock: second, minute, hour, day, month, year-2000, zone
                    byte[] t = new byte[6];
                    in.get(t);
                    deviceZone = in.get();
                    Calendar set = Calendar.getInstance(zone(deviceZone));
                    set.set(2000 + t[5], t[4] - 1, t[3], t[2], t[1], t[0]);
                    clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                }
                return true;
            case 0x09:
                if (length == 2) {
                    in.get();
                    alarmDelay = in.get();
                } else {
                    alarmType = in.get();
                }
                return true;
            case 0x0B:
                byte field = in.get(), setting = in.get();
                if (field == 1) language = setting;
                else if (field == 2) property = setting;
                else if (field == 3) unit = setting;
                else return false;
                return true;
            case 0x0C:
                int type = in.get();
                if (!textOpen[type]) texts[type].reset();
                while (in.hasRemaining()) texts[type].write(in.get());
                textOpen[type] = length > 17;
                return true;
            default:
                return false;
        }
    }

    private void summary(List<byte[]> out) {
        int n = records.size();
        long step = interval * 60000L;
        long end = recordStart + Math.max(0, n - 1) * step;
        out.add(frame(0x0F, time(time(ByteBuffer.allocate(15).put((byte) 0), recordStart, true), end, true).array()));
        int[] sum = new int[2], max = new int[]{0, 0}, min = new int[]{0, 0};
        int[][] over = new int[2][2];
        double kinetic = 0;
        int[][] limits = {{temperatureMin, temperatureMax}, {humidityMin, humidityMax}};
        for (int i = 0; i < n; i++) {
            int[] r = records.get(i);
            for (int k = 0; k < 2; k++) {
                sum[k] += r[k];
                if (r[k] > records.get(max[k])[k]) max[k] = i;
                if (r[k] < records.get(min[k])[k]) min[k] = i;
                if (r[k] > limits[k][1]) over[k][1]++;
                if (r[k] < limits[k][0]) over[k][0]++;
            }
            kinetic += Math.exp(-10000 / (r[0] / 100.0 + 273.15));
        }
        int mkt = n == 0 ? 0 : (int) Math.round((10000 / -Math.log(kinetic / n) - 273.15) * 100);
        ByteBuffer p1 = length(ByteBuffer.allocate(12).put((byte) 1), end - recordStart).putShort((short) n);
        out.add(frame(0x0F, value(value(p1, n == 0 ? 0 : sum[0] / n), mkt).array()));
        out.add(frame(0x0F, length(length(ByteBuffer.allocate(11).put((byte) 2), over[0][1] * step), over[0][0] * step).array()));
        out.add(frame(0x0F, extremes(3, 0, max, min, step)));
        if (humidity) {
            ByteBuffer p4 = value(ByteBuffer.allocate(13).put((byte) 4), n == 0 ? 0 : sum[1] / n);
            out.add(frame(0x0F, length(length(p4, over[1][1] * step), over[1][0] * step).array()));
            out.add(frame(0x0F, extremes(5, 1, max, min, step)));
        }
    }

    private byte[] extremes(int pack, int kind, int[] max, int[] min, long step) {
        ByteBuffer p = ByteBuffer.allocate(17).put((byte) pack);
        int high = records.isEmpty() ? 0 : records.get(max[kind])[kind], low = records.isEmpty() ? 0 : records.get(min[kind])[kind];
        value(time(p, recordStart + max[kind] * step, false), high);
        return value(time(p, recordStart + min[kind] * step, false), low).array();
    }

    private static TimeZone zone(byte code) {
        int hours = code > 12 ? 12 - code : code;
        return TimeZone.getTimeZone(String.format("GMT%+d", hours));
    }

    /** A time in its own zone: second, minute, hour, day, month, year-2000 (then the weekday). */
    private ByteBuffer time(ByteBuffer out, long millis, boolean week) {
        Calendar c = Calendar.getInstance(zone(deviceZone));
        c.setTimeInMillis(millis);
        out.put((byte) c.get(Calendar.SECOND)).put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.HOUR_OF_DAY))
                .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) (c.get(Calendar.YEAR) - 2000));
        return week ? out.put((byte) c.get(Calendar.DAY_OF_WEEK)) : out;
    }

    /** A span as days (two bytes), hours, minutes, seconds. */
    private static ByteBuffer length(ByteBuffer out, long millis) {
        long s = millis / 1000;
        return out.putShort((short) (s / 86400)).put((byte) (s / 3600 % 24)).put((byte) (s / 60 % 60)).put((byte) (s % 60));
    }

    /** Hundredths as a sign-and-magnitude whole part and signed hundredths. */
    private static ByteBuffer value(ByteBuffer out, int hundredths) {
        int whole = hundredths / 100;
        return out.put((byte) (whole < 0 ? 0x80 | -whole : whole)).put((byte) (hundredths % 100));
    }

    private static int value(ByteBuffer in) {
        byte h = in.get();
        return ((h & 0x80) != 0 ? -(h & 0x7F) : h) * 100 + in.get();
    }

    private static byte[] frame(int msg, byte... data) {
        ByteBuffer f = ByteBuffer.allocate(20).put((byte) 0xAA).put((byte) data.length).put((byte) msg).put(data);
        while (f.hasRemaining()) f.put((byte) 0xFF);
        return f.array();
    }
}

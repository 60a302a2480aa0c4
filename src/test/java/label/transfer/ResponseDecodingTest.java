/*
 * Decodes label answers given as byte arrays through the NFC command classes in label.transfer and
 * their USB counterparts in app.transfer and device. It checks each decoded field, the status
 * codes for short or empty input and the defaults kept when a payload is cut short. overUsb frames
 * a body with a 0x02 header and a checksum, so the same payloads can be checked on both paths.
 * Each command keeps the result of its last decodeResponse, which the tests read back through
 * getters.
 */
package label.transfer;

import app.transfer.LabelStatusCommand;
import app.transfer.MarkPointsCommand;
import app.transfer.ReadInfoCommand;
import com.quadaria.label.driver.label.FirmwareInfo;
import com.quadaria.label.driver.label.Label;
import device.SequenceProtocol;
import device.StatusProtocol;
import label.api.MarkPointHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Firmware, status and mark-point responses decoded from bytes as the label sends them. */
// Under Robolectric: the SDK logs through android.util.Log, which a plain JVM cannot load.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseDecodingTest {
    /** 16-byte firmware payload: type, interval, sample count, capacity, hw/fw version, sensor, flag, limits. */
    private static final byte[] FIRMWARE = {
            0x0A, 1, 2, 0x00, 0x02, 0x01, 0x2C, 0x07, (byte) 0xD0,
            0x01, 0x05, 0x02, 0x13, 0x04, 0x02, 0x5A};

    /** The USB adapter's framing of a device answer: 0x02 header, body, then a trailing checksum byte. */
    private static byte[] overUsb(byte... body) {
        // Two extra bytes, the header in front and the checksum at the end; for example, body {2,
        // 1} gives {0x02, 2, 1, 5}.
        byte[] out = new byte[body.length + 2];
        out[0] = 0x02;
        System.arraycopy(body, 0, out, 1, body.length);
        // The checksum is the byte sum of everything before it, header included, wrapping modulo
        // 256 through byte overflow. The last slot starts at 0, so adding to it yields the plain
        // sum.
        for (byte b : Arrays.copyOf(out, out.length - 1)) out[out.length - 1] += b;
        return out;
    }

    @Test
    public void firmwareInfoDecodesEveryField() {
        FirmwareInfoCommand cmd = new FirmwareInfoCommand();
        // Status 0 for the full payload, against 0x0C for an 8-byte one in the next test.
        assertEquals(0, cmd.responseStatus(FIRMWARE));

        cmd.decodeResponse(FIRMWARE);

        FirmwareInfoCommand.FirmwareData info = cmd.getBits();
        assertEquals("TypeA1.2", info.getType());
        assertEquals(2 * 1024, info.getInterval());
        assertEquals(300, info.getSampleCount());
        assertEquals(2000, info.getCapacity());
        assertEquals("V1.5", info.getHwVersion());
        assertEquals("V2.13", info.getFwVersion());
        assertEquals(FirmwareInfo.SensorType.TEMP_RH, info.getSensorType());
        assertEquals(true, info.getEnabled());
        assertEquals(50f, info.getUpperLimit(), 0f);
        assertEquals(-20f, info.getLowerLimit(), 0f);
    }

    @Test
    public void shortFirmwarePayloadKeepsDefaultsAndUnderNineBytesIsRefused() {
        FirmwareInfoCommand cmd = new FirmwareInfoCommand();
        // Nine bytes, the shortest length the test expects to decode; byte 0 changed to 0x0B turns
        // TypeA into TypeB.
        byte[] nine = Arrays.copyOf(FIRMWARE, 9);
        nine[0] = 0x0B;

        cmd.decodeResponse(nine);

        FirmwareInfoCommand.FirmwareData info = cmd.getBits();
        assertEquals("TypeB1.2", info.getType());
        // Fields past the ninth byte keep their defaults: firmware V1.0, TEMP_RH sensor, disabled,
        // limits 60 and -20.
        assertEquals("V1.0", info.getFwVersion());
        assertEquals(FirmwareInfo.SensorType.TEMP_RH, info.getSensorType());
        assertEquals(false, info.getEnabled());
        assertEquals(60f, info.getUpperLimit(), 0f);
        assertEquals(-20f, info.getLowerLimit(), 0f);
        // Eight bytes, one under nine, is refused both ways: status 0x0C and no decoded info.
        assertEquals(0x0C, cmd.responseStatus(Arrays.copyOf(FIRMWARE, 8)));
        assertNull(cmd.decodeInfo(Arrays.copyOf(FIRMWARE, 8)));
    }

    @Test
    public void usbFirmwareAnswerIsUnwrappedAndDecodedByFirmwareProtocol() {
        ReadInfoCommand cmd = new ReadInfoCommand();
        byte[] payload = FIRMWARE.clone();
        payload[13] = 0x01;              // low bits set: temperature-only sensor
        payload[15] = (byte) 0xFF;       // no limits byte: 70 / -30

        cmd.decodeResponse(overUsb(payload));

        FirmwareInfoCommand.FirmwareData info = cmd.getBits();
        // getRaw holds the unwrapped payload, which shows the header and checksum were removed
        // before decoding.
        assertArrayEquals(payload, info.getRaw());
        // The USB path formats the type differently from FirmwareInfoCommand: V10.1.2 here against
        // TypeA1.2 for the same leading bytes.
        assertEquals("V10.1.2", info.getType());
        assertEquals(2 * 1024, info.getInterval());
        assertEquals("V2.13", info.getFwVersionBcd());
        assertEquals(FirmwareInfo.SensorType.TEMP, info.getSensorType());
        assertEquals(70f, info.getUpperLimit(), 0f);
        assertEquals(-30f, info.getLowerLimit(), 0f);
    }

    @Test
    public void nfcStatusLayoutGivesBatteryHundredthsAndStatusCodes() {
        // Written in full because the imported LabelStatusCommand is the app.transfer one used for
        // USB in the next test.
        label.transfer.LabelStatusCommand cmd = new label.transfer.LabelStatusCommand();
        byte[] answer = {0x00, 0x09, (byte) 0xC4, 1, 0x01, 0, 0, 0x0E, 0x10};

        cmd.decodeResponse(answer);
        assertEquals(25.0f, cmd.getLabelStatus().getTemperature(), 0f);
        // Byte 4 selects the status: 0x01 RECORDING, 0x03 READY and 0x07 STOP in this layout,
        // while StatusProtocol below reads 0x03 as IDLE.
        assertEquals(Label.Status.RECORDING, cmd.getLabelStatus().getStatus());
        answer[4] = 0x03;
        cmd.decodeResponse(answer);
        assertEquals(Label.Status.READY, cmd.getLabelStatus().getStatus());
        answer[4] = 0x07;
        cmd.decodeResponse(answer);
        assertEquals(Label.Status.STOP, cmd.getLabelStatus().getStatus());
        cmd.decodeResponse(Arrays.copyOf(answer, 8));
        // An 8-byte answer still decodes but leaves no raw payload.
        assertNull(cmd.getLabelStatus().getRawPayloads());

        assertEquals(0x01, cmd.responseStatus(new byte[]{0x01}));
        assertEquals(0x0C, cmd.responseStatus(new byte[]{0x0C}));
        // 0x01 and 0x0C pass through as codes, while 0x05 gives 0.
        assertEquals(0x00, cmd.responseStatus(new byte[]{0x05}));
    }

    @Test
    public void usbStatusAnswerUsesTheLegacyCodesAfterTheHeader() {
        LabelStatusCommand usb = new LabelStatusCommand();
        byte[] body = {0x00, 0x01, 0x2C, 2, 0x33, 0, 0, 0, 60};

        usb.decodeResponse(overUsb(body));
        assertEquals(3.0f, usb.getLabelStatus().getTemperature(), 0f);
        assertEquals(Label.Status.READY, usb.getLabelStatus().getStatus());
        // The raw payload is the body alone, without header and checksum.
        assertArrayEquals(body, usb.getLabelStatus().getRawPayloads());

        StatusProtocol status = new StatusProtocol();
        body[4] = 0x55;
        // The frame is 11 bytes for a 9-byte body; copying 10 drops the trailing checksum, and
        // StatusProtocol must decode it anyway.
        status.decodeResponse(Arrays.copyOf(overUsb(body), 10));
        assertEquals(Label.Status.RECORDING, status.getLabelStatus().getStatus());
        body[4] = 0x03;
        status.decodeResponse(Arrays.copyOf(overUsb(body), 10));
        assertEquals(Label.Status.IDLE, status.getLabelStatus().getStatus());
        assertEquals(-1, status.responseStatus(new byte[0]));
        // Empty input gives -1, and 0x0C after the 0x02 header gives 0x0C, so the code is read
        // from the byte after the header.
        assertEquals(0x0C, status.responseStatus(new byte[]{0x02, 0x0C}));
    }

    @Test
    public void markPointCommandReadsThreeBytePointsMinusOne() {
        MarkPointCommand cmd = new MarkPointCommand();
        byte[] answer = {3, 0, 0, 5, 0, 1, 0, 0, 0, 0, 0x12};

        cmd.decodeResponse(answer);

        MarkPointCommand.Response points = (MarkPointCommand.Response) cmd.getMarkPoints();
        // Each point is a three-byte value minus one: 0x000005 gives 4 and 0x000100 gives 255; the
        // payload is the whole answer.
        assertArrayEquals(new int[]{4, 255}, points.getPoints());
        assertArrayEquals(answer, points.getPayload());
        // An empty answer is refused with 0x0C.
        assertEquals(0x0C, cmd.responseStatus(new byte[0]));
        // A Response built directly from bytes led by 0x80 holds no mark points: an empty array
        // and a null payload.
        MarkPointCommand.Response none = new MarkPointCommand.Response(new byte[]{(byte) 0x80, 0, 0, 5});
        assertEquals(0, none.getPoints().length);
        assertNull(none.getPayload());
    }

    @Test
    public void usbMarkPointsAreTwoBytePointsMinusOneAfterTheCountByte() {
        MarkPointsCommand usb = new MarkPointsCommand();
        byte[] body = {2, 0x01, 0x02, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, 0x0A, 0x07};

        usb.decodeResponse(overUsb(body));

        MarkPointHolder.MarkPointData data = usb.getMarkPoints();
        // After the count byte come two-byte values minus one: 0x0102 gives 257 and 0x000A gives
        // 9.
        assertArrayEquals(new int[]{257, 9}, ((SequenceProtocol.MarkPointSet) data).getIndices());
        // The payload is the body without the USB header and checksum.
        assertArrayEquals(body, data.getPayload());
        SequenceProtocol seq = new SequenceProtocol();
        assertEquals(-1, seq.responseStatus(new byte[0]));
        // A lone 0x02 header is too short and gives 0x0C, while one byte after it gives 0.
        assertEquals(0x0C, seq.responseStatus(new byte[]{0x02}));
        assertEquals(0, seq.responseStatus(new byte[]{0x02, 1}));
    }

    @Test
    public void firmwareBcdMinorVersionFrom0x80UpIsReadUnsigned() {
        FirmwareInfoCommand cmd = new FirmwareInfoCommand();
        byte[] payload = FIRMWARE.clone();
        // 0x95 has its top bit set, so as a signed Java byte it is -107. The expected V2.95 shows
        // the BCD digits 9 and 5 are taken from the unsigned value.
        payload[12] = (byte) 0x95;
        cmd.decodeResponse(payload);
        assertEquals("V2.95", cmd.getBits().getFwVersionBcd());
    }}

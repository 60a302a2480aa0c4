/*
 * Tests the bytes of the SCSI commands sent to the USB label and the state of the chunked read and
 * write streams. unwrap checks the 15-byte header ahead of each command. block10 builds the
 * expected READ(10) or WRITE(10) block in 12 bytes, and status builds a 13-byte status reply. The
 * stream tests step through buildRequest, decodeResponse and next in the order Cursor describes.
 * After each step they check the block address, the trimmed or padded chunk, and isDone.
 */
package app.transfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SCSI command blocks and the chunked READ/WRITE streams the USB label is driven with. */
// Under Robolectric: the SDK logs through android.util.Log, which a plain JVM cannot load.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScsiTransferTest {
    /**
     * The four signature bytes that open every command wrapper.
     */
    private static final byte[] USBC = {0x55, 0x53, 0x42, 0x43};
    /** Label addresses sit 8 MiB into the adapter's disk: block = (0x800000 + address) / 512. */
    private static final int LBA_0x2000 = (0x800000 + 0x2000) / 512;

    /** Checks the 15-byte wrapper and returns the command after it. */
    private static byte[] unwrap(byte[] cbw, byte[] tag, int length, int direction) {
        assertArrayEquals(USBC, Arrays.copyOfRange(cbw, 0, 4));
        assertArrayEquals(tag, Arrays.copyOfRange(cbw, 4, 8));
        // The expected transfer length, stored little-endian.
        assertEquals(length, ByteBuffer.wrap(cbw, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // The direction byte: 0x80 for device to host, 0x00 for host to device.
        assertEquals((byte) direction, cbw[12]);
        assertEquals(0, cbw[13]);
        // Byte 14 is the length of the command that follows, 12 for a block10 block.
        assertEquals(cbw.length - 15, cbw[14]);
        return Arrays.copyOfRange(cbw, 15, cbw.length);
    }

    private static byte[] block10(int opcode, int lba, int blocks) {
        // Opcode, a zero byte, big-endian LBA, a zero byte and a big-endian block count make 9
        // bytes; allocate(12) leaves three trailing zeros.
        return ByteBuffer.allocate(12).put((byte) opcode).put((byte) 0).putInt(lba).put((byte) 0)
                .putShort((short) blocks).array();
    }

    private static byte[] status(byte[] tag, int residue, int status) {
        // USBS, the echoed tag, a little-endian residue and one status byte: 4 + 4 + 4 + 1 = 13
        // bytes.
        return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put("USBS".getBytes()).put(tag)
                .putInt(residue).put((byte) status).array();
    }

    @Test
    public void commandBlockCarriesTagResponseLengthAndChecksummedCommand() {
        ReadInfoCommand cmd = new ReadInfoCommand();

        byte[] cbw = cmd.buildRequest();

        // 0x02 header + 'w', then their byte sum 0x79 as checksum; 18 bytes expected back.
        byte[] tag = cmd.getHelper().getScsiCmdCharacters();
        assertArrayEquals(new byte[]{0x02, 0x77, 0x79}, unwrap(cbw, tag, 18, 0x80));
    }

    @Test
    public void statusBlockMustEchoTheTagWithNoResidueAndStatusZero() {
        ChunkedWriteCommand cmd = new ChunkedWriteCommand(0x2000, 512, 512);
        cmd.buildRequest();
        byte[] tag = cmd.getHelper().getScsiCmdCharacters().clone();
        byte[] otherTag = tag.clone();
        // Changes one tag byte so the echoed tag no longer matches.
        otherTag[3]++;

        // 0 means success. 1 is returned for a short block, a wrong tag or residue left over. 2 is
        // returned for a nonzero status byte.
        assertEquals(0, cmd.responseStatus(status(tag, 0, 0)));
        assertEquals(1, cmd.responseStatus(Arrays.copyOf(status(tag, 0, 0), 12)));
        assertEquals(1, cmd.responseStatus(status(otherTag, 0, 0)));
        assertEquals(1, cmd.responseStatus(status(tag, 0x100, 0)));
        assertEquals(2, cmd.responseStatus(status(tag, 0, 1)));
    }

    @Test
    public void rangeReadSendsRead10PerTwoBlocksAndTrimsTheLastResponse() {
        // Reads 1300 bytes from 0x2000 in chunks of two 512-byte blocks, or 1024 bytes each.
        ChunkedWriteCommand read = new ChunkedWriteCommand(0x2000, 1300, 512);
        // getSize reports the start address, as Sized describes.
        assertEquals(0x2000, read.getSize());
        assertEquals(3, read.getCount());

        byte[] first = read.buildRequest();
        assertArrayEquals(block10(0x28, LBA_0x2000, 2), unwrap(first, read.getHelper().getScsiCmdCharacters(), 1024, 0x80));
        // A full first chunk is returned whole.
        assertEquals(1024, read.decodeResponse(new byte[1024]).length);

        read.next();
        byte[] second = read.buildRequest();
        assertArrayEquals(block10(0x28, LBA_0x2000 + 2, 2), unwrap(second, read.getHelper().getScsiCmdCharacters(), 1024, 0x80));
        assertFalse(read.isDone());
        // The last chunk is cut to the 1300 - 1024 = 276 bytes still owed.
        assertEquals(1300 - 1024, read.decodeResponse(new byte[1024]).length);

        read.next();
        assertTrue(read.isDone());
        read.reset();
        // After reset, getExtraLength is 1024, and the next request still addresses the second
        // chunk at LBA + 2.
        assertEquals(1024, read.getExtraLength());
        // Bytes 15 to 26 are the 12-byte block after the wrapper.
        assertArrayEquals(block10(0x28, LBA_0x2000 + 2, 2), Arrays.copyOfRange(read.buildRequest(), 15, 27));
    }

    @Test
    public void writeStreamSendsWrite10ThenTheChunkPaddedWithFf() {
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // 600 bytes fit within one two-block chunk.
        ChunkedDataStream write = new ChunkedDataStream(0x2000, data, 512);
        assertEquals(0x2000, write.getSize());

        byte[] header = write.buildRequest();
        // isVariant is false for the WRITE(10) wrapper, true after the data chunk is built, and
        // false again after next.
        assertFalse(write.isVariant());
        // Same block as a READ(10) of the same address, host-to-device, two 512-byte blocks.
        assertArrayEquals(block10(0x2A, LBA_0x2000, 2), unwrap(header, write.getHelper().getScsiCmdCharacters(), 1024, 0x00));

        byte[] chunk = write.buildRequest();
        assertTrue(write.isVariant());
        assertEquals(1024, chunk.length);
        assertArrayEquals(data, Arrays.copyOf(chunk, 600));
        // 1024 - 600 = 424 bytes of 0xFF pad the chunk to whole blocks.
        byte[] fill = new byte[424];
        Arrays.fill(fill, (byte) 0xFF);
        assertArrayEquals(fill, Arrays.copyOfRange(chunk, 600, 1024));
        // Responses to a write pass through unchanged.
        assertArrayEquals(new byte[]{1, 2}, write.decodeResponse(new byte[]{1, 2}));

        write.next();
        assertEquals(600, write.getExtraLength());
        assertTrue(write.isDone());
        assertFalse(write.isVariant());
    }

    @Test
    public void alignedStreamDropsBytesBeforeTheAddressAndStopsAtTheFfMarker() {
        // 0x1234 is not block-aligned. The read starts at the block holding it, at 0x1200, and the
        // address lies 0x34 bytes into that block.
        AlignedPayloadStream stream = new AlignedPayloadStream(0x1234, 512);
        byte[] first = stream.buildRequest();
        assertArrayEquals(block10(0x28, (0x800000 + 0x1200) / 512, 2), unwrap(first, stream.getHelper().getScsiCmdCharacters(), 1024, 0x80));

        byte[] block = new byte[1024];
        // Taking i % 251 keeps every byte at 0xFA or below, so no 0xFF appears by chance.
        for (int i = 0; i < block.length; i++) block[i] = (byte) (i % 251);
        // The address lies 0x34 bytes into its block, so the first 0x34 bytes are not payload.
        assertArrayEquals(Arrays.copyOfRange(block, 0x34, 1024), stream.decodeResponse(block.clone()));
        assertFalse(stream.isDone());

        stream.next();
        byte[] last = block.clone();
        // A run of 0xFF from offset 8 ends the payload. Only the 8 bytes before it come back, and
        // the stream finishes.
        Arrays.fill(last, 8, 12, (byte) 0xFF);
        assertArrayEquals(Arrays.copyOf(block, 8), stream.decodeResponse(last));
        assertTrue(stream.isDone());
        // The count is the first chunk's 1024 bytes plus the last chunk's 8, although only 1024 -
        // 0x34 = 988 bytes of the first chunk were returned.
        assertEquals(1024 + 8, stream.getExtraLength());
    }

    @Test
    public void alignedStreamLooksForTheMarkerFromTheAddressOnly() {
        AlignedPayloadStream stream = new AlignedPayloadStream(0x1234, 512);
        byte[] block = new byte[1024];
        for (int i = 0; i < block.length; i++) block[i] = (byte) (i % 251);
        // These 0xFF bytes lie before the address. They are dropped with the rest of the lead-in
        // and are not taken as the end marker.
        Arrays.fill(block, 0, 0x34, (byte) 0xFF); // erased bytes before the address
        assertArrayEquals(Arrays.copyOfRange(block, 0x34, 1024), stream.decodeResponse(block.clone()));
        assertFalse(stream.isDone());
    }
}

package com.beldelin.one.stubs;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import app.codec2.ByteConverter;
import app.setting.BootRegion;
import app.setting.IndexRegion;
import app.setting.RegionSet;
import app.setting.ThSetting2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands for an NFC temperature label (ISO 14443-4 tag): an NDEF message with the label's URI
 * record, and IsoDep, through which the label answers the NFC command set of label.transfer from
 * the memory it holds: 'u' reads and 0x7A/0x79 (0x7E ends a quick write) write its data memory
 * (boot region, index region, settings, records), '{' 0x10 reads its chip memory at 0x1000 (the UID
 * with cascade tag and check bytes), 'w' returns its firmware info, 'q' 0/2/3/7 boot it, report its
 * status, take the time and report its mark points (none). Writes change the memory. IsoDep
 * transceive reaches it through ShadowLabelIsoDep, which a test registers with
 * {@code @Config(shadows = NfcLabelTag.ShadowLabelIsoDep.class)}.
 */
public class NfcLabelTag {
    private static final Map<Tag, NfcLabelTag> LABELS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final int CHIP_BASE = 0x1000;
    private static final byte OK = 0x00, ERROR = 0x0C;

    private final byte[] memory = new byte[0x1F2800];
    private final byte[] chip = new byte[16];
    private final byte[] firmware;
    private final Tag tag;
    private final NdefMessage ndef;
    private byte state = 3; // ready; 1 once booted
    private long bootMillis;

    /** A label with the 7-byte UID, whose NDEF message holds the URI, erased (0xFF) data memory. */
    public NfcLabelTag(byte[] uid, String uri, byte[] firmware) {
        this.firmware = firmware.clone();
        Arrays.fill(memory, (byte) 0xFF);
        chip[0] = (byte) 0x88;
        System.arraycopy(uid, 0, chip, 1, 3);
        chip[4] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, chip, 5, 4);
        chip[9] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        ndef = new NdefMessage(NdefRecord.createUri(uri));
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, ndef);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 2048);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        tag = Tag.createMockTag(uid.clone(), new int[]{TagTechnology.ISO_DEP, TagTechnology.NDEF},
                new Bundle[]{new Bundle(), ndefExtras}, 0);
        LABELS.put(tag, this);
    }

    /**
     * A label configured as the SDK writes one: boot region at 0, page table at 2048, settings
     * on the first page (boot time: when made; the sample interval in minutes; records of 4 bytes
     * stored from 4096), and the records at 4096.
     */
    /** The config id a configured label holds. */
    public static final java.util.UUID CONFIG_ID = java.util.UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");

    public static NfcLabelTag configured(byte[] uid, String uri, short interval, byte[] records) {
        NfcLabelTag label = new NfcLabelTag(uid, uri, new byte[]{0x0A, 1, 2, 0, 0x20, 1, 0x2C, 0, 16, 1, 0, 1, 5, 0, 0, 0x6A});
        RegionSet regions = new RegionSet();
        BootRegion boot = regions.createBootRegion();
        IndexRegion pages = regions.createSiRegion(boot);
        IndexRegion.PageIndex page = IndexRegion.Factory.createFirstPage(boot);
        pages.writePageEntry(page);
        ThSetting2 setting = new ThSetting2(ByteConverter.charsToBytes("Cold chain"));
        setting.setSampleInterval(interval);
        setting.setConfigId(CONFIG_ID);
        setting.setRecordAddress(4096);
        byte[] settingBytes = setting.getSettingBytes();
        System.arraycopy(settingBytes, 8, settingBytes, 20, 8); // boot time = setting time
        label.write(0, boot.getRegionBytes());
        label.write(2048, pages.toByteArray());
        label.write(page.getDataOffset(), settingBytes);
        label.write(4096, records);
        return label;
    }

    /** Stores bytes in the data memory, as the label's factory or an earlier write did. */
    public void write(int address, byte[] data) {
        System.arraycopy(data, 0, memory, address, data.length);
    }

    /** The intent Android delivers when the label is tapped. */
    public Intent intent() {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId()).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{ndef});
    }

    private synchronized byte[] answer(byte[] command) {
        ByteBuffer in = ByteBuffer.wrap(command);
        switch (in.get()) {
            case 'u': {
                int address = in.getInt(), length = in.getShort() & 0xFFFF;
                return address + length > memory.length ? new byte[]{ERROR} : Arrays.copyOfRange(memory, address, address + length);
            }
            case 0x7A: case 0x79: {
                int address = in.getInt();
                if (address + in.remaining() > memory.length) return new byte[]{ERROR};
                in.get(memory, address, in.remaining());
                return new byte[]{OK};
            }
            case 0x7E:
                return new byte[]{OK};
            case 'w':
                return firmware.clone();
            case '{': {
                int sub = in.get(), offset = (in.getShort() & 0xFFFF) - CHIP_BASE, length = in.getShort() & 0xFFFF;
                return sub != 0x10 || offset < 0 || offset + length > chip.length ? new byte[]{ERROR} : Arrays.copyOfRange(chip, offset, offset + length);
            }
            case 'q':
                return query(in);
            default:
                return new byte[]{ERROR};
        }
    }

    private byte[] query(ByteBuffer in) {
        switch (in.get()) {
            case 0x00: // boot: the label starts recording
                if (state != 1) bootMillis = System.currentTimeMillis();
                state = 1;
                return new byte[]{OK};
            case 0x02: // status: battery 3.00 V, channel 1, state, seconds since boot
                int seconds = state == 1 ? (int) ((System.currentTimeMillis() - bootMillis) / 1000) : 0;
                return ByteBuffer.allocate(9).put(OK).putShort((short) 300).put((byte) 1).put(state).putInt(seconds).array();
            case 0x03: // time sync (BCD time follows)
                return new byte[]{OK};
            case 0x07: // mark points: none set on the label
                return new byte[]{OK};
            default:
                return new byte[]{ERROR};
        }
    }

    /** IsoDep whose transceive is answered by the label of its tag. */
    @Implements(IsoDep.class)
    public static class ShadowLabelIsoDep extends ShadowIsoDep {
        @RealObject private IsoDep realIsoDep;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            NfcLabelTag label = LABELS.get(realIsoDep.getTag());
            if (label == null) throw new IOException("Tag was lost.");
            return label.answer(data);
        }
    }
}

package com.beldelin.one.utils;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.beldelin.one.App;

import java.io.ByteArrayOutputStream;
import java.util.List;

import app.codec2.ByteConverter;
import app.setting.BootRegion;
import app.setting.DeviceSettings;
import app.setting.IndexRegion;
import app.setting.RegionSet;
import app.setting.SettingsParser;
import channel.NfcSettingTask;
import channel.TransferChannel;
import label.api.AbstractProtocol;
import label.transfer.LabelStatusCommand;
import label.transfer.PagedReadCommand;
import label.transfer.ProbeCommand;
import label.transfer.SyncReadCommand;

/**
 * The command thread of the NFC screens (ui.BaseActivity's mCommThread). Its handler
 * (getWorkerThreadHan) takes a screen's message, obj the tag, talks to the label over IsoDep with
 * the SDK's NFC command set (label.transfer, through NfcSettingTask's transport) and answers with
 * the same what on the handler last given to UIUtils.setHandler:
 * - what 2, the record, read as the SDK's NFC driver reads it (boot region at 0, index region at
 *   2048, the newest settings page, the records from its store address to the erased end): a
 *   StringBuffer "records hex,record size,record count,tag id,interval in s,boot time in s (hex)";
 * - what 35: the label is booted as the SDK boots it ('q' 0) and its status read ('q' 2): the
 *   status answer in hex (OK, value, channel, state, seconds since boot; state 01 = recording).
 * If the label can't be read the answer is empty. The other instructions (11, 24-27, 9, 3) are
 * not sent: no caller reads their answer and the code does not tell what they ask of the label.
 */
public class CommThread extends HandlerThread {
    private static final int PIECE_LENGTH = 248;
    private Handler workerHandler;

    public CommThread() {
        super("CommThread");
    }

    public synchronized Handler getWorkerThreadHan() {
        if (workerHandler == null) {
            workerHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    command(msg);
                }
            };
        }
        return workerHandler;
    }

    private void command(Message msg) {
        if (msg.what != 2 && msg.what != 35) {
            Log.i("CommThread", "instruction " + msg.what + " not sent");
            return;
        }
        Object answer = msg.what == 2 ? new StringBuffer() : "";
        IsoDep isoDep = null;
        try {
            Tag tag = (Tag) msg.obj;
            isoDep = IsoDep.get(tag);
            isoDep.connect();
            TransferChannel channel = new NfcSettingTask.IsoDepTransport(isoDep);
            if (msg.what == 2) {
                answer = readRecord(channel, tag.getId());
            } else {
                channel.readData(new ProbeCommand());
                answer = ByteConverter.bytesToHexString(channel.readData(new LabelStatusCommand()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (isoDep != null) isoDep.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Handler handler = App.getHandler();
        if (handler != null) {
            handler.obtainMessage(msg.what, answer).sendToTarget();
        }
    }

    private static StringBuffer readRecord(TransferChannel channel, byte[] id) throws Exception {
        RegionSet regions = new RegionSet();
        BootRegion boot = regions.loadBootRegion(read(channel, new PagedReadCommand(0, 1024, PIECE_LENGTH)));
        List<IndexRegion.PageIndex> pages = regions.loadSiRegion(boot, read(channel, new PagedReadCommand(2048, 1024, PIECE_LENGTH))).getUsedPages();
        int page = pages.get(pages.size() - 1).getDataOffset();
        DeviceSettings setting = SettingsParser.INSTANCE.parseSettings(boot, page, read(channel, new PagedReadCommand(page, boot.getBlockSize(), PIECE_LENGTH)));
        byte[] records = read(channel, new SyncReadCommand(setting.getRecordAddress(), PIECE_LENGTH));
        // The SDK's sample interval is in minutes.
        return new StringBuffer(ByteConverter.bytesToHexString(records)).append(',').append(setting.getRecordSize())
                .append(',').append(records.length / setting.getRecordSize()).append(',').append(ByteConverter.bytesToHexString(id))
                .append(',').append(setting.getReportPeriod() * 60).append(',').append(Long.toHexString(setting.getBootTime().getTimeInMillis() / 1000));
    }

    private static byte[] read(TransferChannel channel, AbstractProtocol protocol) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!protocol.isDone()) {
            out.write(channel.readData(protocol));
            protocol.next();
        }
        return out.toByteArray();
    }
}

/*
 * Accepts an NFC discovery intent, checks that the tag's technology and its URI are both
 * supported, and, when both checks pass, opens an IsoDep connection and hands it to a new
 * NfcSettingTask. Before the check, cardUri is stored from the intent, so it is logged even when
 * the tag is rejected. A rejection does two things: it dispatches a failure event, then throws
 * UnauthorizedException. The connection and the protocol steps run on a new thread, so setIntent
 * returns before the label is read.
 */
package app.nfc

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import app.codec2.Comparisons
import app.codec2.SdkLog
import app.label.AbstractLabelDevice
import channel.BaseLabelDriver
import channel.NfcSettingTask
import com.quadaria.label.driver.label.UnauthorizedException
import com.quadaria.label.driver.label.nfc.NFCDevice
import com.quadaria.label.driver.util.QuadariaTagHelper
import java.io.IOException

class NfcCardDevice : AbstractLabelDevice(), NFCDevice {
    private var cardUri: Uri? = null

    override fun getDriver(): BaseLabelDriver {
        return NfcSettingTask.create()
    }

    override val isEnabled: Boolean get() {
        // Returns false when the device has no NFC adapter, and also when NFC is switched off.
        return NfcAdapter.getDefaultAdapter(context)?.isEnabled ?: false
    }

    @Throws(UnauthorizedException::class)
    override fun setIntent(intent: Intent, authUris: List<Uri>) {
        if (Comparisons.isNull(intent)) return
        val tag = intent.getParcelableExtra<Tag?>(NfcAdapter.EXTRA_TAG)
        cardUri = QuadariaTagHelper.getTagUri(intent)
        SdkLog.info("curCardUri=$cardUri")
        // Both checks must pass. The let below also skips the session when the intent carries no
        // tag extra.
        if (QuadariaTagHelper.isSupport(tag) && QuadariaTagHelper.isSupportUri(cardUri, authUris)) {
            tag?.let { startNfcSession(it) }
        } else {
            SdkLog.error("intent event not support ")
            // The event goes out before any throw, so listeners learn of the rejection while the
            // caller gets an exception. The tag is checked first, so an unsupported tag reports
            // that reason even when the URI is also rejected.
            dispatchEvent(createLabelEvent(null, null, 6, "Label protocol nonsupport"))
            if (!QuadariaTagHelper.isSupport(tag)) {
                throw UnauthorizedException("tag not support NDEF or IsoDep")
            }
            if (!QuadariaTagHelper.isSupportUri(cardUri, authUris)) {
                throw UnauthorizedException("label not support")
            }
        }
    }

    private fun startNfcSession(tag: Tag) {
        val protocol = NfcSettingTask.create()
        // The device is attached before unlock and before the thread starts, so the protocol can
        // report back through this device.
        protocol.setDevice(this)
        unlock()
        // IsoDep I/O blocks, so it runs off the calling thread. connect must come before
        // attachIsoDep, prepare and reload, which run in that order. On IOException the connection
        // is closed and any error from close is ignored, and no event is dispatched. On success
        // the connection stays open for the protocol.
        Thread {
            val isoDep = IsoDep.get(tag)
            try {
                isoDep.connect()
                protocol.attachIsoDep(isoDep)
                protocol.prepare()
                protocol.reload()
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    isoDep.close()
                } catch (ignored: IOException) {
                }
            }
        }.start()
    }

    override val channelType: String get() {
        return "NFC"
    }
}

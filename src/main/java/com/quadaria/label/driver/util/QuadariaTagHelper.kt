package com.quadaria.label.driver.util

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef

/**
 * Checks on a discovered NFC tag: the label is read over IsoDep and names itself by the URI record
 * of its NDEF message.
 */
object QuadariaTagHelper {
    /** The first URI in the NDEF message of the intent's tag, or null. */
    fun getTagUri(intent: Intent): Uri? = getTagUri(intent.getParcelableExtra<Tag?>(NfcAdapter.EXTRA_TAG))

    fun getTagUri(tag: Tag?): Uri? =
        tag?.let { Ndef.get(it) }?.cachedNdefMessage?.records?.firstNotNullOfOrNull { it.toUri() }

    /** The tag offers both NDEF and IsoDep. */
    fun isSupport(tag: Tag?): Boolean =
        tag != null && tag.techList.contains(Ndef::class.java.name) && tag.techList.contains(IsoDep::class.java.name)

    /**
     * The URI has the scheme and host of one of authUris, and its path starts with that one's path,
     * e.g. http://www.label-vendor.example/t/1 is allowed by http://www.label-vendor.example.
     */
    fun isSupportUri(uri: Uri?, authUris: List<Uri>): Boolean = uri != null && authUris.any {
        uri.scheme.equals(it.scheme, true) && uri.host.equals(it.host, true) && uri.path.orEmpty().startsWith(it.path.orEmpty())
    }
}

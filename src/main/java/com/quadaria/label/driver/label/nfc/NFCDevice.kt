/*
 * NFC device that receives an Android Intent together with a list of authUris; setIntent may throw
 * UnauthorizedException.
 */
package com.quadaria.label.driver.label.nfc

import android.content.Intent
import android.net.Uri
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.UnauthorizedException

interface NFCDevice : Device {
    @Throws(UnauthorizedException::class)
    fun setIntent(intent: Intent, authUris: List<Uri>)
}

/*
 * A named, addressed adapter that can be both Java-serialized and written to an Android Parcel.
 */
package com.quadaria.label.driver.label.adapter

import android.os.Parcelable
import java.io.Serializable

interface Adapter : Serializable, Parcelable {
    fun getName(): String
    fun getAddress(): String
}

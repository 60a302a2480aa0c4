/*
 * Linearly scans the container's records and returns the first one whose position equals the
 * argument, or null if none matches.
 */
@file:JvmName("ThValuesKt")

package com.quadaria.label.driver.label

fun ThValues.ThValuesExtContainer.getExternalThValue(position: Int): ThValues.ThValueExternal? {
    if (thValues.isEmpty())
        return null
    for (value in thValues) {
        if (value.position == position)
            return value
    }
    return null
}

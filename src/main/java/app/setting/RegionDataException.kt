/*
 * A DataFormatException subtype built only from a message string.
 */
package app.setting

import java.util.zip.DataFormatException

/**
 * @Description:  RegionException
 */
class RegionDataException : DataFormatException {
    constructor(s: String) : super(s)
}

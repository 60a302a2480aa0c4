/*
 * Plain Exception subclass whose constructors forward an optional message and cause unchanged;
 * NFCDevice.setIntent declares it.
 */
package com.quadaria.label.driver.label

class UnauthorizedException : Exception {
    constructor() : super()

    constructor(message: String) : super(message) {}

    constructor(cause: Throwable) : super(cause)

    constructor(message: String, cause: Throwable) : super(message, cause)
}

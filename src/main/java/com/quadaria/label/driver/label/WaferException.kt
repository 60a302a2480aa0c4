/*
 * IOException subclass, so handlers that catch IOException also catch it; each constructor
 * forwards the optional message and cause unchanged.
 */
package com.quadaria.label.driver.label

import java.io.IOException

class WaferException : IOException {
    constructor() : super() {}

    constructor(message: String) : super(message) {}

    constructor(cause: Throwable) : super(cause) {}

    constructor(message: String, cause: Throwable) : super(message, cause) {}
}

/*
 * Exception offering every standard constructor form: empty, message, cause, or message and cause.
 */
package com.quadaria.label.driver.label

class LockException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
}

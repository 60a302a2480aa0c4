/*
 * Declared by LabelStatusManager.change; unlike LockException, it has no empty constructor.
 */
package com.quadaria.label.driver.label

class ModeException : Exception {
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}

/*
 * Open base for the exceptions declared by builder setters; LabelSettingOverFlowException extends
 * it.
 */
package com.quadaria.label.driver.label

open class OutOfEffectException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
}

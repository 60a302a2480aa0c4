/*
 * A kind of OutOfEffectException, so any handler catching OutOfEffectException also catches this.
 */
package com.quadaria.label.driver.label

class LabelSettingOverFlowException : OutOfEffectException {
    constructor() : super()
    constructor(message: String) : super(message)
}

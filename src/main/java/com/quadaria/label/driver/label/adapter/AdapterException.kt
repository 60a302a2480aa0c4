/*
 * Adapter failure, declared by scanAdapter, with a mutable int type that starts at 0 and that no
 * constructor sets.
 */
package com.quadaria.label.driver.label.adapter

class AdapterException : Exception {

    var type: Int = 0

    constructor() : super()

    constructor(detailMessage: String) : super(detailMessage) {}

    constructor(throwable: Throwable) : super(throwable) {}

    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable) {}
}

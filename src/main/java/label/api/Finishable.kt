/*
 * Exposes one flag telling whether the implementer has finished.
 */
package label.api

interface Finishable {
    val isFinished: Boolean
}

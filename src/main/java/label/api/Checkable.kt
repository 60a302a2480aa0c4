/*
 * Exposes one readiness flag for whatever implements it.
 */
package label.api

interface Checkable {
    val isReady: Boolean
}

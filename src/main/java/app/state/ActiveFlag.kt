/*
 * Holds one process-wide flag that any code can read but only this object can change; it starts
 * false.
 */
package app.state

object ActiveFlag {
    var isActive = false
        private set

}

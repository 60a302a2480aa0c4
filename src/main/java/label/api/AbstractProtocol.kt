/*
 * Base for protocols that are also cursors, holding free-form state and an enabled flag.
 */
package label.api

abstract class AbstractProtocol : Protocol, Cursor {

    var state: Any? = null

    var isEnabled: Boolean = true

    private var position = -1

}

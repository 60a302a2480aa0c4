/*
 * Receives one label lookup's result: the found label, or data-not-available.
 */
package label.repository

import app.label.LabelImpl

interface LabelLoadCallback {
    fun onLabelLoaded(label: LabelImpl)

    fun onDataNotAvailable()
}

/*
 * Receives a full label list, or a signal that no labels exist.
 */
package label.repository

import com.quadaria.label.driver.label.Label

interface LabelsLoadCallback {

    fun onLabelsLoaded(labels: List<Label>)

    fun onDataNotAvailable()
}

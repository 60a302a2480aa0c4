/*
 * Exposes the held label status data, or null when there is none.
 */
package label.api

import label.transfer.LabelStatusCommand

interface LabelStatusHolder {
    val labelStatus: LabelStatusCommand.LabelStatusData?
}

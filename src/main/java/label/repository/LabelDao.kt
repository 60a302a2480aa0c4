package label.repository

import app.label.LabelImpl

interface LabelDao {

    fun getLabels(): List<LabelImpl>

    /**
     * Returns null when no label has this id; callers report that as unavailable.
     */
    fun getLabel(tempLabelId: String): LabelImpl?

    /**
     * Insert a label in the database.
     *
     * @param task the label to be saved.
     */
    fun saveLabel(task: LabelImpl)

    fun deleteLabel(temp_label_id: String)

    fun getLabelCount(): Int

    fun clear()
}

/*
 * Singleton LabelManager that works through two stores created in initContext. A LabelRepository
 * acts as the cache for saving, deleting and callback-based loading, and the LabelDao serves
 * synchronous lookups, counts and lists. Until initContext runs, the store calls are skipped, so
 * lookups give null, 0 or an empty list. Adding a recyclable label also queues a disk-IO task that
 * compares it with the stored copy and deletes the old record folder when the creation time
 * changed. Removing or clearing labels deletes their files and folders along with the entries.
 */
package app.label

import android.content.Context
import com.quadaria.label.driver.dao.LabelDatabase
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelIdentifier
import com.quadaria.label.driver.label.LabelManager
import com.quadaria.label.driver.label.LabelSetting
import app.label.setting.LabelRecord
import app.executor.ExecutorsHolder
import app.codec2.FileUtils
import app.codec2.SdkLog
import label.repository.LabelDao
import label.repository.LabelLoadCallback
import label.repository.LabelRepository
import label.repository.LabelsLoadCallback
import label.support.LabelRepositoryProvider
import java.util.ArrayList

class LabelManagerImpl private constructor() : LabelManager {
    private var database: LabelDao? = null
    private var cache: LabelRepository? = null

    val cache_: LabelRepository?
        get() = cache

    /**
     * The cast requires a LabelImpl. A recovered boot region, one reset because its header was not
     * accepted, marks an empty label: its cached entry is deleted and nothing is saved.
     */
    override fun addLabel(label: Label) {
        val labelImpl = label as LabelImpl
        val bootRegion = labelImpl.regionSet.bootRegion
        val labelId = label.id
        if (bootRegion.isRecovered()) {
            cache?.deleteLabel(labelId)
            SdkLog.info("delete empty label")
            return
        }

        // The folder check runs on the disk-IO executor. saveLabel below runs at once and does not
        // wait for it.
        if (labelImpl.isRecyclableLabel) {
            saveLabelAsync(label)
        }
        cache?.saveLabel(labelImpl)
    }

    override fun clearCache() {
        // Walks the repository's cache map and deletes each label's setting file and label
        // directory. Entries are removed through the iterator while walking, and the repository is
        // cleared at the end.
        val `as` = cache?.cache?.values?.iterator()
        while (`as` != null && `as`.hasNext()) {
            val labelSetting = `as`.next().labelSetting
            if (labelSetting != null) {
                val file = labelSetting.file
                if (file != null) FileUtils.deleteFile(file)
                val folderPath =
                    ConfigInitializer.labelDirectory(labelSetting.label.id)
                FileUtils.deleteRecursively(
                    folderPath
                )
            }
            `as`.remove()
        }
        cache?.clear()
    }

    /**
     * The LabelIdentifier overloads use the identifier's string form as the key.
     */
    override fun getLabel(
        cid: LabelIdentifier,
        loadLabelCallback: LabelManager.LoadLabelCallback
    ) {
        getLabel(
            cid.toString(), loadLabelCallback
        )
    }

    override fun getLabel(cid: LabelIdentifier): Label? {
        return getLabel(
            cid.toString()
        )
    }

    /**
     * Counted by the DAO; 0 before initContext.
     */
    override val labelCount: Int get() {
        return database?.getLabelCount() ?: 0
    }

    override fun getLabelList(loadLabelsCallback: LabelManager.LoadLabelsCallback) {
        cache?.loadLabels(object : LabelsLoadCallback {
            override fun onLabelsLoaded(labels: List<Label>) {
                loadLabelsCallback.onLoadLabels(labels)
            }

            override fun onDataNotAvailable() {
                loadLabelsCallback.onDataNotAvailable()
            }
        })
    }

    override val labelList: List<Label> get() {
        val labels = database?.getLabels()
        return labels ?: ArrayList()
    }

    override fun initContext(context: Context) {
        cache = LabelRepositoryProvider.createRepository(context)
        database = LabelDatabase.getInstance(context).labelCacheDao
    }

    /**
     * File deletion runs on a new plain thread while the repository entry is deleted immediately.
     * If the label cannot be loaded, nothing is removed.
     */
    override fun removeLabel(labelId: String) {
        cache?.loadLabel(labelId, object : LabelLoadCallback {
            override fun onLabelLoaded(label: LabelImpl) {
                Thread { deleteFiles(label) }.start()
                cache_?.deleteLabel(labelId)
            }

            override fun onDataNotAvailable() {
            }

            private fun deleteFiles(label: LabelImpl) {

                val labelSetting = label.labelSetting
                // A recyclable setting keeps one file per record, so each record's file is
                // deleted. Other settings have a single file, and their label directory is deleted
                // only when that file is present.
                if (labelSetting is LabelSetting.LabelSettingRecycle) {
                    for (r in labelSetting.getRecords()) {
                        val file = (r as LabelRecord).rawRecord.getFile()
                        if (file != null) FileUtils.deleteFile(file)
                    }
                } else if (labelSetting != null) {
                    val file = labelSetting.file
                    if (file != null) {
                        val fu = FileUtils
                        fu.deleteFile(file)
                        val folderPath = ConfigInitializer.labelDirectory(label.labelIdString)
                        fu.deleteRecursively(folderPath)
                    }
                }
            }
        })
    }

    /**
     * Ignored; the cache size cannot be set.
     */
    override fun setCacheSize(maxCacheSize: Int) {
    }

    private fun saveLabelAsync(label: Label) {
        val labelId = label.id
        ExecutorsHolder.appExecutors.diskIO.execute {
            syncLabelFile(
                this,
                labelId,
                label
            )
        }
    }

    override fun getLabel(id: String, loadLabelCallback: LabelManager.LoadLabelCallback) {
        cache?.loadLabel(id, object : LabelLoadCallback {
            override fun onLabelLoaded(label: LabelImpl) {
                loadLabelCallback.onLabelLoaded(label)
            }

            override fun onDataNotAvailable() {
                loadLabelCallback.onDataNotAvailable()
            }
        })
    }

    /**
     * Synchronous lookup in the DAO, which syncLabelFile uses to fetch the stored copy.
     */
    override fun getLabel(id: String): Label? {
        return database?.getLabel(id)
    }

    companion object {
        @Volatile
        private var instance: LabelManagerImpl? = null

        fun getInstance(): LabelManagerImpl {
            if (instance == null) synchronized(
                LabelManagerImpl::class.java
            ) {
                if (instance == null) {
                    instance = LabelManagerImpl()
                }
            }
            return instance!!
        }

        /**
         * Compares creation times in milliseconds between the stored label's setting and the new
         * label's setting. If they differ (for example 1000 stored, 2000 new) or the new label has
         * no setting, it deletes the directory that ensureDirectory gives for the old setting's
         * model name under the label directory. Nothing is deleted when there is no stored label
         * or the stored label has no setting.
         */
        private fun syncLabelFile(
            that: LabelManagerImpl,
            labelId: String,
            label: Label
        ) {
            val oldLabel = that.getLabel(labelId)
            if (oldLabel != null) {
                val thsSetting = oldLabel.labelSetting
                if (thsSetting != null) {
                    val oldTimestamp = thsSetting.createdTime.time.time
                    val nowTimestamp =
                        label.labelSetting?.createdTime?.time?.time
                    // 创建时间不一致时删除旧记录的文件夹
                    if (nowTimestamp == null || oldTimestamp != nowTimestamp) {
                        val dirPath = (thsSetting as AbstractLabelSetting).requireThSetting()
                            .getModelName()!!
                        val dirFile =
                            ConfigInitializer.labelDirectory(labelId)
                        val fu = FileUtils
                        fu.deleteRecursively(
                            fu.ensureDirectory(
                                dirFile, dirPath
                            )
                        )
                    }
                }
            }
        }
    }
}

/*
 * Caches labels by labelIdString in front of LocalLabelDataSource, behind a process-wide
 * singleton. Saves and deletes go to the data source and update the map at once. Loads answer from
 * the map when they can; otherwise they wait for the data source's main-thread callbacks, which
 * refill it. cacheIsComplete marks that the map holds the full list rather than labels added one
 * at a time.
 */
package label.repository

import app.executor.ExecutorsHolder
import app.label.LabelImpl
import app.recycle.RecycleRecordEntity
import com.quadaria.label.driver.label.Label

class LabelRepository private constructor(
    private val dataSource: LocalLabelDataSource
) {
    /**
     * Insertion order is kept, so after cacheLabels the values follow the data source's
     * newest-first order.
     */
    var cache: MutableMap<String, LabelImpl> = LinkedHashMap()
    private var cacheIsComplete = false
    fun clear() {
        dataSource.clear()
        cache.clear()
        cacheIsComplete = false
    }

    private fun cacheLabels(tasks: List<LabelImpl>) {
        cache.clear()
        for ( task in  tasks) {
            cache.put(task.labelIdString, task)
        }
        cacheIsComplete = true
    }

    /**
     * Gets labels from the cache or, if it is empty or not fully loaded, from the local data source.
     */
    fun loadLabels(callback: LabelsLoadCallback) {
        // The disk read is skipped only after a full load has filled the cache.
        if (cacheIsComplete && cache.isNotEmpty()) {
            // Replies on the main thread, like the data source's callbacks.
            ExecutorsHolder.appExecutors.mainThread.execute { notifyLabels(callback, this) }
            return
        }
        dataSource.loadLabels(object : LabelsLoadCallback {
                override fun onLabelsLoaded(labels: List<Label>) {
                    // The cast assumes the data source yields only LabelImpl; the caller gets a
                    // copy of the cached values.
                    cacheLabels(labels.map { it as LabelImpl }.toList())
                    callback.onLabelsLoaded(ArrayList(cache.values))
                }
                override fun onDataNotAvailable() {
                    callback.onDataNotAvailable()
                }
            })
    }

    fun getRecord(labelId: String, recordSn:Int): RecycleRecordEntity? {
        return  dataSource.getRecord(labelId, recordSn)
    }

    private fun getCachedLabel(labelId: String): LabelImpl? {
        // A hit needs no full load, so labels put by saveLabel or loadLabel are served while
        // cacheIsComplete is false.
        return if ( cache.isEmpty()) null else cache[labelId]
    }

    fun loadLabel(labelId: String, callback: LabelLoadCallback) {
        val cachedTask = getCachedLabel(labelId)
        if (cachedTask != null) {
            ExecutorsHolder.appExecutors.mainThread.execute { notifyLabel(callback, cachedTask) }
            return
        }

        dataSource.loadLabel(labelId, object : LabelLoadCallback {
                override fun onLabelLoaded(label: LabelImpl) {
                    cache.put(label.labelIdString, label)
                    callback.onLabelLoaded(label)
                }

                override fun onDataNotAvailable() {
                    callback.onDataNotAvailable()
                }
            })
    }

    fun deleteLabel(labelId: String) {
        dataSource.deleteLabel(labelId)
        cache.remove(labelId)

    }

    fun saveLabel(label: LabelImpl) {
        // The data source only schedules its write on the disk thread, so the map changes before
        // the write lands.
        dataSource.saveLabel(label)
        cache.put(label.labelIdString, label)
    }

    companion object {
        @Volatile
        private var INSTANCE: LabelRepository? = null

        /**
         * Double-checked locking: only the first call uses its argument; later calls return the
         * existing instance.
         */
        fun getInstance(labelDataSource: LocalLabelDataSource): LabelRepository {
            return INSTANCE ?: synchronized(LabelRepository::class.java) {
                INSTANCE ?: LabelRepository(labelDataSource).apply {
                    INSTANCE = this
                }
            }
        }
    }

    private fun notifyLabels( callback: LabelsLoadCallback, repo: LabelRepository ) { callback.onLabelsLoaded(ArrayList(repo.cache.values)) }

    private fun notifyLabel( callback: LabelLoadCallback,label: LabelImpl) { callback.onLabelLoaded(label) }

}

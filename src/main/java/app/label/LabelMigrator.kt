/*
 * Moves legacy label data to the current setting files once. migrate checks that the SDK directory
 * has files and that the isMigrated preference is unset, then requests the label list.
 * LoadCallback runs one executor task per label: copyLabelData, then, only if it succeeded,
 * migrateLabel to empty the label's cache directory. The last task to finish sets the preference
 * only when no copy failed.
 */
package app.label

import android.content.Context
import app.codec2.FileUtils
import app.codec2.SdkLog
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelDriver
import com.quadaria.label.driver.label.LabelManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object LabelMigrator {
    val executor: ExecutorService = Executors.newFixedThreadPool(5)

    // Empties the label's cache directory once its data has been copied.
    fun migrateLabel(label: LabelImpl) {
        // The !! throws if no label directory is returned. This runs even when copyLabelData
        // skipped.
        clearDirectory(LabelFileCache.getInstance().getLabelDir(label.labelIdString)!!)
    }

    /**
     * The lock covers only this check and request; the copy tasks run later on executor threads,
     * outside it.
     */
    @Synchronized
    fun migrate(context: Context) {
        SdkLog.debug("migrate isNeedMigrate= ${hasLegacyFiles()}, isMigrated= ${isMigrated(context)}")
        if (hasLegacyFiles() && !isMigrated(context)) {
            val labelManager: LabelManager = LabelDriver.labelManager
            labelManager.getLabelList(LoadCallback(context))
        }
    }

    private fun isMigrated(context: Context): Boolean {
        // Mode 0 is Context.MODE_PRIVATE; the file name and key must match the ones written in
        // LoadCallback.
        val preferences = context.getSharedPreferences("driverTmRhMigrate", 0)
        return preferences.getBoolean("isMigrated", false)
    }

    private fun hasLegacyFiles(): Boolean {
        val sdkDir = LabelFileCache.getInstance().getSdkDir()
        return sdkDir != null && !sdkDir.listFiles().isNullOrEmpty()
    }

    /**
     * Deletes everything below file but keeps file itself. A subdirectory is removed only once it
     * is empty, so a file that fails to delete keeps all of its parent directories. A null listing
     * ends the call.
     */
    private fun clearDirectory(file: File) {
        val files = file.listFiles() ?: return
        for (current in files) {
            val name = current.getName()
            println(name)
            if (current.isDirectory) {
                if (!current.listFiles().isNullOrEmpty()) {
                    clearDirectory(current)
                }
                deleteIfEmpty(current)
            } else {
                current.delete()
            }
        }
    }

    private fun deleteIfEmpty(file: File) {
        val files = file.listFiles()
        if (files != null && files.size == 0) {
            file.getAbsoluteFile().delete()
        }
    }

    fun copyLabelData(label: LabelImpl) {
        // A setting of another type throws ClassCastException here, outside the try, which
        // migrateOne counts as a failure.
        val thSetting = label.labelSetting as AbstractLabelSetting?
        if (thSetting == null) {
            return
        }
        val legacyFile = thSetting.resolveTmRhFile()
        if (legacyFile == null) {
            return
        }
        // File.length() is 0 for a missing file, so an absent or empty legacy file is skipped and
        // counts as a success.
        if (legacyFile.length() <= 0L) {
            return
        }
        val targetFile = thSetting.file ?: return
        try {
            println("migrate copy data")
            val fu = FileUtils
            if (!fu.writeBytes(targetFile, fu.readBytes(legacyFile), false)) throw IOException("copy failed: " + targetFile.path)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    private class LoadCallback(private val context: Context) : LabelManager.LoadLabelsCallback {

        override fun onLoadLabels(labels: List<out Label>) {
            // Every task decrements the count, so only the last one to finish reads the failure
            // flag. With an empty list no task runs, and the flag is never written.
            val remaining = AtomicInteger(labels.size)
            val failed = AtomicBoolean(false)
            for (label in labels) {
                executor.execute {
                    if (!migrateOne(label)) failed.set(true)
                    // The flag is written once every label's copy has succeeded, so an unavailable
                    // list, a failed copy or a process that dies first leaves migration to the next call.
                    if (remaining.decrementAndGet() == 0 && !failed.get()) {
                        val preferences = context.getSharedPreferences("driverTmRhMigrate", Context.MODE_PRIVATE)
                        preferences.edit().putBoolean("isMigrated", true).apply()
                    }
                }
            }
        }

        override fun onDataNotAvailable() {
        }

        // False when the copy failed; the legacy files are then kept.
        private fun migrateOne(label: Label): Boolean {
            println("migrate " + label.id)
            // A label that is not a LabelImpl throws here, outside the try, so the exception
            // leaves the task before the countdown and the flag is not written in that run.
            val labelImpl = label as LabelImpl
            try {
                copyLabelData(labelImpl)
            } catch (e: Exception) {
                return false
            }
            migrateLabel(labelImpl)
            return true
        }
    }
}

package app.storage

import app.codec2.FileUtils
import app.label.ConfigInitializer
import java.io.File

/**
 * Record files of recyclable labels: labelDirectory(labelId)/dirName/fileName, created when
 * missing.
 */
object RecordFileStore {
    fun buildFile(labelId: String, dirName: String, fileName: String): File {
        val dir = FileUtils.ensureDirectory(ConfigInitializer.labelDirectory(labelId), dirName)
        return FileUtils.ensureFile(dir, fileName)
    }
}

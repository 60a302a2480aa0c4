package app.label

import android.content.Context
import app.codec2.FileUtils
import java.io.File
import java.io.IOException

/**
 * Where the SDK keeps label data: one directory per label id under the app's files directory,
 * holding one data file per setting, named by the setting's model name. init must run first.
 */
object ConfigInitializer {
    private lateinit var rootDir: File

    fun init(context: Context) {
        rootDir = FileUtils.ensureDirectory(context.filesDir, "labels")
    }

    /**
     * The label's directory, created when missing.
     */
    fun labelDirectory(labelId: String): File {
        return FileUtils.ensureDirectory(rootDir, labelId)
    }

    /**
     * The setting's data file in the label's directory, created empty when missing.
     */
    @Throws(IOException::class)
    fun getLabelFile(labelId: String, fileName: String?): File {
        if (fileName.isNullOrEmpty()) throw IOException("no file name for label $labelId")
        return FileUtils.ensureFile(labelDirectory(labelId), fileName)
    }

    /**
     * Appends (or, with append false, replaces) the bytes in the file.
     */
    @Throws(IOException::class)
    fun write(file: File, bytes: ByteArray, append: Boolean) {
        if (!FileUtils.writeBytes(file, bytes, append)) throw IOException("write failed: " + file.path)
    }
}

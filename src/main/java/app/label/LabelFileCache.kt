package app.label

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The legacy store of the temperature/humidity (TmRh) files, in the app's external files
 * directory, that LabelMigrator copies from: one directory per label id, one file per setting,
 * named by the setting's serial number.
 */
class LabelFileCache private constructor() {
    private var sdkDir: File? = null

    fun init(context: Context) {
        sdkDir = context.getExternalFilesDir("TmRh")
    }

    /**
     * Null while external storage is not available.
     */
    fun getSdkDir(): File? = sdkDir

    fun getLabelDir(labelId: String): File? = sdkDir?.let { File(it, labelId) }

    /**
     * The label's legacy file; throws when it does not exist.
     */
    @Throws(IOException::class)
    fun getCardFile(labelId: String, fileName: String?): File {
        val dir = getLabelDir(labelId) ?: throw IOException("no legacy directory")
        val file = File(dir, fileName ?: "")
        if (!file.isFile) throw FileNotFoundException(file.path)
        return file
    }

    companion object {
        private val instance = LabelFileCache()

        @JvmStatic
        fun getInstance(): LabelFileCache = instance
    }
}

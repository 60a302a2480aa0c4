/*
 * Wraps java.io file operations: creating a child directory or file under a parent if it is
 * absent, reading a whole file into a byte array, writing or appending bytes, and deleting one
 * file or a whole tree. Each method is independent and keeps no state, and results of mkdir,
 * createNewFile and delete are only partly checked, so callers that need certainty should test the
 * returned File themselves.
 */
package app.codec2

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * 文件工具类.
 */
object FileUtils {
    /**
     * Joins the paths with "/", and mkdir creates only the last level, so the parent must already
     * exist; the File is returned whether or not mkdir succeeded.
     */
    fun ensureDirectory(parent: File, dirName: String): File {
        val path = parent.path + "/" + dirName
        val file = File(path)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    /**
     * createNewFile can throw IOException, which is not caught here and reaches the caller.
     */
    fun ensureFile(parent: File, fileName: String): File {
        val path = parent.path + "/" + fileName
        val file = File(path)
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    /**
     * The buffer is sized from available() and filled by one read call; any IOException is
     * rethrown as a new IOException without the original message, and finally closes the stream
     * again after the close in the try block.
     */
    @Throws(IOException::class)
    fun readBytes(file: File?): ByteArray {
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            inputStream.close()
            return bytes
        } catch (e: IOException) {
            throw IOException()
        } finally {
            if (Comparisons.isNotNull(inputStream)) {
                inputStream!!.close()
            }
        }
    }

    /**
     * Returns true only when bytes is non-null and the write completes; null bytes return false
     * without touching the file, and an IOException is printed and also gives false. append true
     * adds to the end, false overwrites.
     */
    fun writeBytes(file: File, bytes: ByteArray?, append: Boolean): Boolean {
        if (bytes != null) {
            var outputStream: FileOutputStream? = null
            try {
                if (!file.exists()) {
                    file.createNewFile()
                }
                // This second check only logs and does not stop the write.
                if (!file.exists()) {
                    SdkLog.debug("文件不存在")
                }
                outputStream = FileOutputStream(file, append)
                outputStream.write(bytes)
                outputStream.flush()
                outputStream.close()
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Closes the stream when a failure happened after it was opened.
                if (Comparisons.isNotNull(outputStream)) {
                    try {
                        outputStream!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return false
    }

    /**
     * Deletes depth-first because a directory must be empty before delete works; listFiles returns
     * null for a plain file, which ends the recursion.
     */
    fun deleteRecursively(file: File) {
        val files = file.listFiles()
        if (files != null) {
            for (item in files) {
                deleteRecursively(item)
            }
        }
        file.delete()
    }

    /**
     * Only an existing non-directory is deleted; directories and missing paths return false.
     */
    fun deleteFile(file: File): Boolean {
        if (Comparisons.isNull(file)) return false
        if (file.exists() && !file.isDirectory) {
            return file.delete()
        }
        return false
    }
}

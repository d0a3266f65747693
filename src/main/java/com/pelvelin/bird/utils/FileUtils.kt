/*
 * File helpers: delete succeeds when the file is gone, and createOrExistsFile makes the parent
 * folders and then the file.
 */
package com.pelvelin.bird.utils

import java.io.File

object FileUtils {

    fun delete(file: File): Boolean = !file.exists() || file.delete()

    fun createOrExistsFile(file: File): Boolean {
        if (file.exists()) return file.isFile
        file.parentFile?.mkdirs()
        return file.createNewFile()
    }
}

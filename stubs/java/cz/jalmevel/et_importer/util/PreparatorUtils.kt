// Stand-in for the maker's et_importer library, which is not available: where imported files are kept.
package cz.jalmevel.et_importer.util

import cz.jalmevel.et_kutils.appContext
import java.io.File

object PreparatorUtils {
    /** The absolute path of an imported file, or null when the app holds no such file. */
    fun getLocalFilePath(path: String): String? = File(appContext.filesDir, path).takeIf { it.isFile }?.absolutePath
}

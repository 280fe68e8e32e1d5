package unnamed

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipHelper {
    /** Writes files (by name, without folders) into the zip archive target. */
    @JvmStatic
    fun zip(files: Array<File>, target: File) {
        // use closes the archive even on failure.
        ZipOutputStream(target.outputStream().buffered()).use { out ->
            for (file in files) {
                // Directories and missing files are skipped.
                if (!file.isFile) continue
                // Only the name is kept, so two files with the same name make putNextEntry throw a
                // ZipException.
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}

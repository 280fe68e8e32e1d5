package unnamed

import java.io.File

/**
 * Receives the zipped logs from packLogDirectory, on the main thread.
 */
interface LogUploader {
    fun upload(file: File)
}

/*
 * Zips every file in filesDir/logs into tmp/log_<yyyy-MM-dd>.zip on a background coroutine and
 * hands the zip to the uploader on the main thread. The previous zip's path is kept in prefs under
 * "lzip" and deleted before a new zip is made; with null prefs that cleanup is skipped.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("SimpleDateFormat")
fun packLogDirectory(context: Context, prefs: SharedPreferences?, uploader: LogUploader) {
    GlobalScope.launch {
        val logsFiles = File(context.filesDir, "logs").listFiles()

        logsFiles?.let { logFiles ->
            if (logFiles.isEmpty()) return@launch

            val lzipPath = prefs?.getString("lzip", null)

            lzipPath?.let { File(it).delete() }

            val tmpDir = File(context.filesDir, "tmp")

            if (!tmpDir.exists()) tmpDir.mkdirs()

            val dateStr = SimpleDateFormat("yyyy-MM-dd").format(Date())

            val zipFile = File(tmpDir, "log_$dateStr.zip")

            if (zipFile.exists()) zipFile.delete()

            prefs?.edit()?.putString("lzip", zipFile.absolutePath)?.apply()

            try {
                ZipHelper.zip(logFiles, zipFile)

                withContext(Dispatchers.Main) { uploader.upload(zipFile) }
            } catch (e: Throwable) {
                // Zip and upload errors are only logged; the recorded path remains so the next run
                // deletes this zip.
                Log.e("LogsPacker", e.message, e)
            }
        }
    }
}

package ru.pritelin.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import ru.pritelin.R
import ru.pritelin._Application
import unnamed.ApiParams
import unnamed.ApiRequest
import unnamed.Message
import unnamed.MessageActions
import unnamed.StreamUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The server's copy of a chat file (method msgfile); the caller closes the stream. */
fun openFile(app: _Application, fileName: String, corrType: String?): InputStream {
    // corrType is sent as one more p= argument, and only when it is given.
    val args = if (corrType != null) arrayOf<Any>(app, "msgfile", ApiParams(), fileName, corrType)
    else arrayOf<Any>(app, "msgfile", ApiParams(), fileName)
    val conn = URL(ApiRequest(null, 0).buildUrl(args)).openConnection() as HttpURLConnection
    conn.connectTimeout = 15000
    conn.readTimeout = 30000
    // Reading the status opens the connection; a network failure throws IOException here.
    val status = conn.responseCode
    // A JSON reply instead of the bytes is the server's refusal.
    if (status != HttpURLConnection.HTTP_OK || conn.contentType?.startsWith("application/json") == true) {
        conn.disconnect()
        throw IOException("msgfile $fileName: HTTP $status")
    }
    return conn.inputStream
}

/**
 * The message's file in dir (null: the storage folder), fetched when it is not there yet. An own
 * file still waiting to be sent is its local path. Blocks; call it off the main thread.
 */
fun fetch(app: _Application, dir: File?, msg: Message, corrType: String?): File {
    val name = msg.fileName ?: throw IOException("no file")
    // Kind 2 is an own file not sent yet. Its name is a local path and is returned as is.
    if (msg.kind == 2) return File(name)
    // Only the last path segment of the name becomes the local file name.
    val target = File(dir ?: MessageActions.getStorageDir(app), File(name).name)
    // A non-empty file counts as done. A missing or zero-length one is fetched again.
    if (target.length() > 0) return target
    target.parentFile?.mkdirs()
    val input = openFile(app, name, corrType)
    try {
        FileOutputStream(target).use { StreamUtils.copy(input, it) }
    } catch (e: IOException) {
        // The partial file is removed so that the length check above does not take it as complete.
        target.delete()
        throw e
    } finally {
        StreamUtils.closeQuietly(input)
    }
    return target
}

/** fetch() off the main thread; done gets the file, or null when it could not be had, on the main thread. */
fun fetchAsync(app: _Application, dir: File?, msg: Message, corrType: String?, done: (File?) -> Unit) {
    thread {
        // Any exception, not only IOException, becomes null.
        val file = try {
            fetch(app, dir, msg, corrType)
        } catch (e: Exception) {
            null
        }
        // done always runs on the main thread, also when the fetch failed.
        Handler(Looper.getMainLooper()).post { done(file) }
    }
}

/** Saves the message's file into dir (null: the storage folder) and tells where it went. */
fun download(app: _Application, dir: File?, msg: Message, corrType: String?) {
    fetchAsync(app, dir, msg, corrType) { file ->
        val text = if (file != null) app.getString(R.string.chat_file_saved, file.absolutePath)
        else app.getString(R.string.chat_file_failed)
        Toast.makeText(app, text, Toast.LENGTH_LONG).show()
    }
}

/*
 * Holds two helpers. One builds a chooser Intent that shares a file through a FileProvider URI
 * along with a subject and text. The other resets Logback and sets the root logger to TRACE. It
 * then attaches a logcat appender and, when logToFile is set, a time-rolling file appender that
 * writes under filesDir/logs.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun createShareIntent(
        activity: Activity,
        title: String,
        applicationId: String,
        text: String,
        file: File
): Intent {
    val authority: String = "$applicationId.provider"

    // Throws IllegalArgumentException if the file lies outside the paths set up for the
    // "<applicationId>.provider" authority.
    val uri: Uri = FileProvider.getUriForFile(activity, authority, file)

    val intentBuilder: ShareCompat.IntentBuilder =
            ShareCompat.IntentBuilder.from(activity).setSubject(title).setStream(uri).setText(text)

    val shareIntent = intentBuilder.createChooserIntent()
    // Lets the receiving app read the URI without holding storage permissions.
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    return shareIntent
}

fun configureLogging(context: Context, logToFile: Boolean) {
    val lc = LoggerFactory.getILoggerFactory() as LoggerContext
    // Stopping resets the context and detaches earlier appenders, so repeated calls do not
    // duplicate output.
    lc.stop()
    val rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
    // TRACE lets every event reach the appenders.
    rootLogger.level = Level.TRACE

    if (logToFile) {
        val fileAppenderEncoder = PatternLayoutEncoder()
        fileAppenderEncoder.context = lc
        fileAppenderEncoder.pattern = "%d{HH:mm:ss.SSS} %-5level %c{.} %msg%n"
        fileAppenderEncoder.start()

        val logsDir = File(context.filesDir, "logs")
        if (!logsDir.exists()) logsDir.mkdirs()

        val logDirPath = logsDir.absolutePath + File.separator

        val fileAppender = RollingFileAppender<ILoggingEvent>()
        fileAppender.context = lc
        fileAppender.name = "logFile"
        fileAppender.encoder = fileAppenderEncoder
        fileAppender.isAppend = true
        // Prudent mode lets several processes append to the same files; no file name is set, so
        // names come from the rolling pattern.
        fileAppender.isPrudent = true

        val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
        rollingPolicy.context = lc
        rollingPolicy.setParent(fileAppender)
        // A bare %d rolls daily, giving one log file per day; maxHistory 3 keeps the three most
        // recent periods.
        rollingPolicy.fileNamePattern = logDirPath + "log-%d.log"
        rollingPolicy.maxHistory = 3
        rollingPolicy.start()
        fileAppender.rollingPolicy = rollingPolicy
        fileAppender.start()

        rootLogger.addAppender(fileAppender)
    }

    val androidAppenderEncoder = PatternLayoutEncoder()
    androidAppenderEncoder.context = lc
    // Message only, since logcat adds its own time and level.
    androidAppenderEncoder.pattern = "%msg%n"
    androidAppenderEncoder.start()

    val logcatAppender = LogcatAppender()
    logcatAppender.context = lc
    logcatAppender.encoder = androidAppenderEncoder
    logcatAppender.name = "logcat"
    logcatAppender.start()

    rootLogger.addAppender(logcatAppender)
}

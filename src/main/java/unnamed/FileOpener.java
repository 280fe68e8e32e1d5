/*
 * Fetches a chat message's file with DownloadFileKt.fetchAsync, then asks the system for an app
 * that can view it. open passes view to the fetch as its callback, so view may run after the
 * activity has gone. view therefore checks isFinishing first. It shows the failure toast when the
 * file is null or when building or starting the intent throws.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import ru.pritelin.R;
import ru.pritelin._Application;
import ru.pritelin.utils.DownloadFileKt;

/**
 * Opens a message's file in another app, fetching it into dir (null: the storage folder) first.
 */
public class FileOpener {

    public static void open(final Activity activity, final File dir, final Message msg, final String corrType) {
        final _Application app = (_Application) activity.getApplicationContext();
        DownloadFileKt.fetchAsync(app, dir, msg, corrType, file -> {
            view(activity, file);
            // The callback is a Kotlin function type, so the Java lambda must return
            // Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
    }

    public static void view(Activity activity, File file) {
        if (activity.isFinishing()) return;
        if (file == null) {
            Toast.makeText(activity, R.string.chat_file_failed, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The FileProvider content URI, together with the read grant added below, lets the
            // other app open a file that belongs to this app.
            Uri uri = FileProvider.getUriForFile(activity, CameraIntents.getAuthority((_Application) activity.getApplicationContext()), file);
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, (type != null) ? type : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.chat_file_failed, Toast.LENGTH_LONG).show();
        }
    }
}

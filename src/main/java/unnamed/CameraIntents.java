package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import ru.pritelin._Application;

public class CameraIntents {

    /** The FileProvider authority of the app (the manifest's provider, res/xml/file_paths.xml). */
    public static String getAuthority(_Application app) {
        // Must match the provider authority in the manifest, or getUriForFile throws.
        return app.getPackageName() + ".provider";
    }

    /** Asks a camera app to write a photo into file. */
    public static Intent createCaptureIntent(_Application app, File file) {
        Uri uri = FileProvider.getUriForFile(app, getAuthority(app), file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app needs write access to fill the URI; read is granted as well.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}

// Stand-in for the MultiPicker library (com.kbeanie:multipicker), which is not served: only what the app calls.
package com.kbeanie.multipicker.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks through the system's content intents and hands back a local copy of what was picked.
 */
public abstract class PickerManager {
    /** CacheLocation.EXTERNAL_STORAGE_APP_DIR: the app's external files folder. */
    public static final int EXTERNAL_STORAGE_APP_DIR = 200;

    protected final Fragment fragment;
    protected final int requestCode;
    private String folderName = "picked";
    private int cacheLocation = EXTERNAL_STORAGE_APP_DIR;

    protected PickerManager(Fragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setCacheLocation(int cacheLocation) {
        this.cacheLocation = cacheLocation;
    }

    /** Opens the system picker for the mime type; the result comes to the fragment's onActivityResult. */
    protected void pick(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** The local copy of the picked content. */
    protected File copyPicked(Intent data) throws IOException {
        Uri uri = (data != null) ? data.getData() : null;
        if (uri == null) throw new IOException("Nothing was picked");
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        Context context = fragment.requireContext();
        // Only EXTERNAL_STORAGE_APP_DIR is honoured here; any other location falls back to the
        // internal files folder, unlike the library, which maps each CacheLocation to its own
        // folder.
        File dir = (cacheLocation == EXTERNAL_STORAGE_APP_DIR) ? context.getExternalFilesDir(folderName) : null;
        if (dir == null) dir = new File(context.getFilesDir(), folderName);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No folder " + dir);
        ContentResolver resolver = context.getContentResolver();
        File file = new File(dir, displayName(resolver, uri));
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Can't read " + uri);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return file;
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if ((c != null) && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) name = "picked";
        return new File(name).getName();
    }
}

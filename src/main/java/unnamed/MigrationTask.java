package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves the app's files from one storage directory to another in the background;
 * execute(File from, File to). The ChatCallback hears of it under the given id.
 */
public class MigrationTask extends ApiRequest {

    public MigrationTask(ChatCallback callback, int id) {
        super(callback, id);
    }

    @Override
    public Object runInBackground(Object... params) throws Throwable {
        // params[0] is the source directory and params[1] the target; the target is also the
        // result handed back.
        move((File) params[0], (File) params[1]);
        return params[1];
    }

    static void move(File from, File to) throws IOException {
        final File[] files = from.listFiles();
        // listFiles gives null when from is not a readable directory; then nothing is moved and to
        // is not created.
        if (files == null) return;
        to.mkdirs();
        for (File f : files) {
            final File target = new File(to, f.getName());
            // renameTo fails across file systems; the entry is then copied (directories
            // recursively) and the source deleted.
            if (f.renameTo(target)) continue;
            if (f.isDirectory()) {
                move(f, target);
            } else {
                copy(f, target);
            }
            // A directory deletes only once move emptied it; a failed delete is ignored and the
            // loop goes on.
            f.delete();
        }
    }

    static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            StreamUtils.copy(in, out);
        }
    }
}

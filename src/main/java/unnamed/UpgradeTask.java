package unnamed;

import java.io.File;

import ru.pritelin._Application;

/**
 * Background housekeeping: runInBackground(app) empties the file cache (the app's storage
 * directory) and keeps that directory in file. Subclasses add their work around it;
 * onPreExecute and onPostExecute run on the main thread.
 */
public class UpgradeTask extends ApiRequest {

    /** The storage directory that was emptied. */
    protected File file;

    public UpgradeTask() {
        // The relay is made first because super() must be the first statement; it gets the task
        // right after.
        this(new Relay());
    }

    private UpgradeTask(Relay relay) {
        super(relay, 0);
        relay.task = this;
    }

    public void onPreExecute() {
    }

    public void onPostExecute(Object result) {
    }

    /** params = {_Application app} */
    @Override
    public Object runInBackground(Object... params) throws Throwable {
        final _Application app = (_Application) params[0];
        final File dir = app.getStorageDir();
        deleteContents(dir);
        // Set only once the emptying has finished.
        file = dir;
        return null;
    }

    static void deleteContents(File dir) {
        // null when dir is not a directory or cannot be read, and then nothing is deleted.
        final File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Contents go first, so the directory is empty when its own delete runs. A failed
            // delete is ignored.
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }

    /** Turns the request's events into onPreExecute / onPostExecute. */
    static final class Relay implements ChatCallback {
        UpgradeTask task;

        @Override
        public void onEvent(int id, Object tag) {
            // Every onEvent runs onPreExecute.
            task.onPreExecute();
        }

        @Override
        public void onTaskFinished(int id, boolean ok, Object tag) {
        }

        @Override
        public void onResult(int id, Object result, Object tag) {
            task.onPostExecute(result);
        }

        @Override
        public void onError(int id, int code, String msg, Object tag) {
            // A failure also reaches onPostExecute, with null. runInBackground returns null too,
            // so null does not tell the two apart.
            task.onPostExecute(null);
        }
    }
}

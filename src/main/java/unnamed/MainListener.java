package unnamed;

/**
 * Progress of Main's background work (SyncTask reports mode 19 when it is done).
 */
public interface MainListener {
    void onProgress(int mode, Object sender, int progress, Object extra);
}

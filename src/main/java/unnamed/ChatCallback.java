package unnamed;

/**
 * The four events of a background request (ApiRequest, LoginTask, SyncTask ...), each with the request id and its tag.
 * They arrive on the main thread.
 */
public interface ChatCallback {
    /** The request has started. */
    void onEvent(int id, Object tag);

    /** The request has ended; ok is false after an error. */
    void onTaskFinished(int id, boolean ok, Object tag);

    /** The reply, as the request's RequestCallback read it. */
    void onResult(int id, Object result, Object tag);

    /** The request failed; code 1 = network failure, 2 = a reply that could not be read. */
    void onError(int id, int code, String msg, Object tag);
}

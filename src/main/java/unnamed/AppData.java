package unnamed;

/**
 * The app's stored data (_Application.getDatabase()).
 */
public class AppData {

    private final ChatDatabase db;

    public AppData(ChatDatabase db) {
        // The database is kept as given; clearAll acts on that same instance.
        this.db = db;
    }

    /** Empties the chat database; called off the main thread. */
    public void clearAll() {
        db.clearMessages();
    }
}

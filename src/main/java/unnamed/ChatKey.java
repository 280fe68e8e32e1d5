package unnamed;

/**
 * A pair of strings: an id with its name (a purchase request's code and origin), or a list item's label
 * (id, shown) with its value (name).
 */
public class ChatKey {
    public final String id;
    public final String name;

    public ChatKey(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        // List adapters show toString, so a list shows id, not name.
        return id;
    }
}

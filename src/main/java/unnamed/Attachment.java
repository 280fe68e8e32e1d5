package unnamed;

/**
 * A product reference of a message (the MESSAGE_REFS table); itemId goes to "productinfo".
 */
public class Attachment {
    /**
     * messageId names the owning message; itemId is the product to look up.
     */
    public long messageId;
    public long itemId;
    public String itemName;
    public String itemUrl;
}

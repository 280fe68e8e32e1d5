package unnamed;

/**
 * Told when a product reference in a message is tapped.
 */
public interface MessageActionListener {
    void openAttachment(long itemId);
}

package unnamed;

/**
 * A row of the message list: type 0 is a message, 1 a date header, 2 the typing indicator.
 */
public class ListItem {
    /**
     * Message never sets it, so messages keep the default 0.
     */
    public int type;
}

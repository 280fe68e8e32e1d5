package unnamed;

import java.util.Date;

/**
 * One chat message, as stored in the MESSAGES table and shown by MessageListAdapter.
 * kind is the STATE column: 0 stored from the server, 2 own message waiting to be sent, 8 a
 * command ("debate") message the seller may delete.
 */
public class Message extends ListItem {
    /** Server id, 0 until the server has taken the message. */
    public long id;
    /** Local row id (_id) in MESSAGES, 0 when the message is not stored. */
    public long rowId;
    public long corrId;
    public String corrType;
    public String text;
    /**
     * Parsed and sent messages always get a date, now when the server gives none; the loader sorts
     * by it.
     */
    public Date date;
    /** Written by this user. */
    public boolean own;
    /** Read by the other side, at readDate. */
    public boolean read;
    public Date readDate;
    /**
     * Kind 2 with rowId 0 and sent false is a picked file not yet stored; MessagesLoader uploads
     * those.
     */
    public int kind;
    /** Server file name of an attachment, or the local path while kind is 2. */
    public String fileName;
    /** false shows the row as an empty (hidden) message. */
    public boolean isVisible = true;
    /** Taken by the server; own messages with sent false can be resent. */
    public boolean sent;
    /** The product reference of this message, set by MessageListAdapter. */
    public Attachment attachment;
}

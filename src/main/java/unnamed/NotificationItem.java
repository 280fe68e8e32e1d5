package unnamed;

/**
 * One entry of the "getnotifications" reply: NotifID, the HTML Text and the Subj.
 */
public class NotificationItem {
    public String id;
    /**
     * A CharSequence, so the adapter can swap in the text with its link spans replaced.
     */
    public CharSequence msg;
    public String subj;
}

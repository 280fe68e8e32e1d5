package unnamed;

/**
 * What a chat type allows. Types: "buyer" (a buyer of the seller's goods), "visitor" or
 * "anonym" (a guest of the seller's site support chat), "user", "admin" or "support".
 */
public class ChatStatus {

    /** A chat that names its correspondent. */
    public static boolean isLoaded(Chat chat) {
        // corrId 0 counts as no correspondent; a null chat is never loaded.
        return (chat != null) && (chat.corrType != null) && (chat.corrId != 0);
    }

    /** The seller talks with a buyer: invoice, review and ticket actions. */
    public static boolean isSeller(String corrType) {
        return "buyer".equals(corrType);
    }

    /** A guest of the site support chat: blacklist, delete, online and typing status. */
    public static boolean isSupport(String corrType) {
        return "visitor".equals(corrType) || "anonym".equals(corrType);
    }

    /** The other side's online status is shown. */
    public static boolean allowsStatus(String corrType) {
        return "user".equals(corrType);
    }

    /** Unsent own messages can be sent again. */
    public static boolean allowsResend(String corrType) {
        // Admin and support chats are left out, so they never resend.
        return isSeller(corrType) || isSupport(corrType) || allowsStatus(corrType);
    }

    /** Photos and files can be attached. */
    public static boolean allowsAttachments(String corrType) {
        // Support guests can resend but cannot attach.
        return isSeller(corrType) || allowsStatus(corrType);
    }
}

package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import ru.pritelin.R;

/**
 * The status-bar notification of a chat: posted under CHAT_NOTIFICATION_ID in the CHANNEL_ID channel, for the chat
 * whose corrId is activeCorrId (-1 while none is shown).
 */
public final class NotificationStore {

    public static final String CHANNEL_ID = "chats";
    public static final int CHAT_NOTIFICATION_ID = 1;

    /**
     * -1 means no chat notification is shown; both clear methods reset it.
     */
    public static long activeCorrId = -1L;

    private NotificationStore() {
    }

    /**
     * Creates the chats channel (Android 8 and later).
     */
    public static void init(Context context) {
        // Notification channels exist from Android 8 (API 26) on. Creating the channel again with
        // the same id keeps it and updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null)
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.lists_channel_chats), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Cancels the chat notification.
     */
    public static void clear(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(CHAT_NOTIFICATION_ID);
        // Reset even when no NotificationManager is found, so no chat stays marked as shown.
        activeCorrId = -1L;
    }

    /**
     * Cancels every notification of the app.
     */
    public static void clearNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancelAll();
        activeCorrId = -1L;
    }
}

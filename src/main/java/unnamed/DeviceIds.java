package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The id of this device (DeviceIdProvider, or a random one), made once and kept in the prefs.
 */
public final class DeviceIds {

    public static String get(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        String id = prefs.getString("device_id", null);
        // An empty stored id counts as missing and is made again.
        if (id == null || id.length() == 0) {
            DeviceIdProvider provider = new DeviceIdProvider();
            id = provider.getUniqueId(context);
            // Random fallback when the device gives no id; saved so later calls return the same
            // one.
            if (id == null) id = provider.randomId();
            AppPrefs.saveString(prefs, "device_id", id);
        }
        return id;
    }
}

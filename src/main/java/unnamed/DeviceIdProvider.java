package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceIdProvider {

	/**
	 * @return  Идентификатор устройства или NULL, если получить не удалось.
	 */
	public String getUniqueId(Context context) {
        // Both lookups share one try, so if getDeviceId throws, imsi also stays null.
        String deviceId = null, imsi = null;
        try {
            TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = phoneMgr.getDeviceId();
            imsi = phoneMgr.getSubscriberId();
        } catch (Throwable ignored) {
        }

        // Sources are tried in a fixed order: device id, serial number, subscriber id, Android id.
        // The prefix shows which source was used.
        if(deviceId != null && isValidId(deviceId)) {
			return "DID"+deviceId;
		}

		deviceId = getSerialNumber();
        if(deviceId != null && isValidId(deviceId)) {
            return "SNM"+deviceId;
        }

        if(imsi != null && imsi.length() != 0) {
	        return "SID"+imsi;
        }

        String androidId = null;
        try {
	        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        // Besides empty values, one specific Android id value is rejected.
        if(androidId != null && androidId.length() > 0 && !"9774d56d682e549c".equals(androidId)) {
            return "AID"+androidId;
         }
	    return null;
    }

	public final boolean isValidId(String id) {
        // Отбрасываем заглушки: слишком короткие значения и строки из одного повторяющегося символа.

        // Длина не менее 8 символов.
        int length = id.length();
        if(length < 8) {
            return false;
        }

        // Последний символ не проверяется.
        char first = id.charAt(0);
        // Checks indices length-2 down to 0 against the first character. For example, "00000001"
        // is rejected and "00000010" is accepted.
        for(int i = length-1; --i >= 0; ) {
            if(id.charAt(i) != first) {
                return true;
            }
        }

        return false;
    }

	public String randomId() {
        return "RND"+UUID.randomUUID();
    }

    /**
     * Серийный номер ro.serialno из android.os.SystemProperties через рефлексию; null, если получить не удалось.
     */
    public final String getSerialNumber() {
        String serialNumber = null;
        Class<?> systemProperties = null;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            serialNumber = (String) get.invoke(systemProperties, "ro.serialno");
        } catch (Throwable ignored) {}

        // If Class.forName failed, systemProperties is null, getMethods throws, the exception is swallowed, and
        // null is returned. The fallback calls whichever public method sits third in the
        // getMethods array.
        if (serialNumber == null) {
            try {
                Method[] methods = systemProperties.getMethods();
                serialNumber = (String) methods[2].invoke(systemProperties, "ro.serialno", "Unknown");
            } catch (Throwable ignored) {
            }
        }
        return serialNumber;
    }
}

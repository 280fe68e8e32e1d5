package unnamed;

import android.content.Intent;
import android.os.Bundle;

/**
 * Чтение данных корреляции (corrType, corrID, name, type) из extras намерения.
 */
public class IntentCorrelation {

	/**
	 * Читает corrType, corrID и name из намерения, удаляя прочитанные extras, и собирает корреляцию.
	 * Возвращает null, если corrType отсутствует или corrID не разобран.
	 */
    public static Chat parseCorrelation(Intent intent) {
	    // 1. Читать.
	    String corrType = readCorrType(intent, true);
	    // corrID is read and removed only when corrType exists; otherwise the corrID extra stays
	    // in the intent.
	    long corrId;
	    if(corrType != null)
		    corrId = readCorrId(intent, true);
	    else
		    corrId = 0;

	    // 2. Проверьте успешность синтаксического разбора.
	    if(corrType == null || 0 == corrId) return null;

	    // 3. Сборка корреляции.
	    Chat correlation = new Chat();
	    correlation.corrId = corrId;
	    correlation.corrType = corrType;
	    // name is read and removed only after validation passes. On a null return the name extra
	    // is left in place, while corrType, and corrID if read, are already removed.
	    String name = readName(intent,true);
	    if (name == null) name = "";
	    correlation.name = name;
	    correlation.isAuthor = false;
	    correlation.isViewed = false;
	    correlation.lastMessage = "";
	    return correlation;
    }

	/**
	 * @param removeExtra Снять извлеченный бит данных?
	 */
	public static long readCorrId(Intent intent, boolean removeExtra) {
        // The extra is removed even when it fails to parse. A missing value makes parseLong throw,
        // so 0 is returned. Because 0 means failure, an id of "0" is rejected.
        String str = intent.getStringExtra("corrID");
        if(str != null) {
            if (removeExtra) {
                intent.removeExtra("corrID");
            }
        }

        try {
            return Long.parseLong(str,10);
        } catch(Throwable ex) {
			return 0;
        }
	}

	/**
	 * @param removeExtra Снять извлеченный бит данных?
	 */
    public static String readCorrType(Intent intent, boolean removeExtra) {
	    String corrType = intent.getStringExtra("corrType");
	    if(corrType != null) {
		    if (removeExtra) {
			    intent.removeExtra("corrType");
		    }
	    }
	    return corrType;
    }

	/**
	 * @param removeExtra Снять извлеченный бит данных?
	 */
    public static String readName(Intent intent, boolean removeExtra) {
	    String name = intent.getStringExtra("name");
	    if(name != null) {
		    if (removeExtra) {
			    intent.removeExtra("name");
		    }
	    }
	    return name;
    }

	/**
	 * @param defaultValue Значение, если type отсутствует или не разобран.
	 */
    public static int readType(Intent intent, int defaultValue) {
        // Unlike the other readers, this never removes the type extra.
        String str = intent.getStringExtra("type");
	    return parseType(str, defaultValue);
    }

	/**
	 * Разбирает число; при ошибке возвращает defaultValue.
	 */
    public static int parseType(String str, int defaultValue) {
	    if(str == null) return defaultValue;
	    try {
		    return Integer.parseInt(str,10);
	    } catch(Throwable ex) {
		    return defaultValue;
	    }
    }

	/**
	 * Очищает extras намерения.
	 */
    public static void clearExtras(Intent intent) {
	    // A null intent is ignored; getExtras gives a copy, so the intent's own extras are replaced.
	    if(intent == null) return;
	    Bundle args = intent.getExtras();
	    if(args != null) {
		    intent.replaceExtras((Bundle) null);
	    }
    }

}

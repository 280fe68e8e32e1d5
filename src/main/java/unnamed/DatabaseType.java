package unnamed;

import android.content.Context;

import ru.pritelin.R;

/**
 * Fingerprint provider type, stored as int "fp_type" (AuthProviderFactory picks the provider).
 */
public enum DatabaseType {
    /**
     * The int values are what is stored; keep them when renaming or reordering.
     */
    RxFingerPrint(0, R.string.fp_type_rx),
    BioMetricPrompt(1, R.string.fp_type_biometric);

    private final int value;
    private final int nameRes;

    DatabaseType(int value, int nameRes) {
        this.value = value;
        this.nameRes = nameRes;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type stored as value, or defaultType for an unknown value.
     */
    public static DatabaseType fromValue(int value, DatabaseType defaultType) {
        for (DatabaseType t : values()) {
            if (t.value == value) return t;
        }
        // Unknown stored values fall back to defaultType rather than failing.
        return defaultType;
    }

    public static String getDisplayName(Context context, DatabaseType type) {
        return context.getString(type.nameRes);
    }
}

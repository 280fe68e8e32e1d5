package unnamed;

/**
 * Where a change of the fingerprint login ("pf") comes from (AccountLoader).
 */
public final class PushConstants {
    /** the "pf" checkbox of the settings screen */
    public static final int PUSH_SETTING = 1;
}

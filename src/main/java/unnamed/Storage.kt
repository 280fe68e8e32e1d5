package unnamed

import android.content.Context

/**
 * The encrypted secret of the fingerprint login, kept as "baudata" in the "digichat" prefs.
 * Enabled while the "pf" setting (key_login_saved_flag) is on.
 */
class Storage(context: Context) {
    /**
     * The application context, so a kept Storage holds on to no activity.
     */
    private val context = context.applicationContext

    fun isEnabled(): Boolean = AppPrefs.isStoredFlagSet(context, AppPrefs.getPrefs(context))

    fun read(): String? = AppPrefs.getPrefs(context).getString("baudata", null)

    /** null removes the stored value. */
    fun write(value: String?) {
        val prefs = AppPrefs.getPrefs(context)
        if (value == null) {
            AppPrefs.clearBaudataPrefs(prefs)
        } else {
            // commit writes synchronously, so a read right after this sees the new value.
            prefs.edit().putString("baudata", value).commit()
        }
    }
}

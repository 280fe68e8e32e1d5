package unnamed

import java.security.KeyStore

object KeyStoreHelper {
    /** Removes the key stored under alias from the Android key store. */
    @JvmStatic
    fun delete(alias: String) {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The Android key store must be loaded with null before any entry can be touched.
        keyStore.load(null)
        keyStore.deleteEntry(alias)
    }
}

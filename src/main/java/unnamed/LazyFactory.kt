/*
 * Wraps Kotlin lazy in its default synchronized mode, so the initializer runs once.
 */
package unnamed

internal object LazyFactory {
    fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)
}

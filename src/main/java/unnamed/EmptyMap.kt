/*
 * A single shared, immutable map with no entries: every lookup answers false or null, equality
 * holds with any empty Map, and readResolve returns the same instance after deserialization.
 */
package unnamed

internal object EmptyMap : kotlin.collections.Map<kotlin.Any?, kotlin.Nothing>, java.io.Serializable {
    private const val serialVersionUID: kotlin.Long = 8246714829545688274L

    /**
     * Equal to any empty Map of any type, so hashCode must be 0, the sum over no entries.
     */
    override fun equals(other: kotlin.Any?): kotlin.Boolean = other is kotlin.collections.Map<*, *> && other.isEmpty()
    override fun hashCode(): kotlin.Int = 0
    override fun toString(): kotlin.String = "{}"

    private fun readResolve(): kotlin.Any = EmptyMap

    override val entries: kotlin.collections.Set<kotlin.collections.Map.Entry<kotlin.Any?, kotlin.Nothing>>
        get() = kotlin.collections.emptySet()
    override val keys: kotlin.collections.Set<kotlin.Any?>
        get() = kotlin.collections.emptySet()
    override val size: kotlin.Int
        get() = 0
    override val values: kotlin.collections.Collection<kotlin.Nothing>
        get() = kotlin.collections.emptyList()

    override fun containsKey(key: kotlin.Any?): kotlin.Boolean = false
    override fun containsValue(value: kotlin.Nothing): kotlin.Boolean = false
    override fun get(key: kotlin.Any?): kotlin.Nothing? = null
    override fun isEmpty(): kotlin.Boolean = true
}

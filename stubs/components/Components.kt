// Stand-in for Firebase's component runtime: a registry of components under (qualified) keys.
package components

interface ComponentCreator {
    fun createComponent(container: DependencyContainer): Any?
}

data class QualifiedKey(val type: Class<*>, val qualifier: Class<*>? = null) {
    companion object {
        fun of(type: Class<*>) = QualifiedKey(type)
    }
}

class DependencyContainer {
    private val entries = ArrayList<Pair<QualifiedKey, Any>>()

    /**
     * Keeps duplicate keys, and lookups take the first; Firebase's runtime rejects a duplicate
     * non-set provider instead.
     */
    fun add(key: QualifiedKey, value: Any) = apply { entries.add(key to value) }
    fun getQualified(key: QualifiedKey): Any? = entries.firstOrNull { it.first == key }?.second
    fun get(type: Class<*>): Any? = getQualified(QualifiedKey.of(type))
    fun setOf(key: QualifiedKey): Set<Any> = entries.filter { it.first == key }.map { it.second }.toSet()
    fun getProvider(type: Class<*>): () -> Any? = { get(type) }
}

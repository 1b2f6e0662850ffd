// Stand-in for a Flutter channel call: a method, its arguments and the reply back to the Dart side.
package channel

class ChannelCall(val method: String?, val arguments: Map<String, Any?> = emptyMap(), val reply: (Any?) -> Unit = {}) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

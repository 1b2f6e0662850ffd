package maps

typealias SnapshotCallback = (Result<ByteArray>) -> Unit

// The project's Flutter error: a code, a message and optional details.
class MapsError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

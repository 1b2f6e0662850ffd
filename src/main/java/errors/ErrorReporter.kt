package errors

import maps.MapsError

// The emoji font load's callback; its companion converts errors for the Flutter side.
class ErrorReporter {
    @Volatile var loaded = false
    @Volatile var failure: Throwable? = null

    fun onLoaded() {
        loaded = true
    }

    fun onFailed(t: Throwable?) {
        failure = t
    }

    companion object {
        fun fromException(e: Exception?) = MapsError("unknown", e?.message ?: e?.toString(), null)

        fun noCurrentUser() = MapsError("no-current-user", "No user currently signed in.", null)
    }
}

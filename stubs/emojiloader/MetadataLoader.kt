// Stand-ins for androidx emoji2's metadata loaders; the font provider is a device part, so the load reports at once.
package emojiloader

import errors.ErrorReporter
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface MetadataLoader {
    fun load(callback: LoadCallback)
}

class FontMetadataLoader(val authority: String) : MetadataLoader {
    val lock = Any()
    var executor: Executor? = null

    override fun load(callback: LoadCallback) {
        synchronized(lock) { executor!! }.execute { callback.onLoaded() }
    }
}

// Reports to the caller's callback, then shuts the load's executor down.
class LoadCallback(val callback: ErrorReporter, val executor: ThreadPoolExecutor) {
    fun onLoaded() {
        try {
            callback.onLoaded()
        } finally {
            executor.shutdown()
        }
    }
}

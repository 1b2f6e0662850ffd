// Stand-in for Firebase's heartbeat tracker and its listeners.
package heartbeat

import android.content.Context
import java.util.concurrent.Executor

interface HeartBeatListener

class HeartBeatTracker(
    val context: Context,
    val persistenceKey: String,
    val listeners: Set<Any>,
    val userAgentProvider: () -> Any?,
    val executor: Executor
)

// Stand-in for androidx emoji2's background loader: starts the font metadata load on its own thread.
package emoji

import android.content.Context
import app.update.BackgroundTask
import errors.ErrorReporter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class EmojiLoader(val context: Context) {
    fun load(callback: ErrorReporter) {
        val executor = ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, LinkedBlockingQueue())
        executor.execute(BackgroundTask(this, callback, executor, 1))
    }
}

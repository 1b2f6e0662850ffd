/*
 * Reports an error to a snapshot callback as a failed Result.
 */
package results

import maps.SnapshotCallback

object CallbackResults {
    fun failure(callback: SnapshotCallback, error: Throwable) = callback(Result.failure(error))
}

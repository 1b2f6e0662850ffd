/*
 * Two steps that finish work for the Dart side. DispatchRunnable streams the activity's update
 * file into a new package-installer session, commits it with a broadcast for the install status,
 * and answers null; any exception becomes UPDATE_FAILED through FailureRunnable.
 * CompletionForwarder passes a finished task's result to a Pigeon reply, or its failure as an
 * unknown MapsError.
 */
package components

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import app.update.PigeonReply
import callbacks.MethodResult
import com.dorredor.tracking.driver_app.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import errors.ErrorReporter
import workers.FailureRunnable

// Hands the re-checked update file to the package installer, on the UI thread.
class DispatchRunnable(val mode: Int, val activity: MainActivity, val result: MethodResult) : Runnable {
    override fun run() {
        try {
            val file = activity.updateFile
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setSize(file.length())
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val status = Intent(activity.packageName + ".INSTALL_STATUS").setPackage(activity.packageName)
                // The installer adds the status extras to this intent, so it must be mutable; the
                // session id as request code keeps each session's PendingIntent apart.
                session.commit(
                    PendingIntent.getBroadcast(activity, sessionId, status, PendingIntent.FLAG_MUTABLE).intentSender
                )
            }
            // Success here only means the commit was requested; the install result comes later as
            // the broadcast.
            result.success(null)
        } catch (e: Exception) {
            FailureRunnable(result, e, 1).run()
        }
    }
}

// Forwards a finished task to the reply: its result, or its converted error.
class CompletionForwarder(val reply: PigeonReply, val mode: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) reply.success(task.result) else reply.error(ErrorReporter.fromException(task.exception))
    }
}

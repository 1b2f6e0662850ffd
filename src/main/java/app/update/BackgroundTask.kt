/*
 * Runs one of three unrelated jobs on a background thread, chosen by mode, with the three
 * constructor arguments cast to the types that job needs. The jobs fetch an auth ID token for the
 * current user, load emoji font metadata, or recheck a downloaded update APK against the checksum
 * stored when it was verified. Each job catches failures from its work and reports them through
 * its own callback.
 */
package app.update

import authapi.TokenResult
import authinternal.AuthUserImpl
import authplugin.AuthPlugin
import callbacks.MethodResult
import com.dorredor.tracking.driver_app.MainActivity
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import components.DispatchRunnable
import emoji.EmojiLoader
import emojiloader.FontMetadataLoader
import emojiloader.LoadCallback
import emojiloader.MetadataLoader
import errors.ErrorReporter
import firebase.AppInstance
import fonts.EmojiConfigFactory
import pigeon.Converters
import workers.FailureRunnable

import java.util.concurrent.ThreadPoolExecutor

/**
 * The arguments are held untyped, so their meaning depends entirely on mode; a mismatched
 * combination fails with ClassCastException inside run.
 */
class BackgroundTask(obj: Any, arg1: Any, arg2: Any, mode: Int) :
    Runnable {
  // Selects which of the shared background jobs this instance runs.
  val mode: Int = mode
  val primary: Any = obj
  val secondary: Any = arg1
  val tertiary: Any = arg2

  override fun run() {
    when (mode) {
        0 -> {
            val app = primary as PigeonAuthApp
            val result = secondary as PigeonResult
            val forceRefresh = tertiary as Boolean

            // A missing current user is reported as an error without calling the auth API.
            val user = AuthPlugin.currentUser(app)
            if (user == null) {
              result.error(ErrorReporter.noCurrentUser())
            } else {
              try {
                // Tasks.await blocks this thread until the token task finishes, which is why this
                // job runs off the main thread. Any failure, including interruption, is converted
                // by ErrorReporter.
                result.success(
                    Converters.fromTokenResult(
                        Tasks.await(
                            FirebaseAuth.getInstance(AppInstance.forName((user as AuthUserImpl).appName))
                                .i(
                                    user,
                                    forceRefresh,
                                    ),
                        ) as TokenResult),
                )
              } catch (exception: Exception) {
                result.error(ErrorReporter.fromException(exception))
              }
            }
            return
        }
        1 -> {
            val loader = primary as EmojiLoader
            val callback = secondary as ErrorReporter
            val executor = tertiary as ThreadPoolExecutor
            try {
              val config = EmojiConfigFactory.create(loader.context)
              if (config != null) {
                val metadataLoader = config.metadataLoader as FontMetadataLoader
                // The executor is assigned while holding the loader's lock, so other code that
                // uses that lock sees it before loading starts.
                synchronized(metadataLoader.lock) {
                  metadataLoader.executor = executor
                }
                (config.metadataLoader as MetadataLoader).load(LoadCallback(callback, executor))
              } else throw RuntimeException("EmojiCompat font provider not available on this device.")
            } catch (t: Throwable) {
              // On any failure, including a missing font provider, the callback is told and the
              // executor is shut down.
              callback.onFailed(t)
              executor.shutdown()
            }
            return
        }
        else -> {
            // Re-checks the downloaded APK before it is handed to the installer.
            val activity = primary as MainActivity
            val expectedChecksum = secondary as String
            val result = tertiary as MethodResult

            try {
                    // The checksum is recomputed from the file on disk at install time, so a file
                    // replaced or changed after verifyApk is rejected.
                    val checksum = MainActivity.computeFileChecksum(activity.updateFile)
                    if (checksum != expectedChecksum) {
                        throw IllegalStateException("APK changed after verification")
                    }
                    // Success and failure are both posted to the UI thread; success hands the
                    // activity and result to DispatchRunnable role 14.
                    activity.runOnUiThread(DispatchRunnable(14, activity, result))
                } catch (e: Exception) {
                    activity.runOnUiThread(FailureRunnable(result, e, 1))
                }
            return
        }
    }
  }
}

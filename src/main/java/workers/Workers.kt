package workers

import callbacks.MethodResult
import com.dorredor.tracking.driver_app.MainActivity

// Validates the downloaded APK off the UI thread; both outcomes are answered on the UI thread.
class VerifyApkRunnable(
    val activity: MainActivity,
    val sha256: String,
    val versionCode: Long,
    val versionName: String,
    val result: MethodResult
) : Runnable {
    override fun run() {
        try {
            activity.validateUpdate(sha256, versionCode, versionName)
            activity.runOnUiThread { result.success(null) }
        } catch (e: Exception) {
            activity.runOnUiThread(FailureRunnable(result, e, 1))
        }
    }
}

class FailureRunnable(val result: MethodResult, val e: Exception, val mode: Int) : Runnable {
    override fun run() = result.error(null, "UPDATE_FAILED", e.message)
}

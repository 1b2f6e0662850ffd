// The README's start: launches MainActivity under Robolectric (the host) and plays the Dart side
// of the update channel: each method named in -Dcalls is sent to the registered handler, its answer printed.
package com.dorredor.tracking.driver_app

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import callbacks.MethodResult
import channel.ChannelCall
import java.security.MessageDigest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateChannelStart {
    @Test
    fun start() {
        val activity = launch()
        for (word in System.getProperty("calls", "").split(' ').filter { it.isNotEmpty() }) {
            // method:key=value:... ; verifyApk takes the published release unless told otherwise.
            val method = word.substringBefore(':')
            val args = word.split(':').drop(1).associate {
                val (key, value) = it.split('=', limit = 2)
                key to if (key == "versionCode") value.toLong() else value
            }
            println("$method -> ${call(activity, method, if (method == "verifyApk") RELEASE + args else args)}")
            // The Dart side downloads the release to the path; the user grants installs on the settings screen.
            if (method == "downloadPath") activity.updateFile.writeBytes(UPDATE)
            if (shadowOf(activity).nextStartedActivity?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            }
        }
    }

    companion object {
        // The published update: its bytes, and what the update server says of it.
        val UPDATE = "driver update 1.0.1".toByteArray()
        val RELEASE = mapOf(
            "sha256" to MessageDigest.getInstance("SHA-256").digest(UPDATE).joinToString("") { "%02x".format(it) },
            "versionCode" to 2L,
            "versionName" to "1.0.1"
        )
        val KEY = Signature("0a0b0c0d")

        // A device with an ANDROID_ID, no install grant yet, the app installed signed with KEY, and the
        // host's parse of the release.
        fun launch(): MainActivity {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
            Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
            shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signedBy(KEY)
            publish(activity)
            return activity
        }

        fun signedBy(key: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(key)) }

        fun publish(
            activity: MainActivity,
            packageName: String = activity.packageName,
            versionCode: Long = 2,
            key: Signature = KEY
        ) = shadowOf(activity.packageManager).setPackageArchiveInfo(activity.updateFile.path, PackageInfo().also {
            it.packageName = packageName
            it.longVersionCode = versionCode
            it.versionName = "1.0.1"
            it.signingInfo = signedBy(key)
        })

        // Sends one call through the update channel and waits for its answer on the UI thread.
        fun call(activity: MainActivity, method: String, args: Map<String, Any?> = emptyMap()): String {
            var answer: String? = null
            val result = object : MethodResult {
                override fun success(result: Any?) { answer = "success $result" }
                override fun error(details: Any?, code: String, message: String?) { answer = "error $code $message" }
                override fun notImplemented() { answer = "notImplemented" }
            }
            activity.channels.getValue(MainActivity.UPDATE_CHANNEL).onMethodCall(ChannelCall(method, args), result)
            val end = System.currentTimeMillis() + 10_000
            while (answer == null && System.currentTimeMillis() < end) {
                Thread.sleep(5)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return answer ?: "no answer"
        }
    }
}

/*
 * Drives the update method channel end to end under Robolectric: each test launches MainActivity
 * and sends calls through call, which idles the main looper until an answer arrives. Steps must
 * come in order: downloadPath, the release bytes, the install grant, verifyApk, then installApk.
 * Errors read "error UPDATE_FAILED message", so checks compare the message text.
 */
package com.dorredor.tracking.driver_app

import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import com.dorredor.tracking.driver_app.UpdateChannelStart.Companion.RELEASE
import com.dorredor.tracking.driver_app.UpdateChannelStart.Companion.UPDATE
import com.dorredor.tracking.driver_app.UpdateChannelStart.Companion.call
import com.dorredor.tracking.driver_app.UpdateChannelStart.Companion.launch
import com.dorredor.tracking.driver_app.UpdateChannelStart.Companion.publish
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateChannelTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own activity.
     */
    private val activity = launch()

    /**
     * downloadPath makes the folder and clears the checksum; the bytes are then written where the
     * Dart side would save them.
     */
    private fun download() {
        call(activity, "downloadPath")
        activity.updateFile.writeBytes(UPDATE)
    }

    private fun grant() = shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)

    @Test
    fun versionCodeAndUnknownMethod() {
        // The launched app is at version 1, one below the release's 2.
        assertEquals("success 1", call(activity, "versionCode"))
        assertEquals("notImplemented", call(activity, "update"))
    }

    @Test
    fun canInstallFollowsTheGrant() {
        assertEquals("success false", call(activity, "canInstall"))
        grant()
        assertEquals("success true", call(activity, "canInstall"))
    }

    @Test
    fun downloadPathMakesTheFolderAndClearsTheChecksum() {
        activity.checksum = RELEASE["sha256"] as String
        assertEquals("success ${activity.updateFile.path}", call(activity, "downloadPath"))
        assertTrue(activity.updateFile.parentFile!!.isDirectory)
        assertNull(activity.checksum)
    }

    @Test
    fun verifiedUpdateIsInstalled() {
        grant()
        download()
        assertEquals("success null", call(activity, "verifyApk", RELEASE))
        assertEquals("success null", call(activity, "installApk"))
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun verifyApkRejectsWhatDoesNotMatch() {
        download()
        fun verify(vararg args: Pair<String, Any>) = call(activity, "verifyApk", RELEASE + args).removePrefix("error UPDATE_FAILED ")
        // Uppercase hex is refused as malformed before any comparison, while well-formed zeros
        // fail the comparison itself.
        assertEquals("Invalid checksum", verify("sha256" to (RELEASE["sha256"] as String).uppercase()))
        assertEquals("Download checksum did not match", verify("sha256" to "0".repeat(64)))
        assertEquals("APK version does not match the update", verify("versionCode" to 3))
        assertEquals("APK version name does not match", verify("versionName" to "1.0.2"))
        for (key in listOf("sha256", "versionCode", "versionName")) {
            assertTrue(call(activity, "verifyApk", RELEASE - key).startsWith("error UPDATE_FAILED Missing"))
        }
        // publish changes what the host reads from the archive; a mismatched package, version or
        // signing key each fails. Version 1 fails even when request and archive agree, the
        // installed app being at 1 too.
        publish(activity, packageName = "com.example.other")
        assertEquals("APK belongs to another app", verify())
        publish(activity, versionCode = 1)
        assertEquals("APK version does not match the update", verify("versionCode" to 1))
        publish(activity, key = Signature("ffee"))
        assertEquals("APK was signed with a different key", verify())
        // No failed verification leaves a checksum behind.
        assertNull(activity.checksum)
    }

    @Test
    fun installApkNeedsTheGrantAndAnUnchangedVerifiedFile() {
        download()
        // installApk checks the grant, then that verification happened, then that the file is
        // unchanged; bytes appended after verifying trip the last check, and no session is made.
        assertEquals("error UPDATE_FAILED Installation permission is required", call(activity, "installApk"))
        grant()
        assertEquals("error UPDATE_FAILED APK has not been verified", call(activity, "installApk"))
        call(activity, "verifyApk", RELEASE)
        activity.updateFile.appendBytes(UPDATE)
        assertEquals("error UPDATE_FAILED APK changed after verification", call(activity, "installApk"))
        assertTrue(activity.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun openInstallSettingsOpensThisAppsSourceSetting() {
        assertEquals("success null", call(activity, "openInstallSettings"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals(Uri.parse("package:com.dorredor.tracking.driver_app"), intent.data)
    }

    @Test
    fun deviceInfoHashesTheAndroidId() {
        val info = call(activity, "deviceInfo")
        assertTrue(info, info.contains("app_version=1.0.0+1"))
        // The installation_id is 64 hex digits; the closing brace makes it the map's last entry.
        assertTrue(info, Regex("installation_id=[0-9a-f]{64}}").containsMatchIn(info))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "")
        // An empty ANDROID_ID gives a null installation_id.
        assertTrue(call(activity, "deviceInfo").endsWith("installation_id=null}"))
    }
}

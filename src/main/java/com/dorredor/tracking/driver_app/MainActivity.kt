/*
 * The main activity registers an APK install plugin under the update channel each time it is
 * created, and it holds helpers that check a downloaded update. validateUpdate hashes the cached
 * APK and compares the result with the given checksum. It then reads the archive's package info
 * and checks the package name, the version code, the version name and the signer set against the
 * installed app. The checksum is stored only after every check passes. deviceHash builds an
 * identifier by hashing a fixed prefix with the package name and ANDROID_ID.
 */
package com.dorredor.tracking.driver_app

import activity.BaseActivity
import app.update.ApkInstallPlugin
import android.annotation.SuppressLint
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.regex.Pattern

class MainActivity : BaseActivity() {
    companion object {
        const val DEFAULT_VALUE = 0
        const val UPDATE_CHANNEL = "app/update"

        // Lower-case hex SHA-256 of the file's contents.
        fun computeFileChecksum(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Reads in 64 KiB chunks, so a large APK is never held in memory all at once.
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff". The
            // 32 digest bytes become 64 characters.
            return digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }

        @Suppress("DEPRECATION")
        fun getVersionCode(
            packageInfo: PackageInfo
        ): Long {
            // longVersionCode exists only from API 28 onward; older devices fall back to the int
            // versionCode.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Storing under the same key replaces any plugin that an earlier creation put there.
        channels[UPDATE_CHANNEL] = ApkInstallPlugin(this, DEFAULT_VALUE)
    }

    /**
     * Volatile, so that a value written by validateUpdate is seen by other threads. It stays null
     * until a validation succeeds.
     */
    @Volatile
    var checksum: String? = null

    @Suppress("unused")
    val updateFile: File get() = File(cacheDir, "updates/driver-update.apk")

    @Suppress("unused")
    val deviceHash: String?
        @SuppressLint("HardwareIds") get() {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            // A missing or blank ID gives null, so no hash is built from the fixed text alone.
            if (androidId.isNullOrBlank()) return null
            val payload = "example-driver-v1:$packageName:$androidId"
            val hashBytes =
                MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(StandardCharsets.UTF_8))
            return hashBytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }

    // Checks the downloaded APK against the expected checksum, version and signing key before accepting it.
    @Suppress("unused", "DEPRECATION")
    fun validateUpdate(checksum: String, expectedVersionCode: Long, expectedVersionName: String) {
        // Accepts exactly 64 lowercase hex characters, which matches the format
        // computeFileChecksum produces. Uppercase input fails at this check.
        require(Pattern.compile("^[a-f0-9]{64}$").matcher(checksum).matches()) { "Invalid checksum" }
        val file = updateFile
        require(computeFileChecksum(file) == checksum) { "Download checksum did not match" }

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        val update = checkNotNull(packageManager.getPackageArchiveInfo(file.path, flags)) { "Invalid APK" }
        val current = packageManager.getPackageInfo(packageName, flags)
        require(update.packageName == packageName) { "APK belongs to another app" }
        require(getVersionCode(update) == expectedVersionCode) { "APK version does not match the update" }
        // Must be strictly greater than the installed code. With 41 installed, 42 passes, while 41
        // or 40 fails.
        require(expectedVersionCode > getVersionCode(current)) { "APK version does not match the update" }
        require(update.versionName == expectedVersionName) { "APK version name does not match" }

        val updateSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            update.signingInfo?.apkContentsSigners
        } else {
            update.signatures
        }
        val currentSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current.signingInfo?.apkContentsSigners
        } else {
            current.signatures
        }
        // Both lists must be non-empty, so two empty signer sets can never compare as equal.
        require(!updateSigners.isNullOrEmpty() && !currentSigners.isNullOrEmpty()) { "Missing APK signature" }
        // Comparing as sets ignores the order and any duplicate certificates.
        require(updateSigners.toSet() == currentSigners.toSet()) { "APK was signed with a different key" }
        // Reached only when no require or checkNotNull has thrown.
        this.checksum = checksum
    }
}

/*
 * Routes many unrelated callbacks through one object: map snapshots encoded as PNG bytes, view
 * type matching, heartbeat component creation, multi-factor sign-in, task completion replies,
 * location results and an update channel for a downloaded APK. Each interface method casts target
 * to the type its role needs, and onComplete and onSuccess also branch on mode to pick a reply
 * format. The update channel depends on call order: downloadPath clears activity.checksum, and
 * installApk refuses to run while that checksum is null, so a fresh download cancels any earlier
 * verification.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View

import authapi.AuthCallback
import authapi.FactorAssertion
import authapi.PhoneCredential
import authapi.PhoneFactorAssertion
import authapi.TotpFactorAssertion
import authinternal.FactorResolver
import authinternal.FactorSession
import authinternal.ResolverContinuation
import authinternal.TotpSecretData
import callbacks.LocationCallback
import callbacks.LocationErrorCodes
import callbacks.MethodResult
import channel.ChannelCall
import checks.AvailabilityCheck
import com.dorredor.tracking.driver_app.MainActivity
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import components.CompletionForwarder
import components.ComponentCreator
import components.DependencyContainer
import components.QualifiedKey
import errors.ErrorReporter
import firebase.AppInstance
import handlers.MessageHandler
import handlers.MethodHandler
import heartbeat.HeartBeatListener
import heartbeat.HeartBeatTracker
import maps.MapsError
import maps.SnapshotCallback
import pending.RequestHandler
import platform.UserAgentSource
import results.CallbackResults
import status.StatusResult
import views.ViewPredicate
import workers.VerifyApkRunnable

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.Executor

/**
 * One class serves many callback roles. mode picks the role and target holds the one
 * object that role needs, cast on use. A role paired with the wrong target type fails with
 * ClassCastException.
 */
class ApkInstallPlugin(obj: Any, mode: Int) : OnCompleteListener<Any?>, MethodHandler, ViewPredicate,
  ComponentCreator, MessageHandler, OnSuccessListener<Any?>, OnFailureListener {

    /**
     * Role selector read only by onComplete and onSuccess; every other handler ignores it and
     * relies on the type of target alone.
     */
    val mode: Int = mode
    /**
     * The single collaborator for the chosen role, such as a reply, callback, class array, key,
     * request handler or activity, depending on which method is invoked.
     */
    val target: Any = obj

    /**
     * Encodes a map snapshot and hands the bytes to the callback; a null bitmap produces a failure
     * result instead, and nothing is compressed.
     */
    fun onSnapshot(bitmap: Bitmap?) {
        val callback = target as SnapshotCallback
        if (bitmap == null) {
          CallbackResults.failure(callback, MapsError("Snapshot failure", "Unable to take snapshot", null))
          return
        }

        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()

        // The bitmap is recycled only after its bytes have been copied out, so its pixel memory is
        // released before the callback runs.
        bitmap.recycle()
        callback.invoke(Result.success(byteArray))
    }

    /**
     * Checks the classes in array order and returns true at the first one that accepts the view;
     * an empty array returns false.
     */
    override fun isInstanceOfAny(view: View): Boolean {
        val classArr = target as Array<Class<*>>
        for (cls in classArr) {
          if (cls.isInstance(view)) {
            return true
          }
        }
        return false
    }

    /**
     * Target is the qualified key under which the tracker's Executor is resolved; the context, the
     * app's persistence key, the set of heartbeat listeners and a provider for the user agent
     * source come from unqualified lookups.
     */
    override fun createComponent(container: DependencyContainer): Any? {
        val key = target as QualifiedKey
        return HeartBeatTracker(
            container.get(Context::class.java) as Context,
            (container.get(AppInstance::class.java) as AppInstance).persistenceKey(),
            container.setOf(QualifiedKey.of(HeartBeatListener::class.java)),
            container.getProvider(UserAgentSource::class.java),
            container.getQualified(key) as Executor
        )
    }

    /**
     * Finishes a sign-in that is waiting on a second factor. By position, args holds a resolver
     * id, an optional phone assertion message and an assertion id. The resolver comes from the
     * shared MultiFactorHandler map, and the assertion is either built from the phone verification
     * id and code or fetched by id from the stored assertions.
     */
    override fun signInWithMultiFactor(obj: Any?, reply: ChannelCall) {
        val replies = ArrayList<Any?>()
        val args = obj as ArrayList<*>
        val resolverId = args[0] as String?
        val phoneAssertion = args[1] as PhoneAssertionMessage?
        val assertionId = args[2] as String?

        val result = PigeonResult(replies, reply, 29)
        val resolver = MultiFactorHandler.resolvers[resolverId] as FactorResolver?

        if (resolver == null) {
            result.error(ErrorReporter.fromException(Exception("Resolver not found")))
            return
        }

        val assertion: FactorAssertion?
        if (phoneAssertion != null) {
            val credential = PhoneCredential.create(phoneAssertion.verificationId, phoneAssertion.verificationCode)
            assertion = PhoneFactorAssertion(credential)
        } else {
            assertion = MultiFactorHandler.assertions[assertionId] as FactorAssertion?
        }

        // The auth instance is chosen by the resolver's app name, so a resolver created for a
        // non-default app completes sign-in against that same app.
        val firebaseAuth = FirebaseAuth.getInstance(AppInstance.forName(resolver.appName))
        val session = resolver.session
        val user = resolver.user
        // These checks throw instead of replying, so a null assertion or session surfaces as an
        // exception rather than through result.error.
        Preconditions.checkNotNull(assertion)
        Preconditions.checkNotNull(session)

        // Phone and TOTP assertions both require a non-empty session token, and the TOTP branch
        // passes one extra argument. Any other assertion type throws IllegalArgumentException.
        val prepareTask =
            if (assertion is PhoneFactorAssertion) {
                val token = session.token
                Preconditions.checkNotEmpty(token)
                firebaseAuth.e.zza(
                    firebaseAuth.a,
                    user,
                    assertion,
                    token,
                    AuthCallback(firebaseAuth)
                )
            } else if (assertion is TotpFactorAssertion) {
                val token = session.token
                Preconditions.checkNotEmpty(token)
                firebaseAuth.e.zza(
                    firebaseAuth.a,
                    user,
                    assertion,
                    token,
                    firebaseAuth.k,
                    AuthCallback(firebaseAuth)
                )
            } else {
                    throw IllegalArgumentException("multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion.")
            }

        // The prepared task is continued through the resolver using continuation role 2, and the
        // final outcome is forwarded to result with the same tag 29.
        prepareTask.continueWithTask(ResolverContinuation(resolver, 2))
            .addOnCompleteListener(CompletionForwarder(result, 29))
    }

    /**
     * Reports a finished task according to mode. Mode 0 stores a new multi-factor session under a
     * random UUID and replies with that id. Modes 1 to 3 reply with bare completion. Mode 4 stores
     * a TOTP secret and replies with its fields. Modes 6 and 7 pass the raw exception or result
     * through. Every other mode, including 5, answers a location availability check.
     */
    override fun onComplete(task: Task<Any?>) {
        when (mode) {
            0 -> {
                val reply = target as PigeonReply
                if (task.isSuccessful) {
                    val session = task.result as FactorSession
                    // Only this UUID crosses the channel; the session object stays in the shared
                    // map under that key.
                    val uuid = UUID.randomUUID().toString()
                    MultiFactorHandler.sessions[uuid] = session

                    val message = SessionMessage()
                    message.id = uuid
                    reply.success(message)
                } else {
                    reply.error(ErrorReporter.fromException(task.exception))
                }
                return
            }
            1 -> {
                val reply = target as PigeonReply
                if (task.isSuccessful) reply.complete() else reply.error(ErrorReporter.fromException(task.exception))
                return
            }
            2 -> {
                val reply = target as PigeonReply
                if (task.isSuccessful) reply.complete() else reply.error(ErrorReporter.fromException(task.exception))
                return
            }
            3 -> {
                val reply = target as PigeonReply
                if (task.isSuccessful) reply.complete() else reply.error(ErrorReporter.fromException(task.exception))
                return
            }
            4 -> {
                val reply = target as PigeonReply
                if (task.isSuccessful) {
                    val secret = task.result as TotpSecretData
                    // The secret is kept in the shared TotpHandler map, keyed by its secretKey,
                    // which is also the value sent back to identify it.
                    TotpHandler.secrets.put(secret.secretKey, secret)

                    val message = TotpSecretMessage().apply {
                        this.codeIntervalSeconds = secret.codeIntervalSeconds.toLong()
                        this.codeLength = secret.codeLength.toLong()
                        this.enrollmentCompletionDeadline = secret.enrollmentCompletionDeadline
                        this.hashingAlgorithm = secret.hashingAlgorithm
                        // A null secret key throws IllegalStateException after the secret has been
                        // stored and before reply.success, so no reply is sent.
                        this.secretKey = secret.secretKey ?: throw IllegalStateException("Nonnull field \"secretKey\" is null.")
                    }
                    reply.success(message)
                } else {
                    reply.error(ErrorReporter.fromException(task.exception))
                }
                return
            }
            6 -> {
                val reply = target as PigeonReply
                if (task.isSuccessful) {
                    reply.complete()
                } else {
                    // Modes 6 and 7 hand the task exception to reply directly, unlike modes 0 to
                    // 4, which convert it with ErrorReporter.
                    reply.error(task.exception)
                }
            }
            7 -> {
                val reply = target as PigeonReply
                if (task.isSuccessful) {
                    reply.success(task.result)
                } else {
                    reply.error(task.exception)
                }
            }
            else -> {
                // A failed task or a null result reports error code 3. Otherwise the answer is
                // true when either flag is enabled, and false when flags is null or both flags are
                // off.
                val check = target as AvailabilityCheck
                if (!task.isSuccessful) {
                    check.result.error(null, LocationErrorCodes.code(3), LocationErrorCodes.description(3))
                    return
                }
                val result = task.result as StatusResult?
                if (result != null) {
                    val flags = result.response.flags
                    val primary = flags != null && flags.firstEnabled
                    val secondary = flags != null && flags.secondEnabled
                    check.result.success(primary || secondary)
                } else {
                    check.result.error(null, LocationErrorCodes.code(3), LocationErrorCodes.description(3))
                }
                return
            }
        }
    }

    /**
     * Mode 15 passes the handler its own stored request and ignores obj; every other mode forwards
     * obj as a possibly null Location.
     */
    override fun onSuccess(obj: Any?) {
        when (mode) {
            15 -> {
                val handler = target as RequestHandler
                handler.handle(handler.request)
                return
            }
            else -> {
                (target as LocationCallback).onLocation(obj as Location?)
                return
            }
        }
    }

    /**
     * Every failure to read the last known position is logged and reported to the location
     * callback as error code 2, whatever the exception.
     */
    override fun onFailure(e: Exception) {
        target as LocationCallback
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        target.onError(2)
    }

    /**
     * Serves the update channel. All branches share one try, so a thrown exception, such as a
     * missing argument or an unverified APK, becomes an UPDATE_FAILED error carrying its message.
     * Branches that start a thread reply later from that thread.
     */
    override fun onMethodCall(call: ChannelCall, result: MethodResult) {
        val activity = target as MainActivity
        try {
            when (call.method) {
                "versionCode" -> {
                    val packageInfo =
                        activity.packageManager.getPackageInfo(activity.packageName, 0)
                    result.success(MainActivity.getVersionCode(packageInfo))
                }

                "canInstall" -> {
                    // canRequestPackageInstalls exists only from API 26, so older versions report
                    // true without checking.
                    val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.packageManager.canRequestPackageInstalls()
                    } else {
                        true
                    }
                    result.success(canInstall)
                }

                "downloadPath" -> {
                    // Clearing the checksum means an APK verified before this download must be
                    // verified again before installApk accepts it.
                    activity.checksum = null
                    // A file with no parent makes the non-null assertion throw, and the catch
                    // below turns that into UPDATE_FAILED.
                    activity.updateFile.parentFile!!.mkdirs()
                    result.success(activity.updateFile.path)
                }

                "verifyApk" -> {
                    // All three arguments are required. versionCode may arrive as any Number; for
                    // example, Int 42 is widened to Long 42 before verification starts on its own
                    // thread, which replies through result.
                    val checksum = call.argument<String>("sha256")
                        ?: throw IllegalStateException("Missing checksum")
                    val versionCodeArgument = call.argument<Number>("versionCode")
                        ?: throw IllegalStateException("Missing version")
                    val versionCode = versionCodeArgument.toLong()

                    val versionName = call.argument<String>("versionName")
                        ?: throw IllegalStateException("Missing version name")
                    Thread(VerifyApkRunnable(activity, checksum, versionCode, versionName, result)).start()
                }

                "installApk" -> {
                    // The install permission is checked again here rather than relying on an
                    // earlier canInstall reply. A stored checksum is also required, and the
                    // background task recomputes the file's checksum and proceeds only on a match.
                    val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.packageManager.canRequestPackageInstalls()
                    } else {
                        true
                    }
                    if (!canInstall) {
                        throw IllegalStateException("Installation permission is required")
                    }
                    val checksum = activity.checksum
                        ?: throw IllegalStateException("APK has not been verified")
                    Thread(BackgroundTask(activity, checksum, result, 2)).start()
                }

                "openInstallSettings" -> {
                    // The unknown-sources settings action exists only from API 26; on older
                    // versions nothing opens, but the call still succeeds with null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.packageName),
                            ),
                        )
                    }
                    result.success(null)
                }

                "deviceInfo" -> {
                    val packageInfo =
                        activity.packageManager.getPackageInfo(activity.packageName, 0)
                    val mf = Build.MANUFACTURER
                    val mod = Build.MODEL
                    val deviceInfo = mutableMapOf<String, String?>()

                    // device_name joins manufacturer and model with a space, and app_version is
                    // versionName plus the version code, for example 1.4.0+42.
                    deviceInfo["device_name"] = "$mf $mod"
                    deviceInfo["manufacturer"] = mf
                    deviceInfo["model"] = mod
                    deviceInfo["android_version"] =
                        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
                    deviceInfo["app_version"] =
                        "${packageInfo.versionName}+${MainActivity.getVersionCode(packageInfo)}"
                    deviceInfo["installation_id"] = activity.deviceHash

                    result.success(deviceInfo)
                }

                else -> {
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            result.error(null, "UPDATE_FAILED", e.message)
        }
    }
}

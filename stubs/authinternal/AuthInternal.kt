// Stand-ins for Firebase Auth's internal multi-factor types.
package authinternal

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

class AuthUserImpl(val appName: String, val idToken: String?)

class FactorSession(val token: String?)

class FactorResolver(val appName: String, val session: FactorSession, val user: AuthUserImpl)

// Passes the sign-in task on as it ended.
class ResolverContinuation(val resolver: FactorResolver, val mode: Int) : Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>): Task<Any?> = task
}

class TotpSecretData(
    val secretKey: String,
    val codeIntervalSeconds: Int,
    val codeLength: Int,
    val enrollmentCompletionDeadline: Long,
    val hashingAlgorithm: String
)

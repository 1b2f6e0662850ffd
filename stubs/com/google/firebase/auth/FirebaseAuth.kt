// Stand-in for Firebase Auth, a sign-in service: no server; it keeps the signed-in user a Firebase app.
package com.google.firebase.auth

import authapi.AuthCallback
import authapi.FactorAssertion
import authapi.TokenResult
import authinternal.AuthUserImpl
import com.google.android.gms.tasks.Task
import firebase.AppInstance

class FirebaseAuth private constructor(@JvmField val a: AppInstance) {
    // The backend; tenant id.
    @JvmField val e = AuthBackend()
    @JvmField var k: String? = null
    @Volatile var currentUser: AuthUserImpl? = null

    // The user's ID token; a user without one fails the task.
    fun i(user: AuthUserImpl, forceRefresh: Boolean): Task<Any?> = Task<Any?>().apply {
        val token = user.idToken
        if (token != null) setResult(TokenResult(token)) else setException(IllegalStateException("No ID token"))
    }

    companion object {
        private val instances = HashMap<AppInstance, FirebaseAuth>()

        fun getInstance(app: AppInstance): FirebaseAuth = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth(app) } }
    }
}

// Finishes a multi-factor sign-in at once: the user is signed in and is the task's result.
class AuthBackend {
    fun zza(app: AppInstance, user: AuthUserImpl, assertion: FactorAssertion, token: String?, callback: AuthCallback) =
        signIn(user, callback)

    fun zza(app: AppInstance, user: AuthUserImpl, assertion: FactorAssertion, token: String?, tenantId: String?, callback: AuthCallback) =
        signIn(user, callback)

    private fun signIn(user: AuthUserImpl, callback: AuthCallback) = Task<Any?>().apply {
        callback.auth.currentUser = user
        setResult(user)
    }
}

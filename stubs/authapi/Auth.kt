// Stand-ins for Firebase Auth's public multi-factor types.
package authapi

import com.google.firebase.auth.FirebaseAuth

class AuthCallback(val auth: FirebaseAuth)

open class FactorAssertion

class PhoneCredential(val verificationId: String?, val smsCode: String?) {
    companion object {
        fun create(verificationId: String?, smsCode: String?) = PhoneCredential(verificationId, smsCode)
    }
}

class PhoneFactorAssertion(val credential: PhoneCredential) : FactorAssertion()

class TotpFactorAssertion : FactorAssertion()

class TokenResult(val token: String)

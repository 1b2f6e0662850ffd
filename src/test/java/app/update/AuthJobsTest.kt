/*
 * Tests the multi-factor and ID-token jobs by handing ApkInstallPlugin completed tasks and reading
 * the replies a ChannelCall collects. The mode number picks how a task's value is answered.
 * MultiFactorHandler and TotpHandler are shared objects, so their entries stay across tests.
 */
package app.update

import authapi.FactorAssertion
import authapi.TotpFactorAssertion
import authinternal.AuthUserImpl
import authinternal.FactorResolver
import authinternal.FactorSession
import authinternal.TotpSecretData
import channel.ChannelCall
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import firebase.AppInstance
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val sent = ArrayList<Any?>()
    private val call = ChannelCall(null) { sent += it }
    private val plugin = ApkInstallPlugin(Any(), 0)

    /**
     * A fresh list each time, because PigeonResult.success inserts the value at index 0 of its own
     * list, giving [value].
     */
    private fun reply() = PigeonResult(ArrayList(), call, 29)
    private fun done(value: Any?) = Task<Any?>().apply { setResult(value) }
    private fun failed() = Task<Any?>().apply { setException(IllegalStateException("denied")) }
    /**
     * Also registers a resolver under the app name, holding this user, for signInWithMultiFactor
     * to find.
     */
    private fun user(app: String, token: String?) = AuthUserImpl(app, token).also {
        MultiFactorHandler.resolvers[app] = FactorResolver(app, FactorSession("session"), it)
    }

    @Test
    fun signInWithMultiFactorSignsTheUserIn() {
        val phoneUser = user("phone", "t")
        // Arguments are [app name, phone assertion message, assertion id]: the phone path gives
        // the message, the TOTP path the id of a stored assertion.
        plugin.signInWithMultiFactor(arrayListOf("phone", PhoneAssertionMessage("id", "123456"), null), call)
        val totpUser = user("totp", "t")
        MultiFactorHandler.assertions["otp"] = TotpFactorAssertion()
        plugin.signInWithMultiFactor(arrayListOf("totp", null, "otp"), call)
        assertEquals(listOf(listOf(phoneUser), listOf(totpUser)), sent)
        assertSame(totpUser, FirebaseAuth.getInstance(AppInstance.forName("totp")).currentUser)
    }

    @Test
    fun signInWithMultiFactorRefusesUnknownResolversAndAssertions() {
        plugin.signInWithMultiFactor(arrayListOf("nobody", null, null), call)
        // An unknown resolver is answered, not thrown.
        assertEquals(listOf(listOf("unknown", "Resolver not found", null)), sent)
        user("other", "t")
        MultiFactorHandler.assertions["plain"] = FactorAssertion()
        // A stored assertion of neither the phone nor the TOTP type throws instead.
        assertThrows(IllegalArgumentException::class.java) {
            plugin.signInWithMultiFactor(arrayListOf("other", null, "plain"), call)
        }
    }

    @Test
    fun sessionAndSecretAreKeptUnderTheIdsReplied() {
        val session = FactorSession("s")
        ApkInstallPlugin(reply(), 0).onComplete(done(session))
        val id = (sent[0] as List<*>)[0] as SessionMessage
        assertSame(session, MultiFactorHandler.sessions[id.id])
        val secret = TotpSecretData("KEY", 30, 6, 99L, "SHA1")
        ApkInstallPlugin(reply(), 4).onComplete(done(secret))
        val message = (sent[1] as List<*>)[0] as TotpSecretMessage
        // The Int interval and length arrive widened to Long, and the secret is kept under its
        // key.
        assertEquals(listOf<Any?>(30L, 6L, 99L, "SHA1", "KEY"), message.run {
            listOf(codeIntervalSeconds, codeLength, enrollmentCompletionDeadline, hashingAlgorithm, secretKey)
        })
        assertSame(secret, TotpHandler.secrets["KEY"])
        ApkInstallPlugin(reply(), 0).onComplete(failed())
        ApkInstallPlugin(reply(), 4).onComplete(failed())
        assertEquals(List(2) { listOf("unknown", "denied", null) }, sent.drop(2))
    }

    @Test
    fun voidRepliesCompleteOrConvertTheError() {
        // Modes 1, 2, 3 and 6 drop the value and answer [null]; mode 7 passes it on.
        for (mode in listOf(1, 2, 3, 6)) ApkInstallPlugin(reply(), mode).onComplete(done("ignored"))
        ApkInstallPlugin(reply(), 7).onComplete(done("value"))
        for (mode in listOf(1, 2, 3)) ApkInstallPlugin(reply(), mode).onComplete(failed())
        // Failures differ: modes 1 to 3 send the unknown MapsError, while 6 and 7 send the raw
        // exception, so PigeonResult.error uses its simple class name.
        for (mode in listOf(6, 7)) ApkInstallPlugin(reply(), mode).onComplete(failed())
        assertEquals(
            List(4) { listOf(null) } + listOf(listOf("value")) + List(3) { listOf("unknown", "denied", null) } +
                List(2) { listOf("IllegalStateException", "denied", null) },
            sent
        )
    }

    @Test
    fun idTokenJobRepliesTheTokenOrTheError() {
        val auth = FirebaseAuth.getInstance(AppInstance.forName("token"))
        // Joining the thread makes each reply land in sent before the next step.
        fun fetch() = Thread(BackgroundTask(PigeonAuthApp("token"), reply(), true, 0)).apply { start(); join() }
        fetch()
        auth.currentUser = AuthUserImpl("token", "id-token")
        fetch()
        auth.currentUser = AuthUserImpl("token", null)
        fetch()
        // No user gives no-current-user, a token gives the map, and a null token gives unknown.
        assertEquals("no-current-user", (sent[0] as List<*>)[0])
        assertEquals(listOf(mapOf("token" to "id-token")), sent[1])
        assertEquals("unknown", (sent[2] as List<*>)[0])
    }
}

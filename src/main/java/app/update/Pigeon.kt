package app.update

import authinternal.FactorSession
import authinternal.TotpSecretData
import channel.ChannelCall
import maps.MapsError

// A Pigeon reply: a value, a completion without one, or an error.
interface PigeonReply {
    fun success(value: Any?)
    fun complete()
    fun error(error: Throwable?)
}

// Sends replies, with the value first, or the error as [code, message, details] through the call's reply.
class PigeonResult(val replies: ArrayList<Any?>, val reply: ChannelCall, val mode: Int) : PigeonReply {
    override fun success(value: Any?) {
        replies.add(0, value)
        reply.reply(replies)
    }

    override fun complete() = success(null)

    override fun error(error: Throwable?) = reply.reply(
        if (error is MapsError) listOf(error.code, error.message, error.details)
        else listOf(error?.javaClass?.simpleName, error?.message, null)
    )
}

class PigeonAuthApp(val appName: String)

object MultiFactorHandler {
    val resolvers = HashMap<String, Any>()
    val assertions = HashMap<String, Any>()
    val sessions = HashMap<String, FactorSession>()
}

object TotpHandler {
    val secrets = HashMap<String, TotpSecretData>()
}

class SessionMessage {
    var id: String? = null
}

class TotpSecretMessage {
    var codeIntervalSeconds: Long? = null
    var codeLength: Long? = null
    var enrollmentCompletionDeadline: Long? = null
    var hashingAlgorithm: String? = null
    var secretKey: String? = null
}

class PhoneAssertionMessage(val verificationId: String?, val verificationCode: String?)

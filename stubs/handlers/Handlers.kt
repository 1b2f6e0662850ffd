// Stand-ins for Flutter's method channel handler and the Pigeon message handler of the sign-in API.
package handlers

import callbacks.MethodResult
import channel.ChannelCall

interface MethodHandler {
    fun onMethodCall(call: ChannelCall, result: MethodResult)
}

interface MessageHandler {
    fun signInWithMultiFactor(obj: Any?, reply: ChannelCall)
}

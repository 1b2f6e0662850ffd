/*
 * Turns a token result into the one-entry map {token: value}.
 */
package pigeon

import authapi.TokenResult

object Converters {
    fun fromTokenResult(result: TokenResult): Map<String, Any?> = mapOf("token" to result.token)
}

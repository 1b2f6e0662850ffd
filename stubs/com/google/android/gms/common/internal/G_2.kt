// Stand-in for Play services' argument checks.
package com.google.android.gms.common.internal

object G_2 {
    fun <T> g(value: T?): T = value ?: throw NullPointerException("null reference")

    fun e(value: String?): String {
        require(!value.isNullOrEmpty()) { "Given String is empty or null" }
        return value
    }
}

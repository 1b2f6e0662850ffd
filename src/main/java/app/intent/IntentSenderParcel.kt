/*
 * Wraps an optional IntentSender and Intent, plus a request code and flags, so they can be sent in
 * a Parcel as two parcelables followed by two ints.
 */
package app.intent

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import parcel.ParcelCreator

class IntentSenderParcel(
    val sender: IntentSender?,
    val intent: Intent?,
    val requestCode: Int,
    val flags: Int
) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(
        dest: Parcel, parcelFlags: Int
    ) {

        // The parcelables go first, then the ints, and a reader has to consume them in that same
        // order.
        dest.writeParcelable(sender, parcelFlags)
        dest.writeParcelable(intent, parcelFlags)
        dest.writeInt(requestCode)
        dest.writeInt(flags)
    }

    @Suppress("unused")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderParcel> = ParcelCreator(26)
    }
}

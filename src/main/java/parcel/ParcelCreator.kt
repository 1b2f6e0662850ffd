/*
 * Rebuilds an IntentSenderParcel from a Parcel, reading two parcelables and then two ints, and
 * makes null-filled arrays of it for the Parcelable machinery.
 */
package parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.intent.IntentSenderParcel

// Reads an IntentSenderParcel in the order that writeToParcel writes it.
class ParcelCreator(val mode: Int) : Parcelable.Creator<IntentSenderParcel> {
    /**
     * readParcelable with a class loader is deprecated from API 33, which this suppression
     * silences.
     */
    @Suppress("DEPRECATION")
    override fun createFromParcel(source: Parcel) = IntentSenderParcel(
        source.readParcelable<IntentSender>(IntentSender::class.java.classLoader),
        source.readParcelable<Intent>(Intent::class.java.classLoader),
        source.readInt(),
        source.readInt()
    )

    override fun newArray(size: Int) = arrayOfNulls<IntentSenderParcel>(size)
}

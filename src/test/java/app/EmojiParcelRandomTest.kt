/*
 * Robolectric tests for three helpers: the emoji font load reported through ErrorReporter, the
 * IntentSenderParcel round trip through a real Parcel, and RandomProvider's per-thread Random.
 */
package app

import android.content.Intent
import android.content.IntentSender
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.os.Binder
import android.os.Parcel
import app.intent.IntentSenderParcel
import app.random.RandomProvider
import emoji.EmojiLoader
import errors.ErrorReporter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmojiParcelRandomTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The load reports back asynchronously, so this polls every 5 ms for at most 5 seconds until
     * the reporter holds success or a failure.
     */
    private fun loadEmoji() = ErrorReporter().also {
        EmojiLoader(context).load(it)
        val end = System.currentTimeMillis() + 5000
        while (!it.loaded && it.failure == null && System.currentTimeMillis() < end) Thread.sleep(5)
    }

    @Test
    fun emojiFontLoadsOnlyWithAProvider() {
        assertEquals("EmojiCompat font provider not available on this device.", loadEmoji().failure?.message)
        val provider = ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "fonts.provider" } }
        // With no provider the load fails; registering one for the load-emoji-font action makes it
        // succeed.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), provider)
        val reporter = loadEmoji()
        assertTrue(reporter.loaded)
        assertNull(reporter.failure)
    }

    @Test
    fun intentSenderParcelRoundTrips() {
        // Both a real sender and null go through, so a null sender must survive the round trip.
        for (sender in listOf(IntentSender(Binder()), null)) {
            val parcel = Parcel.obtain()
            IntentSenderParcel(sender, Intent("app.OPEN"), 7, 3).writeToParcel(parcel, 0)
            // Writing leaves the position at the end; reading starts only after rewinding to 0.
            parcel.setDataPosition(0)
            val back = IntentSenderParcel.CREATOR.createFromParcel(parcel)
            assertEquals(listOf(sender, "app.OPEN", 7, 3), listOf(back.sender, back.intent?.action, back.requestCode, back.flags))
            parcel.recycle()
        }
        assertEquals(4, IntentSenderParcel.CREATOR.newArray(4).size)
    }

    @Test
    fun randomProviderDrawsFromEachThreadsOwnRandom() {
        val provider = RandomProvider()
        // Reseeding this thread's Random to 42 twice must repeat the five draws, which shows
        // nextInt uses it.
        provider.randomSource.get().setSeed(42)
        val first = List(5) { provider.nextInt(100) }
        provider.randomSource.get().setSeed(42)
        assertEquals(first, List(5) { provider.nextInt(100) })
        assertTrue(first.all { it in 0 until 100 })
        var other: java.util.Random? = null
        Thread { other = provider.randomImpl() }.apply { start(); join() }
        // The same thread gets the same instance each time, another thread a different one.
        assertSame(provider.randomImpl(), provider.randomImpl())
        assertNotSame(provider.randomImpl(), other)
    }
}

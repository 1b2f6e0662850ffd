/*
 * Tests that ApkInstallPlugin, built around different helpers and mode numbers, acts as a snapshot
 * callback, a view predicate, a heartbeat component factory and location listeners. A recording
 * MethodResult turns each answer into a string in answers, so one assertion can check a whole
 * sequence.
 */
package app.update

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.TextView
import callbacks.LocationCallback
import callbacks.MethodResult
import checks.AvailabilityCheck
import com.google.android.gms.tasks.Task
import components.DependencyContainer
import components.QualifiedKey
import firebase.AppInstance
import heartbeat.HeartBeatListener
import heartbeat.HeartBeatTracker
import maps.MapsError
import pending.RequestHandler
import status.StatusFlags
import status.StatusResponse
import status.StatusResult
import java.util.concurrent.Executor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PluginRolesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val answers = ArrayList<String>()
    private val result = object : MethodResult {
        override fun success(result: Any?) { answers += "success $result" }
        override fun error(details: Any?, code: String, message: String?) { answers += "error $code" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    @Test
    fun snapshotAnswersPngBytesOrTheFailure() {
        val results = ArrayList<Result<ByteArray>>()
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        ApkInstallPlugin({ r: Result<ByteArray> -> results += r }, 0).onSnapshot(bitmap)
        ApkInstallPlugin({ r: Result<ByteArray> -> results += r }, 0).onSnapshot(null)
        // A PNG file begins with one signature byte followed by the letters PNG, so offset 1,
        // length 3 checks the format.
        assertEquals("PNG", String(results[0].getOrThrow(), 1, 3))
        // The bitmap is expected to be recycled once the snapshot is answered.
        assertTrue(bitmap.isRecycled)
        assertEquals("Snapshot failure", (results[1].exceptionOrNull() as MapsError).code)
    }

    @Test
    fun viewPredicateMatchesAnyGivenClass() {
        val button = Button(context)
        // Matches if the view is an instance of any listed class; an empty array matches nothing.
        assertTrue(ApkInstallPlugin(arrayOf<Class<*>>(View::class.java), 0).isInstanceOfAny(button))
        assertFalse(ApkInstallPlugin(arrayOf<Class<*>>(Bitmap::class.java, String::class.java), 0).isInstanceOfAny(button))
        assertFalse(ApkInstallPlugin(arrayOf<Class<*>>(), 0).isInstanceOfAny(TextView(context)))
    }

    @Test
    fun heartbeatComponentTakesTheQualifiedExecutor() {
        val background = Executor { }
        // This key (Executor qualified by Thread) must be chosen over the plain Executor also
        // registered.
        val key = QualifiedKey(Executor::class.java, Thread::class.java)
        val listeners = listOf(object : HeartBeatListener {}, object : HeartBeatListener {})
        val container = DependencyContainer().add(QualifiedKey.of(Context::class.java), context)
            .add(QualifiedKey.of(AppInstance::class.java), AppInstance.forName("heartbeat"))
            .add(QualifiedKey.of(Executor::class.java), Executor { })
            .add(key, background)
        // Both listeners under one key reach the tracker as a set; persistenceKey comes from the
        // app name.
        listeners.forEach { container.add(QualifiedKey.of(HeartBeatListener::class.java), it) }
        val tracker = ApkInstallPlugin(key, 0).createComponent(container) as HeartBeatTracker
        assertSame(background, tracker.executor)
        assertEquals("heartbeat", tracker.persistenceKey)
        assertEquals(listeners.toSet(), tracker.listeners)
    }

    @Test
    fun availabilityCheckAnswersWhetherLocationIsUsable() {
        // Mode 20 makes the plugin a task listener that answers through the AvailabilityCheck.
        fun check(task: Task<Any?>) = ApkInstallPlugin(AvailabilityCheck(result), 20).onComplete(task)
        fun answer(flags: StatusFlags?) = Task<Any?>().apply { setResult(StatusResult(StatusResponse(flags))) }
        // The second StatusFlags value is the answer; null flags give false, while a null result
        // or a failed task gives the code 3 error.
        check(answer(StatusFlags(false, true)))
        check(answer(StatusFlags(false, false)))
        check(answer(null))
        check(Task<Any?>().apply { setResult(null) })
        check(Task<Any?>().apply { setException(IllegalStateException()) })
        assertEquals(
            listOf("success true", "success false", "success false") + List(2) { "error LOCATION_SERVICES_DISABLED" },
            answers
        )
    }

    @Test
    fun locationRolesAnswerThePositionOrTheError() {
        var ran = false
        // Mode 15 runs the held request on success and ignores the value.
        ApkInstallPlugin(RequestHandler { ran = true }, 15).onSuccess("ignored")
        assertTrue(ran)
        val location = Location("gps").apply { latitude = 52.5; longitude = 13.4; time = 1000 }
        // A location becomes a map, null becomes success null, and any failure the code 2 error.
        ApkInstallPlugin(LocationCallback(result), 0).onSuccess(location)
        ApkInstallPlugin(LocationCallback(result), 0).onSuccess(null)
        ApkInstallPlugin(LocationCallback(result), 0).onFailure(Exception())
        // mapOf keeps insertion order, so latitude and longitude appear side by side in the
        // string.
        assertTrue(answers[0], answers[0].contains("latitude=52.5, longitude=13.4"))
        assertEquals(listOf("success null", "error ERROR_WHILE_ACQUIRING_POSITION"), answers.drop(1))
    }
}

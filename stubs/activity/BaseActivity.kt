// Stand-in for the Flutter host activity: keeps the method channels that the app registers.
package activity

import android.app.Activity
import handlers.MethodHandler

open class BaseActivity : Activity() {
    // Channel name -> its handler; the app fills it when it is created.
    val channels = HashMap<String, MethodHandler>()
}

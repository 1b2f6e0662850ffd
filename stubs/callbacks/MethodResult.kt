// Stand-in for Flutter's method channel result, handed in by the Dart side.
package callbacks

interface MethodResult {
    fun success(result: Any?)
    fun error(details: Any?, code: String, message: String?)
    fun notImplemented()
}

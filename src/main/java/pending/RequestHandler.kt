package pending

// Holds a pending request until it is handled.
class RequestHandler(val request: Runnable) {
    fun handle(request: Runnable) = request.run()
}

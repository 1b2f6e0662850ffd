package io.flutter.view

// Location error codes: the code string (d) and description (c) of each int code.
object h {
    private val codes = mapOf(
        2 to ("ERROR_WHILE_ACQUIRING_POSITION" to "An unexpected error occurred while trying to acquire the device's position."),
        3 to ("LOCATION_SERVICES_DISABLED" to "Location services are disabled.")
    )

    fun d(code: Int) = codes.getValue(code).first

    fun c(code: Int) = codes.getValue(code).second
}

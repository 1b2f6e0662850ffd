package callbacks

// Location error codes: the code string and description of each int code.
object LocationErrorCodes {
    private val codes = mapOf(
        2 to ("ERROR_WHILE_ACQUIRING_POSITION" to "An unexpected error occurred while trying to acquire the device's position."),
        3 to ("LOCATION_SERVICES_DISABLED" to "Location services are disabled.")
    )

    fun code(code: Int) = codes.getValue(code).first

    fun description(code: Int) = codes.getValue(code).second
}

package callbacks

import android.location.Location

// Answers a location request: the position as a map (or null), or an error code.
class LocationCallback(val result: MethodResult) {
    fun onLocation(location: Location?) = result.success(location?.let {
        mapOf(
            "latitude" to it.latitude,
            "longitude" to it.longitude,
            "accuracy" to it.accuracy.toDouble(),
            "altitude" to it.altitude,
            "speed" to it.speed.toDouble(),
            "timestamp" to it.time
        )
    })

    fun onError(code: Int) = result.error(null, LocationErrorCodes.code(code), LocationErrorCodes.description(code))
}

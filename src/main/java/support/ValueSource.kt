package support

import java.util.Random

// Gives each thread its own Random.
class ValueSource(val mode: Int) : ThreadLocal<Random>() {
    override fun initialValue() = Random()
}

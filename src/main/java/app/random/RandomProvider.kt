/*
 * Serves each randomImpl call by fetching a Random from randomSource.
 */
package app.random

import java.util.Random
import support.ValueSource

class RandomProvider : RandomBase() {
    val randomSource = ValueSource(4)

    override fun randomImpl(): Random = randomSource.get()
}

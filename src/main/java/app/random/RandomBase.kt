package app.random

// A kotlin.random.Random whose numbers all come from randomImpl().
abstract class RandomBase : kotlin.random.Random() {
    abstract fun randomImpl(): java.util.Random

    override fun nextBits(bitCount: Int): Int = randomImpl().nextInt().ushr(32 - bitCount) and (-bitCount shr 31)
}

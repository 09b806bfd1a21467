/*
 * Serves random values from the calling thread's ThreadLocalRandom, so no generator is shared
 * between threads.
 */
package app.random

import app.randombase.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : PlatformRandom() {

    override fun nextLongInRange(from: Long, until: Long): Long {
        // from is inclusive and until exclusive; from >= until throws IllegalArgumentException.
        return ThreadLocalRandom.current().nextLong(from, until)
    }

    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }

}

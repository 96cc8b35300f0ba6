/*
 * Supplies RandomSourceBase with the calling thread's ThreadLocalRandom instance on each
 * createRandom call.
 */
package app.util.random

import app.random.RandomSourceBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomSourceBase() {
    override fun createRandom(): Random = ThreadLocalRandom.current()
}

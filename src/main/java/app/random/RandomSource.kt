/*
 * Its random property fetches a Random from storage on every read.
 */
package app.random

import java.util.Random

class RandomSource : RandomSourceBase() {

    val storage = RandomStorage()

    override val random: Random
        get() = storage.get()
}

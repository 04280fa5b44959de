/*
 * Abstract source of random Ints; its Default companion forwards each nextInt call to one
 * RandomSource taken once from RandomProvider.defaultRandom.
 */
package app.random

import app.platform.RandomProvider
import java.io.Serializable

public abstract class RandomSource {
    public abstract fun nextInt(): Int

    public companion object Default : RandomSource(), Serializable {
        private val defaultRandom: RandomSource = RandomProvider.defaultRandom()

        override fun nextInt(): Int = defaultRandom.nextInt()
    }
}

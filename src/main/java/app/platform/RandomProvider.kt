package app.platform

import app.random.RandomSource
import app.random.threadlocal.PlatformRandom

/** Picks the platform's default random source. */
internal object RandomProvider {
    fun defaultRandom(): RandomSource = PlatformRandom()
}

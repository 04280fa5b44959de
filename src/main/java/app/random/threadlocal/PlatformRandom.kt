/*
 * Supplies the calling thread's ThreadLocalRandom as impl, looked up again on every access.
 */
package app.random.threadlocal

import app.random.AbstractRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

public class PlatformRandom : AbstractRandom() {
    override val impl: Random get() = ThreadLocalRandom.current()
}

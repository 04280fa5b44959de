/*
 * Gives each thread its own java.util.Random as impl, created on that thread's first access, so
 * threads never share an instance.
 */
package app.random

import java.util.Random

public class StorageRandom : AbstractRandom() {
    private val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override val impl: Random
        get() = implStorage.get()
}

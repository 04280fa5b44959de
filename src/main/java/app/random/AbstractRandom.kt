package app.random

/** A RandomSource that draws its numbers from a java.util.Random given by the subclass. */
public abstract class AbstractRandom : RandomSource() {
    public abstract val impl: java.util.Random

    override fun nextInt(): Int = impl.nextInt()
}

package analytics;

/**
 * A listener with no callbacks; LocationProvider keeps an empty one.
 */
public interface NoOpListener {
}

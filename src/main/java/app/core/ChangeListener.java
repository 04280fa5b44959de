/*
 * Callbacks notified when a data container's selections are cleared or removed.
 */
package app.core;

public interface ChangeListener {
    public void onCleared(String dataContainer);
    public void onRemoved(String dataContainer);
}

package common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Last status of each command, keyed by command name ("running", "success", "failed", "waiting").
 * One store for the whole process; instance.get() returns it.
 */
public class StatusStore {

    public static final AtomicReference<StatusStore> instance = new AtomicReference<>(new StatusStore());

    private final Map<String, String> statuses = new HashMap<>();

    public synchronized void putStatus(String command, String status) {
        statuses.put(command, status);
    }

    /**
     * Null when no status was ever stored for the command.
     */
    public synchronized String getStatus(String command) {
        return statuses.get(command);
    }
}

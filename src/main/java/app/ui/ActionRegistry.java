/*
 * Stores runners under increasing numeric ids and keeps a separate map from runner ids to waiting
 * slot numbers. The maps and counter are static, so every caller of the singleton sees the same
 * state.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

import com.quaridor.ccmd.ui.ActionRunner;

public class ActionRegistry {
    private static Map<Integer, ActionRunner> actions = new HashMap<Integer, ActionRunner>();
    private static Map<Integer, Integer> waitingSlots = new HashMap<Integer, Integer>();
    /**
     * Starts at -1 so the first add returns 0; clear resets it, so ids restart.
     */
    private static int lastId = -1;

    private static class InstanceHolder {
        public static final ActionRegistry INSTANCE = new ActionRegistry();
    }

    public static ActionRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void removeWaiting(int index) {
        waitingSlots.remove(index);
    }

    /**
     * Records the slot under the runner's own id, marks the runner registered under index as
     * waiting, then runs the given runner with null item data.
     */
    public void markWaiting(int index, ActionRunner action) {
        waitingSlots.put(action.getActionId(), index);
        setStatus(index, "waiting");
        action.execute(null);
    }

    public ActionRunner get(int id) {
        if (actions.containsKey(id)) return actions.get(id);
        return null;
    }

    public int getWaitingSlot(int actionId) {
        if(waitingSlots.containsKey(actionId)) return waitingSlots.get(actionId);
        return -1;
    }

    /**
     * Resets ids and runners but leaves waitingSlots untouched.
     */
    public void clear() {
        actions.clear();
        lastId = -1;
    }

    public int add(ActionRunner action) {
        ++lastId;
        actions.put(lastId, action);
        return lastId;
    }

    public void remove(ActionRunner action) {
        actions.remove(action.getActionId());
    }

    public void setStatus(int id, String status) {
        get(id).setStatus(status);
    }
}

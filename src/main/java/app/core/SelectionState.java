/*
 * Tracks list selections and item counts for data container paths, and rewrites paths so they
 * carry concrete indexes. selectedIndexes maps a path suffixed with [selected] to the chosen
 * index, and counts maps a path segment to a count used to index it. selectValue computes a new
 * index from the list held by DataStore and stores it through applySelection, which notifies the
 * listeners on the stack. popState clears counts and pending indexes and drops the most recent
 * listener.
 */
package app.core;

import android.text.TextUtils;

import app.secure.AppLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SelectionState {

    private static final String logTag = SelectionState.class.getSimpleName();
    /**
     * Static, so counts are shared by every caller of the singleton.
     */
    private static Map<String, Integer> counts = new HashMap<>();
    private Stack<ChangeListener> listeners = new Stack<>();
    private static Map<String, Integer> pendingIndexes = new HashMap<>();
    /**
     * Keys look like Orders.items[selected]; the map is public and static, so other code can read
     * or change it directly.
     */
    public static Map<String, Integer> selectedIndexes = new HashMap<>();

    private static class SingletonHolder {
        public static final SelectionState instance = new SelectionState();
    }

    public static SelectionState getInstance() {
        return SelectionState.SingletonHolder.instance;
    }

    public void popState() {
        counts.clear();
        pendingIndexes.clear();
        if(listeners.size() > 0) {
            listeners.pop();
        }
    }

    public void removeCount(String key) {
        counts.remove(key);
    }

    public void clearCounts() {
        counts.clear();
    }

    public void removeSelection(String dc) {
        if (!TextUtils.isEmpty(dc)) {
            selectedIndexes.remove(dc);
            dispatchRemoved(dc);
        }
    }

    /**
     * Matches by substring, so the key items removes both Orders.items[selected] and
     * Cart.items[selected]; listeners are notified once per removed entry.
     */
    public void removeSelectionsContaining(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Iterator<Map.Entry<String, Integer>> iter = selectedIndexes.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            if (entry.getKey().contains(key)) {
                iter.remove();
                dispatchRemoved(key);
            }

        }
    }

    /**
     * Appends each segment's count as an index, unless the next segment contains ${selected}. With
     * counts {items: 3}, Orders.items.name becomes Orders.items[3].name, while
     * Orders.items.${selected} stays unchanged.
     */
    public String resolvePathUnselected(String path) {
        StringBuilder resolvedPath = new StringBuilder();
        if (!TextUtils.isEmpty(path)) {
            String segments[] = path.split("\\.");
            String seg;
            for (int i = 0; i < segments.length; i++) {
                seg = segments[i];
                seg = indexWithCount(seg);
                if (i + 1 < segments.length && segments[i + 1].contains("${selected}")) {
                    seg = segments[i];
                }
                resolvedPath.append(seg);
                if (i != segments.length - 1) {
                    resolvedPath.append(".");
                }
            }
        }
        return resolvedPath.toString();
    }

    /**
     * Like resolvePathUnselected, except the last segment never gets an index: with counts {items:
     * 3}, Orders.items.name becomes Orders.items[3].name, but Orders.items stays as it is.
     */
    public String resolvePathSelected(String path) {
        StringBuilder resolvedPath = new StringBuilder();
        if (!TextUtils.isEmpty(path)) {
            String segments[] = path.split("\\.");
            String seg;
            for (int i = 0; i < segments.length; i++) {
                seg = segments[i];
                seg = indexWithCount(seg);
                if (i + 1 < segments.length && segments[i + 1].contains("${selected}")) {
                    seg = segments[i];
                }
                // the last segment is appended without an index
                if (i == segments.length - 1) {
                    seg = segments[i];
                }
                resolvedPath.append(seg);
                if (i != segments.length - 1) {
                    resolvedPath.append(".");
                }
            }
        }
        return resolvedPath.toString();
    }

    /**
     * Replaces the prefix plus .${selected} with the stored index. For
     * Orders.items.${selected}.name with Orders.items[selected] mapped to 2, the result is
     * Orders.items[2].name. With no stored selection it returns an empty string. The marker must
     * not start the path.
     */
    public String replaceSelectedSegment(String path) {
        String key = path.substring(0, path.indexOf("${selected}") - 1);
        String suffixed = key+"[selected]";
        if(selectedIndexes.containsKey(suffixed)) {
            return path.replace(key+".${selected}", key+"["+selectedIndexes.get(suffixed)+"]");
        }
        return "";
    }

    public String indexWithCount(String key) {
        if(counts.containsKey(key)) {
            return key+"["+counts.get(key)+"]";
        }
        return key;
    }

    /**
     * Returns the index as text, or an empty string when none is stored.
     */
    public String getSelectedIndex(String dc) {
        if (selectedIndexes.containsKey(dc)) {
            return selectedIndexes.get(dc)+"";

        }
        return "";

    }

    public void notifyCleared(String dc) {
        dispatchCleared(dc);
    }

    public void checkStates() {
        listeners.empty();
    }

    /**
     * Iterates from the bottom of the listener stack upward, skipping null entries.
     */
    public void dispatchCleared(String root) {
        for(ChangeListener listener : listeners) {
            if (listener != null) {
                listener.onCleared(root);
            }
        }
    }

    public void dispatchRemoved(String root) {
        for(ChangeListener listener : listeners) {
            if (listener != null) {
                listener.onRemoved(root);
            }
        }
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void setCount(String dc, int count) {
        if(counts.containsKey(dc)) {
            counts.remove((dc));
        }
        counts.put(dc, count);
    }

    /**
     * Parses target as a number and applies the computed index as the selection for dc. Returns
     * false for a null type, an empty dc or target, a non-numeric target, or a negative computed
     * index.
     */
    public boolean selectValue(String type, String target, String dc) {
        int val = 0;
        if(type == null || dc.isEmpty() || target.isEmpty()) {
            return false;
        }
        int index = 0;
        try {
            val = Integer.parseInt(target);
            index = computeSelection(type, val, dc);

        } catch (NumberFormatException e) {
            AppLog.warn(logTag, "Value "+target+" is not a valid number!");
            return false;
        }
        if(index >= 0) {
            applySelection(dc+"[selected]:"+index);
            return true;
        }
        return false;
    }

    /**
     * With no current selection, val itself is used if it is within the list, whatever the type.
     * Otherwise set uses val, increment adds it and decrement subtracts it. For example, with 5
     * items and current index 3, increment 1 gives 4, while increment 2 gives 5, which is out of
     * range and returns -1. A negative result passes through and is rejected by the caller.
     */
    private int computeSelection(String type, int val, String dc) {
        DataStore ds = DataStore.getInstance();
        List<JsonData> items = ds.getList(dc);
        if (items.size() == 0) {
            return -1;
        }
        String selected = getSelectedIndex(dc+"[selected]");

        if (selected.isEmpty()) {
            return (items.size() > val ? val : -1);
        }

        int index = Integer.parseInt(selected);

        switch (type) {

            case "set":
                index = val;
                break;
            case "increment":
                index += val;
                break;
            case "decrement":
                index = index - val;
                break;
            default:
                index = -1;
        }

        return index < items.size() ? index : -1;

    }

    /**
     * Expects name:index, as built by selectValue, e.g. Orders.items[selected]:2. Listeners are
     * told the key was removed unless it is messages.
     */
    public void applySelection(String selection) {
        String selectionSplit [];
        if (!TextUtils.isEmpty(selection)) {
            selectionSplit = selection.split(":");
            selectedIndexes.put(selectionSplit[0], Integer.parseInt(selectionSplit[1]));

            if (!TextUtils.isEmpty(selectionSplit[0]) && !selectionSplit[0].equalsIgnoreCase("messages")) {
                dispatchRemoved(selectionSplit[0]);
            }
        }
    }


}

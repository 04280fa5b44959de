/*
 * Turns JSON action descriptions attached to a UI component into ActionRunner objects and runs
 * them in list order. buildActions splits an action object into one-key wrappers, and keyword sets
 * decide how each key's value is unpacked. dispatch and the execute helpers pass the resulting
 * runners to applyAll.
 */
package app.ui;

import android.view.View;

import app.core.JsonData;

import com.quaridor.ccmd.ui.ActionRunner;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ActionDispatcher {

  /**
   * Upper-case keys whose list value fans out into one runner per element; filled by initKeywords.
   */
  private static HashSet<String> groupKeywords = new HashSet<String>();
  private static HashSet<String> conditionKeywords = new HashSet<String>();

  public static List<ActionRunner> buildActions(UiComponent root, JsonData actionRoot, CcmdActivity activity, View component) {
    // Runs on every call; re-adding to a HashSet changes nothing.
    initKeywords();
    ArrayList<ActionRunner> output = new ArrayList<ActionRunner>();
    if (actionRoot == null) return output;

    String key;
    String type;
    JsonData actionObj;
    Iterator<String> iter = actionRoot.keys();
    while (iter.hasNext()) {
      key = iter.next();

      // Matching ignores case, so "set" counts as a group key; the condition check below overrides
      // this choice.
      if (groupKeywords.contains(key.toUpperCase())) {
        type = "Group";
      } else {
        type = "Standalone";
      }

      if (conditionKeywords.contains(key.toUpperCase())) {
        type = "Condition";
      }

      if (!type.equals("Group")) {
        if (type.equals("Condition")){

          // A condition nests its list under the key twice, e.g. "switch": [a, b] becomes
          // {"switch": {"switch": [a, b]}}, so one runner gets all branches.
          JsonData tempObj = new JsonData("{}");
          tempObj.putDataList(key, actionRoot.getList(key));
          actionObj = new JsonData("{}");
          actionObj.putData(key, tempObj);
          output.add(new ActionRunner(root, actionObj, activity, component));


        }
        else{
          // Any other key must hold an object; if getObject gives null, the key yields no runner.
          actionObj = actionRoot.getObject(key);
          if (actionObj != null) {
            JsonData temp = new JsonData("{}");

            temp.putData(key, actionObj);
            output.add(new ActionRunner(root, temp, activity, component));
          }
        }
      } else {
        // Group keys fan out: "SET": [a, b] yields two runners, {"SET": a} and {"SET": b}, in list
        // order.
        List<JsonData> list = actionRoot.getList(key);
        for (JsonData act : list) {
          actionObj = new JsonData("{}");
          actionObj.putData(key, act);
          output.add(new ActionRunner(root, actionObj, activity, component));

        }
      }
    }

    return output;
  }

  public static List<ActionRunner> buildActionsByName(UiComponent root, String actionName, CcmdActivity activity, View component) {
    List<ActionRunner> actions = new ArrayList<ActionRunner>();
    JsonData action = root.getGestureAction(actionName);

    // A gesture action takes precedence and goes through keyword splitting; fallback list entries
    // are wrapped as they stand.
    if(action!=null){
      actions = buildActions(root,action,activity,component);
    }else{
      List<JsonData> list = root.getActionList(actionName);
      if (list != null && list.size() > 0) {
        for (JsonData item : list) {
          actions.add(new ActionRunner(root, item, activity, component));
        }
      }
    }
    return actions;
  }

  public static List<ActionRunner> wrapActions(UiComponent root, List<JsonData> list, CcmdActivity activity, View component) {
    ArrayList<ActionRunner> actions = new ArrayList<ActionRunner>();

    if (list != null && list.size() > 0) {
      for (JsonData item : list) {
        actions.add(new ActionRunner(root, item, activity, component));
      }
    }

    return actions;
  }

  public static void executeWith(UiComponent root, JsonData data, CcmdActivity activity) {
    List<JsonData> list = new ArrayList<JsonData>();
    list.add(data);
    applyAll(wrapActions(root, list, activity, null), null);
  }

  /**
   * Runs one action with no component, activity or view attached.
   */
  public static void executeDetached(JsonData action) {
    List<JsonData> list = new ArrayList<JsonData>();
    list.add(action);
    applyAll(wrapActions(null, list, null, null), null);
  }

  public static void dispatch(UiComponent root, String actionName, CcmdActivity activity, View component) {
    // For CLICK or MAP, in any letter case, the activity handles the view's tag before the actions
    // run.
    if ("CLICK".equalsIgnoreCase(actionName) || "MAP".equalsIgnoreCase(actionName)) {
      activity.handleViewTag(root, component);
    }
    applyAll(buildActionsByName(root, actionName, activity, component), root.toDefinition());
  }

  public static void applyAll(List<ActionRunner> tasks, JsonData itemData) {
    for (ActionRunner runner : tasks) {
      runner.execute(itemData);
    }
  }

  /**
   * The copy shares the source runner's root, activity and view, records the source as its parent,
   * and runs at once against the root's definition.
   */
  public static void copyAction(ActionRunner action, JsonData data) {
    ActionRunner copy = new ActionRunner(action.getRootNode(), data, action.getActivity(), action.getView());
    copy.setParentRunner(action);
    copy.execute(action.getRootNode().toDefinition());
  }

  private static void initKeywords() {
    groupKeywords.add("SET");
    groupKeywords.add("ENABLE");
    groupKeywords.add("DISABLE");
    groupKeywords.add("SHOW");
    groupKeywords.add("HIDE");
    groupKeywords.add("COLLAPSE");
    groupKeywords.add("SELECT");
    groupKeywords.add("DESELECT");
    conditionKeywords.add("SWITCH");
  }

  /**
   * A missing actionId reads as -1; the status is left unchanged when no runner has that id or the
   * runner is in the "waiting" state.
   */
  public static void setActionStatus(JsonData actionData, String status) {
    int actionId = actionData.getInt("actionId",-1);
    ActionRunner action = ActionRegistry.getInstance().get(actionId);
    if (action!=null && !"waiting".equals(action.getStatus())) action.setStatus(status);
  }
}

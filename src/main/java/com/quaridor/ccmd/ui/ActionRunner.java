/*
 * Interprets one JSON action description against a tree of UI components and the host activity,
 * and chains the follow-up actions it queues. A runner is set up by initialize, which works out
 * the command, keeps a re-parsed copy of the action data, queues post-API actions from
 * ApiActionsRegistry and registers itself in ActionRegistry. execute then marks it running, and
 * executeCommand switches on the upper-cased command, handing anything it does not list to
 * dispatchDefault, where most commands become ApiActionsRegistry.loadApi calls carrying
 * requestData. Every status change goes through setStatus, which records it in StatusStore under
 * the command name, starts the next queued action on success, and passes success or failure up to
 * the parent runner and to any runner waiting on this one. Per-runner executedFlags keep repeat
 * loads from firing twice, and form-based commands first gather field values into formData through
 * validateForm.
 */
package com.quaridor.ccmd.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ui.ActionDataMerger;
import app.ui.ActionDispatcher;
import app.ui.ActionRegistry;
import app.ui.ActionTracker;
import app.ui.UiUtils;
import app.ui.dynamic.ViewAnimations;
import analytics.DeepLinkHandler;
import analytics.LoginStorage;
import app.secure.AppLog;
import app.secure.Callback;
import app.secure.EventBus;
import app.secure.GeoUtils;
import common.StatusStore;
import app.secure.TimeInterval;
import com.quaridor.ccmd.app.secure.Visibility;
import app.core.ActionLaunchCallback;
import app.core.ApiActionsRegistry;
import app.core.ContentManager;
import app.core.DataList;
import app.core.DataStore;
import app.core.EligibilityManager;
import app.core.JsonData;
import app.core.LocationPermissions;
import app.core.SelectionState;
import app.core.SyncActions;
import zipline.ZipLineEntryPoint;
import app.rewards.RedeemPoints;
import status.StatusResolver;
import app.actions.ActionRouter;
import app.data.util.CardRangeMatcher;
import app.data.util.DataUtil;
import app.data.util.FormulaParser;
import app.data.util.StringUtils;

import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.coremark.R;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionRunner {

    /**
     * Takes the activity's simple class name, so verbose logs from this class appear under the
     * activity's tag rather than its own.
     */
    private static final String logTag = CcmdActivity.class.getSimpleName();
    /**
     * Stays -1 only until initialize registers the runner with ActionRegistry; setActionId then
     * also writes the id into actionData, so it travels with every request that carries
     * actionsData.
     */
    private int actionId = -1;
    /**
     * Resolved in initialize from "cmd", or else from the action's only key, or else inherited
     * from the parent runner. It drives both dispatch switches and is the key under which
     * StatusStore records this runner's status.
     */
    private String command;
    /**
     * A value of "page" makes startTimer post on the activity's UI handler instead of the main
     * handler, and lets clearPageQueue drop queued actions.
     */
    private String scope;
    /**
     * Once-only guards keyed by API command name. They live on the runner and initialize clears
     * them, so a fresh runner for the same command loads again, while re-executing the same runner
     * does not.
     */
    private Map<String, Boolean> executedFlags = new HashMap<>();
    /**
     * The payload handed to loadApi. initialize puts the action data under "actionsData";
     * form-based handlers add "formData", and dispatchDefault may replace the whole object with
     * the ZipLine or StatusResolver result.
     */
    private JsonData requestData = new JsonData();

    /**
     * Follow-up actions as a LIFO stack: push puts an action on top and setStatus("success") pops
     * the top one, so the last action pushed runs first. dispatchDefault inserts at index 0, the
     * bottom, so that action runs after everything else queued.
     */
    private Stack<JsonData> pendingActions = new Stack<>();

    /**
     * Built by re-parsing the action's string form in initialize, so edits made here (resolved
     * target, actionId, postParams) stay out of the caller's action object.
     */
    private JsonData actionData;
    private CcmdActivity activity;
    /**
     * Receives this runner's terminal "success" or "failed" through setStatus; set by the child
     * constructor or by runNextAction.
     */
    private ActionRunner parentRunner;
    /**
     * Only assigned when initialize finds action data; it is the component the action belongs to,
     * and the search root for getCurrentNode and validateForm.
     */
    private UiComponent rootNode;
    /**
     * Set when the command is inherited from the parent because the action itself named none.
     */
    private boolean isChild;
    private String status;
    /**
     * Input kept by syncActions and passed on to each queued runner and to resumed waiting
     * runners; it stays null unless syncActions has run on this runner.
     */
    private JsonData syncInput;
    /**
     * Rebuilt from scratch by every validateForm call, then filled by isNodeValid with one entry
     * per named input component.
     */
    private JsonData formData;
    private View view;
    /**
     * Resolved lazily by getCurrentNode from target and rootNode; selectTab and fetchMapRegionData
     * assign it directly when they find the component another way.
     */
    private UiComponent currentNode;
    private String sourceEffect;
    private String targetEffect;
    private String label = "";
    /**
     * The action's "target" string, or "" when absent; it names either a component or view tag, or
     * a binding expression, depending on the command.
     */
    private String target = "";
    /**
     * Parsed once in initialize after binding resolution, only when the action has a non-empty
     * "expression".
     */
    private FormulaParser expression;

    /**
     * Top-level runner: the caller supplies the activity and the view that triggered the action.
     */
    public ActionRunner(UiComponent rootNode, JsonData action, CcmdActivity activity, View view) {
        initialize(null, rootNode, action, activity, view);
    }

    /**
     * Child runner that shares the parent's root node; activity and view are passed as null, and
     * the parent link makes this runner's final status flow up to the parent.
     */
    public ActionRunner(ActionRunner parentAction, JsonData action) {
        initialize(parentAction, parentAction.rootNode, action, null, null);
    }

    /**
     * Loads GETCATALOG at most once per runner: the first call records the flag and later calls
     * only report success. The request is a fresh object holding just actionsData, so formData or
     * other fields in requestData are not sent.
     */
    private JsonData fetchCatalog(JsonData output) {
        if (executedFlags.containsKey("GETCATALOG") && executedFlags.get("GETCATALOG"))
            output.putString("status", "success");
        else {
            JsonData resultData = new JsonData();
            if (actionData != null) {
                resultData.putData("actionsData", this.actionData);
            }
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETCATALOG", resultData);
            executedFlags.put("GETCATALOG", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Subject and message may contain bindings, which StringUtils.resolve replaces before sharing;
     * the status follows the boolean returned by AppActions.shareText.
     */
    private JsonData shareContent(JsonData input, JsonData output) {
        String subject = actionData.getValueAt("subject");
        String text = actionData.getValueAt("message");
        String sub = StringUtils.resolve(subject);
        String message = StringUtils.resolve(text);
        boolean shared = AppActions.getInstance().shareText(sub, message);
        if (shared) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Same once-per-runner pattern as fetchCatalog, for GETCATALOGREWARDS, again sending only
     * actionsData in a fresh request object.
     */
    private JsonData fetchCatalogRewards(JsonData output) {
        if (executedFlags.containsKey("GETCATALOGREWARDS") && executedFlags.get("GETCATALOGREWARDS"))
            output.putString("status", "success");
        else {
            JsonData resultData = new JsonData();
            if (actionData != null) {
                resultData.putData("actionsData", this.actionData);

            }
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETCATALOGREWARDS", resultData);
            executedFlags.put("GETCATALOGREWARDS", true);
            output.putString("status", "success");
        }
        return output;
    }

    private JsonData openUrl(JsonData input, JsonData output) {
        // The target is resolved with no context object, so only global bindings can fill it in.
        String url = StringUtils.resolveExpression(actionData.getString("target"), null);

        boolean success = AppActions.getInstance().openUrl(url);
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Unlike the catalog loads, this one sends requestData itself, which already holds actionsData
     * from initialize and anything earlier handlers added.
     */
    private JsonData fetchCategories(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETCATEGORIES") && executedFlags.get("GETCATEGORIES"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETCATEGORIES", requestData);
            executedFlags.put("GETCATEGORIES", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Toggles single-swipe enrollment for the payment card currently selected in
     * RetailerCardsData: OptIn flips to OptOut, and any other state, including an empty one,
     * requests OptIn. The runner's own status is not set on either path; only the output carries
     * it.
     */
    private JsonData optInCardForSingleSwipe(JsonData input, JsonData output) {
        if (actionData == null)
            actionData = new JsonData();
        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null)
            postParams = new JsonData("{}");

        // Each field comes from the selected payment card through a binding expression resolved
        // without a context object.
        String virtualCardNumber = StringUtils.resolveExpression("|~ "
                + "RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String retailerId = StringUtils.resolveExpression("|~ "
                + "RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String optStatus = StringUtils.resolveExpression("|~ "
                + "RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);
        // A card whose enrollment is still in progress is not toggled again; the output reports
        // failure and no request is sent.
        if (optStatus.equalsIgnoreCase("INPROGRESS")) {
            output.putString("status", "failed");
            return output;
        }
        JsonData enrollmentStatusObj = new JsonData("{\"singleSwipe\":"
                + "\"OptIn\"}");
        if ("OptIn".equalsIgnoreCase(optStatus)) {
            enrollmentStatusObj.putString("singleSwipe", "OptOut");
        }
        JsonData json = new JsonData();
        json.putString("virtualCardNumber", virtualCardNumber);
        json.putString("retailerId", retailerId);
        json.putData("enrollmentStatus", enrollmentStatusObj);
        // appendToList adds to any "cards" list already present in the action's postParams, so
        // cards listed by the action itself are sent along with the selected one.
        postParams.appendToList("cards", json);
        // Writes postParams back and re-stores actionData in requestData, so the request sent next
        // carries the card just added.
        actionData.putData("postParams", postParams);
        requestData.putData("actionsData", actionData);

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "OPTCARDFORSINGLESWIPE", requestData);

        output.putString("status", "success");
        return output;
    }

    private JsonData fetchEarnedRewards(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETEARNEDREWARDS") && executedFlags.get("GETEARNEDREWARDS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETEARNEDREWARDS", requestData);
            executedFlags.put("GETEARNEDREWARDS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * No once-only guard: each call sends OFFEROPTIN. activateOffer also calls this directly once
     * all offer requirements are met.
     */
    private JsonData offerOptIn(JsonData input, JsonData output) {
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "OFFEROPTIN", requestData);
        output.putString("status", "success");
        return output;
    }

    private JsonData fetchFrOffers(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETFROFFERS") && executedFlags.get("GETFROFFERS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETFROFFERS", requestData);
            executedFlags.put("GETFROFFERS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Validation walks the component tree and fills formData; only then is formData attached and
     * ORDERFRCARD sent. On failure setStatus("failed") also notifies the parent and any waiting
     * runner; on success only the output is marked.
     */
    private JsonData orderFrCard(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "ORDERFRCARD", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData focusElement(JsonData input, JsonData output) {
        // The node only has to resolve; the field itself is looked up by its view tag below.
        if (getCurrentNode() == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        String focusByVal = actionData.getString("target");
        View view = null;
        // The open custom popup is searched first so the right field gets focus when a page and a
        // popup share a tag.
        if (activity.customPopupRoot.isShown())
            view = activity.customPopupRoot.findViewWithTag(focusByVal);
        else
            view = activity.pageRoot.findViewWithTag(focusByVal);
        // A tag with no matching view still ends in success, with focus unchanged.
        if (view != null)
            view.requestFocus();

        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    private JsonData submitPasswordChange(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITPASSWORDCHANGE", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * The value argument is not read: the formula always comes from the action's "expression" key,
     * has its bindings resolved, and is evaluated against data. An empty or missing expression
     * yields "", which setValue treats as keep-the-resolved-value.
     */
    private String evaluateExpression(String value, JsonData data) {
        if (actionData.has("expression")) {
            String expr = actionData.getString("expression");
            if (expr.length() == 0)
                return "";
            String output = StringUtils.resolveExpression(expr, null);
            FormulaParser parser = new FormulaParser(output);
            return parser.evaluateWithContext(data);
        } else {
            return "";
        }
    }

    /**
     * A repeat call returns the output untouched, with no status at all, unlike most guarded loads
     * that report success.
     */
    private JsonData fetchJsonFromUrl(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETJSONFROMURL") && executedFlags.get("GETJSONFROMURL"))
            return output;
        String categoryId = actionData.getString("dataContainer");
        // The action's dataContainer is sent as the data manager key under which the loaded JSON
        // is kept.
        requestData.putString("dataManagerKey", categoryId);
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETJSONFROMURL", requestData);
        executedFlags.put("GETJSONFROMURL", true);
        output.putString("status", "success");
        return output;
    }

    /**
     * Shows a delayed progress indicator and queues a remote content fetch; no status is set and
     * the output is returned as given.
     */
    private JsonData reloadContent(JsonData input, JsonData output) {
        activity.showProgressDelayed();
        ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(activity, "RepoTypeRemote", "", new JsonData("{}"));
        return output;
    }

    private JsonData fetchLocationOffers(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETLOCATIONOFFERS") && executedFlags.get("GETLOCATIONOFFERS"))
            output.putString("status", "success");
        else {
            // Here the flag is recorded before loadApi, so the load counts as done even if the
            // call throws.
            executedFlags.put("GETLOCATIONOFFERS", true);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETLOCATIONOFFERS", requestData);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * The first call sets "waiting" and hands this runner to RedeemPoints; the output gets no
     * status on that path, so the result has to come back through setStatus on this runner.
     */
    private JsonData redeemPoints(JsonData output) {
        if (executedFlags.containsKey("REDEEMPOINTS") && executedFlags.get("REDEEMPOINTS"))
            output.putString("status", "success");

        else {
            JsonData resultData = new JsonData();
            if (actionData != null) {
                resultData.putData("actionsData", this.actionData);
            }
            setStatus("waiting");
            new RedeemPoints().loadRedeemPoints(this);
            executedFlags.put("REDEEMPOINTS", true);
        }
        return output;
    }

    /**
     * Returns the raw string with no binding resolution; callers resolve it themselves where
     * needed.
     */
    private String getProperty(String key) {
        return actionData.getString(key);
    }

    private JsonData fetchInProgressOfferLocations(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETLOCATIONSFORINPROGRESSOFFER") && executedFlags.get("GETLOCATIONSFORINPROGRESSOFFER"))
            output.putString("status", "success");
        else {
            executedFlags.put("GETLOCATIONSFORINPROGRESSOFFER", true);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETLOCATIONSFORINPROGRESSOFFER", requestData);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Reports success as soon as the scanner starts, not when a card has been read.
     */
    private JsonData scanLoyaltyCard(JsonData input, JsonData output) {
        activity.startBarcodeScanner();
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    private JsonData fetchLocations(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETLOCATIONS") && executedFlags.get("GETLOCATIONS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETLOCATIONS", requestData);
            executedFlags.put("GETLOCATIONS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Same as scanLoyaltyCard: success means only that the card scanner was started.
     */
    private JsonData scanPaymentCard(JsonData input, JsonData output) {
        activity.startCardScanner();
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    private JsonData fetchEarnedOfferLocations(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETLOCATIONSFOREARNEDOFFER") && executedFlags.get("GETLOCATIONSFOREARNEDOFFER"))
            output.putString("status", "success");
        else {
            executedFlags.put("GETLOCATIONSFOREARNEDOFFER",true);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETLOCATIONSFOREARNEDOFFER", requestData);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Selects the resolved component when there is one; otherwise falls back to the activity view
     * carrying the target tag, and fails only when neither exists.
     */
    private JsonData selectElement(JsonData input, JsonData output) {
        boolean isSuccess = false;
        if (getCurrentNode() != null) {
            getCurrentNode().select();
            isSuccess = true;
        } else {
            View view = activity.findViewByTag(target);
            if (view != null) {
                view.setSelected(true);
                isSuccess = true;
            }
        }
        if (isSuccess) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    /**
     * target names the binding, value the index (which may itself be a binding) and type the kind
     * of selection; SelectionState decides whether the selection applies, and the status follows
     * its answer.
     */
    private JsonData selectBindingIndex(JsonData output) {
        String binding = actionData.getString("target");
        String index = actionData.getString("value");
        String type = actionData.getString("type");
        index = StringUtils.resolve(index);
        if (SelectionState.getInstance().selectValue(type, index, binding)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData fetchLoyaltyCards(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETLOYALTYCARDS") && executedFlags.get("GETLOYALTYCARDS"))
            output.putString("status", "success");
        else {
            executedFlags.put("GETLOYALTYCARDS", true);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETLOYALTYCARDS", requestData);
            output.putString("status", "success");
        }
        return output;
    }

    private JsonData fetchMemberAttributes(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETMEMBERATTRIBUTES") && executedFlags.get("GETMEMBERATTRIBUTES"))
            output.putString("status", "success");
        else {
            JsonData resultData = new JsonData();
            if (actionData != null) {
                resultData.putData("actionsData", this.actionData);
            }
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETMEMBERATTRIBUTES", resultData);
            executedFlags.put("GETMEMBERATTRIBUTES", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * A TabbedFragmentComponent is required. When target did not resolve from the runner's own
     * root, the current page's component tree from ContentManager is searched for it instead.
     */
    private JsonData selectTab(JsonData input, JsonData output) {
        if (getCurrentNode() == null) {
            String currentPageName = activity.getCurrentPageName();
            ContentManager contentManager = ContentManager.getInstance();
            UiComponent pageRoot = contentManager.getComponent(currentPageName,
                    this.actionData, activity);
            // Stores the found component so the check below and later getCurrentNode calls use it.
            currentNode = pageRoot.findComponent(target, null);

        }

        if (getCurrentNode() != null && getCurrentNode() instanceof TabbedFragmentComponent) {
            TabbedFragmentComponent tabParent = (TabbedFragmentComponent) getCurrentNode();
            tabParent.selectTab(actionData.getString("tabName"));
            setStatus("success");
            output.putString("status", "success");
            return output;
        }

        setStatus("failed");
        output.putString("status", "failed");
        return output;
    }

    /**
     * True when the string holds any character other than ASCII letters, digits, underscore or
     * space: "HomePage" and "My Page" give false, while "a.b" or "|~ X ~|" give true. Callers use
     * this to tell plain names from paths and binding expressions.
     */
    private boolean hasSpecialChars(String stringValue) {
        Pattern pattern = Pattern.compile("[^A-Za-z0-9_ ]");
        Matcher matcher = pattern.matcher(stringValue);
        boolean constainsSymbols = matcher.find();
        return constainsSymbols;
    }

    /**
     * Same pattern as fetchCatalog for GETMEMBERBALANCE.
     */
    private JsonData fetchMemberBalance(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETMEMBERBALANCE") && executedFlags.get("GETMEMBERBALANCE"))
            output.putString("status", "success");
        else {
            JsonData resultData = new JsonData();
            if (actionData != null) {
                resultData.putData("actionsData", this.actionData);
            }
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETMEMBERBALANCE", resultData);
            executedFlags.put("GETMEMBERBALANCE", true);
            output.putString("status", "success");
        }
        return output;
    }

    private JsonData sendSupportEmail(JsonData input, JsonData output) {
        // The target is passed to sendFeedbackEmail as written, without binding resolution.
        boolean success = AppActions.getInstance().sendFeedbackEmail(target);
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Once-per-runner load of GETMEMBERBALANCEDETAILS using requestData.
     */
    private JsonData fetchMemberBalanceDetails(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETMEMBERBALANCEDETAILS") && executedFlags.get("GETMEMBERBALANCEDETAILS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETMEMBERBALANCEDETAILS", requestData);
            executedFlags.put("GETMEMBERBALANCEDETAILS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Sets one attribute on the resolved component. The value is resolved from "value"; when the
     * raw value holds no binding marker, a non-empty result of the action's "expression" overrides
     * it for the "value" and "visibility" properties. The update runs on the UI thread while the
     * caller waits, so its boolean result decides the status.
     */
    private JsonData setValue(JsonData input, JsonData output) {
        // A one-element array lets the anonymous Runnable hand its result back, since it can only
        // capture effectively final locals.
        final boolean result[] = new boolean[]{false};
        String property, value;
        property = value = "";
        UiComponent comp = getCurrentNode();
        if (comp == null) {
            output.putString("status", "failed");
            return output;
        }
        property = getProperty("property");
        String rawValue = getProperty("value");
        value = StringUtils.resolveExpression(rawValue, null);
        // Only plain values (no bindings) are evaluated as expressions
        if (! rawValue.contains("|~"))
            switch (property) {
                case "value":
                    String exprValue = evaluateExpression("value", input);
                    if (!TextUtils.isEmpty(exprValue))
                        value = exprValue;
                    break;
                case "visibility":
                    exprValue = evaluateExpression("value", input);
                    if (!TextUtils.isEmpty(exprValue)) {
                        // Visibility results are normalised through Visibility before they
                        // are applied.
                        value = new Visibility(exprValue).toString();
                    }
                    break;
                default:
                    AppLog.verbose(logTag, "Type conversion not needed. : " + property);
                    break;
            }
        // Single-element arrays because updateAttributes takes parallel key and value arrays.
        final String keys[] = new String[]{property};
        final String values[] = new String[]{value};
        final CountDownLatch done = new CountDownLatch(1);
        // Activity.runOnUiThread runs the Runnable at once when already on the UI thread, so the
        // wait below returns immediately there instead of blocking.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = getCurrentNode().updateAttributes(keys, values);
                } finally {
                    // Counting down in finally lets await return even if updateAttributes throws.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; result[0] may still be false at that point, which
            // reports failure.
            Thread.currentThread().interrupt();
        }

        if (result[0]) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    /**
     * Resets formData before every walk. With no root node the form counts as valid and formData
     * stays empty. Otherwise the walk starts at the top of the root's tree, and a failure shows
     * the activity's required-field error.
     */
    private boolean validateForm(View target) {
        formData = new JsonData();
        if (rootNode == null)
            return true;
        boolean isValid = isNodeValid(rootNode.getRoot());
        if (!isValid)
            activity.showRequiredFieldError();
        return isValid;
    }

    /**
     * Once-per-runner GETUSERPREFERENCES load. setUserPreferences refetches through a detached
     * dispatch, which gets a new runner, so this guard does not block that refetch.
     */
    private JsonData fetchUserPreferences(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETUSERPREFERENCES") && executedFlags.get("GETUSERPREFERENCES"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETUSERPREFERENCES", requestData);
            executedFlags.put("GETUSERPREFERENCES", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Stores one value under a dotted key. For "SessionData.user.name" the container is
     * "SessionData" and the property path "user.name". A key with no dot, such as "Flag", gives
     * indexOf -1, so substring(0) makes the property the whole key "Flag". The status is always
     * success.
     */
    private JsonData setData(JsonData input, JsonData output) {
        String key = actionData.getString("key");
        // Keys containing a binding marker are resolved first, so the container name can come from
        // data.
        if (key.contains("|~")) {
            key = StringUtils.resolve(key);
        }
        String value = actionData.getString("value");
        String expires = actionData.getString("expiry");

        // split takes a regex, so the dot is escaped to split on literal dots only.
        String[] binding = key.split("\\.");

        String dataManagerKey = binding[0];

        String property = key.substring(key.indexOf(".") + 1);
        JsonData propValue = new JsonData();
        // propValue wraps the value with its full key and optional expiry; the internal containers
        // store this wrapper rather than the bare value.
        propValue.putString("key", key);

        value = StringUtils.resolveExpression(value, null);

        // Values that start with "{" are parsed as JSON objects; anything else is stored as a
        // string at the "value" path.
        if (value.startsWith("{")) {
            propValue.putData("value", new JsonData(value));
        } else
            propValue.putStringAtPath("value", value);


        if (!TextUtils.isEmpty(expires)) {
            TimeInterval ti = new TimeInterval(expires);
            // The expiry text is turned into milliseconds by TimeInterval and stored beside the
            // value.
            propValue.putLong("expiry", ti.getTimeMillis());
        }

        switch (dataManagerKey) {
            case "InstallData":
                // Read-modify-write of the whole container: the existing data is fetched, one
                // property is changed, and the container is stored back with the "persist" policy.
                JsonData currentData = DataStore.getInstance().getData("Internal_InstallData");
                if (currentData == null || currentData.isEmpty())
                    currentData = new JsonData();
                currentData.putData(property, propValue);
                DataStore.getInstance().storeWithPolicy("Internal_InstallData",
                        currentData, "persist");
                break;
            case "SessionData":
                // Session values use policy "no", unlike install values stored with "persist".
                JsonData sessionData = DataStore.getInstance().getData("Internal_SessionData");
                if (sessionData == null || sessionData.isEmpty())
                    sessionData = new JsonData();
                sessionData.putData(property, propValue);
                DataStore.getInstance().storeWithPolicy("Internal_SessionData", sessionData, "no");
                break;
            default:
                // An optional "type" becomes the storage policy for other containers; without it
                // storeData is used.
                String type = "";
                if (actionData.has("type"))
                    type = actionData.getString("type");
                currentData = DataStore.getInstance().getData(dataManagerKey);
                if (currentData == null || currentData.isEmpty())
                    currentData = new JsonData();
                // Only values with an expiry keep the wrapper, so expiry travels with them; other
                // values are stored bare, as an object or a string.
                if (propValue.has("expiry"))
                    currentData.putData(property, propValue);
                else if (value.startsWith("{"))
                    currentData.putData(property, new JsonData(value));
                else
                    currentData.putStringAtPath(property, value);

                if(type != null && !type.isEmpty())
                    DataStore.getInstance().storeWithPolicy(dataManagerKey, currentData, type);
                else
                    DataStore.getInstance().storeData(dataManagerKey,currentData);

                break;
        }

        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    private void goBack() {
        // The action data goes to the activity so it can apply effects or targets named in the
        // action.
        activity.handleBack(actionData);
    }

    /**
     * Once-per-runner GETMEMBERPROFILE load using requestData.
     */
    private JsonData fetchMemberProfile(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETMEMBERPROFILE") && executedFlags.get("GETMEMBERPROFILE"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETMEMBERPROFILE", requestData);
            executedFlags.put("GETMEMBERPROFILE", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Validated form submission for SUBMITPROFILEUPDATE, with the same success and failure
     * handling as orderFrCard.
     */
    private JsonData submitProfileUpdate(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITPROFILEUPDATE", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Used by GETMOREDATA: the component's binding is cut to its first segment (for "Offers.list"
     * that is "Offers"), and loadMore is called for that data manager with an empty request.
     */
    private JsonData fetchContentPath(JsonData input, JsonData resultData) {
        String dataManagerKey;

        UiComponent currentNode = getCurrentNode();
        // Falls back to the root when target resolved to nothing, so an action on a list container
        // can still page it.
        if (currentNode == null)
            currentNode = getRootNode();

        if (currentNode == null) {
            setStatus("failed");
            resultData.putString("status", "failed");
            return resultData;
        }

        String binding = currentNode.getBinding();
        dataManagerKey = UiUtils.firstSegment(binding);

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadMore(activity, dataManagerKey, new JsonData());

        setStatus("success");
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Builds the preference update inside actionsData. Without a preferenceId, it is taken from
     * the view's action_param_tag. The opt-in state then comes from the view: the checked state
     * for SwitchCompat, otherwise the root's selection. Opt-outs and verified opt-ins send
     * SETUSERPREFERENCES; other opt-ins are handed to EligibilityManager.
     */
    private JsonData setUserPreferences(JsonData input, JsonData output) {
        // Edits go into the actionsData object taken from requestData, which is the object sent
        // with SETUSERPREFERENCES below.
        JsonData resultData = requestData.getObject("actionsData");
        String preferenceId = "";
        if(! resultData.has("preferenceId")){
            if (this.view != null) {
                // A preference id stored on the triggering view's tag fills in what the action
                // left out.
                Object preferenceTag = this.view.getTag(R.id.action_param_tag);
                if (preferenceTag != null) {
                    preferenceId = this.view.getTag(R.id.action_param_tag).toString();
                    resultData.putString("preferenceId", preferenceId);
                }

                if (this.view instanceof SwitchCompat) {
                    SwitchCompat compoundButton = (SwitchCompat) this.view;
                    boolean optIn = compoundButton.isChecked();
                    resultData.putBoolean("optInstatus", optIn);
                } else {
                    // Views other than SwitchCompat take the opt-in state from the root
                    // component's selection instead.
                    boolean optInstatus = rootNode.isSelected();
                    resultData.putBoolean("optInstatus", optInstatus);
                }
            }
        }else {
             preferenceId = resultData.getString("preferenceId");
        }
        boolean status = resultData.getBoolean("optInstatus");

        boolean verified = false;
        if(resultData.getBoolean("optInstatus")) {
            // The verification check is keyed by this runner's id and the preference id.
            if(EligibilityManager.INSTANCE.getAccessor().checkVerification(getActionId(), preferenceId)){
                verified = true;
            }

        }
        // Opt-outs and verified opt-ins are sent right away; other opt-ins go through verification
        if(verified || !status) {
            // When the preference update event fires, GETUSERPREFERENCES is dispatched as a
            // detached action, so preferences are refetched by a new runner.
            Callback callback = new Callback() {
                @Override
                public void onEvent() {
                    JsonData input = new JsonData();
                    input.putString("cmd", "GETUSERPREFERENCES");
                    ActionDispatcher.executeDetached(input);
                }
            };
            // The callback is registered again on each call, after unregistering by the same event
            // name.
            EventBus.instance.getBus().unregister("UserPreferenceUpdated");
            EventBus.instance.getBus().subscribe("UserPreferenceUpdated", callback);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SETUSERPREFERENCES", requestData);
        }else{
            // Unverified opt-ins send nothing here; EligibilityManager receives this runner and
            // takes over the flow.
            EligibilityManager.INSTANCE.getAccessor().subscribeEvents(this);
        }

        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Once-per-runner GETOFFERDETAILS load using requestData.
     */
    private JsonData fetchOfferDetails(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETOFFERDETAILS") && executedFlags.get("GETOFFERDETAILS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETOFFERDETAILS", requestData);
            executedFlags.put("GETOFFERDETAILS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Expands the resolved component on the UI thread, or else makes the tagged view VISIBLE.
     * Success is reported before the posted expand has run.
     */
    private JsonData showElement(JsonData input, JsonData output) {
        final String target = this.target;
        boolean isSuccess = false;
        if (getCurrentNode() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCurrentNode().expand();
                }
            });
            isSuccess = true;
        } else {
            View view = activity.findViewByTag(target);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                isSuccess = true;
            }
        }

        if (isSuccess) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Once-per-runner GETOFFERSBYCATEGORY load using requestData.
     */
    private JsonData fetchOffersByCategory(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETOFFERSBYCATEGORY") && executedFlags.get("GETOFFERSBYCATEGORY"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETOFFERSBYCATEGORY", requestData);
            executedFlags.put("GETOFFERSBYCATEGORY", true);
            output.putString("status", "success");
        }
        return output;
    }

    private JsonData showCustomPopup(JsonData input, JsonData resultData) {


        // Everything, including binding resolution, runs on the UI thread; the output is returned
        // without a status and setStatus is not called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String target = actionData.getString("target");
                if(target.startsWith("|~"))
                {
                    // A binding target is resolved against the root component's static parameters
                    // and written back into actionData, so the activity receives a plain popup
                    // name.
                    target = StringUtils.resolveExpression(target, rootNode.computeStaticParams());
                    actionData.putString("target", target);
                }
                activity.showCustomPopup(actionData);
            }
        });

        return resultData;
    }

    /**
     * Once-per-runner GETOFFERSBYRETAILER load using requestData.
     */
    private JsonData fetchOffersByRetailer(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETOFFERSBYRETAILER") && executedFlags.get("GETOFFERSBYRETAILER"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETOFFERSBYRETAILER", requestData);
            executedFlags.put("GETOFFERSBYRETAILER", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * After sending SUBMITSIGNUP, queues an AcquireBiometricAuthentication action; it runs once
     * this runner reaches success, and initialize takes its only key as the command because it has
     * no "cmd".
     */
    private JsonData submitSignup(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITSIGNUP", requestData);
            JsonData actionData = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
            pendingActions.push(actionData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Once-per-runner GETPAYMENTCARDCONFIG load; matchPaymentCardsRange relies on the status
     * recorded for this command.
     */
    private JsonData fetchPaymentCardConfig(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETPAYMENTCARDCONFIG") && executedFlags.get("GETPAYMENTCARDCONFIG"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETPAYMENTCARDCONFIG", requestData);
            executedFlags.put("GETPAYMENTCARDCONFIG", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Sends SUBMITCHECKIN on every call, with no guard or validation.
     */
    private JsonData submitCheckin(JsonData output) {
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITCHECKIN", requestData);
        output.putString("status", "success");
        return output;
    }

    /**
     * Once-per-runner GETPAYMENTTERMS load using requestData.
     */
    private JsonData fetchPaymentTerms(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETPAYMENTTERMS") && executedFlags.get("GETPAYMENTTERMS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETPAYMENTTERMS", requestData);
            executedFlags.put("GETPAYMENTTERMS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Sends a payment card under a one-time transaction token read from TxnTokenData. Card number
     * and expiry fields are encrypted with the token into secureFormData; all other fields are
     * copied as they are. The form data and the stored token are then cleared, so a later submit
     * needs a new token from LINKPAYMENTCARD.
     */
    private JsonData submitPaymentCard(JsonData input, JsonData output) {
        AppLog.debug("frictionDebugging*** ", "Submit PaymentCard ");
        JsonData cpsData = DataStore.getInstance().getData("TxnTokenData");
        JsonData cpsDataToken = null;
        if(cpsData!= null)
            cpsDataToken = cpsData.getObject("token");

        // Besides a valid form, a non-empty txnToken has to be stored; without one the submit
        // fails before anything is encrypted.
        boolean isValid = (validateForm(view) && this.formData != null
                && cpsDataToken != null && ! TextUtils.isEmpty(cpsDataToken.getString("txnToken")));
        if (isValid) {

           String key = cpsDataToken.getString("txnToken");
           JsonData secureFormData = new JsonData();
           // Iterates every collected form field, so fields outside the three card fields reach
           // the request unchanged.
           Iterator<String> iterator = this.formData.keys();

            while (iterator.hasNext()) {
                String fieldName = iterator.next();

                // Card fields are encrypted with the transaction token and masked in the plain form data
                if(fieldName.equalsIgnoreCase("CardNumberInput")||
                        fieldName.equalsIgnoreCase("ExpirationMonthInput")||
                        fieldName.equalsIgnoreCase("ExpirationYearInput")){
                    // Field names match case-insensitively, so "cardnumberinput" is encrypted too.
                    secureFormData.putString(fieldName, GeoUtils.encrypt(key, this.formData.getString(fieldName)));
                    this.formData.putString(fieldName,"XXXXXXXXXX");

                }else {
                    secureFormData.putString(fieldName, this.formData.getString(fieldName));
                }

            }

            // The masked form data is dropped and replaced with an empty object; only
            // secureFormData goes into the request.
            this.formData = null;
            this.formData = new JsonData("{}");
            // The token is cleared with the "secure" policy before sending, so each token is used
            // by one submit.
            DataStore.getInstance().storeWithPolicy("TxnTokenData", null, "secure");
            requestData.putData("secureFormData", secureFormData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITPAYMENTCARD", requestData);
            output.putString("status", "success");

        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Once-per-runner GETPERSONALPRICE load using requestData.
     */
    private JsonData fetchPersonalPrice(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETPERSONALPRICE") && executedFlags.get("GETPERSONALPRICE"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETPERSONALPRICE", requestData);
            executedFlags.put("GETPERSONALPRICE", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Validated form submission for SUBMITSWEEPSTAKE, with the same success and failure handling
     * as the other form commands.
     */
    private JsonData submitSweepstakes(JsonData resultData) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITSWEEPSTAKE", requestData);
            resultData.putString("status", "success");
        } else {
            setStatus("failed");
            resultData.putString("status", "failed");
        }
        return resultData;
    }

    /**
     * Once-per-runner GETRETAILERCARDS load using requestData.
     */
    private JsonData fetchRetailerCards(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETRETAILERCARDS") && executedFlags.get("GETRETAILERCARDS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETRETAILERCARDS", requestData);
            executedFlags.put("GETRETAILERCARDS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Runs the actions of the first case whose condition evaluates to "true", compared without
     * case. With a "cmd" key the cases sit in "cases" and each case's "actions" list runs as
     * separate runners; without it the list sits under the command name and each case's "actions"
     * object is built and applied through ActionDispatcher. No matching case reports failure.
     */
    private JsonData switchCases(JsonData input, JsonData output) {
        boolean success = false;
        // The labeled block lets one break leave both the loop and the if-else once a case
        // matches.
        label_success:
        {
            if (actionData.has("cmd")) {
                List<JsonData> cases = actionData.getList("cases");
                for (JsonData caseObj : cases) {
                    String condition = caseObj.getString("condition");
                    List<JsonData> actions = caseObj.getList("actions");
                    String result;
                    // Conditions with binding markers are resolved with the action input as
                    // context; plain ones are resolved and then evaluated as a formula against the
                    // same input.
                    if(condition.contains("|~"))
                        result = StringUtils.resolveExpression(condition, input);
                    else {
                        condition = StringUtils.resolveExpression(condition, null);
                        FormulaParser evaluator = new FormulaParser(condition);
                        result = evaluator.evaluateWithContext(input);
                    }

                    if ("true".equalsIgnoreCase(result)) {
                        if (cases.size() > 0) {
                            for (JsonData action : actions) {
                                // Each case action gets its own runner rooted at the current node
                                // and is not chained to this runner, so its status does not feed
                                // back here.
                                ActionRunner runner = new ActionRunner(getCurrentNode(), action, activity, view);
                                runner.execute(input);
                            }
                        }
                        // The first matching case succeeds
                        success = true;
                        break label_success;
                    }
                }
            } else {
                List<JsonData> cases = actionData.getList(command);
                for (JsonData caseObj : cases) {
                    String condition = caseObj.getString("condition");
                    JsonData action = caseObj.getObject("actions");
                    String result;
                    // In this form, binding conditions are resolved without the input as context,
                    // unlike the "cmd" form above.
                    if(condition.contains("|~"))
                        result = StringUtils.resolveExpression(condition, null);
                    else {
                        condition = StringUtils.resolveExpression(condition, null);
                        FormulaParser evaluator = new FormulaParser(condition);
                        result = evaluator.evaluateWithContext(input);
                    }

                    if ("true".equalsIgnoreCase(result)) {
                        // ActionDispatcher turns the case's action object into runners and applies
                        // them all with the input.
                        List<ActionRunner> actions = ActionDispatcher.buildActions(getCurrentNode(), action, activity, view);
                        if (getCurrentNode() != null) {
                            ActionDispatcher.applyAll(actions, input);
                        } else {
                            ActionDispatcher.applyAll(actions, input);
                        }
                        // Only the first matching case runs
                        success = true;
                        break;
                    }
                }
            }
        }

        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    private JsonData fetchRetailerDetails(JsonData input, JsonData resultData) {
        // No once-only guard: every call loads GETRETAILERDETAILS.
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETRETAILERDETAILS", requestData);
        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Runs the "syncActions" list in order, one after another. For [A, B, C] the loop pushes C, B,
     * A, so A is popped first; when A succeeds, its setStatus reaches this runner, which pops B,
     * and so on. This runner's own status becomes success only after the queue is empty, and a
     * failure stops the chain with later actions still queued.
     */
    private JsonData syncActions(JsonData input, JsonData output) {
        // Kept so every queued runner, and any runner resumed later, receives the same input as
        // the first one.
        syncInput = input;
        boolean success = false;
        if (actionData.has("cmd")) {
            List<JsonData> cases = actionData.getList("syncActions");
            // Pushed in reverse so the first action runs first
            for (int i = cases.size() - 1; i >= 0; i--) {
                JsonData caseObj = cases.get(i);
                pendingActions.push(caseObj);
            }
            runNextAction(input);
            success = true;
        }

        if (success) {
            output.putString("status", "success");
        } else {
            setStatus("failed");
        }

        return output;
    }

    /**
     * The first call clears earlier loyalty-card range matches and their selection, then loads
     * GETRETAILERS only when RetailerDetailsData is missing or empty, so cached retailer details
     * are reused.
     */
    private JsonData fetchRetailers(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETRETAILERS") && executedFlags.get("GETRETAILERS"))
            output.putString("status", "success");

        else {
            executedFlags.put("GETRETAILERS", true);

            // Clear the matched retailers data.
            DataStore.getInstance().storeWithPolicy("MatchingLoyaltyCardRangeData", null, "no");
            SelectionState.getInstance().removeSelection( "MatchingLoyaltyCardRangeData.retailers[selected]");

            JsonData serverRespData = DataStore.getInstance().getData("RetailerDetailsData");
            if (serverRespData == null || serverRespData.size() <= 0) {
                ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETRETAILERS", requestData);
            }
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * The status follows whether the activity showed the system popup.
     */
    private JsonData showSystemPopup(JsonData input, JsonData output) {
        boolean success = activity.showSystemPopup(actionData);
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Once-per-runner GETRETAILERRULES load; neither path writes a status into the output.
     */
    private JsonData fetchRetailerRules(JsonData input, JsonData resultData) {
        if (executedFlags.containsKey("GETRETAILERRULES") && executedFlags.get("GETRETAILERRULES"))
            return resultData;
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETRETAILERRULES", requestData);
        executedFlags.put("GETRETAILERRULES", true);
        return resultData;
    }

    /**
     * Schedules the action's child "actions" after timeInterval. A "page" scope posts on the
     * activity's UI handler and anything else on the main handler. Success is reported at
     * scheduling time, before the first run.
     */
    private JsonData startTimer(JsonData input, JsonData output) {
        String interval = actionData.getString("timeInterval");
        int millis = GeoUtils.parseMillis(interval);

        Handler handler;

        if ("page".equalsIgnoreCase(scope))
            handler = activity.getUiHandler();
        else
            handler = activity.getMainHandler();
        // The first run uses the current input; RepeatingAction reposts itself with the same delay
        // while "repeat" is not false.
        Runnable r = new RepeatingAction(millis, actionData, input, handler);
        handler.postDelayed(r, millis);
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Same pattern as fetchCatalog for GETREWARDSINPROGRESS.
     */
    private JsonData fetchRewardsInProgress(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETREWARDSINPROGRESS") && executedFlags.get("GETREWARDSINPROGRESS"))
            output.putString("status", "success");
        else {
            JsonData resultData = new JsonData();
            if (actionData != null) {
                resultData.putData("actionsData", this.actionData);
            }
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETREWARDSINPROGRESS", resultData);
            executedFlags.put("GETREWARDSINPROGRESS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Also serves TOGGLEMEMBERIDSTATUS; both send the validated form as SUBMITMEMBERIDSTATUS.
     */
    private JsonData submitMemberIdStatus(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITMEMBERIDSTATUS", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData fetchSecurityQuestions(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETSECURITYQUESTIONS") && executedFlags.get("GETSECURITYQUESTIONS"))
            output.putString("status", "success");

        else {
            // The flag is set before validation, so a failed validation still blocks another
            // attempt on this runner.
            executedFlags.put("GETSECURITYQUESTIONS", true);
            boolean isValid = validateForm(view) && this.formData != null;
            if (isValid) {
                requestData.putData("formData", this.formData);
                ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETSECURITYQUESTIONS", requestData);
                output.putString("status", "success");
            } else {
                setStatus("failed");
                output.putString("status", "failed");
            }
        }
        return output;
    }

    /**
     * Switches the tagged EditText between masked and plain text: no transformation method means
     * plain, so a password transformation is added; an existing one is removed. The component must
     * resolve and the view must be found, otherwise the command fails.
     */
    private JsonData togglePasswordMask(JsonData input, JsonData output) {

        if (getCurrentNode() == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }

        String binding = actionData.getString("target");
        EditText actPin = null;
        if (activity.customPopupRoot.isShown())
            actPin = (EditText) activity.customPopupRoot.findViewWithTag(binding);
        else
            actPin = (EditText) activity.pageRoot.findViewWithTag(binding);

        if (actPin == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }

        if (actPin.getTransformationMethod() == null)
            actPin.setTransformationMethod(new PasswordTransformationMethod());
        else
            actPin.setTransformationMethod(null);

        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Starts the payment-card link flow: the TxnTokenListener is registered before LINKPAYMENTCARD
     * is sent, so the token event can start SUBMITPAYMENTCARD with this runner's request data. The
     * runner stays "waiting" until a later status reaches it.
     */
    private JsonData linkPaymentCard(JsonData input, JsonData output) {
        AppLog.debug("frictionDebugging*** ", "TXN Token");
        EventBus.instance.getBus().unregister("TxnTokenDataAvailable");
        EventBus.instance.getBus().subscribe("TxnTokenDataAvailable", new TxnTokenListener(this));
        setStatus("waiting");
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "LINKPAYMENTCARD", requestData);
        output.putString("status", "waiting");
        return output;
    }

    /**
     * Flips the resolved component's selection; without a resolved component the command fails.
     */
    private JsonData toggleSelection(JsonData input, JsonData output) {
        if (getCurrentNode() == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        getCurrentNode().toggleSelected();
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Walks the tree, collecting each input's value into formData under the component name and
     * returning false if a required input is empty or unselected. For a page holding an empty
     * required text field "Email" and a switch "Opt", formData gets both entries and the result is
     * false. Components of other types add nothing.
     */
    private boolean isNodeValid(UiComponent node) {
        if(node== null)
            return true;
        boolean status = true;
        if (node.isPage()) {
            ContainerElement container = (ContainerElement) node;
            for (UiComponent child : container.getChildren()) {
                // &= rather than && keeps the recursion going after the first invalid child, so
                // every field still reaches formData.
                status &= isNodeValid(child);
            }
        } else if (node instanceof TextFieldComponent) {
            TextFieldComponent textComponent = (TextFieldComponent) node;
            String fdata = textComponent.getText();

            if (textComponent.format != null) {
                // With a format attached, the stored value is the masked form of the entered text,
                // and the required check uses that value.
                fdata = textComponent.format.formatMasked(fdata);
            }


            if (TextUtils.isEmpty(fdata) && textComponent.isRequired())
                status = false;
            formData.putString(node.name, fdata);
        } else if (node instanceof DateInputElement) {
            DateInputElement dtComponent = (DateInputElement) node;
            String fdata = dtComponent.getText();
            if (TextUtils.isEmpty(fdata) && dtComponent.isRequired())
                status = false;
            formData.putString(node.name, fdata);
        } else if (node instanceof ImageComponent) {
            // Image components count as checkboxes: their selection is stored, and required ones
            // must be selected.
            formData.putBoolean(node.name, ((ImageComponent) node).selected);
            if (! ((ImageComponent) node).isSelected() && ((ImageComponent) node).isRequired())
                status = false;
        } else if (node instanceof SwitchComponent) {
            // Switches store their state and never make the form invalid.
            formData.putBoolean(node.name, ((SwitchComponent) node).selected);

        }
        return status;
    }


    /**
     * Once-per-runner GETTRANSACTIONDETAIL load; the flag is recorded before the call.
     */
    private JsonData fetchTransactionDetail(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETTRANSACTIONDETAIL") && executedFlags.get("GETTRANSACTIONDETAIL"))
            output.putString("status", "success");
        else {
            executedFlags.put("GETTRANSACTIONDETAIL", true);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETTRANSACTIONDETAIL", requestData);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Records isLocationPromptShown in session data before asking, so the prompt counts as shown
     * whatever the user answers; the status follows the activity's permission check.
     */
    private JsonData triggerLocationPrompt(JsonData input, JsonData output) {
        JsonData sessionDataObj = DataStore.getInstance().getData("Internal_SessionData");
        if (sessionDataObj == null || sessionDataObj.isEmpty())
            sessionDataObj = new JsonData();
        JsonData value = new JsonData();
        value.putBoolean("value", true);
        sessionDataObj.putData("isLocationPromptShown", value);
        DataStore.getInstance().storeWithPolicy("Internal_SessionData", sessionDataObj, "no");
        if (activity.checkLocationPermission(actionData)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData acquireBiometric(JsonData input, JsonData output) {
        // an API step's status (and so this queued step) may arrive on the load's worker thread
        activity.runOnUiThread(activity::showFingerprintLoginPrompt);
        // Success is reported once the prompt is posted, not when the user answers it.
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Once-per-runner GETTRANSACTIONSHISTORY load using requestData.
     */
    private JsonData fetchTransactionsHistory(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETTRANSACTIONSHISTORY") && executedFlags.get("GETTRANSACTIONSHISTORY"))
            output.putString("status", "success");

        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETTRANSACTIONSHISTORY", requestData);

            executedFlags.put("GETTRANSACTIONSHISTORY", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Same as triggerLocationPrompt, for the notification permission and the
     * isNotificationPromptShown marker.
     */
    private JsonData triggerNotificationPrompt(JsonData input, JsonData output) {
        JsonData sessionDataObj = DataStore.getInstance().getData("Internal_SessionData");
        if (sessionDataObj == null || sessionDataObj.isEmpty())
            sessionDataObj = new JsonData();
        JsonData value = new JsonData();
        value.putBoolean("value", true);
        sessionDataObj.putData("isNotificationPromptShown", value);
        DataStore.getInstance().storeWithPolicy("Internal_SessionData", sessionDataObj, "no");

        if (activity.checkNotificationPermission(actionData)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Activates an offer, or first walks the user through its unmet requirements. The offer's
     * binding key is derived from the offerId binding and kept in Internal_FrictionData with the
     * original action, so updateOfferRequirementStatus can re-run it later. Met requirements lead
     * straight to OFFEROPTIN; otherwise the popup mapped to the first unmet requirement is shown.
     */
    private JsonData activateOffer(JsonData input, JsonData output) {
        AppLog.debug("frictionDebugging*** ", "cmdActivateOffer");
        String offerSourceBindingKey = "";
        String requirementPageMapping = "";
        String requirement = "";
        //Store actionData this offer details
        JsonData frictionData = new JsonData();
        frictionData.putData("activateOfferActionData", actionData);
        JsonData pathParamsObj = actionData.getObject("pathParams");
        String id = pathParamsObj.getString("offerId");

        if (!TextUtils.isEmpty(id)) {
            // The binding prefix is cut out: "|~Offers.list[selected].id~|" gives
            // "Offers.list[selected]", whose first segment "Offers" becomes the data manager key.
            // A space after "|~" stays in the key.
            if (id.contains(".id ~|")) {
                offerSourceBindingKey = id.replace(".id ~|", "");
                offerSourceBindingKey = offerSourceBindingKey.replace("|~", "");
            }

            if (id.contains(".id~|")) {
                offerSourceBindingKey = id.replace(".id~|", "");
                offerSourceBindingKey = offerSourceBindingKey.replace("|~", "");
            }

            frictionData.putString("currentBinding", offerSourceBindingKey);
            frictionData.putString("currentDataManagerKey", offerSourceBindingKey.split("\\.")[0]);
            DataStore.getInstance().storeWithPolicy("Internal_FrictionData",
                    frictionData, "no");

            // Only an allRequirementsMet value of "No" (any case) starts the requirement flow; any
            // other value opts in straight away.
            boolean hasUnmetRequirements = (StringUtils.resolve("|~ " + offerSourceBindingKey + ".derivedData.allRequirementsMet ~|"))
                    .equalsIgnoreCase("No");

            if (hasUnmetRequirements) {
                List<String> reqOrderList = new ArrayList<>();
                JsonData settingsData = DataStore.getInstance().getData("SettingsData");
                // Requirement order comes from SettingsData when present, otherwise from a
                // pipe-separated static content string, where "Email|Phone" becomes ["Email",
                // "Phone"].
                if (settingsData != null && settingsData.has("frictionOfferRequirementOrder")) {
                    reqOrderList = DataStore.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
                } else {
                    String[] requirementArray = (StringUtils.resolve("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|")).split("\\|");
                    reqOrderList = new ArrayList<>(Arrays.asList(requirementArray));
                }

                // Pick the first unmet requirement and the popup page mapped to it
                for (String reqOrder : reqOrderList) {
                    String statusValue = (StringUtils.resolve("|~ " + offerSourceBindingKey + ".requirements." + reqOrder + " ~|"));

                    // When the action names satisfyRequirement, only that unmet requirement can be
                    // picked; others are skipped.
                    if (statusValue.equalsIgnoreCase("NO")) {
                        if (actionData.has("satisfyRequirement")) {
                            String requirementKey = actionData.getString("satisfyRequirement");
                            if (!requirementKey.equalsIgnoreCase(reqOrder)) {
                                continue;
                            }
                        }
                        // The popup page for the requirement is looked up the same way as the
                        // order: SettingsData first, then static content.
                        if (settingsData != null && settingsData.has("frictionOfferRequirementPageMapping")) {
                            requirementPageMapping = (StringUtils.resolve("|~ SettingsData." + "frictionOfferRequirementPageMapping." + reqOrder + " ~|"));
                        } else {
                            requirementPageMapping = (StringUtils.resolve("|~ StaticContent."
                                    + "AppFrictionSettings.frictionOfferRequirementPageMapping." + reqOrder + ".value ~|"));
                        }
                        requirement = reqOrder;
                        frictionData.putString("currentRequirement", requirement);
                        frictionData.putString("currentRequirementPopUp", requirementPageMapping);
                        DataStore.getInstance().storeWithPolicy("Internal_FrictionData",
                                frictionData, "no");
                        break;
                    }
                }
                // The popup action is built as JSON text and run by a new runner, so its status
                // stays separate from this one.
                if (!TextUtils.isEmpty(requirementPageMapping)) {
                    String popupActionString = "{\"cmd\":\"ShowCustomPopup\",\"target\":\"" + requirementPageMapping + "\",\"targetEffect\":\"FadeIn\"}";
                    JsonData popupAction = new JsonData(popupActionString);
                    ActionRunner runner = new ActionRunner(rootNode, popupAction, activity, view);
                    runner.execute(null);
                }
            } else {
                offerOptIn(null, output);
            }
        }
        // The output reports success on every path, including an empty offerId or no popup found;
        // the runner's own status is not set here.
        output.putString("status", "success");
        return output;
    }

    /**
     * Flips single-swipe enrollment for every eligible payment card at once. The new state is the
     * opposite of the stored global toggle: "true" leads to opt-out, and any other value parses as
     * false and leads to opt-in. Cards in progress, cards without the toggle enabled, and cards
     * already in the target state are left out.
     */
    private JsonData globalOptInCards(JsonData input, JsonData output) {

        if (actionData == null)
            actionData = new JsonData();
        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null)
            postParams = new JsonData("{}");

        JsonData cardsData = DataStore.getInstance().getData("RetailerCardsData");
        String status = cardsData.getValueAt("derivedData.paymentCards.globalSingleSwipeToggleStatus");
        boolean optInStatus = !(Boolean.parseBoolean(status));
        List<JsonData> paymentCardList = cardsData.getList("paymentCards");

        List<JsonData> postParamList = new ArrayList<JsonData>();
        for (JsonData paymentCard : paymentCardList) {
            String checkIfOptIn = paymentCard.getValueAt("enrollmentStatus.SingleSwipe");
            if (checkIfOptIn.equalsIgnoreCase("INPROGRESS"))
                continue;
            String isSingleSwipeReq = paymentCard.getValueAt("derivedData.singleSwipeToggleEnabled");
            if (isSingleSwipeReq.equalsIgnoreCase("true")) {
                JsonData json = new JsonData();
                json.putString("virtualCardNumber", paymentCard.getString("virtualCardNumber"));
                json.putString("retailerId", paymentCard.getString("orgRetailerId"));
                JsonData enrollmentStatusObj = new JsonData("{}");

                // With optInStatus true, a card at OPTOUT gets OPTIN while a card already at OPTIN
                // is skipped; the opposite holds for opt-out.
                if (optInStatus && !paymentCard.getValueAt("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                    enrollmentStatusObj.putString("singleSwipe", "OPTIN");
                } else if (!optInStatus && !paymentCard.getValueAt("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                    enrollmentStatusObj.putString("singleSwipe", "OPTOUT");
                } else
                    continue;

                json.putData("enrollmentStatus", enrollmentStatusObj);
                postParamList.add(json);
            }
        }
        // A request goes out only when some card changes; putDataList sets "cards" to this list in
        // postParams.
        if (postParamList.size() > 0) {
            postParams.putDataList("cards", postParamList);
            actionData.putData("postParams", postParams);
            requestData.putData("actionsData", actionData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "OPTCARDFORSINGLESWIPE", requestData);
        }
        output.putString("status", "success");
        return output;
    }

    /**
     * The status follows whether LocationPermissions granted precise location.
     */
    private JsonData triggerPreciseLocationPrompt(JsonData input, JsonData output) {
        if (LocationPermissions.Companion.getAccessor().grantPrecisePermission(actionData)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * The reward code is URL-encoded in formData before the form is sent.
     */
    private JsonData submitRewardCode(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            String value = this.formData.getString("RewardCodeInput");
            String encodedVal = StringUtils.urlEncode(value);
            this.formData.putString("RewardCodeInput",encodedVal);

            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITREWARDCODEACTIVATION", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Popups are closed on the calling thread and navigation is posted to the UI thread; neither
     * status nor output is set.
     */
    private JsonData goTo(JsonData input, JsonData output) {
        activity.closeAllPopups();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.navigateToPage(actionData, "");
            }
        });
        return output;
    }

    private JsonData unlinkRetailerCardForFr(JsonData input, JsonData output) {
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "UNLINKRETAILERCARDFORFR", requestData);
        output.putString("status", "success");
        return output;
    }

    /**
     * Runs the effect named by targetEffect on the resolved component's view. Missing node, view
     * holder, view or effect name fails; an unknown effect name does nothing and still reports
     * success. Duration defaults to 500 ms unless "duration" is given.
     */
    private JsonData animate(JsonData input, JsonData output) {

        UiComponent comp = getCurrentNode();
        if (comp == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }

        if (getCurrentNode().getViewHolder() == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }

        View animationView = getCurrentNode().getViewHolder().getView();

        if (animationView == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }

        String animtype = getProperty("targetEffect");
        if (TextUtils.isEmpty(animtype)) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }

        int duration = 500;
        String durationStr = actionData.getString("duration");
        if (!TextUtils.isEmpty(durationStr)) {
            duration = GeoUtils.parseMillis(durationStr);
        }

        switch (animtype.toUpperCase()) {
            case "ZOOMIN":
                Animation anim = ViewAnimations.loadAnimation(getCurrentNode().getActivity(), "ZoomIn");
                getCurrentNode().getViewHolder().getView().startAnimation(anim);
                break;
            // The node's selected target serves as a running flag: it is "Started" while the zoom
            // runs and "Completed" after twice the animation's duration. With a 300 ms animation,
            // a second call within 600 ms is skipped.
            case "ZOOMINOUT":
                // Skip while a previous zoom-in-out is still running
                if (TextUtils.isEmpty(getCurrentNode().getSelectedTarget()) || getCurrentNode().getSelectedTarget().equalsIgnoreCase("Completed")) {
                    anim = ViewAnimations.loadAnimation(getCurrentNode().getActivity(), "ZoomInOut");
                    getCurrentNode().getViewHolder().getView().startAnimation(anim);
                    getCurrentNode().setPendingTarget("Started");
                    activity.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentNode().setPendingTarget("Completed");
                        }
                    }, anim.getDuration() * 2);
                }
                break;
            case "ZOOMOUT":
                anim = ViewAnimations.loadAnimation(getCurrentNode().getActivity(), "ZoomOut");
                getCurrentNode().getViewHolder().getView().startAnimation(anim);
                break;
            case "PROGRESSMOVE":
                // The progress effects only apply when the root component is a ProgressElement;
                // otherwise they do nothing.
                if (rootNode instanceof ProgressElement) {
                    // Widths are not known before layout; wait for it
                    if (getCurrentNode().getParent().getMeasuredWidth() == -1 || getCurrentNode().getMeasuredWidth() == -1) {
                        final int millis = duration;
                        getCurrentNode().getViewHolder().getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The slide distance is the free width times the progress
                                // fraction: a 300 px parent, a 20 px node and a fraction of 0.5
                                // give 140 px.
                                float endPoint = ((float) (getCurrentNode().getParent().getMeasuredWidth() - getCurrentNode().getMeasuredWidth())) * ((ProgressElement) rootNode).getProgressFraction();
                                ViewAnimations.slideX(endPoint, getCurrentNode(), millis);
                                // Removing the listener after the first pass makes the move run
                                // once.
                                getCurrentNode().getViewHolder().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    } else {
                        float endPoint = ((float) (getCurrentNode().getParent().getMeasuredWidth() - getCurrentNode().getMeasuredWidth())) * ((ProgressElement) rootNode).getProgressFraction();
                        ViewAnimations.slideX(endPoint, getCurrentNode(), duration);
                    }
                }
                break;
            case "PROGRESSFILL":
                if (rootNode instanceof ProgressElement) {
                    View progressView = ((ProgressElement) rootNode).getProgressView();
                    if (progressView != null) {
                        AnimatorSet animSet = new AnimatorSet();
                        ObjectAnimator animator = ObjectAnimator.ofFloat(progressView, View.SCALE_X, 0, 1);
                        // Pivoting at the left edge makes the bar grow from left to right as its X
                        // scale goes from 0 to 1.
                        progressView.setPivotX(0);
                        progressView.setPivotY(0);
                        animator.setDuration(duration);
                        animSet.playTogether(animator);
                        animSet.start();
                    }
                }
                break;
            case "PROGRESSCOUNTER":


                float currentValue, totalValue = 0.0f;
                if (rootNode instanceof ProgressElement) {
                    if (rootNode instanceof ProgressElement) {
                        totalValue = ((ProgressElement) rootNode).getTotal();
                        currentValue = ((ProgressElement) rootNode).getProgress();
                    } else {
                        totalValue = actionData.getFloat("totalValue");
                        currentValue = actionData.getFloat("progressValue");
                    }
                    // The text counts from the total down to what is left: a total of 100 with
                    // progress 30 animates from 100 to 70.
                    float progressBalance = totalValue - currentValue;
                    ViewAnimations.animateText(totalValue, progressBalance, getCurrentNode(), duration);
                }
                break;
            case "COUNTER":
                // Start defaults to 0; end falls back to the component's own value when that is
                // numeric. A non-numeric start or end string makes Float.parseFloat throw.
                String startStr = actionData.getString("start");
                float start = 0, end = 0;
                if (!TextUtils.isEmpty(startStr))
                    start = Float.parseFloat(startStr);

                String endStr = actionData.getString("end");
                if (!TextUtils.isEmpty(endStr))
                    end = Float.parseFloat(endStr);
                else if (StringUtils.isFloat(getCurrentNode().getValue()))
                    end = Float.parseFloat(getCurrentNode().getValue());
                ViewAnimations.animateText(start, end, getCurrentNode(), duration);
                break;
        }

        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Hides the resolved component on the UI thread, or else makes the tagged view INVISIBLE,
     * which keeps its layout space. Success is reported before the posted call runs.
     */
    private JsonData hideElement(JsonData input, JsonData output) {
        boolean isSuccess = false;
        if (getCurrentNode() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCurrentNode().setHidden();
                }
            });
            isSuccess = true;
        } else {
            View view = activity.findViewByTag(target);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
                isSuccess = true;
            }
        }

        if (isSuccess) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    /**
     * Puts the selected payment card's virtualCardNumber and retailerId straight into postParams,
     * not into a cards list, and sends UNLINKPAYMENTCARD.
     */
    private JsonData unlinkPaymentCard(JsonData input, JsonData resultData) {

        if (actionData == null)
            actionData = new JsonData();
        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null)
            postParams = new JsonData("{}");

        String virtualCardNumber = StringUtils.resolveExpression("|~"
                + "RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
        String retailerId = StringUtils.resolveExpression("|~"
                + "RetailerCardsData.paymentCards[selected].retailerId~|", null);
        postParams.putString("virtualCardNumber", virtualCardNumber);
        postParams.putString("retailerId", retailerId);
        actionData.putData("postParams", postParams);
        requestData.putData("actionsData", actionData);

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "UNLINKPAYMENTCARD", requestData);

        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * goBack runs on the UI thread while success is reported right away.
     */
    private JsonData back(JsonData input, JsonData output) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goBack();
            }
        });
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Validated form submission sent as OPTPAYMENTCARD.
     */
    private JsonData submitOptPaymentCard(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "OPTPAYMENTCARD", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData unlinkRetailerCard(JsonData input, JsonData output) {

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "UNLINKRETAILERCARD",  requestData);
        output.putString("status", "success");
        return output;
    }

    /**
     * Opens the fingerprint popup in verify mode and reports success at once.
     */
    private JsonData biometricAuthentication(JsonData input, JsonData output) {
        activity.showFingerprintPopup(actionData, "verifyMode");
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Validated form submission for LINKRETAILERCARDFORFR.
     */
    private JsonData linkRetailerCardForFr(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "LINKRETAILERCARDFORFR", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * A location request is made only when no CurrentLocation is stored; success is reported
     * either way, before any fix arrives.
     */
    private JsonData updateLocation(JsonData input, JsonData output) {
        JsonData locationData = DataStore.getInstance().getData("CurrentLocation");
        if (locationData == null) {
            activity.getLocationPermissionHelper().requestLocation();
        }
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    private JsonData clearPageStack(JsonData input, JsonData output) {
        boolean success = activity.clearPageStack();
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Validated form submission for LINKRETAILERCARD.
     */
    private JsonData linkRetailerCard(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "LINKRETAILERCARD", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * No once-only guard; like the catalog loads, it sends a fresh request holding only
     * actionsData.
     */
    private JsonData updateMemberAttributes(JsonData input, JsonData output) {
        JsonData resultData = new JsonData();
        if(actionData!= null)
            resultData.putData("actionsData", this.actionData);

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "UPDATEMEMBERATTRIBUTES", resultData);
        output.putString("status", "success");
        return output;
    }

    /**
     * Called with this runner; the action's target is passed to ActionTracker as the category key.
     */
    private JsonData clearStalledCategory(ActionRunner actionRunner, JsonData input, JsonData output) {
        String key = actionRunner.getActionData().getString("target");
        ActionTracker.Companion.getInstance().trackAction(key);
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Loads API error suppression settings from static content. When the content is not there yet,
     * an ActionLaunchCallback re-runs this same command once the content's status event fires;
     * otherwise the parsed name-value pairs are stored with policy "no".
     */
    private JsonData loadAppApiErrorSuppression(JsonData input, JsonData output) {

        JsonData parsedData = UiUtils.parseNameValues("|~ StaticContent.AppSuppressAPIError.Container." +
                "SuppressAPIErrorContainer ~|");

        if (parsedData.isEmpty()) {
            // Content not loaded yet: retry this action once it becomes available
            String appSuppressAPIErrorData = new String("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            JsonData suppressAppApiAction = new JsonData(appSuppressAPIErrorData);

            if (activity == null) {
                // Child runners have no activity of their own, so the shared activity instance is
                // used for the callback.
                activity = CcmdActivity.instance;
            }

            Callback suppressCallback = new ActionLaunchCallback(suppressAppApiAction, activity);
            EventBus.instance.getBus().subscribe("AppSuppressAPIError" + ContentManager.statusSuffix, suppressCallback);
        } else {
            DataStore.getInstance().storeWithPolicy("AppApiErrorSuppressionData", parsedData, "no");
        }

        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Sends UPDATEOFFERREQUIREMENTSTATUS. When a requirement popup is recorded in
     * Internal_FrictionData, it also queues ACTIVATEOFFER and then a close of that popup; the
     * stack is LIFO, so once this runner succeeds the popup closes first and the offer is
     * activated again, which picks the next unmet requirement.
     */
    private JsonData updateOfferRequirementStatus(JsonData input, JsonData output) {
        AppLog.debug("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");

        JsonData frictionDataObj = DataStore.getInstance().getData("Internal_FrictionData");
        if (frictionDataObj != null && frictionDataObj.has("currentRequirementPopUp")) {
            // Queue re-activation of the offer and closing of the requirement popup
            JsonData activateOfferActionData = frictionDataObj.getObject("activateOfferActionData");
            if (!activateOfferActionData.has("cmd"))
                activateOfferActionData.putString("cmd", "ACTIVATEOFFER");
            pendingActions.push(activateOfferActionData);

            String closePopUpKey = "{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\""
                    + frictionDataObj.getString("currentRequirementPopUp") +
                    "\",\"targetEffect\":\"FadeOut\"}";
            AppLog.debug("frictionDebugging*** ", "closeCustomPopupAction = " + closePopUpKey);
            JsonData closePopUpAction = new JsonData(closePopUpKey);
            pendingActions.push(closePopUpAction);
        }

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "UPDATEOFFERREQUIREMENTSTATUS", requestData);

        executedFlags.put("UPDATEOFFERREQUIREMENTSTATUS", true);

        output.putString("status", "success");
        return output;
    }

    /**
     * Resolves a binding target against the root's static parameters on the calling thread, unlike
     * showCustomPopup, and the status follows whether the activity closed the popup.
     */
    private JsonData closeCustomPopup(JsonData input, JsonData output) {
        String target = actionData.getString("target");
        if(target.startsWith("|~"))
        {
            target = StringUtils.resolveExpression(target, rootNode.computeStaticParams());
            actionData.putString("target", target);
        }

        boolean success = activity.closePopup(actionData);
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Sends LOCATIONCLICK on every call with requestData.
     */
    private JsonData locationClick(JsonData resultData) {
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "LOCATIONCLICK", requestData);

        resultData.putString("status", "success");
        return resultData;
    }

    /**
     * Once-per-runner UPDATERETAILERRULES load; neither path writes a status into the output.
     */
    private JsonData updateRetailerRules(JsonData input, JsonData output) {
        if (executedFlags.containsKey("UPDATERETAILERRULES") && executedFlags.get("UPDATERETAILERRULES"))
            return output;

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "UPDATERETAILERRULES", requestData);
        executedFlags.put("UPDATERETAILERRULES", true);
        return output;
    }

    /**
     * Collapses the resolved component on the UI thread, or else sets the tagged view to GONE,
     * which frees its layout space, unlike hideElement.
     */
    private JsonData collapseElement(JsonData input, JsonData output) {
        boolean isSuccess = false;
        if (getCurrentNode() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCurrentNode().collapse();
                }
            });
            isSuccess = true;
        } else {
            View view = activity.findViewByTag(target);
            if (view != null) {
                view.setVisibility(View.GONE);
                isSuccess = true;
            }
        }

        if (isSuccess) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Two login paths. A fingerprint login with input passes that input as the form data without
     * validating the form; otherwise the form is validated and, when biometrics are available, an
     * AcquireBiometricAuthentication action is queued to run after success. Both paths send the
     * request built here, not requestData.
     */
    private JsonData submitLogin(JsonData input, JsonData output) {

        JsonData loginRequest = new JsonData();

        if (input != null && actionData.getBoolean("isFingerprintLogin")) {
            loginRequest.putData("formData", input);
            loginRequest.putData("actionsData", this.actionData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITLOGIN", loginRequest);
            output.putString("status", "success");
        } else {
            boolean isValid = validateForm(view) && this.formData != null;
            if (isValid) {
                loginRequest.putData("formData", this.formData);
                loginRequest.putData("actionsData", this.actionData);
                ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "SUBMITLOGIN", loginRequest);
                if (LoginStorage.isBiometricAvailable()) {
                    //create an action to load biometrics
                    JsonData actionData = new JsonData("{\"AcquireBiometricAuthentication\":" +
                            " {}}");
                    pendingActions.push(actionData);
                }
                output.putString("status", "success");
            } else {
                setStatus("failed");
                output.putString("status", "failed");
            }
        }
        return output;
    }

    /**
     * Validated form submission for VALIDATEEMAIL.
     */
    private JsonData validateEmail(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "VALIDATEEMAIL", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Mirror of selectElement: the component is deselected, or else the tagged view is unselected.
     */
    private JsonData deselectElement(JsonData input, JsonData output) {
        boolean isSuccess = false;
        if (getCurrentNode() != null) {
            getCurrentNode().deselect();
            isSuccess = true;
        } else {
            View view = activity.findViewByTag(target);
            if (view != null) {
                view.setSelected(false);
                isSuccess = true;
            }
        }
        if (isSuccess) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    /**
     * Validated form submission for VALIDATEPHONE.
     */
    private JsonData validatePhone(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "VALIDATEPHONE", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * The action is wrapped under its command name, the key form initialize accepts, and passed
     * with the permission request. Only when the permission is already granted is the resolved
     * number dialled; otherwise the command fails.
     */
    private JsonData dialPhone(JsonData input, JsonData output) {
        boolean success = false;
        JsonData enhData = new JsonData("{}");
        enhData.putData(command, actionData);
        boolean permGranted = activity.requestPermission(Manifest.permission.CALL_PHONE, rootNode, enhData);
        if (permGranted) {
            String phone = actionData.getValueAt("target");
            phone = StringUtils.resolveExpression(phone, null);
            success = AppActions.getInstance().callPhone(phone);
        }
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Strips binding markers from target, so "|~ Offers.list ~|" becomes "Offers.list". The list
     * is mapped by key, nested under the segments of dataContainer after the first, and stored
     * under the first segment. Any exception sets "failed". The output carries no status either way.
     */
    private JsonData mapData(JsonData input, JsonData output) {
        try {
            String mapKey = actionData.getString("key");
            String destPath = actionData.getString("dataContainer");
            String sourcePath = actionData.getString("target");
            sourcePath = sourcePath.replace("|~", "").replace("~|", "").trim();

            // DataList.mapBy turns the stored list into an object keyed by each item's "key"
            // field.
            JsonData collection = new DataList(DataStore.getInstance().getList(sourcePath)).mapBy(mapKey);

            List<String> paths = new ArrayList<>(Arrays.asList(destPath.split("\\.")));
            // For a dataContainer of "OfferMap.byId", "OfferMap" is taken off as the container and
            // the collection is nested under ["byId"].
            String dataManagerKey = paths.remove(0);
            collection.nestKeys(paths);
            DataStore.getInstance().storeData(dataManagerKey, collection);

            setStatus("success");
        } catch (Exception e) {
            setStatus("failed");
        }

        return output;
    }

    /**
     * Same as submitRewardCode but sent as VALIDATEREWARDCODE, with the code URL-encoded first.
     */
    private JsonData validateRewardCode(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            String value = this.formData.getString("RewardCodeInput");
            String encodedVal = StringUtils.urlEncode(value);
            this.formData.putString("RewardCodeInput",encodedVal);
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "VALIDATEREWARDCODE", requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Disables the resolved component or the tagged view; success is reported even when neither is
     * found.
     */
    private JsonData disableElement(JsonData input, JsonData output) {
        if (getCurrentNode() != null)
            getCurrentNode().disable();
        else {
            View view = activity.findViewByTag(target);
            if (view != null) {
                view.setEnabled(false);
            }
        }
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Finds which retailers' card ranges contain the number typed into the root text field.
     * Numbers under 8 characters clear earlier matches and fail. One match is selected at index 0
     * and succeeds; several matches, when the action has "cmd", run its conflictActions and
     * succeed; zero matches fail after storing an empty result.
     */
    private JsonData matchLoyaltyCardsRange(JsonData input, JsonData output) {

        if (!(rootNode instanceof TextFieldComponent)) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            String LoyaltyCardNumber = this.formData.getString(rootNode.getName());
            // For example "1234567" is 7 characters, so it takes the clearing branch below.
            boolean isMatchingFound = !TextUtils.isEmpty(LoyaltyCardNumber) && LoyaltyCardNumber.length() >= 8;
            if (isMatchingFound) {

                JsonData matchingRetailerData = new JsonData("{}");
                JsonData retailerDetailsData = DataStore.getInstance().getData("RetailerDetailsData");
                if (retailerDetailsData == null) {
                    setStatus("failed");
                    output.putString("status", "failed");
                    return output;
                }
                Iterator<String> iterator = retailerDetailsData.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JsonData obj = retailerDetailsData.getObject(key);
                    // Every retailer is tested, so all matches are collected and not just the
                    // first.
                    isMatchingFound = CardRangeMatcher.isInCardRanges(LoyaltyCardNumber, obj);
                    if (isMatchingFound) {
                        matchingRetailerData.appendToList("retailers", obj);
                    }
                }

                DataStore.getInstance().storeWithPolicy("MatchingLoyaltyCardRangeData",
                        matchingRetailerData, "no");

                List<JsonData> retailersList = matchingRetailerData.getList("retailers");
                if (retailersList.size() == 1) {
                    SelectionState.getInstance().applySelection("MatchingLoyaltyCardRangeData.retailers[selected]:0");

                    setStatus("success");
                    output.putString("status", "success");
                    return output;
                } else if (retailersList.size() > 1 && actionData.has("cmd")) {
                    List<JsonData> cases = actionData.getList("conflictActions");
                    if (cases.size() > 0) {

                        // The keyboard is hidden using the triggering view's window before
                        // conflict actions, which may open popups, run.
                        InputMethodManager imm = (InputMethodManager) rootNode.
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        //Hide the keyboard
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        for (JsonData action : cases) {
                            ActionRunner runner = new ActionRunner(getCurrentNode(), action, activity, view);
                            runner.execute(input);
                        }
                    }
                    setStatus("success");
                    output.putString("status", "success");
                    return output;
                }
            } else {
                DataStore.getInstance().storeWithPolicy("MatchingLoyaltyCardRangeData",
                        null, "no");
                SelectionState.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
            }
        }

        setStatus("failed");
        output.putString("status", "failed");
        return output;
    }

    private JsonData validateSecurityAnswers(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "VALIDATESECURITYANSWERS", requestData);

            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData enableElement(JsonData input, JsonData output) {
        if (getCurrentNode() != null)
            getCurrentNode().enable();
        else {
            View view = activity.findViewByTag(target);
            if (view != null) {
                view.setEnabled(true);
            }
        }
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Matches the card number typed into the root text field against the payment card config. When
     * the config is missing and its fetch has not run or has failed, a GETPAYMENTCARDCONFIG runner
     * is created and registered in ActionRegistry with this runner's id through markWaiting, and
     * the output reports "waiting".
     */
    private JsonData matchPaymentCardsRange(JsonData input, JsonData output) {
        JsonData paymentCardConfig = DataStore.getInstance().getData("PaymentCardConfigData");

        if (paymentCardConfig == null) {
            // Config missing: fetch it first and rerun this action afterwards
            if (StatusStore.instance.get().getStatus("GETPAYMENTCARDCONFIG") == null
                    || StatusStore.instance.get().getStatus("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed")) {
                String action = "{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}";
                JsonData cardConfigDataAction = new JsonData(action);
                ActionRunner actionRunner = new ActionRunner(rootNode, cardConfigDataAction, activity, view);
                ActionRegistry.getInstance().markWaiting(this.actionId, actionRunner);
                output.putString("status", "waiting");
                return output;
            }
        }

        // Matching only continues while this runner is "running" or "continue"; in any other state
        // the output comes back without a status.
        if (!getStatus().equalsIgnoreCase("running") && !getStatus().equalsIgnoreCase("continue"))
            return output;

        boolean success = false;
        // The root's view is cast to TextView and must hold text before the form is validated.
        if (rootNode instanceof TextFieldComponent
                && ((TextView) (rootNode.getViewHolder().getView())).getText().toString().length() > 0) {
            boolean isValid = validateForm(view) && this.formData != null;
            if (isValid) {
                String cardNumber = this.formData.getString(rootNode.getName());
                success = matchPaymentCardRange(cardNumber, paymentCardConfig);
            }
        }

        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * The flag is set even when validation fails, so a failed attempt is not retried on this
     * runner.
     */
    private JsonData verifyEligibility(JsonData input, JsonData output) {
        if (executedFlags.containsKey("VERIFYELIGIBILITY") && executedFlags.get("VERIFYELIGIBILITY"))
            return output;
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "VERIFYELIGIBILITY", requestData);
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        executedFlags.put("VERIFYELIGIBILITY", true);
        return output;
    }

    /**
     * Reloads data for the visible map region. The map view is found by tag, or by the triggering
     * view's parent when no name is known; its bounds tag is turned into text and sent with
     * loadByKey to the data manager named by the first segment of the binding. A binding without a
     * dot, such as "Locations", ends in success without a load.
     */
    private JsonData fetchMapRegionData(JsonData input, JsonData output) {

        String bindingKey = actionData.getString("target");
        View mapView = null;
        if(TextUtils.isEmpty(bindingKey)) {
            // With no target, the root's parent supplies both the map's tag and the component
            // whose binding is used.
            bindingKey = rootNode.getParent().getName();
            currentNode = rootNode.findComponent(bindingKey, null);
        }

        if(TextUtils.isEmpty(bindingKey))
            mapView = (View) view.getParent();
        else
            mapView = activity.findViewByTag(bindingKey);

        if (mapView != null && mapView.getTag(R.id.maplatlongBounds) != null) {
            JsonData dataManagerObj = new JsonData();
            LatLngBounds latLongBounds = (LatLngBounds) mapView.getTag(R.id.maplatlongBounds);
            dataManagerObj.putString("latlongBoundForVisibleRegion", DataUtil.Companion.latLngBoundsToString(latLongBounds));

            String key;
            if (! TextUtils.isEmpty(bindingKey))
                key = getCurrentNode().getBinding();
            else {
                // In the no-name case the triggering view is hidden and the parent's binding is
                // used.
                view.setVisibility(View.GONE);
                key = rootNode.getParent().getBinding();
            }

            if (! TextUtils.isEmpty(key )) {
                String[] binding = key.split("\\.");
                String dataManagerKey = "";
                if(binding.length>1)
                    dataManagerKey = binding[0];
                else {
                    output.putString("status", "success");
                    return output;
                }
                // The old selection in the list is cleared before new data for the region is
                // requested.
                SelectionState.getInstance().removeSelection(key+"[selected]");

                ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadByKey(this.activity, dataManagerKey, dataManagerObj);
            }
        }

        output.putString("status", "success");
        return output;
    }

    /*
     * Method is used to open the application store page, On clicking can download/update the application.
     */
    private JsonData openAppInStore(JsonData input, JsonData output) {
        boolean success = AppActions.getInstance().openAppStore();
        if(success){
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Stores the first item of the source list whose "key" field equals the resolved "value". A
     * single-segment dataContainer such as "Selected" stores the item as that whole container;
     * "Selected.offer" nests it under "offer" in "Selected". Any exception sets "failed", and the
     * output carries no status.
     */
    private JsonData filterFirstMatch(JsonData input, JsonData output) {
        try {
            String mapKey = actionData.getString("key");
            String mapValue = actionData.getString("value");
            mapValue = StringUtils.resolve(mapValue);

            String destPath = actionData.getString("dataContainer");
            String sourcePath = actionData.getString("target");
            sourcePath = sourcePath.replace("|~", "").replace("~|", "").trim();

            JsonData collection = new DataList(DataStore.getInstance().getList(sourcePath)).findBy(mapKey, mapValue);

            List<String> paths = new ArrayList<>(Arrays.asList(destPath.split("\\.")));
            if(paths.size()>1)
            {
                String dataManagerKey=paths.remove(0);
                collection.nestKeys(paths);
                DataStore.getInstance().storeData(dataManagerKey, collection);
            }
            else
                DataStore.getInstance().storeData(paths.get(0), collection);
            setStatus("success");
        } catch (Exception e) {
            setStatus("failed");
        }

        return output;
    }


    /**
     * Uses the same openAppStore call as openAppInStore, and the status follows its result.
     */
    private JsonData openAppReview(JsonData input, JsonData output) {
        boolean success = AppActions.getInstance().openAppStore();
        if(success){
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Handles API-backed commands that executeCommand does not list. Input that says this is not a
     * first-time page load stops it at once with failure. A target that is a plain page name
     * queues a GOTO to that page, so "Home" navigates afterwards while "|~ X ~|" does not.
     */
    private JsonData dispatchDefault(JsonData input, JsonData output) {

        if (input != null && input.has("isFirstTimePageLoad") && !input.getBoolean("isFirstTimePageLoad")) {
            output.putString("status", "failed");
            return output;
        }

        // A plain page name as target queues a page redirection before the command
        if (actionData.has("target") && !hasSpecialChars(actionData.getString("target"))) {
            JsonData gotoActionData = new JsonData();
            gotoActionData.putString("cmd", "GOTO");
            gotoActionData.putString("target", actionData.getString("target"));
            if (actionData.has("sourceEffect")) {
                gotoActionData.putString("sourceEffect", actionData.getString("sourceEffect"));
            }
            if (actionData.has("targetEffect")) {
                gotoActionData.putString("targetEffect", actionData.getString("targetEffect"));
            }
            // Inserting at index 0 puts the GOTO at the bottom of the stack, so it runs after
            // every other queued action.
            pendingActions.add(0, gotoActionData);
        }

        switch (command.toUpperCase()) {

            case "SUBMITLOGIN":
                output = submitLogin(input, output);
                break;
            case "SELECTBINDINGINDEX":
                output = selectBindingIndex(output);
                break;
            case "VALIDATEEMAIL":
                output = validateEmail(input, output);
                break;
            case "VALIDATEPHONE":
                output = validatePhone(input, output);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                output = fetchInProgressOfferLocations(input, output);
                break;
            case "SUBMITPASSWORDCHANGE":
                output = submitPasswordChange(input, output);
                break;
            case "OPENNOTIFICATIONSETTINGS":
                output = openNotificationSettings(input, output);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                output = fetchEarnedOfferLocations(input, output);
                break;
            case "SUBMITMEMBERIDSTATUS":
            case "TOGGLEMEMBERIDSTATUS":
                output = submitMemberIdStatus(input, output);
                break;
            case "GENERATESECURITYCODESMS":
                output = generateSecurityCodeSms(input, output);
                break;
            case "UNLINKPAYMENTCARD":
                output = unlinkPaymentCard(input, output);
                break;
            case "GETLOYALTYCARDS":
                output = fetchLoyaltyCards(input, output);
                break;
            case "GETFROFFERS":
                output = fetchFrOffers(input, output);
                break;
            case "GETOFFERDETAILS":
                output = fetchOfferDetails(input, output);
                break;
            case "GETRETAILERS":
                output = fetchRetailers(input, output);
                break;
            case "VALIDATESECURITYANSWERS":
                output = validateSecurityAnswers(input, output);
                break;
            case "GETPERSONALPRICE":
                output = fetchPersonalPrice(input, output);
                break;
            case "LINKRETAILERCARDFORFR":
                output = linkRetailerCardForFr(input, output);
                break;
            case "SUBMITREWARDCODEACTIVATION":
                output = submitRewardCode(input, output);
                break;
            case "GETLOCATIONS":
                output = fetchLocations(input, output);
                break;
            case "GETMEMBERBALANCE":
                output = fetchMemberBalance(input, output);
                break;
            case "GETMEMBERPROFILE":
                output = fetchMemberProfile(input, output);
                break;
            case "GENERATEACHCARD":
                output = generateAchCard(input, output);
                break;
            case "VALIDATEREWARDCODE":
                output = validateRewardCode(input, output);
                break;
            case "SUBMITPAYMENTCARD":
                output = submitPaymentCard(input, output);
                break;
            case "GETTRANSACTIONDETAIL":
                output = fetchTransactionDetail(input, output);
                break;
            case "GETTRANSACTIONSHISTORY":
                output = fetchTransactionsHistory(input, output);
                break;
            case "GETRETAILERDETAILS":
                output = fetchRetailerDetails(input, output);
                break;
            case "OPTPAYMENTCARD":
                output = submitOptPaymentCard(input, output);
                break;
            case "REDEEMPOINTS":
                output = redeemPoints(output);
                break;
            case "GETMOREDATA":
                output = fetchContentPath(input, output);
                break;
            case "GETMEMBERATTRIBUTES":
                output = fetchMemberAttributes(input, output);
                break;
            case "GENERATESECURITYCODEEMAIL":
                output = generateSecurityCodeEmail(input, output);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                output = updateOfferRequirementStatus(input, output);
                break;
            case "ORDERFRCARD":
                output = orderFrCard(input, output);
                break;
            case "SUBMITPROFILEUPDATE":
                output = submitProfileUpdate(input, output);
                break;
            case "GETUSERPREFERENCES":
                output = fetchUserPreferences(input, output);
                break;
            case "SUBMITSIGNUP":
                output = submitSignup(input, output);
                break;
            case "UPDATEMEMBERATTRIBUTES":
                output = updateMemberAttributes(input, output);
                break;
            case "UPDATERETAILERRULES":
                output = updateRetailerRules(input, output);
                break;
            case "GETOFFERSBYRETAILER":
                output = fetchOffersByRetailer(input, output);
                break;
            case "GETCATALOG":
                output = fetchCatalog(output);
                break;
            case "GETJSONFROMURL":
                output = fetchJsonFromUrl(input, output);
                break;
            case "LINKPAYMENTCARD":
                output = linkPaymentCard(input, output);
                break;
            case "GETCATALOGREWARDS":
                output = fetchCatalogRewards(output);
                break;
            case "GETOFFERSBYCATEGORY":
                output = fetchOffersByCategory(input, output);
                break;
            case "GETRETAILERCARDS":
                output = fetchRetailerCards(input, output);
                break;
            case "GETRETAILERRULES":
                output = fetchRetailerRules(input, output);
                break;
            case "GETREWARDSINPROGRESS":
                output = fetchRewardsInProgress(input, output);
                break;
            case "GETMEMBERBALANCEDETAILS":
                output = fetchMemberBalanceDetails(input, output);
                break;
            case "GETEARNEDREWARDS":
                output = fetchEarnedRewards(input, output);
                break;
            case "GETSECURITYQUESTIONS":
                output = fetchSecurityQuestions(input, output);
                break;
            case "VERIFYELIGIBILITY":
                output = verifyEligibility(input, output);
                break;
            case "SETUSERPREFERENCES":
                output = setUserPreferences(input, output);
                break;
            case "GETLOCATIONOFFERS":
                output = fetchLocationOffers(input, output);
                break;
            case "LOCATIONCLICK":
                output = locationClick(output);
                break;
            case "UNLINKRETAILERCARD":
                output = unlinkRetailerCard(input, output);
                break;
            case "SUBMITSWEEPSTAKE":
                output = submitSweepstakes(output);
                break;
            case "GETAPISETTINGS":
                output = fetchApiSettings(input, output);
                break;
            case "UNLINKRETAILERCARDFORFR":
                output = unlinkRetailerCardForFr(input, output);
                break;
            case "SUBMITCHECKIN":
                output = submitCheckin(output);
                break;
            case "LINKRETAILERCARD":
                output = linkRetailerCard(input, output);
                break;
            case "GETPAYMENTTERMS":
                output = fetchPaymentTerms(input, output);
                break;
            case "GETCATEGORIES":
                output = fetchCategories(input, output);
                break;

            default:
                // No API call is made here for unknown commands. Valid form data goes into
                // requestData, which the ZipLine entry point then replaces. While the runner is still
                // "running", StatusResolver replaces it again, and that object itself becomes the
                // output.
                if (validateForm(view) && this.formData != null) {
                    requestData.putData("formData", this.formData);
                    requestData = ZipLineEntryPoint.Companion.handleAction(this);
                }
                if (getStatus().equalsIgnoreCase("running"))
                    requestData = StatusResolver.resolve(this);
                output = requestData;
                break;
        }

        return output;
    }


    /**
     * Once-per-runner GENERATEACHCARD load; neither path writes a status into the output.
     */
    private JsonData generateAchCard(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GENERATEACHCARD") && executedFlags.get("GENERATEACHCARD"))
            return output;

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GENERATEACHCARD",  requestData);
        executedFlags.put("GENERATEACHCARD", true);
        return output;
    }

    /**
     * Validated form submission for GENERATESECURITYCODEEMAIL.
     */
    private JsonData generateSecurityCodeEmail(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GENERATESECURITYCODEEMAIL",  requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Only links whose scheme matches the app's own scheme string, compared without case, go to
     * DeepLinkHandler; other links are ignored and the result is still success.
     */
    private JsonData openDeepLink(JsonData input, JsonData output) {
        String link = StringUtils.resolveExpression(actionData.getString("target"), null);
        Uri uri = Uri.parse(link);

        String defaultScheme = activity.getResources().getString(R.string.ccmd_scheme);

        if (defaultScheme.equalsIgnoreCase(uri.getScheme()))
            DeepLinkHandler.getInstance().handleDeepLink(activity, "", uri, null);
        output.putString("status", "success");
        return output;
    }

    /**
     * Validated form submission for GENERATESECURITYCODESMS.
     */
    private JsonData generateSecurityCodeSms(JsonData input, JsonData output) {
        boolean isValid = validateForm(view) && this.formData != null;
        if (isValid) {
            requestData.putData("formData", this.formData);
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GENERATESECURITYCODESMS",  requestData);
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Fails when the raw target is empty or resolves to an empty address; otherwise the status
     * follows whether map navigation opened.
     */
    private JsonData openDirections(JsonData input, JsonData output) {
        String address = actionData.getValueAt("target");
        if(TextUtils.isEmpty(address)) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        address = StringUtils.resolveExpression(address, null);

        if(TextUtils.isEmpty(address)) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }


        boolean success = AppActions.getInstance().openMapNavigation(address);
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Pops one queued action and runs it as a child of this runner, so its final status comes back
     * through setStatus and starts the next pop. With an empty queue nothing runs; the result is
     * true either way.
     */
    private boolean runNextAction(JsonData input) {
        if (!pendingActions.empty()) {
            JsonData actionData = pendingActions.pop();
            ActionRunner runner = new ActionRunner(this.rootNode, actionData, this.activity, view);
            runner.setParentRunner(this);
            runner.execute(input);
        }
        return true;
    }

    /**
     * Once-per-runner GETAPISETTINGS load using requestData.
     */
    private JsonData fetchApiSettings(JsonData input, JsonData output) {
        if (executedFlags.containsKey("GETAPISETTINGS") && executedFlags.get("GETAPISETTINGS"))
            output.putString("status", "success");
        else {
            ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(this.activity, "GETAPISETTINGS", requestData);
            executedFlags.put("GETAPISETTINGS", true);
            output.putString("status", "success");
        }
        return output;
    }

    /**
     * Serves OPENOSSETTINGS: the status follows whether notifications are enabled.
     */
    private JsonData checkBiometricAvailability(JsonData input, JsonData output) {
        final boolean notificationsEnabled[] = new boolean[]{false};
        notificationsEnabled[0] = AppActions.getInstance().isNotificationsEnabled();
        if(notificationsEnabled[0]){
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData openNotificationSettings(JsonData input, JsonData output) {
        if (AppActions.getInstance().openNotificationSettings()) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    public String getCommand() {
        return command;
    }

    public JsonData getActionData() {
        return actionData;
    }

    public int getActionId() {
        return actionId;
    }

    public String getStatus() {
        return status;
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    public JsonData getRequestData() {
        return requestData;
    }

    /**
     * Returns the same requestData object as getRequestData.
     */
    public JsonData getLoadData() {
        return requestData;
    }

    public ActionRunner getParentRunner() {
        return parentRunner;
    }

    public UiComponent getRootNode() {
        return rootNode;
    }

    /**
     * Resolves target once and caches a non-null result. An empty target, or one equal to the
     * root's name, gives the root; any other plain name is searched in the root's subtree. Targets
     * with dots or binding markers leave it null, so handlers fall back to view tag lookups.
     */
    public UiComponent getCurrentNode() {
        if (currentNode == null) {
            if (!hasSpecialChars(target)) {

                if (!TextUtils.isEmpty(target) && rootNode != null && rootNode.getName().equalsIgnoreCase(target))
                    currentNode = rootNode;
                else if (TextUtils.isEmpty(target))
                    currentNode = rootNode;

                if (!TextUtils.isEmpty(target) && currentNode == null && rootNode != null)
                    currentNode = rootNode.findComponent(target, null);
            }
        }
        return this.currentNode;
    }

    public View getView() {
        return view;
    }

    /**
     * Prepares the runner for one action. {"cmd":"GOTO","target":"Home"} gives command GOTO with
     * the whole object as data; {"Share":{...}} gives command "Share" with the inner object as
     * data. An empty action under a parent inherits the parent's command and ends up with {"cmd":
     * command} as its data. It then queues post-API actions, registers the runner and sets
     * "initialized".
     */
    public void initialize(ActionRunner parentAction, UiComponent cpComp, JsonData action, CcmdActivity ccmdActivity, View v) {
        // Clearing here means every new runner starts with no once-only loads recorded.
        executedFlags.clear();
        parentRunner = parentAction;
        activity = ccmdActivity;
        view = v;
        // With no action the runner keeps no command, id or status, and executeCommand later fails
        // on the empty command.
        if (action == null)
            return;
        command = action.getString("cmd", "");
        if (command.length() == 0) {
            command = action.getOnlyKey();
        }
        if (command.length() == 0) {
            if (parentRunner != null) {
                command = parentRunner.getCommand();
                isChild = true;
            }
        }
        // Re-parsing from the string form keeps later edits to actionData out of the caller's
        // object.
        if (action.has("cmd"))
            this.actionData = new JsonData(action.toString());
        else {
            JsonData actionBinding = action.getObject(command);
            this.actionData = actionBinding != null ? new JsonData(actionBinding.toString()) : null;
        }
        if (this.actionData != null) {
            scope = actionData.getString("scope", "");
            sourceEffect = actionData.getString("sourceEffect", "");
            targetEffect = actionData.getString("targetEffect", "");
            rootNode = cpComp;
            String expr = actionData.getString("expression");
            if (expr.length() > 0)
                expression = new FormulaParser(StringUtils.resolveExpression(expr, null));
        } else {
            this.actionData = new JsonData("{}");
            actionData.putString("cmd", command);
        }
        if (this.actionData != null)
            requestData.putData("actionsData", this.actionData);


        // actionData is non-null here, because the branch above fills it when the action had none.
        target = this.actionData.getString("target", "");

        pendingActions.clear();
        // Post-API actions are pushed in list order, so the last one in the list runs first after
        // success.
        List<JsonData> apiactionList = ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().getPostApiActions(action);
        if (apiactionList != null && apiactionList.size() > 0) {
            for (JsonData subAction : apiactionList) {
                pendingActions.push(subAction);
            }
        }
        // Registering before the first status lets setStatus find waiting runners by this id.
        int actionId = ActionRegistry.getInstance().add(this);
        setActionId(actionId);
        setStatus("initialized");
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
        actionData.putInt("actionId", actionId);
    }

    /**
     * Every status is recorded in StatusStore under the command name, so runners with the same
     * command share one entry and the last write wins. A success with queued actions starts the
     * next one and returns without updating this runner's status or telling the parent, so the
     * parent sees success only once the queue is empty.
     */
    public void setStatus(String status) {
        StatusStore.instance.get().putStatus(command, status);
        boolean hasPendingActionsToRun = false;
        if ("success".equalsIgnoreCase(status))
            hasPendingActionsToRun = !pendingActions.empty();

        // A successful step with queued actions continues with the next one
        if (hasPendingActionsToRun) {
            runNextAction(syncInput);
            return;
        }
        this.status = status;
        // Only terminal statuses go up to the parent and resume waiters; "running", "waiting" or
        // "initialized" stop here.
        if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
            if (getParentRunner() != null)
                getParentRunner().setStatus(status);

            // Resume an action that was waiting on this one
            int index = ActionRegistry.getInstance().getWaitingSlot(getActionId());
            if (index != -1) {
                ActionRunner actionRunner = ActionRegistry.getInstance().get(index);
                actionRunner.execute(syncInput);
                ActionRegistry.getInstance().removeWaiting(getActionId());
            }
        }
    }

    public void setParentRunner(ActionRunner parentRunner) {
        this.parentRunner = parentRunner;
    }

    /**
     * Dropped only for page-scoped actions, so actions queued by other scopes survive.
     */
    public void clearPageQueue() {
        if ("page".equalsIgnoreCase(scope))
            pendingActions.clear();
    }

    /**
     * Hands logout to the activity with this action's data and reports success.
     */
    public JsonData logout(JsonData input, JsonData output) {
        activity.logout(actionData);
        output.putString("status", "success");
        return output;
    }

    /**
     * Marks the runner "running", which handlers such as matchPaymentCardsRange and
     * dispatchDefault check, then dispatches; the returned output is not kept.
     */
    public void execute(JsonData input) {
        setStatus("running");
        executeCommand(input, new JsonData());
        JsonData data = new JsonData();
        data.putData("action", data);
    }

    /**
     * Runs each entry of the action's "actions" list in its own runner rooted at the current node;
     * the runners are not chained to this one.
     */
    public void runChildActions(JsonData input) {

        JsonData actionsData = actionData;
        List<JsonData> actions = actionsData.getList("actions");

        for (JsonData action : actions) {
            ActionRunner runner = new ActionRunner(getCurrentNode(), action, activity, view);
            runner.execute(input);
        }
    }

    /**
     * An empty command fails at once. Commands are matched without case, first against this switch
     * of local and UI commands, then in dispatchDefault, which also holds the API-backed ones.
     */
    public JsonData executeCommand(JsonData input, JsonData output) {

        if (TextUtils.isEmpty(command)) {
            output.putString("status", "failed");
            return output;
        }
        switch (command.toUpperCase()) {
            case "LOGOUT":
                output = logout(input, output);
                break;
            case "GROUPBYASARRAY":
                output = SyncActions.groupByKey(this, output);
                break;
            case "DISABLE":
                output = disableElement(input, output);
                break;
            case "SELECT":
                output = selectElement(input, output);
                break;
            case "SORTBY":
                output = SyncActions.sortList(this, output);
                break;
            case "SWITCH":
                output = switchCases(input, output);
                break;
            case "SETDATA":
                output = setData(input, output);
                break;
            case "GETFOCUS":
                output = focusElement(input, output);
                break;
            case "OPENOSSETTINGS":
                output = checkBiometricAvailability(input, output);
                break;
            case "GETPAYMENTCARDCONFIG":
                output = fetchPaymentCardConfig(input, output);
                break;
            case "RELOADCONTENT":
                output = reloadContent(input, output);
                break;
            case "SENDSUPPORTEMAIL":
                output = sendSupportEmail(input, output);
                break;
            case "MANIPULATEDATA":
                output = SyncActions.resolveSyncActions(this, output);
                break;
            case "OPTCARDFORSINGLESWIPE":
                output = optInCardForSingleSwipe(input, output);
                break;
            case "INDEXEDITEMLOOP":
                output = SyncActions.runSyncLoop(this, input, output);
                break;
            case "LOADAPPAPIERRORSUPPRESSION":
                output = loadAppApiErrorSuppression(input, output);
                break;
            case "TOGGLESELECTION":
                output = toggleSelection(input, output);
                break;
            case "OPENAPPREVIEW":
                output = openAppReview(input, output);
                break;
            case "OPENDIRECTIONS":
                output = openDirections(input, output);
                break;
            case "TRIGGERLOCATIONPERMISSIONPROMPT":
                output = triggerLocationPrompt(input, output);
                break;
            case "OPENURL":
                output = openUrl(input, output);
                break;
            case "TOGGLEPASSWORDMASK":
                output = togglePasswordMask(input, output);
                break;
            case "CLEARPAGESTACK":
                output = clearPageStack(input, output);
                break;
            case "CLOSECUSTOMPOPUP":
                output = closeCustomPopup(input, output);
                break;
            case "SCANLOYALTYCARD":
                output = scanLoyaltyCard(input, output);
                break;
            case "DIALPHONE":
                output = dialPhone(input, output);
                break;
            case "SHOWCUSTOMPOPUP":
                output = showCustomPopup(input, output);
                break;
            case "ANIMATE":
                output = animate(input, output);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                output = updateOfferRequirementStatus(input, output);
                break;
            case "SET":
                output = setValue(input, output);
                break;
            case "BACK":
                output = back(input, output);
                break;
            case "GOTO":
                output = goTo(input, output);
                break;
            case "HIDE":
                output = hideElement(input, output);
                break;
            case "SHOW":
                output = showElement(input, output);
                break;
            case "SYNC":
                output = syncActions(input, output);
                break;
            case "SHARE":
                output = shareContent(input, output);
                break;
            case "TIMER":
                output = startTimer(input, output);
                break;
            case "SHOWSYSTEMPOPUP":
                output = showSystemPopup(input, output);
                break;
            case "COLLAPSE":
                output = collapseElement(input, output);
                break;
            case "CLEARSTALLEDCATEGORY":
                output = clearStalledCategory(this, input, output);
                break;
            case "ACTIVATEOFFER":
                output = activateOffer(input, output);
                break;
            case "OPENAPPINSTORE":
                output = openAppInStore(input, output);
                break;
            case "UPDATELOCATION":
                output = updateLocation(input, output);
                break;
            case "GROUPBYASMAP":
                output = SyncActions.resolveChain(this.getActionData(), output);
                break;
            case "OFFEROPTIN":
                output = offerOptIn(input, output);
                break;
            case "BIOMETRICAUTHENTICATION":
                output = biometricAuthentication(input, output);
                break;
            case "SELECTTAB":
                output = selectTab(input, output);
                break;
            case "OPENDEEPLINK":
                output = openDeepLink(input, output);
                break;
            case "ACQUIREBIOMETRICAUTHENTICATION":
                output = acquireBiometric(input, output);
                break;
            case "FETCHDATAFORMAPREGION":
                output = fetchMapRegionData(input, output);
                break;
            case "SCANPAYMENTCARD":
                output = scanPaymentCard(input, output);
                break;
            case "MAPDATA":
                output = mapData(input, output);
                break;
            case "REMOVEDATA":
                output = SyncActions.removeTargetData(this, input, output);
                break;
            case "TRIGGERNOTIFICATIONPERMISSIONPROMPT":
                output = triggerNotificationPrompt(input, output);
                break;
            case "MATCHPAYMENTCARDSRANGE":
                output = matchPaymentCardsRange(input, output);
                break;
            case "DESELECT":
                output = deselectElement(input, output);
                break;
            case "TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT":
                output = triggerPreciseLocationPrompt(input, output);
                break;
            case "FILTERFIRSTMATCH":
                output = filterFirstMatch(input, output);
                break;
            case "SETVALUEAT":
                output = SyncActions.assignValue(this, input, output);
                break;
            case "GLOBALOPTCARDSFORSINGLESWIPE":
                output = globalOptInCards(input, output);
                break;
            case "ENABLE":
                output = enableElement(input, output);
                break;
            case "FILTER":
                output = SyncActions.filterData(this, output);
                break;
            case "SNAPINSUPPORT":
                output = ActionRouter.resolveData(this, this.getActivity());
                break;
            case "MATCHLOYALTYCARDSRANGE":
                output = matchLoyaltyCardsRange(input, output);
                break;
            default:
                output = dispatchDefault(input, output);
                break;
        }

        return output;
    }

    /**
     * Stores the payment card participants whose ranges contain the card number, under
     * dataContainer or "MatchingPaymentCardRangeData". Empty numbers, numbers under 8 characters
     * such as "1234567", and a null config give false with nothing cleared. Otherwise earlier
     * matches are cleared and the result is true even when nothing matched.
     */
    public boolean matchPaymentCardRange(String cardNumber, JsonData paymentCardConfig) {

        if(TextUtils.isEmpty(cardNumber))
            return false;

        if (cardNumber.length() < 8)
            return false;

        if (paymentCardConfig == null)
            return false;

        String targetBinding;
        if (actionData.has("dataContainer"))
            targetBinding = actionData.getString("dataContainer");
        else
            targetBinding = "MatchingPaymentCardRangeData";

        // Earlier matches are cleared first, so an empty result leaves the container empty instead
        // of stale.
        DataStore.getInstance().storeWithPolicy(targetBinding,
                null, "no");

        List<JsonData> participants = paymentCardConfig.queryList("derivedData.paymentCardConfig");
        // Participants come from the config's derivedData.paymentCardConfig list and are filtered
        // by card range.
        DataList prtList = new app.rewards.CardRangeMatcher(participants).findParticipantsByCard(cardNumber);

        JsonData matchingPaymentCardRangeData = new JsonData();
        matchingPaymentCardRangeData.putDataListFrom("participants", prtList);

        if (! matchingPaymentCardRangeData.isEmpty())
            DataStore.getInstance().storeWithPolicy(targetBinding,
                    matchingPaymentCardRangeData, "no");
        return true;
    }

    /**
     * Timer step for startTimer: each run executes the action's child actions and, unless "repeat"
     * is false, posts a new instance with the same delay on the same handler.
     */
    private class RepeatingAction implements Runnable {
        int delayMs;
        JsonData actionData, requestData;
        Handler handler;

        public RepeatingAction(int millis, JsonData jsonData, JsonData resultData, Handler handler) {
            delayMs = millis;
            actionData = jsonData;
            requestData = resultData;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (actionData != null) {
                runChildActions(requestData);

                if (actionData.getBoolean("repeat") != false) {
                    // Later runs receive syncInput instead of the first run's input.
                    handler.postDelayed(new RepeatingAction(delayMs, actionData, syncInput, handler), delayMs);
                }
            }
        }
    }

    /**
     * Callback for the token event registered by linkPaymentCard: it merges the linking runner's
     * request data into a new object, sets cmd to SUBMITPAYMENTCARD and hands it to
     * ActionDispatcher.copyAction together with that runner.
     */
    class TxnTokenListener implements Callback {
        private final ActionRunner runner;

        TxnTokenListener(ActionRunner runner) {
            this.runner = runner;
        }

        @Override
        public void onEvent() {
            JsonData resultData = new JsonData();
            resultData = ActionDataMerger.Companion.merge(resultData,
                    runner.getRequestData());
            resultData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.copyAction(runner, resultData);
        }
    }
}

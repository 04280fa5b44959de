/*
 * Builds a tree of UI components from JSON definitions: createComponent picks a subclass from the
 * "type" field, and each constructor links the node to its parent and root, resolves static
 * placeholders, snapshots the definition and reads layout, style, border and action settings from
 * it. Attributes live in the definition JsonData. Setters write string values back into it, and
 * refreshState re-reads the bound value from DataStore and prepares the view again. A static map
 * keyed by path and instance id keeps per-instance state across rebuilds, and the ChangeListener
 * callbacks repaint or refresh views when bound data is cleared or removed. View setup waits until
 * the view is measured before it applies the border, corner radius and percentage text size.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.support.percent.PercentLayoutHelper;

import analytics.ElementAnalyticsTracker;
import app.core.ChangeListener;
import app.core.ContentManager;
import app.core.DataStore;
import app.core.JsonData;
import app.core.SelectionState;
import app.data.util.StringUtils;
import app.secure.ColorValue;
import app.secure.Dimension;
import app.secure.FieldFormat;
import app.secure.GradientSpec;
import app.secure.ImageLoader;
import com.quaridor.ccmd.app.secure.Visibility;
import app.tabs.PercentViewPager;
import app.ui.ActionDispatcher;
import app.ui.MessageLog;
import app.ui.UiUtils;
import app.ui.dynamic.DynamicReferenceElement;
import app.ui.dynamic.FontLoader;
import app.ui.dynamic.HorizontalContainer;
import app.ui.dynamic.VerticalContainer;
import app.ui.dynamic.PercentLayoutParams;
import com.quaridor.coremark.R;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base of the component tree. Subclasses supply render and createViewInstance, and share
 * the parsed attributes, action lists, binding and cache helpers held here. After construction,
 * parent and root are never null: a root points to itself for both.
 */
public abstract class UiComponent implements ChangeListener {
    /**
     * Set true when a definition has a visibleActions array. setActive then carries the value up
     * to every ancestor.
     */
    protected boolean active;
    /**
     * Stays -1 until setCurrentIndex is called, which also writes the index into the definition as
     * "currentIndex".
     */
    private int currentIndex = -1;
    private JsonData definitionCopy;
    /**
     * Static, so it is shared by every component in every tree; nextInstanceId hands out its value
     * and then increments it.
     */
    private static int instanceCounter;
    /**
     * Created lazily by ensureCache; each key is a path joined to an instance id by a colon.
     */
    private static HashMap<String, JsonData> cachedDefinitions;
    /**
     * Either the definition's own "staticParameters" object or the parent's, when the entry is
     * absent or is the text "{}".
     */
    private JsonData staticParameters;
    /**
     * Becomes true once VISIBLE actions have fired for the current view. clearView, onCleared and
     * onRemoved reset it so those actions can fire again.
     */
    private boolean firstTimePageLoad;
    /**
     * Holds staticParameters merged into a separate object. resolveStaticContent resolves
     * StaticParameters placeholders only when this is non-null.
     */
    private JsonData computedStaticParams;

    public JsonData getDefinitionCopy() {
        return definitionCopy;
    }

    protected boolean autoSelect;

    public CcmdActivity getActivity() {
        return activity;
    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    private String resolvedBinding;

    private Fragment fragment;

    /**
     * Resets the shared counter to zero, so the next component constructed anywhere gets instance
     * id 0.
     */
    public static void resetInstanceCounter(String key) {
        instanceCounter = 0;
    }

    protected UiComponent referenced;

    protected JsonData definition;
    protected String name;
    private String type;
    protected String value;
    protected boolean dynamic;
    private UiComponent parent;
    private UiComponent root;
    private String bindingKey;
    private String path;
    private String binding;

    public boolean isActive() {
        return active;
    }

    /**
     * The analyticsTag after resolveAnalyticsTag has expanded any expression in it; empty until
     * that runs.
     */
    protected String resolvedAnalyticsTag = "";
    protected String analyticsTag = "";
    /**
     * Taken from the shared counter in the constructor. Also used in cache keys and as the
     * instance_tag on views.
     */
    protected Integer instanceId;
    /**
     * Uses only the text before the first dot of the action. For "cart.items" the token is "cart":
     * the result is true when the definition text contains "cart" and either the binding or the
     * loadActions array text also contains it.
     */
    public boolean isBoundTo(String action) {

        String tk[] = action.split("\\.");

        if (getDefinition().toString().contains(tk[0])) {
            if (!TextUtils.isEmpty(getDefinition().getString("binding"))
                    && getDefinition().getString("binding").contains(tk[0])) {
                return true;
            }
            else if (getDefinition().getArrayString("loadActions").contains(tk[0])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares top-level keys case-insensitively, so "Value" matches a "value" key. A null
     * definition gives false.
     */
    boolean hasLoadKey(String key) {
        if (definition == null) {
            return false;
        }

        for (Iterator<String> it = definition.keys(); it.hasNext();) {
            String s = it.next();
            if (s.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    public int getInstanceId() {
        return instanceId;
    }

    /**
     * ++counter - 1 yields the value before the increment: with the counter at 4, this returns 4
     * and leaves the counter at 5.
     */
    private static int nextInstanceId() {
        return ++instanceCounter-1;
    }

    /**
     * Rewrites the given definition in place and returns the same object. If its text holds
     * neither marker, it is returned untouched without walking the keys.
     */
    private JsonData resolveStaticContent(JsonData definition) {

        if (!definition.toString().contains("StaticContent")
                && !definition.toString().contains("StaticParameters")) {

            return definition;
        }

        Iterator<String> it = definition.keys();

        String key = "";
        String value = "";
        String json = "";

        while (it.hasNext()) {
            key = it.next();
            // The children entry is skipped, so only this node's own attributes are rewritten
            // here.
            if (!key.equalsIgnoreCase("children")) {
                value = definition.getString(key);

                // Replace StaticContent
                if (value.contains("StaticContent")) {

                    json = StringUtils.resolveDelimited("|~ StaticContent.", value, null);
                    if (!TextUtils.isEmpty(json)) {
                        // The result is stored by its shape: text starting with "{" becomes an
                        // object, text starting with "[" becomes an array (for example a resolved
                        // "[1,2]"), and anything else stays a string.
                        if (json.startsWith("{")) {
                            definition.putData(key, new JsonData(json));
                        } else if (json.startsWith("[")) {
                            definition.putJsonArray(key, json);
                        } else {
                            definition.putString(key, json);
                        }
                    } else {
                        // While the root itself is being built, its definition field is still
                        // null, so the else branch queues the definition being resolved under its
                        // own "name".
                        UiComponent uiRoot = getRoot();
                        if(uiRoot!=null && uiRoot.getDefinition()!=null ) {
                            ContentManager.getInstance().addPending(uiRoot.getName(), uiRoot.getDefinition());
                        } else {
                            ContentManager.getInstance().addPending(definition.getString("name"), definition);
                        }
                    }
                }

                // Replace StaticParameters
                 if (value.contains("StaticParameters")
                         && computedStaticParams != null ) {
                    json = StringUtils.resolveDelimited("|~ StaticParameters.", value, computedStaticParams);

                    // An empty StaticParameters result leaves the attribute unchanged and queues
                    // nothing with ContentManager.
                    if(!TextUtils.isEmpty(json)) {
                        if (json.startsWith("{")) {
                            definition.putData(key, new JsonData(json));
                        } else if (json.startsWith("[")) {
                            definition.putJsonArray(key, json);
                        } else {
                            definition.putString(key, json);
                        }
                    }
                }
            }
        }

        return definition;
    }
    public JsonData getDefinition() {
        return definition;
    }

    public String getName() {
        return name;
    }

    protected String style;
    protected Dimension marginL;
    protected Dimension marginT;
    protected Dimension marginR;
    protected Dimension marginB;
    protected Dimension horizontalSize;
    protected Dimension verticalSize;
    protected Dimension maxSizeV;
    protected Dimension maxSizeH;
    protected Dimension minSizeH;
    protected Dimension minSizeV;
    protected int alignH;
    protected int alignV;

    protected boolean enabled;

    public boolean isSelected() {
        return selected;
    }

    protected boolean selected;
    private String selectedElement;
    protected GradientSpec backColor;
    protected GradientSpec foreColor;
    protected String backImage;
    protected boolean shadow;
    protected String elevation;
    protected String textFont = "OPENSANS-REGULAR";
    protected Dimension textSize;
    protected ColorValue textColor;
    protected Dimension borderSize;
    protected Dimension borderRadius;
    protected ColorValue borderColor;

    private List<JsonData> clickActions = new ArrayList<>();
    private List<JsonData> deepLinkActions = new ArrayList<>();
    private List<JsonData> loadActions = new ArrayList<>();
    private List<JsonData> swipeActions = new ArrayList<>();
    private List<JsonData> swipeLeftActions = new ArrayList<>();
    private List<JsonData> swipeRightActions = new ArrayList<>();
    private List<JsonData> swipeUpActions = new ArrayList<>();
    private List<JsonData> swipeDownActions = new ArrayList<>();
    protected List<JsonData> changeActions = new ArrayList<>();
    protected List<JsonData> focusActions = new ArrayList<>();
    protected List<JsonData> lostFocusActions = new ArrayList<>();
    protected List<JsonData> visibleActions = new ArrayList<>();
    protected List<JsonData> keyActions = new ArrayList<>();

    private JsonData clickAction;
    private JsonData deepLinkAction;
    private JsonData loadAction;
    private JsonData swipeAction;
    private JsonData swipeLeftAction;
    private JsonData swipeRightAction;
    private JsonData swipeUpAction;
    private JsonData swipeDownAction;

    protected boolean locationRequired;
    protected boolean oneTimeContent;
    protected FieldFormat format = null;
    protected String boundActionParam;

    private CcmdActivity activity;

    protected ElementView viewHolder;

    protected boolean loggedOutAllowed;
    protected boolean loggedOutRequired;
    protected Visibility visibility;
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    private String pendingTarget;

    /**
     * The stored height wins unless it is 0 or -1 and a view exists; then the view's live measured
     * height is read. With no view holder or view, the stored value is returned, which may be -1.
     */
    public int getMeasuredHeight() {
        if (getViewHolder() == null) {
            return measuredHeight;
        }

        if (getViewHolder().getView() == null) {
            return measuredHeight;
        }

        if (measuredHeight == 0 || measuredHeight == -1) {
            return getViewHolder().getView().getMeasuredHeight();
        } else {
            return measuredHeight;
        }
    }

    /**
     * Same rule as getMeasuredHeight, applied to the width.
     */
    public int getMeasuredWidth() {
        if (getViewHolder() == null) {
            return measuredWidth;
        }

        if (getViewHolder().getView() == null) {
            return measuredWidth;
        }

        if (measuredWidth == 0 || measuredWidth == -1) {
            return getViewHolder().getView().getMeasuredWidth();
        } else {
            return measuredWidth;
        }
    }

    /**
     * Also writes "true" or "false" into the definition, so a later updateAttributes, which
     * re-reads "enabled" through readLayout, keeps the value. refreshState then re-resolves the
     * value and prepares the view again.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setAttribute("enabled", Boolean.toString(enabled));

        refreshState();
    }

    /**
     * Takes the token before the first dot. For "cart.total" with loadActions text
     * "|~cart[selected].id~|", the token "cart" and "[selected]" both sit inside markers, so the
     * result is true. Either the binding or loadActions must contain both the token and
     * "[selected]". The two may sit in different markers of loadActions.
     */
    public boolean isLoadTriggered(String action) {

        String tk[] = action.split("\\.");

        boolean isBindingTriggered = (!TextUtils.isEmpty(getBinding())
                && getBinding().contains(tk[0]) && getBinding().contains("[selected]"));
        boolean isLoadActionsTriggered =
                containsMarkedToken(tk[0], getDefinition().getString("loadActions"))
                && containsMarkedToken( "[selected]" ,getDefinition().getString("loadActions"));

        return  (isBindingTriggered || isLoadActionsTriggered);
    }

    // Checks whether s occurs inside any |~ ... ~| marker of key.
    protected boolean containsMarkedToken(String s, String key){
        if(TextUtils.isEmpty(key)){
            return false;
        }

        if(!key.contains("|~")){
            return false;
        }

        if(!key.contains("~|")){
            return false;
        }

        // The first "|~" must come before the first "~|" with at least one character between them.
        // Otherwise, for example in "~| x |~a~|", the method returns false even though a later
        // marker exists.
        if(key.indexOf("|~")+2 < key.indexOf("~|")) {
            String parsedKey = key.substring(key.indexOf("|~")+2,
                    key.indexOf("~|"));
            if(parsedKey.contains(s)){
                return true;
            }
            // The replace removes every identical marker, and the shorter text is then searched
            // again. In "|~x~| |~z~|" with s "z", the first pass sees "x", drops "|~x~|", and the
            // next pass finds "z".
            key = key.replace("|~"+parsedKey+"~|", "");
            return containsMarkedToken(s, key);
        }
        return false;
    }

    /**
     * Creates computedStaticParams once as an empty object and merges staticParameters into it on
     * every call. Later merges overwrite keys of the same name. Returns null while no static
     * parameters exist.
     */
    public JsonData computeStaticParams(){

        if(staticParameters != null) {
            if(computedStaticParams == null) {
                computedStaticParams = new JsonData("{}");
            }
            computedStaticParams.putAll(staticParameters);
            return computedStaticParams;
        }
        return null;
    }

    /**
     * For a root, parent is this same object (set by initParents, which must run first), so the
     * inherited value is its own still-null field.
     */
    private void initStaticParams(JsonData def){
        if(def.has("staticParameters") &&
                !def.getString("staticParameters").equalsIgnoreCase("{}")){
            staticParameters = def.getObject("staticParameters");
        } else {
            staticParameters = parent.staticParameters;
        }
    }

    /**
     * Walks up from the direct parent and returns the child fragment manager of the first ancestor
     * that has both a view holder and a fragment. The walk stops once it reaches a component with
     * the root's name, and the activity's active manager is used instead. With no activity, the
     * result is null.
     */
    public FragmentManager getFragmentManager(){
        if(getActivity() == null) return null;
        FragmentManager fm = getActivity().getActiveFragmentManager();
        UiComponent tempRef = getRoot();
        UiComponent parentRef = getParent();
        while(tempRef.getName() != parentRef.getName()){
            if(parentRef.getViewHolder() != null && parentRef.getFragment() != null){
                return parentRef.getFragment().getChildFragmentManager();
            }
            parentRef = parentRef.getParent();
        }
        return fm;
    }

    public String getBindingKey() {
        return bindingKey;
    }

    public UiComponent getParent() {
        return parent;
    }

    public UiComponent getRoot() {
        return root;
    }

    /**
     * Construction order matters. initParents must run first because initStaticParams reads
     * parent.staticParameters and resolveStaticContent calls getRoot(). computeStaticParams must
     * run before resolveStaticContent, which reads computedStaticParams. definitionCopy is a
     * reparsed snapshot taken after static content is resolved; refresh() rebuilds from it, so
     * later setAttribute or updateAttributes writes are not part of it.
     */
    public UiComponent(JsonData def, UiComponent parent) {

        initParents(parent);
        initStaticParams(def);
        computedStaticParams = computeStaticParams();
        this.definition = resolveStaticContent(def);
        this.name = this.definition.getString("name");
        definitionCopy = new JsonData(this.definition.toString());
        this.instanceId = nextInstanceId();
        initFromDefinition(this.definition);
    }

    private void initParents(UiComponent parent) {
        if (parent == null) {
            this.parent = this;
            this.root = this;
            loadDefaultFont();
        } else {
            this.parent = parent;
            this.root = parent.root;
        }
    }

    /**
     * Applies the prefix to the first dot segment of the binding wherever it follows a quote or a
     * space in the definition text. With binding "items.name" and prefix "p_", "\"items" becomes
     * "\"p_items" and " items" becomes " p_items". getBinding then returns "p_items.name". The
     * definition is replaced by a reparsed object, and fields already read from it are not re-read
     * here.
     */
    public void prefixBinding(String prefix) {
        if(binding != null) {
            resolvedBinding = prefix + binding;
            String old = binding.split("\\.")[0];
            String prefixed = prefix + old;
            String result = definition.toString().replace("\"" + old, "\"" + prefixed);

            result = result.replace(" " + old, " " + prefixed);
            definition = new JsonData(result);
        }
    }

    /**
     * Matches only this component's own name, ignoring case, and returns null for any other name.
     */
    public UiComponent findByName(String targetName, HashSet<String> visitedNodes) {
        if (getName().equalsIgnoreCase(targetName)) {
            return this;
        }
        return null;
    }

    /**
     * For each gesture key, an array fills the list form and a single object fills the one-action
     * field. A missing key makes the node use its parent's list and single action, which are the
     * very same objects. For a root this reassigns its own values.
     */
    protected void initActions(JsonData def) {
        if (def.has("actions")) {
            if (def.isArray("actions")) {
                clickActions.clear();
                clickActions = def.getList("actions");
            } else {
                clickAction = def.getObject("actions");
            }
        } else {
            clickActions = parent.clickActions;
            clickAction = parent.clickAction;
        }
        if (def.has("swipeActions")) {
            if (def.isArray("swipeActions")) {
                swipeActions.clear();
                swipeActions = def.getList("swipeActions");
            } else {
                swipeAction = def.getObject("swipeActions");
            }
        } else {
            swipeActions = parent.swipeActions;
            swipeAction = parent.swipeAction;
        }

        if (def.has("swipeLeftActions")) {
            if (def.isArray("swipeLeftActions")) {
                swipeLeftActions.clear();
                swipeLeftActions = def.getList("swipeLeftActions");
            } else {
                swipeLeftAction = def.getObject("swipeLeftActions");
            }
        } else {
            swipeLeftActions = parent.swipeLeftActions;
            swipeLeftAction = parent.swipeLeftAction;
        }

        if (def.has("swipeRightActions")) {
            if (def.isArray("swipeRightActions")) {
                swipeRightActions.clear();
                swipeRightActions = def.getList("swipeRightActions");
            } else {
                swipeRightAction = def.getObject("swipeRightActions");
            }
        } else {
            swipeRightActions = parent.swipeRightActions;
            swipeRightAction = parent.swipeRightAction;
        }

        if (def.has("swipeUpActions")) {
            if (def.isArray("swipeUpActions")) {
                swipeUpActions.clear();
                swipeUpActions = def.getList("swipeUpActions");
            } else {
                swipeUpAction = def.getObject("swipeUpActions");
            }
        } else {
            swipeUpActions = parent.swipeUpActions;
            swipeUpAction = parent.swipeUpAction;
        }

        if (def.has("swipeDownActions")) {
            if (def.isArray("swipeDownActions")) {
                swipeDownActions.clear();
                swipeDownActions = def.getList("swipeDownActions");
            } else {
                swipeDownAction = def.getObject("swipeDownActions");
            }
        } else {
            swipeDownActions = parent.swipeDownActions;
            swipeDownAction = parent.swipeDownAction;
        }

        // Load and deep-link actions are not inherited. A node without its own entries keeps empty
        // lists and null single actions.
        if (def.has("loadActions")) {
            if (def.isArray("loadActions")) {
                loadActions.clear();
                loadActions = def.getList("loadActions");
            } else {
                loadAction = def.getObject("loadActions");
            }
        }

        if (def.has("deepLinkActions")) {
            if (def.isArray("deepLinkActions")) {
                deepLinkActions.clear();
                deepLinkActions = def.getList("deepLinkActions");
            } else {
                deepLinkAction = def.getObject("deepLinkActions");
            }
        }

        // Change, focus, lost-focus, key and visible actions are read only as arrays; any other
        // form is ignored.
        if(def.has("changeActions") && def.isArray("changeActions")){
            changeActions.clear();
            changeActions = def.getList("changeActions");
        }

        if(def.has("focusActions") && def.isArray("focusActions")){
            focusActions.clear();
            focusActions = def.getList("focusActions");
        }

        if(def.has("lostFocusActions") && def.isArray("lostFocusActions")){
            lostFocusActions.clear();
            lostFocusActions = def.getList("lostFocusActions");
        }

        if(def.isArray("keyActions")){
            keyActions.clear();
            keyActions = def.getList("keyActions");
        }

        if(def.isArray("visibleActions")){
            visibleActions.clear();
            visibleActions = def.getList("visibleActions");
            // A visibleActions array marks this node and every ancestor active through setActive.
            setActive(true);
        }
    }

    /**
     * Counts only click and swipe actions, in list or single form. Load, deep-link, change, focus,
     * key and visible actions do not make this true.
     */
    public boolean hasActions() {
        return (clickActions.size() > 0 || swipeActions.size() > 0 || swipeLeftActions.size() > 0 ||
                swipeUpActions.size() > 0 || swipeRightActions.size() > 0 || swipeDownActions.size() > 0 ||
                clickAction != null || swipeAction != null || swipeUpAction != null || swipeDownAction != null ||
                swipeLeftAction != null || swipeRightAction != null);
    }

    public List<JsonData> getLoadActions() {
        return loadActions;
    }

    /**
     * Matched case-insensitively, so "swipeLeft" selects the SWIPELEFT list. An unknown type gives
     * null.
     */
    public List<JsonData> getActionList(String actionType) {
        switch (actionType.toUpperCase()) {
            case "CLICK":
                return clickActions;
            case "ON_FOCUS":
                return focusActions;
            case "LOST_FOCUS":
                return lostFocusActions;
            case "SWIPE":
                return swipeActions;
            case "SWIPELEFT":
                return swipeLeftActions;
            case "SWIPERIGHT":
                return swipeRightActions;
            case "SWIPEUP":
                return swipeUpActions;
            case "SWIPEDOWN":
                return swipeDownActions;
            case "LOAD":
                return loadActions;
            case "CHANGE":
                return changeActions;
            case "VISIBLE":
                return visibleActions;
            case "KEYPRESS":
                return keyActions;
            case "DEEPLINK":
                return deepLinkActions;
            default:
                return null;
        }
    }

    /**
     * Returns the single-object form. Types that only exist as lists, such as ON_FOCUS or CHANGE,
     * fall to the default and give null.
     */
    public JsonData getGestureAction(String actionType) {
        switch (actionType.toUpperCase()) {
            case "CLICK":
                return clickAction;
            case "SWIPE":
                return swipeAction;
            case "SWIPELEFT":
                return swipeLeftAction;
            case "SWIPERIGHT":
                return swipeRightAction;
            case "SWIPEUP":
                return swipeUpAction;
            case "SWIPEDOWN":
                return swipeDownAction;
            case "LOAD":
                return loadAction;
            case "DEEPLINK":
                return deepLinkAction;
            default:
                return null;
        }
    }

    public boolean hasBinding() {
        return !TextUtils.isEmpty(getBinding());
    }

    /**
     * A dynamic node combines its path with the binding through UiUtils.resolveIndexedPath; a
     * static node uses the binding as is. An empty key leaves value and the definition untouched.
     * Otherwise the stored value is read and also written into the definition as "value".
     */
    public void resolveValue() {
        if (isDynamic()) {
            bindingKey = UiUtils.resolveIndexedPath(getPath(), getBinding());
        } else {
            bindingKey = getBinding();
        }
        if (!TextUtils.isEmpty(bindingKey)) {
            value = DataStore.getInstance().getValue(bindingKey);
            definition.putString("value", value);
        }
    }

    /**
     * Accepts "name" or "name.attribute"; keys with three or more segments give "". A name other
     * than this component's gives "". "total" returns the whole definition JSON, and "total.value"
     * returns the value attribute when that key exists. ".value" splits to an empty name, which
     * skips the name check.
     */
    public String getProperty(String key) {
        String property = "";

        if (TextUtils.isEmpty(key)) {
            return property;
        }

        String propertyKey = "";
        String propertyName = "";

        if (!key.contains(".")) {
            propertyName = key;
        } else {
            String[] tk = key.split("\\.");
            if (tk.length == 2) {
                propertyName = tk[0];
                propertyKey = tk[1];
            } else if (tk.length == 1) {
                propertyName = tk[0];
            } else
                return "";
        }
        if (!TextUtils.isEmpty(propertyName)) {
            if (!getName().equalsIgnoreCase(propertyName)) {
                return "";
            }
        }
        if (TextUtils.isEmpty(propertyKey)) {
            return getDefinition().toString();
        }
        if (hasLoadKey(propertyKey)) {
            property = getAttributeValue(propertyKey);
        } else {
            return "";
        }
        return property;
    }

    /***
     Resolves a REFERENCE element by merging its definition into the referenced content.
     ***/
    private static UiComponent resolveReference(JsonData def, UiComponent parent) {
        // defCopy keeps the original text so the element can be found inside the parent's
        // definition once the copy has been changed.
        String reference = def.getString("reference");
        String defCopy = def.toString();

        if (!TextUtils.isEmpty(reference)) {
            reference = StringUtils.resolveTokens(reference, null);
            if(!TextUtils.isEmpty(reference)) {
                JsonData uiDefinition = new JsonData(reference);

                // Dropping "reference" and "type" lets the merged definition take its type from
                // the referenced content.
                def.remove("reference");
                def.remove("type");

                uiDefinition.putAll(def);

                // Only an exact textual match of the original element in the parent's JSON is
                // replaced. If none matches, the parent's definition is left as it was, apart from
                // being reparsed.
                String parentDef = parent.definition.toString().replace(defCopy, uiDefinition.toString());

                parent.definition = new JsonData(parentDef);

                // Ensure the referenced component has a staticParameters entry
                if(!uiDefinition.has("staticParameters")){
                    uiDefinition.putData("staticParameters", new JsonData("{}"));
                }

                //Create a UiComponent with the merged definition
                return UiComponent.createComponent(uiDefinition, parent);
            } else {
                // A reference that resolves to nothing queues the root's definition, or the
                // parent's when there is no root, as pending with ContentManager, and null is
                // returned.
                UiComponent uiComponentRoot = parent.getRoot();
                if(uiComponentRoot != null) {
                    ContentManager.getInstance().addPending(uiComponentRoot.getName(),
                                                            uiComponentRoot.getDefinition());
                } else {
                    ContentManager.getInstance().addPending(parent.getName(),
                                                            parent.getDefinition());
                }
            }
        }
        return null;
    }

    public abstract void render();

    public static void ensureCache() {
        if (cachedDefinitions == null) {
            cachedDefinitions = new HashMap<>();
        }
    }

    /**
     * A null path is treated as "". A null or empty key, or no cached entry, gives null.
     */
    public static String getCachedString(String path, int instance, String key) {

        if (path == null) {
            path = "";
        }
        if (key == null) {
            return null;
        }
        if (key.length() == 0) {
            return null;
        }

        JsonData priorDef = getCachedDefinition(path, instance);
        if (priorDef == null) {
            return null;
        }
        return priorDef.getString(key);
    }

    /**
     * A negative instance or a null or empty key stores nothing. A missing entry is created, so
     * the first write for "page" and 3 makes a new object under "page:3".
     */
    public static void setCachedString(String path, Integer instance, String key, String value) {

        if (path == null) {
            path = "";
        }
        if (instance < 0) {
            return;
        }
        if (key == null) {
            return;
        }
        if (key.length() == 0) {
            return;
        }

        JsonData priorDef = getCachedDefinition(path, instance);
        if (priorDef == null) {
            priorDef = new JsonData();
        }

        priorDef.putString(key, value);
        putCachedDefinition(path, instance, priorDef);
    }

    /**
     * When the entry exists but lacks the key, 0 is returned rather than null; null means there is
     * no entry or no usable key.
     */
    public static Integer getCachedInt(String path, int instance, String key) {

        if (path == null) {
            path = "";
        }
        if (key == null) {
            return null;
        }
        if (key.length() == 0) {
            return null;
        }

        JsonData priorDef = getCachedDefinition(path, instance);
        if (priorDef == null) {
            return null;
        }
        return priorDef.getInt(key, 0);
    }

    /**
     * A negative instance gives null, and a null path becomes "", so a null path with instance 3
     * looks up ":3".
     */
    public static JsonData getCachedDefinition(String path, Integer instance) {

        if (path == null) {
            path = "";
        }
        if (instance < 0) {
            return null;
        }
        ensureCache();
        // Cache keys are the path, a colon and the instance number, e.g. "home" and 12 give
        // "home:12", while "home1" and 2 give "home1:2".
        String fullPath = path + ":" + instance.toString();
        return cachedDefinitions.get(fullPath);
    }

    /**
     * Prefix matching on the joined key also drops entries of every path that starts with this
     * one, e.g. "home" also removes entries of "homePage". Null or empty prefixes are refused so the whole
     * cache is never cleared here.
     */
    public static boolean removeCachedByPrefix(String path) {

        if (path == null) {
            return false;
        }
        if (path.length() == 0) {
            return false;
        }

        ensureCache();

        Iterator<Map.Entry<String, JsonData>> iter = cachedDefinitions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, JsonData> entry = iter.next();
            if (entry.getKey().startsWith(path)) {
                iter.remove();
            }
        }

        return true;
    }

    /**
     * Removes only the exact "path:instance" key. Returns true even when nothing was stored, and
     * false only for a negative instance.
     */
    public static boolean removeCachedDefinition(String path, Integer instance) {
        if (path == null) {
            path = "";
        }
        if (instance < 0) {
            return false;
        }

        ensureCache();
        String fullPath = path + ":" + instance.toString();
        cachedDefinitions.remove(fullPath);

        return true;
    }

    /**
     * The entry is keyed by the root's name and this component's instance id, so the same id under
     * another root is untouched.
     */
    public boolean removeFromCache() {
        return removeCachedDefinition(root.name, instanceId);
    }

    /**
     * A null definition or a negative instance is refused with false. Otherwise any previous entry
     * under the same key is replaced.
     */
    public static boolean putCachedDefinition(String path, Integer instance, JsonData def) {

        if (path == null) {
            path = "";
        }
        if (instance < 0) {
            return false;
        }
        if (def == null) {
            return false;
        }

        ensureCache();

        String fullPath = path + ":" + instance.toString();
        cachedDefinitions.put(fullPath, def);
        return true;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * The type is matched case-insensitively against a fixed set. REFERENCE builds whatever
     * component its resolved content describes.
     */
    public static UiComponent createComponent(JsonData def, UiComponent parent) {
        String type = def.getString("type").toUpperCase();
        switch (type) {
            case "CONTAINERHORIZONTAL":
                return new HorizontalContainer(def, parent);

            case "CONTAINERVERTICAL":
                return new VerticalContainer(def, parent);

            case "INPUTTEXT":
                return new TextFieldComponent(def, parent);

            case "DATEPICKER":
                return new DateInputElement(def, parent);

            case "TOGGLE":
                return new SwitchComponent(def, parent);

            case "SPLITVIEW":
                return new DragHandleElement(def, parent);

            case "CONTAINERTAB":
                return new TabbedFragmentComponent(def, parent);

            case "CONTAINERPUNCHES":
                return new PunchElement(def, parent);

            case "REFERENCE":
                // A reparsed copy is passed, so the removals inside resolveReference do not change
                // the caller's definition.
                return resolveReference(new JsonData(def.toString()), parent);

            case "DYNAMICREFERENCE":
                return new DynamicReferenceElement(def, parent);

            case "CONTAINEROVERLAY":
                return new ScrollPageView(def, parent);

            case "LABEL":
                return new TextComponent(def, parent);

            case "WEB":
                return new WebElement(def, parent);

            case "BUTTON":
                return new ButtonComponent(def, parent);

            case "MAP":
                return new MapElement(def, parent);

            case "IMAGE":
                return new ImageComponent(def, parent);

            case "CONTAINERPROGRESS":
                return new ProgressElement(def, parent);

            // An unknown type is logged with the element's name, and null is returned to the
            // caller.
            default:
                MessageLog.log("Invalid Type :" + type + "  name" + def.getString("name"));
                return null;
        }
    }

    public void select() {
        setSelected(true);
    }

    public void deselect() {
        setSelected(false);
    }

    /**
     * Any ContainerElement counts as a page.
     */
    public boolean isPage() {
        return this instanceof ContainerElement;
    }

    public void toggleSelected() {
        setSelected(!isSelected());
    }

    /**
     * Writes "true" or "false" into the definition before refreshing, so readLayout keeps the
     * choice on a later updateAttributes.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        setAttribute("selected", Boolean.toString(selected));

        refreshState();
    }

    /**
     * Called only for roots. Children take textFont from their parent in readTextStyle. The font
     * falls back to OPENSANS-REGULAR when project data has no textFont.
     */
    private void loadDefaultFont() {
        DataStore dataStore = DataStore.getInstance();
        JsonData jsonData = dataStore.getProjectData(null);
        if (jsonData != null) {
            String font = jsonData.getString("textFont", "OPENSANS-REGULAR");
            textFont = font;
        }
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getSelectedTarget() {
        return pendingTarget;
    }

    /**
     * Searches outward: first the nearest enclosing container and its descendants, then
     * ever-higher containers, recursing with the shared visitedNodes set. visitedNodes records
     * each container already searched. A node whose search cannot start from a container returns
     * null.
     */
    public UiComponent findComponent(String targetName, HashSet<String> visitedNodes) {
        if (null == visitedNodes) {
            visitedNodes = new HashSet<>();
        }
        boolean isContainer = (this instanceof ContainerElement);

        UiComponent match = null;
        ContainerElement temp = isContainer ? (ContainerElement) this : null;
        UiComponent rootParent = null;

        if (!isContainer) {

            // A non-container starts from its parent, or from the parent's parent when the parent
            // is a MapElement inside a container. It does so only when neither its parent nor the
            // root shares its name.
            if (parent != null && !parent.getName().equalsIgnoreCase(getName()) &&
                    !root.getName().equalsIgnoreCase(getName())) {

                if (parent instanceof ContainerElement || parent instanceof MapElement) {
                    if (parent instanceof MapElement && ((MapElement) parent).getParent() instanceof ContainerElement) {
                        temp = (ContainerElement) ((MapElement) parent).getParent();
                    } else {
                        temp = (ContainerElement) parent;
                    }
                }
            }
        }

        if (null == temp) {
            return null;
        }

        if (temp.getName().equalsIgnoreCase(targetName)) {
            match = temp;
        }

        if (null == match) {
            match = temp.findDescendant(targetName, visitedNodes);
        }
        visitedNodes.add(temp.getName());

        if (null == match) {
            if (parent != null && !parent.getName().equalsIgnoreCase(getName()) &&
                    !root.getName().equalsIgnoreCase(getName())) {

                // The climb continues only when the direct parent is a container, and it moves to
                // temp's parent or grandparent, whichever is the first ContainerElement.
                if (parent instanceof ContainerElement) {
                    if (temp.getParent() instanceof ContainerElement) {
                        rootParent = temp.getParent();
                    } else if (temp.getParent().getParent() instanceof ContainerElement) {
                        rootParent = temp.getParent().getParent();
                    }
                }
            }
            if (null != rootParent) {
                return rootParent.findComponent(targetName, visitedNodes);
            }
        }
        return match;
    }

    /**
     * Runs only when a view is attached. A matching path resets the visible flag and posts a
     * render with isFirstTimePageLoad true to the UI thread; with no activity, nothing is posted.
     */
    @Override
    public void onCleared(String path) {
        if (getViewHolder() == null) {
            return;
        }

        if (isBoundTo(path)) {
            firstTimePageLoad = false;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonData data = new JsonData();
                        data.putBoolean("isFirstTimePageLoad", true);
                        updateView(data);
                    }
                });
            }
        }
    }

    /**
     * Uses isLoadTriggered, which needs a "[selected]" reference. A dynamic node asks its
     * container to refresh it by instance id; a static node repaints in place, as onCleared does.
     */
    @Override
    public void onRemoved(String path) {
        if (getViewHolder() == null) {
            return;
        }

        if (isLoadTriggered(path)) {
            if (dynamic) {
                refreshPage();
            } else {
                firstTimePageLoad = false;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JsonData data = new JsonData();
                            data.putBoolean("isFirstTimePageLoad", true);
                            updateView(data);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing unless the parent is a container.
     */
    public void refreshPage() {
        if (getParent().isPage()) {
            ((ContainerElement) getParent()).refreshChild(getInstanceId());
        }
    }

    /**
     * updateAttributes re-reads every attribute group and refreshes the state, not just the index.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        updateAttributes(new String[]{"currentIndex"}, new String[]{"" + index});
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Cached state is dropped unless data has withPreviousState set to "true": {} drops it, while
     * {"withPreviousState":"true"} keeps it. A null data keeps it too. The component is then
     * rebuilt from the snapshot, so later attribute writes are lost, while the action lists are
     * re-read.
     */
    public void refresh(JsonData data) {
        if(data != null && (!data.has("withPreviousState") || !data.getString("withPreviousState").equalsIgnoreCase("true"))) {
            removeFromCache();
        }
        clearView();
        initFromDefinition(getDefinitionCopy());
    }

    /**
     * The view itself is not released here; releaseView does that first.
     */
    public void clearView() {
        viewHolder = null;
        firstTimePageLoad = false;
    }

    public void checkVisibilityOnScroll(ScrollView scrollView) {
        trackVisibility(scrollView);
    }

    /**
     * Fires VISIBLE actions at most once per load. It needs a non-empty visible list, a view, a
     * non-null scroll view and some part of the view on screen. firstTimePageLoad then blocks
     * repeats until it is reset.
     */
    public void trackVisibility(ScrollView scrollView) {
        if(firstTimePageLoad){
            return;
        }
        if(getActionList("VISIBLE").isEmpty()){
            return;
        }
        if(getViewHolder() == null) {
            return;
        }
        if (getViewHolder().getView() == null) {
            return;
        }
        if(scrollView != null && isVisibleInScroll(scrollView)) {
            ActionDispatcher.dispatch(this, "VISIBLE", activity,
                    getViewHolder().getView());
            firstTimePageLoad = true;
        }
    }

    /**
     * Partial visibility counts: a view with one pixel row showing gives true.
     */
    public boolean isVisibleInScroll(ScrollView scrollView) {
        if (getViewHolder() == null) {
            return false;
        }
        if (getViewHolder().getView() == null) {
            return false;
        }
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        return getViewHolder().getView().getLocalVisibleRect(scrollBounds);
    }

    /**
     * True only when the on-screen rectangle matches the view's full size. A 300 px high view with
     * 200 px showing gives false.
     */
    public boolean isFullyVisible() {
        if (getViewHolder() == null) {
            return false;
        }
        if (getViewHolder().getView() == null) {
            return false;
        }
        Rect visibleRect = new Rect();
        return getViewHolder().getView().getGlobalVisibleRect(visibleRect)
                && getViewHolder().getView().getHeight() == visibleRect.height()
                && getViewHolder().getView().getWidth() == visibleRect.width();
    }

    public void trackViewIfFullyVisible() {
        if (isFullyVisible()) {
            trackViewEvent();
        }
    }

    /**
     * Skipped when getAnalyticsEvent("View") is empty. That means this component's own resolved
     * tag, since only "Tap" falls back to ancestors.
     */
    public void trackViewEvent() {
        if (TextUtils.isEmpty(getAnalyticsEvent("View"))) {
            return;
        }
        ElementAnalyticsTracker.Companion.getInstance().trackElement("View", this);
    }

    /**
     * Tags without "${" or "|~" are copied as they are; others are expanded by StringUtils. An
     * empty tag leaves the previous resolved value in place.
     */
    public void resolveAnalyticsTag() {
        if (TextUtils.isEmpty(analyticsTag)) {
            return;
        }
        if (!analyticsTag.contains("${") && !analyticsTag.contains("|~")) {
            resolvedAnalyticsTag = analyticsTag;
        } else {
            resolvedAnalyticsTag = StringUtils.resolveExpression(analyticsTag, null);
        }
    }

    public void setPendingTarget(String pendingTarget) {
        this.pendingTarget = pendingTarget;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    /**
     * A prefix applied through prefixBinding takes precedence over the raw binding.
     */
    public String getBinding() {
        if (TextUtils.isEmpty(resolvedBinding)) {
            return binding;
        }
        return resolvedBinding;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The same value goes up to every ancestor until the root, whose parent is itself, stops the
     * recursion. Deactivating one child therefore deactivates all its ancestors.
     */
    public void setActive(boolean active) {
        this.active = active;
        if(this != getRoot()){
            getParent().setActive(active);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMeasuredWidth(int width) {
        this.measuredWidth = width;
    }

    public void setMeasuredHeight(int height) {
        this.measuredHeight = height;
    }

    /**
     * With no height yet, the border waits for layout. The listener removes itself on the first
     * layout pass, so the border and measured height are applied once.
     */
    private void applyBorderWhenMeasured(final int height, final View view){
        if (height == 0) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    v.removeOnLayoutChangeListener(this);
                    int height = view.getMeasuredHeight();
                    setMeasuredHeight(height);
                    applyBorder(height, view);
                }
            });
        } else {
            applyBorder(height, view);
        }
    }

    /**
     * Percentage sizes use the given height as their base. The view holder gets the same corner
     * radius whether or not a stroke is drawn.
     */
    private void applyBorder(int height, View view){
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        int radiusSize = (int) borderSize.toPixels(height);
        int cornerRadius = (int) borderRadius.toPixels(height);

        if(viewHolder!=null)
            viewHolder.setCornerRadius(cornerRadius);
        GradientDrawable borderStyle = new GradientDrawable();
        borderStyle.setColor(Color.TRANSPARENT);
        borderStyle.setStroke(radiusSize, borderColor.getColor());
        borderStyle.setCornerRadius((float) cornerRadius);
        // A zero border size adds no stroke; only the corner radius and shadow steps apply. An existing
        // background is kept beneath the border via a LayerDrawable.
        if (borderSize.getValue() > 0) {
            Drawable currentBack = view.getBackground();
            if (currentBack != null) {
                Drawable layers[] = {currentBack, borderStyle};
                view.setBackground(new LayerDrawable(layers));
            } else {
                view.setBackground(borderStyle);
            }

            // From API 23 the border is drawn as a foreground with rounded corners matched on the
            // old background. Older versions use a square border and pad the view by the stroke
            // width so content stays inside it.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.M) {
                if (currentBack instanceof GradientDrawable) {
                    ((GradientDrawable) currentBack).setCornerRadius((float) cornerRadius);
                } else if (currentBack instanceof RoundedBitmapDrawable) {
                    ((RoundedBitmapDrawable) currentBack).setCornerRadius((float) cornerRadius);
                }
                view.setForeground(borderStyle);
            } else {
                borderStyle.setCornerRadius(0f);
                view.setPadding(radiusSize, radiusSize, radiusSize, radiusSize);
            }
            view.setClipToOutline(true);
        }

        // elevation must be an integer string, since parseInt throws otherwise. The dp value is
        // scaled by screen density: "10" at density 2.0 gives 20.5 px.
        if (shadow) {
            float scale = getActivity().getResources().getDisplayMetrics().density;
            view.setElevation((float) (Integer.parseInt(elevation) * scale + 0.5f));
        }
    }

    /**
     * A view whose own tag equals the name, ignoring case, is used directly. Otherwise the first
     * descendant tagged with the name is searched for. When neither is found, the previous holder
     * is kept.
     */
    public void setViewHolder(View view) {
        if (view.getTag()!= null && view.getTag().toString().equalsIgnoreCase(name)) {
            this.viewHolder = new ElementView(view,this);
        } else {
            View elementView = view.findViewWithTag(name);
            if (elementView != null) {
                this.viewHolder = new ElementView(elementView,this);
            }
        }
    }

    public ElementView getViewHolder() {
        return viewHolder;
    }

    /**
     * Only "Tap" falls back to ancestors. With no own tag, each parent is asked in turn, and a
     * root returns its own resolved tag. Every other event returns this component's resolved tag,
     * even if it is empty.
     */
    public String getAnalyticsEvent(String event) {
        if ("Tap".equalsIgnoreCase(event) &&
                TextUtils.isEmpty(analyticsTag)) {
            if(getRoot() == this ){
                return resolvedAnalyticsTag;
            } else{
                return getParent().getAnalyticsEvent(event);
            }
        } else {
            return resolvedAnalyticsTag;
        }
    }

    public Dimension getSizeH() {
        return horizontalSize;
    }

    public Dimension getVerticalSize() {
        return verticalSize;
    }

    /**
     * Visibility set here and in expand or collapse is not written into the definition, so the
     * next updateAttributes resets it from "visibility" through readLayout.
     */
    public void setHidden() {
        this.visibility = new Visibility(false);
        refreshState();
    }

    /**
     * The value is re-resolved before the view is prepared, so the view reads the current bound
     * value.
     */
    public void refreshState() {
        resolveValue();
        if (viewHolder != null) {
            viewHolder.prepareView();
        }
    }

    public void expand() {
        visibility = new Visibility(true);
        refreshState();
    }

    public void collapse() {
        visibility = new Visibility("collapsed");
        refreshState();
    }

    public void enable() {
        setEnabled(true);
    }

    public void disable() {
        setEnabled(false);
    }

    /**
     * With autoSelect on and no stored selection, the first row is selected. Binding "items"
     * stores "items[selected]:0".
     */
    protected void initSelectedKey() {
        if (autoSelect) {
            if (SelectionState.getInstance().getSelectedIndex(getBinding() + "[selected]").length() == 0) {
                SelectionState.getInstance().applySelection(getBinding() + "[selected]" + ":" + 0);
            }
        }
    }

    /**
     * The holder is released before clearView drops the reference to it.
     */
    public void releaseView() {
        if (viewHolder != null) {
            viewHolder.release();
        }
        clearView();
    }

    public void redrawView() {
        if (viewHolder != null) {
            viewHolder.prepareView();
        }
    }

    /**
     * Needs both a holder and its view; otherwise the data is ignored.
     */
    public void updateView(JsonData data) {
        if (viewHolder != null && viewHolder.getView() != null) {
            viewHolder.render(data);
        }
    }

    protected void applyBackImage() {
        if (!TextUtils.isEmpty(backImage)) {
            ImageLoader.getInstance().load(backImage, viewHolder);
        }
    }

    /**
     * A null backColor leaves the existing background. readVisualStyle skips reading it when a
     * backImage is set.
     */
    public void applyBackground(final View view) {
        if (backColor != null) {
            view.setBackground(backColor.toDrawable());
        }
    }

    /**
     * Fixed units are converted without a base. Percentage sizes scale with the given width: with
     * a width of 0, the listener sets the size from the measured width on every later layout
     * change, because it stays registered.
     */
    protected void applyTextSize(int value, View view, CcmdActivity activity) {
        if (view instanceof TextView) {
            Dimension.DimensionUnit unit = textSize.getUnit();
            if (unit != Dimension.DimensionUnit.PERCENTAGE) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels(0));
                return;
            }

            if (value == 0) {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        int width = view.getMeasuredWidth();
                        setMeasuredWidth(width);
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels(width));
                    }
                });
            } else {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels(value));
            }
        }
    }


    /**
     * The font is looked up by its upper-cased name, with OPENSANS-REGULAR as fallback. Any
     * exception leaves the typeface as it was.
     */
    protected void applyTextStyle(View view, CcmdActivity activity) {
        if (view instanceof TextView) {
            if (textColor != null) {
                ((TextView) view).setTextColor(textColor.getColor());
            }

            try {
                Typeface openSans = FontLoader.typefaces.get("OPENSANS-REGULAR");
                Typeface myFont = openSans;
                if (FontLoader.typefaces.get(textFont.toUpperCase()) != null) {
                    myFont = FontLoader.typefaces.get(textFont.toUpperCase());
                }
                ((TextView) view).setTypeface(myFont, Typeface.NORMAL);
            } catch (Exception e) {

            }
        }
    }

    /**
     * MAX, MID and MIN map to right, centre and left, ignoring case. Other text is logged and
     * treated as left.
     */
    protected int parseAlignH(String align) {
        switch (align.toUpperCase()) {
            case "MAX":
                return Gravity.RIGHT;
            case "MID":
                return Gravity.CENTER_HORIZONTAL;
            case "MIN":
                return Gravity.LEFT;
            default:
                MessageLog.log("Invalid Alignment : " + align);
                break;
        }
        return Gravity.LEFT;
    }

    /**
     * The same mapping on the vertical axis: bottom, centre and top, with top as the fallback.
     */
    protected int parseAlignV(String align) {

        switch (align.toUpperCase()) {
            case "MAX":
                return Gravity.BOTTOM;
            case "MID":
                return Gravity.CENTER_VERTICAL;
            case "MIN":
                return Gravity.TOP;
            default:
                MessageLog.log("Invalid Alignment : " + align);
                break;
        }
        return Gravity.TOP;
    }

    /**
     * At least one params argument must be non-null, because the default margins are percentages
     * and write into its percent info. Pixel margins come first; percentage margins and sizes are
     * then set as fractions, so 25% gives 0.25. View pager params get no pixel margins.
     */
    public void applyMargins(PercentLayoutParams percentParams,
                             PercentLinearLayout.PercentLayoutParams params,
                             PercentViewPager.PercentViewPagerLayoutParams vpParams, View view) {

        int mL = (int) marginL.toPixels(0);
        int mT = (int) marginT.toPixels(0);
        int mR = (int) marginR.toPixels(0);
        int mB = (int) marginB.toPixels(0);

        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = null;


        if (percentParams != null) {
            percentParams.setMargins(mL, mT, mR, mB);
            percentParams.gravity = (alignV | alignH);
            percentLayoutInfo = percentParams.getPercentLayoutInfo();
        }

        if (params != null) {
            params.setMargins(mL, mT, mR, mB);
            params.gravity = (alignV | alignH);
            percentLayoutInfo = params.getPercentLayoutInfo();
        }

        if (vpParams != null) {
            vpParams.gravity = (alignV | alignH);
            percentLayoutInfo = vpParams.getPercentLayoutInfo();
        }

        if (marginL.isPercentage()) {
            percentLayoutInfo.leftMarginPercent = marginL.getValue() / 100.0f;
        }
        if (marginT.isPercentage()) {
            percentLayoutInfo.topMarginPercent = marginT.getValue() / 100.0f;
        }
        if (marginR.isPercentage()) {
            percentLayoutInfo.rightMarginPercent = marginR.getValue() / 100.0f;
        }
        if (marginB.isPercentage()) {
            percentLayoutInfo.bottomMarginPercent = marginB.getValue() / 100.0f;
        }
        // A zero-percent size is skipped, so the WRAP_CONTENT chosen in applyLayoutParams stays in
        // effect.
        if (verticalSize.isPercentage() && !(verticalSize.getValue() == 0)) {
            percentLayoutInfo.heightPercent = verticalSize.getValue() / 100.0f;
        }

        if (horizontalSize.isPercentage() && !(horizontalSize.getValue() == 0)) {
            percentLayoutInfo.widthPercent = horizontalSize.getValue() / 100.0f;
        }

        // The view pager params win over the linear params, which win over the plain percent params.
        ViewGroup.LayoutParams layoutParams = percentParams;
        if (params != null) {
            layoutParams = params;
        }
        if (vpParams != null) {
            layoutParams = vpParams;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Tags the view, applies enabled and visibility, and builds layout params in one of three
     * forms. Each form gets WRAP_CONTENT for a zero size, so sizeH "0%" wraps the width.
     */
    protected void applyLayoutParams(View child) {

        PercentViewPager.PercentViewPagerLayoutParams vpParams = null;
        PercentLinearLayout.PercentLayoutParams percentParams = null;
        tagView(child);
        child.setEnabled(enabled);
        ElementLayout.ElementLayoutCompanion.applyVisibility(this, child);
        int height = (int) verticalSize.toPixels(0);
        int width = (int) horizontalSize.toPixels(0);

        // A ScrollPageView or MapElement parent gets plain percent params. The parent != this test
        // excludes roots, whose parent is themselves.
        if ((parent instanceof ScrollPageView || parent instanceof MapElement) && parent != this) {
            PercentLayoutParams percentLayoutParams = new PercentLayoutParams(
                    (horizontalSize.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width),
                    (verticalSize.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height),
                    minSizeH, minSizeV, maxSizeH, maxSizeV);
            applyMargins(percentLayoutParams,null,null, child);
            return;
        } else if (child.getParent() instanceof PercentViewPager) {
            vpParams = new PercentViewPager.PercentViewPagerLayoutParams(
                    (horizontalSize.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width),
                    (verticalSize.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height),
                    minSizeH, minSizeV, maxSizeH, maxSizeV);
            applyMargins(null,null,vpParams, child);
            return;
        } else  {
            percentParams = new PercentLinearLayout.PercentLayoutParams(
                    (horizontalSize.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width),
                    (verticalSize.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height),
                    minSizeH, minSizeV, maxSizeH, maxSizeV);
            applyMargins(null,percentParams,null, child);
            return;
        }
    }
    public void tagView(View view) {
        tagViewWithParam(view, null);
    }
    /**
     * The plain tag holds the name, which is what setViewHolder and findViewWithTag look up. The
     * keyed tags carry the instance id, an action parameter and the raw analytics tag.
     */
    public void tagViewWithParam(View view, String params) {
        view.setTag(name);
        view.setTag(R.id.instance_tag, instanceId);
        view.setTag(R.id.action_param_tag, params);
        view.setTag(R.id.analytics_tag, analyticsTag);
    }

    /**
     * Delegates to the component linked by linkReferenced; null when none is linked.
     */
    public View createReferencedView(CcmdActivity activity, JsonData viewDefinition) {
        UiComponent referenced = this.referenced;
        if (referenced != null) {
            return referenced.createViewInstance(activity, viewDefinition);
        }
        return null;
    }

    public abstract View createViewInstance(CcmdActivity activity, JsonData
            parentDefinition);

    /**
     * Background and text style are applied at once. Size-dependent styling waits for the first
     * pre-draw, where the listener removes itself and records the measured size. Returning true
     * lets that draw go ahead.
     */
    protected void setupView(final View view) {

        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        applyBackground(view);
        applyTextStyle(view, getActivity());


        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();
                setMeasuredWidth(width);
                setMeasuredHeight(height);

                // A gradient background gets a radius of half the shorter side: 200 by 120 px
                // gives 60.
                if (view.getBackground() instanceof GradientDrawable) {
                    ((GradientDrawable) view.getBackground()).setGradientRadius(Math.min(height, width) / 2);
                }
                applyBorderWhenMeasured(height,view);
                applyTextSize(width, view, getActivity());
                return true;
            }
        });
    }

    /**
     * Writes only into the live definition. Fields are not re-read, so callers that need them
     * updated use updateAttributes or call refreshState. An empty name is ignored.
     */
    public void setAttribute(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        definition.putString(name, value);
    }

    /**
     * Returns "" when there is no definition or the key is null or empty.
     */
    public String getAttributeValue(String key) {

        if (definition == null) {
            return "";
        }

        if (key == null) {
            return "";
        }

        if (key.length() == 0) {
            return "";
        }
        return definition.getString(key);
    }

    /**
     * Builds a small summary: name, value, click and load actions, visibility and keyPress. Other
     * attributes are not included.
     */
    public JsonData toDefinition() {
        JsonData def = new JsonData();
        def.putString("name", name);
        def.putString("value", value);
        if (clickActions != null) {
            def.putDataList("actions", clickActions);
        }
        if (loadActions != null) {
            def.putDataList("loadActions", loadActions);
        }
        def.putString("visibility", visibility.toString());
        def.putString("keyPress", getAttributeValue("keyPress"));

        return def;
    }

    /**
     * Tag and value arrays must be the same length. Values are written in order, with null values
     * replaced by "" inside the caller's array. An empty tag stops the loop with false, after
     * earlier tags were already written: tags {"a", ""} writes "a" and re-reads nothing. Actions
     * are not re-read.
     */
    public boolean updateAttributes(String[] tags, String[] values) {
        if (definition == null) {
            return false;
        }

        if (tags.length != values.length) {
            return false;
        }

        for (int index = 0; index < tags.length; index++) {
            if (tags[index] == null || tags[index].length() == 0) {
                return false;
            }
            if (values[index] == null) {
                values[index] = "";
            }

            definition.putString(tags[index], values[index]);
        }

        readCommonAttributes(definition);
        readLayout(definition);
        readVisualStyle(definition);
        readTextStyle(definition);
        readBorder(definition);

        refreshState();
        return true;
    }

    /**
     * Common attributes come first because they set binding and dynamic. Linking runs last because
     * it searches the built tree.
     */
    public void initFromDefinition(JsonData definition) {
        readCommonAttributes(definition);
        initActions(definition);
        readLayout(definition);
        readVisualStyle(definition);
        readTextStyle(definition);
        readBorder(definition);
        linkReferenced();
    }

    /**
     * The named component is looked up once and kept. It is then detached from this node's parent,
     * which is expected to be a container.
     */
    private void linkReferenced() {
        if (!TextUtils.isEmpty(selectedElement)) {
            if (referenced == null) {
                referenced = findComponent(selectedElement, null);
            }

            if (referenced != null) {
                UiComponent parentComp = getParent();
                ((ContainerElement) parentComp).detachChild(referenced);
            }
        }
    }

    /**
     * value defaults to "" when absent. binding, selectedElement and the flags keep their earlier
     * values when their keys are missing.
     */
    private void readCommonAttributes(JsonData def) {
        if (def.has("value")) {
            value = def.getString("value");
        } else {
            value = "";
        }

        if (def.has("binding")) {
            setBinding(def.getString("binding"));
        }
        if (def.has("selected")) {
            selected = Boolean.parseBoolean(def.getString("selected"));
        }
        // dynamic is only ever switched on here. For a root, the parent is itself, so a root with
        // its own binding becomes dynamic.
        if (getParent().hasBinding() || getParent().isDynamic()) {
            dynamic = true;
        }
        if (def.has("analyticsTag")) {
            analyticsTag = def.getString("analyticsTag");
        }
        if (def.has("boundedActionParam")) {
            boundActionParam = def.getString("boundedActionParam");
        }
        if (def.has("format")) {
            format = new FieldFormat(def.getString("format"));
        }
        if (def.has("style")) {
            style = def.getString("style");
        }
        if (def.has("oneTimeContent")) {
            oneTimeContent = def.getBoolean("oneTimeContent");
        }
        if (def.has("locationRequired")) {
            locationRequired = def.getBoolean("locationRequired");
        }
        if (def.has("loggedOutAllowed")) {
            loggedOutAllowed = def.getBoolean("loggedOutAllowed");
        }
        if (def.has("loggedOutRequired")) {
            loggedOutRequired = def.getBoolean("loggedOutRequired");
        }
        if (def.has("type")) {
            type = def.getString("type");
        }
        if (def.has("selectedElement")) {
            this.selectedElement = def.getString("selectedElement");
        }
        if (def.has("autoSelect")) {
            String autoSelectString = def.getString("autoSelect");
            if (!TextUtils.isEmpty(autoSelectString)) {
                autoSelect = Boolean.parseBoolean(autoSelectString);
            }
        }
    }

    /**
     * Defaults: zero-percent margins, 100% sizes, MIN alignment (left and top), enabled, VISIBLE.
     * Missing min and max sizes are passed as a null default.
     */
    protected void readLayout(JsonData attrs) {
        marginL = attrs.getDimension("marginL", "0%");
        marginT = attrs.getDimension("marginT", "0%");
        marginR = attrs.getDimension("marginR", "0%");
        marginB = attrs.getDimension("marginB", "0%");
        verticalSize = attrs.getDimension("sizeV", "100%");
        horizontalSize = attrs.getDimension("sizeH", "100%");
        maxSizeV = attrs.getDimension("maxSizeV", null);
        maxSizeH = attrs.getDimension("maxSizeH", null);
        minSizeV = attrs.getDimension("minSizeV", null);
        minSizeH = attrs.getDimension("minSizeH", null);

        String hAlign = attrs.getString("alignH", "MIN");
        String vAlign = attrs.getString("alignV", "MIN");

        alignH = parseAlignH(hAlign);
        alignV = parseAlignV(vAlign);

        // readLayout runs after readCommonAttributes, so this value, defaulting to false, is the
        // one that stays.
        selected = attrs.getBoolean("selected", false);

        enabled = Boolean.parseBoolean(attrs.getString("enabled", "true"));
        visibility = new Visibility(attrs.getString("visibility", "VISIBLE"));
    }

    /**
     * When backImage is set, backColor is not read and keeps its previous value. shadow keeps its
     * previous value when absent, and elevation defaults to "10".
     */
    protected void readVisualStyle(JsonData attrs) {
        backImage = attrs.getString("backImage");
        if (TextUtils.isEmpty(backImage)) {
            backColor = attrs.getColor("backColor");
        }
        if (attrs.has("foreColor")) {
            foreColor = attrs.getColor("foreColor");
        }
        if (attrs.has("shadow")) {
            shadow = Boolean.parseBoolean(attrs.getString("shadow"));
        }
        if (attrs.has("elevation")) {
            elevation = attrs.getString("elevation", "10");
        } else {
            elevation = "10";
        }
    }

    /**
     * Defaults are a "10m" size and black text. The font comes from the parent, and a root, being
     * its own parent, keeps the font from loadDefaultFont.
     */
    protected void readTextStyle(JsonData attrs) {
        textSize = attrs.getDimension("textSize", "10m");
        textColor = attrs.getColorValue("textColor", "Black");
        String font = attrs.getString("textFont", (parent != null) ? parent.textFont : "OPENSANS-REGULAR");
        textFont = font;
    }

    /**
     * The defaults of zero size and zero radius with a transparent colour mean applyBorder draws
     * no stroke and rounds no corners unless values are given.
     */
    private void readBorder(JsonData definition) {
        borderSize = definition.getDimension("borderSize", "0m");
        borderRadius = definition.getDimension("borderRadius", "0m");
        borderColor = definition.getColorValue("borderColor", "Transparent");
    }
}

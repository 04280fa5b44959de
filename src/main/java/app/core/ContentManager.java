/*
 * Builds and caches the app's top-level UI components from project data held by the data store,
 * and routes each one to its page. createContentElements orders the children through
 * buildChildList, creates one component per qualifying child in the shared components map, starts
 * routing, and then drains any names queued through addPending. getComponent starts that build
 * when the map is empty. For a name that is not yet built, it registers a callback on the event
 * bus, keyed by the name plus statusSuffix. init should run first, because tracing and broadcasts
 * use the application reference it stores.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.util.DataUtil;
import app.secure.EventBus;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentManager {

    private CcmdApplication application;

    /**
     * Built components keyed by their name field; cleared at the start of every rebuild and by
     * init.
     */
    public Map<String, UiComponent> components = new HashMap<String, UiComponent>();
    /**
     * Definitions queued by addPending; only the first value per name is kept, and flushPending
     * empties it after creating and routing each entry.
     */
    private Map<String, JsonData> pendingData = new HashMap<String, JsonData>();
    /**
     * Appended to a component name to form the event-bus key on which readiness callbacks are
     * registered, e.g. AppConfigurationX becomes AppConfigurationXAvailable.
     */
    public static String statusSuffix = "Available";
    private Context context;

    /**
     * Lazy holder idiom: the instance is created on the first getInstance call, and class loading
     * ensures only one is made.
     */
    private static class SingletonHolder {
        public static final ContentManager instance = new ContentManager();
    }

    public static ContentManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * With no nested projectData object, returns the top-level children; with no or empty
     * componentData, returns the nested children. Otherwise it gathers every componentData entry
     * under a CommonComponents container, reusing the project child of that name or creating a
     * vertical container. It then fills collectedComponents in this order: whichever of the five
     * listed App components exist, then the common container, then the remaining project children
     * in hash-map order.
     */
    private List<JsonData> buildChildList(List<JsonData> collectedComponents, JsonData projectData) {
        JsonData projectDataObj = projectData.getObject("projectData");
        JsonData componentDataObj = projectData.getObject("componentData");

        if (projectDataObj == null) {
            return projectData.getList("children");
        } else if (componentDataObj == null || componentDataObj.isEmpty()) {
            return projectDataObj.getList("children");
        }

        HashMap<String, JsonData> projectLevelChildren = projectDataObj.indexBy("children", "name");
        JsonData common;
        if (projectLevelChildren.containsKey("CommonComponents")) {
            common = projectLevelChildren.get("CommonComponents");
        } else {
            common = new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"CommonComponents\"}");
        }

        ArrayList<String> moveToTop = new ArrayList<String>();
        moveToTop.add("AppCertificates");
        moveToTop.add("AppLaunchActions");
        moveToTop.add("AppTheme");
        moveToTop.add("AppImageCDN");
        moveToTop.add("AppFormats");
        List<JsonData> componentChildren = new ArrayList<JsonData>();
        Iterator<String> keys = componentDataObj.keys();
        while (keys.hasNext()) {
            componentChildren.add(componentDataObj.getObject(keys.next()));
        }
        // Sets the common container's children to the component data entries gathered above.
        common.putDataList("children", componentChildren);

        for(String componentName : moveToTop ) {
            if(projectLevelChildren.containsKey(componentName)) {
                collectedComponents.add(projectLevelChildren.get(componentName));
                // Removing each placed name keeps it from being added a second time by the loop
                // over the remaining children.
                projectLevelChildren.remove(componentName);
            }
        }
        collectedComponents.add(common);
        for(Map.Entry<String, JsonData> entry : projectLevelChildren.entrySet()) {
            collectedComponents.add(entry.getValue());
        }
        return collectedComponents;
    }
    /**
     * Creates each pending component, replacing any built one with the same name, and routes it.
     * The entry is removed through the iterator, so the map can shrink while it is being walked
     * without a concurrent-modification error.
     */
    private void flushPending(JsonData initialPageForRouting, Boolean projectDataChanged, JsonData launchData) {
        if (pendingData.size() > 0) {
            Iterator<Map.Entry<String, JsonData>> it = pendingData.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, JsonData> pair = it.next();
                String key = pair.getKey();
                JsonData value = pair.getValue();
                components.put(key, UiComponent.createComponent(value, null));
                PageRouter.navigate(key, initialPageForRouting, projectDataChanged, launchData);
                it.remove();
            }
        }
    }

    public void addPending(String name, JsonData value) {
        if (!pendingData.containsKey(name)) {
            pendingData.put(name, value);
        }
    }

    /**
     * Does nothing without launch data; otherwise sends a local broadcast carrying the change flag
     * and the launch data serialized as a string.
     */
    public void broadcastFinished(Boolean projectDataChanged, JsonData launchData) {
        if (launchData == null) {
            return;
        }
        Intent intent = new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED");
        intent.putExtra("projectDataChanged", projectDataChanged);
        intent.putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", launchData.toString());
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    public void clearComponents() {
        components.clear();
    }

    /**
     * Rebuilds the whole component map from launch actions data inside a trace named
     * CreatingContentElements; the trace is stopped on both the empty-list exit and the normal
     * path.
     */
    public void createContentElements(JsonData launchActionsData, Boolean projectDataChanged, JsonData selectedLaunchAction) {
        application.startTrace("CreatingContentElements");
        clearComponents();
        List<JsonData> collectedComponents = new ArrayList<JsonData>();

        collectedComponents = buildChildList(collectedComponents, launchActionsData);
        if(collectedComponents.isEmpty()) {
            application.stopTrace("CreatingContentElements");
            return;
        }

        for (JsonData child : collectedComponents) {
            // Only children whose serialized JSON mentions children, in any case, become
            // components; the match is against the whole text, so a nested key or a value
            // containing the word also counts.
            if (child.toString().toLowerCase(Locale.ROOT).contains("children")) {
                String componentName = child.getString("name");
                components.put(componentName, UiComponent.createComponent(child, null));

                // AppConfiguration components also get a page task registered on their status
                // event.
                if (componentName.startsWith("AppConfiguration")) {
                    EventBus.instance.getBus().register(componentName + ContentManager.statusSuffix, new DataUtil.PageTask(componentName));
                }
                // Queued names are skipped here because flushPending routes them after the loop,
                // so they are not navigated twice.
                if (!pendingData.containsKey(componentName)) {
                    PageRouter.navigate(componentName, launchActionsData, projectDataChanged, selectedLaunchAction);
                }
            }
        }
        application.stopTrace("CreatingContentElements");

        // Runs after the trace is stopped, so flushing is not counted in the trace.
        while (pendingData.size() > 0) {
            flushPending(launchActionsData, projectDataChanged, selectedLaunchAction);
        }

    }

    /**
     * Resolves a dotted reference whose root is Content or StaticContent, in any case. With dc =
     * Content.Header.title, the remainder Header.title still contains a dot, so the component's
     * property for it is returned. With dc = Content.Header, the remainder equals the component
     * name, so the full definition copy is returned as JSON text. Any other shape, or an unknown
     * component, yields an empty string.
     */
    public String resolveContent(String dc) {
        if (TextUtils.isEmpty(dc)) {
            return "";
        }
        String[] keys = dc.split("\\.");
        String root = keys[0];
        String contentName = keys[1];
        if (("Content".equalsIgnoreCase(root) || "StaticContent".equalsIgnoreCase(root)) && !TextUtils.isEmpty(contentName)) {
            if (getInstance().hasComponent(contentName)) {
                UiComponent content = getComponent(contentName, null, null);
                if (content == null) {
                    return "";
                }
                String remainder = dc.replaceFirst(root + ".", "");
                if (remainder.contains(".")) {
                    return content.getProperty(remainder);
                } else if (remainder.equalsIgnoreCase(contentName)) {
                    return content.getDefinitionCopy().toString();
                }
            }
        }
        return "";
    }

    /**
     * Returns the built component by name, first building all components from the stored project
     * data when the map is empty. For an unknown name it returns null and registers an
     * ActionLaunchCallback on that name's status event. The callback gets the given properties and
     * activity, or an empty property object and the current activity when those are null.
     */
    public UiComponent getComponent(String componentName, JsonData componentProperties, CcmdActivity componentRoot) {
    	
    	if (application == null) {
    		application = (CcmdApplication)componentRoot.getApplication();
    	}
        if (components.size() <= 0) {
            JsonData projectData = DataStore.getInstance().getProjectData(null);
            if (projectData != null) {
                createContentElements(projectData, false, null);
            }
        }
        if (components.containsKey(componentName)) {
            return components.get(componentName);
        }

        if (componentProperties == null) {
            componentProperties = new JsonData();
        }
        if (componentRoot == null) {
            componentRoot = CcmdActivity.instance;
        }
        EventBus.instance.getBus().register(componentName + ContentManager.statusSuffix, new ActionLaunchCallback(componentProperties, componentRoot));

        return null;
    }

    /**
     * Clears built components and stores the context and application; createContentElements and
     * broadcastFinished depend on the application set here.
     */
    public void init(Context context, CcmdApplication app) {
        clearComponents();
        this.context = context;
        this.application = app;
    }

    public boolean hasComponent(String componentName) {
        return components.containsKey(componentName);
    }

    /**
     * Creates a component only when none exists under that name, so an existing one is never
     * replaced.
     */
    public void putComponentIfAbsent(String componentName, JsonData data) {
        if (!components.containsKey(componentName)) {
            components.put(componentName, UiComponent.createComponent(data, null));
        }
    }
}

package app.core

import app.secure.EventBus
import app.data.util.DataUtil

/**
 * Encapsulates page routing logic for deep link handling.
 * 
 * Routing Rules:
 * 1. If the deep link page is empty and pageName is the default page:
 *    - ContentManager broadcasts the finish with the launch data
 * 
 * 2. If the deep link page equals pageName:
 *    - If the default page is registered, ContentManager broadcasts the finish
 *    - Otherwise a GoTo to the deep link page waits for the default page's status
 * 
 * 3. Unconditionally: Post to {pageName}{statusSuffix}.
 */
object PageRouter {

    /**
     * Navigates to the appropriate page or completes the launch.
     * 
     * @param pageName The name of the page being routed
     * @param data The page data containing projectData
     * @param isNavigate Passed on to ContentManager.broadcastFinished
     * @param launchData The launch data containing the deep link info
     */
    @JvmStatic
    fun navigate(pageName: String, data: JsonData, isNavigate: Boolean?, launchData: JsonData?) {
        val projectData = data.getObject("projectData");
        // ContentManager.getComponent routes without launch data: no deep link then
        val deepLinkPage = if (launchData != null) DataUtil.getDeepLinkPath(launchData) else "";

        if (projectData != null) {
            val defaultPage = DataUtil.getDefaultPage(projectData);
            // Rule 1: Empty deep link + default page -> complete now
            if (deepLinkPage.isEmpty() && defaultPage.equals(pageName, ignoreCase = true)) {
                ContentManager.getInstance().broadcastFinished(isNavigate, launchData);
            }
            // Rule 2: Deep link matches page
            if (deepLinkPage.isNotEmpty() && deepLinkPage.equals(pageName, ignoreCase = true)) {
                // Make sure the defaultPage has been registered and is available
                val defaultAvailable = ContentManager.getInstance().hasComponent(defaultPage);
                if (defaultAvailable) {
                    ContentManager.getInstance().broadcastFinished(isNavigate, launchData);
                } else {
                    val path = deepLinkPage;
                    // Issue a GoTo to the deep link page once the default page posts its status
                    val action = JsonData("{\"cmd\":\"GoTo\",\"target\":\"$path\"}");
                    val callback = ActionLaunchCallback(action, null);
                    EventBus.getInstance().subscribe("$defaultPage${ContentManager.statusSuffix}", callback);
                }
            }
        }
        // Rule 3: Post to {pageName}{statusSuffix} to notify completion
        EventBus.getInstance().post("$pageName${ContentManager.statusSuffix}")
    }
}

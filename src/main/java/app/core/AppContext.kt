package app.core

import android.annotation.SuppressLint
import android.content.Context
import auth2.ConfigManager
import app.data.util.DataUtil

/**
 * Holder for the application Context.
 */
class AppContext {
    companion object AppContextCompanion {
        @SuppressLint("StaticFieldLeak")
        var context : Context? = null
            private set

        fun init(context: Context) {
            AppContextCompanion.context = context
        }

        // Registers every page of the project with the selected configuration;
        // AppConfiguration pages are also handed to ContentManager
        fun registerPages() {
            val projectData = DataUtil.loadProjectData(context!!);
            val pages = projectData.getObject("projectData").getChildren();
            for (page in pages) {
                val name = page.getString("name");
                if (name.startsWith("AppConfiguration")) {
                    // Add the App Configuration to ContentManager
                    ContentManager.getInstance().putComponentIfAbsent(name, page);
                }
                val configs = ConfigManager.getInstance().selectedConfig;
                configs.loadConfigPage(name);
            }
        }
    }
}

package app.ui.dynamic

import android.content.Context
import android.text.TextUtils
import app.core.JsonData
import app.data.util.StringUtils
import app.ui.UiUtils
import auth2.ConfigManager
import com.quaridor.coremark.R

/**
 * Builds image URLs from the CDN prefixes configured in the app's static content
 */
object ImageCdn {

    private var appContext: Context? = null
    private var cdnData: JsonData = JsonData()
    private var density: String? = null

    /**
     * Loads the CDN prefixes from the AppImageCDN container and stores the default CDN url under "default".
     */
    @JvmStatic
    fun init(context: Context) {
        appContext = context
        cdnData = UiUtils.parseNameValues("|~ StaticContent.AppImageCDN.Container ~|")
        val settings = UiUtils.getSettings(null)
        // first try the settings, then the static content
        var url: String? = if (settings != null && settings.has("imageCDNUrl")) {
            settings.getString("imageCDNUrl")
        } else {
            StringUtils.resolve("|~ StaticContent.AppSettings.imageCDNUrl.value ~|")
        }
        // fall back to the selected config's url if no image CDN url is found
        if (TextUtils.isEmpty(url)) {
            url = ConfigManager.getInstance().selectedConfig.imageCdnUrl.buildUpon().toString()
        }
        // "default" is stored only for a non-empty url.
        if (url != null && url.isNotEmpty()) {
            cdnData.putString("default", url)
        }

        density = context.getString(R.string.cdn_image_density)
    }

    /**
     * Build a URL from a custom prefix.  An image source can end with something like "my.new.name|custom" to use the
     * "custom" URL if configured in the app CDN; without a pipe the "default" URL is used.
     */
    @JvmStatic
    fun imageUrl(imageSource: String, imageName: String): String? {
        // get the prefix name after the pipe character if any
        val sName = if (imageSource.contains("|")) imageSource.split("|")[1] else "default"

        val url = cdnData.getString(sName.trim())

        // Returns null until init has set the density. With url U, imageName "logo" and density
        // "d", the result is "U/logo-d.png".
        return if (url != null && density != null) {
            "$url/$imageName-${density}.png"
        } else null
    }
}

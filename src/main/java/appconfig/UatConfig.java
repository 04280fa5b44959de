/*
 * Configures the UAT environment, id 3: identifiers and URLs are read from string resources, and
 * two config-data entries are added. The base initialize runs last so that loadConfigPage has its
 * templates.
 */
package appconfig;

import android.content.Context;
import android.net.Uri;

import com.quaridor.coremark.R;

public class UatConfig extends AppConfig {
    @Override
    public long getEnvironmentId() {
        return 3;
    }

    @Override
    public void initialize(Context context) {
        setConfigName(context.getString(R.string.ccmd_uat_config_name));
        setClientId(context.getString(R.string.ccmd_uat_client_id));
        setClientSecret(context.getString(R.string.ccmd_uat_client_secret));
        setParticipantUdk(context.getString(R.string.ccmd_uat_participant_udk));
        setProgramUdk(context.getString(R.string.ccmd_uat_program_udk));
        setProgramUrl(Uri.parse(context.getString(R.string.ccmd_uat_program_url)));
        setPaymentUrl(Uri.parse(context.getString(R.string.ccmd_uat_payment_url)));
        setAuthUrl(Uri.parse(context.getString(R.string.ccmd_uat_auth_url)));
        setContentUrl(Uri.parse(context.getString(R.string.ccmd_uat_content_url)));
        setProjectId(context.getString(R.string.ccmd_uat_project_id));
        setImageCdnUrl(Uri.parse(context.getString(R.string.ccmd_uat_image_cdn_url)));

        // These entries use the staging program URL and UDK resources and go into the object
        // returned by getConfigData.
        getConfigData().putString("mwsLineBaseURL", context.getString(R.string.ccmd_staging_program_url));
        getConfigData().putString("mwsProgramUDK", context.getString(R.string.ccmd_staging_program_udk));

        super.initialize(context);
    }
}

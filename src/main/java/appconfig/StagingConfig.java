/*
 * Configures the staging environment, id 2, from string resources: the config name, credentials,
 * UDKs, project id and five parsed URLs. It then writes two config-data entries and ends with the
 * base initialize, which builds the page templates.
 */
package appconfig;

import android.content.Context;
import android.net.Uri;

import com.quaridor.coremark.R;

public class StagingConfig extends AppConfig {
    @Override
    public long getEnvironmentId() {
        return 2;
    }


    @Override
    public void initialize(Context context) {
        setConfigName(context.getString(R.string.ccmd_staging_config_name));
        setClientId(context.getString(R.string.ccmd_staging_client_id));
        setClientSecret(context.getString(R.string.ccmd_staging_client_secret));
        setParticipantUdk(context.getString(R.string.ccmd_staging_participant_udk));
        setProgramUdk(context.getString(R.string.ccmd_staging_program_udk));
        setProgramUrl(Uri.parse(context.getString(R.string.ccmd_staging_program_url)));
        setPaymentUrl(Uri.parse(context.getString(R.string.ccmd_staging_payment_url)));
        setAuthUrl(Uri.parse(context.getString(R.string.ccmd_staging_auth_url)));
        setContentUrl(Uri.parse(context.getString(R.string.ccmd_staging_content_url)));
        setProjectId(context.getString(R.string.ccmd_staging_project_id));
        setImageCdnUrl(Uri.parse(context.getString(R.string.ccmd_staging_image_cdn_url)));

        // Both values repeat the resources just used for the program URL and UDK, copied as plain
        // strings into the object returned by getConfigData.
        getConfigData().putString("mwsLineBaseURL", context.getString(R.string.ccmd_staging_program_url));
        getConfigData().putString("mwsProgramUDK", context.getString(R.string.ccmd_staging_program_udk));

        super.initialize(context);
    }
}

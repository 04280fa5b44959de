/*
 * Configures the CI environment, id 4, from string resources: it reads each identifier, parses
 * each URL with Uri.parse and writes two extra config-data entries. It then runs the base
 * initialize last, which builds the page templates.
 */
package appconfig;

import android.content.Context;
import android.net.Uri;

import com.quaridor.coremark.R;

public class CiConfig extends AppConfig {
    @Override
    public long getEnvironmentId() {
        return 4;
    }

    @Override
    public void initialize(Context context) {
        setConfigName(context.getString(R.string.ccmd_ci_config_name));
        setClientId(context.getString(R.string.ccmd_ci_client_id));
        setClientSecret(context.getString(R.string.ccmd_ci_client_secret));
        setParticipantUdk(context.getString(R.string.ccmd_ci_participant_udk));
        setProgramUdk(context.getString(R.string.ccmd_ci_program_udk));
        setProgramUrl(Uri.parse(context.getString(R.string.ccmd_ci_program_url)));
        setPaymentUrl(Uri.parse(context.getString(R.string.ccmd_ci_payment_url)));
        setAuthUrl(Uri.parse(context.getString(R.string.ccmd_ci_auth_url)));
        setContentUrl(Uri.parse(context.getString(R.string.ccmd_ci_content_url)));
        setProjectId(context.getString(R.string.ccmd_ci_project_id));
        setImageCdnUrl(Uri.parse(context.getString(R.string.ccmd_ci_image_cdn_url)));

        // Both entries take the staging program URL and UDK resources and go into the object
        // returned by getConfigData.
        getConfigData().putString("mwsLineBaseURL", context.getString(R.string.ccmd_staging_program_url));
        getConfigData().putString("mwsProgramUDK", context.getString(R.string.ccmd_staging_program_udk));

        super.initialize(context);
    }
}

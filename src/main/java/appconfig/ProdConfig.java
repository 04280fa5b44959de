/*
 * Configures the production environment, id 1: every identifier and URL comes from a string
 * resource, with URLs parsed by Uri.parse. Two config-data entries are added, and the base
 * initialize runs last to fill the page templates.
 */
package appconfig;

import android.content.Context;
import android.net.Uri;

import com.quaridor.coremark.R;

public class ProdConfig extends AppConfig {
    @Override
    public long getEnvironmentId() {
        return 1;
    }

    @Override
    public void initialize(Context context) {
        setConfigName(context.getString(R.string.ccmd_prod_config_name));
        setClientId(context.getString(R.string.ccmd_prod_client_id));
        setClientSecret(context.getString(R.string.ccmd_prod_client_secret));
        setParticipantUdk(context.getString(R.string.ccmd_prod_participant_udk));
        setProgramUdk(context.getString(R.string.ccmd_prod_program_udk));
        setProgramUrl(Uri.parse(context.getString(R.string.ccmd_prod_program_url)));
        setPaymentUrl(Uri.parse(context.getString(R.string.ccmd_prod_payment_url)));
        setAuthUrl(Uri.parse(context.getString(R.string.ccmd_prod_auth_url)));
        setContentUrl(Uri.parse(context.getString(R.string.ccmd_prod_content_url)));
        setProjectId(context.getString(R.string.ccmd_prod_project_id));
        setImageCdnUrl(Uri.parse(context.getString(R.string.ccmd_prod_image_cdn_url)));

        // These two values are read from the staging program URL and UDK resources and written
        // into the object returned by getConfigData.
        getConfigData().putString("mwsLineBaseURL", context.getString(R.string.ccmd_staging_program_url));
        getConfigData().putString("mwsProgramUDK", context.getString(R.string.ccmd_staging_program_udk));

        super.initialize(context);
    }
}

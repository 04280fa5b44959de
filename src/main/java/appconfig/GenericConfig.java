/*
 * Configures the generic environment, id 6, by reading its name, client credentials, UDKs, project
 * id and URLs from string resources. It adds two config-data entries and finishes with the base
 * initialize so that the page templates exist.
 */
package appconfig;

import android.content.Context;
import android.net.Uri;

import com.quaridor.coremark.R;

public class GenericConfig extends AppConfig {

    @Override
    public long getEnvironmentId() {
        return 6;
    }

    @Override
    public void initialize(Context context) {
        setConfigName(context.getString(R.string.ccmd_generic_config_name));
        setClientId(context.getString(R.string.ccmd_generic_client_id));
        setClientSecret(context.getString(R.string.ccmd_generic_client_secret));
        setParticipantUdk(context.getString(R.string.ccmd_generic_participant_udk));
        setProgramUdk(context.getString(R.string.ccmd_generic_program_udk));
        setProgramUrl(Uri.parse(context.getString(R.string.ccmd_generic_program_url)));
        setPaymentUrl(Uri.parse(context.getString(R.string.ccmd_generic_payment_url)));
        setAuthUrl(Uri.parse(context.getString(R.string.ccmd_generic_auth_url)));
        setContentUrl(Uri.parse(context.getString(R.string.ccmd_generic_content_url)));
        setProjectId(context.getString(R.string.ccmd_generic_project_id));
        setImageCdnUrl(Uri.parse(context.getString(R.string.ccmd_generic_image_cdn_url)));

        // These two entries come from the staging program URL and UDK resources, written as raw
        // strings into the object returned by getConfigData.
        getConfigData().putString("mwsLineBaseURL", context.getString(R.string.ccmd_staging_program_url));
        getConfigData().putString("mwsProgramUDK", context.getString(R.string.ccmd_staging_program_udk));

        super.initialize(context);
    }
}

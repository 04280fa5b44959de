/*
 * Environment with id 5 whose config name is the fixed string OverRide; it sets no endpoints or
 * identifiers.
 */
package appconfig;

import android.content.Context;

public class OverrideConfig extends AppConfig {
    @Override
    public long getEnvironmentId() {
        return 5;
    }

    @Override
    public void initialize(Context context) {
        setConfigName("OverRide");
        super.initialize(context);
    }
}

/*
 * Decides where the app opens and hands off to CcmdActivity with a JSON launch payload, finishing
 * itself with each hand-off it makes. onCreate classifies the launch from the intent, and onStart
 * and fetchReceiver route on that type. navigateToLanding forwards an app-scheme deep link
 * directly. Otherwise it builds a localhost deep link to the landing page from settings or static
 * content, adding message-selection actions when a notification message id is present.
 */
package com.quaridor.ccmd.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.coremark.R;

import java.util.List;

import analytics.ElementAnalyticsTracker;
import analytics.LocationProvider;
import app.ui.dynamic.HostActivity;
import app.core.DataStore;
import app.core.DeepLinkHandler;
import app.core.JsonData;
import app.data.util.StringUtils;
import app.device.RootChecker;
import deeplink.DeepLinkUtils;
import app.rewards.UserSession;
import app.secure.AppLog;
import app.secure.EventBus;
import app.ui.UiUtils;

public class SplashActivity extends HostActivity {
    private String messageId;
    /**
     * Set once in onCreate to "notification" or "default"; the switches in onStart and
     * fetchReceiver act only on these two values.
     */
    private String launchType; //"default", "notification"

    /**
     * Empty hook that fetchContent calls just before the content fetch is enqueued.
     */
    public void onFetchStart() {

    }

    private void navigateToLanding() {
        String target = null;
        JsonData notificationListAction = null;
        JsonData notificationSyncAction = null; //used to sync click notification
        List<JsonData> actionList = null; //new notification handling
        Uri parsedDeepLinkURI = null;
        //deeplink start
        if (getIntent().getData() != null) {
            parsedDeepLinkURI = getIntent().getData();
        }
        // Only a link that uses the app's own scheme and has a host other than empty, "open" or
        // the branch_app_link_host string is forwarded unchanged. For example, host "orders" is
        // forwarded, while host "open" falls through to the landing-page logic below.
        if(parsedDeepLinkURI != null && !TextUtils.isEmpty(parsedDeepLinkURI.getHost())
                && !parsedDeepLinkURI.getHost().equalsIgnoreCase("open")
                && !parsedDeepLinkURI.getHost().equalsIgnoreCase(getResources().getString(R.string.branch_app_link_host))
                && parsedDeepLinkURI.getScheme().equalsIgnoreCase(this.getResources().getString(R.string.ccmd_scheme))) {
            JsonData launchData = new JsonData("{}");
            launchData.putString("launchDeepLinkUri", parsedDeepLinkURI.toString());
            Intent launchIntent = CcmdActivity.createLaunchIntent(getApplicationContext(), launchData);
            startActivity(launchIntent);
            finishAffinity();
            return;
        }
        //deeplink end

        if (getIntent().hasExtra("ei")) {
            // The "ei" extra carries the message id used below to build the selectMessage actions.
            messageId = getIntent().getStringExtra("ei");
        }

        JsonData data = DataStore.getInstance().getData("SettingsData");
        // Settings data with notificationHandling takes precedence. Otherwise the landing page and
        // the actions come from static content, where the actions are a JSON list under "actions".
        if (data != null && data.has("notificationHandling")) {
            target = StringUtils.resolve(" |~ SettingsData.notificationHandling.landingPage ~|");

            JsonData notificationHandling = data.getObject("notificationHandling");
            if (notificationHandling != null) {
                notificationListAction = notificationHandling.getObject("notificationActions");
            }

            // notificationActions may be configured either as an object or as a list; the list
            // form is read only when the object form is absent.
            if (notificationListAction == null) {
                actionList = notificationHandling.getList("notificationActions");
            }
        } else {
            // project and static data respectively
            target = StringUtils.resolve("|~ StaticContent.AppNotificationHandling.landingPage.value ~|");
            String notificationActionsString = StringUtils.resolveVariable("StaticContent.AppNotificationHandling.notificationActions", null);
            JsonData notificationAction = new JsonData(notificationActionsString);
            actionList = notificationAction.getList("actions");
        }

        // With no landing page configured, the app opens on "Login".
        if (TextUtils.isEmpty(target)) {
            target = "Login";
        }

        if (!TextUtils.isEmpty(messageId)) {
            // The object form builds a GetMessages action whose success actions select the message
            // and also hold the configured actions, and runs it immediately. The list form instead
            // builds a Sync action, which is passed to CcmdActivity in the launch data. With
            // messageId "42", the target in either JSON string is "42".
            if (notificationListAction != null) {
                String jsonstring = "{\"GetMessages\":{\"successActions\":{\"selectMessage\":{\"target\":\"" + messageId + "\"}}}}";
                JsonData messageAction = new JsonData(jsonstring);
                JsonData successActions = messageAction.getObject("GetMessages").getObject("successActions");
                successActions.putAll(notificationListAction);

                ActionRunner runner = new ActionRunner(null, messageAction, null, null);
                runner.execute(null);
            } else if (actionList != null) {
                String jsonstring = "{\"cmd\":\"Sync\",\"syncActions\":[{\"cmd\":\"GetMessages\"},{\"cmd\":\"selectMessage\",\"target\":\"" + messageId + "\"}]}";
                notificationSyncAction = new JsonData(jsonstring);
                notificationSyncAction.putDataList("syncActions", actionList);
            }
        }

        // For target "Login", this yields the app scheme followed by "://localhost/Login".
        Uri deepLinkURI = Uri.parse(this.getResources().getString(R.string.ccmd_scheme) + "://"+"localhost/"+target);
        JsonData launchData = new JsonData("{}");
        launchData.putString("launchDeepLinkUri", deepLinkURI.toString());
        if(notificationSyncAction != null) {
            launchData.putData("notificationSyncAction", notificationSyncAction);
        }
        Intent launchIntent = CcmdActivity.createLaunchIntent(getApplicationContext(), launchData);
        startActivity(launchIntent);
        finishAffinity();
        overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
    }


    private BroadcastReceiver fetchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished fetch ends the splash. A notification launch runs the landing logic,
            // while a default launch opens CcmdActivity with the broadcast's LAUNCH_DATA JSON, or
            // with an empty object when that extra is missing or empty.
            switch(launchType) {
                case "notification":
                    navigateToLanding();
                    break;
                case "default":
                    JsonData fetchInfo = new JsonData("{}");
                    String launchDataString = intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA");
                    JsonData launchData;
                    if (!TextUtils.isEmpty(launchDataString)) {
                        launchData = new JsonData(launchDataString);
                    } else {
                        launchData = fetchInfo;
                    }
                    Intent launchIntent = CcmdActivity.createLaunchIntent(SplashActivity.this, launchData);
                    startActivity(launchIntent);
                    finish();
                    overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
                    break;
            }
        }
    };

    public void fetchContent(JsonData fetchInfo) {
        // The receiver is registered on each call and unregistered in onDestroy. The fetch result
        // arrives as a FETCH_CONTENT_FINISHED local broadcast.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(fetchReceiver, new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));

        onFetchStart();
        ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(this, "RepoTypeRemote", "", fetchInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (RootChecker.isRooted(this)) {
            Bundle bundle = new Bundle();
            bundle.putString("analyticsTag", "Rooted_Device");
            ElementAnalyticsTracker.Companion.getInstance().logEvent("JailBreak", bundle);
            finish();
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        super.onCreate(savedInstanceState);
        CcmdApplication application = (CcmdApplication) getApplication();
        application.startTrace("AppLaunch");

        String notificationActionString = getApplication().getPackageName() + ".NOTIFICATIONPRESSED";

        // A launch counts as a notification when the intent action is the package name plus
        // ".NOTIFICATIONPRESSED", or when pushIOLaunchSource is "pushNotification" and an "ei"
        // message id is present. Anything else is a default launch.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(notificationActionString)) {
            launchType = "notification";
        } else if (getIntent().hasExtra("pushIOLaunchSource") && "pushNotification".equalsIgnoreCase(getIntent().getStringExtra("pushIOLaunchSource"))
                && getIntent().hasExtra("ei")) {
            launchType = "notification";
        }
        else {
            launchType = "default";
        }

        // With stored credentials, UserDataUpdate is posted now; otherwise SetSdkIdentityTask is
        // subscribed to that event instead.
        if (UiUtils.hasCredentials()) {
            EventBus.Companion.getInstance().post("UserDataUpdate");
        } else {
            EventBus.Companion.getInstance().subscribe("UserDataUpdate", new UserSession.SetSdkIdentityTask());
        }
        AppLog.verbose("PageFragment","SplashActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchReceiver);
        AppLog.verbose("PageFragment","SplashActivity onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent() calls, such as those in navigateToLanding
        // and onStart, read the new one. launchType is not recomputed.
        setIntent(intent);
        DeepLinkHandler.stopSession(SplashActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DeepLinkUtils.instance.onActivityResumed(this);

        LocationProvider.syncLocationPermission(this.getApplicationContext());
        AppLog.verbose("PageFragment","SplashActivity onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start. A notification launch navigates at once when project data is
        // stored, and otherwise fetches content first and navigates from fetchReceiver. A default
        // launch only starts a deep-link session here.
        switch(launchType) {
            case "notification":
                if (DataStore.getInstance().getProjectData(null) != null
                        && !DataStore.getInstance().getProjectData(null).isEmpty()) {
                    navigateToLanding();
                } else {
                    fetchContent(new JsonData("{}"));
                }
                break;
            case "default":
                DeepLinkHandler.startSession(this, getIntent());
                break;
        }
        AppLog.verbose("PageFragment","SplashActivity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLog.verbose("PageFragment","SplashActivity onStop");
    }
}

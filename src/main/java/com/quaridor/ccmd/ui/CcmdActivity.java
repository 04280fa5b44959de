/*
 * Hosts the app's content-driven pages in one activity. On create it either fetches the content
 * repository or uses stored project data, then applies the app settings and waits for remote
 * config. After that it opens a deep link, a force-update page or the default page for the login
 * state, and runs the launch actions. Pages are PageFragments added to the page root and named on
 * a stack that handleBack unwinds; custom and session popups have their own roots, names and
 * fragment references so they can be closed separately. Three local broadcast receivers,
 * registered in onStart and removed in onStop, report finished loads, data changes and content
 * fetches, while permission, scanner and biometric flows report back through request codes and
 * DataStore values.
 */
package com.quaridor.ccmd.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.percent.PercentFrameLayout;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.coremark.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import app.core.ErrorResponse;
import app.core.AppCache;
import app.core.ContentManager;
import app.core.DataStore;
import app.core.JsonData;
import app.core.LocationPermissions;
import app.core.PageNumberCache;
import app.core.SelectionState;

import app.secure.AppLog;
import app.secure.ColorValue;
import app.secure.EventBus;

import app.ui.ActionDispatcher;
import app.ui.DialogHelper;
import app.ui.UiUtils;

import app.ui.dynamic.HostActivity;
import app.ui.dynamic.ViewAnimations;

import app.data.util.DataUtil;
import app.data.util.StringUtils;

import app.rewards.UserSession;

import popup.FingerprintPopupFragment;
import popup.SystemPopupFragment;

import deeplink.DeepLinkUtils;
import config.RemoteConfigManager;

import analytics.AnalyticsTracker;
import analytics.ElementAnalyticsTracker;
import analytics.ApiService;
import analytics.DeepLinkHandler;
import analytics.LocationProvider;
import analytics.LoginStorage;

import auth2.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the PageStateListener for its page fragments, and offers navigation, popup,
 * permission and progress entry points to the rest of the UI layer.
 */
public class CcmdActivity extends HostActivity
        implements PageFragment.PageStateListener {

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy only if it
     * still points at this instance.
     */
    public static CcmdActivity instance;
    private static final String TAG = CcmdActivity.class.getSimpleName();

    /**
     * Replaced in applyAppSettings by the selected config's participant id, or by the settings
     * value when that is empty, and then persisted as RetailerData.
     */
    private String retailerId = "retailerId";
    /**
     * Page opened on launch, after logout and by loadAppContent when there are no credentials;
     * replaced by the loggedOutDefaultPage setting in applyAppSettings.
     */
    public String loggedOutDefaultPage = "Login";
    /**
     * Page opened on launch when UiUtils.hasCredentials() is true; replaced by the
     * loggedInDefaultPage setting.
     */
    private String loggedInDefaultPage = "HomeRewards";
    /**
     * Set through setCurrentPageName by the page fragments; handleBack compares against it and
     * onActivityResult uses it to find the form to fill.
     */
    private String currentPageName = "";
    /**
     * Name of the custom popup currently shown, or empty; closePopup and closeAllPopups reset it,
     * and the barcode result targets it while the popup root is visible.
     */
    private String customPopupPageName = "";
    private String sessionPopupPageName = "";
    /**
     * The message fields below hold their settings key names until applyAppSettings overwrites
     * them with the texts from the app settings.
     */
    private String locationsAccessGrantedMessage = "locationsAccessAlreadyGrantedMessage";
    private String locationsAccessDisabledMessage = "locationsAccessDisabledMessage";
    private String locationSettingsOffMessage = "locationSettingsTurnedOffMessage";
    private String notificationDenyMessage = "notificationDenyMessage";
    private String notificationAllowMessage = "notificationAllowMessage";

    /**
     * Deep link taken from the launch intent in onCreate; null when the intent carried none, and
     * then the stored DeepLinkData is cleared.
     */
    private Uri deepLinkUri;

    //Page structure
    public FrameLayout pageRoot;
    /**
     * Root for custom popups, hidden in onCreate and shown by showCustomPopup and
     * showSessionPopup.
     */
    public FrameLayout customPopupRoot;
    /**
     * Root for session popups, which sit in their own container so a custom popup can be closed
     * without removing them.
     */
    public FrameLayout sessionPopupRoot;

    //page references
    private PageFragment currentPageFragment;

    /**
     * Fragment of the shown custom popup; closeAllPopups removes it and sets it to null.
     */
    private PageFragment customPopupFragment;

    /**
     * Fragment of the shown session popup; while it is set, handleBack closes popups instead of
     * going back a page.
     */
    private PageFragment sessionPopupFragment;

    private LinearLayout debugErrorPopup;

    //Progress Control
    private View progressContainer;
    /**
     * The two progress rings rotate in opposite animations started by progressRunnable and cleared
     * by hideProgress.
     */
    private View progressInner;
    private View progressOuter;

    //Location Services

    private LocationProvider locationPermissionHelper;
    /**
     * Bundle key for locationPermissionPromptShown, so the flag survives recreation through
     * onSaveInstanceState and onCreate.
     */
    private String locationPermissionPromptKey = "mLocationPermitionPromtShown";
    /**
     * Doubles as isBusy(); once set, later location permission results stop prompting the user to
     * enable location services.
     */
    private boolean locationPermissionPromptShown = false;
    private String enableLocationPromptKey = "mEnableLocationPromtShown";
    private boolean enableLocationPromptShown = false;
    /**
     * Last request code given out by requestPermission; it is incremented before use, so the first
     * request gets 1001, away from the location code 101 handled separately.
     */
    private int permissionRequestCode = 1000;
    /**
     * Pending runtime permission requests by request code, each holding the permission, the
     * component (may be null) and the action to run when granted, in that order; cleared in
     * onStop.
     */
    private HashMap<Integer, ArrayList<Object>> pendingPermissionRequests = new HashMap<>();


    /**
     * Names of the pages opened by navigateToPage, newest on top; handleBack pops from it and
     * logout clears it.
     */
    private Stack pageStack = new Stack();
    private UiComponent lastPageDefinition = null;
    private boolean customPopupShown = false;

    private Timer timer;
    private Handler uiHandler, mainHandler;

    /**
     * Lazily creates a handler bound to the main looper; it is separate from getMainHandler, which
     * backs the progress delay and launch posting.
     */
    public Handler getUiHandler() {
        if (uiHandler == null)
            uiHandler = new Handler(Looper.getMainLooper());
        return uiHandler;
    }

    /*
     ***********************************************************
     MEMBERS
     ***********************************************************
     */

    public static Intent createLaunchIntent(Context packageContext, JsonData notificationData) {
        // An intent without notification data simply opens the activity; only the notification
        // fields below change it.
        Intent intent = new Intent(packageContext, CcmdActivity.class);
        if (notificationData != null) {
            String uri = notificationData.getString("launchDeepLinkUri");
            // A launch deep link also sets NEW_TASK and CLEAR_TASK, so the activity starts in a
            // fresh task and onCreate reads the link from ccmdDeepLinkUri.
            if (!TextUtils.isEmpty(uri)) {
                intent.putExtra("ccmdDeepLinkUri", Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // The sync action travels as a JSON string and is parsed back by
            // getNotificationSyncAction when the launch hands a deep link to DeepLinkHandler.
            JsonData notificationSyncAction = notificationData.getObject("notificationSyncAction");
            if (notificationSyncAction != null)
                intent.putExtra("notificationSyncAction", notificationSyncAction.toString());
        }
        return intent;

    }

    /*
     ***********************************************************
     Accessors
     ***********************************************************
     */

    public LocationProvider getLocationPermissionHelper() {
        return locationPermissionHelper;
    }

    public String getLocationSettingsOffMessage() {
        return locationSettingsOffMessage;
    }


    /**
     * Reads the notificationSyncAction extra of the current intent, which onNewIntent keeps up to
     * date; returns null when the extra is missing or empty.
     */
    public JsonData getNotificationSyncAction() {
        if (getIntent().hasExtra("notificationSyncAction")) {
            String dataStr = getIntent().getStringExtra("notificationSyncAction");
            if (!TextUtils.isEmpty(dataStr))
                return new JsonData(dataStr);
        }
        return null;
    }

    /*
     ***********************************************************
     Methods
     ***********************************************************
     */

    @Override
    public void onBackPressed() {
        // Treated like a back action with no WebView target, so only popups and the page stack are
        // involved.
        handleBack(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so code called from the steps below can reach the activity
        // through the static handle.
        CcmdActivity.instance = this;
        setContentView(R.layout.activity_ccmdactivity);

        locationPermissionHelper = new LocationProvider(this);
        pageRoot = (FrameLayout) findViewById(R.id.ccmd_page_root);
        customPopupRoot = (FrameLayout) findViewById(R.id.ccmd_custom_popup_root);
        debugErrorPopup = (LinearLayout) findViewById(R.id.debug_error_popup);
        sessionPopupRoot = (FrameLayout) findViewById(R.id.ccmd_session_popup_root);

        // Both popup roots start hidden; the show methods make them visible when a popup is
        // opened.
        customPopupRoot.setVisibility(View.GONE);
        sessionPopupRoot.setVisibility(View.GONE);

        progressContainer = findViewById(R.id.base_progress_container);
        progressInner = findViewById(R.id.base_progress_inner);
        progressOuter = findViewById(R.id.base_progress_outer);

        // A push-notification launch carries its link as intent data; DeepLinkUtils resolves it
        // and it is stored as ccmdDeepLinkUri so the deep-link step below treats both launch paths
        // the same way.
        if (getIntent().hasExtra("launchFrom") &&
                getIntent().getStringExtra("launchFrom").equalsIgnoreCase("PushNotification")) {

            Uri deepLinkUri = getIntent().getData();
            if (deepLinkUri != null && !TextUtils.isEmpty(deepLinkUri.toString())) {
                Uri launchDeepLinkUri = DeepLinkUtils.instance.resolveLaunchUri(deepLinkUri, this);
                getIntent().putExtra("ccmdDeepLinkUri", launchDeepLinkUri);
            }
        }
        //Deep Link
        if (getIntent().hasExtra("ccmdDeepLinkUri"))
            this.deepLinkUri = getIntent().getParcelableExtra("ccmdDeepLinkUri");
        else {
            // Without a deep link any stored DeepLinkData is cleared with the non-persisting
            // policy, so an earlier link is not replayed.
            this.deepLinkUri = null;
            DataStore.getInstance().storeWithPolicy("DeepLinkData", null, "no");
        }

        // The debugJsonSourceURL extra chooses the content source: LOCAL uses the local
        // repository, CONTENT_REPO the default remote one, and any other non-empty string is
        // passed as the remote source. An empty value falls back to stored project data or a
        // default remote fetch.
        if (getIntent().hasExtra("debugJsonSourceURL")) {
            String source = getIntent().getStringExtra("debugJsonSourceURL");
            if (!TextUtils.isEmpty(source)) {
                if ("LOCAL".equalsIgnoreCase(source)) {
                    // Every fetch shows the delayed spinner first; the result arrives later
                    // through fetchContentFinishedReceiver, which calls refreshAppData and so
                    // hides it.
                    showProgressDelayed();
                    ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(this, "RepoTypeLocal", "", new JsonData("{}"));
                } else if ("CONTENT_REPO".equalsIgnoreCase(source)) {
                    showProgressDelayed();
                    ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
                } else {
                    showProgressDelayed();
                    ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(this, "RepoTypeRemote", source, new JsonData("{}"));
                }
            } else if (DataStore.getInstance().getProjectData(null) != null && !DataStore.getInstance().getProjectData(null).isEmpty()) {
                refreshAppData();
            } else {
                showProgressDelayed();
                ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
            }
        } else {

            // Without the debug extra, stored content data goes straight into refreshAppData;
            // otherwise a remote fetch is queued.
            if (DataStore.getInstance().getData("ContentRepoData") != null && !DataStore.getInstance().getProjectData(null).isEmpty()) {
                refreshAppData();
            } else {
                showProgressDelayed();
                ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
            }
        }

        // Restores the location prompt flags saved in onSaveInstanceState, so a recreated activity
        // does not prompt again.
        if (savedInstanceState != null) {
            locationPermissionPromptShown = savedInstanceState.getBoolean(locationPermissionPromptKey);
            enableLocationPromptShown = savedInstanceState.getBoolean(enableLocationPromptKey);
        }
        // Registers the activity with AppActions and the API service so actions run elsewhere can
        // reach this screen.
        AppActions.getInstance().setActivity(this);
        ApiService.getInstance().init(this);
        AppLog.verbose("PageFragment", "CcmdActivity onCreate");
    }

    /**
     * Reapplies stored project data and continues into remote config and the launch, or shows a
     * generic error popup when no project data is stored.
     */
    private void refreshAppData() {
        JsonData projectData = DataStore.getInstance().getProjectData(null);
        if (!projectData.isEmpty()) {

            applyAppSettingsData(projectData);

            hideProgress();
            // Launch continues asynchronously: fetchRemoteConfig leads to handleConfigReady and
            // then to handleLaunch on the main thread.
            fetchRemoteConfig(deepLinkUri);
        } else {
            hideProgress();
            showErrorPopup(new ErrorResponse("{}"), false);
        }
    }

    /**
     * Passes straight through to applyAppSettings.
     */
    private void applyAppSettingsData(JsonData projectData) {
        applyAppSettings(projectData);
    }

    /**
     * Stores the app settings, applies project settings, loads the API error suppression rules and
     * copies page names, messages and the retailer id into the fields.
     */
    private void applyAppSettings(JsonData contentRepoData) {
        //Read contentTeamSettings
        JsonData appSettings;

        // Settings come from the repository's settings object when present, otherwise they are
        // parsed from a content reference; a null result becomes an empty object so the reads
        // below still run.
        if (contentRepoData.has("settings"))
            appSettings = contentRepoData.getObject("settings");
        else
            appSettings = UiUtils.parseNameValues("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        if (appSettings == null)
            appSettings = new JsonData();
        // Adds the build's version info before the settings are persisted, so stored SettingsData
        // always carries it.
        appSettings.putData("versionInfo", StringUtils.createVersionInfo(this));
        DataStore.getInstance().storeWithPolicy("SettingsData", appSettings, "persist");

        DataUtil.Companion.applyProjectSettings(contentRepoData);
        // Runs detached so the error suppression rules that showErrorPopup reads as
        // AppApiErrorSuppressionData are loaded without waiting for them here.
        ActionDispatcher.executeDetached(new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}"));

        // The spinner background is tinted only when the setting exists; DST_ATOP keeps the
        // drawable's shape while taking the configured color.
        if (appSettings.has("loadingIndicatorSpinnerColor")) {
            ColorValue loadingColor = appSettings.getColorValue(
                    "loadingIndicatorSpinnerColor",
                    "#80666666"
            );
            progressContainer.getBackground()
                    .setColorFilter(
                            loadingColor.getColor(),
                            PorterDuff.Mode.DST_ATOP
                    );
        }


        loggedOutDefaultPage = appSettings.getString("loggedOutDefaultPage");
        loggedInDefaultPage = appSettings.getString("loggedInDefaultPage");
        locationsAccessGrantedMessage = appSettings.getString("locationsAccessAlreadyGrantedMessage");
        locationsAccessDisabledMessage = appSettings.getString("locationsAccessDisabledMessage");
        locationSettingsOffMessage = appSettings.getString("locationSettingsTurnedOffMessage");
        notificationDenyMessage = appSettings.getString("notificationDenyMessage");
        notificationAllowMessage = appSettings.getString("notificationAllowMessage");

        // The selected config's participant id wins over the settings value, which is only a
        // fallback when the id is empty.
        retailerId = ConfigManager.getInstance().getSelectedConfig().getParticipantUdk();
        if (TextUtils.isEmpty(retailerId)) {
            retailerId = appSettings.getString("retailerId");
        }
        JsonData retailerInfo = new JsonData("{}");
        retailerInfo.putString("retailerId", retailerId);
        DataStore.getInstance().storeWithPolicy("RetailerData", retailerInfo, "persist");

        // Loads the app configuration only after RetailerData has been stored.
        ConfigManager.getInstance().getSelectedConfig().loadAppConfiguration();
    }

    /*
     ***********************************************************
     Content Loading
     ***********************************************************
     */

    private void fetchRemoteConfig(Uri deepLinkUri) {
        // The listener runs on completion whether the fetch succeeded or failed, so the launch
        // continues either way.
        RemoteConfigManager.fetchConfig()
                .addOnCompleteListener(task -> handleConfigReady(deepLinkUri, task));
    }

    /**
     * Force update applies only when content defines a ForceUpdate component and remote config
     * says an update is required; the launch is posted to the main thread because the listener may
     * run elsewhere.
     */
    private void handleConfigReady(Uri deepLinkUri, Task<?> task) {
        boolean showForceUpdate =
                ContentManager.getInstance()
                        .hasComponent("ForceUpdate")
                        && RemoteConfigManager.isUpdateRequired();

        getMainHandler().post(() -> handleLaunch(showForceUpdate, deepLinkUri));
    }

    /**
     * Chooses the first page and then runs the launch actions for the current login state.
     */
    private void handleLaunch(boolean showForceUpdate, Uri deepLinkUri) {
        boolean loggedIn = UiUtils.hasCredentials();
        String pageName = (loggedIn ? loggedInDefaultPage : loggedOutDefaultPage);

        // A deep link is followed only when no force update is pending; DeepLinkHandler gets the
        // default page name to fall back on and the notification sync action.
        if (!showForceUpdate && deepLinkUri != null && !TextUtils.isEmpty(deepLinkUri.toString())) {
            DeepLinkHandler.getInstance().handleDeepLink(this, pageName, deepLinkUri, getNotificationSyncAction());
        } else {
            // Otherwise a GOTO action opens ForceUpdate or the default page; for example a
            // logged-out user with no pending update gets loggedOutDefaultPage.
            JsonData custom = new JsonData("{}");
            custom.putString("cmd", "GOTO");
            custom.putString("target", (showForceUpdate ? "ForceUpdate" : pageName));
            navigateToPage(custom, "");
        }
        // The launch actions of this start (Default_App_Launch_Actions.json, or the content's
        // AppLaunchActions), one after another
        JsonData launchActions = DataStore.getInstance().getData("AppLaunchActionsData");
        // Launch actions are skipped during a force update; otherwise the logged-in or logged-out
        // list is wrapped in one Sync action and run by an ActionRunner with no source component.
        if (!showForceUpdate && launchActions != null) {
            JsonData sync = new JsonData("{\"cmd\":\"Sync\",\"syncActions\":[]}");
            sync.putDataList("syncActions", launchActions.getList(loggedIn ? "AppLoggedInLaunchActions" : "AppLoggedOutLaunchActions"));
            new ActionRunner(null, sync, this, null).execute(null);
        }

        ((CcmdApplication) getApplication()).stopTrace("AppLaunch");
    }

    /**
     * Confirm dialog used by checkNotificationPermission; Proceed opens the system notification
     * settings and both buttons dismiss the dialog.
     */
    private void showConfirmationDialog(String message) {
        DialogHelper.showConfirm(this, "Proceed", "Cancel", message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AppActions.getInstance().openNotificationSettings();
                if (dialogInterface != null)
                    dialogInterface.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
            }
        });
    }


    /**
     * Handles results of finished data loads
     */
    private BroadcastReceiver dataLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras must be present for the action status to be updated; a missing one leads
            // to the generic error popup unless suppressError is set.
            ErrorResponse response = null;
            JsonData jd = null;
            if (!TextUtils.isEmpty(intent.getStringExtra("responseData")))
                response = new ErrorResponse(intent.getStringExtra("responseData"));
            if (!TextUtils.isEmpty(intent.getStringExtra("actionData")))
                jd = new JsonData(intent.getStringExtra("actionData"));
            boolean isSuppress = intent.getBooleanExtra("suppressError", false);
            if (response != null && jd != null) {
                AppLog.verbose("PageFragment", "actionData = " + jd.toString());
                AppLog.verbose("PageFragment", "responseData = " + response.toString());
                // An unsuppressed failure marks the action failed and shows the error alert; any
                // other unsuccessful response is marked failed and logged; a success or a
                // suppressed response is marked success.
                if (!response.isSuccess() && !isSuppress) {
                    if (response.isFailure() && !isSuppress) {

                        ActionDispatcher.setActionStatus(jd, "failed");
                        showErrorPopup(response, isSuppress);
                    } else {
                        ActionDispatcher.setActionStatus(jd, "failed");
                        AppLog.error(TAG, "Api Response Data is null : " + jd.toString());
                    }
                } else {
                    ActionDispatcher.setActionStatus(jd, "success");
                }
            } else {
                showErrorPopup(null, isSuppress);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 2001 is the card scan started by startCardScanner: the card number goes into the
        // current page's CardNumberInput text field, and the expiry fields are filled by view tag
        // only when the expiry is valid and both fields exist.
        if (requestCode == 2001) {
            if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                UiComponent ccmdComponent = ContentManager.getInstance().getComponent(this.currentPageName, null, (CcmdActivity) this);
                UiComponent cardNumberTextComponent = ccmdComponent.findComponent("CardNumberInput", null);

                if (cardNumberTextComponent instanceof TextFieldComponent) {
                    ((TextFieldComponent) cardNumberTextComponent).setText(scanResult.cardNumber);
                }
                TextView expMonthTv = (TextView) findViewByTag("ExpirationMonthInput");
                TextView expYearTv = (TextView) findViewByTag("ExpirationYearInput");

                if (scanResult.isExpiryValid() && expMonthTv != null && expYearTv != null) {
                    expMonthTv.setText(String.valueOf(scanResult.expiryMonth));
                    expYearTv.setText(String.valueOf(scanResult.expiryYear));
                }
            }
        } else if (requestCode == 2002) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    UiComponent ccmdComponent = ContentManager.getInstance().getComponent(this.currentPageName, null, (CcmdActivity) this);
                    if (!TextUtils.isEmpty(customPopupPageName) && customPopupRoot.getVisibility() == View.VISIBLE) {
                        ccmdComponent = ContentManager.getInstance().getComponent(customPopupPageName, null, (CcmdActivity) this);
                    }
                    UiComponent cardNumberTextComponent = ccmdComponent.findComponent("CardNumberInput", null);


                    if (cardNumberTextComponent instanceof TextFieldComponent) {
                        ((TextFieldComponent) cardNumberTextComponent).setText(barcode.displayValue);
                    }

                    AppLog.debug(TAG, "Barcode read");
                } else {
                    AppLog.error(TAG, "No barcode captured, intent data is null");
                }
            }
        }
    }

    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Clearing the selection touches the UI, so it is moved onto the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String repositoryId = intent.getStringExtra("dataContainer");
                    AppLog.verbose("PageFragment", "dataChangedReceiver = " + repositoryId);
                    SelectionState.getInstance().notifyCleared(repositoryId);
                }
            });

        }
    };

    private BroadcastReceiver fetchContentFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Launch data is optional; without the extra an empty object is used, so
            // launchPageName reads as empty.
            JsonData launchData = new JsonData("{}");
            if (intent.hasExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"))
                launchData = new JsonData(intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"));
            //read projectSettings and apply;
            if (intent.getBooleanExtra("projectDataChanged", false) ||
                    (deepLinkUri != null && !TextUtils.isEmpty(deepLinkUri.toString()))
                    || !TextUtils.isEmpty(launchData.getString("launchPageName"))) {
                refreshAppData();
            }
        }
    };

    /*
     ***********************************************************
     NAVIGATION
     ***********************************************************
     */

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Back handling in priority order: a WebView named by the action's target goes back in its own
     * history; otherwise open popups are closed; otherwise the page stack is unwound. Always
     * returns true.
     */
    public boolean handleBack(JsonData action) {
        // Target is a WebView
        if (action != null && action.has("target")) {
            View webViewTarget = findViewByTag(action.getString("target"));
            if (webViewTarget != null && WebView.class.isInstance(webViewTarget)) {
                WebView webView = (WebView) webViewTarget;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        // A custom popup counts only while its root is visible, while a session popup counts
        // whenever its fragment is set.
        if (customPopupFragment != null && customPopupRoot.getVisibility() == View.VISIBLE
                || sessionPopupFragment != null) {
            closeAllPopups();
        } else {
            // Drops cached components of the page being left before going back.
            UiComponent.removeCachedByPrefix(currentPageName);
            // With one page or none left there is nothing to return to, so the activity finishes.
            if (pageStack.size() <= 1) {
                finish();
            } else {
                // Pops the current page, then pops the previous one as well, because
                // navigateToPage pushes it again; for example [Login, Home, Offers] becomes
                // [Login] and then [Login, Home] once Home is opened.
                pageStack.pop();
                if (pageStack.size() > 0) {
                    String name = pageStack.pop().toString();
                    if (!name.equalsIgnoreCase(this.currentPageName)) {
                        // The old fragment is removed synchronously with commitNow, because
                        // navigateToPage adds pages rather than replacing them and would otherwise
                        // stack the new page on top of it.
                        if (this.currentPageFragment != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.remove(this.currentPageFragment).commitNow();
                        }
                        JsonData backAction = new JsonData("{\"cmd\":\"Goto\"}");
                        backAction.putString("target", name);
                        // withPreviousState tells the new fragment to restore its earlier state
                        // instead of starting fresh.
                        navigateToPage(backAction, "withPreviousState");
                    }
                } else {
                    finish();
                }
            }
        }
        // BackEvent is posted for every handled back, including when the activity finishes.
        EventBus.Companion.getInstance().post("BackEvent");
        return true;
    }

    /**
     * Closes the popup whose fragment tag matches the action's target, running on the main thread
     * because callers may not be on it; returns true at once, before the close has happened.
     */
    public boolean closePopup(final JsonData json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSoftKeyboard();

                String target = json.getString("target");
                // Targets written as content references are resolved first, so the name matches
                // the tag given when the popup was shown.
                if (target.startsWith("|~"))
                    target = StringUtils.resolve(target);

                if (customPopupPageName.equalsIgnoreCase(target))
                    customPopupPageName = "";

                final PageFragment popup = (PageFragment) getSupportFragmentManager().findFragmentByTag(target);

                if (popup != null) {

                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    int animResId = 0;
                    // The exit animation comes from the sourceEffect the popup was opened with; 0
                    // means no animation and an immediate removal.
                    if (popup.getPageArguments() != null)
                        animResId = ViewAnimations.getAnimationResId(popup.getPageArguments().getString("sourceEffect"));

                    // With an animation, the fragment removal and the hiding of the root wait for
                    // onAnimationEnd so the popup stays on screen while it animates out.
                    if (animResId != 0) {
                        Animation toAnim = AnimationUtils.loadAnimation(getContextActivity(), animResId);
                        toAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Before removal the popup's location client is disconnected and
                                // its listener cleared.
                                if (popup.getLocationProvider() != null) {
                                    popup.getLocationProvider().disconnectClient();
                                }
                                popup.setListener(null);

                                transaction.remove(popup);
                                transaction.commit();
                                customPopupRoot.removeAllViews();
                                customPopupRoot.setVisibility(View.GONE);
                            }
                        });

                        popup.getView().startAnimation(toAnim);
                    } else {
                        if (popup.getLocationProvider() != null) {
                            popup.getLocationProvider().disconnectClient();
                        }
                        popup.setListener(null);
                        transaction.remove(popup);
                        transaction.commit();
                        customPopupRoot.removeAllViews();
                        customPopupRoot.setVisibility(View.GONE);

                    }
                }

                // Posted right away, so listeners may hear it before an animated popup has
                // finished leaving.
                EventBus.Companion.getInstance().post("ClosePopupEvent");
            }
        });

        return true;
    }


    /**
     * Clears the session in order: external logout handling, popups, the data cache, the user
     * session, a LogoutEvent, and reloaded strings; then the page stack is emptied and the target
     * page, by default loggedOutDefaultPage, is opened as the new first entry.
     */
    public boolean logout(JsonData action) {
        zipline.ZipLineEntryPoint.Companion.handleLogout();
        closeAllPopups();
        DataStore.getInstance().clearCache();
        UserSession.Companion.clearSession();
        EventBus.Companion.getInstance().post("LogoutEvent");
        StringUtils.init(this);
        String pageName = loggedOutDefaultPage;
        if (action != null && !action.isEmpty() && action.has("target"))
            pageName = action.getString("target");
        clearPageStack();
        // navigateToPage reads only target and effects, so no cmd is needed here.
        JsonData custom = new JsonData("{}");
        custom.putString("target", pageName);
        navigateToPage(custom, "");
        return true;
    }

    // Shows the stored content when there is any, otherwise fetches it for the default page.
    public void loadAppContent() {
        if (DataStore.getInstance().getProjectData(null) != null && !DataStore.getInstance().getProjectData(null).isEmpty()) {
            refreshAppData();
        } else {
            showProgressDelayed();
            String pageName = (UiUtils.hasCredentials() ? loggedInDefaultPage : loggedOutDefaultPage);
            JsonData launchData = new JsonData("{}");
            // launchPageName makes fetchContentFinishedReceiver refresh when the fetch ends, even
            // if the project data did not change.
            launchData.putString("launchPageName", pageName);
            ContentRepoServiceKotlin.ContentServiceCompanion.enqueueFetch(this, "RepoTypeRemote", "", launchData);
        }
    }


    /*
     ***********************************************************
     DISPLAY
     ***********************************************************
     */
    public void showProgressDelayed() {
        // The spinner appears only after 250 ms; hideProgress cancels the pending runnable, so a
        // load that finishes sooner shows no spinner.
        getMainHandler().postDelayed(progressRunnable, 250L);
    }

    /**
     * Shows the progress container and starts both ring rotations; getContextActivity stands in
     * for the activity inside this anonymous class.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progressContainer.setVisibility(View.VISIBLE);

            final Animation animationOuter = AnimationUtils.loadAnimation(getContextActivity(), R.anim.progress_rotate_outer);
            progressOuter.startAnimation(animationOuter);

            final Animation animationInner = AnimationUtils.loadAnimation(getContextActivity(), R.anim.progress_rotate_inner);
            progressInner.startAnimation(animationInner);
        }
    };

    public void hideProgress() {
        // Cancels a spinner that has not appeared yet, then hides a shown one on the main thread.
        getMainHandler().removeCallbacks(progressRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The container can still be null if this runs before onCreate has looked up the
                // views.
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.INVISIBLE);
                    progressOuter.clearAnimation();
                    progressInner.clearAnimation();
                }
            }
        });
    }

    /*
     ***********************************************************
     Lifecycle Handlers
     ***********************************************************
     */

    @Override
    public void onStart() {
        super.onStart();

        // listen for location permission status
        LocationPermissions.Companion.getAccessor().checkPermissions(getContextActivity());

        // The three receivers are registered here and unregistered in onStop, so broadcasts are
        // handled only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataLoadReceiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataChangedReceiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fetchContentFinishedReceiver, new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));
        AppLog.verbose("PageFragment", "CcmdActivity onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeepLinkUtils.instance.onActivityResumed(this);
        // Syncs the stored permission status on resume, after the user may have come back from the
        // settings screen.
        LocationProvider.syncLocationPermission(getApplicationContext());
        AppLog.verbose("PageFragment", "CcmdActivity onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle savedBundle) {
        super.onSaveInstanceState(savedBundle);
        // Saved under the key fields and restored in onCreate.
        savedBundle.putBoolean(locationPermissionPromptKey, locationPermissionPromptShown);
        savedBundle.putBoolean(enableLocationPromptKey, enableLocationPromptShown);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending permission requests are dropped, so a result arriving after stop no longer runs
        // its stored action.
        pendingPermissionRequests.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataLoadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchContentFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangedReceiver);
        StringUtils.init(this);
        AppLog.verbose("PageFragment", "CcmdActivity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle only if it still refers to this instance, so a newer activity
        // that has already set it keeps it.
        if (CcmdActivity.instance == this)
            CcmdActivity.instance = null;
        // Page numbers and the session app cache do not outlive the activity.
        PageNumberCache.Companion.getInstance().getInstance().clearCache();
        AppCache.AppCacheCompanion.getCache().evictCache("session");
        AppLog.verbose("PageFragment", "CcmdActivity onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, such as getNotificationSyncAction,
        // see the new extras.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 101 is treated as the location permission result; a denial without a rationale
        // means the user asked not to be asked again, so an alert offers to open the app's system
        // settings page.
        if (requestCode == 101) {
            Log.d(TAG, "onRequestPermissionResult: ");

            if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (!showRationale) {

                    DialogHelper.showAlert(this, "OK", "Cancel", locationsAccessDisabledMessage, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", CcmdActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                }
                // The stored status is updated for both denial and grant, so pages reading it
                // match the system.
                LocationPermissions.Companion.getAccessor().updatePermissionStatus("false", getApplicationContext());
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationPermissions.Companion.getAccessor().updatePermissionStatus("true", getApplicationContext());
            }

            // After the first result the user is asked to enable location services once; the flag
            // then makes isBusy true and stops further prompts.
            if (!isBusy()) {
                locationPermissionHelper.promptEnableLocation(CcmdActivity.this);
                setLocationPermissionPromptShown(true);
            }
        } else if(pendingPermissionRequests.containsKey(requestCode)){
            String androidPermission = (String) pendingPermissionRequests.get(requestCode).get(0);
            UiComponent uiComponent = (UiComponent) pendingPermissionRequests.get(requestCode).get(1);
            JsonData actionData = (JsonData) pendingPermissionRequests.get(requestCode).get(2);

            if(actionData != null && !TextUtils.isEmpty(androidPermission)) {
                if(grantResults.length > 0 && permissions[0].equals(androidPermission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(uiComponent != null) {
                        (new ActionRunner(uiComponent, actionData, this, null)).execute(uiComponent.toDefinition());
                    }
                    else{
                        (new ActionRunner(null, actionData, this, null)).execute(null);
                    }
                }
            }
        }
    }


    /*
    **********************************************************
    *  Pages
    * *********************************************************
    */

    public boolean showCustomPopup(JsonData action) {
        // Opens a custom popup if the target resolves to a component the login state allows;
        // returns false when it is not found, not allowed or one-time content already shown.
        ElementAnalyticsTracker.Companion.getInstance().clearViewedTags();
        String targetComponent = action.getString("target");
        if (targetComponent.startsWith("|~")) {
            targetComponent = StringUtils.resolve(targetComponent);
        }
        UiComponent component = ContentManager.getInstance().getComponent(targetComponent, action, this);

        if (component != null) {
            AnalyticsTracker.getInstance().track(
                    component.analyticsTag,
                    AnalyticsTracker.EventType.CUSTOM_POPUP_VIEW,
                    action.getString("target"),
                    this);

            // One-time content is recorded by name with the app version string; when the name is
            // already recorded the popup is not shown again.
            if (component.oneTimeContent) {
                JsonData data = DataStore.getInstance().getData("OneTimeContentData");
                if (data == null)
                    data = new JsonData();
                if (data.has(targetComponent))
                    return false;
                else {
                    data.putString(targetComponent, getResources().getString(R.string.version_name_string));
                    DataStore.getInstance().storeWithPolicy("OneTimeContentData", data, "persist");
                }
            }

            // The popup root is sized to its content and placed by the component's vertical and
            // horizontal alignment combined into one gravity.
            if (this.canShowPage(component)) {
                pageRoot.setVisibility(View.VISIBLE);
                customPopupRoot.setVisibility(View.VISIBLE);
                customPopupPageName = targetComponent;
                UiComponent parentComponent = ContentManager.getInstance().getComponent(targetComponent, action, this);
                PercentFrameLayout.LayoutParams lp =
                        new PercentFrameLayout.LayoutParams(PercentFrameLayout.LayoutParams.WRAP_CONTENT, PercentFrameLayout.LayoutParams
                                .WRAP_CONTENT);
                lp.gravity = parentComponent.alignV | parentComponent.alignH;
                customPopupRoot.setLayoutParams(lp);
                // The fragment is tagged with the resolved name, which closePopup and
                // onActivityResult use to find it.
                customPopupFragment = PageFragment.newInstance(action.toString());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The enter and exit effects also serve as the back-stack pop animations, though
                // the transaction is not added to the back stack here.
                transaction.setCustomAnimations(
                        ViewAnimations.getAnimationResId(action.getString("targetEffect")),
                        ViewAnimations.getAnimationResId(action.getString("sourceEffect")),
                        ViewAnimations.getAnimationResId(action.getString("targetEffect")),
                        ViewAnimations.getAnimationResId(action.getString("sourceEffect")));
                transaction.replace(R.id.ccmd_custom_popup_root, customPopupFragment, targetComponent);
                transaction.commit();
                customPopupShown = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Like showCustomPopup but for the session popup root: it also makes the custom root visible,
     * uses only an enter animation, and does not track analytics or one-time content.
     */
    public boolean showSessionPopup(JsonData action) {
        String targetComponent = action.getString("target");
        if (targetComponent.startsWith("|~")) {
            targetComponent = StringUtils.resolve(targetComponent);
        }
        UiComponent component = ContentManager.getInstance().getComponent(targetComponent, action, this);

        if (component != null) {
            if (this.canShowPage(component)) {
                pageRoot.setVisibility(View.VISIBLE);
                customPopupRoot.setVisibility(View.VISIBLE);
                sessionPopupRoot.setVisibility(View.VISIBLE);
                sessionPopupPageName = targetComponent;
                UiComponent parentComponent = ContentManager.getInstance().getComponent(targetComponent, action, this);
                PercentFrameLayout.LayoutParams lp =
                        new PercentFrameLayout.LayoutParams(PercentFrameLayout.LayoutParams.WRAP_CONTENT, PercentFrameLayout.LayoutParams
                                .WRAP_CONTENT);
                lp.gravity = parentComponent.alignV | parentComponent.alignH;
                sessionPopupRoot.setLayoutParams(lp);
                sessionPopupFragment = PageFragment.newInstance(action.toString());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(
                        ViewAnimations.getAnimationResId(action.getString("targetEffect")), 0);
                transaction.replace(R.id.ccmd_session_popup_root, sessionPopupFragment, targetComponent);
                transaction.commit();
                return true;
            }
        }

        return false;
    }

    /**
     * Opens a page by adding a PageFragment to the page root and pushing its name on the stack;
     * mode withPreviousState asks the fragment to restore its earlier state.
     */
    public void navigateToPage(JsonData action, String mode) {

        ElementAnalyticsTracker.Companion.getInstance().clearViewedTags();

        String targetComponent = action.getString("target");
        if (targetComponent.startsWith("|~")) {
            targetComponent = StringUtils.resolve(targetComponent);
        }

        String sourceEffect = action.getString("sourceEffect");
        String targetEffect = action.getString("targetEffect");
        // When the user is logged in and a deferred deep link is stored, that link takes over this
        // navigation and the requested target is ignored.
        if (UiUtils.hasCredentials() && DataStore.getInstance().getData("Internal_DeferredDeepLinkData") != null) {
            boolean loggedIn = UiUtils.hasCredentials();
            String pageName = (loggedIn ? loggedInDefaultPage : loggedOutDefaultPage);
            DeepLinkHandler.getInstance().handleDeferredDeepLink(this, pageName, sourceEffect, targetEffect);
            return;
        }

        // Empty targets, unknown components and pages the login state forbids are ignored without
        // error.
        if (!TextUtils.isEmpty(targetComponent)) {
            UiComponent component = ContentManager.getInstance().getComponent(targetComponent, action, this);
            if (component != null) {
                AnalyticsTracker.getInstance().track(
                        component.analyticsTag,
                        AnalyticsTracker.EventType.SCREEN_VIEW,
                        targetComponent,
                        this);

                // Opening a page hides the custom popup root and the keyboard.
                if (this.canShowPage(component)) {
                    pageRoot.setVisibility(View.VISIBLE);
                    this.customPopupRoot.setVisibility(View.GONE);
                    hideSoftKeyboard();


                    currentPageFragment = PageFragment.newInstance(action.toString());

                    // Arguments are set before the fragment is committed, so it sees them when it
                    // is created.
                    if (mode.equalsIgnoreCase("withPreviousState")) {
                        currentPageFragment.getArguments().putString("withPreviousState", "true");
                    }

                    //pass location permission messages to PageFragment
                    currentPageFragment.getArguments().putString("locationsAccessAlreadyGrantedMessage", locationsAccessGrantedMessage);
                    currentPageFragment.getArguments().putString("locationsAccessDisabledMessage", locationsAccessDisabledMessage);
                    currentPageFragment.getArguments().putString("locationSettingsTurnedOffMessage", locationSettingsOffMessage);

                    // The stack is pushed only together with a commit, so an activity that is
                    // finishing gets neither a fragment nor a stack entry.
                    if (!isFinishing()) {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.setCustomAnimations(
                                ViewAnimations.getAnimationResId(targetEffect),
                                ViewAnimations.getAnimationResId(sourceEffect), 0, 0);
                        transaction.add(R.id.ccmd_page_root, currentPageFragment);
                        pageStack.push(targetComponent);
                        transaction.commit();
                        customPopupShown = false;
                        lastPageDefinition = component;
                    }
                }
            }
        }
    }

    public void showFingerprintPopup(JsonData action, String mode) {
        // Chooses by biometric status and mode: verify mode with biometrics turned off while the
        // saved setting says enabled resets the saved login data; verify mode with all info
        // available shows the verify popup; acquire mode when login info is not yet saved shows
        // the acquire popup. Any other combination does nothing.
        if (AppActions.getInstance().getBiometricStatus().equals("biometricAuthenticationFeatureTurnedOff") && mode.equals("verifyMode") &&
                DataStore.getInstance().getData("SystemData").getBoolean("biometricAuthenticationEnabled")) {
            LoginStorage.resetSavedData();
        }else if (AppActions.getInstance().getBiometricStatus().equals("allInfoAvailable") && mode.equals("verifyMode")) {
            FingerprintPopupFragment.create(action, mode).show(getSupportFragmentManager(), "showFingerprintPopupForVerify");
        } else if (AppActions.getInstance().getBiometricStatus().equals("loginInfoNotPersisted") && mode.equals("acquireMode")) {
            FingerprintPopupFragment.create(action, mode).show(getSupportFragmentManager(), "showFingerprintPopupForAcquire");
        }
    }

    /**
     * Returns true when the permission is already granted, so the caller runs its action itself;
     * otherwise it asks the system and returns false, and onRequestPermissionsResult runs the
     * stored action when the grant arrives.
     */
    public boolean requestPermission(String androidPermission, UiComponent uiComponent, JsonData actionData) {
        permissionRequestCode += 1;
        ArrayList<Object> permissionRequest = new ArrayList<>();
        permissionRequest.add(androidPermission);
        permissionRequest.add(uiComponent);
        permissionRequest.add(actionData);

        // The request is stored even when no system request follows; onStop clears it.
        pendingPermissionRequests.put(permissionRequestCode, permissionRequest);

        if (ContextCompat.checkSelfPermission(this, androidPermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{androidPermission}, permissionRequestCode);
        }else{
            return true;
        }
        return false;
    }

    public void startBarcodeScanner() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        // The result arrives in onActivityResult under code 2002.
        startActivityForResult(intent, 2002);
    }

    public void startCardScanner() {
        // Scans the number and expiry only, with manual entry turned off; the result arrives under
        // code 2001.
        final Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.RED);

        startActivityForResult(scanIntent, 2001);
    }


    public void setCurrentPageName(String name) {
        // Also stores the name under currentPage in the non-persisting session data, which
        // getCurrentPageName reads.
        this.currentPageName = name;
        // Keeps any other session values and creates the container when it is missing or empty.
        JsonData sessionData = DataStore.getInstance().getData("Internal_SessionData");
        if (sessionData == null || sessionData.isEmpty())
            sessionData = new JsonData();
        JsonData pageData = new JsonData();
        pageData.putString("value", currentPageName);
        sessionData.putData("currentPage", pageData);
        DataStore.getInstance().storeWithPolicy("Internal_SessionData", sessionData, "no");
    }

    /**
     * Always returns true; only the names are cleared, and fragments already added stay in place.
     */
    public boolean clearPageStack() {
        this.pageStack.clear();

        return true;
    }

    public void closeAllPopups() {
        // Names are cleared and each fragment that exists is removed and set to null, so a second
        // call has nothing left to remove.
        this.customPopupPageName = "";

        if (customPopupFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.remove(customPopupFragment);
            transaction.commit();
            customPopupFragment = null;
        }

        this.sessionPopupPageName = "";

        if (sessionPopupFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.remove(sessionPopupFragment);
            transaction.commit();
            sessionPopupFragment = null;

        }

        // The root is hidden on the main thread so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customPopupRoot.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Searches the root the user sees first (the custom popup when shown, else the page) and then
     * the other, so a tag present in both resolves to the visible one.
     */
    protected View findViewByTag(String tag) {
        View target = null;
        if (this.customPopupRoot.isShown()) {
            target = this.customPopupRoot.findViewWithTag(tag);
        } else {
            target = this.pageRoot.findViewWithTag(tag);
        }

        if (target == null)
            target = this.customPopupRoot.isShown() ? this.pageRoot.findViewWithTag(tag) : this.customPopupRoot.findViewWithTag(tag);

        return target;
    }

    /**
     * Returns the child manager of the visible custom popup, else of the visible current page,
     * else the activity's own manager.
     */
    public FragmentManager getActiveFragmentManager() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (customPopupRoot.getVisibility() == View.VISIBLE &&
                customPopupFragment != null && customPopupFragment.isVisible()) {
            fragmentManager = customPopupFragment.getChildFragmentManager();
        } else if ((customPopupRoot.getVisibility() == View.GONE || customPopupRoot.getVisibility() == View.INVISIBLE) &&
                pageRoot.getVisibility() == View.VISIBLE && currentPageFragment != null && currentPageFragment.isVisible()) {
            fragmentManager = currentPageFragment.getChildFragmentManager();
        }


        return fragmentManager;
    }


    /**
     * Reads the page name from session data rather than the field.
     */
    public String getCurrentPageName() {
        return DataStore.getInstance().getSessionValue("currentPage");
    }

    public boolean isEnableLocationPromptShown() {
        return enableLocationPromptShown;
    }

    public void setEnableLocationPromptShown(boolean enableLocationPromptShown) {
        this.enableLocationPromptShown = enableLocationPromptShown;
    }

    public void setLocationPermissionPromptShown(boolean locationPermissionPromptShown) {
        this.locationPermissionPromptShown = locationPermissionPromptShown;
    }

    /**
     * Walks up from the view until it finds a view with a selection tag and applies that
     * selection, or reaches one of the three content roots or a view with no parent.
     */
    public void handleViewTag(UiComponent component, View view) {
        do {
            String selectionTag = (String) view.getTag(R.id.selected_cursor_tag);
            if (!TextUtils.isEmpty(selectionTag)) {
                SelectionState.getInstance().applySelection(selectionTag);
                break;
            } else {
                if (view.getParent() != null) {
                    view = (View) view.getParent();
                    if (view.getId() == R.id.ccmd_page_root || view.getId() == R.id.ccmd_custom_popup_root || view.getId() == R.id.ccmd_session_popup_root) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } while (true);

    }

    /**
     * loggedOutRequired pages show only without credentials, loggedOutAllowed pages show always,
     * and all others need credentials; for example a page with neither flag is refused to a
     * logged-out user.
     */
    public boolean canShowPage(UiComponent component) {
        if (component.loggedOutRequired) {
            return !UiUtils.hasCredentials();
        }
        if (component.loggedOutAllowed) {
            return true;
        }
        return UiUtils.hasCredentials();
    }

    /**
     * Does nothing when suppressed; a response becomes an alert shaped by the stored suppression
     * rules, and a null response becomes a generic error alert.
     */
    public void showErrorPopup(ErrorResponse errorResponse, boolean isSuppress) {
        if (!isSuppress) {
            try {
                if (errorResponse != null) {
                    JsonData errorSuppression = DataStore.getInstance().getData("AppApiErrorSuppressionData");
                    JsonData errorAlert = errorResponse.buildErrorAlert(errorSuppression);
                    showSystemPopup(errorAlert);
                } else {
                    JSONObject errorAlert = new JSONObject();
                    errorAlert.put("title", "Error");
                    errorAlert.put("message", "system Error");
                    showSystemPopup(new JsonData(errorAlert));
                }
            } catch (JSONException e) {
                AppLog.error(TAG, "JSONException - showErrorSystemPopup : " + e.getMessage());
            }
        }
    }

    /**
     * A null alert is skipped, but true is returned either way.
     */
    public boolean showSystemPopup(JsonData actionData) {
        if (actionData == null)
            return true;

        SystemPopupFragment.create(actionData.toString()).show(getSupportFragmentManager(), "SHOWSYSTEMPOPUP");
        return true;
    }

    @Override
    public boolean isBusy() {
        // Busy means the location permission prompt flow has already run.
        return locationPermissionPromptShown;
    }

    public void showRequiredFieldError() {
        JSONObject errorAlert = new JSONObject();
        try {
            errorAlert.put("title", "Error");
            errorAlert.put("message", "Required Field Missing.");
            showSystemPopup(new JsonData(errorAlert));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Records the current permission in system data, then compares it with the action's type,
     * which defaults to Allow: Allow without permission requests it, anything else with permission
     * opens app settings.
     */
    public boolean checkLocationPermission(JsonData action) {
        boolean gpsPermission = locationPermissionHelper.hasLocationPermission();

        DataStore.getInstance()
                .setSystemString(
                        "locationPermissionStatus",
                        gpsPermission ? "true" : "false"
                );

        if (action != null) {
            if (!gpsPermission && "Allow".equalsIgnoreCase(action.getString("type", "Allow")))
                locationPermissionHelper.requestLocationPermission(locationsAccessGrantedMessage);
            else if (gpsPermission && !"Allow".equalsIgnoreCase(action.getString("type", "Allow"))) {

                // Opening app settings is limited to API levels above LOLLIPOP_MR1, where runtime
                // permissions exist.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    AppActions.getInstance().openAppSettings();
                }
            }
        }

        return true;
    }

    public void onGeolocationPermissionRequest(String origin, GeolocationPermissions.Callback callback) {
        // A stored true status grants the page's geolocation request at once without asking the
        // WebView to remember it.
        if ("true".equalsIgnoreCase(DataStore.getInstance().getNowData().getString("locationPermissionStatus"))) {
            callback.invoke(origin, true, false);
        } else {
            // Otherwise the callback waits for a LocationPermissionAvailable event, and an empty
            // action is passed so the type defaults to Allow and a missing permission is
            // requested.
            JsonData jsonData = new JsonData();
            EventBus eventBus = EventBus.Companion.getInstance();
            LocationPermissions.Companion.getAccessor().checkPermissions(this);
            eventBus.register(
                    "LocationPermissionAvailable",
                    new LocationPermissions.PermissionCallback(origin, callback));
            checkLocationPermission(jsonData);
        }

    }

    /**
     * Stores whether notifications are enabled and shows the settings dialog when the state
     * differs from the requested type; returns false only if something throws.
     */
    public boolean checkNotificationPermission(JsonData action) {
        try {
            boolean isNotificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

            DataStore.getInstance()
                    .setSystemString(
                            "notificationPermissionStatus",
                            isNotificationEnabled ? "true" : "false"
                    );

            if (action != null) {
                // A missing type toggles the current state: enabled notifications give Deny and
                // disabled give Allow, so the dialog always opens for such an action.
                if (!action.has("type")) {
                    if (isNotificationEnabled) {
                        action.putString("type", "Deny");
                    } else {
                        action.putString("type", "Allow");
                    }
                }

                // The message follows the type; for example enabled notifications with type Deny
                // show notificationDenyMessage.
                String message = "Allow".equalsIgnoreCase(action.getString("type", "Allow")) ? notificationAllowMessage : notificationDenyMessage;

                if (!isNotificationEnabled && "Allow".equalsIgnoreCase(action.getString("type", "Allow")))
                    showConfirmationDialog(message);

                else if (isNotificationEnabled && !"Allow".equalsIgnoreCase(action.getString("type", "Allow")))
                    showConfirmationDialog(message);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shown only when login info is not saved yet; Yes opens the fingerprint popup in acquire mode
     * with no action.
     */
    public void showFingerprintLoginPrompt() {
        //fingerprint login info was not persisted,
        //so show a prompt asking user if they want to turn on fingerprint.
        if (AppActions.getInstance().getBiometricStatus().equals("loginInfoNotPersisted")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContextActivity());

            builder.setTitle("Fingerprint Login");
            builder.setMessage("Do you want to Login using fingerprint going forward?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    CcmdActivity.this.showFingerprintPopup(null, "acquireMode");
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // No clears the temporary login form data stored with the secure policy.
                    DataStore.getInstance().storeWithPolicy("Internal_Login_FormData_TEMP", null, "secure");
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();

        }
    }

    /**
     * Lazily created main-looper handler used for the delayed spinner and for posting the launch
     * from the remote config listener.
     */
    public Handler getMainHandler() {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /**
     * Created lazily and kept for the activity's lifetime.
     */
    public Timer getTimer() {
        if (timer == null)
            timer = new Timer();

        return timer;
    }

    /**
     * Returns the activity, so anonymous listeners and runnables can pass it where a Context is
     * needed.
     */
    private CcmdActivity getContextActivity() {
        return this;
    }

}

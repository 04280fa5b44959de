/*
 * Groups device actions the UI can trigger: phone calls, map navigation, text sharing, store
 * listings, settings pages, URLs and a feedback email. Each action builds an Intent and starts it
 * from one shared activity. That activity lives in a single instance created through the holder
 * class and must be set with setActivity first. Public actions return false while it is null, and
 * the package-private helpers catch the resulting exception and return false. getBiometricStatus
 * merges a feature toggle, platform checks and DataStore values into one status string.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.quaridor.coremark.R;

import app.core.DataStore;
import app.core.JsonData;
import app.data.util.StringUtils;

public class AppActions {
	/**
	 * Every startActivity call and system-service lookup uses this activity; it stays null until
	 * setActivity is called.
	 */
	private CcmdActivity activity;

	/**
	 * The JVM initialises this holder, and so builds the one AppActions instance, when getInstance
	 * first reads it.
	 */
	private static class SingletonHolder {
		public static final AppActions instance = new AppActions();
	}

	/**
	 * Reads the static CcmdActivity.instance rather than the activity field, so it can give null
	 * even after setActivity. replace removes every ".debug" occurrence, not only a suffix:
	 * a.b.debug becomes a.b.
	 */
	public static String getAppPackageName() {
		Activity current = CcmdActivity.instance;
		if (current == null) {
			return null;
		}
		return current.getPackageName().replace(".debug", "");
	}

	public static AppActions getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The call starts only if CALL_PHONE is already granted; nothing here asks for the permission,
	 * so a missing grant just returns false. The number is appended to "tel:" without encoding.
	 */
	public boolean callPhone(String phoneNumber) {
		if (this.activity == null) {
			return false;
		}
		int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this.activity, android.Manifest.permission.CALL_PHONE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			this.activity.startActivity(intent);
			return true;
		}
		return false;
	}

	public static String getAppLabel(Context pContext) {
		ApplicationInfo lApplicationInfo = pContext.getApplicationInfo();

		// A non-zero labelRes is looked up as a string resource; zero means the label is only held
		// as nonLocalizedLabel.
		return lApplicationInfo.labelRes == 0 ? lApplicationInfo.nonLocalizedLabel.toString() : pContext.getString(lApplicationInfo.labelRes);
	}

	/**
	 * Returns the biometric (fingerprint) authentication status: the feature
	 * toggle is turned off, the device is not ready for it, the login information
	 * is not persisted, or all information is available.
	 */
	public String getBiometricStatus() {
		// The resolved value must equal "true" ignoring case; any other value, including an empty
		// one, reports the feature as off.
		String featureToggle = StringUtils
				.resolve("|~Content.AppFeatureToggle.FeatureToggleContainer.BioMetricAuthenticationFeatureToggleContainer.BioMetricAuthenticationFeatureEnabled.value~|");
		if (!featureToggle.equalsIgnoreCase("true")) {
			return "biometricAuthenticationFeatureTurnedOff";
		}
		// FingerprintManager is only available from API 23 (M), so older devices are never ready.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return "biometricAuthenticationPlatformNotReady";
		} else {
			if (activity == null) {
				return "biometricAuthenticationPlatformNotReady";
			}
			KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
			FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// Without a secure lock screen (PIN, pattern or password), fingerprint use is
				// reported as not ready.
				if (!keyguardManager.isKeyguardSecure()) {
					return "biometricAuthenticationPlatformNotReady";
				}
			}

			if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				return "biometricAuthenticationPlatformNotReady";
			}

			if (!fingerprintManager.hasEnrolledFingerprints()) {
				return "biometricAuthenticationPlatformNotReady";
			}

			// The result is allInfoAvailable only when the SystemData flag is set and login form
			// data exists. Either the flag being off or the form data being absent gives
			// loginInfoNotPersisted.
			JsonData biomatricAuth = DataStore.getInstance().getData("SystemData");
			if (biomatricAuth.getBoolean("biometricAuthenticationEnabled")) {
				JsonData loginData = DataStore.getInstance().getData("Internal_Login_FormData");
				if (loginData == null) {
					return "loginInfoNotPersisted";
				} else {
					return "allInfoAvailable";
				}
			}

			return "loginInfoNotPersisted";

		}
	}

	public boolean openMapNavigation(String navigateTo) {
		if (activity == null)
			return false;

		// navigateTo is appended to the navigation scheme as is, with no encoding.
		String navUrl = "google.navigation:q=" + navigateTo;
		Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(navUrl));
		activity.startActivity(mapCall);
		return true;
	}

	public boolean shareText(String subject, String body) {
		Intent shareIntent;
		// A null or empty body returns false without opening anything; a null subject is still
		// allowed.
		if (activity == null || TextUtils.isEmpty(body)) {
			return false;
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
		return true;
	}

	/**
	 * Must be called before the instance actions can do anything; passing null switches them all
	 * back to returning false.
	 */
	public void setActivity(CcmdActivity activity) {
		this.activity = activity;
	}

	public boolean openAppStore() {
		return openStoreListing(getAppPackageName());
	}

	public boolean openStoreListing(String pPackageName) {
		if (activity == null) {
			return false;
		}

		try {
			this.activity.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pPackageName)));
			return true;
		} catch (android.content.ActivityNotFoundException error) {
			try {
				this.activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + pPackageName)));
				return true;
			} catch (android.content.ActivityNotFoundException error2) {
				return false;
			}
		}
	}

	/**
	 * The Settings component is set explicitly. If that component is missing, or activity is null,
	 * the exception is caught and false is returned.
	 */
	boolean openAppSettings() {

		try {
			ComponentName cn = new ComponentName("com.android.settings",
					"com.android.settings.applications.InstalledAppDetails");

			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

			// NEW_TASK opens settings in its own task, and EXCLUDE_FROM_RECENTS keeps that task
			// out of the recents list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			intent.setComponent(cn);

			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	boolean openNotificationSettings() {
		try {
			// The per-app notification settings action exists only from API 26 (O).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Open the app's notification settings page:
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

				activity.startActivity(intent);
				return true;
			} else {
				// Fall back to the app details settings page:
				return openAppSettings();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * False here also means no activity is set, not only that notifications are disabled.
	 */
	boolean isNotificationsEnabled() {
		if (this.activity == null) {
			return false;
		}
		return NotificationManagerCompat.from(this.activity).areNotificationsEnabled();
	}

	boolean openUrl(String url) {
		try {
			String urlPrefix = "";
			if (!(url.startsWith("http://") || url.startsWith("https://"))) {
				urlPrefix = "http://";
			}

			url = urlPrefix + url;
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(i);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean sendFeedbackEmail(String recipient) {
		if (activity == null) {
			return false;
		}
		// The CC list holds one empty string.
		String[] CC = { "" };
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String appName = activity.getResources().getString(R.string.app_name);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		PackageInfo pInfo = null;
		PackageManager manager = activity.getPackageManager();
		try {
			pInfo = manager.getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String version = pInfo.versionName;
		// "Guest" stays when no UserData is stored; otherwise the stored accountNumber replaces
		// it.
		String accountNumber = "Guest";
		JsonData userData = DataStore.getInstance().getData("UserData");
		if (userData != null) {
			final String ACCOUNT_NUMBER = "accountNumber";
			accountNumber = userData.getString(ACCOUNT_NUMBER);
		}

		// The body joins the app name and version, build fields, the account id, the current time
		// and GPS/network provider states, each on its own line.
		String message = "Suggestions / Comments :" + "\n" + "\n";
		message += "=========================" + "\n";
		message += "The following information will help us better understand and potentially resolve any issue you may have experienced.";
		message += "\n" + "=========================" + "\n";
		message += "\n" + "App Name:" + appName;
		message += "\n" + "Version:" + version;
		message += "\n" + "PhoneModel: " + android.os.Build.MODEL;
		message += "\n" + "AndroidVersion: " + android.os.Build.VERSION.RELEASE;
		message += "\n" + "Board: " + android.os.Build.BOARD;
		message += "\n" + "Brand: " + android.os.Build.BRAND;
		message += "\n" + "Device: " + android.os.Build.DEVICE;
		message += "\n" + "Account Id: " + accountNumber;
		message += "\n" + "Display: " + android.os.Build.DISPLAY;
		message += "\n" + "ID: " + android.os.Build.ID;
		message += "\n" + "Model: " + android.os.Build.MODEL;
		message += "\n" + "Product: " + android.os.Build.PRODUCT;
		message += "\n" + "TimeStamp: " + new java.util.Date().toString();
		message += "\n" + "GPS Location Enabled: " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		message += "\n" + "Network Location Enabled: " + lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		message += "\n" + "=========================";

		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		emailIntent.putExtra(Intent.EXTRA_CC, CC);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Suggestions");
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);

		try {
			// The chooser lets the user pick a mail app. False is returned only when no activity
			// can handle it.
			activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			return true;
		} catch (android.content.ActivityNotFoundException ex) {
			return false;
		}
	}
}

/*
 * Keeps login form data in DataStore under the secure policy, tracks the last logged-in user, and
 * reports whether biometric login can be offered.
 */
package analytics;

import com.quaridor.ccmd.ui.AppActions;

import app.core.DataStore;
import app.core.JsonData;

public class LoginStorage {

	/**
	 * Clears the saved login form and turns biometric sign-in off. The temporary copy that
	 * saveLoginForm writes is a separate key and is not cleared here.
	 */
	public static void resetSavedData()
	{
		DataStore.getInstance().storeWithPolicy("Internal_Login_FormData", null, "secure");

		// Reset biometricAuthenticationEnabled flag
		DataStore.getInstance().setSystemBoolean("biometricAuthenticationEnabled",false);
	}

	public static void saveLoginForm(JsonData formData)
	{
		JsonData loginData = new JsonData();
		loginData.putString("EmailAddressInput", formData.getString("EmailAddressInput"));

		// PasswordInput takes precedence, and a signup password is stored under the same
		// PasswordInput key. With neither present, only the email is saved.
		if(formData.has("PasswordInput")) {
			loginData.putString("PasswordInput", formData.getString("PasswordInput"));
		} else if (formData.has("PasswordInputSignup")) {
			loginData.putString("PasswordInput", formData.getString("PasswordInputSignup"));
		}
		DataStore.getInstance().storeWithPolicy("Internal_Login_FormData_TEMP", loginData, "secure");
		//Store last logged in user
		DataStore.getInstance().setSystemString("lastLoggedInUser",formData.getString("EmailAddressInput"));

	}

	/**
	 * Returns true unless the biometric status says the feature is turned off or the platform is not ready.
	 */
	public static boolean isBiometricAvailable() {
		// Any other status string, including an unknown one, counts as available.
		return  !AppActions.getInstance().getBiometricStatus().equalsIgnoreCase("biometricAuthenticationFeatureTurnedOff") &&
				!AppActions.getInstance().getBiometricStatus().equalsIgnoreCase("biometricAuthenticationPlatformNotReady");
	}
}

/*
 * Drives the Login page the way a member does: a successful login and the data it keeps, the
 * fingerprint offer, a wrong password, a form missing a field, and logout. Each test starts from
 * Account.loggedIn or Account.loggedOut. It types into and clicks tagged components, then checks
 * what is on screen, the DataStore paths read through Account.value, and the request counts from
 * the backend log.
 */
package com.quaridor.ccmd.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;

import app.ui.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.annotation.Config;

/** SUBMITLOGIN from the Login page, its form rules and saved login, and LOGOUT. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {
    @Test
    public void loginShowsHomeRewardsWithTheMembersNameAndSavesTheLogin() throws Exception {
        Account a = Account.loggedIn();

        assertEquals("Alex", a.text("HomeRewards", "MemberFirstNameLabel"));
        assertEquals("100200300", Account.value("UserData.accountNumber"));
        // The login form's inputs are kept under Internal_Login_FormData_TEMP, and the e-mail
        // address is also kept as SystemData.lastLoggedInUser.
        assertEquals("member@example.com", Account.value("Internal_Login_FormData_TEMP.EmailAddressInput"));
        assertEquals("Passw0rd!", Account.value("Internal_Login_FormData_TEMP.PasswordInput"));
        assertEquals("member@example.com", Account.value("SystemData.lastLoggedInUser"));
    }

    @Test
    public void onADeviceReadyForFingerprintsLoginOffersFingerprintLogin() throws Exception {
        Account a = Account.loggedOut();
        // The device is made ready for fingerprints in three ways before the login: a secure
        // keyguard, enrolled fingerprints and the USE_FINGERPRINT permission.
        Shadows.shadowOf((KeyguardManager) a.activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ((ShadowFingerprintManager) Shadow.extract(a.activity.getSystemService(Context.FINGERPRINT_SERVICE))).setHasEnrolledFingerprints(true);
        Shadows.shadowOf(a.activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        a.type("Login", "EmailAddressInput", "member@example.com");
        a.type("Login", "PasswordInput", "Passw0rd!");
        a.click("Login", "LoginButton");

        // The offer comes as an AlertDialog after the login's answer, so the test waits for it
        // rather than checking right after the click.
        Account.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Do you want to Login using fingerprint going forward?",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aWrongPasswordShowsTheBackendsErrorAndStaysLoggedOut() throws Exception {
        Account a = Account.loggedOut();
        a.type("Login", "EmailAddressInput", "member@example.com");
        a.type("Login", "PasswordInput", "wrong-pass1");
        a.click("Login", "LoginButton");

        String message = a.popup();
        // Either wording is accepted. assertTrue's first argument is the failure message, so a
        // mismatch prints the message actually shown.
        assertTrue(message, message.equals("The user id or password is not correct.")
                || message.equals("Check your email address and password."));
        assertFalse(UiUtils.hasCredentials());
        // top gives the tag of the topmost shown ScrollView, so the member is still on Login.
        assertEquals("Login", a.top());
    }

    @Test
    public void anIncompleteFormIsNotSent() throws Exception {
        Account a = Account.loggedOut();
        a.type("Login", "EmailAddressInput", "member@example.com");
        // Only the e-mail address is typed, so the password is empty.
        a.click("Login", "LoginButton");

        assertEquals("Required Field Missing.", a.popup());
        // No POST ending in /login was logged, so the popup came from the app's own form check.
        assertEquals(0, Account.served("POST /login"));
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLoginPage() throws Exception {
        Account a = Account.loggedIn();
        // click waits 600 ms, because buttons act after a short delay.
        a.click("HomeRewards", "LogoutButton");

        Account.await(() -> "Login".equals(a.top()));
        assertFalse(UiUtils.hasCredentials());
        // Cleared data reads as null through data and as an empty string through value.
        assertNull(Account.data("MemberAccessTokenContainer"));
        assertEquals("", Account.value("UserData.accountNumber"));
    }
}

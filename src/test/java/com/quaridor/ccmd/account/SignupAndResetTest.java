/*
 * Covers the account jobs done while logged out: sign-up, the password reset by a code sent by
 * e-mail or text message, and the e-mail and phone availability checks. Each test starts at Login
 * through Account.loggedOut and opens the needed page from there. MemberRoutes.sentCode reads the
 * code the backend issued for an address, so the test can type the real code or one that surely
 * differs.
 */
package com.quaridor.ccmd.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ui.UiUtils;

import backend.MemberRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The logged-out account jobs: SUBMITSIGNUP, the password reset, the e-mail and phone checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignupAndResetTest {
    @Test
    public void signupCreatesTheMemberAndSignsIn() throws Exception {
        Account a = Account.loggedOut();
        a.open("Login", "AccountSignup");
        a.type("AccountSignup", "EmailAddressInput", "sam@example.com");
        a.type("AccountSignup", "PasswordInputSignup", "Secret123");
        a.type("AccountSignup", "FirstNameInput", "Sam");
        a.type("AccountSignup", "LastNameInput", "Lee");
        a.click("AccountSignup", "SignupButton");

        assertEquals("Sam", a.shown("HomeRewards", "MemberFirstNameLabel"));
        // The new member gets account number 100200301, which is not the existing member's
        // 100200300.
        assertEquals("100200301", Account.value("UserData.accountNumber"));
        assertEquals("sam@example.com", Account.value("Internal_Login_FormData_TEMP.EmailAddressInput"));
        // Stored credentials show that sign-up also logs the new member in.
        assertTrue(UiUtils.hasCredentials());
    }

    @Test
    public void signupWithAnAddressInUseIsRefused() throws Exception {
        Account a = Account.loggedOut();
        a.open("Login", "AccountSignup");
        // This is the existing member's address, so sign-up is refused.
        a.type("AccountSignup", "EmailAddressInput", "member@example.com");
        a.type("AccountSignup", "PasswordInputSignup", "Secret123");
        a.type("AccountSignup", "FirstNameInput", "Sam");
        a.type("AccountSignup", "LastNameInput", "Lee");
        a.click("AccountSignup", "SignupButton");

        assertEquals("An account with this e-mail address already exists.", a.popup());
        assertFalse(UiUtils.hasCredentials());
    }

    @Test
    public void anEmailedCodeSetsANewPasswordThatLogsIn() throws Exception {
        Account a = Account.loggedOut();
        a.open("Login", "AccountReset");
        a.type("AccountReset", "EmailAddressInput", "member@example.com");
        a.click("AccountReset", "EmailCodeButton");
        // The label shows the address masked, "m***@example.com", once the code has been sent.
        assertEquals("m***@example.com", a.shown("AccountReset", "CodeSentLabel"));

        a.type("AccountReset", "ValidationCodeInput", MemberRoutes.sentCode("member@example.com"));
        a.type("AccountReset", "NewPasswordInput", "NewPass99");
        a.click("AccountReset", "ChangePasswordButton");
        // The test waits for both conditions: exactly one password PUT, and Login back on top.
        Account.await(() -> Account.served("PUT /members/password") == 1 && "Login".equals(a.top()));

        a.type("Login", "EmailAddressInput", "member@example.com");
        a.type("Login", "PasswordInput", "NewPass99");
        a.click("Login", "LoginButton");
        // Logging in with the new password shows the member's name, so the old one was replaced.
        assertEquals("Alex", a.shown("HomeRewards", "MemberFirstNameLabel"));
    }

    @Test
    public void aTextCodeNeedsAPhoneAndAWrongCodeIsRefused() throws Exception {
        Account a = Account.loggedOut();
        a.open("Login", "AccountReset");
        a.type("AccountReset", "EmailAddressInput", "member@example.com");
        a.click("AccountReset", "EmailCodeButton");
        a.shown("AccountReset", "CodeSentLabel");
        a.click("AccountReset", "SmsCodeButton");
        // The member has no phone number on file, so the text-message request is refused with a
        // popup.
        assertEquals("No phone number is on file for this account.", a.popup());
        // the refused request clears the sent code's data (clearCacheOnError)
        assertEquals("", Account.value("SecurityCodeData.sentTo"));

        // The typed code always differs from the sent one: if the sent code is "000000" the test
        // types "111111", otherwise "000000".
        a.type("AccountReset", "ValidationCodeInput", "000000".equals(MemberRoutes.sentCode("member@example.com")) ? "111111" : "000000");
        a.type("AccountReset", "NewPasswordInput", "NewPass99");
        a.click("AccountReset", "ChangePasswordButton");
        assertEquals("The security code is not valid.", a.popup());
    }

    @Test
    public void emailAndPhoneChecksTellWhatIsFree() throws Exception {
        Account a = Account.loggedOut();
        a.open("Login", "AccountCheck");
        a.type("AccountCheck", "EmailInput", "member@example.com");
        a.click("AccountCheck", "CheckEmailButton");
        // A taken address is reported in the page's error label, and no popup is shown.
        assertEquals("An account with this e-mail address already exists.", a.shown("AccountCheck", "EmailErrorLabel"));
        assertFalse(a.popupShown());

        a.type("AccountCheck", "EmailInput", "free@example.com");
        a.click("AccountCheck", "CheckEmailButton");
        assertEquals("AVAILABLE", a.shown("AccountCheck", "EmailStatusLabel"));
        // A free address shows "AVAILABLE" and clears the earlier error to an empty string.
        assertEquals("", a.text("AccountCheck", "EmailErrorLabel"));

        // "404555" has only 6 digits, so it gets the 10-digit error.
        a.type("AccountCheck", "PhoneInput", "404555");
        a.click("AccountCheck", "CheckPhoneButton");
        assertEquals("Enter a 10-digit phone number.", a.shown("AccountCheck", "PhoneErrorLabel"));
    }
}

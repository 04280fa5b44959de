package com.quaridor.ccmd.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ui.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals("member@example.com", Account.value("Internal_Login_FormData_TEMP.EmailAddressInput"));
        assertEquals("Passw0rd!", Account.value("Internal_Login_FormData_TEMP.PasswordInput"));
        assertEquals("member@example.com", Account.value("SystemData.lastLoggedInUser"));
    }

    @Test
    public void aWrongPasswordShowsTheBackendsErrorAndStaysLoggedOut() throws Exception {
        Account a = Account.loggedOut();
        a.type("Login", "EmailAddressInput", "member@example.com");
        a.type("Login", "PasswordInput", "wrong-pass1");
        a.click("Login", "LoginButton");

        String message = a.popup();
        assertTrue(message, message.equals("The user id or password is not correct.")
                || message.equals("Check your email address and password."));
        assertFalse(UiUtils.hasCredentials());
        assertTrue(a.view("Login") != null && a.view("HomeRewards") == null);
    }

    @Test
    public void anIncompleteFormIsNotSent() throws Exception {
        Account a = Account.loggedOut();
        a.type("Login", "EmailAddressInput", "member@example.com");
        a.click("Login", "LoginButton");

        assertEquals("Required Field Missing.", a.popup());
        assertEquals(0, Account.served("POST /login"));
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLoginPage() throws Exception {
        Account a = Account.loggedIn();
        a.click("HomeRewards", "LogoutButton");

        Account.await(() -> a.view("HomeRewards") == null && a.view("Login") != null);
        assertFalse(UiUtils.hasCredentials());
        assertNull(Account.data("MemberAccessTokenContainer"));
        assertEquals("", Account.value("UserData.accountNumber"));
    }
}

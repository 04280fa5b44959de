/*
 * Tests the signed-in member's account jobs, each from its own page opened from HomeRewards:
 * profile, member ID status, contact preferences with an eligibility check, security answer,
 * settings and attributes with a referral, sweepstake, check-in and location clicks. Every test
 * uses the same sequence: Account.loggedIn, then open, then typing and clicks. It then checks
 * label texts, stored DataStore values, and how many matching requests the backend logged. shown
 * waits until a label is non-empty, so it marks a page's data as loaded, while text reads the
 * label at once.
 */
package com.quaridor.ccmd.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.core.DataStore;
import app.core.JsonData;

import common.StatusStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The logged-in member's account jobs, each from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MemberAccountTest {
    @Test
    public void theProfileLoadsAndAnUpdateIsSaved() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountProfile");
        // shown returns only after the profile's answer has filled the e-mail label.
        assertEquals("member@example.com", a.shown("AccountProfile", "ProfileEmailLabel"));

        a.type("AccountProfile", "FirstNameInput", "Alexis");
        a.click("AccountProfile", "SaveProfileButton");
        // The stored first name changes only after the update's answer, so the test waits for it.
        Account.await(() -> Account.value("UserData.firstName").equals("Alexis"));
        // Exactly one PUT means the save sent a single update.
        assertEquals(1, Account.served("PUT /members/100200300"));
    }

    @Test
    public void theMemberIdToggleDeactivatesTheMemberId() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountProfile");
        assertEquals("ACT", a.shown("AccountProfile", "MemberIdStatusLabel"));

        a.click("AccountProfile", "MemberIdStatusToggle");
        // One click turns the member ID from "ACT" to "INACT", and the label follows once the
        // answer arrives.
        Account.await(() -> a.text("AccountProfile", "MemberIdStatusLabel").equals("INACT"));
    }

    @Test
    public void textOffersWaitForVerifiedEligibility() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountPreferences");
        assertEquals("false", a.shown("AccountPreferences", "TextPrefState"));

        a.click("AccountPreferences", "TextOptInButton");
        // Opting in before eligibility is verified sends no request; the count is read right after
        // the click's 600 ms run.
        assertEquals(0, Account.served("POST /preferences/2"));

        a.type("AccountPreferences", "FirstNameInput", "Alex");
        a.type("AccountPreferences", "LastNameInput", "Rivera");
        // A 1990 birth date makes the member an adult in the check below.
        a.type("AccountPreferences", "DateOfBirthInput", "04/12/1990");
        a.click("AccountPreferences", "VerifyButton");
        Account.await(() -> a.text("AccountPreferences", "TextPrefState").equals("true"));
        // No second opt-in click follows, so the one POST counted here is the earlier opt-in, held
        // until verification passed.
        assertEquals(1, Account.served("POST /preferences/2"));
    }

    @Test
    public void aMinorIsNotEligibleAndAnOptOutIsSentAtOnce() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountPreferences");
        a.type("AccountPreferences", "FirstNameInput", "Alex");
        a.type("AccountPreferences", "LastNameInput", "Rivera");
        // A 2015 birth date makes the member a minor, so Verify ends in the age popup.
        a.type("AccountPreferences", "DateOfBirthInput", "04/12/2015");
        a.click("AccountPreferences", "VerifyButton");
        assertEquals("You must be 18 or older.", a.popup());

        assertEquals("true", a.shown("AccountPreferences", "EmailPrefState"));
        // An opt-out does not wait for eligibility: one click sends it, even right after a failed
        // verification.
        a.click("AccountPreferences", "EmailOptOutButton");
        Account.await(() -> a.text("AccountPreferences", "EmailPrefState").equals("false"));
    }

    @Test
    public void theSecurityAnswerIsChecked() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountSecurity");
        assertEquals("What was the name of your first pet?", a.shown("AccountSecurity", "QuestionLabel"));

        a.type("AccountSecurity", "SecurityAnswerInput", "Max");
        a.click("AccountSecurity", "CheckAnswerButton");
        assertEquals("The answer to the security question is not correct.", a.popup());
        // The same message shows both in the popup and in the page's error label.
        assertEquals("The answer to the security question is not correct.", a.text("AccountSecurity", "AnswerErrorLabel"));

        // The padded, lower-case " rex " is accepted, so the check does not need exact spacing or
        // case.
        a.type("AccountSecurity", "SecurityAnswerInput", " rex ");
        a.click("AccountSecurity", "CheckAnswerButton");
        assertEquals("true", a.shown("AccountSecurity", "AnswerResultLabel"));
    }

    @Test
    public void settingsAndAttributesLoadAndAReferralIsSentOnce() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountMore");
        // Both labels are filled from loads started when the page opens: the minimum version from
        // the settings and "Gold" from the member attributes.
        assertEquals("1.0", a.shown("AccountMore", "MinimumVersionLabel"));
        assertEquals("Gold", a.shown("AccountMore", "AttributeLabel"));

        // a referral link (Branch) left its partner attributes
        DataStore.getInstance().storeWithPolicy("Internal_BranchReferringParamData",
                new JsonData("{\"excPartnerAttributes1_name\":\"partner\",\"excPartnerAttributes1_value\":\"FuelCo\"}"), "persist");
        a.click("AccountMore", "SendReferralButton");
        // The partner value ends up as the member's second attribute (index 1), which shows the
        // referral was sent.
        Account.await(() -> Account.value("MemberAttributesData.memberAttributes[1].value").equals("FuelCo"));
        // The referral data is removed once it has been used.
        assertNull(Account.data("Internal_BranchReferringParamData"));
    }

    @Test
    public void aSweepstakeNeedsTheRulesAcceptedAndTakesOneEntry() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountMore");
        a.type("AccountMore", "FirstNameInput", "Alex");
        a.type("AccountMore", "LastNameInput", "Rivera");
        a.type("AccountMore", "CategoryInput", "summer");
        a.click("AccountMore", "SweepstakeButton");
        // Without the rules accepted, the entry is refused by a popup.
        assertEquals("Accept the sweepstake rules to enter.", a.popup());

        a.click("AccountMore", "TermsOptInImage");
        a.click("AccountMore", "SweepstakeButton");
        // The entry label joins the account number and the category, so 100200300 and "summer"
        // give "100200300-summer".
        assertEquals("100200300-summer", a.shown("AccountMore", "SweepstakeLabel"));
        a.click("AccountMore", "SweepstakeButton");
        // A third click with the same name and category is refused as a repeat entry.
        assertEquals("You have already entered this sweepstake.", a.popup());
    }

    @Test
    public void aCheckInCountsOnceAndItsRepeatIsSuppressed() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountMore");
        a.click("AccountMore", "CheckInButton");
        // shown waits until the first check-in's count reaches the label.
        assertEquals("1", a.shown("AccountMore", "CheckInLabel"));

        a.click("AccountMore", "CheckInButton");
        // the refused repeat (code 1401) still ends its runner, without a popup
        Account.await(() -> "success".equals(StatusStore.instance.get().getStatus("SubmitCheckIn")));
        // Two POSTs prove the repeat did reach the backend, which refused it.
        assertEquals(2, Account.served("POST /members/100200300/checkins"));
        assertEquals(false, a.popupShown());
        // The count stays at "1" after the refused repeat.
        assertEquals("1", a.text("AccountMore", "CheckInLabel"));
    }

    @Test
    public void locationClicksAreCounted() throws Exception {
        Account a = Account.loggedIn();
        a.open("HomeRewards", "AccountMore");
        a.click("AccountMore", "LocationClickButton");
        assertEquals("1", a.shown("AccountMore", "LocationClickLabel"));
        a.click("AccountMore", "LocationClickButton");
        // The second click raises the count from 1 to 2, so every location click is counted.
        Account.await(() -> a.text("AccountMore", "LocationClickLabel").equals("2"));
    }
}

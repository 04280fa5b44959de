/*
 * Tests the app's Branch integration against the branch routes of the local backend. A view intent
 * carrying a link_click_id must open the linked page with the referring parameters. Sign-in and
 * logout must each send the member's identity. The first test checks both the labels on screen and
 * the referring data kept in DataStore. The second reads the backend's recorded identities over
 * HTTP with Links.get.
 */
package com.quaridor.ccmd.links;

import static com.quaridor.ccmd.links.Links.text;
import static com.quaridor.ccmd.links.Links.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.DataStore;
import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Branch referring parameters through app.core.DeepLinkHandler, against the stand-in's link service. */
@RunWith(RobolectricTestRunner.class)
public class BranchLinkTest {
    @Test
    public void aBranchLinkOpensItsDeepLinkWithTheReferringParameters() throws Exception {
        Activity a = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("coremark://open?link_click_id=RF100")));
        View root = a.getWindow().getDecorView();
        waitFor(root, "the link's $deeplink page with its parameters",
                () -> text(root, "LinksReferralCampaignLabel").equals("spring-referral")
                        && text(root, "LinksReferralPromoLabel").equals("FRIEND"));
        // The referring account is read from the parameters stored under
        // Internal_BranchReferringParamData, not from the screen.
        assertEquals("100200300",
                DataStore.getInstance().getData("Internal_BranchReferringParamData").getString("$exc_referrerAccount"));
    }

    @Test
    public void theMembersIdentityIsSetAtSignInAndClearedAtLogout() throws Exception {
        Activity a = AppStart.login();
        View root = a.getWindow().getDecorView();
        // Identities are matched inside the JSON text of the backend's branch/identities answer;
        // after sign-in the list holds only the member id.
        waitFor(root, "identity set", () -> Links.get("branch/identities").toString().contains("[\"100200300\"]"));
        AppStart.shownText(root, "LogoutButton").performClick();
        // After logout the recorded list must read the member id followed by an empty entry, so a
        // second identity call is expected.
        waitFor(root, "identity cleared",
                () -> Links.get("branch/identities").toString().contains("[\"100200300\",\"\"]"));
    }
}

package com.quaridor.ccmd.rewards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The member's points: balances, catalog and redemptions, history, reward codes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RewardsPointsTest {
    @Test
    public void balancePageShowsTheDerivedBalance() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsBalance");
        for (int i = 0; i < 40; i++) { RewardsApp.settle(); Thread.sleep(50); }
        System.out.println("REQS " + com.quaridor.ccmd.AppStart.backend().requests);
        System.out.println("TEXTS " + com.quaridor.ccmd.StartTest.texts(app.activity.getWindow().getDecorView()));
        System.out.println("DATA " + app_core_data("MemberBalanceData"));
        System.out.println("REDEEMABLE " + app.shown("RewardsBalanceRedeemableLabel"));
        System.out.println("TOP " + app.text("RewardsBalanceTopLabel"));
        System.out.println("WORTH " + app.text("RewardsBalanceWorthLabel"));
        System.out.println("OFFER " + app.text("RewardsBalanceOfferLabel"));
        System.out.println("EXP " + app.shown("RewardsBalanceExpiringDateLabel") + " " + app.text("RewardsBalanceExpiringLabel"));
        System.out.println("DATA " + app_core_data("MemberBalanceData"));
    }

    static String app_core_data(String key) {
        return String.valueOf(app.core.DataStore.getInstance().getData(key));
    }
}

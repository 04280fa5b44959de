package com.quaridor.ccmd.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {
    @Test
    public void loginFromTheLoginPageShowsHomeRewardsWithTheMembersName() throws Exception {
        Activity a = AppStart.login();
        assertEquals("Alex", AppStart.shownText(a.getWindow().getDecorView(), "MemberFirstNameLabel").getText().toString());
    }
}

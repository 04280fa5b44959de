/*
 * Checks that an action whose command no table names is still turned into a request. An
 * ActionRunner is built on the ActLocal page and runs the unknown command. The test then reads
 * back the request data the runner built and the runner's status. ActUi.reset runs after each
 * test.
 */
package com.quaridor.ccmd.actions;

import static org.junit.Assert.assertEquals;

import com.quaridor.ccmd.ui.ActionRunner;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;

import app.core.ContentManager;
import app.core.JsonData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A command no table names goes to the ZipLine route (RequestBuilder's job) and StatusResolver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActUnroutedTest {

    @After
    public void signOut() {
        ActUi.reset();
    }

    @Test
    public void anUnknownCommandComesBackAsItsRequestDataAndKeepsRunning() throws Exception {
        CcmdActivity a = ActUi.open(null);
        UiComponent page = ContentManager.getInstance().getComponent("ActLocal", null, a);
        // The extra note field is what the test expects to find copied under actionsData in the
        // built request.
        ActionRunner runner = new ActionRunner(page, new JsonData("{\"cmd\":\"NoSuchCommand\",\"note\":\"kept\"}"), a, null);
        runner.execute(null);
        JsonData request = runner.getRequestData();
        assertEquals("ZipLineApiActions.json", request.getString("apiActionsFileName"));
        assertEquals("kept", request.getValueAt("actionsData.note"));
        // The status is still running after execute returns, so the runner hands the request off
        // without finishing inside execute.
        assertEquals("running", runner.getStatus());
    }
}

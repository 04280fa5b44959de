package com.quaridor.ccmd.actions;

import android.view.View;

import com.quaridor.ccmd.StartTest;
import com.quaridor.ccmd.ui.CcmdActivity;

import app.core.DataStore;
import common.StatusStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActProbeTest {
    static void p(String s) { System.out.println("PROBE " + s); }

    @Test
    public void data() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        p("top " + ActUi.topPage(a) + " " + StartTest.texts(ActUi.view(a, "ActData")));
        for (String b : new String[]{"ActDataSortButton", "ActDataFilterButton", "ActDataGroupButton", "ActDataGroupMapButton", "ActDataMapButton", "ActDataFindButton", "ActDataSelectButton", "ActDataSetValueButton", "ActDataManipulateButton", "ActDataRemoveButton", "ActDataSessionButton", "ActDataInstallButton", "ActDataPersistButton"}) {
            try { ActUi.tap(a, b); } catch (Throwable t) { p(b + " threw " + t); t.printStackTrace(System.out); }
            p(b + " -> ActShop=" + DataStore.getInstance().getData("ActShop"));
        }
        for (String k : new String[]{"ActIndex", "ActFound", "Internal_SessionData", "Internal_InstallData", "ActPrefs"}) p(k + "=" + DataStore.getInstance().getData(k));
        p("texts " + StartTest.texts(ActUi.view(a, "ActData")));
    }

    @Test
    public void flow() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        p("top " + ActUi.topPage(a) + " " + StartTest.texts(ActUi.view(a, "ActFlow")));
        for (String b : new String[]{"ActFlowSyncButton", "ActFlowSwitchButton", "ActFlowTimerButton", "ActFlowLoopButton", "ActFlowVerifiedButton"}) {
            try { ActUi.tap(a, b); } catch (Throwable t) { p(b + " threw " + t); t.printStackTrace(System.out); }
            p(b + " -> ActFlowData=" + DataStore.getInstance().getData("ActFlowData") + " label " + ActUi.text(a, "ActFlowStepLabel"));
        }
        ActUi.idle(1200);
        p("after timer " + DataStore.getInstance().getData("ActFlowData"));
        p("supp " + DataStore.getInstance().getData("AppApiErrorSuppressionData"));
    }

    @Test
    public void state() throws Exception {
        CcmdActivity a = ActUi.open("ActGoState");
        p("top " + ActUi.topPage(a) + " " + StartTest.texts(ActUi.view(a, "ActState")));
        for (String b : new String[]{"ActStateSetButton", "ActStateHideByRuleButton", "ActStateShowButton", "ActStateHideButton", "ActStateCollapseButton", "ActStateShowButton", "ActStateDisableButton", "ActStateEnableButton", "ActStateSelectButton", "ActStateDeselectButton", "ActStateToggleButton", "ActStateFocusButton", "ActStateMaskButton", "ActStateZoomButton", "ActStateCountButton", "ActStateProgress"}) {
            try { ActUi.tap(a, b); } catch (Throwable t) { p(b + " threw " + t); t.printStackTrace(System.out); }
            View l = ActUi.view(a, "ActStateLabel"); View pin = ActUi.view(a, "ActStatePin");
            p(b + " -> label " + ActUi.text(a, "ActStateLabel") + " vis " + l.getVisibility() + " sel " + l.isSelected() + " pin en " + pin.isEnabled() + " focus " + pin.isFocused() + " tm " + ((android.widget.EditText) pin).getTransformationMethod() + " counter " + ActUi.text(a, "ActStateCounter") + " st " + StatusStore.instance.get().getStatus(b.replace("ActState", "").replace("Button", "")));
        }
        ActUi.idle(500);
        p("counter " + ActUi.text(a, "ActStateCounter"));
    }

    @Test
    public void nav() throws Exception {
        CcmdActivity a = ActUi.open("ActGoNav");
        p("top " + ActUi.topPage(a) + " " + StartTest.texts(ActUi.view(a, "ActNav")));
        for (String b : new String[]{"ActNavPopupButton", "ActNavPopupFocusButton", "ActNavPopupCloseButton", "ActNavAlertButton", "ActNavTabButton", "ActNavReloadButton", "ActNavSettingsButton", "ActGoNav", "ActNavBackButton", "ActGoNav", "ActNavClearButton", "ActNavBackButton"}) {
            try { ActUi.tap(a, b); } catch (Throwable t) { p(b + " threw " + t); t.printStackTrace(System.out); }
            p(b + " -> top " + ActUi.topPage(a) + " popupvis " + a.customPopupRoot.getVisibility() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " finishing " + a.isFinishing() + " started " + org.robolectric.Shadows.shadowOf(a.getApplication()).getNextStartedActivity());
        }
        p("reqs " + com.quaridor.ccmd.AppStart.backend().requests);
    }
}

/*
 * Drives the data commands on the ActGoData page by tapping its buttons. Results are read two
 * ways: value() resolves an expression through the app's template resolver, and DataStore's
 * JsonData is read directly when a count or a missing key matters. Each test signs in afresh
 * through ActUi.open. The @After hook clears the DataStore cache so stored containers don't carry
 * into the next test.
 */
package com.quaridor.ccmd.actions;

import static com.quaridor.ccmd.actions.ActUi.tap;
import static com.quaridor.ccmd.actions.ActUi.text;
import static com.quaridor.ccmd.actions.ActUi.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quaridor.ccmd.ui.CcmdActivity;

import app.core.DataStore;
import app.core.JsonData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SETDATA's storage policies and expiry, and the list commands over data set from the content. The list
 * commands write into the stored container in place (no change broadcast), so they are checked in the data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActDataTest {

    /**
     * Runs after every test; without it, values set here and the signed-in state would leak into
     * the next test in this process.
     */
    @After
    public void signOut() {
        ActUi.reset();
    }

    @Test
    public void sortFilterAndGroupTheList() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        tap(a, "ActDataSortButton");
        // Checking both ends of the sorted list means a reversed or unchanged order fails at least
        // one of the two assertions.
        assertEquals("Bun", value("ActShop.sorted[0].name"));
        assertEquals("Coffee", value("ActShop.sorted[2].name"));
        tap(a, "ActDataFilterButton");
        // Read from the container because the count is what matters: two items pass the filter.
        assertEquals(2, DataStore.getInstance().getData("ActShop").getList("drinks").size());
        tap(a, "ActDataGroupButton");
        assertEquals("drink", value("ActShop.groups[0].value"));
        assertEquals("Coffee", value("ActShop.groups[0].items[1].name"));
        // The map form keys each group by its value under byKind, so a group is reached by name
        // rather than by index.
        tap(a, "ActDataGroupMapButton");
        assertEquals("Bun", value("ActShop.byKind.food[0].name"));
        assertEquals(2, DataStore.getInstance().getData("ActShop").getObject("byKind").getList("drink").size());
    }

    @Test
    public void mapDataAndFilterFirstMatchStoreUnderTheContainersFirstSegment() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        tap(a, "ActDataMapButton");
        assertEquals("4", value("ActIndex.byName.Coffee.price"));
        tap(a, "ActDataFindButton");
        assertEquals("food", value("ActFound.item.kind"));
    }

    @Test
    public void expressionsComputeNestAndFormat() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        tap(a, "ActDataFormulaButton");
        // 3 x 2 = 6, plus 2 = 8, so multiplication binds before addition.
        assertEquals("3 x 2 + 2", "8", value("ActCalc.total"));
        assertEquals("Tea for $8.00", value("ActCalc.line"));
        assertEquals("true", value("ActCalc.deal"));
        assertEquals("$8.00", text(a, "ActDataPriceLabel"));
        // (1 + 2) / 2 = 1.5: the parentheses win, and division keeps the fraction.
        assertEquals("1.5", value("( 1 + 2 ) / 2"));
        // Operators of equal precedence group from the left: (10 - 2) + 3 = 11, not 10 - 5 = 5;
        // likewise (8 / 4) * 2 = 4, not 1.
        assertEquals("left to right", "11", value("10 - 2 + 3"));
        assertEquals("left to right", "4", value("8 / 4 * 2"));
    }

    @Test
    public void selectBindingIndexSelectsTheItemShown() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        tap(a, "ActDataSelectButton");
        assertEquals("Bun", text(a, "ActDataSelected"));
    }

    @Test
    public void setValueAtManipulateDataAndRemoveData() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        tap(a, "ActDataSetValueButton");
        assertEquals("Matcha", value("ActShop.catalog.items[0].name"));
        // The bracketed path indexes into the list, so no literal key named items[0] appears in
        // catalog.
        assertFalse(DataStore.getInstance().getData("ActShop").getObject("catalog").has("items[0]"));
        tap(a, "ActDataManipulateButton");
        assertEquals("Bun", value("ActShop.byName[0].name"));
        // Filtering first creates drinks, so the removal has something to delete and the has check
        // proves it went.
        tap(a, "ActDataFilterButton");
        tap(a, "ActDataRemoveButton");
        assertFalse(DataStore.getInstance().getData("ActShop").has("drinks"));
    }

    @Test
    public void setDataKeepsEachValueByItsPolicy() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        tap(a, "ActDataSessionButton");
        tap(a, "ActDataInstallButton");
        tap(a, "ActDataPersistButton");
        assertEquals("session note", value("SessionData.actNote"));
        assertEquals("device note", value("InstallData.actNote"));
        assertEquals("blue", value("ActPrefs.colour"));
        // Persisted values go into default shared preferences under the container's own name;
        // install values go under Internal_InstallData in the same preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("ActPrefs", "").contains("blue"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("Internal_InstallData", "").contains("device note"));
    }

    @Test
    public void installDataPastItsExpiryReadsAsEmpty() throws Exception {
        CcmdActivity a = ActUi.open("ActGoData");
        // A 1 ms expiry lets the test outlast it with only a short real sleep.
        ActUi.run(a, "ActData", "{\"cmd\":\"SetData\",\"key\":\"InstallData.actNote\",\"value\":\"brief\",\"expiry\":\"1ms\"}");
        Thread.sleep(5);
        assertEquals("", value("InstallData.actNote"));
        JsonData install = DataStore.getInstance().getData("Internal_InstallData");
        // An expired value reads as empty, and actNote is gone from the internal install container
        // as well.
        assertFalse(install.has("actNote"));
    }
}

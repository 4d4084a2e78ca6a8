/*
 * Tests the change application form end to end. Each test loads the example's records, opens a new
 * fa_change_apply bill, and drives it through field edits, clicks, lookups and operations. It then
 * checks model values, column visibility states and the host's output lines. pickCards, which the
 * change-bill tests also use, performs a card pick: it clicks the add-row button, then closes the
 * opened list under a callback id with the chosen primary keys. setParam writes one value into
 * every stored fa_sysparam record; tests use it to switch off copying before-values into
 * after-values before they save.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Client;
import kd.bos.host.Convert;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;

/** The change application, opened and used through the stand-in host on the example's data. */
class FaChangeApplyEditPluginTest {
    private BillView view;
    private BillModel model;

    @BeforeEach
    void open() throws IOException {
        // Runs before every test, so each test starts from the example file and a new bill opened
        // with a null primary key.
        Client.load(JSON.parseObject(Files.readString(Path.of("example/change-apply.json"))));
        view = Forms.open("fa_change_apply", null, null);
        model = view.getModel();
    }

    /**
     * Visibility is kept as a state keyed "field visible", and tests compare it with "shown" or
     * "hidden".
     */
    private String shown(String field) {
        return view.states().get(field + " visible");
    }

    /**
     * The order is required: the add-row click opens the card list under the form's callback id,
     * and only closing that same id with the rows hands the cards to the plug-in. The application
     * uses "realcard", the change bill "callbackrealcardform".
     */
    static void pickCards(BillView view, String callBackId, Object... pks) {
        view.click("main_add_row");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        view.close(callBackId, rows);
    }

    /**
     * Every parameter record gets the same string "true" or "false", whatever org or key it
     * belongs to.
     */
    private void setParam(boolean changeEmpty) {
        for (DynamicObject p : Store.stored("fa_sysparam")) {
            p.set("paramvalue", String.valueOf(changeEmpty));
            Store.save(p);
        }
    }

    @Test
    void newApplicationDefaultsApplicantAndDepartment() {
        // The applicant and department are filled on opening alone, before any org or change type
        // is set.
        assertEquals(7L, ((DynamicObject) model.getValue("appliantid")).getPkValue());
        assertEquals(11L, ((DynamicObject) model.getValue("applydept")).getPkValue());
    }

    @Test
    void changeTypeSetsRealCardItemsAndShowsTheirColumns() {
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        // isbak is forbidden, originalval is a financial item, storeplace is not in the type
        assertEquals(List.of(2001L, 2002L, 2003L), Convert.keys(model.getValue("changeitem")));
        // Columns follow the chosen items: the department and amount before/after columns appear,
        // while aft_name's column stays hidden.
        assertEquals("shown", shown("bef_headusedept"));
        assertEquals("shown", shown("aft_assetamount"));
        assertEquals("hidden", shown("aft_name"));
        pickCards(view, "realcard", 100L);
        // Clearing the change type resets everything that depends on it: the picked card rows, the
        // item list and the column visibility.
        model.setValue("changetype", null);
        assertEquals(0, model.getEntryRowCount("main_changebillentry"));
        assertTrue(Convert.keys(model.getValue("changeitem")).isEmpty());
        assertEquals("hidden", shown("bef_headusedept"));
    }

    @Test
    void savedApplicationWithoutItemsDerivesThemAndBlanksUnchangedAmounts() {
        // With the parameter off, an after-value equal to the card's value counts as unchanged and
        // is stored empty on save.
        setParam(false);
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "realcard", 100L, 101L);
        // Row 0 gets 1, the amount the parameter-on test shows for A100, so it is unchanged and
        // reloads as null. Row 1's 5 is a real change and is kept.
        model.setValue("aft_assetamount", 1, 0);
        model.setValue("aft_assetamount", 5, 1);
        // Items are cleared before saving, so the save itself must derive them again from the
        // change type.
        model.setValue("changeitem", null);
        view.invokeOperation("save");
        // Reopening by the saved key checks what was stored, not the in-memory model, and
        // getDataChanged false shows that loading makes no edits of its own.
        BillView again = Forms.open("fa_change_apply", model.getDataEntity().getPkValue(), null);
        assertEquals(List.of(2001L, 2002L, 2003L), Convert.keys(again.getModel().getValue("changeitem")));
        assertNull(again.getModel().getValue("aft_assetamount", 0));
        assertEquals(0, Convert.toDecimal(5).compareTo((BigDecimal) again.getModel().getValue("aft_assetamount", 1)));
        assertFalse(again.getModel().getDataChanged());
    }

    @Test
    void addRowNeedsAChangeTypeThenListsTheOrgsFreeNonLeaseCards() {
        // Without a change type the click only posts an error notification and opens no list.
        view.click("main_add_row");
        assertTrue(view.takeOutput().contains("error notification: 请先选择变更类型。"));
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "realcard", 100L);
        view.takeOutput();
        // A100 is already on the bill, so the second list offers only A101.
        view.click("main_add_row");
        List<String> out = view.takeOutput();
        assertTrue(out.get(0).startsWith("form shown: fa_realcard_listf7 (Modal) callback realcard"), out.get(0));
        assertTrue(out.contains("  rows: [A101]"), out.toString());
    }

    @Test
    void pickedCardsFillBeforeAndWithTheParameterAfterValues() {
        model.setValue("org", 1L);
        // The bare bill is saved and reopened, so the card pick below runs on a bill that already
        // has a primary key.
        view.invokeOperation("save");
        view = Forms.open("fa_change_apply", model.getDataEntity().getPkValue(), null);
        model = view.getModel();
        model.setValue("changetype", 3001L);
        pickCards(view, "realcard", 100L);
        assertEquals("A100", Convert.show(model.getValue("realcard", 0)));
        assertEquals("D11", Convert.show(model.getValue("bef_headusedept", 0)));
        // With the parameter at its default, the after-department and after-amount start as copies
        // of the card's own values.
        assertEquals("D11", Convert.show(model.getValue("aft_headusedept", 0)));
        assertEquals("1", Convert.show(model.getValue("aft_assetamount", 0)));
    }

    @Test
    void afterUserBringsMainDepartmentAndOrgClearEmptiesEntry() {
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "realcard", 100L, 101L);
        // Row 1 is made current before its after-user is changed.
        model.setEntryCurrentRowIndex("main_changebillentry", 1);
        model.setValue("aft_headuseperson", 8L, 1);
        // User 8's main department D12 is brought into the row's after-department, and the edited
        // cell gets fore colour #fb2323.
        assertEquals("D12", Convert.show(model.getValue("aft_headusedept", 1)));
        assertTrue(view.takeOutput().contains("cell style main_changebillentry[1].aft_headuseperson: fore #fb2323"));
        // a user whose main department lies outside the card's asset unit keeps the row's department
        Store.insert("bos_user", JSON.parseObject("{\"id\": 9, \"number\": \"U9\", \"entryentity\": [{\"dept\": 21}]}"));
        model.setValue("aft_headuseperson", 9L, 1);
        assertEquals("D12", Convert.show(model.getValue("aft_headusedept", 1)));
        // Clearing the org empties the entry, because its rows are that org's cards.
        model.setValue("org", null);
        assertEquals(0, model.getEntryRowCount("main_changebillentry"));
    }

    @Test
    void lookupsAreFiltered() {
        // Before any org is set, the org lookup lists no rows.
        view.lookup("org", -1);
        assertTrue(view.takeOutput().contains("  rows: []"));
        // Both assetorg and org are set, so the org lookup carries two id conditions, shown joined
        // by a semicolon.
        model.setValue("assetorg", 1L);
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "realcard", 100L);
        view.takeOutput();
        view.lookup("org", -1);
        // The department lookup allows the org and departments 11 and 12. The user lookup is
        // unfiltered. applydept allows department 11 and org 1. Change types are limited to those
        // whose entry holds at least one of items 2001–2004.
        view.lookup("aft_headusedept", 0);
        view.lookup("aft_headuseperson", 0);
        view.lookup("applydept", -1);
        view.lookup("changetype", -1);
        List<String> out = view.takeOutput();
        assertEquals(List.of("lookup org (single select)", "  list of bos_org where id in [1]; id in [1]", "  rows: [O1]",
                "lookup aft_headusedept[0] (single select)", "  list of bos_org where id in [1, 11, 12]", "  rows: [O1, D11, D12]",
                "lookup aft_headuseperson[0] (single select)", "  list of bos_user where (all)", "  rows: [U7, U8]",
                "lookup applydept (single select)", "  list of bos_org where id in [11, 1]", "  rows: [O1, D11]",
                "lookup changetype (single select)", "  list of fa_change_type where changetypeentry.changeitem in [2001, 2002, 2003, 2004]",
                "  rows: [CT1]"), out);
    }

    @Test
    void costCentreLookupIsByOrg() {
        // With org 1 set, the row-0 cost-centre lookup lists only CC1.
        model.setValue("org", 1L);
        view.lookup("aft_costcentrer", 0);
        assertTrue(view.takeOutput().contains("  rows: [CC1]"));
    }

    @Test
    void operationsRestyleSavedBillsAndSaveStoresIt() {
        // With the parameter off, the after-values start out unchanged. Saving then resets the
        // fore colour (null) of each checked cell.
        setParam(false);
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "realcard", 100L);
        view.takeOutput();
        view.invokeOperation("save");
        List<String> out = view.takeOutput();
        assertTrue(out.get(0).startsWith("operation save: done"));
        assertTrue(out.contains("cell style main_changebillentry[0].aft_headusedept: fore null"), out.toString());
        // the amount left at 0 by the parameter is unchanged
        assertTrue(out.contains("cell style main_changebillentry[0].aft_assetamount: fore null"), out.toString());
        // Reopening confirms that both the card row and the change type were stored.
        BillView again = Forms.open("fa_change_apply", model.getDataEntity().getPkValue(), null);
        assertEquals("A100", Convert.show(again.getModel().getValue("realcard", 0)));
        assertEquals("CT1", Convert.show(again.getModel().getValue("changetype")));
    }
}

/*
 * Tests the change bill fa_change_dept through its change-type plug-in. Each test loads the
 * example change-bill data plus the records in MORE, opens a new bill, edits it, and then checks
 * values, column and date states, lookup filters, notifications and the detail entries built on
 * save. A bill has a main-book entry (m_ fields) and an other-book entry (o_ fields), each with
 * one row per card on that book. Saving turns changed cells into fieldentry rows (card/use, field,
 * before->after) and groups cards with their books in realentry/finentry. Reopening a saved bill
 * rebuilds the entries from those rows. changeBoth builds the example's fully changed bill, and
 * fieldRows renders fieldentry as strings for comparison.
 */
package kd.fi.fa.formplugin;

import static kd.fi.fa.formplugin.FaChangeApplyEditPluginTest.pickCards;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.host.Client;
import kd.bos.host.Convert;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;

/** The change bill's change-type plug-in, driven through the stand-in host on the example's data and the records below. */
class FaChangeBillChangeTypeEditPluginTest {
    /** Org 2 with a main book only; linked, real-only, usufruct and workload change types; a lease card. */
    private static final String MORE = """
            {"bos_org": [{"id": 2, "number": "O2"}],
             "fa_assetbook": [{"id": 43, "number": "B3", "org": 2, "depreuse": 31, "ismainbook": true, "status": "C", "curperiod": 81}],
             "bos_profitcenter": [{"id": 58, "number": "PC1"}],
             "bos_costcenter": [{"id": 56, "number": "CC1", "accountorg": 1, "profitcenter": 58}, {"id": 57, "number": "CC2", "accountorg": 2}],
             "fa_sysparam": [{"org": 1, "paramkey": "fa_open_profitcenter", "paramvalue": "true"}],
             "fa_assetcategory": [{"id": 52, "number": "0101", "longnumber": "01.0101"}],
             "fa_depremethod": [{"id": 96, "number": "M5", "type": "5"}],
             "fa_assetpolicy": [{"id": 98, "depresystem": 91, "entryentity": [{"assetcat": 52, "residualvaluerate": 3, "depremethod": 96, "depreeffect": "CUR"}]}],
             "fa_change_item": [{"id": 2020, "number": "realaccountdate", "name": "启用日期", "topic": "fa_card_real"},
               {"id": 2021, "number": "capitdate", "name": "入账日期", "topic": "fa_card_fin"},
               {"id": 2022, "number": "assetcat", "name": "资产类别", "topic": "fa_card_real"},
               {"id": 2023, "number": "assetcat", "name": "资产类别(财务)", "topic": "fa_card_fin", "changeapplykey": "finassetcat"},
               {"id": 2024, "number": "depremethod", "name": "折旧方法", "topic": "fa_card_fin"},
               {"id": 2025, "number": "costcentrer", "name": "成本中心", "topic": "fa_card_real"},
               {"id": 2026, "number": "fincostcenter", "name": "成本中心(财务)", "topic": "fa_card_fin"},
               {"id": 2027, "number": "profitcenter", "name": "利润中心", "topic": "fa_card_fin"},
               {"id": 2028, "number": "accumdepre", "name": "累计折旧", "topic": "fa_card_fin"},
               {"id": 2029, "number": "isdepre", "name": "是否折旧", "topic": "fa_card_fin"}],
             "fa_change_type": [
               {"id": 3002, "number": "CT2", "changetypeentry": [{"changeitem": 2022}, {"changeitem": 2023}, {"changeitem": 2024}, {"changeitem": 2011},
                 {"changeitem": 2012}, {"changeitem": 2025}, {"changeitem": 2026}, {"changeitem": 2027}, {"changeitem": 2020}, {"changeitem": 2021}]},
               {"id": 3003, "number": "CT3", "changetypeentry": [{"changeitem": 2001}]}],
             "fa_change_map": [{"leasechgitem": 2001, "cardchgitem": 2001}],
             "fa_card_real": [{"id": 102, "number": "A102", "org": 1, "assetunit": 1, "billstatus": "C", "masterid": 102, "sourceflag": "LEASECONTRACT"}]}
            """;

    private BillView view;
    private BillModel model;

    @BeforeEach
    void open() throws IOException {
        Client.load(JSON.parseObject(Files.readString(Path.of("example/change-bill.json"))));
        JSONObject more = JSON.parseObject(MORE);
        // MORE maps entity names to record arrays, and each record is inserted after the example
        // is loaded, so these records add to the example data.
        more.forEach((entity, records) -> ((JSONArray) records).forEach(r -> Store.insert(entity, (JSONObject) r)));
        // Opened without a source page, so the main-page defaults are not applied, as the first
        // test shows.
        view = Forms.open("fa_change_dept", null, null);
        model = view.getModel();
    }

    /**
     * States are keyed as "field what", for example "changedate min date" or "m_isadjustdepre[-1]
     * enable", and are null when never set.
     */
    private String state(String key) {
        return view.states().get(key);
    }

    /**
     * Values are rendered through Convert.show so that several cells can be compared in one joined
     * string.
     */
    private String show(String field, int row) {
        return Convert.show(model.getValue(field, row));
    }

    /** The example's bill: org, type CT1, both cards, every row changed. */
    private void changeBoth() {
        // Each row gets one change: main row 0 its residual rate, main row 1 its department, and
        // other row 0 its residual rate. Save refuses a row that changes nothing.
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "callbackrealcardform", 100L, 101L);
        model.setValue("m_aft_netresidualvalrate", 0.1, 0);
        model.setValue("m_aft_headusedept", 12L, 1);
        model.setValue("o_aft_netresidualvalrate", 0.08, 0);
    }

    private List<String> fieldRows() {
        // Each detail row reads "card/use field before->after", for example "A100/DU1
        // fa_card_fin.netresidualvalrate 0.05->0.1".
        return model.getEntryEntity("fieldentry").stream().map(r -> Convert.show(r.get("realcard1")) + "/"
                + Convert.show(r.get("depreuse1")) + " " + r.getString("field") + " " + r.getString("beforevalue") + "->"
                + r.getString("aftervalue")).collect(Collectors.toList());
    }

    @Test
    void newBillFromTheMainPageGetsItsDefaultsAndHidesTheChangeColumns() {
        // A plain opening leaves the org empty; only opening from fa_mainpage_grid fills the
        // defaults checked below.
        assertEquals(null, model.getValue("org"));
        view = Forms.open("fa_change_dept", null, null, "fa_mainpage_grid", null);
        model = view.getModel();
        assertEquals("O1", Convert.show(model.getValue("org")));
        assertEquals("A", model.getValue("billstatus"));
        assertEquals("2", model.getValue("sourcetype"));
        assertEquals("U7", Convert.show(model.getValue("appliantid")));
        assertEquals("hidden", state("m_bef_originalval visible"));
        assertEquals("hidden", state("o_aft_preresidualval visible"));
        // the org's other book is usable and the change date lies in the main book's current period
        assertEquals("shown", state("other_advconap_info visible"));
        // The change date may not precede the first day of the main book's current period, and it
        // defaults to that period's last day.
        assertEquals("min date 2024-06-01", state("changedate min date"));
        assertEquals("2024-06-30", Convert.show(model.getValue("changedate")));
    }

    @Test
    void orgAndChangeTypeLayTheBillOut() {
        // Org 2 has only a main book, so the other-book section is hidden. Org 1 has a second
        // usable book, so the section is shown.
        model.setValue("org", 2L);
        assertEquals("hidden", state("other_advconap_info visible"));
        model.setValue("org", 1L);
        assertEquals("shown", state("other_advconap_info visible"));
        model.setValue("changetype", 3001L);
        // Choosing CT1 fills its four items, relabels and shows the matching columns, and leaves
        // business dates unrestricted.
        assertEquals(List.of(2001L, 2010L, 2011L, 2012L), Convert.keys(model.getValue("changeitem")));
        assertEquals("header 变更后原值", state("m_aft_originalval header"));
        assertEquals("shown", state("o_bef_preresidualval visible"));
        assertEquals("shown", state("m_bef_headusedept visible"));
        assertEquals(null, state("m_bizdate min date"));
        pickCards(view, "callbackrealcardform", 100L);
        // Changing the type clears the rows of both books, not only those of the main entry.
        model.setValue("changetype", 3003L);
        assertEquals(0, model.getEntryRowCount("main_changebillentry"));
        assertEquals(0, model.getEntryRowCount("other_changebillentry"));
        // only management items: business dates stay in the main book's current period
        assertEquals("min date 2024-06-01", state("m_bizdate min date"));
        assertEquals("max date 2024-06-30", state("o_bizdate max date"));
        // Setting the items directly replaces the type's set. With only 2010, the department
        // columns hide and the original-value columns show.
        model.setValue("changeitem", new Object[]{2010L});
        assertEquals("hidden", state("m_bef_headusedept visible"));
        assertEquals("shown", state("m_bef_originalval visible"));
    }

    @Test
    void itemsThatOnlyAdjustBackwardsAndOnlyForwardsCannotBeChosenTogether() {
        model.setValue("org", 1L);
        // Capitalisation date (2021) may only adjust backwards and accumulated depreciation (2028)
        // only forwards, so setting both throws and the message names each item with its
        // direction.
        KDBizException e = assertThrows(KDBizException.class, () -> model.setValue("changeitem", new Object[]{2021L, 2028L}));
        assertEquals("变更项“入账日期”只能追溯调整，“累计折旧”只能未来适用，不能同时变更。", e.getMessage());
        // the preset workload type is not checked
        model.setValue("changetype", 1900L);
        model.setValue("changeitem", new Object[]{2021L, 2028L});
        assertEquals(List.of(2021L, 2028L), Convert.keys(model.getValue("changeitem")));
    }

    @Test
    void addedCardsGetARowPerBookWithTheirValuesAndPolicyDates() {
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        view.takeOutput();
        // The add-row click opens the card list; its third output line holds the offered rows.
        view.click("main_add_row");
        List<String> out = view.takeOutput();
        assertTrue(out.get(0).startsWith("form shown: fa_realcard_listf7 (Modal) callback callbackrealcardform"), out.get(0));
        // the items touch the change map, so the lease card is left out
        assertEquals("  rows: [A100, A101]", out.get(2));
        // Financial card 202 belongs to A101 (main row 1 below). Moving it into category 52 (long
        // number 01.0101) gives A101 a policy that takes effect in the current period.
        DynamicObject fin = Store.load("fa_card_fin", 202L);
        fin.set("assetcat", 52L);
        Store.save(fin);
        pickCards(view, "callbackrealcardform", 100L, 101L);
        // Both cards are on the main book, but only A100 has a card on the other book (DU2), so
        // the entries get two rows and one row.
        assertEquals(2, model.getEntryRowCount("main_changebillentry"));
        // Row 1 reads: card, use, before original value, after original value (copied from
        // before), and before pre-residual value.
        assertEquals("A101 DU1 8000 8000 400", show("m_realcard", 1) + " " + show("m_depreuse", 1) + " "
                + show("m_bef_originalval", 1) + " " + show("m_aft_originalval", 1) + " " + show("m_bef_preresidualval", 1));
        assertEquals("A100 DU2 10000", show("o_realcard", 0) + " " + show("o_depreuse", 0) + " " + show("o_bef_originalval", 0));
        assertEquals(1, model.getEntryRowCount("other_changebillentry"));
        // D11 before, after left empty: the org's "change to empty" parameter is off
        assertEquals("D11 null", show("m_bef_headusedept", 0) + " " + show("m_aft_headusedept", 0));
        // policy of category 01 takes effect next period, that of 01.0101 in the current one
        assertEquals("2024-07-01 2024-06-01", show("m_bizdate", 0) + " " + show("m_bizdate", 1));
        // With both cards on the bill, the list offers none.
        view.click("main_add_row");
        assertTrue(view.takeOutput().contains("  rows: []"));
        // the preset workload change type sets the system workload method as the after method
        Store.insert("fa_depremethod", JSON.parseObject("{\"id\": 97, \"number\": \"SYSWL\", \"type\": \"5\", \"issystem\": true}"));
        // Switching the type first clears the earlier rows, so A100 can be picked again under the
        // workload type.
        model.setValue("changetype", 1900L);
        pickCards(view, "callbackrealcardform", 100L);
        assertEquals("M1 SYSWL", show("m_bef_depremethod", 0) + " " + show("m_aft_depremethod", 0));
    }

    @Test
    void aBookWithoutANextPeriodGetsNoRows() {
        // Removing period 82 leaves the book with no next period, so the pick only raises a tip
        // and adds no rows.
        Store.delete("bd_period", 82L);
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "callbackrealcardform", 100L);
        assertTrue(view.takeOutput().contains("tip notification: 请先维护自然月的下一个会计期间。"));
        assertEquals(0, model.getEntryRowCount("main_changebillentry"));
    }

    @Test
    void afterValueEditsFollowOn() {
        model.setValue("org", 1L);
        model.setValue("changetype", 3002L);
        pickCards(view, "callbackrealcardform", 100L);
        view.takeOutput();
        // The after category is copied to the financial category of both books, and its policy
        // then sets method M5 and residual rate 0.03. That gives a pre-residual value of 0.03 ×
        // 10000 = 300 on A100.
        model.setValue("m_aft_assetcat", 52L, 0);
        // the financial category is styled in its own column
        assertTrue(view.takeOutput().contains("cell style main_changebillentry[0].m_aft_finassetcat: fore #fb2323"));
        assertEquals("0101 0101 M5 0.03 300", show("m_aft_finassetcat", 0) + " " + show("o_aft_finassetcat", 0) + " "
                + show("m_aft_depremethod", 0) + " " + show("m_aft_netresidualvalrate", 0) + " " + show("m_aft_preresidualval", 0));
        assertEquals("M5 0.03 300", show("o_aft_depremethod", 0) + " " + show("o_aft_netresidualvalrate", 0) + " " + show("o_aft_preresidualval", 0));
        view.takeOutput();
        // The after cost centre fills both books' financial cost centre, and CC1's profit centre
        // PC1 fills their profit centres; org 1's profit-centre parameter is on in MORE.
        model.setValue("m_aft_costcentrer", 56L, 0);
        assertEquals("CC1 CC1 PC1 PC1", show("m_aft_fincostcenter", 0) + " " + show("o_aft_fincostcenter", 0) + " "
                + show("m_aft_profitcenter", 0) + " " + show("o_aft_profitcenter", 0));
        assertTrue(view.takeOutput().contains("cell style main_changebillentry[0].m_aft_costcentrer: fore #fb2323"));
        // The after start-use date is copied into the capitalisation date of both books.
        model.setValue("m_aft_realaccountdate", "2024-02-01", 0);
        assertEquals("2024-02-01 2024-02-01", show("m_aft_capitdate", 0) + " " + show("o_aft_capitdate", 0));
        // capitalisation date only adjusts backwards: the flag is off and locked
        assertEquals("false locked", show("m_isadjustdepre", 0) + " " + state("m_isadjustdepre[-1] enable"));
        // Even when set through the model, putting the flag back to false leaves the business date
        // at the current period's first day.
        model.setValue("m_isadjustdepre", true, 0);
        model.setValue("m_isadjustdepre", false, 0);
        assertEquals("2024-06-01", show("m_bizdate", 0));
    }

    @Test
    void lookupsFollowTheOrgTheCardAndTheType() {
        // A stored bill under the workload type 1900 with one card row is opened, so the lookups
        // read its org, card and type.
        Store.insert("fa_change_dept", JSON.parseObject("{\"id\": 5, \"org\": 1, \"changetype\": 1900, \"changeitem\": [1901],"
                + " \"main_changebillentry\": [{\"m_realcard\": 100}]}"));
        view = Forms.open("fa_change_dept", 5L, null);
        view.takeOutput();
        view.lookup("m_aft_headusedept", 0);
        view.lookup("m_aft_costcentrer", 0);
        view.lookup("o_aft_depremethod", 0);
        view.lookup("m_aft_assetunit", 0);
        // Departments are the org plus departments 11 and 12. Cost centres are those with
        // accountorg 1. Methods are limited to type 5 under this type. Asset units are limited to
        // org 1.
        assertEquals(List.of("lookup m_aft_headusedept[0] (single select)", "  list of bos_org where id in [1, 11, 12]",
                "  rows: [O1, D11, D12]", "lookup m_aft_costcentrer[0] (single select)", "  list of bos_costcenter where accountorg = 1",
                "  rows: [CC1]", "lookup o_aft_depremethod[0] (single select)", "  list of fa_depremethod where type = 5", "  rows: [M5]",
                "lookup m_aft_assetunit[0] (single select)", "  list of bos_org where id in [1]", "  rows: [O1]"), view.takeOutput());
    }

    @Test
    void deletingAMainRowRemovesItsDetailRows() {
        changeBoth();
        view.invokeOperation("save");
        // The five detail rows are A100's main rate and derived pre-residual value, A101's
        // department, and A100's other-book rate and pre-residual value.
        assertEquals(5, model.getEntryRowCount("fieldentry"));
        // Deleting A101's main row removes its detail rows and its realentry row together.
        view.deleteRows("main_changebillentry", 1);
        assertTrue(fieldRows().stream().noneMatch(r -> r.startsWith("A101")), fieldRows().toString());
        assertEquals(List.of("A100"), model.getEntryEntity("realentry").stream().map(r -> Convert.show(r.get("realcard"))).collect(Collectors.toList()));
        // the card stays on its other book, so its main-book row goes and its real row stays
        view.deleteRows("main_changebillentry", 0);
        assertEquals(List.of("A100/DU2 fa_card_fin.netresidualvalrate 0.05->0.08", "A100/DU2 fa_card_fin.preresidualval 500->800.00"), fieldRows());
        assertEquals(1, model.getEntryRowCount("realentry"));
        // a card without detail rows, added to the saved bill, gets its policy date
        pickCards(view, "callbackrealcardform", 101L);
        // Without the category change of the earlier test, A101 keeps category 01's policy, so its
        // business date falls in the next period.
        assertEquals("2024-07-01", show("m_bizdate", 0));
    }

    @Test
    void deletingAMainRowDropsItsCardsCachedOperations() {
        changeBoth();
        view.invokeOperation("save");
        view.deleteRows("main_changebillentry", 0);
        // The page cache holds a Base64-serialised set of "card_use" keys. Deleting row 0 drops
        // every key of A100, leaving only A101's.
        assertEquals(Set.of("101_31"), SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cacherealcardopration")));
    }

    @Test
    void saveRefusesRowsThatChangeNothingAndTheSavedBillIsRebuiltFromItsDetail() {
        model.setValue("org", 1L);
        model.setValue("changetype", 3001L);
        pickCards(view, "callbackrealcardform", 100L, 101L);
        model.setValue("m_aft_netresidualvalrate", 0.1, 0);
        view.takeOutput();
        view.invokeOperation("save");
        // The tip numbers rows from one: main row 2 (A101) and other row 1 (A100) change nothing,
        // so the save is cancelled.
        assertEquals(List.of("tip notification: 主账簿未发生变更（行号：2）。副账簿未发生变更（行号：1）。", "operation save: cancelled"), view.takeOutput());
        model.setValue("m_aft_headusedept", 12L, 1);
        model.setValue("o_aft_netresidualvalrate", 0.08, 0);
        view.invokeOperation("save");
        // Changing a residual rate also records the pre-residual value it derives, for example 0.1
        // × 10000 = 1000.00 on DU1 and 0.08 × 10000 = 800.00 on DU2.
        assertEquals(List.of("A100/DU1 fa_card_fin.netresidualvalrate 0.05->0.1", "A100/DU1 fa_card_fin.preresidualval 500->1000.00",
                "A101/DU1 fa_card_real.headusedept 11->12", "A100/DU2 fa_card_fin.netresidualvalrate 0.05->0.08",
                "A100/DU2 fa_card_fin.preresidualval 500->800.00"), fieldRows());
        // realentry has one row per card with its books in finentry; A100 lists DU2 before DU1.
        assertEquals("A100: DU2, DU1; A101: DU1", model.getEntryEntity("realentry").stream().map(r -> Convert.show(r.get("realcard")) + ": "
                + r.getDynamicObjectCollection("finentry").stream().map(f -> Convert.show(f.get("depreuse"))).collect(Collectors.joining(", ")))
                .collect(Collectors.joining("; ")));
        assertEquals("0.1 1000 D12 0.08", show("m_aft_netresidualvalrate", 0) + " " + show("m_aft_preresidualval", 0) + " "
                + show("m_aft_headusedept", 1) + " " + show("o_aft_netresidualvalrate", 0));
        // Reopening rebuilds both entries from the detail rows: before-values, after-values and
        // the changed-cell colour come back, and the model shows no pending changes.
        view = Forms.open("fa_change_dept", model.getDataEntity().getPkValue(), null);
        model = view.getModel();
        assertEquals("0.1 1000 D11 D12 0.08 800", show("m_aft_netresidualvalrate", 0) + " " + show("m_aft_preresidualval", 0) + " "
                + show("m_bef_headusedept", 1) + " " + show("m_aft_headusedept", 1) + " " + show("o_aft_netresidualvalrate", 0) + " "
                + show("o_aft_preresidualval", 0));
        assertTrue(view.takeOutput().contains("cell style main_changebillentry[1].m_aft_headusedept: fore #fb2323"));
        assertEquals(false, model.getDataChanged());
    }

    @Test
    void submitAndNewAppliesTheDateAndMethodRulesAndVoucherFlagAStopsVouchers() {
        model.setValue("org", 1L);
        model.setValue("changetype", 3002L);
        pickCards(view, "callbackrealcardform", 101L);
        // The after start-use date is later than the change date, so submit is refused with a tip.
        model.setValue("changedate", "2024-06-30");
        model.setValue("m_aft_realaccountdate", "2024-07-15", 0);
        view.takeOutput();
        view.invokeOperation("submitandnew");
        assertEquals("tip notification: 主账簿1行存在：变更后日期不能晚于变更单记账日期，请检查。", view.takeOutput().get(0));
        model.setValue("m_aft_realaccountdate", "2024-06-15", 0);
        // Going from the card's method M1 to M5 is reported as a conversion between workload and
        // non-workload methods.
        model.setValue("m_aft_depremethod", 96L, 0);
        view.invokeOperation("submitandnew");
        assertTrue(view.takeOutput().contains("tip notification: 主账簿1行存在工作量法与非工作量法相互转换。"));
        // Voucher flag A marks the bill as needing no booking, so the voucher preview is cancelled
        // with a tip.
        model.setValue("voucherflag", "A");
        view.takeOutput();
        view.invokeOperation("previewvoucher");
        assertEquals(List.of("tip notification: 当前变更单无需记账。", "operation previewvoucher: cancelled"), view.takeOutput());
    }

    @Test
    void usufructChangesShowAfterMinusBefore() {
        // A101's main financial card gets a lease debt of 5000 and depreciation on, so the
        // usufruct fields have before-values.
        DynamicObject fin = Store.load("fa_card_fin", 202L);
        fin.set("leasedebtorigin", 5000);
        fin.set("isdepre", true);
        Store.save(fin);
        model.setValue("org", 1L);
        // Type 1910 shows the usufruct change columns as soon as it is chosen.
        model.setValue("changetype", 1910L);
        assertEquals("shown", state("m_leasedebtorigin_chg visible"));
        model.setValue("changeitem", new Object[]{1911L, 2029L});
        pickCards(view, "callbackrealcardform", 101L);
        // the untouched after-values are left at 0 and false: unchanged
        view.takeOutput();
        // After-values left at their initial 0 and false count as unchanged, so the save is
        // refused for main row 1.
        view.invokeOperation("save");
        assertEquals(List.of("tip notification: 主账簿未发生变更（行号：1）。", "operation save: cancelled"), view.takeOutput());
        // After reload, lowering the lease debt to 4000 shows 4000 − 5000 = −1000 in the change
        // column, and the untouched unconfirmed-cost change shows 0.
        model.setValue("m_aft_leasedebtorigin", 4000, 0);
        view.invokeOperation("save");
        view = Forms.open("fa_change_dept", model.getDataEntity().getPkValue(), null);
        model = view.getModel();
        assertEquals("-1000 0", show("m_leasedebtorigin_chg", 0) + " " + show("m_noconfirmfincost_chg", 0));
        assertEquals("shown", state("o_noconfirmfincost_chg visible"));
        // Switching to CT1 hides the usufruct columns again.
        model.setValue("changetype", 3001L);
        assertEquals("hidden", state("m_leasedebtorigin_chg visible"));
    }
}

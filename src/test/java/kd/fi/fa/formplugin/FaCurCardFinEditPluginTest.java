/*
 * Drives the financial-card form from end to end: before each test it loads the fin-card example
 * into the host client, then opens fa_card_fin by key and works it through field edits,
 * confirmations, row clicks, lookups, tab changes and operations. It checks the values, the
 * control states and the output lines the view records. open replaces the shared view and model,
 * so value and state always read the card opened last. patch and insert change stored records, so
 * a test reopens the card to see their effect. The last two tests import JSON rows through the
 * importer and compare each row's result line.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Client;
import kd.bos.host.Convert;
import kd.bos.host.Forms;
import kd.bos.host.Importer;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;

/** The financial card, opened, edited, switched and imported through the stand-in host on the examples' data. */
class FaCurCardFinEditPluginTest {
    /**
     * Shared by the helpers and reassigned by open, by the second form opened in the new-card test
     * and by every card switch, so after a switch model is already the other card.
     */
    private BillView view;
    private BillModel model;

    /**
     * Runs before every test and gives it the fin-card example to start from; the import tests
     * load a second scenario on top of it.
     */
    @BeforeEach
    void load() throws IOException {
        Client.load(JSON.parseObject(Files.readString(Path.of("example/fin-card.json"))));
    }

    /**
     * A null key opens a new card. The returned lines are the output recorded while the form
     * loaded, which tests search for labels and notifications.
     */
    private List<String> open(Object pk) {
        view = Forms.open("fa_card_fin", pk, null);
        model = view.getModel();
        return view.takeOutput();
    }

    /**
     * Keys combine a control and a property, such as "usemonth visible", and map to words such as
     * "hidden" or "locked".
     */
    private String state(String key) {
        return view.states().get(key);
    }

    /**
     * Shows the field as text, so amounts compare as plain numbers ("12000") and references
     * compare by their number ("SL", "DU1").
     */
    private String value(String field) {
        return Convert.show(model.getValue(field));
    }

    /** Changes fields (entries too) of a stored record. */
    private static void patch(String entity, Object pk, String json) {
        // Builds a typed object from the JSON using the stored record's entity type, so nested
        // entry arrays become entry collections. It then copies only the keys the JSON gives, and
        // a JSON null clears a field, as with realcard later.
        DynamicObject o = Store.load(entity, pk);
        JSONObject values = JSON.parseObject(json);
        DynamicObject given = Store.fromMap(o.getDataEntityType(), values);
        values.keySet().forEach(k -> o.set(k, given.get(k)));
        Store.save(o);
    }

    private static void insert(String entity, String json) {
        Store.insert(entity, JSON.parseObject(json));
    }

    /**
     * The long number is the end period a new card starts with.
     */
    @Test
    void newCardGetsTheOpenEndPeriodAndTheSplitParentsOrg() {
        open(null);
        assertEquals(99999999999L, model.getDataEntity().getLong("endperiod_id"));
        // Opens the new card from the split form with splitOrgId 1, and the card takes its org
        // from that parameter.
        view = Forms.open("fa_card_fin", null, null, "fa_split_asset_cards", Map.of("splitOrgId", 1L));
        assertEquals(1L, view.getModel().getValue("org_id"));
    }

    @Test
    void openingADraftCardSetsFieldsRateLockDateRangeAndTheUseStrip() {
        // Card 1001 is a draft of the main use (31), whose book 41 has current period 2024-03.
        List<String> out = open(1001L);
        assertEquals("12000", value("networth"));
        assertTrue(out.contains("label labelap6: 期"), out.toString());
        assertEquals("hidden", state("usemonth visible"));
        assertEquals("locked", state("currencyrate enable"));
        // The earliest allowed accounting date is the first day of the book's current period. Once
        // the book is closed through 202403, both the minimum and the date itself move to
        // 2024-04-01.
        assertEquals("min date 2024-03-01", state("finaccountdate min date"));
        assertEquals("hidden", state("flex_bissinessrecord visible"));
        // the tax book's use is left out, the main book first, the card's own use selected
        assertEquals(List.of(31L, 32L), Convert.keys(model.getEntryEntity("switchcardentry").stream().map(r -> r.get("swdepreuse")).toList()));
        assertEquals("selected row 0", state("switchcardentry selected"));
        assertEquals("shown", state("switchcardentry visible"));
        // a book closed up to its current period: the range starts at the next period
        patch("fa_assetbook", 41L, "{\"mxcloseperiod\": 202403}");
        open(1001L);
        assertEquals("min date 2024-04-01", state("finaccountdate min date"));
        assertEquals("2024-04-01", value("finaccountdate"));
    }

    @Test
    void dayMethodShowsDaysAndUseMonths() {
        // Method 92 is the day-based method in this example, so the unit label becomes "天" rather
        // than "期", and the use-month field appears.
        patch("fa_card_fin", 1001L, "{\"depremethod\": 92}");
        List<String> out = open(1001L);
        assertTrue(out.contains("label labelap7: 天"), out.toString());
        assertEquals("caption 本期折旧天数", state("monthaddidepreamount caption"));
        assertEquals("shown", state("usemonth visible"));
        assertEquals("locked", state("adddeprerule enable"));
    }

    @Test
    void auditedCardOfAnEarlierYearShowsZeroYearDepreciationAndItsRecords() {
        // A single change-bill entry is enough to show the business-record panel and the
        // change-bill grid, while the split-bill grid stays hidden.
        patch("fa_card_fin", 1002L, "{\"entrychangebill\": [{\"changebillnumber\": \"CB1\", \"changebillid\": 9001}]}");
        open(1002L);
        assertEquals("0", value("addupyeardepre"));
        assertEquals("shown", state("flex_bissinessrecord visible"));
        assertEquals("shown", state("entrychangebill visible"));
        assertEquals("hidden", state("entrysplibill visible"));
        // Row 1 is chosen because card 1002 belongs to use 32, the second entry in the strip.
        assertEquals("selected row 1", state("switchcardentry selected"));
    }

    @Test
    void leaseCardLocksItsFieldsAndRefusesAMethodOfTheOtherKind() {
        // The contract's depretype decides which kind of method the card may use. Picking method
        // 92 brings up the tip and puts SL back.
        insert("fa_lease_contract", "{\"id\": 700, \"number\": \"LC1\", \"depretype\": \"2\"}");
        patch("fa_card_real", 500L, "{\"sourceflag\": \"LEASECONTRACT\", \"srcbillid\": 700}");
        open(1001L);
        assertEquals("locked", state("originalval enable"));
        assertEquals("locked", state("depreuse enable"));
        assertEquals("locked", state("showcurrency enable"));
        assertEquals("shown", state("contract_info visible"));
        model.setValue("depremethod", 92L);
        assertTrue(view.takeOutput().contains("tip notification: 该资产来源于租赁合同，折旧方式为“按月”，请选择对应的折旧方法。"));
        assertEquals("SL", value("depremethod"));
    }

    @Test
    void initialLeaseCardWithoutItsContractOpensReadOnly() {
        // No contract 700 is inserted here, so the source lookup fails, the content panel locks
        // and an error is shown.
        patch("fa_card_real", 500L, "{\"sourceflag\": \"INITLEASECONTRACT\", \"srcbillid\": 700}");
        List<String> out = open(1001L);
        assertEquals("locked", state("contentpanel enable"));
        assertTrue(out.contains("error notification: 查询不到来源单据“初始化租赁合同”。"), out.toString());
    }

    @Test
    void editingAmountsAndCurrencyRecomputesTheCard() {
        open(1001L);
        // One edit flows to four fields. The expected residual 750 is 15000 × 0.05.
        model.setValue("originalval", 15000);
        assertEquals(List.of("15000", "15000", "750", "15000"),
                List.of(value("networth"), value("netamount"), value("preresidualval"), value("originalamount")));
        model.setValue("showcurrency", true);
        // Choosing currency 2 fetches rate 7.1 and converts the original value: 15000 × 7.1 =
        // 106500. netamount is original value minus accumdepre minus decval: 106500 − 6500 =
        // 100000, then 100000 − 1000 = 99000.
        model.setValue("currency", 2L);
        assertEquals("7.1", value("currencyrate"));
        assertEquals("enabled", state("currencyrate enable"));
        assertEquals("106500", value("originalval"));
        model.setValue("accumdepre", 6500);
        assertEquals("100000", value("netamount"));
        model.setValue("decval", 1000);
        assertEquals("99000", value("netamount"));
        // a purchase card keeps its currency when it is hidden: the original amount follows the original value
        model.setValue("showcurrency", false);
        model.setValue("originalval", 20000);
        assertEquals(List.of("20000", "13500"), List.of(value("originalamount"), value("networth")));
        // a card without a real card takes its base currency back when the currency is hidden
        patch("fa_card_fin", 1001L, "{\"realcard\": null}");
        open(1001L);
        model.setValue("showcurrency", true);
        model.setValue("currency", 2L);
        model.setValue("showcurrency", false);
        assertEquals("CNY", value("currency"));
    }

    @Test
    void accountingDateMovesThePeriodsOrIsRestored() {
        open(1001L);
        // A date inside 2024-04 sets both the period and the business period to 202404.
        model.setValue("finaccountdate", "2024-04-10");
        assertEquals(List.of(202404L, 202404L), List.of(model.getValue("period_id"), model.getValue("bizperiod_id")));
        // Clears the output so that the next takeOutput holds only the tip from the rejected date.
        view.takeOutput();
        // The example has no period for 2025-01, so the date goes back to its previous value.
        model.setValue("finaccountdate", "2025-01-10");
        assertEquals("2024-04-10", value("finaccountdate"));
        assertTrue(view.takeOutput().contains("tip notification: 请维护入账日期对应的期间。"));
    }

    @Test
    void workloadUnitRescalesLivesAndCostCentreSetsProfitCentre() {
        // Precision 1 on the hour unit cuts 12.39 to 12.3 instead of rounding it to 12.4.
        insert("bd_measureunits", "{\"id\": 3, \"number\": \"hour\", \"name\": \"小时\", \"precision\": 1, \"precisionaccount\": 2}");
        // Profit centres are enabled for org 1, which makes the profit-centre field visible.
        insert("fa_sysparam", "{\"org\": 1, \"paramkey\": \"fa_open_profitcenter\", \"paramvalue\": \"true\"}");
        insert("bos_profitcenter", "{\"id\": 5, \"number\": \"PC5\"}");
        insert("bos_costcenter", "{\"id\": 6, \"number\": \"CC6\", \"accountorg\": 1, \"profitcenter\": 5}");
        open(1001L);
        assertEquals("shown", state("profitcenter visible"));
        model.setValue("preusingamount", "12.39");
        model.setValue("workloadunit", 3L);
        assertEquals("12.3", value("preusingamount"));
        // Setting cost centre 6 copies its profit centre 5, and clearing the cost centre clears
        // the profit centre as well.
        model.setValue("fincostcenter", 6L);
        assertEquals("PC5", value("profitcenter"));
        model.setValue("fincostcenter", null);
        assertNull(model.getValue("profitcenter"));
    }

    @Test
    void switchingTheUseOpensThatUsesCardOnlyAfterYes() {
        open(1001L);
        // Changing the use asks "changeDepreUse". No keeps card 1001 and puts DU1 back; Yes loads
        // that use's card, 1002.
        model.setValue("depreuse", 32L);
        view.confirm("changeDepreUse", MessageBoxResult.No);
        assertEquals(List.of(1001L, "DU1"), List.of(model.getDataEntity().getPkValue(), value("depreuse")));
        model.setValue("depreuse", 32L);
        view.confirm("changeDepreUse", MessageBoxResult.Yes);
        assertEquals(1002L, model.getDataEntity().getPkValue());
        // the audited card switches on a click without asking
        view.rowClick("switchcardentry", 0);
        assertEquals(1001L, model.getDataEntity().getPkValue());
        assertEquals("selected row 0", state("switchcardentry selected"));
        // the tax use's card highlights no row, and a click still switches
        open(1003L);
        view.rowClick("switchcardentry", 0);
        assertEquals(1001L, model.getDataEntity().getPkValue());
        // a draft asks first; with no card of that use the card stays as it was
        Store.delete("fa_card_fin", 1002L);
        view.rowClick("switchcardentry", 1);
        view.confirm("changeDepreUseCard", MessageBoxResult.Yes);
        assertEquals(1001L, model.getDataEntity().getPkValue());
        model.setValue("depreuse", 32L);
        view.confirm("changeDepreUse", MessageBoxResult.Yes);
        assertEquals(List.of(1001L, "DU1"), List.of(model.getDataEntity().getPkValue(), value("depreuse")));
    }

    @Test
    void lookupsOfferTheOrgsUsesMethodsByParameterAndTheOrgsCostCentres() {
        // The org-2 book, use and cost centre exist so that the lookups for org 1 can be shown to
        // exclude them.
        insert("bos_org", "{\"id\": 2, \"number\": \"O2\"}");
        insert("fa_depreuse", "{\"id\": 34, \"number\": \"DU4\"}");
        insert("fa_assetbook", "{\"id\": 44, \"org\": 2, \"depreuse\": 34}");
        insert("bos_costcenter", "{\"id\": 6, \"number\": \"CC6\", \"accountorg\": 1}");
        insert("bos_costcenter", "{\"id\": 7, \"number\": \"CC7\", \"accountorg\": 2}");
        open(1001L);
        // Index −1 opens a lookup on a header field rather than on an entry row.
        view.lookup("depreuse", -1);
        view.lookup("depremethod", -1);
        view.lookup("fincostcenter", -1);
        // Keeps only the indented lines that list lookup rows, one line per lookup in call order.
        List<String> rows = view.takeOutput().stream().filter(l -> l.startsWith("  rows")).toList();
        assertEquals(List.of("  rows: [DU1, DU2, DU3]", "  rows: [SL]", "  rows: [CC6]"), rows);
        // Setting this parameter adds DSL to the methods offered.
        insert("fa_sysparam", "{\"paramkey\": \"NO_LEASE_CARD_WITH_DAY_DEPRE\", \"paramvalue\": \"true\"}");
        open(1001L);
        view.lookup("depremethod", -1);
        assertTrue(view.takeOutput().contains("  rows: [SL, DSL]"));
    }

    @Test
    void toolsLinksAndTheForecastTab() {
        patch("fa_card_fin", 1001L, "{\"entrychangebill\": [{\"changebillnumber\": \"CB1\", \"changebillid\": 9001}]}");
        open(1001L);
        // This shortcut key pair reveals the fetchdepreinfo button.
        view.customEvent("shortCuts", "[16,77]");
        assertEquals("shown", state("fetchdepreinfo visible"));
        // Each of these four actions opens one form, and the output lists them in the order
        // checked below.
        view.click("fetchdepreinfo");
        view.click("lkauxbtn");
        view.hyperLink("changebillnumber", 0);
        view.hyperLink("number", 0);
        List<String> out = view.takeOutput();
        assertEquals("form shown: fa_deprehelp (NewWindow) params {data={assetBookId=41, masterids=[500]}}", out.get(0));
        // Matched with a regex because the facility entry's id is generated.
        assertTrue(out.get(1).matches("form shown: fa_additiondevice \\(Modal\\) params \\{entry=\\[facility_entry\\{id=\\d+, seq=0, devicename=Motor, devicemodel=, devicenum=1\\}\\]\\}"), out.toString());
        assertTrue(out.contains("form shown: fa_change_dept (MainNewTabPage) pk 9001 VIEW"), out.toString());
        assertTrue(out.contains("form shown: fa_card_real (MainNewTabPage) pk 500 VIEW"), out.toString());
        // Selecting the tab fills depreforecast_entry, and each row's accumulated value is a
        // running sum: 190, then 380.
        view.selectTab("tab_depreforcast");
        // (12000 - 600) / 60 periods from the book's current period 2024-03; periods run out after 2024-04
        List<String> forecast = new ArrayList<>();
        model.getEntryEntity("depreforecast_entry").forEach(r -> forecast.add(
                Convert.show(r.get("fc_period")) + " " + Convert.show(r.get("fc_depre")) + " " + Convert.show(r.get("fc_accumdepre"))));
        assertEquals(List.of("2024-03 190 190", "2024-04 190 380"), forecast);
    }

    @Test
    void unauditOrDeleteOfACardNotAddedThisPeriodIsRefused() {
        // Moving card 1002's period to 202402, before the book's 202403, is what makes the unaudit
        // refused.
        patch("fa_card_fin", 1002L, "{\"period\": 202402}");
        open(1002L);
        view.invokeOperation("unaudit");
        List<String> out = view.takeOutput();
        assertTrue(out.contains("operation unaudit: cancelled"), out.toString());
        assertTrue(out.contains("message: 资产编码“FA001”非本期新增，不能做反审核、删除类型操作。"), out.toString());
        // added this period: the delete goes on and is logged as an illegal operation
        open(1001L);
        // Card 1001 was added this period, so the delete goes ahead and one message is written to
        // fa_illegaloperatelog.
        view.invokeOperation("delete");
        assertTrue(view.takeOutput().contains("operation delete: done, id 1001"));
        assertEquals("非法财务卡片操作：对单据fa_card_fin采取非标准产品操作delete，对应的资产编码为FA001。",
                Store.stored("fa_illegaloperatelog").get(0).getString("message"));
    }

    /**
     * The importer takes a list of maps, so each element is cast to JSONObject, which is a Map.
     */
    private static List<Map<String, Object>> rows(JSONArray array) {
        List<Map<String, Object>> rows = new ArrayList<>();
        array.forEach(r -> rows.add((JSONObject) r));
        return rows;
    }

    @Test
    void importChecksEachRowAndFillsTheImportedCards() throws IOException {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example/fin-card-import.json")));
        Client.load(scenario);
        DynamicObject policy = Store.load("fa_assetpolicy", 81L);
        // A rate of 4.50 % on policy 81 becomes netresidualvalrate 0.045, and 10000 × 0.045 gives
        // the preresidualval of 450 checked below.
        policy.getDynamicObjectCollection("entryentity").get(0).set("residualvaluerate", new BigDecimal("4.50"));
        Store.save(policy);
        JSONArray steps = scenario.getJSONArray("steps");
        // The first step's rows go in one batch. Row 0 updates into id 3000000001, and each
        // refused row lists all of its messages joined by "; ".
        List<String> update = Importer.run("fa_card_fin", rows(steps.getJSONObject(0).getJSONArray("import")), Map.of());
        assertTrue(update.get(0).startsWith("row 0: saved, id 3000000001 (FA002)"), update.get(0));
        assertEquals(List.of("row 1: cancelled: FA003：只能更新暂存状态的财务卡片。; 资产卡片、财务卡片不支持引入本年累计折旧。; 寿命单位：hour 不存在。",
                "row 2: cancelled: 财务卡片引入更新缺少内码。", "row 3: failed: 原值不能小于累计折旧。",
                "row 4: cancelled: FA002：“折旧用途”不允许修改。"), update.subList(1, 5));
        DynamicObject card = Store.load("fa_card_fin", 3000000001L);
        // the update keeps what the row doesn't give, as its real card
        assertEquals(List.of("FA002", "B1", "CNY", "1", "10000", "A", "period", "0.045", "450", "60", "2024-02", "99999999999"),
                List.of("realcard", "assetbook", "currency", "currencyrate", "networth", "billstatus", "workloadunit", "netresidualvalrate",
                        "preresidualval", "preusingamount", "period", "endperiod").stream().map(f -> Convert.show(card.get(f))).toList());
        // a row without its org is refused alone
        JSONObject first = steps.getJSONObject(0).getJSONArray("import").getJSONObject(0);
        // A JSON round trip copies the row, so removing org leaves the first row untouched; only
        // the copy is refused.
        JSONObject noOrg = JSON.parseObject(first.toJSONString());
        noOrg.remove("org");
        List<String> again = Importer.run("fa_card_fin", rows(new JSONArray(List.of(first, noOrg))), Map.of());
        assertTrue(again.get(0).startsWith("row 0: saved"), again.toString());
        assertEquals("row 1: cancelled: FA002：请填写“核算组织”。", again.get(1));
        // This failure is reported for the whole batch rather than for a single row.
        assertEquals(List.of("batch failed: FA009：财务卡片不存在实物卡片。"),
                Importer.run("fa_initcard_fin", rows(steps.getJSONObject(2).getJSONArray("import")), Map.of()));
    }

    @Test
    void importRefusesCardsWithoutBookOrWithDatesTheBookDoesNotAllow() throws IOException {
        Client.load(JSON.parseObject(Files.readString(Path.of("example/fin-card-import.json"))));
        // A template row with accumdepre 40, addupyeardepre 40 and depredamount 1; %s takes the
        // accounting date.
        String row = "{\"number\": \"FA003\", \"org\": {\"number\": \"O1\"}, \"depreuse\": {\"number\": \"DU1\"}, \"originalval\": 800,"
                + " \"accumdepre\": 40, \"addupyeardepre\": 40, \"depredamount\": 1, \"finaccountdate\": \"%s\"}";
        JSONArray rows = new JSONArray();
        // 2025-05-01 has no period. 2024-01-10 falls in the first period of the year, where year
        // depreciation must be 0, not 40. 2023-12-20 comes before the book's current period. Row 3
        // (2024-02-20) is left out of the comparison.
        for (String date : new String[] {"2025-05-01", "2024-01-10", "2023-12-20", "2024-02-20"}) {
            rows.add(JSON.parseObject(String.format(row, date)));
        }
        // Row 4 names use DU2, which has no book in org O1. Row 5 sets depredamount to 0 while
        // accumdepre is 40.
        rows.add(JSON.parseObject(String.format(row, "2024-02-20").replace("DU1", "DU2")));
        rows.add(JSON.parseObject(String.format(row, "2024-02-20").replace("\"depredamount\": 1", "\"depredamount\": 0")));
        assertEquals(List.of("row 0: failed: 记账日期“2025-05-01”在系统中找不到对应的期间，请维护期间后再试。",
                "row 1: failed: 财务卡片记账日期为本年第一期，本年累计折旧必须等于0。",
                "row 2: failed: 财务卡片记账日期不能早于账簿的当前期间的开始日期。",
                "row 4: failed: “组织”和“折旧用途”对应的资产账簿不存在。",
                "row 5: failed: 已折旧寿命和累计折旧应同时为0或同时不为0。"),
                Importer.run("fa_initcard_fin", rows(rows), Map.of()).stream().filter(l -> !l.startsWith("row 3")).toList());
    }
}

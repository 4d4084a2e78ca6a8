/*
 * Tests how the change bill trims workload amounts and how it imports bills through the host's
 * Importer, using the example import scenario. Bills come in two templates. The new one gives each
 * book's entry rows with after-values and is built with bill and row. The old one gives fieldentry
 * rows naming card, use, field and after-value, and is built with oldBill and field. Importer.run
 * returns one output line per bill, "row n: ...", which assertRefused checks. Saved bills are then
 * read back from the store, and changes flattens their detail rows into "use field" -> "before ->
 * after".
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Client;
import kd.bos.host.Convert;
import kd.bos.host.Forms;
import kd.bos.host.Importer;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillModel;

/** The change bill's workload edits and its import in both templates, through the stand-in host on the example's data. */
class FaChangeBillEditPluginTest {
    /**
     * The scenario's steps, each holding an "import" list of bill records; load sets them before
     * each test.
     */
    private JSONArray steps;

    @BeforeEach
    void load() throws IOException {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example/change-bill-import.json")));
        Client.load(scenario);
        steps = scenario.getJSONArray("steps");
    }

    /**
     * Step n's records go to the importer with an empty option map, so no importtype is passed.
     */
    private List<String> importExample(int step) {
        List<Map<String, Object>> rows = new ArrayList<>();
        steps.getJSONObject(step).getJSONArray("import").forEach(r -> rows.add((JSONObject) r));
        return Importer.run("fa_change_dept", rows, Map.of());
    }

    /**
     * Each string is one bill, and output line n answers the n-th string.
     */
    private static List<String> importBills(String... bills) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String bill : bills) {
            rows.add(JSON.parseObject(bill));
        }
        return Importer.run("fa_change_dept", rows, Map.of());
    }

    /**
     * Builds single-quoted JSON, which fastjson parses; an empty main or other string gives an
     * empty entry.
     */
    private static String bill(String type, String date, String main, String other) {
        return "{'org':{'number':'O1'},'changetype':{'number':'" + type + "'},'changedate':'" + date
                + "','main_changebillentry':[" + main + "],'other_changebillentry':[" + other + "]}";
    }

    /**
     * The prefix m_ or o_ picks the main or other book entry. more is appended as given, so it
     * must start with a comma.
     */
    private static String row(String prefix, String card, String use, String more) {
        return "{'" + prefix + "realcard':{'number':'" + card + "'},'" + prefix + "depreuse':{'number':'" + use + "'}" + more + "}";
    }

    private static String oldBill(String type, String... rows) {
        // Old-template bills are always for org O1 on the same change date, with rows only in
        // fieldentry.
        return "{'org':{'number':'O1'},'changetype':{'number':'" + type + "'},'changedate':'2024-02-10','fieldentry':["
                + String.join(",", rows) + "]}";
    }

    private static String field(String card, String field, String after, String more) {
        // Every old-template row uses depreciation use DU1, and more must start with a comma when
        // given.
        return "{'assetnumber':'" + card + "','depreuse1':{'number':'DU1'},'field':'" + field + "','aftervalue':'" + after + "'" + more + "}";
    }

    /**
     * Loads, sets one field and saves, to change stored cards or parameters between imports.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject o = Store.load(entity, id);
        o.set(field, value);
        Store.save(o);
    }

    /**
     * The newest bill is taken to be the last one loadAll returns.
     */
    private static DynamicObject lastBill() {
        List<DynamicObject> bills = Store.loadAll("fa_change_dept");
        return bills.get(bills.size() - 1);
    }

    /** The bill's change rows: "use field" -> "before -> after". */
    private static Map<String, String> changes(DynamicObject bill) {
        // Keyed by use and field in sorted order, so two detail rows with the same use and field
        // would keep only the last one.
        Map<String, String> out = new TreeMap<>();
        for (DynamicObject r : bill.getDynamicObjectCollection("fieldentry")) {
            out.put(r.getString("depreuse1.number") + " " + r.getString("field"), r.getString("beforevalue") + " -> " + r.getString("aftervalue"));
        }
        return out;
    }

    private static void assertRefused(List<String> out, int row, String message) {
        // Checks the row prefix as well as the message, so a message reported on another bill's
        // line fails.
        assertTrue(out.get(row).startsWith("row " + row + ": ") && out.get(row).contains(message), out.get(row) + " lacks " + message);
    }

    @Test
    void afterWorkloadValuesAreCutToWholeNumbersWithoutAnAfterUnit() {
        BillModel model = Forms.open("fa_change_dept", null, null).getModel();
        // A bare row on a new bill, with no change type and no after workload unit.
        model.createNewEntryRow("main_changebillentry");
        // Without an after unit, values are cut toward zero: 12.75 becomes 12 and −3.7 becomes −3.
        model.setValue("m_aft_preusingamount", new BigDecimal("12.75"), 0);
        model.setValue("m_aft_depredamount", new BigDecimal("-3.7"), 0);
        assertEquals("12 -3", Convert.show(model.getValue("m_aft_preusingamount", 0)) + " " + Convert.show(model.getValue("m_aft_depredamount", 0)));
        // With unit 51 set, 12.75 is kept unchanged.
        model.setValue("m_aft_workloadunit", 51L, 0);
        model.setValue("m_aft_preusingamount", new BigDecimal("12.75"), 0);
        assertEquals("12.75", Convert.show(model.getValue("m_aft_preusingamount", 0)));
        model.setValue("m_aft_workloadunit", null, 0);
        // The change type is set between beginInit and endInit so that its change handling does
        // not run, and the row stays.
        model.beginInit();
        model.setValue("changetype", 1900L);
        model.endInit();
        // Under the workload type, only the depreciated amount is cut: 8.5 stays and 2.5 becomes
        // 2.
        model.setValue("m_aft_preusingamount", new BigDecimal("8.5"), 0);
        model.setValue("m_aft_depredamount", new BigDecimal("2.5"), 0);
        assertEquals("8.5 2", Convert.show(model.getValue("m_aft_preusingamount", 0)) + " " + Convert.show(model.getValue("m_aft_depredamount", 0)));
    }

    @Test
    void newTemplateBuildsTheBillFromTheCards() {
        // Step 0 saves its first bill and refuses the second, whose card A102 is unaudited.
        List<String> out = importExample(0);
        assertTrue(out.get(0).startsWith("row 0: saved"), out.get(0));
        assertRefused(out, 1, "资产卡片“A102”未审核。");
        DynamicObject bill = Store.loadAll("fa_change_dept").get(0);
        // The original value rises from 1000 to 1200 on both books. The pre-residual value follows
        // at the card's rate, 50/1000, so 1200 gives 60.00.
        assertEquals(Map.of("DU1 fa_card_real.headusedept", "11 -> 12", "DU1 fa_card_fin.originalval", "1000 -> 1200",
                "DU1 fa_card_fin.preresidualval", "50 -> 60.00", "DU2 fa_card_fin.originalval", "1000 -> 1200",
                "DU2 fa_card_fin.preresidualval", "50 -> 60.00"), changes(bill));
        DynamicObject main = bill.getDynamicObjectCollection("main_changebillentry").get(0);
        DynamicObject other = bill.getDynamicObjectCollection("other_changebillentry").get(0);
        // On the main row, the change column is 1200 − 1000 = 200 and depreciation is unchanged;
        // currency and business date are filled in.
        assertEquals("200 0 100 CNY 2024-02-01", Convert.show(main.get("m_originalval_chg")) + " " + Convert.show(main.get("m_accumdepre_chg"))
                + " " + Convert.show(main.get("m_aft_accumdepre")) + " " + Convert.show(main.get("m_currency")) + " " + Convert.show(main.get("m_bizdate")));
        assertEquals("1200 80", Convert.show(other.get("o_aft_originalval")) + " " + Convert.show(other.get("o_aft_accumdepre")));
        // One card on two books gives one realentry row whose finentry lists both books.
        assertEquals(1, bill.getDynamicObjectCollection("realentry").size());
        assertEquals("[DU1, DU2]", Convert.show(bill.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry")
                .stream().map(f -> f.get("depreuse")).toList()));

        // a row that leaves the departments alone passes the department check; a numeric cell is read as a number;
        // an import through the API is marked as such, one from the import screen (with its importtype) is not
        List<String> valueOnly = Importer.run("fa_change_dept", List.of(JSON.parseObject(bill("CT1", "2024-02-10",
                row("m_", "A100", "DU1", ",'m_aft_originalval':1300"), ""))), Map.of("importtype", "new"));
        assertTrue(valueOnly.get(0).startsWith("row 0: saved"), valueOnly.get(0));
        // bill is the step-0 bill imported without options, and lastBill is the one just imported
        // with importtype.
        assertEquals(List.of("7", ""), List.of(bill.getString("sourcetype"), lastBill().getString("sourcetype")));
    }

    @Test
    void newTemplateRefusesBadRowsWithTheCodesMessages() {
        importExample(0);
        // The id of the saved bill lets the last bill below try to update it.
        Object savedId = lastBill().getPkValue();
        set("fa_card_real", 101, "sourceflag", "LEASECONTRACT");
        set("fa_card_real", 102, "billstatus", "C");
        set("fa_card_real", 102, "bizstatus", "CHANGING");
        String dept = ",'m_aft_headusedept':{'number':'D12'}";
        // Each bill carries one fault, in this order: a field outside the type, a card field on
        // the other book, an unknown card, a date before the current period, a repeated card and
        // use, a card not ready, no financial card on that book, a lease card's department, a
        // fractional workload life, no change, a department outside the asset unit, an unknown
        // org, and an update of a saved bill.
        List<String> out = importBills(
                bill("CT1", "2024-02-10", row("m_", "A100", "DU1", ",'m_aft_mgtdept':{'number':'D12'}"), ""),
                bill("CT1", "2024-02-10", row("m_", "A100", "DU1", dept), row("o_", "A100", "DU2", ",'o_aft_headusedept':{'number':'D12'}")),
                bill("CT1", "2024-02-10", row("m_", "A999", "DU1", dept), ""),
                bill("CT1", "2024-01-10", row("m_", "A100", "DU1", dept), ""),
                bill("CT1", "2024-02-10", row("m_", "A100", "DU1", dept) + "," + row("m_", "A100", "DU1", dept), ""),
                bill("CT1", "2024-02-10", row("m_", "A102", "DU1", dept), ""),
                bill("CT1", "2024-02-10", "", row("o_", "A101", "DU2", ",'o_aft_originalval':600")),
                bill("CT1", "2024-02-10", row("m_", "A101", "DU1", dept), ""),
                bill("FA_DEPREMETHOD_WORKLOAD", "2024-02-10", row("m_", "A100", "DU1", ",'m_aft_preusingamount':60.5"), ""),
                bill("CT1", "2024-02-10", row("m_", "A100", "DU1", ",'m_aft_originalval':1000,'m_aft_headusedept':{'number':'D11'}"), ""),
                bill("CT1", "2024-02-10", row("m_", "A100", "DU1", ",'m_aft_headusedept':{'number':'D21'}"), ""),
                "{'org':{'number':'OX'},'changetype':{'number':'CT1'},'main_changebillentry':[" + row("m_", "A100", "DU1", dept) + "]}",
                bill("CT1", "2024-02-10", row("m_", "A100", "DU1", dept), "").replace("{'org'", "{'id':" + savedId + ",'org'"));
        assertRefused(out, 0, "变更类型：CT1，不允许变更:变更后管理部门字段。");
        assertRefused(out, 1, "副账簿变更详情分录不允许变更实物卡片字段。");
        assertRefused(out, 2, "根据编码[A999]找不到实物卡片。");
        assertRefused(out, 3, "记账日期早于账簿折旧用途为会计的当前期间，不允许操作。");
        assertRefused(out, 4, "主账簿变更详情分录存在相同折旧用途重复的资产编码“A100”。");
        assertRefused(out, 5, "资产卡片“A102”未就绪。");
        assertRefused(out, 6, "找不到对应的财务卡片。");
        assertRefused(out, 7, "资产A101的使用部门需要通过租赁变更进行变更。");
        assertRefused(out, 8, "变更后的预计寿命：60.5，精度超过最大小数精度：0");
        assertRefused(out, 9, "变更前后数据没有发生变化，请检查数据。");
        assertRefused(out, 10, "资产：A100使用部门不在当前资产组织的可用范围之内");
        assertRefused(out, 11, "failed: 根据编码[OX]找不到组织。");
        assertRefused(out, 12, "的变更单不支持更新引入。");
        set("fa_sysparam", Store.stored("fa_sysparam").get(0).getLong("id"), "paramvalue", "true");
        assertRefused(importBills(bill("CT1", "2024-02-10", row("m_", "A100", "DU1", ",'m_aft_originalval':900"), "")), 0,
                "必录字段使用部门不允许变更为空。");
        // a change type without items refuses the other entry's fields
        Store.insert("fa_change_type", JSON.parseObject("{'id': 3009, 'number': 'CT9'}"));
        assertRefused(importBills(bill("CT9", "2024-02-10", "", row("o_", "A100", "DU2", ",'o_aft_originalval':600"))), 0,
                "cancelled: 变更类型：CT9，不允许变更:变更后原值字段。");
    }

    @Test
    void newTemplateDatesFollowThePolicyAndFutureBookingsFindFutureCards() {
        // The bill is dated in the current period, but the policy takes effect in the next period,
        // so the business date is that period's first day.
        importBills(bill("CT1", "2024-02-10", row("m_", "A100", "DU1", ",'m_aft_originalval':1200,'m_isadjustdepre':true,"
                + "'m_aft_headusedept':{'number':'D11'}"), ""));
        assertEquals("2024-03-01", Convert.show(lastBill().getDynamicObjectCollection("main_changebillentry").get(0).get("m_bizdate")));
        // A DU2 financial card for A101 is added whose bizperiod lies after the first bill's date.
        Store.insert("fa_card_fin", JSON.parseObject("{'number':'A101','org':1,'realcard':101,'realcardmasterid':101,'depreuse':32,"
                + "'assetbook':42,'assetcat':91,'currency':61,'basecurrency':61,'bizperiod':202403,'endperiod':99999999999,'originalval':500}"));
        String other = row("o_", "A101", "DU2", ",'o_aft_originalval':600");
        // Dated before the card's period, the card is not found; dated inside it, the import saves
        // and changes only the original value.
        assertRefused(importBills(bill("CT1", "2024-02-10", "", other)), 0, "找不到对应的财务卡片。");
        assertTrue(importBills(bill("CT1", "2024-03-05", "", other)).get(0).startsWith("row 0: saved"));
        assertEquals(Map.of("DU2 fa_card_fin.originalval", "500 -> 600"), changes(lastBill()));
    }

    @Test
    void oldTemplateTurnsNamesIntoFieldsAndIds() {
        // Step 1 uses the old template: named fields are turned into field keys, items and
        // card/book rows, and the second bill names a field its type lacks.
        List<String> out = importExample(1);
        assertTrue(out.get(0).startsWith("row 0: saved"), out.get(0));
        assertRefused(out, 1, "变更字段不在变更类型包含的范围内，请检查。");
        DynamicObject bill = lastBill();
        assertEquals(Map.of("DU1 fa_card_real.headusedept", "11 -> 12", "DU1 fa_card_real.assetamount", "1 -> 3",
                "DU1 fa_card_real.mgtdept", "11 -> 12"), changes(bill));
        // The item list holds four items, unit among them, although only three detail rows were
        // stored.
        assertEquals("[headusedept, mgtdept, assetamount, unit]", Convert.show(bill.get("changeitem")));
        DynamicObject real = bill.getDynamicObjectCollection("realentry").get(0);
        assertEquals("A101 DU1 2024-02-01", Convert.show(real.get("realcard")) + " "
                + Convert.show(real.getDynamicObjectCollection("finentry").get(0).get("depreuse"))
                + " " + Convert.show(bill.getDynamicObjectCollection("fieldentry").get(0).get("bizdate1")));
    }

    @Test
    void oldTemplateDropsUnchangedRowsAndLinksTheResidualValue() {
        // The department row is dropped because D11 is already the value. The original-value
        // change brings its residual value with it: 1000 → 1200 gives 50 → 60.00.
        List<String> out = importBills(oldBill("CT1", field("A100", "fa_card_fin.originalval", "1200", ""), field("A100", "使用部门", "D11", "")));
        assertTrue(out.get(0).startsWith("row 0: saved"), out.get(0));
        assertEquals(Map.of("DU1 fa_card_fin.originalval", "1000 -> 1200", "DU1 fa_card_fin.preresidualval", "50 -> 60.00"), changes(lastBill()));
        // a date field's before-value is its day, and the same day is no change
        set("fa_card_real", 101, "realaccountdate", "2023-03-15");
        // Item 1001 is added to CT2 before start-use dates are imported under that type.
        DynamicObject type = Store.load("fa_change_type", 3002L);
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", 1001L);
        Store.save(type);
        // The start-use date equals the stored day, so its row is dropped and only the department
        // change remains.
        importBills(oldBill("CT2", field("A101", "启用日期", "2023-03-15", ""), field("A101", "使用部门", "D12", "")));
        assertEquals(Map.of("DU1 fa_card_real.headusedept", "11 -> 12"), changes(lastBill()));
        importBills(oldBill("CT2", field("A101", "启用日期", "2023-04-01", "")));
        assertEquals(Map.of("DU1 fa_card_real.realaccountdate", "2023-03-15 -> 2023-04-01"), changes(lastBill()));
    }

    @Test
    void oldTemplateRefusesBadRowsWithTheCodesMessages() {
        // Bill n carries one fault, in this order: a repeated field, an unknown field, an unknown
        // org, an unknown unit, a non-date, a negative value, a fractional count, a department
        // change flagged for adjustment, an unknown card, a use the card lacks (DU9), and a zero
        // count.
        List<String> out = importBills(
                oldBill("CT2", field("A101", "使用部门", "D12", ""), field("A101", "使用部门", "D11", "")),
                oldBill("CT2", field("A101", "颜色", "red", "")),
                oldBill("CT2", field("A101", "使用部门", "D99", "")),
                oldBill("CT2", field("A101", "工作量单位", "KG", "")),
                oldBill("CT2", field("A101", "启用日期", "soon", "")),
                oldBill("CT2", field("A101", "原值", "-5", "")),
                oldBill("CT2", field("A101", "资产数量", "1.5", "")),
                oldBill("CT2", field("A101", "使用部门", "D12", ",'isadjustdepre1':true")),
                oldBill("CT2", field("A999", "使用部门", "D12", "")),
                oldBill("CT2", field("A101", "使用部门", "D12", "").replace("DU1", "DU9")),
                oldBill("CT2", field("A101", "资产数量", "0", "")));
        assertRefused(out, 0, "卡片【A101】有重复的变更字段【使用部门】。");
        assertRefused(out, 1, "failed: 找不到变更字段“颜色”。");
        assertRefused(out, 2, "failed: 找不到编码或名称为D99的组织。");
        assertRefused(out, 3, "引入时找不到编码或名称为KG的计量单位。");
        assertRefused(out, 4, "日期类型错误。");
        assertRefused(out, 5, "原值必须格式正确且大于等于0。");
        assertRefused(out, 6, "资产数量：变更后的数量精度超过单位精度，引入失败。");
        assertRefused(out, 7, "本字段不能做未来适用的变更，请修改。");
        assertRefused(out, 8, "根据编码[A999]找不到实物卡片。");
        assertRefused(out, 9, "没有可变更数据。");
        assertRefused(out, 10, "资产数量必须格式正确且大于0。");
    }
}

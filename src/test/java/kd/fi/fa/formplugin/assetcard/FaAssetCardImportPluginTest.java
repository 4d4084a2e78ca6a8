/*
 * Checks the asset-card import: each test loads the asset-card example, takes rows from its first
 * import step by asset number and runs them through the importer into fa_asset_card or
 * fa_asset_initcard. It then reads back the stored asset card and the financial card (fa_card_fin)
 * it created or reused, and compares fields taken from the book, the category's policy and the
 * accounting period. row returns the object held inside the loaded scenario, so a test that edits
 * a row changes that scenario; the reload before each test is what starts every test over.
 */
package kd.fi.fa.formplugin.assetcard;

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
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Client;
import kd.bos.host.Convert;
import kd.bos.host.Importer;
import kd.bos.host.Store;

/** The asset card import, run through the stand-in host on the example's data and rows. */
class FaAssetCardImportPluginTest {
    /**
     * Kept so that row can search the steps of the file loaded for this test.
     */
    private JSONObject scenario;

    @BeforeEach
    void load() throws IOException {
        scenario = JSON.parseObject(Files.readString(Path.of("example/asset-card-import.json")));
        Client.load(scenario);
    }

    /** The example's import row of that asset number (a fresh map per test). */
    private JSONObject row(String number) {
        // A linear search over the first step's import rows. An unknown number throws
        // IllegalArgumentException carrying that number.
        for (Object r : scenario.getJSONArray("steps").getJSONObject(0).getJSONArray("import")) {
            if (number.equals(((JSONObject) r).getString("number"))) {
                return (JSONObject) r;
            }
        }
        throw new IllegalArgumentException(number);
    }

    /**
     * Copies the varargs into a mutable list before handing them to the importer.
     */
    private List<String> run(String form, Map<String, Object>... rows) {
        return Importer.run(form, new ArrayList<>(List.of(rows)), Map.of());
    }

    private DynamicObject stored(String entity, String number) {
        // Returns the first record with that number, or null, which the initial-card test relies
        // on to assert that no financial card was made.
        return Store.loadAll(entity).stream().filter(o -> number.equals(o.getString("number"))).findFirst().orElse(null);
    }

    private static void same(String expected, Object actual) {
        // compareTo ignores scale, so "60" matches 60.00.
        assertEquals(0, new BigDecimal(expected).compareTo(Convert.toDecimal(actual)), expected + " vs " + actual);
    }

    @Test
    void importCreatesTheCardAndItsFinancialCardFromBookPolicyAndPeriod() {
        DynamicObject policy = Store.load("fa_assetpolicy", 81L);
        // Entry 1 of policy 81 covers category 01.01. At 3.25 %, 12345.67 × 0.0325 = 401.234…,
        // stored as 401.23.
        policy.getDynamicObjectCollection("entryentity").get(1).set("residualvaluerate", new BigDecimal("3.25"));
        Store.save(policy);
        assertTrue(run("fa_asset_card", row("A1")).get(0).startsWith("row 0: saved"));
        DynamicObject card = stored("fa_asset_card", "A1");
        assertTrue(card.getBoolean("mergedcard") && card.getBoolean("isimport") && !card.getBoolean("initialcard"));
        DynamicObject fin = Store.load("fa_card_fin", card.getDynamicObjectCollection("finentry").get(0).getLong("fincard_id"));
        assertEquals(card.getPkValue(), fin.get("realcard_id"));
        assertEquals(List.of(41L, 31L, 1L, 62L, 11L), List.of(fin.getLong("assetbook_id"), fin.getLong("depreuse_id"),
                fin.getLong("basecurrency_id"), fin.getLong("assetcat_id"), fin.getLong("depredept_id")));
        same("12345.67", fin.get("originalval"));
        // policy of category 01.01: 3.25 %, value rounded to the currency's 2 places
        same("0.0325", fin.get("netresidualvalrate"));
        assertEquals(new BigDecimal("401.23"), fin.getBigDecimal("preresidualval"));
        same("12345.67", fin.get("networth"));
        same("12345.67", fin.get("netamount"));
        same("60", fin.get("preusingamount"));
        assertEquals(0, fin.getInt("usemonth"));
        assertEquals(2398056813074420736L, fin.getLong("workloadunit_id"));
        assertTrue(fin.getBoolean("isdepre"));
        assertEquals(71L, fin.getLong("adddeprerule_id"));
        assertEquals(202402L, fin.getLong("period_id"));
        assertEquals(202402L, fin.getLong("bizperiod_id"));
        assertEquals(99999999999L, fin.getLong("endperiod_id"));
    }

    @Test
    void dayMethodCountsDaysFromTheAccountDateOverTheParentCategorysMonths() {
        assertTrue(run("fa_asset_card", row("A2")).get(0).startsWith("row 0: saved"));
        DynamicObject fin = stored("fa_card_fin", "A2");
        // category 01.02 has no policy of its own: 01 gives 120 months; 2024-01-15 .. 2034-01-15
        same("3653", fin.get("preusingamount"));
        assertEquals(120, fin.getInt("usemonth"));
        assertEquals(2395831382766254080L, fin.getLong("adddeprerule_id"));
        assertEquals(2398056729196729344L, fin.getLong("workloadunit_id"));
        // imported rate kept; net worth after accumulated depreciation
        same("0.04", fin.get("netresidualvalrate"));
        same("40", fin.get("preresidualval"));
        same("900", fin.get("networth"));
        assertEquals(202401L, fin.getLong("period_id"));
    }

    @Test
    void aCardWhoseFinancialCardExistsReusesIt() {
        // the stored card 100 already has card 5001 in book B1
        assertTrue(run("fa_asset_card", row("A9")).get(0).startsWith("row 0: saved, id 100"));
        // No new financial card is made: the stored card 5001 is updated in place.
        assertEquals(1, Store.loadAll("fa_card_fin").size());
        assertEquals(5001L, Store.load("fa_asset_card", 100L).getDynamicObjectCollection("finentry").get(0).getLong("fincard_id"));
        DynamicObject fin = Store.load("fa_card_fin", 5001L);
        same("7200", fin.get("networth"));
        same("400", fin.get("preresidualval"));
        assertEquals(61L, fin.getLong("assetcat_id"));
        assertEquals("2024-03-01", Convert.show(fin.get("capitdate")));
        // the stored card is updated, not replaced; from the import screen a row names it by its number
        DynamicObject real = Store.load("fa_asset_card", 100L);
        // Status, unit and the merged flag stay as stored rather than taking import defaults.
        assertEquals("C 1 false", real.getString("billstatus") + " " + real.getLong("assetunit_id") + " " + real.getBoolean("mergedcard"));
        JSONObject byNumber = row("A9");
        byNumber.remove("id");
        // In override mode, a row without an id is matched to stored card 100 by its number.
        assertTrue(Importer.run("fa_asset_card", List.of(byNumber), Map.of("importtype", "override")).get(0).startsWith("row 0: saved, id 100"));
        assertEquals(1, Store.loadAll("fa_card_real").size());
        // a new card whose row names that financial card takes it too
        JSONObject named = row("A6");
        // Category 01 and an explicit financial-card id 5001 make the new card take 5001, and
        // 5001's original value becomes 500.
        named.put("assetcat", JSON.parseObject("{\"number\": \"01\"}"));
        named.getJSONArray("finentry").getJSONObject(0).put("fincard", JSON.parseObject("{\"importprop\": \"id\", \"id\": 5001}"));
        assertTrue(run("fa_asset_card", named).get(0).startsWith("row 0: saved"));
        assertEquals(1, Store.loadAll("fa_card_fin").size());
        same("500", Store.load("fa_card_fin", 5001L).get("originalval"));
    }

    @Test
    void rowsBreakingARuleAreRefusedWithTheCodesMessageAndTheOthersImported() {
        JSONObject taxUse = JSON.parseObject(row("A4").toJSONString());
        taxUse.getJSONArray("finentry").getJSONObject(0).put("fin_depreuse", JSON.parseObject("{\"number\": \"DU2\"}"));
        // Eight rows in one batch. Only A1 is saved; each other row is refused with its own
        // message without stopping the batch.
        List<String> out = run("fa_asset_card", row("A1"), row("A3"), row("A4"), taxUse, row("A5"), row("A6"), row("A7"), row("A8"));
        assertTrue(out.get(0).startsWith("row 0: saved"), out.get(0));
        assertEquals(List.of("row 1: cancelled: 预计净残值须大于等于0。",
                "row 2: cancelled: 当前核算组织的所有资产账簿中不存在录入的折旧用途。",
                "row 3: cancelled: 当前核算组织的所有资产账簿中不存在录入的折旧用途。",
                "row 4: failed: 资产卡片财务分录暂不支持录入多张财务卡片。",
                "row 5: failed: 资产类别（财务）未维护资产政策。",
                "row 6: failed: 记账日期”2031-05-01“在系统中找不到对应的期间，请维护期间后再试。",
                "row 7: cancelled: 资产卡片、财务卡片不支持引入本年累计折旧。"), out.subList(1, out.size()));
        // The two financial cards are the stored 5001 and the one created for A1.
        assertEquals(2, Store.loadAll("fa_card_fin").size());
        assertEquals(List.of("A1", "A9"), Store.loadAll("fa_asset_card").stream().map(o -> o.getString("number")).sorted().toList());
    }

    @Test
    void initialCardsReuseTheirOriginalFinancialCardAndTakeNoPeriod() {
        JSONObject initial = row("A7");
        // The initial form accepts addupyeardepre 20 and a date with no period (2031-05-01, which
        // the ordinary import rejected as row 6). The card reuses 5001, takes period 0 and keeps
        // the date as its capitdate.
        initial.getJSONArray("finentry").getJSONObject(0).put("originalfincard", JSON.parseObject("{\"importprop\": \"id\", \"id\": 5001}"));
        initial.getJSONArray("finentry").getJSONObject(0).put("fin_addupyeardepre", 20);
        assertTrue(run("fa_asset_initcard", initial).get(0).startsWith("row 0: saved"));
        DynamicObject card = stored("fa_asset_initcard", "A7");
        assertTrue(card.getBoolean("initialcard"));
        assertEquals(5001L, card.getDynamicObjectCollection("finentry").get(0).getLong("fincard_id"));
        DynamicObject fin = Store.load("fa_card_fin", 5001L);
        assertEquals(0L, fin.getLong("period_id"));
        assertEquals("2031-05-01", Convert.show(fin.get("capitdate")));
        assertNull(stored("fa_card_fin", "A7"));
    }
}

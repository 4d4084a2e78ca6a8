/*
 * Supports the asset change bill form in two ways. While the user edits, it truncates after-change
 * workload values to whole numbers when the row has no after-change workload unit. During import,
 * it prepares and checks each source row before that row becomes a bill. initImportData runs first
 * over the whole batch: it queries the change items of every change type it sees and attaches that
 * shared map to each row under a fixed key, and beforeImportData reads the map back for each row.
 * Rows that carry a non-empty fieldentry array follow the old path, which only resolves card
 * numbers to ids; all other rows are validated and then get card ids, units and currencies from
 * real and financial card queries.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 卡片变更单编辑页面插件
 **/

public class FaChangeBillEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FaChangeBillEditPlugin.class);
    private final List<String> mustFields = FaChangeBillUtil.hasMustField();
    private final List<String> mustFields4FinCard = FaChangeBillUtil.hasMustFields4FinCard();
    private static final String finFields = "id,depreuse,realcard,realcardmasterid,currency,basecurrency,finaccountdate,period,assetbook,assetcat,";
    /**
     * Key under which initImportData stores the change-type-number to change-item map on every
     * source row; beforeImportData casts the value back, so both methods must agree on this key
     * and on the value type.
     */
    private static final String KEY_CHANGETYPENUMBER_2_FIELDS = "changeTypeNum2Fields";
    /**
     * Column prefixes: m_ marks main_changebillentry columns and o_ marks other_changebillentry
     * columns, while bef_ and aft_ mark before and after values; the after prefixes are joined
     * with an item's bill field to name the columns checked on import.
     */
    private static final String PREFIX_MAIN_BEF = "m_bef_";
    private static final String PREFIX_MAIN_AFT = "m_aft_";
    private static final String PREFIX_OTHER_BEF = "o_bef_";
    private static final String PREFIX_OTHER_AFT = "o_aft_";
    private static final String PRECISION_FIELD = "precision";

    /**
     * Reacts only to edits of after-change preusingamount or depredamount in either entry;
     * preusingamount is skipped when the change type is the system preset workload depreciation
     * method change, while depredamount is always checked.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("m_aft_preusingamount".equals(name) || "o_aft_preusingamount".equals(name)) {
            // 变更类型不是系统预置的工作量法折旧方法变更时才校验
            DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
            if (!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
                checkAftPreusingAmount(e);
            }
        }
        if ("m_aft_depredamount".equals(name) || "o_aft_depredamount".equals(name)) {
            checkAftPreusingAmount(e);
        }

    }

    /**
     * 变更后工作量相关字段在未设置变更后工作量单位时保留0位小数。
     *
     * @param e
     */
    private void checkAftPreusingAmount(PropertyChangedArgs e) {
        // Only the first change in the set is handled; its row index and entity name select the
        // entry row whose after-change workload unit decides whether to truncate.
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValueBigDecimal = (BigDecimal) changeData.getNewValue();
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        String entityName = changeData.getDataEntity().getDynamicObjectType().getName();
        int rowIndex = changeData.getRowIndex();
        // The unit column depends on the entry: m_aft_workloadunit for main_changebillentry, and
        // o_aft_workloadunit for any other entity.
        DynamicObject aftWorkLoadUnit = ((DynamicObject) model.getEntryEntity(entityName).get(rowIndex))
                .getDynamicObject("main_changebillentry".equals(entityName) ? PREFIX_MAIN_AFT + "workloadunit" : PREFIX_OTHER_AFT + "workloadunit");
        // 未设置工作量单位时，数值向下取整保留0位小数
        if (aftWorkLoadUnit == null) {
            // RoundingMode.DOWN truncates toward zero, so 12.75 becomes 12 and -3.7 becomes -3;
            // the truncated value is written back into the same field and row.
            newValueBigDecimal = newValueBigDecimal.setScale(0, RoundingMode.DOWN);
            model.setValue(name, newValueBigDecimal, rowIndex);
        }
    }

    /**
     * Runs once for the whole import batch before any row is handled, so the change items are
     * fetched with a single query instead of one query per row.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // 变更类型编码-》变更项目对应的卡片字段
        Map<String, List<ChangeItem>> changeTypeNumber2ItemsMap = new HashMap<>(16);
        // 存储所有的变更类型编码
        Set<String> changeTypeNumbers = new HashSet<>(16);
        // 获得所有的变更类型编码
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            Object changeType = sourceData.get("changetype");
            JSONObject changeTypeJsonObj;
            // changetype may arrive as a plain Map or already as a JSONObject; both are read the
            // same way for their number, and repeated numbers collapse into one entry of the set.
            if (changeType instanceof Map) {
                changeTypeJsonObj = new JSONObject((Map) changeType);
            } else {
                changeTypeJsonObj = (JSONObject) changeType;
            }

            String changeTypeNumber = changeTypeJsonObj.getString("number");
            changeTypeNumbers.add(changeTypeNumber);
        }
        // 组装查询语句
        if (CollectionUtils.isNotEmpty(changeTypeNumbers)) {
            DynamicObjectType realType = EntityMetadataCache.getDataEntityType("fa_card_real");
            DynamicObjectType finType = EntityMetadataCache.getDataEntityType("fa_card_fin");
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Joins change types to their entries and to change items, returning for each type
            // number every item's topic, card field and change apply key, limited by the IN list
            // appended next.
            sqlBuilder.append("select a.fnumber,c.ftopic,c.fnumber cardfield,c.fchangeapplykey from t_fa_changetype a left join t_fa_changetype_entry b on a.fid = b.fid "
                    + "inner join t_fa_change_item c on b.fchangeitemid = c.fid where", new Object[0]);
            sqlBuilder.appendIn(" a.fnumber ", changeTypeNumbers.toArray(new String[0]));
            //查询变更编码用到的所有变更项目对应的卡片字段
            try (DataSet dataSet = DB.queryDataSet("initImportData", DBRoute.of("fa"), sqlBuilder)) {
                for (Row row : dataSet) {
                    String changeTypeNumber = row.getString("fnumber");
                    String topic = row.getString("ftopic");
                    String cardField = row.getString("cardfield");
                    String changeApplyKey = row.getString("fchangeapplykey");
                    final DynamicProperty property;
                    // The topic selects the metadata in which the card field is looked up:
                    // fa_card_real uses the real card type, and any other topic uses the financial
                    // card type.
                    if ("fa_card_real".equals(topic)) {
                        property = realType.getProperty(cardField);
                    } else {
                        property = finType.getProperty(cardField);
                    }

                    // Items are grouped per type number in query order; a type with no items gets
                    // no key, so the later lookup for that type yields null.
                    List<ChangeItem> items = changeTypeNumber2ItemsMap.get(changeTypeNumber);
                    if (items == null) {
                        items = new ArrayList<>(16);
                        changeTypeNumber2ItemsMap.put(changeTypeNumber, items);
                    }
                    items.add(new ChangeItem(topic, cardField, changeApplyKey, property));
                }
            }
        }
        //结果填入sourceData
        for (Map<String, Object> sourceData : sourceDataList) {
            // The same map instance is attached to every row, not only to rows of a matching type,
            // so each row can later look up its own change type.
            sourceData.put(KEY_CHANGETYPENUMBER_2_FIELDS, changeTypeNumber2ItemsMap);
        }
    }

    /**
     * Called once per source row after initImportData. It resolves the asset organization by
     * number, fails the row with a KDBizException when no organization matches, and then chooses
     * the old or new template path.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceDataTemp = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataTemp);
        // 得到资产组织number
        JSONObject rawOrg = sourceData.getJSONObject("org");
        String orgNumber = (String) rawOrg.get("number");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u6839\u636e\u7f16\u7801[%s]\u627e\u4e0d\u5230\u7ec4\u7ec7\u3002", "FaChangeBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), orgNumber));
        }
        // 得到组织的id
        long orgId = org.getLong("id");
        // 从原始数据中获得信息
        Map<String, List<ChangeItem>> changeTypeNumber2ItemsMap = (Map<String, List<ChangeItem>>) sourceData.get(KEY_CHANGETYPENUMBER_2_FIELDS);
        JSONObject changeTypeJson = sourceData.getJSONObject("changetype");
        String changeTypeNumber = changeTypeJson.getString("number");
        // May be null when the change type had no change items; in that case the new path returns
        // before filling units and currencies.
        List<ChangeItem> changeItems = changeTypeNumber2ItemsMap.get(changeTypeNumber);
        // 区分旧的导入模板和新的导入模板
        if (checkIsNewTemplate(sourceDataTemp)) {

            // 校验导入数据
            checkNewImportDataValidator(e, orgId, changeTypeNumber, changeItems);
            // 利用编码查询卡片的真实Id
            number2Id4NewImport(e, orgId, changeItems);
        } else {
            number2Id4OldImport(sourceData, orgId);
        }
    }

    /**
     * 判断是不是新的导入模板逻辑
     *
     * @param sourceData
     * @return
     */
    private boolean checkIsNewTemplate(Map<String, Object> sourceData) {
        // A row counts as the new template when fieldentry is absent or empty; any non-empty
        // fieldentry sends it down the old path.
        JSONObject sourceDataJson = new JSONObject(sourceData);
        // 如果没有field entry 表只能认为是新的模板变量了
        JSONArray fieldEntries = sourceDataJson.getJSONArray("fieldentry");
        return fieldEntries == null || fieldEntries.isEmpty();
    }

    /**
     * Old template path: collects each fieldentry row's assetnumber, looks all of them up in one
     * query, and then sets realcard1 as an id reference on every row whose number was found.
     */
    private void number2Id4OldImport(JSONObject sourceData, long orgId) {
        JSONArray fieldentry = sourceData.getJSONArray("fieldentry");
        Set<String> realNumberSet = new HashSet<>(fieldentry.size());
        for (Object row : fieldentry) {
            JSONObject jsonObj = new JSONObject((Map) row);
            String assetnumber = jsonObj.getString("assetnumber");
            realNumberSet.add(assetnumber);
        }
        Map<String, DynamicObject> num2CardMap = getReal4Numbers(orgId, realNumberSet);

        for (Object object : fieldentry) {
            JSONObject jsonObj = new JSONObject((Map) object);
            String assetnumber = jsonObj.getString("assetnumber");
            JSONObject existingRealCard = jsonObj.getJSONObject("realcard1");
            // An existing realcard1 object is switched to id import and given the found id; a
            // missing one is created with the same two keys; rows whose number was not found are
            // left as they are.
            if (existingRealCard != null && num2CardMap.containsKey(assetnumber)) {
                existingRealCard.put("importprop", "id");
                existingRealCard.put("id", num2CardMap.get(assetnumber).getLong("id"));
            } else if (existingRealCard == null && num2CardMap.containsKey(assetnumber)) {
                JSONObject realCard = new JSONObject();
                realCard.put("importprop", "id");
                realCard.put("id", num2CardMap.get(assetnumber).getLong("id"));
                jsonObj.put("realcard1", realCard);
            }
        }
    }

    /**
     * New template path: card numbers from both entries are resolved in one query and the card
     * references of both entries are handled first; only then, if the change type has items, are
     * units and currencies filled in.
     */
    private void number2Id4NewImport(BeforeImportDataEventArgs e, long orgId, List<ChangeItem> changeItems) {
        Map<String, Object> sourceDataTemp = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataTemp);
        JSONArray mainEntries = sourceData.getJSONArray("main_changebillentry");
        JSONArray otherEntries = sourceData.getJSONArray("other_changebillentry");
        // 取出所有的卡片编号
        Set<String> realNumberSet = new HashSet<>(mainEntries != null ? mainEntries.size() : 8);
        getCardNumbers(mainEntries, true, realNumberSet);
        getCardNumbers(otherEntries, false, realNumberSet);
        Map<String, DynamicObject> num2CardMap = getReal4Numbers(orgId, realNumberSet);

        // 把编码替换成Id
        processImportReal(e, sourceData, num2CardMap, "main_changebillentry");
        processImportReal(e, sourceData, num2CardMap, "other_changebillentry");

        // 没有变更项目时无需继续处理
        if (changeItems == null) {
            return;
        }
        // 处理实物卡片，补全变更后计量单位
        processReal(changeItems, mainEntries, num2CardMap);
        // 处理财务卡片，补全币种和本位币
        processFin(changeItems, mainEntries, otherEntries, num2CardMap);
    }

    /**
     * Financial cards are queried only when at least one change item belongs to fa_card_fin;
     * otherwise the currency fields are left untouched.
     */
    private void processFin(List<ChangeItem> changeItems, JSONArray mainEntries, JSONArray otherEntries, Map<String, DynamicObject> num2CardMap) {
        if (chekNeedQueryFin(changeItems)) {
            Map<String, DynamicObject> number2FinCard = befImportDataQueryFin(num2CardMap);
            Map<String, Long> depUseNumber2Id = getDepUseMap();
            setCurrency(mainEntries, number2FinCard, depUseNumber2Id, true);
            setCurrency(otherEntries, number2FinCard, depUseNumber2Id, false);
        }
    }

    /**
     * 获得折旧用途number到id的映射关系
     *
     * @return
     */
    private Map<String, Long> getDepUseMap() {
        // ThreadCache keeps the number-to-id map for the current thread, so importing many rows
        // loads fa_depreuse only once; two records with the same number would make toMap throw an
        // IllegalStateException.
        return (Map<String, Long>) ThreadCache.get("changeBillImportQueryDepUseCache", () -> {
            Map<Object, DynamicObject> depUseMap = BusinessDataServiceHelper.loadFromCache("fa_depreuse", Fa.comma("id", "number"), new QFilter[0]);
            return depUseMap.entrySet().stream().collect(
                    Collectors.toMap(k -> k.getValue().getString("number"), v -> v.getValue().getLong("id")));
        });
    }

    /**
     * 从财务卡片查询币种、本位币
     */
    private Map<String, DynamicObject> befImportDataQueryFin(Map<String, DynamicObject> num2CardMap) {
        // The real card ids from the earlier number lookup limit the financial card query through
        // realcardmasterid; the endperiod filter uses the fixed value shown.
        Set<Long> realCardIds = new HashSet<>(num2CardMap.size());
        num2CardMap.values().forEach(realCard -> realCardIds.add(realCard.getLong("id")));
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("number", "depreuse", "basecurrency", "currency", "originalval"),
                new QFilter[]{new QFilter("realcardmasterid", "in", realCardIds), new QFilter("endperiod", "=", 99999999999L)});
        // Each key joins the financial card number with its depreuse id, so number C001 with
        // depreuse 100 gives C001_100; setCurrency rebuilds the same key, and a repeated key makes
        // toMap throw.
        return finCards.stream().collect(Collectors.toMap(
                k -> k.getString("number") + "_" + k.getLong("depreuse"), v -> v));
    }

    /**
     * For each row that has both a real card and a depreuse reference, converts the depreuse
     * number to its id, finds the matching financial card, and sets currency and base currency as
     * id references, replacing any imported values. Rows missing either reference, rows with an
     * unknown depreuse number and rows with no matching card are skipped.
     */
    private void setCurrency(JSONArray entries, Map<String, DynamicObject> number2FinCard, Map<String, Long> depUseNumber2Id, boolean isMain) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (Object row : entries) {
            JSONObject jsonObj = new JSONObject((Map) row);
            JSONObject realCard = jsonObj.getJSONObject(isMain ? "m_realcard" : "o_realcard");
            JSONObject depUse = jsonObj.getJSONObject(isMain ? "m_depreuse" : "o_depreuse");
            if (realCard == null || depUse == null) {
                continue;
            }
            String assetNumber = realCard.getString("number");
            String depUseNumber = depUse.getString("number");
            if (!depUseNumber2Id.containsKey(depUseNumber)) {
                continue;
            }
            Long depUseId = depUseNumber2Id.get(depUseNumber);

            if (number2FinCard.containsKey(assetNumber + "_" + depUseId)) {
                DynamicObject finCard = number2FinCard.get(assetNumber + "_" + depUseId);
                JSONObject currency = new JSONObject();
                currency.put("importprop", "id");
                currency.put("id", finCard.getLong("currency"));
                jsonObj.put(isMain ? "m_currency" : "o_currency", currency);
                JSONObject baseCurrency = new JSONObject();
                baseCurrency.put("importprop", "id");
                baseCurrency.put("id", finCard.getLong("basecurrency"));
                jsonObj.put(isMain ? "m_basecurrency" : "o_basecurrency", baseCurrency);
            }

        }
    }

    /**
     * Fills only main entries: each row that has no m_aft_unit but has a real card that was found
     * gets that card's unit as an id reference, so a unit the user supplied is kept.
     */
    private void processReal(List<ChangeItem> changeItems, JSONArray mainEntries, Map<String, DynamicObject> num2CardMap) {
        if (mainEntries == null || mainEntries.isEmpty()) {
            return;
        }
        // 不需要查询
        if (!checkNeedQueryReal(changeItems, mainEntries)) {
            return;
        }
        for (Object row : mainEntries) {
            JSONObject jsonObj = new JSONObject((Map) row);
            JSONObject mainAftUnit = jsonObj.getJSONObject("m_aft_unit");
            if (mainAftUnit != null) {
                continue;
            }
            JSONObject realCard = jsonObj.getJSONObject("m_realcard");
            if (realCard == null) {
                continue;
            }
            String assetNumber = realCard.getString("number");
            if (num2CardMap.containsKey(assetNumber)) {
                JSONObject unit = new JSONObject();
                unit.put("importprop", "id");
                unit.put("id", num2CardMap.get(assetNumber).getLong("unit"));
                jsonObj.put("m_aft_unit", unit);
            }
        }
    }

    /**
     * 变更项目包含数量，且存在未填写变更后计量单位的行时，需要查询实物卡片
     *
     * @param changeItems
     * @param entries
     * @return boolean
     */
    private boolean checkNeedQueryReal(List<ChangeItem> changeItems, JSONArray entries) {
        // Returns true as soon as an item numbered assetamount exists and some main row lacks
        // m_aft_unit; without an assetamount item, nothing needs the real card's unit.
        for (ChangeItem changeItem : changeItems) {
            String number = changeItem.getNumber();
            if ("assetamount".equals(number) && entries != null && !entries.isEmpty()) {
                // 数量
                for (Object object : entries) {
                    JSONObject jsonObj = new JSONObject((Map) object);
                    JSONObject aftUnit = jsonObj.getJSONObject("m_aft_unit");
                    if (aftUnit == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean chekNeedQueryFin(List<ChangeItem> changeItems) {
        // Only the topic is checked, so a single financial-card item is enough to trigger the
        // query.
        for (ChangeItem changeItem : changeItems) {
            if ("fa_card_fin".equals(changeItem.getTopic())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 收集主附属中所有需要查询的card
     *
     * @param mainOtherEntries
     */
    private void getCardNumbers(JSONArray mainOtherEntries, boolean isMainEntry, Set<String> realNumberSet) {
        // Each row's real card number goes into the shared set, so numbers repeated across main
        // and other entries collapse into one lookup value; rows may arrive as a Map or as a
        // JSONObject.
        String realCardKey = isMainEntry ? "m_realcard" : "o_realcard";
        if (mainOtherEntries == null || mainOtherEntries.isEmpty()) {
            return;
        }
        for (Object row : mainOtherEntries) {
            final JSONObject rowJsonObj;
            if (row instanceof Map) {
                rowJsonObj = new JSONObject((Map) row);
            } else {
                // 这个可能是一个 JsonObject
                rowJsonObj = (JSONObject) row;
            }
            JSONObject realObj = rowJsonObj.getJSONObject(realCardKey);
            realNumberSet.add(realObj.getString("number"));
        }
    }

    /**
     * 获得真实卡片number和id的map
     *
     * @param orgId
     * @param realNumberSet
     * @return {number: realCardObj}
     */
    private Map<String, DynamicObject> getReal4Numbers(long orgId, Set<String> realNumberSet) {
        // Keeps only cards of the given organization whose number is in the set and whose
        // bizstatus is not DELETE, and the third filter requires id to equal masterid. If two
        // results share a number, the later one replaces the earlier one in the map.
        Map<String, DynamicObject> numAndIdMap = new HashMap<>(realNumberSet.size());
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("number", "in", realNumberSet),
                new QFilter("id", "=", "masterid", true),
                new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name()),
        };
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", Fa.comma("id", "number", "unit"), filters);
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            numAndIdMap.put(number, realCard);
        }
        return numAndIdMap;
    }

    /**
     * Validation runs only when at least one of the two entries has rows. The checks run in this
     * order: change type restrictions for main and then other entries, the required-field check,
     * and finally the real-card-field check on other entries.
     */
    private void checkNewImportDataValidator(BeforeImportDataEventArgs e, Long orgId, String changeTypeNumber, List<ChangeItem> changeItems) {
        JSONObject sourceData = new JSONObject(e.getSourceData());
        JSONArray mainEntries = sourceData.getJSONArray("main_changebillentry");
        JSONArray otherEntries = sourceData.getJSONArray("other_changebillentry");
        boolean mainEntryIsNull = mainEntries == null || mainEntries.isEmpty();
        boolean otherEntryIsNull = otherEntries == null || otherEntries.isEmpty();
        if (!mainEntryIsNull || !otherEntryIsNull) {
            Map<String, String> changeBillFieldMap = getChangeBillFieldMap();
            checkNotAllowImport4ChangeType(e, mainEntries, changeItems, true, changeBillFieldMap, changeTypeNumber);
            checkNotAllowImport4ChangeType(e, otherEntries, changeItems, false, changeBillFieldMap, changeTypeNumber);

            checkMustImportValidator(e, orgId, changeItems, mainEntries, otherEntries);

            //校验附属行实物卡片字段填报
            checkOtherEntryChangeReal(e, changeItems, otherEntries);
        }

    }

    /**
     * 校验附属变更卡片字段
     *
     * @param e
     * @param changeItems
     * @param otherEntries
     */
    private void checkOtherEntryChangeReal(BeforeImportDataEventArgs e, List<ChangeItem> changeItems, JSONArray otherEntries) {
        // Builds o_bef_ and o_aft_ column names from the bill fields of items whose topic is
        // fa_card_real; if there are none, no row can break the rule and the method returns.
        if (otherEntries == null || otherEntries.isEmpty()) {
            return;
        }
        Set<String> otherEntryRealFields = new HashSet<>(changeItems.size());
        for (ChangeItem changeItem : changeItems) {
            String topic = changeItem.getTopic();
            if ("fa_card_real".equals(topic)) {
                otherEntryRealFields.add(PREFIX_OTHER_BEF + changeItem.getBillField());
                otherEntryRealFields.add(PREFIX_OTHER_AFT + changeItem.getBillField());
            }
        }
        if (otherEntryRealFields.isEmpty()) {
            return;
        }

        // i counts every other-entry row, so each cancel message is tied to the row's position in
        // the entry. A column that is merely present, whatever its value, triggers the message,
        // and the break keeps it to one message per row.
        int i = 0;
        for (Object otherEntry : otherEntries) {
            final JSONObject rowJsonObj;
            rowJsonObj = new JSONObject((Map) otherEntry);
            for (Map.Entry<String, Object> entry : rowJsonObj.entrySet()) {
                if (otherEntryRealFields.contains(entry.getKey())) {
                    addCancelMessage(e, i, ResManager.loadKDString("\u526f\u8d26\u7c3f\u53d8\u66f4\u8be6\u60c5\u5206\u5f55\u4e0d\u5141\u8bb8\u53d8\u66f4\u5b9e\u7269\u5361\u7247\u5b57\u6bb5\u3002", "FaChangeBillEditPlugin_49", "fi-fa-formplugin", new Object[0]));
                    break;
                }
            }
            i++;
        }
    }

    /**
     * The required-field check applies only when the organization's change-empty parameter is on
     * and the change type has items; main rows are checked under m_aft_ names and other rows under
     * o_aft_ names.
     */
    private void checkMustImportValidator(BeforeImportDataEventArgs e, Long orgId, List<ChangeItem> changeItems, JSONArray mainEntries, JSONArray otherEntries) {
        //启用了【本次变更后为空等同于变更后无该字段值】且存在变更项目时，进行必填校验
        boolean changeNo = SystemParamHelper.getChangeEmptyParam(orgId);
        if (!changeNo || (changeItems == null || changeItems.isEmpty())) {
            return;
        }
        checkMustFieldDataIsNull(e, changeItems, mainEntries, PREFIX_MAIN_AFT);
        checkMustFieldDataIsNull(e, changeItems, otherEntries, PREFIX_OTHER_AFT);

    }

}

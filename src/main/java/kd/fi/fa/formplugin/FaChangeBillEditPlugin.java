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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.formplugin.change.ImportLinkedChangeHandler;
import kd.fi.fa.utils.FaChangeBillUtils;

/**
 * 卡片变更单编辑页面插件
 **/

@SuppressWarnings("unchecked")
public class FaChangeBillEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FaChangeBillEditPlugin.class);
    /**
     * Field numbers that must keep a value after a change on the main entry (prefix "m_aft_").
     * Loaded once per plugin instance and matched against ChangeItem.getNumber().
     */
    /**
     * Names of the fields that may not be changed to an empty value; checkMustInputDataIsNull
     * tests these when changeNo is set.
     */
    private final List<String> mustFields = FaChangeBillUtil.hasMustField();
    /**
     * Field numbers that must keep a value on the financial-card entry (prefix "o_aft_"). Also
     * loaded once per instance.
     */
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
        DynamicObject aftWorkLoadUnit = model.getEntryEntity(entityName).get(rowIndex)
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
        JSONObject sourceData = new JSONObject(e.getSourceData());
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
        // JSONObject, and a row without a real card adds none.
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
            if (realObj != null) {
                realNumberSet.add(realObj.getString("number"));
            }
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
        Map<String, DynamicObject> num2CardMap = new HashMap<>(realNumberSet.size());
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("number", "in", realNumberSet),
                new QFilter("id", "=", "masterid", true),
                new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name()),
        };
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", Fa.comma("id", "number", "unit"), filters);
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            num2CardMap.put(number, realCard);
        }
        return num2CardMap;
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
        if (otherEntries == null || otherEntries.isEmpty() || changeItems == null) {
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

    /*
     * Checks and completes imported rows of a fixed-asset change bill. Before import, rows are checked
     * for required after-change values and for fields the chosen change type may not change, and
     * physical card numbers are turned into id references. After import, afterImportData takes one of
     * two paths. New-template bills carry main_changebillentry and other_changebillentry rows with
     * m_/o_ before and after columns; old-template bills carry fieldentry rows. Both paths load
     * physical cards and financial cards, key financial cards by "realcardmasterid_depreuseId", and
     * rebuild realentry. bizDateProcess then fills blank business dates. Row errors go through
     * addCancelMessage with a row index.
     */
    /**
     * Maps each required change item to its after-change column, then scans every row and cancels
     * each one where that column is null. A prefix other than "m_aft_" or "o_aft_" selects
     * nothing, so the method returns without checking.
     */
    private void checkMustFieldDataIsNull(BeforeImportDataEventArgs e, List<ChangeItem> changeItems, JSONArray entries, String prefix) {
        // 校验必录字段
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // 必录字段名称 -> 变更后字段
        Map<String, String> displayName2ChangeField = new HashMap<>(changeItems.size());
        for (ChangeItem changeItem : changeItems) {
            String number = changeItem.getNumber();
            if (number != null && !number.isEmpty()) {
                // && binds tighter than ||, so this reads (main prefix and main must-field) or
                // (financial prefix and financial must-field).
                if (prefix.equals("m_aft_") && mustFields.contains(number) || prefix.equals("o_aft_") && mustFields4FinCard.contains(number)) {
                    // Example: prefix "m_aft_" and bill field "assetname" give the column
                    // "m_aft_assetname".
                    String changeField = prefix + changeItem.getBillField();
                    // After-change columns listed in AFT_FIN_CARRY_FIELDS are never treated as
                    // required here, even when the item is a must field.
                    if (!FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(changeField)) {
                        displayName2ChangeField.put(changeItem.getDisplayName(), changeField);
                    }
                }
            }
        }
        // No required column applies to these items, so the rows are not scanned.
        if (displayName2ChangeField.isEmpty()) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject json = entries.getJSONObject(i);
            for (Map.Entry<String, String> entry : displayName2ChangeField.entrySet()) {
                String changeField = entry.getValue();
                // get returns null both for a missing key and for an explicit null. An empty
                // string is not null and passes.
                if (json.get(changeField) == null) {
                    String cancelMessage = String.format(ResManager.loadKDString("必录字段%s不允许变更为空。", "FaChangeBillEditPlugin_33", "fi-fa-formplugin", new Object[0]), entry.getKey());
                    // The message is attached to row i, the row's position in the entries array.
                    addCancelMessage(e, i, cancelMessage);
                }
            }
        }
    }

    /**
     * Builds a whitelist of the before and after columns for the change type's items, then cancels
     * any row that fills another column with the same prefix. The message lists the display names
     * of the offending fields, taken from changeBillFieldMap.
     */
    private void checkNotAllowImport4ChangeType(BeforeImportDataEventArgs e, JSONArray entries, List<ChangeItem> changeItems, boolean isMainEntry, Map<String, String> changeBillFieldMap, String changeTypeNumber) {
        String befPrefix = isMainEntry ? "m_bef_" : "o_bef_";
        String aftPrefix = isMainEntry ? "m_aft_" : "o_aft_";
        // 原币原值
        String originalChgField = isMainEntry ? "m_originalval_chg" : "o_originalval_chg";
        // 当前变更类型允许导入的字段
        Set<String> canChangeFields = new HashSet<>();
        // 将允许变更字段加入集合
        if (CollectionUtils.isNotEmpty(changeItems)) {
            for (ChangeItem item : changeItems) {
                String number = item.getNumber();
                // 卡片变更前
                canChangeFields.add(befPrefix + item.getBillField());
                // 卡片变更后
                canChangeFields.add(aftPrefix + item.getBillField());
                // The original-value change column is allowed only when the change type includes
                // the item numbered "originalval".
                if ("originalval".equals(number)) {

                    // 原币原值
                    canChangeFields.add(originalChgField);
                }
            }
        }
        // The whitelist is built first, but with no rows there is nothing to check.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        int i = 0;
        for (Object row : entries) {
            Set<String> fields = new HashSet<>(16);
            // Each element is cast to a Map and copied into a JSONObject. A non-map element would
            // throw ClassCastException.
            JSONObject rowJsonObj = new JSONObject((Map<String, Object>) row);
            for (Map.Entry<String, Object> entry : rowJsonObj.entrySet()) {
                String key = entry.getKey();
                // 只处理卡片或者原币原值的数据
                if (!key.startsWith(befPrefix) && !key.startsWith(aftPrefix) && !originalChgField.equals(key)) {
                    continue;
                }
                if (canChangeFields.contains(key)) {
                    continue;
                }
                // A Set is used, so a display name appears at most once per row.
                fields.add(changeBillFieldMap.get(key));
            }
            if (CollectionUtils.isNotEmpty(fields)) {
                String cancelMessage = String.format(ResManager.loadKDString("变更类型：%1$s，不允许变更:%2$s字段。",
                        "FaChangeBillEditPlugin_44",
                        "fi-fa-formplugin",
                        new Object[]{}), changeTypeNumber, String.join("、", fields));
                addCancelMessage(e, i, cancelMessage);
            }
            // i advances for every row, including rows without errors, so message indexes match
            // row positions.
            i++;
        }
    }

    /**
     * Returns a map from the property names of both change-bill entries to their localized display
     * names. The map is built once per request and held in ThreadCache under the request trace id.
     */
    private Map<String, String> getChangeBillFieldMap() {
        return (Map) ThreadCache.get(RequestContext.get().getTraceId(), () -> {
            Map<String, String> fieldNumber2Name = new HashMap<>(256);
            // Metadata is read from the fa_change_dept entity type. Its two entry properties are
            // cast to EntryProp to reach their row properties.
            DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("fa_change_dept").getProperties();
            DataEntityPropertyCollection mainProps = ((EntryProp) properties.get("main_changebillentry")).getDynamicCollectionItemPropertyType().getProperties();
            DataEntityPropertyCollection otherProps = ((EntryProp) properties.get("other_changebillentry")).getDynamicCollectionItemPropertyType().getProperties();
            for (IDataEntityProperty mainProp : mainProps) {
                String number = mainProp.getName();
                LocaleString displayName = mainProp.getDisplayName();
                if (number != null && displayName != null) {
                    fieldNumber2Name.put(number, displayName.getLocaleValue());
                }
            }

            // Other-entry properties are added after main-entry ones, so if a name appears in
            // both, the other-entry display name wins.
            for (IDataEntityProperty otherProp : otherProps) {
                String number = otherProp.getName();
                LocaleString displayName = otherProp.getDisplayName();
                if (number != null && displayName != null) {
                    fieldNumber2Name.put(number, displayName.getLocaleValue());
                }
            }
            return fieldNumber2Name;
        });
    }


    /**
     * Resolves the physical card reference in each row of the given entry. Rows use m_realcard in
     * the main entry and o_realcard otherwise.
     */
    private void processImportReal(BeforeImportDataEventArgs e, JSONObject sourceData, Map<String, DynamicObject> num2CardMap, String entryField) {
        String cardField = "main_changebillentry".equals(entryField) ? "m_realcard" : "o_realcard";
        JSONArray entries = sourceData.getJSONArray(entryField);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (Object object : entries) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) object);
            JSONObject realCard = jsonObj.getJSONObject(cardField);
            if (realCard != null) {
                String assetNumber = realCard.getString("number");
                // A known card number is turned into an id reference. Setting importprop to "id"
                // and the looked-up id makes the importer bind by id instead of by number.
                if (num2CardMap.containsKey(assetNumber)) {
                    realCard.put("importprop", "id");
                    realCard.put("id", num2CardMap.get(assetNumber).getLong("id"));
                } else {
                    String msg = String.format(ResManager.loadKDString("根据编码[%s]找不到实物卡片。", "FaChangeBillEditPlugin_7", "fi-fa-formplugin", new Object[0]), assetNumber);
                    // Unknown card numbers are reported with index 0, whatever row they came from.
                    addCancelMessage(e, 0, msg);
                }
            }
        }
    }



    /**
     * Completes the bill after import. Common checks and change-item lookup come first, then the
     * new-template or old-template path, and finally business dates are filled. Any failed check
     * returns early, which also skips the date steps.
     */
    public void afterImportData(ImportDataEventArgs e) {
        if (!aftImportCommon(e)) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        Map<Object, DynamicObject> books = this.getBooks(org);
        // Change-empty system parameter for the bill's organisation id. It is passed as changeNo
        // to both template paths.
        boolean changeNo = SystemParamHelper.getChangeEmptyParam(org.getLong("id"));
        boolean isFutureBusiness = isFutureBusiness(e, books);
        DynamicObject changeType = (DynamicObject)model.getValue("changetype");
        // A null map means the change items could not be determined, and processing stops.
        Map<String, Object> changeItemsMap = getChangeItemsMap(e, changeType);
        if (changeItemsMap == null) {
            return;
        }
        Set<Long> cardChangeMapItems = getChangeItemMapping();
        // The layout of the source data decides between the two-entry template and the fieldentry
        // template.
        if (checkIsNewTemplate(e.getSourceData())) {
            this.checkRepeatCard(e);
            DynamicObject changeBill = model.getDataEntity(true);
            DynamicObjectCollection mainEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            DynamicObjectCollection otherEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
            // A true result stops the import, so cards are not loaded.
            if (this.checkAllDataHasChange(e, books, mainEntry, otherEntry)) {
                return;
            }

            JSONObject sourceData = new JSONObject(e.getSourceData());
            Map<String, JSONObject> cardAndDepUseNumber2Entry = new HashMap(4);
            JSONArray mainEntries = sourceData.getJSONArray("main_changebillentry");
            JSONArray otherEntries = sourceData.getJSONArray("other_changebillentry");
            // Both source arrays feed one lookup map. The boolean tells preProcessData whether
            // rows come from the main entry.
            this.preProcessData(cardAndDepUseNumber2Entry, mainEntries, true);
            this.preProcessData(cardAndDepUseNumber2Entry, otherEntries, false);

            Set<Long> realCardIds = new HashSet<>(model.getEntryRowCount("main_changebillentry"));
            Set<Long> depUseIds = new HashSet(4);
            // Collects physical card ids and depreciation-use ids from the model rows. With no
            // card ids there is nothing to link, so the method returns before any query.
            this.modeDataGetCardAndDepUseColl(mainEntry, otherEntry, realCardIds, depUseIds);
            if (realCardIds.isEmpty()) {
                return;
            }
            Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", new QFilter[]{new QFilter("id", "in", realCardIds)});
            Set<DynamicObject> assetBooks = new HashSet(4);

            // Only books whose depreuse id occurs in the imported rows are kept, which narrows the
            // financial card query.
            for(Map.Entry<Object, DynamicObject> entry : books.entrySet()) {
                Long depUseId = (entry.getValue()).getDynamicObject("depreuse").getLong("id");
                if (depUseIds.contains(depUseId)) {
                    assetBooks.add(entry.getValue());
                }
            }

            List<DynamicObject> fCards = this.queryFinCards(changeType, isFutureBusiness, realCardIds, assetBooks);
            Map<String, DynamicObject> masterIdAndDepUseId2FinCardMap = new HashMap(fCards.size());
            for (DynamicObject fCard : fCards) {
                // Example: master id 1001 and depreciation use 2002 give the key "1001_2002". A
                // later card with the same key replaces the earlier one.
                String key = fCard.getString("realcardmasterid") + "_" + fCard.getString(Fa.id("depreuse"));
                masterIdAndDepUseId2FinCardMap.put(key, fCard);
            }

            Map<String, String> cardField2Topic = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2MainChangeBefField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2MainChangeAftField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2OtherChangeBefField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2OtherChangeAftField = new HashMap<>(cardRealMap.size());
            for (Map.Entry<String, Object> entry : changeItemsMap.entrySet()) {
                // 格式为 <topic>:<cardField>[:<billField>]
                String topicAndCardField = entry.getKey();
                // A key with no colon would make split[1] throw ArrayIndexOutOfBoundsException.
                String[] split = topicAndCardField.split(":");
                String topic = split[0];
                String cardField = split[1];
                // Example: "fa_card_fin:originalval" has no third part, so billField is
                // "originalval". This gives m_bef_originalval and m_aft_originalval, plus
                // o_bef_originalval and o_aft_originalval because the topic is fa_card_fin.
                String billField = split.length > 2 ? split[2] : cardField;
                cardField2Topic.put(cardField, topic);
                // 第一个实体
                cardField2MainChangeBefField.put(cardField, "m_bef_" + billField);
                cardField2MainChangeAftField.put(cardField, "m_aft_" + billField);

                // 第二个实体
                if ("fa_card_fin".equals(topic)) {
                    cardField2OtherChangeBefField.put(cardField, "o_bef_" + billField);
                    cardField2OtherChangeAftField.put(cardField, "o_aft_" + billField);
                }
            }
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // 清空原有数据，重新关联
            fieldEntry.clear();
            DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
            // Both realentry and fieldentry are rebuilt from scratch by the two calls below.
            realEntry.clear();
            // Shared by the main-entry and other-entry calls, along with fieldEntry, realEntry and
            // the handler.
            Set<Long> realEntryRealCardIds = new HashSet<>(cardRealMap.size());
            ImportLinkedChangeHandler handler = createLinkedChangeHandler(e, books, changeItemsMap);
            JSONArray mainSourceEntries = sourceData.getJSONArray("main_changebillentry");
            // The main entry is processed before the other entry, so the other-entry pass sees the
            // realentry and fieldentry rows already added.
            JSONArray otherSourceEntries = sourceData.getJSONArray("other_changebillentry");
            // 处理mainentry的数据
            this.mainAndOtherEntryValueProcess(e, changeItemsMap, cardChangeMapItems, changeNo, cardAndDepUseNumber2Entry, mainEntry, cardRealMap, masterIdAndDepUseId2FinCardMap, cardField2Topic, cardField2MainChangeBefField, cardField2MainChangeAftField, true, fieldEntry, realEntry, realEntryRealCardIds, books, handler, mainSourceEntries);
            // 处理otherentry的数据
            this.mainAndOtherEntryValueProcess(e, changeItemsMap, cardChangeMapItems, changeNo, cardAndDepUseNumber2Entry, otherEntry, cardRealMap, masterIdAndDepUseId2FinCardMap, cardField2Topic, cardField2OtherChangeBefField, cardField2OtherChangeAftField, false, fieldEntry, realEntry, realEntryRealCardIds, books, handler, otherSourceEntries);
        } else {
            DynamicObjectCollection fieldEntries = model.getEntryEntity("fieldentry");
            // A true result stops the old-template path before any card lookup.
            if (this.checkDataHasChange(e, books, fieldEntries)) {
                return;
            }
            this.checkRepeatChangeField(fieldEntries, e);
            Map<String, Boolean> isFutureMap = new HashMap<>(fieldEntries.size());
            Map<String, Date> bizDateMap = new HashMap<>(fieldEntries.size());
            // Fills per-row future-apply flags and business dates, which genRealAndFinEntry uses.
            this.handlerIsFutureAndBizDateMap(fieldEntries, isFutureMap, bizDateMap);
            Set<Object> cardNumberSet = fieldEntries.stream().map((v) -> {
                return v.get("assetnumber");
            }).collect(Collectors.toSet());
            // Cards are limited to the bill's organisation, the imported numbers and a bizstatus
            // other than DELETE, together with the id/masterid condition.
            QFilter[] filterRCard = new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("id", "=", "masterid", true), new QFilter("number", "in", cardNumberSet), new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())};
            Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", filterRCard);
            Set<Long> rCardIdSet = new HashSet<>(cardNumberSet.size());
            HashMap<String, DynamicObject> number2Card = new HashMap<>(cardNumberSet.size());
            // If two loaded cards share a number, the later one replaces the earlier one in
            // number2Card.
            for (DynamicObject rCard : cardRealMap.values()) {
                String rCardNumber = rCard.getString("number");
                number2Card.put(rCardNumber, rCard);
                rCardIdSet.add(rCard.getLong("id"));
            }

            DynamicObjectCollection fieldEntryColl = model.getDataEntity().getDynamicObjectCollection("fieldentry");
            // Depreciation uses come from the depreuse1 reference of each fieldentry row.
            Set<Long> dePreUseIds = fieldEntryColl.stream().map((v) -> {
                return v.getDynamicObject("depreuse1").getLong("id");
            }).collect(Collectors.toSet());
            Set<DynamicObject> assetBooks = new HashSet(2);
            for(Map.Entry<Object, DynamicObject> bookEntry : books.entrySet()) {
                Long depUseId = bookEntry.getValue().getDynamicObject("depreuse").getLong("id");
                if (dePreUseIds.contains(depUseId)) {
                    assetBooks.add(bookEntry.getValue());
                }
            }
            List<DynamicObject> fCards = this.queryFinCards(changeType, isFutureBusiness, rCardIdSet, assetBooks);
            // Same "realcardmasterid_depreuseId" key as the new-template path.
            Map<String, DynamicObject> MasterAndDepreUseId2FinCardMap = new HashMap<>(fCards.size());
            for (DynamicObject fCard : fCards) {
                StringBuilder key = new StringBuilder(fCard.getString("realcardmasterid"));
                key.append("_");
                key.append(fCard.getString(Fa.id("depreuse")));
                MasterAndDepreUseId2FinCardMap.put(key.toString(), fCard);
            }
            // 获取实物卡片分录
            DynamicObjectCollection realEntries = model.getEntryEntity("realentry");
            // realentry is emptied and rebuilt by genRealAndFinEntry.
            realEntries.clear();
            // 记录资产编码对应的分录行号
            Map<String, Set<Integer>> cardNum2IndexMap = new HashMap<>(16);
            // Groups row indexes by asset number. Example: "A01" on rows 0 and 3 gives {"A01": {0,
            // 3}}, and an unknown number gets a cancel message at its own row.
            for (int i = 0; i < fieldEntries.size(); ++i) {
                DynamicObject entry = fieldEntries.get(i);
                String number = (String)entry.get("assetnumber");
                if (!number2Card.containsKey(number)) {
                    // 错误信息：根据编码[%s]找不到实物卡片。
                    String msg = String.format(ResManager.loadKDString("根据编码[%s]找不到实物卡片。", "FaChangeBillEditPlugin_7", "fi-fa-formplugin", new Object[0]), number);
                    this.addCancelMessage(e, i, msg);
                } else {
                    Set<Integer> cardIndexSet = cardNum2IndexMap.get(number);
                    // isEmpty is true for a null set, so the first row for a number creates its
                    // index set.
                    if (CollectionUtils.isEmpty(cardIndexSet)) {
                        cardIndexSet = new HashSet<>(16);
                        cardNum2IndexMap.put(number, cardIndexSet);
                    }

                    cardIndexSet.add(i);
                }
            }
            this.genRealAndFinEntry(e, isFutureMap, bizDateMap, fCards, realEntries, cardNum2IndexMap);
            Set<Object> changeItemsPK = new HashSet<>();
            Map<String, Set<String>> originalImportedFields = new HashMap<>();
            // 存在错误则直接返回
            boolean oldTemplateErr = this.oldTemplateProcess(e, org, changeType, fieldEntries, number2Card, MasterAndDepreUseId2FinCardMap, changeItemsPK, changeNo, changeItemsMap, cardChangeMapItems, books, originalImportedFields);
            if (oldTemplateErr) {
                return;
            }

            // Runs after oldTemplateProcess because linkedChangeProcess needs
            // originalImportedFields. The collected item keys are written to changeitem last.
            this.checkAdjustDepre(e);
            this.checkChangeItems(e);
            this.linkedChangeProcess(e, books, changeItemsMap, originalImportedFields);
            model.setValue("changeitem", changeItemsPK.toArray(new Object[0]));
        }

        // Both template paths reach these steps only when no earlier check returned. Blank
        // business dates are filled first, then the reset for non-future applications.
        this.bizDateProcess(e, books);
        this.resetBizDateWhenNotFutureApply(books);
    }

    /**
     * Fills empty business dates. Rows with a blank date are collected with their depreciation use
     * and category long number by row index. Asset books and depreciation policy data are loaded
     * only for those uses, and setDefBizDate writes the defaults.
     */
    private void bizDateProcess(ImportDataEventArgs e, Map<Object, DynamicObject> books) {
        DynamicObject changeBill = this.getModel().getDataEntity(true);
        DynamicObject changeType = changeBill.getDynamicObject("changetype");
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        // Stays empty unless the change type is the system preset depreciation-method change for
        // workload. In that case each book's depreuse id maps to its current period end date.
        Map<Long, Date> depUseId2CurPeriodEndDate = new HashMap(books.size());
        if (isSysPreDepreMethod4Workload) {

            for(Map.Entry<Object, DynamicObject> entry : books.entrySet()) {
                DynamicObject assetBook = entry.getValue();
                depUseId2CurPeriodEndDate.put(assetBook.getLong(Fa.id("depreuse")), assetBook.getDate(Fa.dot(new String[]{"curperiod", "enddate"})));
            }
        }

        if (this.checkIsNewTemplate(e.getSourceData())) {
            DynamicObjectCollection mainEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            DynamicObjectCollection otherEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
            Set<Long> depUseIds = new HashSet(2);
            Map<Integer, String> mainIndex2CatLongNumber = new HashMap(mainEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, mainEntry, depUseIds, mainIndex2CatLongNumber, "m_bizdate", "m_depreuse", "m_fincard");
            Map<Integer, String> otherIndex2CatLongNumber = new HashMap(otherEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, otherEntry, depUseIds, otherIndex2CatLongNumber, "o_bizdate", "o_depreuse", "o_fincard");
            // Nothing is loaded when no row has a blank business date.
            if (!depUseIds.isEmpty()) {
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = new HashMap(depUseIds.size());
                Map<Long, DynamicObject> depUseId2AssetBook = new HashMap(depUseIds.size());
                this.getAssetBookAndDepreSystemInfo(changeBill, depUseIds, assetPolicyInfoList, depUseId2AssetBook);
                // The policy map and next-period map are passed to both setDefBizDate calls, so
                // the main and other entries share the same instances.
                Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap = new HashMap(mainIndex2CatLongNumber.size());
                Map<Long, DynamicObject> depUseId2NextPeriod = new HashMap(depUseIds.size());
                this.setDefBizDate(mainEntry, mainIndex2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "m_depreuse", "m_bizdate");
                this.setDefBizDate(otherEntry, otherIndex2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "o_depreuse", "o_bizdate");
            }
        } else {
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            Set<Long> depUseIds = new HashSet(2);
            Map<Integer, String> index2CatLongNumber = new HashMap(fieldEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, fieldEntry, depUseIds, index2CatLongNumber, "bizdate1", "depreuse1", "fincard1");
            // The old template uses the single fieldentry with the bizdate1, depreuse1 and
            // fincard1 columns, following the same steps as the new template.
            if (!depUseIds.isEmpty()) {
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = new HashMap(depUseIds.size());
                Map<Long, DynamicObject> depUseId2AssetBook = new HashMap(depUseIds.size());
                this.getAssetBookAndDepreSystemInfo(changeBill, depUseIds, assetPolicyInfoList, depUseId2AssetBook);
                Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap = new HashMap(index2CatLongNumber.size());
                Map<Long, DynamicObject> depUseId2NextPeriod = new HashMap(depUseIds.size());
                this.setDefBizDate(fieldEntry, index2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "depreuse1", "bizdate1");
            }
        }

    }

    /*
     * Supports importing a fixed-asset change bill, filling and checking entry data on the form's
     * model before the rows are accepted. Default business dates are worked out per row from each
     * depreciation use's asset book and the accounting policy of its depreciation system.
     * getBizDateIsNullData collects row indexes and use ids, getAssetBookAndDepreSystemInfo loads
     * books and policies for those ids, and setDefBizDate then reads both. Other methods check the
     * change date against book periods, drop rows whose depreciation use has no book, and compare card
     * values before and after each change. Each changed field is recorded, and a linked-change handler
     * can optionally run.
     */
	/**
	 * Runs only after getBizDateIsNullData has filled index2CatLongNumber and
	 * getAssetBookAndDepreSystemInfo has filled depUseId2AssetBook and assetPolicyInfoList. Each
	 * recorded row gets the begin date of either its book's current period or the next period,
	 * depending on the policy. The two remaining maps are caches that the caller can share across
	 * calls.
	 */
	private void setDefBizDate(DynamicObjectCollection entryData, Map<Integer, String> index2CatLongNumber
			, Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList, Map<Long, DynamicObject> depUseId2AssetBook, Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap
			, Map<Long, DynamicObject> depUseId2NextPeriod, String depUseField, String bizDateDateField) {
		for (Map.Entry<Integer, String> indexAndCatLongNumber : index2CatLongNumber.entrySet()) {
			Integer index = indexAndCatLongNumber.getKey();
			String catLongNumber = indexAndCatLongNumber.getValue();

			// Each index was taken from the same entry collection in getBizDateIsNullData, so it
			// points back to the row that had no business date.
			DynamicObject entry = entryData.get(index);
			long depUseId = entry.getLong(Fa.id(depUseField));
			DynamicObject assetBook = depUseId2AssetBook.get(depUseId);
			long depSystemId = assetBook.getLong("depresystem");
			// 找到会计政策信息
			List<Tuple<String, DynamicObject>> tupleList = assetPolicyInfoList.get(depSystemId);
			// The cache key is plain string concatenation, so category "01.02" with system id 1001
			// gives "01.021001". The policy lookup therefore runs once per category and system
			// pair.
			DynamicObject assetPolicyEntry = catLongNumberAndDepSystemId2PolicyMap.get(catLongNumber + depSystemId);
			if (assetPolicyEntry == null) {
				assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLongNumber, tupleList);
				catLongNumberAndDepSystemId2PolicyMap.put(catLongNumber + depSystemId, assetPolicyEntry);
			}
			// 变更处理方式为【为本期】则处理日期为资产账簿当前期间的期初
			if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
				entry.set(bizDateDateField, assetBook.getDate(Fa.dot("curperiod", "begindate")));
				// 变更处理方式为【为下期】则处理日期为当期下一期的期初
			} else {
				DynamicObject nextPeriod = null;
				// containsKey is used instead of a null check, so a use whose next period came
				// back null is still cached and PeriodUtil is not called again for it.
				if (!depUseId2NextPeriod.containsKey(depUseId)) {
					long curPeriodId = assetBook.getLong("curperiod");
					nextPeriod = PeriodUtil.getNextPeriod(curPeriodId, false);
					depUseId2NextPeriod.put(depUseId, nextPeriod);
				} else {
					nextPeriod = depUseId2NextPeriod.get(depUseId);
				}
				// With no next period the row's business date stays null.
				if (nextPeriod != null) {
					entry.set(bizDateDateField, nextPeriod.getDate("begindate"));
				}
			}
		}
	}

	/**
	 * Loads the books of the bill's org for the collected depreciation uses, then fills the two
	 * output maps in place, keyed by depreciation system and by depreciation use.
	 */
	private void getAssetBookAndDepreSystemInfo(DynamicObject changeBill, Set<Long> depUseIds, Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList, Map<Long, DynamicObject> depUseId2AssetBook) {
		// 从资产账簿中取出各个卡片的当前期间用于确定业务日期
		long orgId = changeBill.getLong(Fa.id("org"));
		DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", Fa.comma("depreuse", "depresystem", "curperiod", Fa.dot("curperiod", "begindate"))
				, new QFilter[] {
				new QFilter("org", "=", orgId),
				new QFilter("depreuse", "in", depUseIds),
		});
		// Distinct system ids mean the policy info is fetched once per depreciation system,
		// however many books share it.
		Object[] depSystemIds = assetBooks.stream().map(v -> v.getLong("depresystem")).distinct()
				.toArray();
		assetPolicyInfoList.putAll(AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depSystemIds));
		// Collectors.toMap throws IllegalStateException on a repeated key, so this expects at most
		// one book per depreciation use within the org.
		depUseId2AssetBook.putAll(assetBooks.stream().collect(Collectors.toMap(k -> k.getLong("depreuse"), v -> v)));
	}

	/**
	 * Only rows with an empty business date are touched. For the workload pre-depreciation-method
	 * change, the date comes straight from the current-period end-date map. Otherwise the row is
	 * only recorded for setDefBizDate, and its use id is added for the book query.
	 */
	private void getBizDateIsNullData(boolean isSysPreDepreMethod4Workload, Map<Long, Date> depUseId2CurPeriodEndDate, DynamicObjectCollection entryData, Set<Long> depUseIds
			, Map<Integer, String> index2CatLongNumber, String bizDateField, String depUseField, String finCardField) {
		for (int i = 0; i < entryData.size(); i++) {
			DynamicObject entry = entryData.get(i);
			if (entry.get(bizDateField) == null) {
				if (isSysPreDepreMethod4Workload) {
					// If the row's use is missing from the map, the lookup returns null and the
					// date stays empty.
					entry.set(bizDateField, depUseId2CurPeriodEndDate.get(entry.getLong(Fa.id(depUseField))));
				} else {
					DynamicObject finCard = entry.getDynamicObject(finCardField);
					DynamicObject depUse = entry.getDynamicObject(depUseField);

					// A row missing either card or use, or whose financial card has no asset
					// category, is never recorded and keeps a null date.
					if (finCard == null || depUse == null) {
						continue;
					}
					DynamicObject finAssetCat = finCard.getDynamicObject("assetcat");
					if (finAssetCat != null) {
						String catLongNumber = finAssetCat.getString("longnumber");
						depUseIds.add(depUse.getLong("id"));
						// 确定业务日期需要逐条判断，记录每条数据的索引和资产类别长编码
						index2CatLongNumber.put(i, catLongNumber);
					}
				}
			}
		}
	}

	/**
	 * Builds a map from depreciation use to current-period begin date out of the books. It then
	 * applies that date to the main, other and change-item entries of the bill on the model. If no
	 * book has a begin date, nothing changes.
	 */
	private void resetBizDateWhenNotFutureApply(Map<Object, DynamicObject> books) {
		DynamicObject changeBill = this.getModel().getDataEntity(true);
		// 构建当前期间的映射关系
		Map<Long, Date> depUseId2CurPeriodBeginDate = new HashMap<>(books.size());
		for (Map.Entry<Object, DynamicObject> entry : books.entrySet()) {
			DynamicObject assetBook = entry.getValue();
			// If two books share a depreciation use, the later one in iteration order overwrites
			// the earlier one.
			long depUseId = assetBook.getLong(Fa.id("depreuse"));
			Date beginDate = assetBook.getDate(Fa.dot("curperiod", "begindate"));
			if (beginDate != null) {
				depUseId2CurPeriodBeginDate.put(depUseId, beginDate);
			}
		}
		if (depUseId2CurPeriodBeginDate.isEmpty()) {
			return;
		}

		// 处理各分录的业务日期
		// 主卡片表体
		DynamicObjectCollection mainEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
		resetEntryBizDate(mainEntry, "m_isadjustdepre", "m_bizdate", "m_depreuse", depUseId2CurPeriodBeginDate);
		// 附属卡片表体
		DynamicObjectCollection otherEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
		resetEntryBizDate(otherEntry, "o_isadjustdepre", "o_bizdate", "o_depreuse", depUseId2CurPeriodBeginDate);
		// 变更项目表
		DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
		resetEntryBizDate(fieldEntry, "isadjustdepre1", "bizdate1", "depreuse1", depUseId2CurPeriodBeginDate);
	}

	/**
	 * Only rows whose adjust-depreciation flag is false and whose use has a known begin date are
	 * overwritten. Rows that adjust depreciation keep the date they already had.
	 */
	private void resetEntryBizDate(DynamicObjectCollection entryData, String isAdjustDepreField, String bizDateField,
								   String depUseField, Map<Long, Date> depUseId2CurPeriodBeginDate) {

		if (entryData == null || entryData.isEmpty()) {
			return;
		}
		for (DynamicObject entry : entryData) {
			boolean isAdjustDepre = entry.getBoolean(isAdjustDepreField);
			if (!isAdjustDepre) {
				DynamicObject depUse = entry.getDynamicObject(depUseField);
				if (depUse != null) {
					long depUseId = depUse.getLong("id");
					Date beginDate = depUseId2CurPeriodBeginDate.get(depUseId);
					if (beginDate != null) {
						entry.set(bizDateField, beginDate);
					}
				}
			}
		}
	}

	/**
	 * 创建联动变更处理器
	 *
	 * @param e           导入数据事件参数
	 * @param books       资产账簿映射
	 * @param changeItemsMap 变更项目映射
	 * @return 联动变更处理器，如果不需要处理联动变更则返回null
	 */
	private ImportLinkedChangeHandler createLinkedChangeHandler(ImportDataEventArgs e, Map<Object, DynamicObject> books,
	                                                            Map<String, Object> changeItemsMap) {
		// 获取单据模型
		IDataModel model = this.getModel();
		DynamicObject changeBill = model.getDataEntity(true);
		Map<String, Object> sourceDataTemp = e.getSourceData();
		// The bill's own islinkedchange value is used only when the source row carries that key
		// with a non-null value. Otherwise linked change is assumed.
		Object linkedChangeValue = sourceDataTemp.get("islinkedchange");
		boolean isLinkedChange;
		// 源数据未包含联动变更标识时默认按联动变更处理
		if (linkedChangeValue != null) {
			isLinkedChange = changeBill.getBoolean("islinkedchange");
		} else {
			isLinkedChange = true;
		}

		// 如果不是联动变更，则不需要特殊处理
		if (!isLinkedChange) {
			return null;
		}

		// 获取变更项目字段集合
		Set<String> changeItemFields = new HashSet<>();
		if (changeItemsMap != null) {
			for (String key : changeItemsMap.keySet()) {
				// Keys are colon-separated, and the first two parts form a dotted field. For
				// example "fa_card_fin:originalval" becomes "fa_card_fin.originalval", the same
				// topic.field form used for actual changed fields. Keys with fewer than two parts
				// are ignored.
				String[] parts = key.split(":");
				if (parts.length >= 2) {
					changeItemFields.add(parts[0] + "." + parts[1]);
				}
			}
		}
		DynamicObject org = (DynamicObject) model.getValue("org");
		// Needs org set on the model, because its id is read directly. The flag obtained here is
		// handed to the handler.
		boolean changeNo = SystemParamHelper.getChangeEmptyParam(org.getLong("id"));

		// 创建联动变更处理器
		return new ImportLinkedChangeHandler(model, changeNo, changeItemFields, books);
	}

	/**
	 * 处理联动变更
	 *
	 * @param e           导入数据事件参数
	 * @param books       资产账簿映射
	 * @param changeItemsMap 变更项目映射
	 * @param originalImportedFields 原始导入字段
	 */
	private void linkedChangeProcess(ImportDataEventArgs e, Map<Object, DynamicObject> books,
	                                 Map<String, Object> changeItemsMap,
	                                 Map<String, Set<String>> originalImportedFields) {
		// 获取单据模型
		IDataModel model = this.getModel();
		DynamicObject changeBill = model.getDataEntity(true);
		Map<String, Object> sourceDataTemp = e.getSourceData();
		// Decides linked change the same way createLinkedChangeHandler does, then also runs the
		// old-template processing on the whole source row.
		Object linkedChangeValue = sourceDataTemp.get("islinkedchange");
		boolean isLinkedChange;
		// 源数据未包含联动变更标识时默认按联动变更处理
		if (linkedChangeValue != null) {
			isLinkedChange = changeBill.getBoolean("islinkedchange");
		} else {
			isLinkedChange = true;
		}

		// 如果不是联动变更，则不需要特殊处理
		if (!isLinkedChange) {
			return;
		}

		// 获取变更项目字段集合
		Set<String> changeItemFields = new HashSet<>();
		if (changeItemsMap != null) {
			for (String key : changeItemsMap.keySet()) {
				String[] parts = key.split(":");
				if (parts.length >= 2) {
					changeItemFields.add(parts[0] + "." + parts[1]);
				}
			}
		}
		DynamicObject org = (DynamicObject) model.getValue("org");
		boolean changeNo = SystemParamHelper.getChangeEmptyParam(org.getLong("id"));

		// 创建联动变更处理器并执行处理
		ImportLinkedChangeHandler handler = new ImportLinkedChangeHandler(model, changeNo, changeItemFields, books);
		// 老模板：处理变更项目
		JSONObject sourceData = new JSONObject(sourceDataTemp);
		// A null map of original imported fields is replaced with an empty one, so the handler
		// always receives a map.
		handler.processOldTemplate(sourceData,
				originalImportedFields != null ? originalImportedFields : new HashMap<>());
	}


	/**
	 * Returns true only when the change date is later than the current-period end of a book
	 * flagged ismainbook. Along the way it adds a cancel message if the date is empty, and one for
	 * every book whose current period begins after the date. The loop never breaks early, so
	 * several messages can be added.
	 */
	private boolean isFutureBusiness(ImportDataEventArgs e, Map<Object, DynamicObject> books) {
		IDataModel model = this.getModel();
		Date changeDate = (Date) model.getValue("changedate");
		boolean isFutureBusiness = false;
		if (changeDate == null) {
			// With no change date the books are not examined and the method returns false.
			addCancelMessage(e,0,ResManager.loadKDString("记账日期不能为空。", "FaChangeBillEditPlugin_4", "fi-fa-formplugin", new Object[0]));
		} else {
			for (Map.Entry<Object, DynamicObject> bookEntry : books.entrySet()) {
				DynamicObject book = bookEntry.getValue();
				if (book.getBoolean("ismainbook") && changeDate.compareTo(book.getDate("curperiod.enddate")) > 0) {
					isFutureBusiness = true;
				}
				//记账日期不允许在当前期间之前
				if (changeDate.compareTo(book.getDate("curperiod.begindate")) < 0) {
					DynamicObject depreUse = book.getDynamicObject("depreuse");
					addCancelMessage(e,0,String.format(ResManager.loadKDString("记账日期早于账簿折旧用途为%s的当前期间，不允许操作。", "FaChangeBillEditPlugin_5", "fi-fa-formplugin", new Object[0]),depreUse.getString("name")));
				}
			}
		}
		return isFutureBusiness;
	}

	/**
	 * Returns true when the import should stop. Before that, it removes in place any main or other
	 * entry whose depreciation use has no book, which changes the caller's collections.
	 */
	private boolean checkAllDataHasChange(ImportDataEventArgs e, Map<Object, DynamicObject> books, DynamicObjectCollection mainEntry, DynamicObjectCollection otherEntry) {
		// 过滤掉不是当前账簿的数据
		Set<Long> depUseIdSet = books.values().stream().map(v -> v.getLong(Fa.id("depreuse"))).collect(Collectors.toSet());
		// Rows are removed through the iterator, so the collection can be changed while it is
		// being traversed.
		Iterator<DynamicObject> mIterator = mainEntry.iterator();
		while (mIterator.hasNext()) {
			DynamicObject next = mIterator.next();
			long depUseId = next.getLong(Fa.id("m_depreuse"));
			if (!depUseIdSet.contains(depUseId)) {
				// 移除掉无用数据，后面不需要处理
				mIterator.remove();
			}
		}
		Iterator<DynamicObject> oIterator = otherEntry.iterator();
		while (oIterator.hasNext()) {
			DynamicObject next = oIterator.next();
			long depUseId = next.getLong(Fa.id("o_depreuse"));
			if (!depUseIdSet.contains(depUseId)) {
				// 移除掉无用数据，后面不需要处理
				oIterator.remove();
			}
		}
		// 没有可变数据直接提示错误
		if (mainEntry.isEmpty() && otherEntry.isEmpty()) {
			addCancelMessage(e, 0, ResManager.loadKDString("没有可变更数据。", "FaChangeBillEditPlugin_40", "fi-fa-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 旧模板：移除折旧用途不属于当前账簿的变更项目行；没有可变更的行时提示错误并返回true。
	 */
	private boolean checkDataHasChange(ImportDataEventArgs e, Map<Object, DynamicObject> books, DynamicObjectCollection fieldEntries) {
		// 过滤掉不是当前账簿的数据
		Set<Long> depUseIdSet = books.values().stream().map(v -> v.getLong(Fa.id("depreuse"))).collect(Collectors.toSet());
		fieldEntries.removeIf(next -> !depUseIdSet.contains(next.getLong(Fa.id("depreuse1"))));
		// 没有可变数据直接提示错误
		if (fieldEntries.isEmpty()) {
			addCancelMessage(e, 0, ResManager.loadKDString("没有可变更数据。", "FaChangeBillEditPlugin_40", "fi-fa-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * Handles either the main or the other entries, chosen by isMain. For each row it resolves the
	 * real and financial cards and optionally runs the linked-change handler. Each mapped card
	 * field then gets its before value, an after value from the old-template JSON when present,
	 * and a change comparison. Changed fields go to fieldEntry, and real and financial entries are
	 * generated only for rows that really changed.
	 */
	private void mainAndOtherEntryValueProcess(ImportDataEventArgs e, Map<String, Object> changeItemsMap, Set<Long> cardChangeMapItems, boolean changeNo,
											   Map<String, JSONObject> cardAndDepUseNumber2Entry,
											   DynamicObjectCollection entity, Map<Object, DynamicObject> cardRealMap,
											   Map<String, DynamicObject> masterIdAndDepUseId2FinCardMap, Map<String, String> cardField2Topic,
											   Map<String, String> cardField2ChangeBefField, Map<String, String> cardField2ChangeAftField,
											   boolean isMain, DynamicObjectCollection fieldEntry, DynamicObjectCollection realEntry, Set<Long> realEntryRealCardIds,
											   Map<Object, DynamicObject> books, ImportLinkedChangeHandler handler, Object sourceObj) {
		if (entity == null || entity.isEmpty()) {
			return;
		}
		//fa_card_real、fa_card_fin类型
		EntryFieldNames fieldNames = new EntryFieldNames(isMain);
		// Entity metadata is read once here and reused for every row and field.
		MainEntityType realEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
		MainEntityType finEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
		//遍历main_changebillentry或other_changebillentry分录
		for (int i = 0; i < entity.size(); i++) {
			DynamicObject entry = entity.get(i);
			DynamicObject real = entry.getDynamicObject(fieldNames.realCard);
			DynamicObject depUse = entry.getDynamicObject(fieldNames.depUse);
			if (real == null || depUse == null) {
				continue;
			}
			long masterId = real.getLong("masterid");
			//通过实物卡片分录中masterid的值反查实物卡片单据数据包
			DynamicObject realCard = cardRealMap.get(masterId);
			if (realCard == null) {
				continue;
			}
			//检查卡片状态
			String cardNumber = realCard.getString("number");
			// Status failures only add messages, and processing of the row continues.
			validateCardStatus(e, i, realCard, cardNumber);
			long depUseId = depUse.getLong("id");
			//以“实物卡片masterid_折旧用途id”作为key关联财务卡片
			String finCardKey = masterId + "_" + depUseId;
			if (!masterIdAndDepUseId2FinCardMap.containsKey(finCardKey)) {
				// 当前资产未维护到当前账簿，提示出去
				addCancelMessage(e, i, ResManager.loadKDString("找不到对应的财务卡片。", "FaChangeBillEditPlugin_15", "fi-fa-formplugin", new Object[0]));
				continue;
			}
			entry.set(fieldNames.finCard, masterIdAndDepUseId2FinCardMap.get(finCardKey));

			// 联动变更处理
			if (handler != null) {
				// 获取财务卡片数据
				DynamicObject fullFinCard = masterIdAndDepUseId2FinCardMap.get(finCardKey);
				String aftPrefix = isMain ? "m_aft_" : "o_aft_";
				String befPrefix = isMain ? "m_bef_" : "o_bef_";
				// 获取资产账簿用于联动计算
				DynamicObject assetBook = handler.getAssetBookByDepUse(depUseId);
				// 按行号获取当前行的导入源数据
				JSONObject sourceEntry = handler.getSourceEntry(sourceObj, i);
				handler.linkedChangeForNewTemplate(entry, sourceEntry, realCard, fullFinCard, assetBook, aftPrefix, befPrefix);
			}

			// 标识是否有不同
			boolean isChange = false;
			// 记录实际变更字段
			Set<String> actualChangedFieldSet = new HashSet<>();
			// 遍历所有的变更项
			for (Map.Entry<String, String> entryMap : cardField2Topic.entrySet()) {
				String field = entryMap.getKey();
				String topic = entryMap.getValue();

				validateLeaseContractField(e, i, realCard, realEntityType, finEntityType, topic, field, changeItemsMap, cardChangeMapItems);

				//获取实物或财务卡片变更前数据
				DynamicObject finCard = masterIdAndDepUseId2FinCardMap.get(finCardKey);
				// The topic decides whether the before value is read from the real card or the
				// financial card.
				Object cardValue = "fa_card_real".equals(topic) ? realCard.get(field) : finCard.get(field);
				String chgBefField = cardField2ChangeBefField.get(field);
				// A field with no before-field mapping is skipped after the lease-contract check,
				// so it is never compared.
				if (chgBefField == null) continue;
				//设置主附属分录_bef_前面的字段
				//当期累计折旧和折旧额字段需单独处理取值
				cardValue = processCurPeriodAccumDepAndDepAmount(books, cardValue, finCard, "fa_card_fin".equals(topic), field);
				entry.set(chgBefField, cardValue);
				String depUseNumber = depUse.getString("number");

				// The old-template JSON rows are keyed by card number and use number, for example
				// "FA001_U01".
				String cardAndDepUseNumber = cardNumber + "_" + depUseNumber;
				//获取数据包中卡片变更后值
				JSONObject jsonObject = cardAndDepUseNumber2Entry.get(cardAndDepUseNumber);
				String chgAftField = cardField2ChangeAftField.get(field);
				// With no JSON row, the after value is whatever the entry already holds from
				// import or from the handler.
				if (jsonObject != null) {
					// 老模板：处理变更后值
					processAfterValueAssignment(e, i, entry, fieldNames, topic, field, cardValue,
							chgBefField, chgAftField, jsonObject, finCard, cardNumber, depUseNumber,
							realCard, cardField2Topic, isMain);
				}
				//获取主附属分录_bef_和_aft_前面的值
				Object beforeValue = FaUtils.getValueFromDy(entry, chgBefField);
				Object afterValue = FaUtils.getValueFromDy(entry, chgAftField);

				//比较主附属分录上之前和之后是否变更，并且在变更项目表录入变更记录
				boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
				if (changeStatus) {
					isChange = true;
					// 记录实际变更字段
					actualChangedFieldSet.add(topic + "." + field);
					genFieldEntry(fieldEntry, isMain, entry, topic + "." + field, beforeValue, afterValue);
				}
				
				// 校验折旧相关字段的取值
				validateDepreFieldNotEmpty(e, i, changeNo, field, chgAftField, entry, finCard, finEntityType);

				// 按资产单位校验后值部门
				validateDeptByAssetUnit(e, i, field, chgAftField, entry, realCard, cardNumber);
			}
			// The decisions about whether the adjust-depreciation flag may be entered are based on
			// the fields that actually changed, not on every mapped field.
			boolean skipDisableAdjustDepreCheck = checkSkipDisableAdjustDepre(actualChangedFieldSet);
			// 检查是否允许录入"是否调整折旧"字段
			// 读取录入的"是否调整折旧"值
			boolean isAdjustDepreForCheck = entry.getBoolean(fieldNames.isAdjustDepre);
			boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
			checkNewImportAdjustDepre(e, i, cardField2Topic, realEntityType, finEntityType, isAdjustDepreForCheck, isSystemPreChange4Workload, skipDisableAdjustDepreCheck, isMain, actualChangedFieldSet);

			// A row with no changed field gets a cancel message and produces no real or financial
			// entries.
			if (!isChange) {
				addCancelMessage(e, i, ResManager.loadKDString("变更前后数据没有发生变化，请检查数据。", "FaChangeBillEditPlugin_43", "fi-fa-formplugin", new Object[0]));
			} else {
				// 生成实物卡片和财务卡片分录数据
				genRealAndFinEntry(isMain, realEntry, realEntryRealCardIds, fieldNames.finCard, entry, depUse, realCard);
			}
		}
	}
	/**
	 * Holds the entry field names for one side, with the "m_" prefix for main entries and the "o_"
	 * prefix for other entries, so the same loop can process both collections.
	 */
	static class EntryFieldNames {
		final String realCard;
		final String finCard;
		final String depUse;
		final String originalValChg;
		final String accumDepChg;
		final String aftWorkLoadUnit;
		final String aftDepAmount;
		final String aftPreUsingAmount;
		final String isAdjustDepre;

		EntryFieldNames(boolean isMain) {
			realCard = isMain ? "m_realcard" : "o_realcard";
			finCard = isMain ? "m_fincard" : "o_fincard";
			depUse = isMain ? "m_depreuse" : "o_depreuse";
			originalValChg = isMain ? "m_originalval_chg" : "o_originalval_chg";
			accumDepChg = isMain ? "m_accumdepre_chg" : "o_accumdepre_chg";
			aftWorkLoadUnit = isMain ? "m_aft_workloadunit" : "o_aft_workloadunit";
			aftDepAmount = isMain ? "m_aft_depredamount" : "o_aft_depredamount";
			aftPreUsingAmount = isMain ? "m_aft_preusingamount" : "o_aft_preusingamount";
			isAdjustDepre = isMain ? "m_isadjustdepre" : "o_isadjustdepre";
		}
	}

	/**
	 * Both checks run on their own, so a card that is neither in bill status "C" nor in business
	 * status "READY" gets two messages for the same row.
	 */
	private void validateCardStatus(ImportDataEventArgs e, int rowIndex, DynamicObject realCard, String cardNumber) {
		if (!"C".equals(realCard.get("billstatus"))) {
			addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("资产卡片“%s”未审核。", "FaChangeBillEditPlugin_8", "fi-fa-formplugin", new Object[0]), cardNumber));
		}
		if (!"READY".equals(realCard.get("bizstatus"))) {
			addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("资产卡片“%s”未就绪。", "FaChangeBillEditPlugin_9", "fi-fa-formplugin", new Object[0]), cardNumber));
		}
	}

    /*
     * Validates rows of an imported asset change bill against the asset's real card and financial
     * card, and fills in the derived "after" and "change" columns for each row. Each problem is
     * reported through addCancelMessage with the import event and the row index.
     * processAfterValueAssignment is the central step: it fills the after value, reconciles the change
     * column for original value and accumulated depreciation, checks workload precision and recomputes
     * the expected life for day-based depreciation. Separate validators cover lease-contract cards,
     * depreciation fields that must not be empty, departments outside the asset unit and compatibility
     * with adjust-depreciation. genRealAndFinEntry then nests financial entries under one real-card
     * entry per card, and the isMain flag switches column names between the "m_" and "o_" prefixes.
     */
    /**
     * Rejects the row when the card's sourceflag is LEASECONTRACT or INITLEASECONTRACT
     * (case-insensitive) and the change item for this topic and field is in cardChangeMapItems, because such
     * fields must be changed through a lease change. The display name in the message comes from
     * the real-card entity type when the topic is fa_card_real, and from the financial-card type
     * otherwise.
     */
    private void validateLeaseContractField(ImportDataEventArgs e, int rowIndex, DynamicObject realCard, MainEntityType realEntityType, 
                                             MainEntityType finEntityType, String topic, String field,
                                             Map<String, Object> changeItemsMap, Set<Long> cardChangeMapItems) {

        Object changeItemIdObj = findChangeItemByTopicAndNumber(changeItemsMap, topic, field);
        // No change item is configured for this topic and field, so there is nothing to check.
        if (changeItemIdObj == null) {
            return;
        }
        // The id is parsed from its string form, so either a numeric or a string value in the map
        // works; a non-numeric value throws NumberFormatException.
        Long changeItemId = Long.parseLong(changeItemIdObj.toString());
        String sourceFlag = realCard.getString("sourceflag");
        boolean isLeaseContract = "LEASECONTRACT".equalsIgnoreCase(sourceFlag)
                || "INITLEASECONTRACT".equalsIgnoreCase(sourceFlag);
        if (isLeaseContract && cardChangeMapItems.contains(changeItemId)) {
            DynamicProperty property = "fa_card_real".equals(topic)
                ? realEntityType.getProperty(field) : finEntityType.getProperty(field);
            String fieldName = property.getDisplayName().getLocaleValue();
            addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString(
                "资产%1$s的%2$s需要通过租赁变更进行变更。", "FaChangeBillEditPlugin_14",
                "fi-fa-formplugin", new Object[0]), realCard.getString("number"), fieldName));
        }
    }

    /**
     * Expects the card's current value to be in chgBefField already. The order matters: the after
     * value is filled first, then the change column is reconciled against it, and the
     * day-depreciation override runs last so that it wins.
     */
    private void processAfterValueAssignment(ImportDataEventArgs e, int rowIndex, DynamicObject entry, 
                                              EntryFieldNames fieldNames, String topic, String field, 
                                              Object cardValue, String chgBefField, 
                                              String chgAftField, JSONObject jsonObject,
                                              DynamicObject finCard, String cardNumber, String depUseNumber,
                                              DynamicObject realCard,
                                              Map<String, String> cardField2Topic,
                                              boolean isMain) {
        boolean isOriginalChg = "fa_card_fin".equals(topic) && "originalval".equals(field);
        boolean isAccumDepChg = "fa_card_fin".equals(topic) && "accumdepre".equals(field);

        // The after value is derived only when the import left it blank and the field is in
        // AFT_FIN_CARRY_FIELDS; otherwise the imported after value is kept and only its precision
        // is checked.
        if (jsonObject.get(chgAftField) == null && FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(chgAftField)) {
            if (isOriginalChg) {
                setChgOrAftValue(fieldNames.originalValChg, entry, cardValue, chgBefField, jsonObject, chgAftField);
            } else if (isAccumDepChg) {
                setChgOrAftValue(fieldNames.accumDepChg, entry, cardValue, chgBefField, jsonObject, chgAftField);
            } else {
                // For preresidualval and preusingamount, a non-zero after value already on the
                // entry is kept instead of being overwritten by the card value; zero counts as
                // unset.
                boolean isPreResidualLinked = "preresidualval".equals(field) 
                    && entry.getBigDecimal(chgAftField).compareTo(BigDecimal.ZERO) != 0;

                boolean isPreUsingAmountLinked = "preusingamount".equals(field) 
                    && entry.getBigDecimal(chgAftField).compareTo(BigDecimal.ZERO) != 0;

                if (!isPreResidualLinked && !isPreUsingAmountLinked) {
                    entry.set(chgAftField, cardValue);
                }
            }
        } else {
            // This call acts only on depredamount and preusingamount of fa_card_fin; every other
            // field returns at once.
            newTemplateDepAmtAndPreUsDepAmtPrecision(e, fieldNames.aftWorkLoadUnit, fieldNames.aftDepAmount, fieldNames.aftPreUsingAmount,
                    rowIndex, entry, cardNumber, field, topic, finCard, depUseNumber, jsonObject);
        }

        // Example: before is 1000 and after is 1200, so a change of 200 is written when the import
        // left it blank; if the import gave 150, the row is rejected.
        if (isOriginalChg) {
            validateValueChange(e, rowIndex, entry, chgBefField, chgAftField, fieldNames.originalValChg, jsonObject, cardNumber, depUseNumber,
                ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，卡片原值加原值变动不等于变更后原值，请检查数据。",
                "FaChangeBillEditPlugin_42", "fi-fa-formplugin", new Object[0]));
        }

        if (isAccumDepChg) {
            validateValueChange(e, rowIndex, entry, chgBefField, chgAftField, fieldNames.accumDepChg, jsonObject, cardNumber, depUseNumber,
                ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，卡片累计折旧加累计折旧变动不等于变更后累计折旧，请检查数据。",
                "FaChangeBillEditPlugin_50", "fi-fa-formplugin", new Object[0]));
        }

        // When the row also changes usemonth and the method is day-based, the after preusingamount
        // is replaced by a day count, overriding any value set above.
        boolean isPreUsingAmountChg4DayDepre = "fa_card_fin".equals(topic) && "preusingamount".equals(field);
        if (isPreUsingAmountChg4DayDepre && cardField2Topic.containsKey("usemonth")) {
            Integer preUsingAmountNew = getPreUsingAmount4DayDepre(realCard, finCard, entry, isMain);
            if (preUsingAmountNew != null) {
                entry.set(chgAftField, preUsingAmountNew);
            }
        }
    }

    /**
     * Computes the change as after minus before. If the import gave no change value, the computed
     * one is written; otherwise the two must be equal by compareTo, so 200 and 200.00 match. The
     * message is formatted with the card number and the depreciation-use number.
     */
    private void validateValueChange(ImportDataEventArgs e, int rowIndex, DynamicObject entry,
                                      String chgBefField, String chgAftField, String chgField,
                                      JSONObject jsonObject, String cardNumber, String depUseNumber,
                                      String errorMsg) {
        BigDecimal aftVal = entry.getBigDecimal(chgAftField);
        BigDecimal befVal = entry.getBigDecimal(chgBefField);
        BigDecimal chg = aftVal.subtract(befVal);

        if (jsonObject.get(chgField) == null) {
            entry.set(chgField, chg);
        } else {
            BigDecimal existChg = entry.getBigDecimal(chgField);
            if (existChg.compareTo(chg) != 0) {
                addCancelMessage(e, rowIndex, String.format(errorMsg, cardNumber, depUseNumber));
            }
        }
    }

    /**
     * Applies only when changeNo is true and either the after depreciation method is empty or the
     * after preusingamount is zero. The row is rejected when an asset policy exists for the card's
     * book and category and its nodepre flag is false. When no policy is found, the row passes.
     */
    private void validateDepreFieldNotEmpty(ImportDataEventArgs e, int rowIndex, boolean changeNo, String field, 
                                             String chgAftField, DynamicObject entry, DynamicObject finCard,
                                             MainEntityType finEntityType) {
        boolean depMethodIsNull = "depremethod".equals(field) && entry.getDynamicObject(chgAftField) == null;
        boolean preUsingAmountIsNull = "preusingamount".equals(field) 
            && BigDecimal.ZERO.compareTo(entry.getBigDecimal(chgAftField)) == 0;

        if (changeNo && (depMethodIsNull || preUsingAmountIsNull)) {
            long assetBookId = finCard.getLong(Fa.id("assetbook"));
            long assetCatId = finCard.getLong(Fa.id("assetcat"));

            DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
            if (policyEntry != null && !policyEntry.getBoolean("nodepre")) {
                String disPlayName = finEntityType.getProperty(field).getDisplayName().getLocaleValue();
                addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString(
                    "卡片需计提，%s不允许变更为空。", "FaChangeBillEditPlugin_34",
                    "fi-fa-formplugin", new Object[0]), disPlayName));
            }
        }
    }

    /**
     * Only headusedept and mgtdept are checked. The after department id is tested against the
     * card's org and assetunit, and the message wording depends on which of the two fields failed.
     */
    private void validateDeptByAssetUnit(ImportDataEventArgs e, int rowIndex, String field, String chgAftField,
                                          DynamicObject entry, DynamicObject realCard, String cardNumber) {
        if ("headusedept".equals(field) || "mgtdept".equals(field)) {
            DynamicObject org = realCard.getDynamicObject("org");
            DynamicObject assetUnit = realCard.getDynamicObject("assetunit");

            boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, 
                entry.getLong(Fa.id(chgAftField)));
            if (!checkResult) {
                String errorMsg = "headusedept".equals(field)
                    ? ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内",
                    "FaChangeBillEditPlugin_20", "fi-fa-formplugin", new Object[0])
                    : ResManager.loadKDString("资产“%s”的管理部门不在当前资产组织的可用范围之内。",
                    "FaChangeBillEditPlugin_41", "fi-fa-formplugin", new Object[0]);
                String formatError = String.format(errorMsg, cardNumber);
                addCancelMessage(e, rowIndex, formatError);
            }
        }
    }

    /**
     * Returns true only when the set mixes at least one field in ENABLE_MODIFY_IS_ADJUST_DEPRE
     * with at least one field outside it. Example: {allowed, disallowed} gives true; an empty set
     * or a set with only one kind gives false.
     */
    private boolean checkSkipDisableAdjustDepre(Set<String> actualChangedFieldSet) {
        boolean hasEnableAdjust = false;
        boolean hasDisableAdjust = false;

        for (String changedField : actualChangedFieldSet) {
            if (FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changedField)) {
                hasEnableAdjust = true;
            } else {
                hasDisableAdjust = true;
            }
        }

        return hasEnableAdjust && hasDisableAdjust;
    }

    /**
     * Looks only at fields that actually changed. A change is rejected when adjust-depreciation is
     * requested, the field is not in the allowed set, and neither the workload pre-change flag nor
     * the mixed-set skip flag is set.
     */
    private void checkNewImportAdjustDepre(ImportDataEventArgs e, int rowIndex, Map<String, String> cardField2Topic,
                                           MainEntityType realEntityType, MainEntityType finEntityType,
                                           boolean isAdjustDepre, boolean isSystemPreChange4Workload,
                                           boolean skipDisableAdjustDepreCheck, boolean isMain,
                                           Set<String> actualChangedFieldSet) {
        for (Map.Entry<String, String> entryMap : cardField2Topic.entrySet()) {
            String checkField = entryMap.getKey();
            String checkTopic = entryMap.getValue();
            // The "topic.field" key is the same form used by actualChangedFieldSet and
            // ENABLE_MODIFY_IS_ADJUST_DEPRE.
            String fullField = checkTopic + "." + checkField;
            if (!actualChangedFieldSet.contains(fullField)) {
                continue;
            }
            // For a non-main depreciation use, fa_card_real fields are not checked here.
            if (isMain || !"fa_card_real".equals(checkTopic)) {
                // Fields that may not be changed with "adjust depreciation" checked are rejected
                boolean isEnabledFieldOfChange = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(fullField);
                if (!isEnabledFieldOfChange && isAdjustDepre && !isSystemPreChange4Workload
                        && !skipDisableAdjustDepreCheck) {
                    DynamicProperty prop;
                    if ("fa_card_real".equals(checkTopic)) {
                        prop = realEntityType.getProperty(checkField);
                    } else {
                        prop = finEntityType.getProperty(checkField);
                    }
                    String displayName = prop.getDisplayName().getLocaleValue();
                    addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("%s不能做未来适用的变更，请修改。",
                            "FaChangeBillEditPlugin_48", "fi-fa-formplugin", new Object[0]), displayName));
                }
            }
        }
    }

    /**
     * The precision is looked up only when the entry has no after workload unit. In that case the
     * card's own workloadunit is used, and with no unit on either side the precision is zero.
     */
    private void newTemplateDepAmtAndPreUsDepAmtPrecision(ImportDataEventArgs e, String aftWorkLoadUnitField, String changeDepAmountField,
        String changePreUsingAmtField, int i, DynamicObject entry, String cardNumber, String field, String topic,
        DynamicObject finCard, String depUseNumber, JSONObject jsonObject) {
        if (!"fa_card_fin".equals(topic)
            || !("depredamount".equals(field) || "preusingamount".equals(field))) {
            return;
        }
        int precision;
        DynamicObject workLoadUnit = entry.getDynamicObject(aftWorkLoadUnitField);
        if (workLoadUnit == null) {
            workLoadUnit = finCard.getDynamicObject("workloadunit");
            if (workLoadUnit == null) {
                // With precision 0 only whole numbers pass; for example, 12.5 is rejected.
                precision = 0;
                checkDepAmountOrPreDepUsingAmtPrecision(e, changeDepAmountField, changePreUsingAmtField, i, cardNumber, field, depUseNumber,
                    jsonObject, precision);
            } else {
                // When the loaded unit object already carries a precision property, it is used
                // directly; otherwise the precision is read from bd_measureunits by id.
                if (workLoadUnit.getDataEntityType().getProperties().containsKey("precision")) {
                    precision = workLoadUnit.getInt("precision");
                    checkDepAmountOrPreDepUsingAmtPrecision(e, changeDepAmountField, changePreUsingAmtField, i, cardNumber, field, depUseNumber,
                        jsonObject, precision);
                    return;
                }
                long workLoadUnitId = workLoadUnit.getLong("id");
                // The value is cached per thread under the unit id, so rows sharing a unit trigger
                // one query. A unit record that is not found yields precision 0.
                precision = (Integer) ThreadCache.get("changeBillImport_precision" + workLoadUnitId, () -> {
                    DynamicObject bdMeasureUnit = QueryServiceHelper.queryOne("bd_measureunits", "precision",
                                                            new QFilter[]{new QFilter("id", "=", workLoadUnitId)});
                    return bdMeasureUnit == null ? 0 : bdMeasureUnit.getInt("precision");
                });
                checkDepAmountOrPreDepUsingAmtPrecision(e, changeDepAmountField, changePreUsingAmtField, i, cardNumber, field, depUseNumber,
                    jsonObject, precision);
            }
        }
    }

    /**
     * When the import supplied a change value, after equals before plus change (1000 + 200 gives
     * 1200); otherwise after takes the card value.
     */
    private void setChgOrAftValue(String chgField, DynamicObject entry, Object cardValue, String chgBefField,
        JSONObject jsonObject, String chgAftField) {
        if (jsonObject.get(chgField) != null) {
            BigDecimal befVal = entry.getBigDecimal(chgBefField);
            BigDecimal chg = entry.getBigDecimal(chgField);
            BigDecimal aftVal = befVal.add(chg);
            entry.set(chgAftField, aftVal);
        } else {
            entry.set(chgAftField, cardValue);
        }
    }

    /**
     * Reads the raw imported values from jsonObject, not from the entry, and skips a value that is
     * absent. A value fails when rounding it HALF_UP to the precision changes it: at precision 2,
     * 3.456 becomes 3.46 and is rejected, while 3.450 compares equal to 3.45 and passes. Any field
     * other than depredamount is treated as preusingamount.
     */
    private void checkDepAmountOrPreDepUsingAmtPrecision(ImportDataEventArgs e, String changeDepAmountField, String changePreUsingAmtField,
        int rowIndex, String cardNumber, String field, String depUseNumber, JSONObject jsonObject, int precision) {
        if ("depredamount".equals(field)) {
            BigDecimal depAmount = jsonObject.getBigDecimal(changeDepAmountField);
            if (depAmount != null) {
                BigDecimal depAmountScale = depAmount.setScale(precision, RoundingMode.HALF_UP);
                if (depAmount.compareTo(depAmountScale) != 0) {
                    addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，变更后的已折旧寿命：%3$s，精度超过最大小数精度：%4$s，请检查数据。",
                        "FaChangeBillEditPlugin_51", "fi-fa-formplugin", new Object[0]),
                        cardNumber, depUseNumber, depAmount.toPlainString(), precision));
                }
            }
        } else {
            BigDecimal preUsingAmt = jsonObject.getBigDecimal(changePreUsingAmtField);
            if (preUsingAmt != null) {
                BigDecimal preUsingAmtScale = preUsingAmt.setScale(precision, RoundingMode.HALF_UP);
                if (preUsingAmt.compareTo(preUsingAmtScale) != 0) {
                    addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，变更后的预计寿命：%3$s，精度超过最大小数精度：%4$s，请检查数据。",
                        "FaChangeBillEditPlugin_52", "fi-fa-formplugin", new Object[0]),
                        cardNumber, depUseNumber, preUsingAmt.toPlainString(), precision));
                }
            }
        }
    }

    /**
     * Returns null unless the card's depreciation method type is in DAYDEPRE_SET, the use month
     * changed while preusingamount stayed the same, and capitdate is set. Otherwise it returns the
     * number of days between capitdate and capitdate plus the after use months; for example, 12
     * months gives 365 or 366 days.
     */
    private Integer getPreUsingAmount4DayDepre(DynamicObject realCard, DynamicObject finCard, DynamicObject entry, boolean isMain) {
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        if (depreMethod == null) {
            return null;
        }
        String methodType = depreMethod.getString("type");
        if (!SystemDepreMethod.DAYDEPRE_SET.contains(methodType)) {
            return null;
        }

        // The "m_" columns belong to the main depreciation use and the "o_" columns to the other.
        String befUseMonthField = isMain ? "m_bef_usemonth" : "o_bef_usemonth";
        String aftUseMonthField = isMain ? "m_aft_usemonth" : "o_aft_usemonth";
        String befPreUsingAmountField = isMain ? "m_bef_preusingamount" : "o_bef_preusingamount";
        String aftPreUsingAmountField = isMain ? "m_aft_preusingamount" : "o_aft_preusingamount";
        int befUseMonth = entry.getInt(befUseMonthField);
        int aftUseMonth = entry.getInt(aftUseMonthField);
        int befPreUsingAmount = entry.getInt(befPreUsingAmountField);
        int aftPreUsingAmount = entry.getInt(aftPreUsingAmountField);
        if (befUseMonth != aftUseMonth && befPreUsingAmount == aftPreUsingAmount) {
            Date capitDate = finCard.getDate("capitdate");
            if (capitDate == null) {
                return null;
            }
            Date endDate = DateUtil.addMonth(capitDate, aftUseMonth);
            return DateUtil.getDiffDays(capitDate, endDate);
        }
        return null;
    }

    /**
     * Keeps one real-card entry per card masterid: a new entry is created, and its masterid added
     * to realEntryRealCardIds, when the id is not in the set, and otherwise the financial entry is
     * appended to the existing entry whose realcard id matches.
     */
    private void genRealAndFinEntry(boolean isMain, DynamicObjectCollection realEntry, Set<Long> realEntryRealCardIds, String changeFinField, DynamicObject entry, DynamicObject depUse, DynamicObject realCard) {
        if (!realEntryRealCardIds.contains(realCard.getLong("masterid"))) {
            // 如果卡片集合没有此资产，则新增
            realEntryRealCardIds.add(realCard.getLong("masterid"));
            DynamicObject realNewEntry = realEntry.addNew();
            realNewEntry.set("realcard", realCard);
            genFinEntry(changeFinField, entry, depUse, isMain, realNewEntry);
        } else {
            // 如果卡片集合有此资产，追加分录
            DynamicObject realExistsEntry = realEntry.stream().filter(v -> (v.get(Fa.id("realcard")).equals(realCard.getLong("masterid")))).findFirst().get();
            genFinEntry(changeFinField, entry, depUse, isMain, realExistsEntry);
        }
    }

    /**
     * Appends one financial entry holding the depreciation use, the financial card read from
     * changeFinField, the card's currency, and the adjust-depreciation flag and business date read
     * from the prefixed columns.
     */
    private void genFinEntry(String changeFinField, DynamicObject entry, DynamicObject depUse, boolean isMain, DynamicObject realEntry) {
        String changeIsAdjustDepField = isMain ? "m_isadjustdepre" : "o_isadjustdepre";
        String changeBizDateField = isMain ? "m_bizdate" : "o_bizdate";
        // 单据行下的卡片明细分录
        DynamicObjectCollection finEntry = realEntry.getDynamicObjectCollection("finentry");
        DynamicObject finNewEntry = finEntry.addNew();
        finNewEntry.set("depreuse", depUse);
        DynamicObject finCard = entry.getDynamicObject(changeFinField);
        finNewEntry.set("fincard", finCard);
        finNewEntry.set("currency", finCard.get("currency"));
        finNewEntry.set("isadjustdepre", entry.getBoolean(changeIsAdjustDepField));
        finNewEntry.set("bizdate", entry.getDate(changeBizDateField));
    }

    /*
     * Builds and checks the rows of a fixed-asset change bill imported from a template. Each row names
     * an asset number, a depreciation use, a field display name and an after value. oldTemplateProcess
     * resolves each field to a real-card or financial-card property and fills the real card, financial
     * card and currency. It reads the before value from the matching card, converts the after value
     * and adds cancel messages when a check fails. A second pass fixes quantity precision using units
     * gathered in the shared unitMap, then item-class values become base-data ids and unchanged rows
     * are dropped. The other helpers build field rows, collect card and use ids, key template rows by
     * number, and cache the change items each change type allows.
     */
	/**
	 * 生成单据 “字段”值
	 * @param isMain 是否主单体
	 * @param entry 主单体 或子单体
	 * @param field 字段名 此时为编码
	 * @param beforeValue 变更前值
	 * @param afterValue 变更后值
	 */
	private void genFieldEntry(DynamicObjectCollection fieldEntry, boolean isMain, DynamicObject entry, String field, Object beforeValue, Object afterValue) {

		// The m_ and o_ prefixes choose the main-entry or other-entry column set, so the rest of
		// the method reads the same logical columns from either entry.
		String changeRealField = isMain ? "m_realcard" : "o_realcard";
		String changeFinField = isMain ? "m_fincard" : "o_fincard";
		String changeIsAdjustDepField = isMain ? "m_isadjustdepre" : "o_isadjustdepre";
		String changeBizDateField = isMain ? "m_bizdate" : "o_bizdate";
		String changeReasonField = isMain ? "m_reason" : "o_reason";
		String changeChgModeField = isMain ? "m_changemode" : "o_changemode";
		String changeDelModeField= isMain ? "m_deletemode" : "o_deletemode";
		String changeAddModeField = isMain ? "m_addmode" : "o_addmode";
		// The new row is appended to fieldEntry first and filled in place; realCard and finCard
		// must be non-null because their fields are read without checks.
		DynamicObject addNewEntry = fieldEntry.addNew();
		DynamicObject realCard = entry.getDynamicObject(changeRealField);
		DynamicObject finCard = entry.getDynamicObject(changeFinField);
		addNewEntry.set("realcard1", realCard);
		addNewEntry.set("assetnumber", realCard.getString("number"));
		addNewEntry.set("depreuse1", finCard.getDynamicObject("depreuse"));
		addNewEntry.set("currency1", finCard.getDynamicObject("currency"));
		addNewEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
		addNewEntry.set("fincard1", finCard);
		addNewEntry.set("field", field);
		// BigDecimal values are stored as plain strings, so a value of 1E+3 is kept as "1000"
		// rather than in scientific notation.
		if (beforeValue instanceof BigDecimal) {
			beforeValue = ((BigDecimal) beforeValue).toPlainString();
		}
		addNewEntry.set("beforevalue", beforeValue);
		if (afterValue instanceof BigDecimal) {
			afterValue = ((BigDecimal) afterValue).toPlainString();
		}
		addNewEntry.set("aftervalue", afterValue);
		addNewEntry.set("reason", entry.getString(changeReasonField));
		addNewEntry.set("isadjustdepre1", entry.getBoolean(changeIsAdjustDepField));
		addNewEntry.set("bizdate1", entry.getDate(changeBizDateField));
		addNewEntry.set("changemode", entry.getDynamicObject(changeChgModeField));
		addNewEntry.set("deletemode", entry.getDynamicObject(changeDelModeField));
		addNewEntry.set("addmode", entry.getDynamicObject(changeAddModeField));
	}

	/**
	 * Fills the caller's two sets from both entries; because they are sets, an asset or use
	 * appearing in both entries is stored once.
	 */
	private void modeDataGetCardAndDepUseColl(DynamicObjectCollection mainEntry, DynamicObjectCollection otherEntry, Set<Long> realCardIds, Set<Long> depUseIds) {
		modeEntryGetData(mainEntry, realCardIds, depUseIds, "m_realcard", "m_depreuse");

		modeEntryGetData(otherEntry, realCardIds, depUseIds, "o_realcard", "o_depreuse");
	}

	private void modeEntryGetData(DynamicObjectCollection entries, Set<Long> realCardIds, Set<Long> depUseIds, String realCardField, String depUseField) {
		// A null or empty collection adds nothing, and a row that has only a card or only a use
		// adds just the one that is present.
		if (entries != null && !entries.isEmpty()) {
			for (DynamicObject row : entries) {
				DynamicObject realCard = row.getDynamicObject(realCardField);
				if (realCard != null) {
					realCardIds.add(realCard.getLong("id"));
				}
				DynamicObject depUse = row.getDynamicObject(depUseField);
				if (depUse != null) {
					depUseIds.add(depUse.getLong("id"));
				}
			}
		}
	}


	/**
	 * 实盘模板预处理:将每行数据转为JSONObject并存入Map
	 * @param cardAndDepUseNumber2Entry 用于存储预处理后的实盘数据;Key-资产编码_折旧用途编码
	 * @param entries 实盘数据集
	 * @param isMain 是否主单体
	 */
	private void preProcessData(Map<String, JSONObject> cardAndDepUseNumber2Entry, JSONArray entries, Boolean isMain) {
		// Rows missing either card or use are skipped. A later row with the same key replaces an
		// earlier one; for example, card "A001" with use "01" gives the key "A001_01".
		if (entries != null && !entries.isEmpty()) {
			for (Object row : entries) {
				JSONObject rowJsonObj = new JSONObject((Map<String, Object>) row);
				// 实盘预处理
				JSONObject realObj = rowJsonObj.getJSONObject(isMain ? "m_realcard" : "o_realcard");
				JSONObject depUseObj = rowJsonObj.getJSONObject(isMain ? "m_depreuse" : "o_depreuse");
				if (realObj != null && depUseObj != null) {
					String cardNumber = realObj.getString("number");
					String depUseNumber = depUseObj.getString("number");
					cardAndDepUseNumber2Entry.put(cardNumber + "_" + depUseNumber, rowJsonObj);
				}
			}
		}
	}

	/**
	 * 获取变更项目与租赁变更类别设置的映射
	 * @return 变更项目id
	 */
	private Set<Long> getChangeItemMapping() {
		// An empty filter array reads every mapping row; only the cardchgitem ids are kept, and
		// the set collapses duplicates.
		DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[] {});
		return changeItemMaps.stream().map(t -> t.getLong("cardchgitem")).collect(Collectors.toSet());
	}

	/**
	 * 加载变更项目数据
	 * @param changeType 变更类别
	 * @return 变更项目集合
	 */
	private Map<String, Object> getChangeItemsMap(ImportDataEventArgs e, DynamicObject changeType) {
		// The result is cached per thread under the change type id, so later calls for the same
		// type in the same thread reuse the map without querying again.
		return (Map<String, Object>) ThreadCache.get("queryChangeItem4RealAndFin" + changeType.getLong("id"), () -> {
			QFilter qFilter = new QFilter("topic", "in", new String[] {"fa_card_real", "fa_card_fin"});
			DynamicObjectCollection query = QueryServiceHelper.query("fa_change_item",
					Fa.comma("id", "number", "topic", "changeapplykey"), new QFilter[] {qFilter});
			// When no real or financial change items exist, a cancel message goes on row 0 and the
			// lambda returns null instead of a map.
			if (query == null || query.size() == 0) {
				addCancelMessage(e, 0, ResManager.loadKDString("可变更项目数据异常。", "FaChangeBillEditPlugin_13", "fi-fa-formplugin", new Object[0]));
				return null;
			}
			DynamicObjectCollection changeTypeEntryList = changeType.getDynamicObjectCollection("changetypeentry");
			Set<Long> changeItemIdSet = new HashSet<>(changeTypeEntryList.size());
			// These are the ids of the change items listed on the change type's entries; only
			// items in this set enter the map.
			changeTypeEntryList.stream().forEach(t -> changeItemIdSet.add(t.getDynamicObject("changeitem").getLong("id")));
			Map<String, Object> changeItemsMap = new HashMap<>(query.size(), 1);
			for (DynamicObject item : query) {
				long changeItemId = item.getLong("id");
				if (changeItemIdSet.contains(changeItemId)) {
					String number = item.getString("number");
					String changeApplyKey = item.getString("changeapplykey");
					// billField falls back to the item number when changeapplykey is null, empty
					// or a single space. For topic fa_card_fin, number qty and no apply key, the
					// key is "fa_card_fin:qty:qty" and the value is the item id.
					String billField = changeApplyKey == null || changeApplyKey.isEmpty() || " ".equals(changeApplyKey)? number: changeApplyKey;
					String key = item.getString("topic") + ":" + number + ":" + billField;
					changeItemsMap.put(key, item.getLong("id"));
				}
			}
			return changeItemsMap;
		});
	}

	private Object findChangeItemByTopicAndNumber(Map<String, Object> changeItemsMap, String topic, String number) {
		// Matches on the prefix "topic:number:", ignoring the billField part; the trailing colon
		// stops number qty from matching qtyunit. It returns the first match in HashMap order, or
		// null when there is none.
		String key = topic + ":" + number + ":";
		for (Map.Entry<String, Object> entry: changeItemsMap.entrySet()) {
			if (entry.getKey().startsWith(key)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 处理实盘模板导入过程
	 * @param e 导入事件参数
	 * @param org      核算组织
	 * @param changeType  业务变更类型
	 * @param fieldEntries 实盘导入数据
	 * @param number2Card  资产编码-资产
	 * @param MasterAndDepreUseId2FinCardMap 资产id-使用情况id-财务卡片
	 * @param changeItemsPK 变更项目主键集合
	 * @param changeNo 是否可变更调整
	 * @param changeItemsMap 变更项目数据
	 * @param cardChangeMapItems 变更项目与租赁变更类别设置的映射
	 * @param books 账簿集合
	 */
	private boolean oldTemplateProcess(ImportDataEventArgs e, DynamicObject org, DynamicObject changeType, DynamicObjectCollection fieldEntries, HashMap<String, DynamicObject> number2Card,
				Map<String, DynamicObject> MasterAndDepreUseId2FinCardMap, Set<Object> changeItemsPK, boolean changeNo, Map<String, Object> changeItemsMap,
				Set<Long> cardChangeMapItems, Map<Object, DynamicObject> books, Map<String, Set<String>> originalImportedFields) {
		// genBaseDataAndItemClassMap fills these maps from the rows' field display names; the
		// base-data and item-class id lookups below are built from them.
		Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldCnName2tuple = new HashMap<>();
		Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldEnName2tuple = new HashMap<>();
		Map<String, Set<String>> changeFieldEnName2value = new HashMap<>();
		Map<String, String> itemClassTypeMap = new HashMap<>();
		Map<Integer, DynamicObject> index2ItemClassEntryMap = new HashMap<>(16);
		Map<String, Set<Integer>> basePropFieldVal2IndexSet = new HashMap<>(16);
		genBaseDataAndItemClassMap(e, changeType, fieldEntries,
				changeFieldCnName2tuple, changeFieldEnName2tuple, changeFieldEnName2value,
				itemClassTypeMap, index2ItemClassEntryMap, basePropFieldVal2IndexSet);
		Map<String, String> fieldCnName_CnValue2id = getBaseDataConverId(e, org, changeFieldEnName2tuple, changeFieldEnName2value, basePropFieldVal2IndexSet);
		Map<String, Set<String>> itemClassEntityMap = new HashMap<>();
		Map<String, Set<Integer>> itemClassEntityIdVal2IndexSet = new HashMap<>();
		Map<String, String> entryItemClassTypeEntity = new HashMap<>(index2ItemClassEntryMap.size(), 1);
		// A true result from this method means the import has been cancelled, so any helper
		// reporting true ends processing at once.
		if (processItemClassData(e, fieldEntries, number2Card, MasterAndDepreUseId2FinCardMap, itemClassTypeMap,
				index2ItemClassEntryMap, itemClassEntityMap, itemClassEntityIdVal2IndexSet, entryItemClassTypeEntity)) {
			return true;
		}
		Map<String, String> itemClassCnName_CnValueid = getItemClassBaseDataConverId(e, org, itemClassEntityMap, itemClassEntityIdVal2IndexSet);

		// i follows the position in fieldEntries; it is the row index passed to
		// getModel().setValue and to every cancel message and mustFieldEmptyMap entry.
		int i = -1;
		/* 用于存放变更前后的单位 */
		Map<String, Object> unitMap = new HashMap<>(fieldEntries.size());
		/* 用于存放必填项为空的行 */
		Map<Integer, Boolean> mustFieldEmptyMap = new HashMap<>(fieldEntries.size());

		for (DynamicObject entry : fieldEntries) {
			i++;
			boolean isRealProp;
			IDataEntityProperty prop;
			String field = entry.getString("field");
			String relatedUnitKey = "";

			Tuple<IDataEntityProperty, Boolean> fieldTuple = changeFieldCnName2tuple.get(field);
			prop = fieldTuple.item1;
			isRealProp = fieldTuple.item2;

			String prefix = isRealProp? "fa_card_real": "fa_card_fin";
			// The field is rewritten from its display name to "entity.property", such as
			// "fa_card_fin.qty". The second loop and the originalImportedFields grouping rely on
			// this form.
			entry.set("field", prefix + "." + prop.getName());

			Object beforeValue = null;
			DynamicObject realcard = number2Card.get(entry.get("assetnumber"));

			String aftValue = entry.getString("aftervalue");
			// A blank after value for these three quantity or depreciation fields is treated as 0
			// rather than as missing.
			if(StringUtils.isEmpty(aftValue) && ("preusingamount".equals(prop.getName()) || "depredamount".equals(prop.getName())||"accumdepre".equals(prop.getName()))){
				entry.set("aftervalue", 0);
			}


			// 变更后数据过长校验
			if (checkAfterData(e, i, prop.getName(), entry.getString("aftervalue"))) {
				return true;
			}

			// Rows whose asset number is unknown are flagged in mustFieldEmptyMap and skipped. The
			// flag keeps them out of the precision checks and the final change-status filter.
			if (realcard == null) {
				/* 标记资产信息为空的行 */
				mustFieldEmptyMap.put(i, true);
				continue;
			}
			// 设置实物卡片id
			entry.set("realcard1", realcard.get("id"));
			// Both the entry and the form model are updated at index i, so model rows are taken to
			// line up with fieldEntries.
			getModel().setValue("realcard1", realcard.get("id"), i);

			// The localized display name is passed to the required-field and fin-card checks so
			// their messages name the field as the user sees it.
			String disPlayName = prop.getDisplayName().getLocaleValue();
			// 判断必填项是否为空
			if (checkMustInputDataIsNull(e, changeNo, i, mustFieldEmptyMap, prop, aftValue, disPlayName)) continue;

			// 收集变更项目主键
			Object bChangeItemPK = findChangeItemByTopicAndNumber(changeItemsMap, prefix, prop.getName());
			if (bChangeItemPK != null) {
				changeItemsPK.add(bChangeItemPK);
			}

			// 数量型及项目类字段获取关联的单位字段
			relatedUnitKey = processQtyPropOrItemClassProp(changeItemsPK, changeItemsMap, relatedUnitKey, prop, prefix);

			// 租赁合同来源卡片的变更项目在租赁变更映射中时，需通过租赁变更进行变更
			String sourceFlag = realcard.getString("sourceflag");
			// For cards sourced from lease contracts, a mapped change item only adds a cancel
			// message; the loop keeps processing the row.
			if (("LeaseContract".equalsIgnoreCase(sourceFlag) || "InitLeaseContract".equalsIgnoreCase(sourceFlag)) && cardChangeMapItems.contains(bChangeItemPK)) {
				addCancelMessage(e, i, String.format(ResManager.loadKDString("资产%1$s的%2$s需要通过租赁变更进行变更。",
					"FaChangeBillEditPlugin_14", "fi-fa-formplugin", new Object[0]), realcard.getString("number"), field));
			}

			DynamicObject depreuse = (DynamicObject) entry.get("depreuse1");

			// The key has the form "realcardId_depreuseId", for example "1001_2002", and must
			// match the keys of MasterAndDepreUseId2FinCardMap.
			StringBuilder rid_duid_key = new StringBuilder(realcard.getString("id")); //assetKey
			rid_duid_key.append("_").append(depreuse.getPkValue()); //depKey
			// 直接用 资产id+使用情况id  构建key
			DynamicObject fCard = MasterAndDepreUseId2FinCardMap.get(rid_duid_key.toString());

			if(fCard != null) {
				//填充财务卡片和币别信息
				if (fillFinCardAndCurrency(e, changeNo, i, mustFieldEmptyMap, entry, prop, aftValue, disPlayName, fCard)) {
					continue;
				}

				// 是否为实盘字段
				if(isRealProp) {
					// Real-card fields take their before value from the real card, and
					// financial-card fields from the matched financial card.
					beforeValue = prop.getValue(realcard);
					// 变更前对象类型都只存id
					if (beforeValue instanceof DynamicObject) {
						// Object-valued before values are reduced to their primary key as a
						// string, matching how after values are stored.
						beforeValue = ((DynamicObject) beforeValue).getPkValue().toString();
					}
					// 此处特殊处理所有日期类型的数据
					if (beforeValue instanceof Timestamp) {
						// Timestamps are stored as date-only text, so any time part of the before
						// value is dropped.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						beforeValue = sdf.format(beforeValue);
					}
					// 收集变更前值
					if (StringUtils.isNotEmpty(relatedUnitKey)) {
						// unitMap keys have the form "bef" + unit field + card id, for example
						// "befunit1001"; checkAftValueQtyPrecision reads them back with the same
						// pattern.
						unitMap.put("bef" + relatedUnitKey + realcard.getString("id"), realcard.get(relatedUnitKey));
					}
				}  else {
					beforeValue = prop.getValue(fCard);
					// 变更前值为对象类型时，只存id
					if (beforeValue instanceof DynamicObject) {
						// 变更单的before和afavalue值，对于对象型字段，只存其id
						beforeValue = ((DynamicObject)beforeValue).getPkValue().toString();
					}
					// 此处特殊处理所有日期类型的数据
					if (beforeValue instanceof Timestamp) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						beforeValue = sdf.format(beforeValue);
					}
					// 收集变更前值
					if (StringUtils.isNotEmpty(relatedUnitKey)) {
						unitMap.put("bef" + relatedUnitKey + realcard.getString("id"), fCard.get(relatedUnitKey));
					}
				}

				// 基础数据处理
				if (prop instanceof BasedataProp && beforeValue == null) {
					// An empty base-data before value is recorded as 0L instead of null.
					beforeValue = 0L;
				}

				// 处理本期累计折旧及折旧额的变更前值
				beforeValue = processCurPeriodAccumDepAndDepAmount(books, beforeValue, fCard, !isRealProp, prop.getName());

				if (beforeValue instanceof BigDecimal) {
					beforeValue = ((BigDecimal) beforeValue).toPlainString();
				}

				// The before value is stored after the depreciation adjustment and plain-string
				// formatting, so BigDecimal values never reach the row in scientific notation.
				entry.set("beforevalue", beforeValue);

				// Item-class after values are converted with itemClassCnName_CnValueid;
				// itemClassSetValue later replaces them with base-data ids.
				if (prop instanceof ItemClassProp) {
					String afterValue = parseValue(entry.getString("aftervalue"), prop, itemClassCnName_CnValueid);
					entry.set("aftervalue", afterValue);
				} else {
					// 转化非项目类字段的变更后值
					String afterValue = parseValue(entry.getString("aftervalue"), prop, fieldCnName_CnValue2id);
					entry.set("aftervalue", afterValue);
				}

				// 校验金额精度
				if(prop instanceof AmountProp && checkAmountPrecisionHasError(e, i, entry, field, (AmountProp) prop, realcard)) return true;

				// 实物卡片使用部门和管理部门校验
				checkHeadUseDeptAndMgtDept(e, org, i, entry, realcard);

				collectAftUnit(unitMap, entry, prop, isRealProp, realcard, fCard);
			} else {
				// One row without a financial card stops the whole import, not just that row.
				addCancelMessage(e, i, ResManager.loadKDString("找不到对应的财务卡片。",
						"FaChangeBillEditPlugin_15", "fi-fa-formplugin", new Object[0]));
				return true;
			}
		}

		// 查询收集到的单位
		Set<Object> unitIds = unitMap.values().stream().filter(Long.class::isInstance).collect(Collectors.toSet());
		queryUnit(unitMap, unitIds);
		// 调整导入单据中的精度(必填项为空的不做处理)
		i = -1;
		for (DynamicObject fieldEntry : fieldEntries) {
			i++;
			String field = fieldEntry.getString("field");
			// Entries whose field is not in the "entity.property" form are skipped.
			String[] splits = field.split("\\.");
			if (splits.length != 2) {
				continue;
			}
			String entityName = splits[0];
			String fieldName = splits[1];
			DynamicProperty prop = EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
			// 调整导入单据中的精度(必填项为空的不做处理)
			checkAftValueQtyPrecision(e, i, unitMap, mustFieldEmptyMap, fieldEntry, prop);
			String name = prop.getName();
			Tuple<IDataEntityProperty, Boolean> tuple = changeFieldEnName2tuple.get(name);
			if (tuple == null) {
				continue;
			}
			Boolean isReal = tuple.item2;
			/*
			*   财务卡片的预计使用量或已使用量，变更后值非零时校验精度
			* */
			if (!Boolean.TRUE.equals(mustFieldEmptyMap.get(i)) && !isReal
					&& ("preusingamount".equals(name) || "depredamount".equals(name))) {
				BigDecimal aftValue = fieldEntry.getBigDecimal("aftervalue");
				// Null or zero after values are not checked, since a blank value was already set
				// to 0 in the first loop.
				if (aftValue == null || aftValue.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				// 精度校验
				checkDataPrecision(e, i, unitMap, fieldEntry, name, aftValue);
			}
		}
		// 项目类字段的变更后值转为基础数据id
		itemClassSetValue(index2ItemClassEntryMap, entryItemClassTypeEntity, itemClassCnName_CnValueid);

		// 记录每个资产和折旧用途原始导入的字段
		if (originalImportedFields != null) {
			for (DynamicObject entry : fieldEntries) {
				DynamicObject realCard = entry.getDynamicObject("realcard1");
				DynamicObject depUse = entry.getDynamicObject("depreuse1");
				if (realCard != null && depUse != null) {
					String groupKey = realCard.getLong("id") + "_" + depUse.getLong("id");
					String field = entry.getString("field");
					if (field != null && field.contains(".")) {
						originalImportedFields.computeIfAbsent(groupKey, k -> new HashSet<>()).add(field);
					}
				}
			}
		}

		// Rows flagged in mustFieldEmptyMap are always kept; every other row stays only when
		// FaChangeBillUtil.checkChangeStatus returns true for it with changeNo.
		fieldEntries.removeIf(next -> !Boolean.TRUE.equals(mustFieldEmptyMap.get(fieldEntries.indexOf(next))) && !FaChangeBillUtil.checkChangeStatus(next, changeNo));
		return false;
	}

	/**
	 * For each item-class row, the type property's key gives the entity id. The after value is
	 * then looked up as "entityId#aftervalue", and anything not found becomes "0".
	 */
	private void itemClassSetValue(Map<Integer, DynamicObject> index2ItemClassEntryMap, Map<String, String> entryItemClassTypeEntity, Map<String, String> itemClassCnName_CnValueid) {
		for (Map.Entry<Integer, DynamicObject> mapEntry : index2ItemClassEntryMap.entrySet()) {
			DynamicObject entry = mapEntry.getValue();
			String field = entry.getString("field");
			Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
			IDataEntityProperty prop = fieldTuple.item1;
			ItemClassProp itemClassProp = (ItemClassProp) prop;
			String typePropName = itemClassProp.getTypePropName();
			String key = genItemClassMapKey(entry, typePropName, false);
			String entityId = entryItemClassTypeEntity.get(key);
			String baseDataId = itemClassCnName_CnValueid.get(entityId + "#" + entry.getString("aftervalue"));
			if (StringUtils.isNotEmpty(baseDataId)) {
				entry.set("aftervalue", baseDataId);
			}	else {
				entry.set("aftervalue", String.valueOf(0));
			}
		}
	}

	private void checkAftValueQtyPrecision(ImportDataEventArgs e, int i, Map<String, Object> unitMap, Map<Integer, Boolean> mustFieldEmptyMap, DynamicObject fieldEntry, DynamicProperty prop) {
		if (!Boolean.TRUE.equals(mustFieldEmptyMap.get(i))
				&& prop instanceof QtyProp) {
			// 变更后单位为空时取变更前单位
			String relatedUnit = ((QtyProp)prop).getRelatedUnit();
			// Both quantities are read as BigDecimal from the strings set in the first loop.
			BigDecimal befQty = fieldEntry.getBigDecimal("beforevalue");
			BigDecimal aftQty = fieldEntry.getBigDecimal("aftervalue");
			DynamicObject realCard = fieldEntry.getDynamicObject("realcard1");
			DynamicObject befUnit, aftUnit;
			if (realCard != null) {
				 befUnit = (DynamicObject) unitMap.get("bef" + relatedUnit + realCard.getString("id"));
				// 调整前数量型字段精度
				if (befUnit != null) {
					// RoundingMode.valueOf(int) takes the legacy BigDecimal rounding constants.
					// With precision 2 and mode 4 (half-up), a before quantity of 1.235 becomes
					// 1.24.
					befQty = befQty.setScale(befUnit.getInt("precision"), RoundingMode.valueOf(befUnit.getInt("precisionaccount")));
					fieldEntry.set("beforevalue", befQty);
				}
				 aftUnit = (DynamicObject) unitMap.get("aft" + relatedUnit + realCard.getString("id"));
				// If no after unit was collected, the before unit's precision applies to the after
				// quantity.
				aftUnit = aftUnit == null? befUnit: aftUnit;
				if (aftUnit != null){
					// 如果该单位精度小于导入数据精度则提示
					if (aftQty.compareTo(aftQty.setScale(aftUnit.getInt("precision"), RoundingMode.valueOf(aftUnit.getInt("precisionaccount")))) != 0) {
						addCancelMessage(e, i,
							String.format(ResManager.loadKDString("%s：变更后的数量精度超过单位精度，引入失败。",
								"FaChangeBillEditPlugin_36", "fi-fa-formplugin", new Object[0]), prop.getDisplayName()));
						e.setCancel(true);
					} else {
						// 否则数据精度按其设定舍入
						aftQty = aftQty.setScale(aftUnit.getInt("precision"), RoundingMode.valueOf(aftUnit.getInt("precisionaccount")));
						fieldEntry.set("aftervalue", aftQty);
					}
				}
			}
		}
	}

    /*
     * Validates and prepares the rows of a fixed-asset change bill during import; each helper handles
     * one change entry (a field, its after value and the real or financial card it targets) and
     * reports problems as cancel messages for that row index. fillFinCardAndCurrency has to run before
     * the checks that read fincard1, currency1 and basecurrency1 from the entry. collectAftUnit
     * gathers the ids of changed unit fields, and queryUnit then swaps them for measure-unit records,
     * which checkDataPrecision reads under the same "aft" + field + card id key. The two ConverId
     * methods batch-resolve typed names or numbers of base data into ids and flag values that match
     * more than one record.
     */
	/**
	 * Replaces each unit id stored in unitMap with its bd_measureunits row (id, precision,
	 * precisionaccount), so the map is used in place. Ids with no matching row keep their raw
	 * value, and an empty id set skips the query entirely.
	 */
	private void queryUnit(Map<String, Object> unitMap, Set<Object> unitIds) {
		if (!unitIds.isEmpty()) {
			Map<Object, DynamicObject> unitDynMap = QueryServiceHelper
					.query("bd_measureunits",
							Fa.comma("id", "precision", "precisionaccount"),
							new QFilter[] { new QFilter("id", "in", unitIds) })
					.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v));
			// The loop matches on map values, not keys, so several cards that share one unit all
			// receive the same row object.
			for (Map.Entry<String, Object> entry : unitMap.entrySet()) {
				if (unitDynMap.containsKey(entry.getValue())) {
					entry.setValue(unitDynMap.get(entry.getValue()));
				}
			}
		}
	}

	/**
	 * Only unit-typed properties are recorded. The key is "aft" + property name + card id, e.g.
	 * property workloadunit on card 100 gives "aftworkloadunit100", the key checkDataPrecision
	 * later looks up. Real-card fields are keyed by the real card's id and all others by the
	 * financial card's id.
	 */
	private void collectAftUnit(Map<String, Object> unitMap, DynamicObject entry, IDataEntityProperty prop,
			boolean isRealProp, DynamicObject realcard, DynamicObject fCard) {
		if (prop instanceof UnitProp) {
			if (isRealProp) {
				unitMap.put("aft" + prop.getName() + realcard.getString("id"), entry.getLong("aftervalue"));
			} else {
				unitMap.put("aft" + prop.getName() + fCard.getString("id"), entry.getLong("aftervalue"));
			}
		}
	}


	/**
	 * Both department fields go through the same checker, which takes the organization, the card's
	 * asset unit and the new department id. A failed check adds a message for row i and cancels
	 * the whole import event, not just the row.
	 */
	private void checkHeadUseDeptAndMgtDept(ImportDataEventArgs e, DynamicObject org, int i,
			DynamicObject entry, DynamicObject realcard) {
		if ("fa_card_real.headusedept".equals(entry.get("field"))) {
			DynamicObject assetUnit = realcard.getDynamicObject("assetunit");
			boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org,
					assetUnit, entry.getLong("aftervalue"));
			if (!checkResult) {
				e.addCancelMessage(i, 0,
						String.format(
								ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内", "FaChangeBillEditPlugin_20",
										"fi-fa-formplugin"),
								realcard.get("number")));
				e.setCancel(Boolean.TRUE);
			}
		}
		if ("fa_card_real.mgtdept".equals(entry.get("field"))) {
			DynamicObject assetUnit = realcard.getDynamicObject("assetunit");
			boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org,
					assetUnit, entry.getLong("aftervalue"));
			if (!checkResult) {
				e.addCancelMessage(i, 0, String.format(ResManager.loadKDString(
						"资产“%s”的管理部门不在当前资产组织的可用范围之内。",
						"FaChangeBillEditPlugin_41", "fi-fa-formplugin"),
						realcard.get("number")));
				e.setCancel(Boolean.TRUE);
			}
		}
	}


	/**
	 * Returns true after reporting once the after value has more decimals than the currency this
	 * amount is controlled by. It relies on currency1 and basecurrency1, which
	 * fillFinCardAndCurrency set on the entry, and a missing currency counts as an error.
	 */
	private boolean checkAmountPrecisionHasError(ImportDataEventArgs e, int i, DynamicObject entry,
			String field, AmountProp prop, DynamicObject realcard) {
		if (prop.getControlPropName().equals("basecurrency")) {
			DynamicObject baseCurrencyDy = entry.getDynamicObject("basecurrency1");
			if (baseCurrencyDy == null) {
				addCancelMessage(e, i,
						String.format(
								ResManager.loadKDString("资产：%s本位币不存在。", "FaChangeBillEditPlugin_16",
										"fi-fa-formplugin"),
								realcard.get("number")));
				return true;
			}
			int amtPrecision = baseCurrencyDy.getInt("amtprecision");
			BigDecimal afterValue = entry.getBigDecimal("aftervalue");
			// Rounding mode 0 is ROUND_UP, so any nonzero digit beyond the precision changes the
			// value: with precision 2, 12.345 becomes 12.35 and is rejected, while 12.340 compares
			// equal to 12.34 and passes.
			if (afterValue.compareTo(afterValue.setScale(amtPrecision, 0)) != 0) {
				addCancelMessage(e, i, String.format(ResManager.loadKDString(
						"%s：变更后的金额精度超过本位币精度，引入失败。", "FaChangeBillEditPlugin_17", "fi-fa-formplugin"), field));
				return true;
			}
		}
		if (prop.getControlPropName().equals("currency")) {
			DynamicObject currencyDy = entry.getDynamicObject("currency1");
			if (currencyDy == null) {
				addCancelMessage(e, i,
						String.format(
								ResManager.loadKDString("资产：%s币别不存在。", "FaChangeBillEditPlugin_18",
										"fi-fa-formplugin"),
								realcard.get("number")));
				return true;
			}
			int amtPrecision = currencyDy.getInt("amtprecision");
			BigDecimal afterValue = entry.getBigDecimal("aftervalue");
			if (afterValue.compareTo(afterValue.setScale(amtPrecision, 0)) != 0) {
				addCancelMessage(e, i, String.format(
						ResManager.loadKDString("%s：变更后的金额精度超过币别精度，引入失败。",
								"FaChangeBillEditPlugin_19", "fi-fa-formplugin"),
						field));
				return true;
			}
		}
		return false;
	}


	/**
	 * For financial-card depreciation fields, takes this period's depreciation out of the before
	 * value, but only when the card's business period is its book's current period. Example:
	 * accumdepre 1000 with monthdepre 100 gives 900; depredamount is reduced by addidepreamount
	 * instead. Any other case returns the value unchanged.
	 */
	private Object processCurPeriodAccumDepAndDepAmount(Map<Object, DynamicObject> books,
			Object beforeValue, DynamicObject fCard, boolean isFin, String fieldNumber) {
		if (isFin) {
			if ("accumdepre".equals(fieldNumber) || "depredamount".equals(fieldNumber)) {
				long assetBookId = fCard.getLong(Fa.id("assetbook"));
				DynamicObject assetBook = books.get(assetBookId);
				// books is keyed by book id; a book missing from the map skips the adjustment.
				if (assetBook != null
						&& fCard.getLong(Fa.id("bizperiod")) == assetBook.getLong(Fa.id("curperiod"))) {
					if ("accumdepre".equals(fieldNumber)) {
						beforeValue = ((BigDecimal) beforeValue)
								.subtract(fCard.getBigDecimal("monthdepre"));
					}
					if ("depredamount".equals(fieldNumber)) {
						beforeValue = ((BigDecimal) beforeValue)
								.subtract(fCard.getBigDecimal("addidepreamount"));
					}
				}
			}
		}
		return beforeValue;
	}


	/**
	 * Always attaches the financial card and its currencies to the entry first, because the later
	 * precision checks read them from there. It returns true, after flagging row i in
	 * mustFieldEmptyMap, only when changeNo is set and the card's depreciation policy requires
	 * depreciation.
	 */
	private boolean fillFinCardAndCurrency(ImportDataEventArgs e, boolean changeNo, int i,
			Map<Integer, Boolean> mustFieldEmptyMap, DynamicObject entry, IDataEntityProperty prop,
			String aftValue, String disPlayName, DynamicObject fCard) {
		entry.set("fincard1", fCard);
		entry.set("currency1", fCard.get("currency"));
		entry.set("basecurrency1", fCard.get("basecurrency"));

		if (changeNo) {
			long assetBookId = fCard.getLong(Fa.id("assetbook"));
			long assetCatId = fCard.getLong(Fa.id("assetcat"));
			DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
			if (policyEntry != null) {
				boolean noDepre = policyEntry.getBoolean("nodepre");
				if (!noDepre) {
					// && binds tighter than ||: the check fails on an empty depremethod or on a
					// preusingamount of exactly zero. When no policy entry exists for the book and
					// category, nothing is checked.
					boolean noDepreAndEmpty = "depremethod".equals(prop.getName())
							&& Boolean.TRUE.equals(FaChangeBillUtil.checkEmptyField(aftValue))
							|| "preusingamount".equals(prop.getName())
							&& BigDecimal.ZERO.compareTo(entry.getBigDecimal("aftervalue")) == 0;
					if (noDepreAndEmpty) {
						mustFieldEmptyMap.put(i, true);
						addCancelMessage(e, i,
								String.format(
										ResManager.loadKDString(
												"卡片需计提，%s不允许变更为空。",
												"FaChangeBillEditPlugin_34", "fi-fa-formplugin"),
										disPlayName));
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * When a quantity or item-class field changes, adds the change item of its companion field
	 * (the related unit or the type field) to changeItemsPK so both are handled together. The
	 * incoming key is returned unchanged unless the property is a QtyProp.
	 */
	private String processQtyPropOrItemClassProp(Set<Object> changeItemsPK,
			Map<String, Object> changeItemsMap, String relatedUnitKey, IDataEntityProperty prop, String prefix) {
		if (prop instanceof QtyProp) {
			QtyProp qtyProp = (QtyProp) prop;
			relatedUnitKey = qtyProp.getRelatedUnit();

			Object relChangeItemPK = findChangeItemByTopicAndNumber(changeItemsMap, prefix, relatedUnitKey);
			if (relChangeItemPK != null) {
				changeItemsPK.add(relChangeItemPK);
			}
		} else if (prop instanceof ItemClassProp) {
			ItemClassProp itemClassProp = (ItemClassProp) prop;
			String typePropName = itemClassProp.getTypePropName();

			Object relChangeItemPK = findChangeItemByTopicAndNumber(changeItemsMap, prefix,
					typePropName);
			if (relChangeItemPK != null) {
				changeItemsPK.add(relChangeItemPK);
			}
		}
		return relatedUnitKey;
	}


	/**
	 * Rejects an empty after value for any name in mustFields, only when changeNo is set, and
	 * marks row i in mustFieldEmptyMap so callers can tell empty-field failures apart.
	 */
	private boolean checkMustInputDataIsNull(ImportDataEventArgs e, boolean changeNo, int i,
			Map<Integer, Boolean> mustFieldEmptyMap, IDataEntityProperty prop, String aftValue,
			String disPlayName) {
		if (changeNo) {
			boolean exitMustEmpty = mustFields.contains(prop.getName())
					&& FaChangeBillUtil.checkEmptyField(aftValue);
			if (exitMustEmpty) {
				mustFieldEmptyMap.put(i, true);
				addCancelMessage(e, i, String.format(ResManager.loadKDString("必录字段%s不允许变更为空。",
						"FaChangeBillEditPlugin_33", "fi-fa-formplugin"), disPlayName));
				return true;
			}
		}
		return false;
	}


	/**
	 * Checks the decimal places of a changed life value against a workload unit's precision.
	 * Entries without fincard1 are skipped.
	 */
	private void checkDataPrecision(ImportDataEventArgs e, int i, Map<String, Object> unitMap,DynamicObject fieldEntry,String name,BigDecimal aftValue) {

		DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");

		if (finCard == null) {
			return;
		}


		long finCardId = finCard.getLong("id");
		String cardNumber = finCard.getString("number");
		String depUseNumber = finCard.getString(Fa.dot("depreuse", "number"));
		// A unit changed in the same bill wins; this expects queryUnit to have already replaced
		// the id with its measure-unit row.
		DynamicObject workLoadUnit  = (DynamicObject) unitMap.get("aftworkloadunit" + finCardId);
		if (workLoadUnit != null){
			int precision = workLoadUnit.getInt("precision");
			compareData(e, i, name, aftValue, cardNumber, depUseNumber, precision);
			return;
		}

		// no changed workload unit: fall back to the card's own unit
		workLoadUnit  = finCard.getDynamicObject("workloadunit");
		// A card with no workload unit allows no decimals, so any fractional life is reported.
		if (workLoadUnit == null){
			int precision = 0;
			compareData(e, i, name, aftValue, cardNumber, depUseNumber, precision);
			return;
		}

		// The card's unit object may have been loaded without its precision property; in that case
		// precision is read from bd_measureunits.
		if (workLoadUnit.getDataEntityType().getProperties().containsKey("precision")) {
			int precision = workLoadUnit.getInt("precision");
			compareData(e, i, name, aftValue, cardNumber, depUseNumber, precision);
		} else {
			long workLoadUnitId = workLoadUnit.getLong("id");
			// Cached per unit id for the current thread, so many import rows sharing one unit run
			// a single query; a missing unit row yields precision 0.
			int precision = (int) ThreadCache.get("changeBillImport_precision" + workLoadUnitId, () -> {
				DynamicObject bdMeasureUnit = QueryServiceHelper.queryOne("bd_measureunits", "precision",
						new QFilter[] { new QFilter("id", "=", workLoadUnitId) });

				return bdMeasureUnit == null ? 0 : bdMeasureUnit.getInt("precision");
			});
			compareData(e, i, name, aftValue, cardNumber, depUseNumber, precision);
		}

	}

	/**
	 * Reports row i when rounding HALF_UP to precision changes the value: with precision 2, 3.125
	 * becomes 3.13 and is reported, while 3.10 passes. depredamount gets the used-life message and
	 * every other field the expected-life message.
	 */
	private void compareData(ImportDataEventArgs e, int i, String name, BigDecimal aftValue, String cardNumber, String depUseNumber, int precision) {
		BigDecimal aftValueScale = aftValue.setScale(precision, RoundingMode.HALF_UP);
		if (aftValue.compareTo(aftValueScale) != 0) {
			if ("depredamount".equals(name)){
				addCancelMessage(e, i,
						String.format(ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，变更后的已折旧寿命：%3$s，精度超过最大小数精度：%4$s，请检查数据。",
										"FaChangeBillEditPlugin_51", "fi-fa-formplugin"), cardNumber, depUseNumber,
								aftValue.toPlainString(), precision));
			}else {
				addCancelMessage(e, i,
						String.format(ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，变更后的预计寿命：%3$s，精度超过最大小数精度：%4$s，请检查数据。",
										"FaChangeBillEditPlugin_52", "fi-fa-formplugin"), cardNumber, depUseNumber,
								aftValue.toPlainString(), precision));
			}

		}
	}


	/**
	 * Resolves item-class values per class entity into ids keyed "entityId#value", limited to the
	 * base data the organization may use. Empty values are dropped before the query. A value
	 * matching several records reports every import row that used it, via
	 * itemClassEntityIdVal2IndexSet under the same key, and cancels the import.
	 */
	private Map<String, String> getItemClassBaseDataConverId(ImportDataEventArgs e,
			DynamicObject org, Map<String, Set<String>> itemClassEntityMap,
			Map<String, Set<Integer>> itemClassEntityIdVal2IndexSet) {


		// key = entity id + "#" + value, value = id
		Map<String, String> itemClassCnName_CnValueid = new HashMap<String, String>();

		// 是物料分类字段，按分类单据实体分别查询内码
		for (Map.Entry<String, Set<String>> entry : itemClassEntityMap.entrySet()) {
			String entityId = entry.getKey();
			Set<String> fieldValueList = entry.getValue().stream()
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.toSet());

			// One query per entity matches on name or number, so a single value may be found
			// through either column.
			DynamicObjectCollection dobjList = QueryServiceHelper.query(entityId, "id,number,name",
					new QFilter[] {
							BaseDataServiceHelper.getBaseDataFilter(entityId, org.getLong("id")),
							new QFilter("name", "in", fieldValueList.toArray())
									.or(new QFilter("number", "in", fieldValueList.toArray())) });

			for (DynamicObject dobj : dobjList) {
				String name = dobj.getString("name");
				String number = dobj.getString("number");

				// Name is checked before number, so a record whose name is among the values is
				// keyed by its name even when its number matches too.
				if (fieldValueList.contains(name)) {
					String key = entityId + "#" + name;

					// A key already filled means an earlier record matched the same text; the
					// later record's id still overwrites it below.
					if (itemClassCnName_CnValueid.get(key) != null) {
						Set<Integer> indexSet =itemClassEntityIdVal2IndexSet.get(key);
						for (Integer valIndex : indexSet) {
							e.addCancelMessage(
									valIndex,
									0,
									String.format(
											ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入。",
													"FaChangeBillEditPlugin_11",
													"fi-fa-formplugin"),
											name, entityId));
						}
						e.setCancel(Boolean.TRUE);
					}

					itemClassCnName_CnValueid.put(key, dobj.getString("id"));
				} else if (fieldValueList.contains(number)) {
					String key = entityId + "#" + number;

					if (itemClassCnName_CnValueid.get(key) != null) {
						Set<Integer> indexSet =itemClassEntityIdVal2IndexSet.get(key);
						for (Integer valIndex : indexSet) {
							e.addCancelMessage(
									valIndex,
									0,
									String.format(
											ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入。",
													"FaChangeBillEditPlugin_12",
													"fi-fa-formplugin"),
											number, entityId));
						}
						e.setCancel(Boolean.TRUE);
					}

					itemClassCnName_CnValueid.put(key, dobj.getString("id"));
				}
			}
		}
		return itemClassCnName_CnValueid;
	}


	/**
	 * Same resolution as for item classes, but for plain base-data fields, keyed
	 * "fieldName_value". The entity to query comes from the field's base-data type, and duplicate
	 * matches are reported through basePropFieldVal2IndexSet.
	 */
	private Map<String, String> getBaseDataConverId(ImportDataEventArgs e,
			DynamicObject org,
			Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldEnName2tuple,
			Map<String, Set<String>> changeFieldEnName2value,
			Map<String, Set<Integer>> basePropFieldVal2IndexSet) {

		// fieldCnName_CnValue2id [key=字段+字段值 value=字段值内码]
		Map<String, String> fieldCnName_CnValue2id = new HashMap<String, String>();

		// 分别查询内码
		for (Map.Entry<String, Set<String>> entry : changeFieldEnName2value.entrySet()) {
			String enName = entry.getKey();
			Set<String> fieldValueList = entry.getValue().stream()
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.toSet());
			Tuple<IDataEntityProperty, Boolean> fieldTuple = changeFieldEnName2tuple.get(enName);
			IDataEntityProperty prop = fieldTuple.item1;
			String entityName = "";

		// 不是物料分类字段，可以直接获取实体
			if (prop instanceof ItemClassProp) {
				// Item-class fields are resolved separately by getItemClassBaseDataConverId,
				// because their entity depends on the class rather than on the field.
				continue;
			} else {
				BasedataProp basedataProp = (BasedataProp) prop;
				DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
				entityName = type.getName();
			}

			DynamicObjectCollection dobjList = QueryServiceHelper.query(entityName, "id,number,name",
					new QFilter[] {
							BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id")),
							new QFilter("name", "in", fieldValueList.toArray())
									.or(
											new QFilter("number", "in", fieldValueList.toArray())) });

			for (DynamicObject dobj : dobjList) {
				String name = dobj.getString("name");
				String number = dobj.getString("number");

				if (fieldValueList.contains(name)) {
					// Key format must match the one used to build basePropFieldVal2IndexSet, or
					// the duplicate report below finds no rows.
					String key = enName + "_" + name;

					if (fieldCnName_CnValue2id.get(key) != null) {

						Set<Integer> indexSet = basePropFieldVal2IndexSet.get(key);
						for (Integer valIndex : indexSet) {
							e.addCancelMessage(
									valIndex,
									0,
									String.format(
											ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入。",
													"FaChangeBillEditPlugin_11",
													"fi-fa-formplugin"),
											name, entityName));
						}
						e.setCancel(Boolean.TRUE);
					}

					fieldCnName_CnValue2id.put(key, dobj.getString("id"));
				} else if (fieldValueList.contains(number)) {
					String key = enName + "_" + number;

					if (fieldCnName_CnValue2id.get(key) != null) {

						Set<Integer> indexSet = basePropFieldVal2IndexSet.get(key);
						for (Integer valIndex : indexSet) {
							e.addCancelMessage(
									valIndex,
									0,
									String.format(
											ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入。",
													"FaChangeBillEditPlugin_12",
													"fi-fa-formplugin"),
											number, entityName));
						}
						e.setCancel(Boolean.TRUE);
					}

					fieldCnName_CnValue2id.put(key, dobj.getString("id"));


				}
			}
		}
		return fieldCnName_CnValue2id;

	}

    /*
     * Imports asset change bills. It first runs checks on the bill head, then parses the imported
     * change-field rows into lookup maps and settles the type of each multi-type basedata field. It
     * also loads the financial cards that are valid in each asset book's current period, and builds
     * one real-card entry per real card, with a nested row for each of its financial cards. The
     * helpers share no fields; they pass state through maps and collections the caller creates, so
     * genBaseDataAndItemClassMap must fill itemClassTypeMap and index2ItemClassEntryMap before
     * processItemClassData reads them. Errors are tied to import row indexes through cancel messages
     * on ImportDataEventArgs.
     */
    /**
     * 逐行处理多类别
     * return boolean 是否异常返回
     * */
    private boolean processItemClassData(ImportDataEventArgs e,
                                         DynamicObjectCollection fieldEntries,
                                         HashMap<String, DynamicObject> number2Card,
                                         Map<String, DynamicObject> MasterAndDepreUseId2FinCardMap,
                                         Map<String, String> itemClassTypeMap,
                                         Map<Integer, DynamicObject> index2ItemClassEntryMap,
                                         Map<String, Set<String>> itemClassEntityMap,
                                         Map<String, Set<Integer>> itemClassEntityIdVal2IndexSet,
                                         Map<String, String> entryItemClassTypeEntity) {
        // Runs only over the rows that genBaseDataAndItemClassMap recorded, keyed by their row
        // index in fieldEntries. For each row it settles the basedata type and then fills three
        // caller maps. On the first row whose type cannot be found it cancels the import and
        // returns true, and the maps keep whatever earlier rows added.
        for (Map.Entry<Integer, DynamicObject> mapEntry : index2ItemClassEntryMap.entrySet()) {
            int indexOfEntry = mapEntry.getKey();
            DynamicObject entry = mapEntry.getValue();
            String field = entry.getString("field");
            Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
            IDataEntityProperty prop = fieldTuple.item1;
            // Rows whose parsed property is not an item-class field are skipped, so
            // index2ItemClassEntryMap may carry other rows without harm.
            if (!(prop instanceof ItemClassProp)) {
                continue;
            }
            ItemClassProp itemClassProp = (ItemClassProp) prop;
            String typePropName = itemClassProp.getTypePropName();
            String baseEntityId = "";
            // This key is built under the name of the paired type property, while each row below
            // builds its key under its own property name. A match therefore means that row changes
            // the paired type property under the same key.
            String key = genItemClassMapKey(entry, typePropName, false);
            // 遍历所有行，如果有行更新了多类别类型，则以该行为准
            for (DynamicObject cpFieldEntry : fieldEntries) {
                String cpField = cpFieldEntry.getString("field");
                Tuple<IDataEntityProperty, Boolean> cpFieldTuple = FaChangeBillUtils.parseField(cpField);
                IDataEntityProperty cpProp = cpFieldTuple.item1;
                String cpKey = genItemClassMapKey(cpFieldEntry, cpProp.getName(), false);
                if (cpKey.equals(key)) {
                    // The type row's after value is looked up in itemClassTypeMap, which holds the
                    // entity id resolved from that text. Text that was never resolved gives null
                    // here, so the card value is used instead.
                    baseEntityId = itemClassTypeMap.get(cpFieldEntry.getString("aftervalue"));
                    break;
                }
            }
            // 如果变更字段未涉及类型更新，则取真实卡片或财务卡片上的类型
            if (StringUtils.isEmpty(baseEntityId)) {
                // No row changes the type, so the current type is read from the card the field
                // belongs to: the real card for fields of fa_card_real, otherwise the financial
                // card.
                String number = (String) entry.get("assetnumber");
                DynamicObject realCard = number2Card.get(number);
                String billName = itemClassProp.getParent().getExtendName();
                if ("fa_card_real".equals(billName)) {
                    baseEntityId = realCard.getString(typePropName);
                } else { //'Fa_card_fin'
                    // The financial card is looked up by real card id and depreciation use id
                    // joined by an underscore; real card 1001 with use 5 gives 1001_5. The map
                    // must use the same form for the card to be found.
                    StringBuilder cardKey = new StringBuilder(realCard.getString("id"));
                    cardKey.append("_");
                    cardKey.append(entry.getString("depreuse1.id"));
                    DynamicObject finCard = MasterAndDepreUseId2FinCardMap.get(cardKey.toString());
                    baseEntityId = finCard.getString(typePropName);
                }
            }
            // 类型解析不到，直接提示行错误，终止执行。
            if (StringUtils.isEmpty(baseEntityId)) {
                e.addCancelMessage(indexOfEntry, 0, ResManager.loadKDString("编码为%s的多类别基础资料找不到对应的基础资料类型。", "FaChangeBillEditPlugin_10", "fi-fa-formplugin", new Object[]{field}));
                e.setCancel(true);
                return true;
            }
            // 记录类型条目对应的类型，后续供转换使用
            entryItemClassTypeEntity.put(key, baseEntityId);
            // 记录每个多类别字段的新值
            if (itemClassEntityMap.containsKey(baseEntityId)) {
                itemClassEntityMap.get(baseEntityId).add(entry.getString("aftervalue"));
            } else {
                Set<String> cnValue = new HashSet<>();
                cnValue.add(entry.getString("aftervalue"));
                itemClassEntityMap.put(baseEntityId, cnValue);
            }
            // 多类型基础资料字段值到条目索引的映射
            String mapKey = baseEntityId + "#" + entry.getString("aftervalue");
            Set<Integer> indexSet = itemClassEntityIdVal2IndexSet.get(mapKey);
            if (!itemClassEntityIdVal2IndexSet.containsKey(mapKey)) {
                indexSet = new HashSet<>();
                itemClassEntityIdVal2IndexSet.put(mapKey, indexSet);
            }
            indexSet.add(indexOfEntry);
        }
        return false;
    }

    /**
     * 生成基础资料字段与项目值的对应关系。
     * 生成基础资料字段名(英文) 到 基础资料名(中文) 的对应关系。
     * 生成变更单头多类别基础资料字段与变更字段的映射关系
     */
    private void genBaseDataAndItemClassMap(ImportDataEventArgs e,
                                            DynamicObject changeType,
                                            DynamicObjectCollection fieldEntries,
                                            Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldCnName2tuple,
                                            Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldEnName2tuple,
                                            Map<String, Set<String>> changeFieldEnName2value,
                                            Map<String, String> itemClassTypeMap,
                                            Map<Integer, DynamicObject> index2ItemClassEntryMap,
                                            Map<String, Set<Integer>> basePropFieldVal2IndexSet) {
        // index starts at -1 and is raised before anything else in the loop, so it equals the row
        // position in fieldEntries even for rows left by continue. This gives the maps filled here
        // the same row numbering that processItemClassData uses.
        int index = -1;
        for (DynamicObject entry : fieldEntries) {
            index++;
            String field = entry.getString("field");
            Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field, changeType);
            IDataEntityProperty prop = fieldTuple.item1;
            // Parsed tuples are stored the first time a field text appears, under that text and
            // under the property's own name, so later rows for the same field keep the first
            // parse.
            if (changeFieldCnName2tuple.get(field) == null) {
                changeFieldCnName2tuple.put(field, fieldTuple);
                changeFieldEnName2tuple.put(prop.getName(), fieldTuple);
            }
            if (prop instanceof ItemClassTypeProp) {
                String cellValue = entry.getString("aftervalue");
                // Empty values are skipped, and so are values already resolved, so each resolved
                // type text is checked against bos_entityobject only once per call.
                if (StringUtils.isNotEmpty(cellValue) && !itemClassTypeMap.containsKey(cellValue)) {
                    // A value that is itself an entity id maps to itself.
                    if (QueryServiceHelper.exists("bos_entityobject", cellValue)) {
                        itemClassTypeMap.put(cellValue, cellValue);
                        continue;
                    }
                    // 从“名称（标识）”形式中取出括号内的实体标识
                    String bracketValue = cellValue.replaceAll("（", "(");
                    int left = bracketValue.lastIndexOf("(");
                    // Otherwise the id is the text after the last opening bracket, with the final
                    // character dropped as the closing bracket. For example Customer（abc） becomes
                    // Customer(abc) and yields abc; the map keeps the text as imported.
                    String baseEntityId = bracketValue.substring(left + 1, bracketValue.length() - 1);
                    if (QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                        itemClassTypeMap.put(cellValue, baseEntityId);
                        continue;
                    }
                    // 类型解析不到，提示行错误
                    addCancelMessage(e, index, ResManager.loadKDString("编码为%s的多类别基础资料找不到对应的基础资料类型。", "FaChangeBillEditPlugin_10", "fi-fa-formplugin", new Object[]{field}));
                }
            }
            //多类别类型，记录条目
            else if (prop instanceof ItemClassProp) {
                // Only the row is stored here. Its type is settled later by processItemClassData,
                // which needs the type rows of the whole import first.
                index2ItemClassEntryMap.put(index, entry);
            }
            //获取所有基础资料字段的值
            else if (prop instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) prop;
                String enName = basedataProp.getName();
                // After values are collected per field name as a set, so duplicates across rows
                // collapse, while basePropFieldVal2IndexSet keeps every row index. For field dept
                // with value D01 in rows 0 and 3, the key dept_D01 maps to {0,3}.
                Set<String> cnValue = changeFieldEnName2value.get(enName);
                if (cnValue == null) {
                    cnValue = new HashSet<>();
                    cnValue.add(entry.getString("aftervalue"));
                    changeFieldEnName2value.put(enName, cnValue);
                } else {
                    cnValue.add(entry.getString("aftervalue"));
                }
                // 基础资料字段加值，到条目索引映射关系
                String mapKey = enName + "_" + entry.getString("aftervalue");
                Set<Integer> indexSet = basePropFieldVal2IndexSet.get(mapKey);
                if (!basePropFieldVal2IndexSet.containsKey(mapKey)) {
                    indexSet = new HashSet<>();
                    basePropFieldVal2IndexSet.put(mapKey, indexSet);
                }
                indexSet.add(index);
            }
        }
    }

    /**
     * Builds the bill's real-card entries from the loaded financial cards: each real card gets one
     * entry, and each financial card adds a row to that entry's finentry collection. A failed
     * status check adds a message on every import row of the asset number, found through
     * cardNum2IndexMap, and cancels the import. Building still continues, so all failing cards are
     * reported in one pass.
     */
    private void genRealAndFinEntry(ImportDataEventArgs e,
                                    Map<String, Boolean> isFutureMap,
                                    Map<String, Date> bizDateMap,
                                    List<DynamicObject> fCards,
                                    DynamicObjectCollection realEntries,
                                    Map<String, Set<Integer>> cardNum2IndexMap) {
        //记录已组装真实卡片ids
        Set<Object> rCardAppended = new HashSet<>(fCards.size());
        for (DynamicObject fCard : fCards) {
            DynamicObject realCard = fCard.getDynamicObject("realcard");
            String assetNum = realCard.getString("number");
            Set<Integer> cardIndexSet = cardNum2IndexMap.get(assetNum);
            //检查真实卡片是否审核
            if (!"C".equals(realCard.get("billstatus"))) {
                for (Integer index : cardIndexSet) {
                    e.addCancelMessage(index, 0, String.format(ResManager.loadKDString("资产卡片“%s”未审核。", "FaChangeBillEditPlugin_8", "fi-fa-formplugin"), assetNum));
                }
                e.setCancel(true);
            }
            //检查真实卡片是否就绪
            if (!"READY".equals(realCard.get("bizstatus"))) {
                for (Integer index : cardIndexSet) {
                    e.addCancelMessage(index, 0, String.format(ResManager.loadKDString("资产卡片“%s”未就绪。", "FaChangeBillEditPlugin_9", "fi-fa-formplugin"), assetNum));
                }
                e.setCancel(true);
            }
            Object rCardPk = realCard.getPkValue();
            DynamicObject realEntry = null;
            // Set.add returns false for a real card already seen, so several financial cards of
            // one real card, such as one per depreciation use, share a single real entry.
            if (rCardAppended.add(rCardPk)) {
                //新增一行
                realEntry = realEntries.addNew();
                realEntry.set("realcard", realCard);

            } else {
                //查询已存在行
                realEntry = realEntries.stream().filter(v -> v.get(Fa.id("realcard")).equals(rCardPk)).findFirst().get();
            }
            //向财务卡片分录新增一行
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            DynamicObject finEntry = finEntries.addNew();
            finEntry.set("depreuse", fCard.get("depreuse"));
            finEntry.set("currency", fCard.get("currency"));
            finEntry.set("fincard", fCard);
            DynamicObject depreUse = fCard.getDynamicObject("depreuse");
            if (depreUse != null) {
                // isFutureMap and bizDateMap are keyed by asset number and depreciation use id,
                // for example FA001_5. A card without a depreciation use leaves both fields unset,
                // and a key with no entry sets them to null.
                String key = assetNum + "_" + depreUse.getLong("id");
                finEntry.set("isadjustdepre", isFutureMap.get(key));
                finEntry.set("bizdate", bizDateMap.get(key));
            }

        }
    }

    /**
     * 旧模板：按“资产编码_折旧用途id”记录各行的未来适用和业务日期，供 genRealAndFinEntry 生成卡片明细。
     * 同一卡片同一折旧用途有多行时取第一行（取值不一致由 checkAdjustDepre 提示）。
     */
    private void handlerIsFutureAndBizDateMap(DynamicObjectCollection fieldEntries, Map<String, Boolean> isFutureMap, Map<String, Date> bizDateMap) {
        for (DynamicObject row : fieldEntries) {
            String key = row.getString("assetnumber") + "_" + row.getLong(Fa.id("depreuse1"));
            if (!isFutureMap.containsKey(key)) {
                isFutureMap.put(key, row.getBoolean("isadjustdepre1"));
                bizDateMap.put(key, row.getDate("bizdate1"));
            }
        }
    }

    /**
     * 多类别字段与其类型字段的关联键：资产编码_折旧用途id_字段名。同一卡片同一折旧用途下，用类型字段名
     * 生成的键与变更该类型字段的行生成的键相同；不依赖 field，改写 field 前后生成的键一致。
     * 调用方都传 false，键不随 flag 变化。
     */
    private String genItemClassMapKey(DynamicObject entry, String propName, boolean flag) {
        return entry.getString("assetnumber") + "_" + entry.getLong(Fa.id("depreuse1")) + "_" + propName;
    }

    /**
     * Loads the asset books of an organisation that have status C and false in the
     * FinSwitchConstants.depreUseTaxdepre field, through loadFromCache. The result is kept in
     * ThreadCache under a key that holds the org id, so repeated calls for the same org in the
     * same thread reuse one map.
     */
    private Map<Object, DynamicObject> getBooks(DynamicObject org) {
        return (Map<Object, DynamicObject>) ThreadCache.get("changeBillImportLoadAssetBook4OrgId:" + org.getPkValue(), () -> {
            String fields = Fa.comma("depreuse", "ismainbook",
                    "curperiod", "curperiod.begindate", "curperiod.enddate",
                    "ismainbook");
            return BusinessDataServiceHelper.loadFromCache(
                    "fa_assetbook", fields, new QFilter[]{
                            new QFilter("org", "=", org.getPkValue()),
                            new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false),
                            new QFilter("status", "=", "C")
                    });
        });
    }

    /**
     * Runs the checks shared by every change bill import and returns whether processing may go on.
     * It returns false when the bill already exists, or when org or change type is empty. A
     * missing code rule cancels the import but does not by itself make it return false.
     */
    private boolean aftImportCommon(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        // An absent importtype option is taken as an API import, and that is marked in sourcetype.
        boolean isAPI = e.getOption().get("importtype") == null;
        if (isAPI) {
            model.setValue("sourcetype", 7);
        }
        Object pk = this.getModel().getDataEntity().getPkValue();
        // The current entity's key is checked against saved fa_change_dept records; a hit means
        // the import would update an existing bill, which is rejected.
        if (QueryServiceHelper.exists("fa_change_dept", pk)) {
            // 只能引入不能更新。
            String billno = this.getModel().getDataEntity().getString("billno");
            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("编号%s的变更单不支持更新引入。", "FaChangeBillEditPlugin_2", "fi-fa-formplugin"), billno));
            e.setCancel(true);
            return false;
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return false;
        }
        // The imported number is cleared before the code rule check, so the bill number can come
        // only from the org's code rule.
        model.setValue("billno", null);
        if (!CodeRuleService.getInstance(model.getDataEntity(), org.getPkValue().toString()).isExistRule()) {
            e.addCancelMessage(0, 0, ResManager.loadKDString("变更单只支持系统编码，请设置编码规则。", "FaChangeBillEditPlugin_3", "fi-fa-formplugin"));
            e.setCancel(true);
        }
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        if (changeType == null) {
            return false;
        }
        return true;
    }

    /**
     * Loads the financial cards of the given real card master ids that are valid in the current
     * period of each asset book. The field list starts with fixed fields, adds the financial card
     * fields the change type can change, and then makes sure a set of value and depreciation
     * fields is present. Cards from all books go into one list, so a real card kept in several
     * books yields several cards.
     */
    private List<DynamicObject> queryFinCards(DynamicObject changeType, boolean isFutureBusiness, Set<Long> rCardIdSet, Set<DynamicObject> assetBooks) {
        String queryFields = "id,depreuse,realcard,realcardmasterid,currency,basecurrency,finaccountdate,period,assetbook,assetcat,";
        Map<String, Set<String>> itemNumber4ChangeType = FaChangeBillUtils.getItemNumber4ChangeType(changeType);
        if (itemNumber4ChangeType.containsKey("fa_card_fin")) {
            queryFields = Fa.comma(queryFields, itemNumber4ChangeType.get("fa_card_fin").stream().distinct().collect(Collectors.joining(",")));
        }
        queryFields = Fa.comma(queryFields,
                "number", "period", "bizperiod", "org", "depremethod",
                "monthdepre", "addidepreamount");
        // contains is a substring test on the whole list, so a field is not appended again when
        // its name already occurs, even inside a longer field name.
        if (!queryFields.contains("accumdepre")) {
            queryFields = Fa.comma(queryFields, "accumdepre");
        }
        if (!queryFields.contains("decval")) {
            queryFields = Fa.comma(queryFields, "decval");
        }
        if (!queryFields.contains("originalval")) {
            queryFields = Fa.comma(queryFields, "originalval");
        }
        if (!queryFields.contains("preusingamount")) {
            queryFields = Fa.comma(queryFields, "preusingamount");
        }
        if (!queryFields.contains("netresidualvalrate")) {
            queryFields = Fa.comma(queryFields, "netresidualvalrate");
        }
        if (!queryFields.contains("preresidualval")) {
            queryFields = Fa.comma(queryFields, "preresidualval");
        }
        if (!queryFields.contains("isdepre")) {
            queryFields = Fa.comma(queryFields, "isdepre");
        }
        if (!queryFields.contains("adddeprerule")) {
            queryFields = Fa.comma(queryFields, "adddeprerule");
        }
        if (!queryFields.contains("capitdate")) {
            queryFields = Fa.comma(queryFields, "capitdate");
        }
        if (queryFields.contains("preusingamount") || queryFields.contains("depredamount")) {
            queryFields = Fa.comma(queryFields, "workloadunit");
        }
        List<DynamicObject> fCards = new LinkedList<>();
        for (DynamicObject assetBook : assetBooks) {
            DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
            Long assetBookId = assetBook.getLong("id");
            // A card is loaded when its business period id is at or before the book's current
            // period id and its end period id is after it. With current period id 100, a card with
            // bizperiod 90 and endperiod 120 matches; one with endperiod 100 does not.
            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", queryFields, new QFilter[]{
                    new QFilter("bizperiod", "<=", currentPeriod.getPkValue()),
                    new QFilter("endperiod", ">", currentPeriod.getPkValue()),
                    new QFilter("assetbook", "=", assetBookId),
                    new QFilter("realcardmasterid", "in", rCardIdSet)
            });
            fCards.addAll(Arrays.asList(cards));
        }
        // existFin records which real card masters already have a financial card in at least one
        // book.
        Set<Long> existFin = new HashSet<>(fCards.size());
        for (DynamicObject fCard : fCards) {
            existFin.add(fCard.getLong("realcardmasterid"));
        }
        // fCards is passed in and then returned as the same list, so any cards this call appends
        // are part of the result.
        futureBusinessProcess(changeType, isFutureBusiness, rCardIdSet, assetBooks, queryFields, fCards, existFin);
        return fCards;
    }

    /**
     * 记账日期在主账簿当前期间之后（未来业务）时，当前期间还没有财务卡片的实物卡片，取其在当前期间之后
     * 新增的最新财务卡片（结束期间为 99999999999），追加到 fCards 中。
     */
    private void futureBusinessProcess(DynamicObject changeType, boolean isFutureBusiness, Set<Long> rCardIdSet, Set<DynamicObject> assetBooks,
                                    String queryFields, List<DynamicObject> fCards, Set<Long> existFin) {
        if (!isFutureBusiness) {
            return;
        }
        Set<Long> futureCardIds = rCardIdSet.stream().filter(id -> !existFin.contains(id)).collect(Collectors.toSet());
        if (futureCardIds.isEmpty()) {
            return;
        }
        for (DynamicObject assetBook : assetBooks) {
            Object currentPeriodId = assetBook.getDynamicObject("curperiod").getPkValue();
            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", queryFields, new QFilter[]{
                    new QFilter("bizperiod", ">", currentPeriodId),
                    new QFilter("endperiod", "=", 99999999999L),
                    new QFilter("assetbook", "=", assetBook.getLong("id")),
                    new QFilter("realcardmasterid", "in", futureCardIds)
            });
            fCards.addAll(Arrays.asList(cards));
        }
    }

    /*
     * Checks change-bill data during import and rejects bad rows. It validates single field values,
     * turns raw import text into ids, and checks for duplicate or conflicting rows in the main, other
     * and field entries. Every check reports a problem the same way: it adds a cancel message at a row
     * index, always in column 0, and sets the event's cancel flag. Messages from several checks can
     * therefore pile up on one event. The entry-level checks read whatever the form model currently
     * holds: the data entity, fieldentry and changetype. The nested ChangeItem holds one change item's
     * topic, number, optional bill-field override and display name.
     */
    // 校验导入的数据值
    private boolean checkAfterData(ImportDataEventArgs e, int index, String name, String afterValue) {
        // Returns true only when the row was rejected and the event cancelled. Field names with no
        // case here fall to default and return false, so those values pass unchecked.
        switch (name) {
            case "workloadunit":// 工作总量单位
                // The units are loaded with only the enable = true filter. A unit that exists but
                // is disabled is therefore missing from this map, and its value is rejected the
                // same way as an unknown one.
                Map<Object, DynamicObject> enableUnitMap = BusinessDataServiceHelper.loadFromCache(
                        "bd_measureunits", Fa.comma(new String[]{"number", "name"}),
                        new QFilter[]{new QFilter("enable", "=", true)});
                if (!checkUnitEnable(afterValue, enableUnitMap)) {
                    e.addCancelMessage(index, 0, String.format(
                            ResManager.loadKDString("引入时找不到编码或名称为%s的计量单位。",
                                    "FaChangeBillEditPlugin_39", "fi-fa-formplugin", new Object[0]),
                            afterValue));
                    e.setCancel(Boolean.TRUE);
                    return true;
                }
                break;
            case "realaccountdate":
                try {
                    // SimpleDateFormat is lenient by default. parse only needs a leading match of
                    // yyyy-MM-dd, and it rolls out-of-range fields over instead of failing. Only
                    // text it cannot parse at all lands in the catch.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.parse(afterValue);
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager
                            .loadKDString("日期类型错误。", "FaChangeBillEditPlugin_21", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "preusingamount":
                try {
                    // Negative and malformed values get different messages here. An empty or null
                    // string makes parseDouble throw, and the catch reports it as malformed.
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0) {
                        addCancelMessage(e, index, ResManager
                                .loadKDString("预计使用期间必须大于等于0。", "FaChangeBillEditPlugin_22", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager.loadKDString("预计使用期间必须格式正确且大于等于0。",
                            "FaChangeBillEditPlugin_23", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "originalval":
                try {
                    // The same message is used whether the value is negative or unparsable. For
                    // example, "-0.5" fails the sign test and "abc" fails parsing, and both report
                    // the original-value message.
                    double originalVal = Double.parseDouble(afterValue);
                    if (originalVal < 0) {
                        addCancelMessage(e, index, ResManager.loadKDString("原值必须格式正确且大于等于0。",
                                "FaChangeBillEditPlugin_24", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager.loadKDString("原值必须格式正确且大于等于0。",
                            "FaChangeBillEditPlugin_24", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "preresidualval":
                try {
                    double preResidualVal = Double.parseDouble(afterValue);
                    if (preResidualVal < 0) {
                        addCancelMessage(e, index, ResManager.loadKDString("预计净残值必须格式正确且大于等于0。",
                                "FaChangeBillEditPlugin_25", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager.loadKDString("预计净残值必须格式正确且大于等于0。",
                            "FaChangeBillEditPlugin_25", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "assetamount":
                try {
                    // Text that Double.parseDouble rejects, zero and a negative value cancel the row.
                    double assetamount = Double.parseDouble(afterValue);
                    if (assetamount <= 0) {
                        addCancelMessage(e, index,
                                ResManager.loadKDString("资产数量必须格式正确且大于0。", "FaChangeBillEditPlugin_35", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index,
                            ResManager.loadKDString("资产数量必须格式正确且大于0。", "FaChangeBillEditPlugin_35", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "depredamount":
                try {
                    // An empty value counts as zero and passes. A non-numeric string makes the
                    // BigDecimal constructor throw, and the catch reports it.
                    BigDecimal depredAmount = StringUtils.isEmpty(afterValue) ? new BigDecimal("0") : new BigDecimal(afterValue);
                    if (depredAmount.compareTo(BigDecimal.ZERO) < 0) {
                        addCancelMessage(e, index,
                                ResManager.loadKDString("已折旧寿命必须大于等于0。", "FaChangeBillEditPlugin_37", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index,
                            ResManager.loadKDString("已折旧寿命必须格式正确且大于等于0。", "FaChangeBillEditPlugin_38", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "accumdepre":
                try {
                    // Like depredamount, an empty value becomes zero. After the try, control falls
                    // through into default, which only breaks.
                    BigDecimal accumDep = StringUtils.isEmpty(afterValue) ? new BigDecimal("0") : new BigDecimal(afterValue);
                    if (accumDep.compareTo(BigDecimal.ZERO) < 0) {
                        addCancelMessage(e, index,
                                ResManager.loadKDString("累计折旧必须大于等于0。", "FaChangeBillEditPlugin_53", "fi-fa-formplugin"));
                        return true;
                    }

                } catch (Exception ex) {
                    addCancelMessage(e, index,
                            ResManager.loadKDString("累计折旧必须格式正确且大于等于0。", "FaChangeBillEditPlugin_54", "fi-fa-formplugin"));
                    return true;
                }

             default:
                break;
        }

        return false;
    }

    // 变更后工作总量单位须为启用的计量单位（按编码或名称匹配）；为空时不变更单位，不校验
    private boolean checkUnitEnable(String afterValue, Map<Object, DynamicObject> enableUnitMap) {
        if (StringUtils.isEmpty(afterValue)) {
            return true;
        }
        for (DynamicObject unit : enableUnitMap.values()) {
            if (afterValue.equals(unit.getString("number")) || afterValue.equals(unit.getString("name"))) {
                return true;
            }
        }
        return false;
    }

    // 解析引入的原始值，基础资料返回对应的id
    private String parseValue(String rawValue, IDataEntityProperty prop, Map<String, String> fieldCnName_CnValue2id) {
        // The instanceof tests run in this order, so a property that matches an earlier test never
        // reaches a later branch.
        if (prop instanceof ItemClassTypeProp) {
            // 动态属性基础资料点特殊处理
            // 有些基础资料要引用不同类型数据并且只能选一个值，一般叫动态属性类型。
            // 对于它们无法用标准的方式处理，但是可以在引入的时候进行一次转换完成引入。
            ItemClassTypeProp type = (ItemClassTypeProp) prop;
            // An empty value, or one that is already a record key in bos_entityobject, is returned
            // unchanged. Otherwise the entity key is expected in a trailing bracket of the text.
            if (StringUtils.isEmpty(rawValue) || QueryServiceHelper.exists("bos_entityobject", rawValue)) {
                return rawValue;
            } else {
                // Only the full-width opening bracket is normalised. The last character is dropped
                // as the closing bracket whatever it is. For example, "Name(abc)" gives left = 4
                // and substring(5, 8) = "abc". With no "(", left is -1, so "abcd" becomes "abc".
                rawValue = rawValue.replaceAll("（", "(");
                int left = rawValue.lastIndexOf("(");
                //取得括号内的基础资料实体标识
                String baseEntityId = rawValue.substring(left + 1, rawValue.length() - 1);
                if (!QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。",
                            "FaChangeBillEditPlugin_26", "fi-fa-formplugin", new Object[0]), rawValue, type.getDisplayName()));
                }
                return baseEntityId;
            }
        } else if (prop instanceof ItemClassProp) {
            // 动态属性基础资料字段，原值返回
            return rawValue;
        } else if (prop instanceof BasedataProp) {
            // An empty value becomes the string "0", not null, so the field is set to id 0.
            if (StringUtils.isEmpty(rawValue)) {
                return String.valueOf(0);
            }
            BasedataProp basedataProp = (BasedataProp) prop;
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            // The lookup key is the property name, an underscore, then the raw text. For example,
            // prop "unit" with raw "A01" gives the key "unit_A01". The caller must fill the map
            // with keys in this form, or every value fails with the not-found error.
            StringBuilder key = new StringBuilder(prop.getName());
            key.append("_");
            key.append(rawValue);
            String id = fieldCnName_CnValue2id.get(key.toString());
            if (id == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。",
                        "FaChangeBillEditPlugin_26", "fi-fa-formplugin", new Object[0]), rawValue, type.getDisplayName()));
            }
            return id;
        }
        return rawValue;
    }

    // 变更引入前校验同一账簿是否有重复引入的数据
    private void checkRepeatCard(ImportDataEventArgs e) {
        // The main entry is checked first, then the other entry. Both can add messages to the same
        // event, so a duplicate in either entry cancels the import.
        checkDataRepeat(e, true);
        checkDataRepeat(e, false);
    }

    private void checkDataRepeat(ImportDataEventArgs e, boolean isMain) {
        String entryField = isMain ? "main_changebillentry" : "other_changebillentry";
        // Rows are read from the current data entity, so any row indexes reported refer to
        // positions in that entry collection.
        DynamicObject changeBill = getModel().getDataEntity(true);
        DynamicObjectCollection entity = changeBill.getDynamicObjectCollection(entryField);
        if (entity == null || entity.isEmpty()) {
            return;
        }
        // Each key is card number plus depreciation-use number. The same card is allowed once per
        // depreciation use.
        Set<String> numberAndDepUseNumbers = new HashSet<>(entity.size());

        String realField = isMain ? "m_realcard" : "o_realcard";
        String depUseField = isMain ? "m_depreuse" : "o_depreuse";

        String type = isMain ? ResManager.loadKDString("主", "FaChangeBillEditPlugin_45", "fi-fa-formplugin", new Object[0])
                : ResManager.loadKDString("副", "FaChangeBillEditPlugin_46", "fi-fa-formplugin", new Object[0]);

        for (int i = 0; i < entity.size(); i++) {
            DynamicObject entry = entity.get(i);
            DynamicObject realCard = entry.getDynamicObject(realField);
            DynamicObject depUse = entry.getDynamicObject(depUseField);
            // Rows missing a card or a depreciation use are skipped and never count as duplicates.
            if (realCard == null || depUse == null) {
                continue;
            }
            String number = realCard.getString("number");
            String depNumber = depUse.getString("number");
            // 判断卡片是否重复
            if (!numberAndDepUseNumbers.add(number + "_" + depNumber)) {
                e.addCancelMessage(i, 0,String.format(
                        ResManager.loadKDString("%1$s账簿变更详情分录存在相同折旧用途重复的资产编码“%2$s”。", "FaChangeBillEditPlugin_47", "fi-fa-formplugin", new Object[0]), type,number));
                e.setCancel(true);
            }
        }
    }

    // 校验单据是否存在卡片和变更字段重复的分录
    private void checkRepeatChangeField(DynamicObjectCollection fieldEntry, ImportDataEventArgs e) {
        // Duplicates are keyed by asset number, the depreciation use read through
        // Fa.id("depreuse1"), and the change field. The same field on the same card under another
        // use is allowed.
        Set<String> changeField = new HashSet<>(fieldEntry.size());
        int i = 0;
        for (DynamicObject row : fieldEntry) {
            String assetNumber = row.getString("assetnumber");
            String field = row.getString("field");
            long depreuse = row.getLong(Fa.id("depreuse1"));
            if (!changeField.add(assetNumber + "_" + depreuse + "_" + field)) {
                e.addCancelMessage(i, 0, String.format(ResManager.loadKDString("卡片【%1$s】有重复的变更字段【%2$s】。",
                        "FaChangeBillEditPlugin_27", "fi-fa-formplugin", new Object[0]), assetNumber, field));
                e.setCancel(true);
            }
            // i advances once per row, in iteration order, so the message index equals the row's
            // position in fieldEntry.
            i++;
        }
    }

    // 校验单据是否存在相同卡片未来适用不一致的分录
    private void checkAdjustDepre(ImportDataEventArgs e) {
        // The first pass only checks whether the entry mixes fields that allow future application
        // with fields that do not. The second pass uses that result.
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
        boolean hasEnableAdjustDepre = false;
        boolean hasDisableAdjustDepre = false;
        for (int j = 0; j < fieldEntry.size(); j++) {
            String changeField = fieldEntry.get(j).getString("field");
            if (FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField)) {
                hasEnableAdjustDepre = true;
            } else {
                hasDisableAdjustDepre = true;
            }
        }
        // 该标志如果为true则跳过不能做未来适用字段的校验
        boolean skipDisableAdjustDepreCheck = hasEnableAdjustDepre && hasDisableAdjustDepre;
        // ===== 相同卡片判断【未来适用】不一致
        Map<String, Boolean> adjustDepreMap = new HashMap<>(fieldEntry.size());
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = fieldEntry.get(i);
            String realCardNumber = row.getString("assetnumber");
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardNumber + "_" + depreUseId;
            String changeField = row.getString("field");
            boolean isAdjustDepre = row.getBoolean("isadjustdepre1");
            // The first value seen for a card plus use is never replaced. Every later row is
            // compared with the first row, and each differing row gets its own message.
            if (!adjustDepreMap.containsKey(key)) { // 首次放入
                adjustDepreMap.put(key, isAdjustDepre);
            } else {
                if (isAdjustDepre != adjustDepreMap.get(key)) {// true -> false || false -> true
                    this.addCancelMessage(e, i, ResManager.loadKDString("折旧用途相同的卡片，“未来适用”的值必须相同。",
                            "FaChangeBillEditPlugin_28", "fi-fa-formplugin", new Object[0]));
                }
            }
            // 判断系统预置修改折旧方法可以修改未来适用 修改预计使用工作总量
            boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject)this.getModel().getValue("changetype"));
            // ===== 不能做未来适用的字段的值
            if (!FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField) && isAdjustDepre && !isSystemPreChange4Workload && !skipDisableAdjustDepreCheck) {
                this.addCancelMessage(e, i, ResManager.loadKDString("本字段不能做未来适用的变更，请修改。",
                        "FaChangeBillEditPlugin_30", "fi-fa-formplugin", new Object[0]));
            }
        }
    }

    // 校验变更字段是否已存在变更类型中
    private void checkChangeItems(ImportDataEventArgs e) {
        // This assumes a change type is selected and that every entry row has a changeitem. A null
        // value at either point throws NullPointerException before any rows are checked.
        DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        Set<Object> changeItemIdSet = new HashSet<>(changeTypeEntry.size());
        for (DynamicObject row : changeTypeEntry) {
            DynamicObject changeItem = row.getDynamicObject("changeitem");
            changeItemIdSet.add(changeItem.getPkValue());
        }
        Map<Object, DynamicObject> changItemMap = BusinessDataServiceHelper
                .loadFromCache(changeItemIdSet.toArray(new Object[0]), "fa_change_item");

        // Allowed fields are written as topic + "." + number. For example, topic "t" and number
        // "n" give "t.n". Each fieldentry row's field must match one of these strings exactly.
        Set<String> changeFieldSet = new HashSet<>(changItemMap.size());
        for (DynamicObject changeItem : changItemMap.values()) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            changeFieldSet.add(topic + "." + number);
        }
        DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = fieldEntry.get(i);
            String field = row.getString("field");
            if (!changeFieldSet.contains(field)) {
                this.addCancelMessage(e, i, ResManager.loadKDString("变更字段不在变更类型包含的范围内，请检查。", "FaChangeBillEditPlugin_31", "fi-fa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Rejection is always reported at column 0. The cancel flag is only ever set to true here, so
     * one failed check keeps the whole import cancelled.
     */
    private void addCancelMessage(ImportDataEventArgs e, int rowIndex, String msg) {
        e.addCancelMessage(rowIndex, 0, msg);
        e.setCancel(true);
    }

    /*
     * 辅助类
     */
    static class ChangeItem {

        /**
         * topic and number together form the "topic.number" key that checkChangeItems compares
         * against field values.
         */
        private String topic;
        private String number;
        // 单据字段标识，不为空时代替number作为单据字段
        private String changeApplyKey;
        private String displayName;
        private DynamicProperty property;

        /**
         * This delegates with a null changeApplyKey, so getBillField falls back to number.
         */
        public ChangeItem(String topic, String number, DynamicProperty property) {
            this(topic, number, null, property);
        }

        public ChangeItem(String topic, String number, String changeApplyKey, DynamicProperty property) {
            this.topic = topic;
            this.number = number;
            this.changeApplyKey = changeApplyKey;
            // The display name is copied once, in the current locale. setProperty later does not
            // refresh it, and a null property throws here.
            this.displayName = property.getDisplayName().getLocaleValue();
            this.property = property;
        }

        /**
         * A null, empty or whitespace-only changeApplyKey falls back to number. Any other value is
         * returned as it is, untrimmed.
         */
        public String getBillField() {
            if (changeApplyKey == null || changeApplyKey.trim().isEmpty()) {
                return number;
            }
            return changeApplyKey;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public DynamicProperty getProperty() {
            return property;
        }

        public void setProperty(DynamicProperty property) {
            this.property = property;
        }
    }
}

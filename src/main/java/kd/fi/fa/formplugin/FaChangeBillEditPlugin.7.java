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
package kd.fi.fa.formplugin;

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
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;

/**
 * Keeps no instance state: every helper works only on its arguments, the form model and the thread
 * cache.
 */
public class FaChangeBillEditPlugin extends AbstractFormPlugin {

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
            ;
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
                    cellValue = cellValue.replaceAll("（", "(");
                    int left = cellValue.lastIndexOf("(");
                    // Otherwise the id is the text after the last opening bracket, with the final
                    // character dropped as the closing bracket. For example Customer（abc） becomes
                    // Customer(abc) and yields abc.
                    String baseEntityId = cellValue.substring(left + 1, cellValue.length() - 1);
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
    private List<DynamicObject> queryFinCards(DynamicObject changeType, boolean isFeatureBusy, Set<Long> rCardIdSet, Set<DynamicObject> assetBooks) {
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
            DynamicObject currentPeriodId = assetBook.getDynamicObject("curperiod");
            Long assetBookId = assetBook.getLong("id");
            // A card is loaded when its business period id is at or before the book's current
            // period id and its end period id is after it. With current period id 100, a card with
            // bizperiod 90 and endperiod 120 matches; one with endperiod 100 does not.
            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", queryFields, new QFilter[]{
                    new QFilter("bizperiod", "<=", currentPeriodId.getPkValue()),
                    new QFilter("endperiod", ">", currentPeriodId.getPkValue()),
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
        featureBusyProcess(changeType, isFeatureBusy, rCardIdSet, assetBooks, queryFields, fCards, existFin);
        return fCards;
    }

    private void featureBusyProcess(DynamicObjectCollection changeTypeUnused, boolean unused) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Backs the financial card edit form for fixed assets. It checks and back-fills imported rows,
 * registers listeners, and sets which fields are shown or editable from the depreciation method,
 * currency, lease source and book period. It recomputes derived amounts through FinCardCalc when
 * fields change and swaps the loaded card for the same asset's card under another depreciation
 * use. State passes between events through page cache keys and, for asset-card parents, through
 * the parent's page cache and data entity. Some steps need an order: afterBindData writes the
 * day-depreciation flag that the depreciation-method F7 filter reads later.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaInitRealCardDaoFactory;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.formplugin.importhandler.FinCardImportHandler;
import kd.fi.fa.formplugin.viewhandle.FinCardPropChangeHandle;
import kd.fi.fa.utils.AddUpYearDepreUtils;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaFinEditUtils;

/**
 * Acts as the hyperlink listener for the asset number field and the business-record entry grids,
 * and as the row-click listener for the depreciation-use switch card entry; both routes are
 * registered in registerListener.
 */
public class FaCurCardFinEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, RowClickEventListener {

    private static final String title = "titlepanelflex";
    private static final Log logger = LogFactory.getLog(FaCurCardFinEditPlugin.class);
    /**
     * 设置在页面缓存的原始数据查询参数
     */

    private static final String CACHE_KEY_QUERYORIDATA ="query_ori_data";

    /** 切换折旧用途资产账簿ID缓存key：与实物卡片主卡关联的各账簿ID，用于切换卡片 **/
    private static final String CACHE_KEY_ASSET_BOOK_IDS ="switchDepreUseBookIds";



    /**
     * Runs once when a blank card is created: first the org is taken from the split form's custom
     * parameters, then the end period is forced to a non-empty value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // Only a card opened inside the split-cards form gets its org from the parent's custom
        // param "splitOrgId"; if the parent view or the param is missing, org is left as the model
        // created it.
        if ("fa_split_asset_cards".equals(parentFormId)){
            IFormView parentView = this.getView().getParentView();
            if (parentView != null){
                Object splitOrgId = parentView.getFormShowParameter().getCustomParams().get("splitOrgId");
                if (splitOrgId != null){
                    this.getModel().setValue("org", splitOrgId);
                }
            }
        }
        // 截止期间为空时，手工给定截止期间默认值
        IDataModel thisModel = this.getModel();
        // Both null and 0 count as no end period, so a new card always leaves this method with a
        // non-zero endperiod_id; for example, a card whose end period id is 42 keeps 42 and a
        // blank one gets the fixed constant.
        Long endPeriodId = thisModel.getDataEntity().getLong("endperiod_id");
        if (endPeriodId == null || endPeriodId == 0){
            endPeriodId = 99999999999L;
        }
        // The value is written back even when it was already set, so an existing non-zero id is
        // re-applied unchanged.
        thisModel.setValue("endperiod_id", endPeriodId);
    }

    /**
     * Runs before imported rows become entities. Update imports (any entity other than
     * fa_initcard_fin) get per-row checks that attach cancel messages by row index, so only the
     * failing rows are dropped. Every import type then gets the real-card back-fill, and that step
     * throws for the whole batch when an org or a real card cannot be found.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        BillModel model = (BillModel) e.getSource();
        // The parameter is read once for the batch and copied into every row under
        // "m0AndAccumdepreE0", so later handling can read it from the row map.
        boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");

        String entityKey = model.getDataEntityType().getName();
        // The card type comes from the model's entity name, not from the form id, so the same
        // plugin acts differently when bound to the init card entity.
        boolean isInitCard = "fa_initcard_fin".equals(entityKey);

        // 校验：必录项、修改权限、状态--fa_card_fin、fa_asset_card_fin
        if (!isInitCard) {
            List<Map<String, Object>> sourceDataList = e.getSourceDataList();
            // The first pass only collects ids and unit numbers, so the batch needs one card query
            // and one unit query rather than one of each per row.
            Set<Long> finCardIds = new HashSet<>(sourceDataList.size());
            Set<String> workLoadUnitNumbers = new HashSet<>(16);
            for (Map<String, Object> sourceData : sourceDataList) {
                Long id = ((Long) sourceData.get("id"));
                if (id != null){
                    finCardIds.add(id);
                }

                // The unit cell is expected to be a map with a "number" key; rows with no unit or
                // a blank unit number add nothing to the lookup set.
                Object workLoadUnit = sourceData.get("workloadunit");
                if(Objects.nonNull(workLoadUnit)){
                    Map workLoadUnitMap = (Map) workLoadUnit;
                    String number = (String) workLoadUnitMap.get("number");
                    if(!StringUtils.isBlank(number)){
                        workLoadUnitNumbers.add(number);
                    }
                }
                // This flag is written for every row before any check runs, so rows that are later
                // cancelled carry it too.
                sourceData.put("m0AndAccumdepreE0", m0AndAccumdepreE0);

                //预计残值是否需要重新计算
                Object preResidualValObj = sourceData.get("preresidualval");
                // The flag is set only when the column is absent or null; an explicit value, zero
                // included, is kept and not recalculated.
                if(preResidualValObj == null){
                    sourceData.put("calpreresidualval", Boolean.TRUE);
                }

            }
            // Returns the subset of collected numbers that exist as measure units; the per-row
            // check below tests membership in it.
            Set<String> existsWorkLoadUnits = getExistsUnitNumbers(workLoadUnitNumbers);

            String selectFields = "id, org.number, depreuse.number, number, billstatus";
            // Rows whose id matches no saved card get a null finCard below, so for them only the
            // blank checks apply and the "must not change" checks are skipped.
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields,
                    new QFilter("id", "in", finCardIds).toArray());
            // Keys are string ids because the row's id is compared through toString; for example,
            // Long 1001 in a row finds the card stored under "1001".
            Map<String, DynamicObject> finCardMap =
                    finCards.stream().collect(Collectors.toMap(v -> v.getString("id"), v -> v));
            for (int i = 0; i < sourceDataList.size(); i++) {
                Map<String, Object> sourceData = sourceDataList.get(i);
                // 校验id
                if (sourceData.get("id") == null) {
                    // A row without an id gets one message, and continue skips all further checks
                    // for it, so it never collects a second message.
                    e.addCancelMessage(
                            i,
                            0,
                            0,
                            ResManager.loadKDString("\u8d22\u52a1\u5361\u7247\u5f15\u5165\u66f4\u65b0\u7f3a\u5c11\u5185\u7801\u3002", "FaCurCardFinEditPlugin_18",
                                    "fi-fa-formplugin", new Object[] {}));
                    continue;
                }
                // From here the row has an id, but finCard is null whenever that id is not in the
                // database.
                String id = sourceData.get("id").toString();
                DynamicObject finCard = finCardMap.get(id);
                String number = (String) sourceData.get("number");
                // 资产编码
                if (StringUtils.isBlank(number)) {
                    // The blank number itself is formatted into the message, so this message has
                    // no usable asset number in it.
                    e.addCancelMessage(
                            i,
                            0,
                            0,
                            String.format(
                                    ResManager.loadKDString("%s\uff1a\u8bf7\u586b\u5199\u201c\u8d44\u4ea7\u7f16\u7801\u201d\u3002",
                                            "FaCurCardFinEditPlugin_0", "fi-fa-formplugin",
                                            new Object[] {}), number));
                } else if (finCard != null) { // 来自数据库
                    // Against a saved card, the imported asset number must match exactly; any
                    // difference, case included, cancels the row.
                    String cardNumber = finCard.getString("number");
                    if (!number.equals(cardNumber)) { // 资产编码不允修改
                        e.addCancelMessage(
                                i,
                                0,
                                0,
                                String.format(
                                        ResManager.loadKDString("%s\uff1a\u201c\u8d44\u4ea7\u7f16\u7801\u201d\u4e0d\u5141\u8bb8\u4fee\u6539\u3002",
                                                "FaCurCardFinEditPlugin_1",
                                                "fi-fa-formplugin", new Object[] {}), number));
                    }
                }

                // 核算组织
                Object org = sourceData.get("org");
                if (org == null) {
                    e.addCancelMessage(
                            i,
                            0,
                            0,
                            String.format(
                                    ResManager.loadKDString("%s\uff1a\u8bf7\u586b\u5199\u201c\u6838\u7b97\u7ec4\u7ec7\u201d\u3002",
                                            "FaCurCardFinEditPlugin_2", "fi-fa-formplugin",
                                            new Object[] {}), number));
                } else if (finCard != null) { // 来自数据库
                    // The org cell is cast to a map and read by its "number" key; a non-map value
                    // here would fail with a ClassCastException instead of a cancel message.
                    String importOrgNumber = (String) ((Map) org).get("number");
                    String cardOrgNumber = finCard.getString("org.number");
                    // An empty imported org number counts as a change, so the row is cancelled
                    // even when the saved card's org is also empty.
                    if (StringUtils.isEmpty(importOrgNumber) || !importOrgNumber.equals(cardOrgNumber)) { // 核算组织不允修改
                        e.addCancelMessage(
                                i,
                                0,
                                0,
                                String.format(
                                        ResManager.loadKDString("%s\uff1a\u201c\u6838\u7b97\u7ec4\u7ec7\u201d\u4e0d\u5141\u8bb8\u4fee\u6539\u3002",
                                                "FaCurCardFinEditPlugin_3",
                                                "fi-fa-formplugin", new Object[] {}), number));
                    }
                }

                // 折旧用途
                Object depreUse = sourceData.get("depreuse");
                if (depreUse == null) {
                    e.addCancelMessage(
                            i,
                            0,
                            0,
                            String.format(
                                    ResManager.loadKDString("%s\uff1a\u8bf7\u586b\u5199\u201c\u6298\u65e7\u7528\u9014\u201d\u3002",
                                            "FaCurCardFinEditPlugin_4", "fi-fa-formplugin",
                                            new Object[] {}), number));
                } else if (finCard != null) { // 来自数据库
                    // The depreciation use follows the same rule as org: present in the row,
                    // matched by number, and the same as the saved card.
                    String importDepreUseNum =
                            (String) ((Map) depreUse).get("number");
                    String cardDepreUseNum = finCard.getString("depreuse.number");
                    // As with org, an empty imported number cancels the row rather than being
                    // treated as no change.
                    if (StringUtils.isEmpty(importDepreUseNum) || !importDepreUseNum.equals(cardDepreUseNum)) {
                        // 折旧用途不允修改
                        e.addCancelMessage(
                                i,
                                0,
                                0,
                                String.format(
                                        ResManager.loadKDString("%s\uff1a\u201c\u6298\u65e7\u7528\u9014\u201d\u4e0d\u5141\u8bb8\u4fee\u6539\u3002",
                                                "FaCurCardFinEditPlugin_5",
                                                "fi-fa-formplugin", new Object[] {}), number));
                    }
                }

                // 状态--fa_card_fin、fa_asset_card_fin
                if (!isInitCard && finCard != null) { // 非初始化卡片更新来自数据库
                    // Only cards still in BillStatus.A can be updated by import; a submitted or
                    // audited card gets a message but is still checked for the year depreciation
                    // below.
                    String billStatus = finCard.getString("billstatus");
                    if (!BillStatus.A.name().equals(billStatus)) { // 只能更新暂存状态的财务卡片
                        e.addCancelMessage(
                                i,
                                0,
                                0,
                                String.format(
                                        ResManager.loadKDString("%s\uff1a\u53ea\u80fd\u66f4\u65b0\u6682\u5b58\u72b6\u6001\u7684\u8d22\u52a1\u5361\u7247\u3002",
                                                "FaCurCardFinEditPlugin_6", "fi-fa-formplugin",
                                                new Object[] {}), number));
                    }

                    // 财务卡片引入本年累计折旧
                    Object yearDepreObj = sourceData.get("addupyeardepre");
                    // The value goes through toString into BigDecimal, so numeric and text cells
                    // are both accepted.
                    BigDecimal yearDepre =
                            yearDepreObj == null ? null : new BigDecimal(yearDepreObj.toString());
                    // compareTo ignores scale, so "0.00" counts as zero and passes, while 12.5
                    // cancels the row; null also passes.
                    if (yearDepre != null && BigDecimal.ZERO.compareTo(yearDepre) != 0) {
                        // “本年累计折旧”不允修改
                        e.addCancelMessage(
                                i,
                                0,
                                0,
                                ResManager
                                        .loadKDString(
                                                "\u8d44\u4ea7\u5361\u7247\u3001\u8d22\u52a1\u5361\u7247\u4e0d\u652f\u6301\u5f15\u5165\u672c\u5e74\u7d2f\u8ba1\u6298\u65e7\u3002",
                                                "FaCurCardFinEditPlugin_7", "fi-fa-formplugin",
                                                new Object[] {}));
                    }
                }
                // 财务卡片引入寿命单位
                Object workLoadUnit = sourceData.get("workloadunit");

                // An absent unit is stored as an explicit null key, and continue skips the unit
                // existence check, which is the last check for the row.
                if(Objects.isNull(workLoadUnit)){
                    sourceData.put("workloadunit", null);
                    continue;
                }

                // The unit cell must be a map with a "number" key, the same shape the first pass
                // read.
                String workLoadUnitNumber = (String)((Map) workLoadUnit).get("number");

                // A unit given without a number is skipped here, so it is neither rejected nor
                // resolved.
                if(StringUtils.isBlank(workLoadUnitNumber)){
                    continue;
                }

                // Only numbers missing from the measure unit lookup are rejected; the message
                // shows the unknown unit number.
                if(!existsWorkLoadUnits.contains(workLoadUnitNumber)){
                    e.addCancelMessage(
                            i,
                            0,
                            0,
                            String.format(
                                    ResManager.loadKDString("\u5bff\u547d\u5355\u4f4d\uff1a%s \u4e0d\u5b58\u5728\u3002", "FaCurCardFinEditPlugin_8",
                                            "fi-fa-formplugin", new Object[] {}), workLoadUnitNumber));
                }
            }
        }
        // 校验核算组织，并回填对应实物卡片的入账日期、资产类别
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();

        // 1、收集资产编码
        Set<String> numbers = new HashSet<>(sourceDataList.size());
        // This second phase runs for update and init imports alike, including rows already given
        // cancel messages above.
        for (Map<String, Object> sourceData : sourceDataList) {
            numbers.add((String) sourceData.get("number"));
        }
        // Null numbers are added to the set as well, so this guard only skips an empty source
        // list.
        if (numbers.size() > 0) {
            // 2、查询核算组织
            Set<String> orgNumberSet = new HashSet<>(2);
            // The org numbers of all rows are gathered for one bos_org lookup; a row without an
            // org is skipped here and below.
            for (Map<String, Object> sourceData : sourceDataList) {
                Map<String, String> orgDy =
                        (Map<String, String>) sourceData.get("org");
                if (orgDy != null) {
                    orgNumberSet.add(orgDy.get("number"));
                }
            }

            // Org numbers resolve to ids because real cards are filtered by org id, while rows
            // identify their org by number.
            QFilter[] orgFilters =
                    new QFilter[] {new QFilter("number", "in", orgNumberSet)};
            DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org",
                    "id,number", orgFilters);
            Set<Long> orgIdSet = new HashSet<>(2);
            for (DynamicObject org : orgList) {
                orgIdSet.add(org.getLong("id"));
            }

            // The batch fails here only when none of the org numbers resolve; if just some
            // resolve, rows with unknown orgs fail later at the real-card match.
            if (orgIdSet.size() == 0) {
                String errorMsg = String.format(
                        ResManager.loadKDString("%s\uff1a\u6838\u7b97\u7ec4\u7ec7\u4e0d\u5b58\u5728\u3002", "FinCardImportHandler_15",
                                "fi-fa-formplugin", new Object[] {}), orgNumberSet.toString());
                throw new KDBizException(errorMsg);
            }

            // 从实物卡片对应起来。
            Map<String, Map<String, Object>> org2number2Map = new HashMap<>(200);

            // Only live real cards qualify: not a backup ("isbak" 0), not in DELETE business
            // status, and matching both an org and an asset number from the batch.
            QFilter[] filters = new QFilter[] {
                    new QFilter("org", "in", orgIdSet),
                    new QFilter("isbak", "=", "0"),
                    new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name()),
                    new QFilter("number", "in", numbers)};

            // load is used rather than query because the asset category is read as a nested object
            // below.
            DynamicObject[] realCardList =
                    BusinessDataServiceHelper.load("fa_initcard_real",
                            Fa.comma("org", "number", "assetcat", "realaccountdate"), filters);
            // Matching org sets and number sets separately can return cards whose org and number
            // come from different rows; the combined key below pairs them per row.
            for (DynamicObject realCard : realCardList) {
                String orgNumber = realCard.getString("org.number");
                String number =
                        realCard.getString("number");
                // The key joins org number and asset number, for example "A01_FA001"; a second
                // real card with the same key overwrites the first one's values.
                String key = orgNumber + "_" + number;
                Map<String, Object> kvMap = org2number2Map.get(key);
                if (kvMap == null) {
                    kvMap = new HashMap<>(2, 1);
                    org2number2Map.put(key, kvMap);
                }
                kvMap.put("realaccountdate",
                        realCard.getDate("realaccountdate"));

                // The asset category is read without a null check, so every matched real card must
                // have one.
                DynamicObject assetcat = realCard.getDynamicObject("assetcat");
                String cardAssetNumber = assetcat.getString("longnumber");
                kvMap.put("assetcat.longnumber", cardAssetNumber);
            }

            // 3、对应的实物卡片存在
            for (Map<String, Object> sourceData : sourceDataList) {
                // Each row is matched on its own org and number pair, and the first miss throws
                // for the whole batch instead of cancelling that row.
                Map<String, String> orgDy =
                        (Map<String, String>) sourceData.get("org");
                if (orgDy == null) {
                    continue;
                }
                String orgNumber = orgDy.get("number");
                String number =
                        (String) sourceData.get("number");
                Map<String, Object> kvMap = org2number2Map.get(orgNumber + "_" + number);
                // A financial card cannot be imported without a matching real card, and this
                // exception ends the import of every row.
                if (kvMap == null) { // 没有实物卡片无法引入财务卡片
                    String errorMsg = String.format(
                            ResManager.loadKDString("%s\uff1a\u8d22\u52a1\u5361\u7247\u4e0d\u5b58\u5728\u5b9e\u7269\u5361\u7247\u3002",
                                    "FinCardImportHandler_14", "fi-fa-formplugin",
                                    new Object[] {}), number);
                    throw new KDBizException(errorMsg);
                }

                // The accounting date and category long number are copied from the real card into
                // the row, so imported values for these columns are replaced.
                sourceData.put("realaccountdate",
                        kvMap.get("realaccountdate"));   //实物卡片维护的入账日期
                sourceData.put("assetcat.longnumber",
                        kvMap.get("assetcat.longnumber"));
            }
        }
    }

    /**
     * Returns the set of the given unit numbers that exist in bd_measureunits; an
     * empty input returns an empty set without a query.
     */
    private Set<String> getExistsUnitNumbers(Set<String> workLoadUnitNumbers){
        Set<String> existsWorkLoadUnits = new HashSet<>(workLoadUnitNumbers.size());
        // The query runs only when there is something to look up; otherwise the empty set from the
        // line above is returned.
        if(workLoadUnitNumbers.size() > 0){
            QFilter[] qFilters = new QFilter[] {
                    new QFilter("number", "in", workLoadUnitNumbers) };
            String selectProperties = Fa.comma("number");

            // loadFromCache is used, so repeated imports that use the same units can be answered
            // from the cache.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_measureunits", selectProperties, qFilters);
            existsWorkLoadUnits = map.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
        }

        return existsWorkLoadUnits;
    }

    /**
     * Everything after rows are mapped is handed to FinCardImportHandler with this plugin's model.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        new FinCardImportHandler().handleImport((BillModel)this.getModel(), e);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerListener(EventObject evt) {
        // The super call runs first so the base bill listeners are in place before this form's own
        // controls are wired.
        super.registerListener(evt);
        // All these keys send click events to click, which only acts on "lkauxbtn"; the
        // bill-number keys are served by hyperLinkClick through the grid listeners below.
        this.addClickListeners(
                new String[] {"lkauxbtn", "buttonap", "spli_billno", "spli_afternumber", "changebillnumber", "clearbillnumber",
                        "dispatchbillnumber", "devaluebillno", "depreadjustbillno", "merge_billno","sm_billno"});
        // bizTab and cardEntry are used without null checks, so the form must contain both
        // controls; the number field is optional.
        Tab bizTab = this.getControl("tb_bissinessrecord");
        TextEdit assetNumberEdit = this.getControl("number");
        if (assetNumberEdit != null) {
            assetNumberEdit.addHyperClickListener(this);
        }


        // Row clicks on the switch card entry go to entryRowClick, which starts the
        // depreciation-use card switch.
        CardEntry cardEntry = this.getControl("switchcardentry");
        cardEntry.addRowClickListener(this);
        // Selecting a tab runs tabSelected, which fills the depreciation forecast on demand
        // instead of at load.
        bizTab.addTabSelectListener(this::tabSelected);
        IDataModel model = this.getModel();

        // The depreciation use picker only offers uses that have an asset book in the card's org.
        BasedataEdit depreuseF7 = this.getControl("depreuse");
        // The org is read when the picker opens, so the filter follows the current org value; a
        // card with no org would fail at the long cast.
        depreuseF7.addBeforeF7SelectListener(e -> {
            long org = (long) model.getValue("org_id");
            QFilter orgf = new QFilter("org", "=", org);

            DynamicObjectCollection depreuses =
                    QueryServiceHelper.query("fa_assetbook", "depreuse",
                            new QFilter[] {orgf});
            List<Object> depreuseidList = new ArrayList<>();
            for (DynamicObject depu : depreuses) {
                Object depreuseid = depu.get("depreuse");
                depreuseidList.add(depreuseid);
            }
            // When the org has no books, the id list is empty and the picker shows nothing.
            QFilter filter = new QFilter("id", "in", depreuseidList);
            ListShowParameter listShowp = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowp.getListFilterParameter();
            // This filter is added to the list's existing filters and does not replace them.
            listFilterParameter.getQFilters().add(filter);
        });

        // 添加折旧方法的F7过滤
        BasedataEdit bd_depremethod = this.getControl("depremethod");
        // The day-depreciation flag comes from the page cache, which afterBindData fills, so this
        // picker must not be opened before the form is bound.
        bd_depremethod.addBeforeF7SelectListener(click -> {
            // The cache holds "1" when the parameter is true and "0" otherwise.
            String noLeaseCardWithDayDepreStr = this.getPageCache().get("NO_LEASE_CARD_WITH_DAY_DEPRE");

            // NO_LEASE_CARD_WITH_DAY_DEPRE 为 "0" 时过滤掉日折旧方法
            if (noLeaseCardWithDayDepreStr.equals("0")) {
                // Only the "0" case changes the picker; with "1" every depreciation method type is
                // offered.
                ListShowParameter showParam = (ListShowParameter) click.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("type", "not in", DepreMethod.DAYDEPRE_SET));
                // setQFilters replaces the whole filter list, unlike the depreuse picker, which
                // appends.
                filterParam.setQFilters(filters);
            }
        });

        // The cost center picker is optional on the form, so it is wired only when the control
        // exists.
        BasedataEdit finCostCenterEdit = this.getControl("fincostcenter");   //成本中心过滤器

        if (finCostCenterEdit != null) {
            // The current org is read at open time and passed to the shared cost center filter
            // helper.
            finCostCenterEdit.addBeforeF7SelectListener(f7Evt -> {
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                FaF7CostCenterUtils.beforeCostCenterSelect(f7Evt, org);
            });
        }

        // FaUtils decides from this plugin and the "depre_entry" entry whether the depreciation
        // analysis button is shown.
        FaUtils.showDepreAnalyzeButton(this, "depre_entry");

        //拆分记录分录
        EntryGrid entrysplibill = this.getControl("entrysplibill");
        // Each business-record grid passes its hyperlink clicks to hyperLinkClick, which tells
        // them apart by field name, not by grid.
        entrysplibill.addHyperClickListener(this);

        //变更记录分录
        EntryGrid entryChangeBill = this.getControl("entrychangebill");
        entryChangeBill.addHyperClickListener(this);

        //清理记录分录
        EntryGrid entryClearBill = this.getControl("entryclearbill");
        entryClearBill.addHyperClickListener(this);

        //调拨单号
        EntryGrid dispatchEntry = this.getControl("dispatch_entry");
        dispatchEntry.addHyperClickListener(this);

        //减值准备
        EntryGrid devalueBillNo  = this.getControl("entrydevalbill");
        devalueBillNo.addHyperClickListener(this);

        //折旧调整
        EntryGrid depreAdjustEntry = this.getControl("depreadjustentry");
        depreAdjustEntry.addHyperClickListener(this);

        //合并单
        EntryGrid mergeEntry = this.getControl("merge_entry");
        mergeEntry.addHyperClickListener(this);

        //拆分合并记录
        EntryGrid splitMergeEntry = this.getControl("split_merge_entry");
        splitMergeEntry.addHyperClickListener(this);
    }

    /**
     * Asks the client to report the shift+m key-up as a "shortCuts" custom event, which
     * customEvent handles; beforeBindData calls this on every bind.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);

        // The action payload is a JSON array that wraps the item array, so the client gets one
        // registration with one shortcut.
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Handles the shortcut registered in setShortCuts; the event name is matched
     * case-insensitively.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only "shortCuts" events are looked at; other custom events go to the super call alone.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // The button shows only when the event arguments equal this exact string, and it is
            // hidden again on the next bind.
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"fetchdepreinfo"});
            }
        }
    }

    /**
     * The toolbar item "fetchdepreinfo" opens the depreciation help form for this card's book and
     * real-card master.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("fetchdepreinfo".equals(itemKey)) {

            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            // The book id and real-card master id are read from the card's data entity, so they
            // are the values loaded now, even if unsaved edits exist.
            long bookid = dataEntity.getLong("assetbook_id");
            Object masterId = dataEntity.get("realcard.masterid");

            // The help form receives a set even though it holds one master id; a null master id is
            // added as a null entry.
            Set<Object> masterIdSet = new HashSet<Object>();
            masterIdSet.add(masterId);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_deprehelp");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            Map data = new HashMap();
            data.put("assetBookId", bookid);
            data.put("masterids", masterIdSet);
            parameter.setCustomParam("data", data);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Only "lkauxbtn" is handled; it shows the real card's facility entries in a modal form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("lkauxbtn".equals(controlKey)) {
            DynamicObject realcardBase = this.getRealCard();
            if (realcardBase != null) {
                // The real card from getRealCard is reloaded in full through the DAO so that its
                // facility_entry collection is present.
                DynamicObject realcard = FaInitRealCardDaoFactory.getInstance()
                        .queryOne(realcardBase.getPkValue());
                // The collection object is passed as a custom parameter to "fa_additiondevice",
                // not as ids.
                DynamicObjectCollection advs =
                        realcard.getDynamicObjectCollection("facility_entry");
                FormShowParameter param = new FormShowParameter();
                param.setFormId("fa_additiondevice");
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCustomParam("entry", advs);
                this.getView().showForm(param);
            }
        }
    }

    /**
     * Sets up the view before data is shown: the business-record tab, the shortcut, field
     * visibility by depreciation method, the currency display flag and the year depreciation
     * value.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // BusinessRecordSectionHandler gets both the plugin and the view and handles the business
        // record section for this bind.
        super.beforeBindData(e);
        // 处理业务记录页签展示
        new BusinessRecordSectionHandler(this, this.getView()).handle();

        // 初始化快捷键
        this.setShortCuts();

        // 默认隐藏取折旧信息按钮
        this.getView().setVisible(Boolean.FALSE, new String[] {"fetchdepreinfo"});

        // 隐藏页签 预计折旧
        if (ProductSettingServiceHelper.hasBlackFeature("fa", "depre_forecast")) {
            // The forecast tab is hidden only when the product settings black-list the
            // "depre_forecast" feature for "fa".
            this.getView().setVisible(Boolean.FALSE, new String[] {"tab_depreforcast"});
        }

        // 根据折旧方法设置字段的显示
        if (this.workLoadDepreMethod()) { // 工作量法
            // The workload method shows the workload fields and hides the monthly extra
            // depreciation field, and every other method does the reverse; a card with no method
            // counts as non-workload.
            this.getView().setVisible(Boolean.FALSE, new String[] {"monthaddidepreamount"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"workload", "entry_sumworkload"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"workload", "entry_sumworkload"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"monthaddidepreamount"});

        }

        // 本币原币是否显示
        DynamicObject dynObj = this.getModel().getDataEntity();
        DynamicObject currency = dynObj.getDynamicObject("currency");
        DynamicObject basecurrency = dynObj.getDynamicObject("basecurrency");
        // The display flag is set only when both currencies exist and their primary keys differ;
        // it is never cleared here.
        if(currency!=null && basecurrency!=null &&!currency.getPkValue().equals(basecurrency.getPkValue())) {
            IDataModel model = this.getModel();
            // The value is set inside beginInit and endInit, so it applies as initialization
            // instead of a user edit, and the showcurrency branch in propertyChanged does not
            // reset currency to the base currency.
            model.beginInit();
            model.setValue("showcurrency", true);
            model.endInit();
        }
        Long periodId = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A period passed by the caller wins; for example, queryPeriodId "123" becomes 123L and
        // the book's current period is not read.
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter)formShowParameter;
            Object queryPeriodId = baseShowParameter.getCustomParam("queryPeriodId");
            if (Objects.nonNull(queryPeriodId)) {
                periodId = Long.parseLong(queryPeriodId.toString());
            }
        }

        // Without a caller period, the book's current period is used; if there is no book or no
        // current period, periodId stays null and handleAddUpYearDepre only logs.
        if (Objects.isNull(periodId)) {
            // 未传入期间时取卡片账簿上的当前期间
            DynamicObject finCardDynObject = this.getModel().getDataEntity();
            DynamicObject assetBook = finCardDynObject.getDynamicObject("assetbook");
            if (Objects.nonNull(assetBook)) {
                DynamicObject curPeriodDynObj = assetBook.getDynamicObject("curperiod");
                if (Objects.nonNull(curPeriodDynObj) && Objects.nonNull(curPeriodDynObj.getPkValue())) {
                    periodId = (Long)curPeriodDynObj.getPkValue();
                }
            }
        }

        String formId = this.getView().getFormShowParameter().getFormId();
        // The year depreciation is adjusted only on these two form ids; init card forms keep their
        // stored value.
        if ("fa_card_fin".equals(formId) || "fa_asset_card_fin".equals(formId)) {
            this.handleAddUpYearDepre(periodId);
        }
    }

    /**
     * 填充切换折旧用途卡片分录
     * 资产卡片中的财务卡片页面不显示切换卡片分录
     *
     * @param formId 页面类型编码
     */
    private void fillSwitchDepreuseEntry(String formId) {
        // Asset-card forms do not show the switch entry, and neither does a card with no real-card
        // master id or with fewer than two non-tax books.
        if ("fa_asset_card_fin".equals(formId) || "fa_asset_cardinit_fin".equals(formId)) {
            this.getView().setVisible(false, "switchcardentry");
            return;
        }

        // Rebuilds the switch card entry each time it runs, which is after every bind and after
        // every operation.
        DynamicObject finCardData = this.getModel().getDataEntity();
        long realCardMasterId = finCardData.getLong("realcardmasterid");   //实物卡片主卡id
        // Without a master id there is no way to find sibling cards, so the entry is hidden.
        if (realCardMasterId == 0L) {
            this.getView().setVisible(false, "switchcardentry");
            return;
        }

        // 实物卡片与财务卡片关联查询有一定耗时，所以此处将关联账簿ID缓存，有可能缓存了失效数据，但是不影响使用
        String cachedBookIds = this.getPageCache().get(CACHE_KEY_ASSET_BOOK_IDS);
        Set<Long> assetBookIds;
        // The ids are written only when the query finds some, so a master with no books is queried
        // again on the next call.
        if (cachedBookIds == null || cachedBookIds.isEmpty()) {   //第一次缓存
            QFilter[] filters = {new QFilter("realcardmasterid", "=", realCardMasterId)};
            assetBookIds = new HashSet<>(4);
            try (DataSet ds = QueryServiceHelper.queryDataSet("FaCurCardFinEditPlugin.fillSwitchDepreuseEntry",
                    "fa_card_fin", "assetbook", filters, null).distinct()) {
                while (ds.hasNext()) {
                    assetBookIds.add(ds.next().getLong("assetbook"));
                }
            }
            if (!assetBookIds.isEmpty()) {
                // Book ids are cached as one comma-joined string, for example {11, 12} becomes
                // "11,12", because the page cache stores strings.
                String bookIdsStr = assetBookIds.stream().map(String::valueOf).collect(Collectors.joining(","));  //转成字符串进行多账簿ID的缓存
                this.getPageCache().put(CACHE_KEY_ASSET_BOOK_IDS, bookIdsStr);   //缓存，方便后面切换卡片时获取各折旧用途的账簿
            }
        } else {   //不是第一次缓存，则采用缓存的
            // The cached string is split and parsed back; the cache must hold only comma-separated
            // numbers.
            assetBookIds = new HashSet<>(4);
            for (String idStr : cachedBookIds.split(",")) {
                assetBookIds.add(Long.parseLong(idStr));
            }
        }

        // One book means nothing to switch to, so the entry is hidden before any book is loaded.
        if (assetBookIds.size() <= 1) {
            this.getView().setVisible(false, "switchcardentry");
            return;
        }

        List<DynamicObject> assetBooks = new ArrayList<>(assetBookIds.size());
        // Books are loaded from cache by id, and each one's depreciation use is read for its tax
        // flag.
        Map<Object, DynamicObject> bookMap =
                BusinessDataServiceHelper.loadFromCache("fa_assetbook", new QFilter[] {new QFilter("id", "in", assetBookIds)});
        // Books whose depreciation use is marked for tax are left out, so two books where one is
        // for tax still hide the entry.
        for (DynamicObject book : bookMap.values()) {
            boolean isTaxDepre = book.getDynamicObject("depreuse").getBoolean("taxdepre");
            if (!isTaxDepre) { // 不包含税务账簿
                assetBooks.add(book);
            }
        }
        // The sort puts main books first: for a main o1 and a non-main o2, Boolean.compare(false,
        // true) returns -1, so o1 comes first.
        if (assetBooks.size() > 1) {
            assetBooks.sort((o1, o2) -> {
                // 按主账簿排序
                boolean isMain1 = o1.getBoolean("ismainbook");
                boolean isMain2 = o2.getBoolean("ismainbook");
                return Boolean.compare(isMain2, isMain1);
            });

            // The current card's depreciation use decides which row is highlighted; without one
            // the entry is hidden.
            DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");   //折旧用途，用来设置对应高亮行
            if (depreuse == null) {   //折旧用途不存在，则不显示
                this.getView().setVisible(false, "switchcardentry");
                return;
            }

            // Old rows are deleted first because this method runs many times on the same page.
            this.getModel().deleteEntryData("switchcardentry");   //删除分录数据
            int curIndex = 0;   //高亮行index
            CardEntry entryGrid = this.getView().getControl("switchcardentry");
            for (DynamicObject assetBook : assetBooks) {   //剩余账簿均显示在卡片切换页签中
                // Each remaining book adds one row with its depreciation use in "swdepreuse",
                // which switchDepreCard reads.
                int index = this.getModel().createNewEntryRow("switchcardentry");
                long depreUseId = assetBook.getLong(Fa.id("depreuse"));
                this.getModel().setValue("swdepreuse", depreUseId, index);

                // The row whose depreciation use matches the card is selected, highlighted and
                // saved as "switchcardentry_index"; entryRowClick compares clicks with that index.
                if (depreUseId == depreuse.getLong("id")) {   //资产卡片对应的折旧用途高亮
                    curIndex = index;
                    entryGrid.selectRows(curIndex);  //默认选择高亮行
                    // If no row matches, the index key keeps its earlier value, and with no
                    // earlier value entryRowClick takes row 0.
                    this.getPageCache().put("switchcardentry_index", curIndex + "");   //上一次切换的行
                    Map<String, Object> cardApStyle = new HashMap<>(2);
                    cardApStyle.put("borc", "#0e5fd8");   //边框色
                    cardApStyle.put("fc", "#276FF5");   //字色
                    Map<String, Object> propMap = new HashMap<>(1);
                    propMap.put("depreusecardap", cardApStyle);
                    // Custom row properties set the border and font color of the matching row; the
                    // other rows get a white border that removes the default highlight.
                    entryGrid.setCustomProperties("cardentryrowap", curIndex, propMap);   //高亮
                } else {
                    Map<String, Object> cardApStyle = new HashMap<>(2);
                    cardApStyle.put("borc", "#ffffff");
                    Map<String, Object> propMap = new HashMap<>(1);
                    propMap.put("depreusecardap", cardApStyle);
                    entryGrid.setCustomProperties("cardentryrowap", index, propMap);   //取消默认的高亮
                }
            }
            this.getModel().setDataChanged(false);   //需要手动加上，否则页面有修改提示；如果手动置为true也会存在修改提示
            this.getView().setVisible(true, "switchcardentry");
        } else {
            // Fewer than two non-tax books after filtering also hides the entry.
            this.getView().setVisible(false, "switchcardentry");
        }
    }

    /**
     * 处理本年累计折旧信息
     */
    private void handleAddUpYearDepre(Long periodId) {
        // With no period there is nothing to compare against, so the value is left as loaded and
        // only a log line is written.
        if (Objects.isNull(periodId)) {
            logger.info("\u8d22\u52a1\u5361\u7247\u7f16\u8f91\u9875\u9762\u5904\u7406\u672c\u5e74\u7d2f\u8ba1\u6298\u65e7, \u671f\u95f4\u5165\u53c2\u4e3a\u7a7a");
            return;
        }

        DynamicObject finCardDynObject = this.getModel().getDataEntity();
        DynamicObject assetBook = finCardDynObject.getDynamicObject("assetbook");
        if (Objects.isNull(assetBook)) {
            return;
        }

        // The book's start period is read without a null check, so every book reached here must
        // have one.
        long assetBookStartPeriod = (long) assetBook.getDynamicObject("startperiod").getPkValue();
        Long bizPeriodId = finCardDynObject.getLong(Fa.id("bizperiod"));
        Long endPeriodId = finCardDynObject.getLong(Fa.id("endperiod"));
        long finCardPeriodId = finCardDynObject.getLong(Fa.id("period"));

        // AddUpYearDepreUtils decides from the card's business, end and own periods and the book's
        // start period; this method can only set zero and never restores a value.
        boolean isSetAddUpYearDepreZero = AddUpYearDepreUtils.isSetAddUpYearDepreZero(bizPeriodId, endPeriodId, assetBookStartPeriod, periodId, finCardPeriodId);
        if (isSetAddUpYearDepreZero) {
            this.getModel().setValue("addupyeardepre", BigDecimal.ZERO);
        }
    }

    /**
     * After loading, shows the real-card summary form embedded in the "cardinformation" container
     * when the card has a real card, then clears the changed flag.
     */
    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject dynObj = model.getDataEntity();
        DynamicObject realCurCard = (DynamicObject) dynObj.get("realcard");
        // The real card object is passed to StringUtils.isBlank, so a null real card skips the
        // embedded form.
        if (!StringUtils.isBlank(realCurCard)) {
            FormShowParameter showParamter = new FormShowParameter();
            showParamter.setFormId("fa_card_fin_realmsg");
            showParamter.getOpenStyle().setShowType(ShowType.InContainer);
            showParamter.getOpenStyle().setTargetKey("cardinformation");
            this.getView().showForm(showParamter);
        }
        // The flag is reset so the load itself does not count as a user change when the page
        // closes.
        this.getModel().setDataChanged(false);
    }

    /**
     * Runs the main setup in initData inside a catch, then always sets the profit center field and
     * rebuilds the switch entry.
     */
    @Override
    public void afterBindData(EventObject e) {
        // Any Throwable from setup disables "contentpanel" and shows the message, so a bad card
        // opens read-only instead of failing to open.
        try {
            this.initData(e);
            String curFormId = this.getView().getFormShowParameter().getFormId();
            if ("fa_card_fin".equals(curFormId)) {
                // 设置页面控件显示隐藏
                Long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                // The toolbar buttons are switched only for orgs with current-period split turned
                // on; other orgs keep their default toolbar.
                if (FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId)) {
                    // With split on, only original data can be saved, submitted or audited; other
                    // data hides these buttons.
                    boolean isOriginData = (Boolean) this.getModel().getValue("originaldata");
                    if (isOriginData) {
                        this.getView().setVisible(true, "bar_save", "bar_submit", "bar_audit", "baritemap");
                    } else {
                        this.getView().setVisible(false, "bar_save", "bar_submit", "bar_audit",
                                "baritemap");
                    }
                }
            }

            // The parameter is stored as "1" or "0" for the depreciation method F7 filter, and is
            // written only when every step before it in this block succeeds.
            Boolean noLeaseCardWithDayDepre =
                   FaBillParamUtils.getBooleanValue(null, null, null, "NO_LEASE_CARD_WITH_DAY_DEPRE");
            String noLeaseCardWithDayDepreStr = "0";
            if (noLeaseCardWithDayDepre) {
                noLeaseCardWithDayDepreStr = "1";
            }

            this.getPageCache().put("NO_LEASE_CARD_WITH_DAY_DEPRE", noLeaseCardWithDayDepreStr);
        } catch (Throwable e1) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"contentpanel"});
            logger.info(ThrowableHelper.toString(e1));
            // 提示错误信息
            this.getView().showErrorNotification(e1.getMessage());
        }
        // 根据核算组织是否启用利润中心设置利润中心字段
        FaProfitCenterUtils.setProfitCenterEnable(this.getView(), "org", false, "profitcenter");

        // The switch entry is rebuilt even after a setup error, because it sits outside the try.
        String formId = this.getView().getFormShowParameter().getFormId();
        this.fillSwitchDepreuseEntry(formId);
    }

    /**
     * Sets the editable fields, derived amounts, accounting date and lease restrictions for the
     * loaded card, then clears the changed flag.
     */
    private void initData(EventObject e) {
        IDataModel thisModel = this.getModel();
        // 已审核时显示业务记录
        if (null != this.getModel().getValue("billstatus")
                && BillStatus.C.toString().equals(getModel().getValue("billstatus").toString())) {
            // The business record section shows only for audited cards (BillStatus.C); any other
            // status, or none, hides it.
            this.getView().setVisible(Boolean.TRUE, "flex_bissinessrecord");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flex_bissinessrecord");
        }

        Long assetBookId = 0L;
        Long finAssetCatId = 0L;

        // A saved card takes its book and category ids from the stored row, so the policy follows
        // persisted values, not unsaved edits; a new card uses the model.
        boolean fromDatabase = thisModel.getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            // queryOne by this card's id is expected to return the stored row, since the entity
            // says it came from the database.
            DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", Fa
                    .join(",", "assetbook_id", "assetcat_id"),
                    new QFilter("id", "=", thisModel.getDataEntity().getLong("id")).toArray());
            assetBookId = finCard.getLong("assetbook_id");
            finAssetCatId = finCard.getLong("assetcat_id");
        } else {
            assetBookId = thisModel.getDataEntity().getLong("assetbook_id");
            finAssetCatId = thisModel.getDataEntity().getLong("assetcat_id");
        }

        // 根据资产政策的减值政策设置减值准备是否可编辑
        AssetPolicyEntryModel policyEntryModel =
                AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBookId, finAssetCatId);
        // When no asset policy is found, the editability of "decval" is left as it is.
        if (policyEntryModel != null) {
            String decPolicy = policyEntryModel.getDevaluePolicy();
            // Policy value "1" locks the impairment field and sets it to zero, and any other value
            // unlocks it.
            if ("1".equals(decPolicy)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"decval"});
                this.getModel().setValue("decval", new BigDecimal("0"));
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"decval"});
            }
        }
        // Enables or disables the rate field by comparing the card's currency with the book's base
        // currency.
        this.setCurrencyRateEditable();

        // Net worth and net amount are recalculated only when they are zero, so values already set
        // are kept.
        try {
            BigDecimal netWorth = (BigDecimal) thisModel.getValue("networth");
            // compareTo with a null value also throws, and the catch turns it into the same
            // business error as a failed calculation.
            if (BigDecimal.ZERO.compareTo(netWorth) == 0) {
                this.setNetWorth();
            }
            BigDecimal netAmount = (BigDecimal) thisModel.getValue("netamount");
            if (BigDecimal.ZERO.compareTo(netAmount) == 0) {
                this.setNetAmount();
            }
        } catch (Throwable e1) {
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", String.format(
                    ResManager.loadKDString("\u201c%s\u201d\uff0c\u8bbe\u7f6e\u201c\u51c0\u503c\u201d\u3001\u201c\u51c0\u989d\u201d\u5931\u8d25\u3002",
                            "FaCurCardFinEditPlugin_9", "fi-fa-formplugin", new Object[] {}),
                    e1.getMessage())));
        }

        // Labels, captions and decimal scales are set from the depreciation method before the
        // accounting date is handled.
        this.dynamicModifyDepreField();
        // The event source is the BillView, and its form id tells init card forms from current
        // card forms.
        String formId = ((BillView) (e.getSource())).getFormId();
        // 暂存状态下设置入账日期
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // The accounting date is set only on draft cards, not on the two init card forms, and not
        // when opened from the split-cards form.
        if ("A".equals(this.getModel().getValue("billstatus"))
                && !formId.equals("fa_initcard_fin")
                && !formId.equals("fa_asset_cardinit_fin")
                && !"fa_split_asset_cards".equals(parentFormId)) {
            this.setFinDate();
        }

        // The real card comes from the parent form's data when the parent is an asset card, so
        // these locks follow what that parent holds.
        DynamicObject realCard = this.getRealCard();
        if (realCard != null) {
            // The facility button is disabled for real cards without facilities and is never
            // re-enabled here.
            boolean isFacility = realCard.getBoolean("isfacility");
            if (!isFacility) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"lkauxbtn"});
            }

            // Cards from an initial lease contract lock more fields, including the depreciation
            // amounts and year depreciation, than cards from a normal lease contract.
            if (SourceFlagEnum.INITLEASECONTRACT.name()
                    .equals(realCard.getString("sourceflag"))) {
                this.getView().setEnable(Boolean.FALSE,
                        new String[] {"originalval", "preusingamount", "depredamount", "accumdepre",
                                "addupyeardepre", "depreuse", "leasedebtorigin", "leasedebtpresent",
                                "noconfirmfincost"});
            } else if (SourceFlagEnum.LEASECONTRACT.name()
                    .equals(realCard.getString("sourceflag"))) {
                // A normal lease contract card locks the original value, usage, depreciation use
                // and lease amounts, but its depreciation amounts stay editable.
                this.getView().setEnable(Boolean.FALSE,
                        new String[] {"originalval", "preusingamount", "depreuse",
                                "leasedebtorigin", "leasedebtpresent", "noconfirmfincost"});
            }
            // Non-lease cards hide the contract section and zero the three lease amounts, so stale
            // lease values are cleared on each bind.
            String sourceFlag = realCard.getString("sourceflag");
            if (!SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)
            		&& !SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"contract_info"});
                this.getModel().setValue("leasedebtorigin", BigDecimal.ZERO);
                this.getModel().setValue("leasedebtpresent", BigDecimal.ZERO);
                this.getModel().setValue("noconfirmfincost", BigDecimal.ZERO);
            } else {
                // Lease cards force the currency display flag off and lock it.
                this.getModel().setValue("showcurrency", false);
                this.getView().setEnable(Boolean.FALSE, new String[] {"showcurrency"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"contract_info"});
            }

        }
        // Cleared last, after all the setValue calls above, so opening the form does not ask to
        // save on close.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置入账日期的默认值
     */
    public void setFinDate() {
        // The earliest accounting date is the start of the book's current period, moved to the
        // period after the closed period when that closed period is the current one or later.
        IDataModel model = this.getModel();
        DateEdit finAccountDateEdit = this.getControl("finaccountdate");
        // A card with no book skips the range logic and goes straight to the lease range and
        // re-enabling the title panel.
        DynamicObject book = (DynamicObject) model.getValue("assetbook");
        if (book != null) {
            DynamicObject curperiod = book.getDynamicObject("curperiod");

            // The current period is read without a null check, so a book must have one for this
            // query.
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                    new QFilter[] {new QFilter("id", "=", curperiod.get("id"))});
            // If the period cannot be loaded, the org name is shown in a tip, the title panel is
            // disabled and the method stops, leaving the date unchanged.
            if (period == null) {
                this.getView()
                        .showTipNotification(
                                String.format(
                                        ResManager.loadKDString(
                                                "%s\u672a\u627e\u5230\u8d26\u7c3f\u7ed1\u5b9a\u7684\u671f\u95f4\uff0c\u8bf7\u786e\u8ba4\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u662f\u5426\u6b63\u786e\u3002",
                                                "FaCurCardFinEditPlugin_10", "fi-fa-formplugin",
                                                new Object[] {}),
                                        ((DynamicObject) model.getValue("org")).getString("name")));

                // Disabling "titlepanelflex" blocks header edits until a later bind reaches the
                // line that enables it again.
                this.getView().setEnable(Boolean.FALSE, new String[] {"titlepanelflex"});
                return;
            }
            Date begindate = (Date) period.get("begindate");
            if (begindate == null) {
                this.getView()
                        .showTipNotification(
                                String.format(
                                        ResManager.loadKDString(
                                                "%s\u8d26\u7c3f\u7684\u5f53\u524d\u671f\u95f4\u7684\u5f00\u59cb\u65e5\u671f\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u662f\u5426\u5f02\u5e38\u3002",
                                                "FaCurCardFinEditPlugin_11", "fi-fa-formplugin",
                                                new Object[] {}),
                                        ((DynamicObject) model.getValue("org")).getString("name")));

                this.getView().setEnable(Boolean.FALSE, new String[] {"titlepanelflex"});
                return;
            }

            // The closed-period check runs only when the book has one.
            DynamicObject mxClosePeriod = book.getDynamicObject("mxcloseperiod");

            if(mxClosePeriod != null) {
                long mxClosePeriodId = mxClosePeriod.getLong("id");

                // Ids are compared numerically; for example, a current period id of 10 and a
                // closed period id of 10 move the minimum to the start of the period after 10.
                if(mxClosePeriodId >= curperiod.getLong("id")){
                    // getNextPeriod is called with false for the closed period, and its begin date
                    // replaces the current period's.
                    DynamicObject bizMinPeriod = PeriodUtil.getNextPeriod(mxClosePeriodId, false);
                    begindate = bizMinPeriod.getDate("begindate");
                }
            }

            // The date picker cannot go below this date, but an older stored date is only
            // corrected by the clamp below.
            finAccountDateEdit.setMinDate(begindate);

            // 入账日期早于最小日期时，取最小日期
            Date finaccountdate = (Date) model.getValue("finaccountdate");
            // A missing date, or one before the minimum, is set to the minimum; later dates are
            // kept.
            if (finaccountdate == null || finaccountdate.before(begindate)) {
                model.setValue("finaccountdate", begindate);
            }
        }

        // 初始化租赁合同来源的卡片，入账日期限定在租赁系统切换日期所在期间
        this.initLeaseContractFinAccountDate();

        // Reached on every path that did not stop early, so a good bind undoes an earlier disable.
        this.getView().setEnable(Boolean.TRUE, new String[] {"titlepanelflex"});
    }

    /**
     * 设置租赁合同来源的财务卡片入账日期选择范围
     */
    private void initLeaseContractFinAccountDate() {
        // 1、取财务卡片来源的实物卡片
        DynamicObject realCard = this.getRealCard();
        // Only initial-lease-contract cards are limited here; the range set here overrides the
        // minimum set by setFinDate.
        if (Objects.isNull(realCard)) {
            return;
        }

        // 2、判断来源是否初始化租赁合同
        String sourceFlag = realCard.getString("sourceflag");
        // Other sources, plain lease contracts included, keep the range from setFinDate.
        if (!SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
            return;
        }

        // 3、取入账日期控件
        DateEdit finAccountDateEdit = this.getControl("finaccountdate");
        if (Objects.isNull(finAccountDateEdit)) {
            return;
        }

        // 4、取来源单据租赁系统切换日期
        // 4.1 取初始化租赁合同单的sysswitchdate
        long initLeaseContractId = realCard.getLong("srcbillid");
        // The contract is found by the real card's "srcbillid", and only its "sysswitchdate" is
        // read.
        String selectFields = Fa.comma("sysswitchdate");
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", initLeaseContractId)};
        // A missing contract throws, but a missing switch date, book or period below returns
        // quietly and keeps the earlier range.
        DynamicObject leaseContract = QueryServiceHelper.queryOne("fa_lease_contract", selectFields, filters);
        if (Objects.isNull(leaseContract)) {
            throw new KDBizException(ResManager.loadKDString("\u67e5\u8be2\u4e0d\u5230\u6765\u6e90\u5355\u636e\u201c\u521d\u59cb\u5316\u79df\u8d41\u5408\u540c\u201d\u3002",
                    "FaCurCardFinEditPlugin_23", "fi-fa-formplugin", new Object[] {}));
        }
        
        // 4.2租赁系统切换日期所在期间的起始及结束日期
        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");
        Object assetBook = this.getModel().getValue("assetbook");
        // Without a switch date or book, no period can be found, so the range is left as it is.
        if (Objects.isNull(sysSwitchDate) || Objects.isNull(assetBook)) {
            return;
        }
        
        // The period is resolved in the book's period type, so the same date can give different
        // ranges for books with different period types.
        long periodTypeId = ((DynamicObject) assetBook).getLong("periodtype_id");
        // Returns the whole period containing the switch date, including its begin and end dates.
        DynamicObject periodFullObjByDate = PeriodUtil.getPeriodFullObjByDate(sysSwitchDate, periodTypeId);
        if(Objects.isNull(periodFullObjByDate)) {
            return;
        }
        
        // 4.3 设置入账日期的可选择范围
        Date startDate = periodFullObjByDate.getDate("begindate");
        Date endDate = periodFullObjByDate.getDate("enddate");
        // Both bounds are set, so the accounting date is held inside that one period.
        finAccountDateEdit.setMinDate(startDate);
        finAccountDateEdit.setMaxDate(endDate);
    }

    /**
     * Enables the rate field only when the card's currency is missing or differs from the book's
     * base currency.
     */
    private void setCurrencyRateEditable() {
        IDataModel thisModel = this.getModel();
        // 判断币别与账簿本位币不相同时，汇率框可编辑
        DynamicObject dynObj = thisModel.getDataEntity();
        DynamicObject currencyObj = (DynamicObject) thisModel.getValue("currency");
        DynamicObject assetBookDO = dynObj.getDynamicObject("assetbook");
        // With no book or no base currency, the rate field keeps whatever editability it had.
        if(assetBookDO == null){
            return;
        }
        DynamicObject baseCurrency =
                FaAssetBookDaoFactory.getInstance().queryCurrencyByBook(assetBookDO.getPkValue());
        if(baseCurrency==null) {
            return;
        }
        // Currencies are compared by number, not by id.
        if (currencyObj != null
                && currencyObj.getString("number").equals(baseCurrency.getString("number"))) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"currencyrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"currencyrate"});
        }
    }

    /**
     * 值变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles field changes: lease cards check a changed depreciation method and stop, while
        // every other change goes to the shared handler and then to one recalculation branch.
        String propName = e.getProperty().getName();
        IDataModel thisModel = this.getModel();
        // For lease cards a depreciation method change returns early, so the shared handler and
        // all the branches below are skipped for that change.
        if("depremethod".equals(propName) && isLeaseContractCard()) {
            checkLeaseDepreMethodChange(e);
            return;
        }
        // Only the first change in the set goes to the shared handler.
        FinCardPropChangeHandle.getInstance().handlePropChange(propName,
                e.getChangeSet()[0], thisModel, this.getView());

        // Changing the workload unit re-rounds usage and depreciated amount to the unit's
        // precision and updates both fields' scale.
        if("workloadunit".equals(propName)){
            IFormView formView = this.getView();
            DynamicObject workLoadUnit = (DynamicObject)formView.getModel().getValue("workloadunit");

            // With no unit, the defaults hold: precision 0 and HALF_UP, so 12.34 becomes 12.
            int precision = 0;
            String name = "";
            RoundingMode roundingMode = RoundingMode.HALF_UP;

            if(Objects.nonNull(workLoadUnit)){
                precision = (int) workLoadUnit.get("precision");
                name = workLoadUnit.getString("name");
                String precisionAccount = workLoadUnit.getString("precisionaccount");
                // "2" rounds down and "3" rounds up, and anything else uses HALF_UP; with
                // precision 1, 12.34 gives 12.3, 12.3 and 12.4.
                if("2".equals(precisionAccount)){
                    roundingMode = RoundingMode.DOWN;
                }else if("3".equals(precisionAccount)){
                    roundingMode = RoundingMode.UP;
                }
            }
            Label label6 = formView.getControl("labelap6");
            label6.setText(name);

            Object preUsingaMount = formView.getModel().getValue("preusingamount");
            if(Objects.nonNull(preUsingaMount)){
                BigDecimal preUsingaMountBigDecimal = (BigDecimal)preUsingaMount;
                // setScale replaces the stored value, so lost digits are not recovered if the
                // precision is raised later.
                preUsingaMountBigDecimal = preUsingaMountBigDecimal.setScale(precision, roundingMode);
                formView.getModel().setValue("preusingamount", preUsingaMountBigDecimal);
            }

            Object depredAmount = formView.getModel().getValue("depredamount");
            if(Objects.nonNull(depredAmount)){
                BigDecimal depredAmountBigDecimal = (BigDecimal)depredAmount;
                depredAmountBigDecimal = depredAmountBigDecimal.setScale(precision, roundingMode);
                formView.getModel().setValue("depredamount", depredAmountBigDecimal);
            }

            // Both fields get the same scale ("sc") through control metadata, so the client shows
            // the new number of decimals.
            Map<String, Object> item = new HashMap<>();
            Map<String, Object> sc = new HashMap<>();
            sc.put("sc", String.valueOf(precision));
            item.put("item", sc);
            formView.updateControlMetadata("depredamount",item);
            formView.updateControlMetadata("preusingamount",item);
        }

        // The real card is read for every change, before the branch chain, because the first
        // branch needs its source flag; a card without a real card has none.
        DynamicObject realcard = this.getRealCard();
        // The branches form an else-if chain, so a change runs at most one of them.
        if ("showcurrency".equalsIgnoreCase(propName) && (realcard == null || !"PURCHASE".equals(realcard.get("sourceflag")))) {
            // 是否显示本币/原币勾选框切换事件
            thisModel.setValue("currency", thisModel.getValue("basecurrency"));
        } else if ("currency".equalsIgnoreCase(propName)) {
            // A currency change recalculates the rate and toggles whether the rate can be edited.
            this.setCurrencyRate();
        } else if ("currencyrate".equalsIgnoreCase(propName)
                || "originalamount".equalsIgnoreCase(propName)) {
            // A rate or original amount change recalculates the purchase original value.
            this.setPurOriginalValue();
        } else if ("currency".equalsIgnoreCase(FaUtils.removeString_id(propName))) { // 基准原币
            this.setPreResidualVal();
        } else if ("originalval".equalsIgnoreCase(propName)) { // 取原值
            this.setNetWorth();
            this.setPreResidualVal();
            // With the currency display flag off, the original amount mirrors the original value,
            // so the two stay equal.
            boolean showcurrency = (boolean) this.getModel().getValue("showcurrency");
            if(!showcurrency) {
                thisModel.setValue("originalamount", this.getModel().getValue("originalval"));
            }
        } else if ("accumdepre".equalsIgnoreCase(propName)) { // 取累计折旧
            // Accumulated depreciation changes net worth only; net amount follows through the
            // networth branch if the model raises that change.
            this.setNetWorth();
        } else if ("networth".equalsIgnoreCase(propName) || "decval".equalsIgnoreCase(propName)) {
            // Net amount is recalculated from net worth and the impairment value.
            this.setNetAmount();// 取净额
        } else if ("finaccountdate".equals(propName)) {// 添加对入账日期的支持
            // The book is read without a null check, so a card must have a book before its
            // accounting date changes.
            DynamicObject bd_assetbook = (DynamicObject) thisModel.getValue("assetbook");
            long periodType = bd_assetbook.getLong("periodtype.id");
            Object finAccountDate = thisModel.getValue("finaccountdate");
            if (finAccountDate == null) {
                return;
            }
            // The period is looked up before the zero check below, so a card with neither period
            // still runs this lookup.
            DynamicObject pd = PeriodUtil.getPeriodByDate((Date) finAccountDate, "id", periodType);
            Long perioid = (Long) thisModel.getValue("period_id");
            Long bizPeriod = (Long) thisModel.getValue("bizperiod_id");
            // A card with neither period set gets no period changes from the date.
            if (perioid == 0 && bizPeriod == 0) {
                return;
            }
            // A date with no period in the book's period type is undone by restoring the old value
            // from the change set, and a tip is shown.
            if (pd == null) {
                // 取不到期间则恢复原值
                thisModel.setValue("finaccountdate", e.getChangeSet()[0].getOldValue());
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u7ef4\u62a4\u5165\u8d26\u65e5\u671f\u5bf9\u5e94\u7684\u671f\u95f4\u3002", "FaCurCardFinEditPlugin_12",
                        "fi-fa-formplugin", new Object[0]));
                return;
            }
            // Both the period and the business period are set to the date's period, and then the
            // rate is refreshed for that date.
            thisModel.setValue("period", pd.get("id"));
            thisModel.setValue("bizperiod", pd.get("id"));
            this.setCurrencyRate();
        } else if ("depreuse".equals(propName)) {
            // 切换折旧用途未成功时，恢复为缓存的原折旧用途
            String depreuse = this.getPageCache().get("depreuse");
            // beforePropertyChanged leaves the old id here when a switch did not happen, or ""
            // when there is nothing to restore; this branch puts the old depreciation use back.
            if (depreuse != null && !depreuse.equals("")) {
                thisModel.setValue("depreuse",
                        Long.parseLong(this.getPageCache().get("depreuse")));
            }
        }

        // This check is outside the else-if chain, so a cost center change also runs the shared
        // handler above.
        if ("fincostcenter".equals(propName)){
            this.handleFinCostCenterChanged(e.getChangeSet()[0]);
        }
    }

    /**
     * 成本中心变化时，按成本中心上的利润中心给利润中心赋值，成本中心为空时清空利润中心
     * 仅在核算组织启用利润中心时处理
     */
    private void handleFinCostCenterChanged(ChangeData changeData) {
        // The org-level profit center switch is read through a page-cache helper, so it is looked
        // up at most once per page per org.
        long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
        if(!FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(this.getPageCache(), orgId)){
            return;
        }

        // The new cost center object comes from the change data, not from the model.
        DynamicObject newCostCenter = (DynamicObject)changeData.getNewValue();
        if(newCostCenter == null){
            this.getModel().setValue("profitcenter", null);
        }
        else{
            // 利润中心
            DynamicObject profitCenter = newCostCenter.getDynamicObject("profitcenter");
            this.getModel().setValue("profitcenter", profitCenter);
        }
    }

    /**
     * 根据不同的折旧方法设置，设置字段显示
     */
    private void dynamicModifyDepreField() {
        // Sets unit labels, the period-amount caption, workload unit editability, the usemonth
        // fields and the decimal scale of depreciated amount and usage from the current
        // depreciation method.
        IFormView formView = this.getView();
        Map<String, Object> item = new HashMap<>();
        Map<String, Object> sc = new HashMap<>();

        String monthAddiDepreAmountCaption = ResManager.loadKDString("\u672c\u671f\u6298\u65e7\u671f\u6570",
                "FaCurCardFinEditPlugin_20", "fi-fa-formplugin", new Object[0]);
        // The workload method uses the unit's precision and name, for example precision 2 gives
        // scale "2"; every other method uses scale "0" and a fixed label.
        if (this.workLoadDepreMethod()){ //工作量法
            formView.setVisible(Boolean.TRUE, new String[] {"workloadunit"});
            formView.setEnable(Boolean.TRUE, new String[] {"workloadunit"});

            DynamicObject workloadunit = (DynamicObject)formView.getModel().getValue("workloadunit");
            int precision = 0;
            String name = "";
            if (workloadunit != null) {
                precision = (int)workloadunit.get("precision");
                name = workloadunit.getString("name");
            }
            // With no unit, the workload method uses scale "0" and an empty unit label.
            sc.put("sc", String.valueOf(precision));
            Label label7 = formView.getControl("labelap7");
            label7.setText("");
            Label label6 = formView.getControl("labelap6");
            label6.setText(name);
            monthAddiDepreAmountCaption =
                    ResManager.loadKDString("\u672c\u671f\u5de5\u4f5c\u91cf", "FaCurCardFinEditPlugin_22",
                            "fi-fa-formplugin", new Object[0]);
        } else {
            // Non-workload methods lock the unit but do not hide it; it was shown by an earlier
            // workload bind or by the form layout.
            formView.setEnable(Boolean.FALSE, new String[] {"workloadunit"});
            String showLabelName = "";
            // Day methods get a day label and caption and lock the add-depreciation rule; the
            // other methods get a period label.
            if(this.isDayDepre()) {
                // 天
                showLabelName = ResManager.loadKDString("\u5929", "FaCurCardFinEditPlugin_19",
                        "fi-fa-formplugin", new Object[0]);
                monthAddiDepreAmountCaption =
                        ResManager.loadKDString("\u672c\u671f\u6298\u65e7\u5929\u6570", "FaCurCardFinEditPlugin_21",
                                "fi-fa-formplugin", new Object[0]);
                formView.setEnable(Boolean.FALSE, new String[] {"adddeprerule"});

            } else {
                // 期
                showLabelName = ResManager.loadKDString("\u671f", "FaCurCardFinEditPlugin_13",
                        "fi-fa-formplugin", new Object[0]);
            }

            Label label7 = formView.getControl("labelap7");
            label7.setText(showLabelName);

            Label label6 = formView.getControl("labelap6");
            label6.setText(showLabelName);

            // Non-workload amounts are whole counts, so both fields get zero decimals.
            sc.put("sc", "0");
        }

        // This check runs for both branches above; day methods show "usemonth" and lock the rule,
        // and the rest hide it and unlock the rule.
        if(this.dayDepreMethod()) {
            formView.setVisible(Boolean.TRUE, new String[] {"usemonthlabelap"});
            formView.setVisible(Boolean.TRUE, new String[] {"usemonth"});
            formView.setEnable(Boolean.FALSE, new String[] {"adddeprerule"});
        } else {
            formView.setEnable(Boolean.TRUE, new String[] {"adddeprerule"});
            formView.setVisible(Boolean.FALSE, new String[] {"usemonthlabelap"});
            formView.setVisible(Boolean.FALSE, new String[] {"usemonth"});
        }

        // The caption chosen above is applied at the end, so each branch only picks the text.
        DecimalEdit monthaddidepreamount = this.getControl("monthaddidepreamount");
        monthaddidepreamount.setCaption(new LocaleString(monthAddiDepreAmountCaption));
        // One metadata map is applied to both fields, so they always share the same scale.
        item.put("item", sc);
        formView.updateControlMetadata("depredamount",item);
        formView.updateControlMetadata("preusingamount",item);
    }

    /**
     * 判断是否工作量法
     */
    private boolean workLoadDepreMethod() {
        // True only when the method's type equals "5"; with no method or no type it is false.
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        String depreMethodType = null;
        if(depreDynamic != null) {
            depreMethodType = depreDynamic.getString("type");
        }
        if (depreMethodType != null) {
            // The type is compared as a string, so a number type such as 5 would not match.
            return "5".equals(depreMethodType);
        }
        return  false;
    }

    private boolean dayDepreMethod() {
        // True when the method's type is in DepreMethod.DAYDEPRE_SET; a missing method or type
        // gives false without a lookup.
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        String depreMethodType = null;
        if(depreDynamic != null) {
            depreMethodType = depreDynamic.getString("type");
        }
        if (depreMethodType != null) {
            return DepreMethod.DAYDEPRE_SET.contains(depreMethodType);
        }
        return  false;
    }

    private boolean isDayDepre() {
        // Same day-method test as dayDepreMethod, except that a null type is passed to the set
        // lookup.
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        if(depreDynamic != null) {
            String depreMethodType = depreDynamic.getString("type");
            return DepreMethod.DAYDEPRE_SET.contains(depreMethodType);
        }
        return  false;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Runs before a depreciation use change is applied and either switches to the matching
        // card or leaves page cache entries that propertyChanged and confirmCallBack use to undo
        // or finish the change.
        super.beforePropertyChanged(e);
        IDataModel model = getModel();
        String propName = e.getProperty().getName();
        // Only depreciation use changes are handled; other fields go to the super call alone.
        if ("depreuse".equals(propName)) { // 折旧用途切换时
            Object aftDepreUse = e.getChangeSet()[0].getNewValue();
            DynamicObject befDepreUse = (DynamicObject) e.getChangeSet()[0].getOldValue();
            String billstatus = (String) this.getModel().getValue("billstatus");
            // Clearing the value is not allowed: the old id is cached, so propertyChanged puts the
            // old use back.
            if (aftDepreUse == null) {
                this.getPageCache().put("depreuse", befDepreUse.getString("id"));
                return;
            }
            // The new value can be a Long, a numeric String or a DynamicObject, depending on how
            // it was set; all three become one id.
            long aftId = 0L;
            if (aftDepreUse instanceof Long) {
                aftId = (Long) aftDepreUse;
            } else if (aftDepreUse instanceof String) {
                aftId = Long.parseLong((String) aftDepreUse);
            } else {
                aftId = ((DynamicObject) aftDepreUse).getLong("id");
            }
            // A matching "befDepreUse" marks the rollback that confirmCallBack makes after a
            // refusal; both keys are cleared and no second prompt opens.
            String oldDepre = this.getPageCache().get("befDepreUse");
            if (oldDepre != null && oldDepre.length() > 0 && oldDepre.equals(String.valueOf(aftId))) {
                this.getPageCache().put("befDepreUse", null);
                this.getPageCache().put("aftDepreUse", null);
                return;
            }
            // With no old use, or the same id, nothing is switched, and "" tells propertyChanged
            // not to restore anything.
            if (befDepreUse == null || befDepreUse.getLong("id") == aftId) {
                this.getPageCache().put("depreuse", "");
                return;
            }
            // For asset-card parents, the current card is first saved into the parent's cache
            // under the old use, so switching back finds the edits.
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // 更新缓存中的财务卡片
            if ("fa_asset_card".equals(parentFormId)
                    || "fa_asset_initcard".equals(parentFormId)
                    || "fa_split_asset_cards".equals(parentFormId)) {
                this.updateCacheFinCardForAssetCard(befDepreUse);
            }

            // 从资产卡片过来时不弹窗，直接切换
            if ("A".equals(billstatus) && !"fa_asset_card".equals(parentFormId)
                    && !"fa_split_asset_cards".equals(parentFormId)) {
                // Draft cards, except under fa_asset_card and split parents, ask for confirmation
                // first; both ids are cached for the "changeDepreUse" callback.
                this.getPageCache().put("befDepreUse", befDepreUse.getString("id"));
                this.getPageCache().put("aftDepreUse", aftId + "");
                // The change is applied in the model while the prompt is open, and confirmCallBack
                // undoes it if the user refuses.
                this.getView().showConfirm(
                        ResManager.loadKDString("\u5207\u6362\u6298\u65e7\u7528\u9014\u89c6\u4e3a\u9000\u51fa\u5e76\u91cd\u65b0\u6253\u5f00\u65b0\u7684\u8d22\u52a1\u5361\u7247\uff0c\u786e\u5b9a\u8981\u5207\u6362\u5417\uff1f",
                                "FaCurCardFinEditPlugin_14", "fi-fa-formplugin", new Object[0]), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("changeDepreUse", this));
            } else {
                // Non-draft cards, and drafts under those two parents, switch at once; if no card
                // exists, the old id is cached so propertyChanged undoes the change.
                DynamicObject finCard = this.getFinCard(aftId);
                if (finCard == null) {
                    this.getPageCache().put("depreuse", befDepreUse.getString("id"));
                    return;
                }
                // createNewData replaces the model's data with the card that was found, so the
                // page now edits that card.
                model.createNewData(finCard);
                // Under the split-cards parent, the view is put back in edit status after the
                // swap.
                if("fa_split_asset_cards".equals(parentFormId)) {
                    this.getView().setStatus(OperationStatus.EDIT);
                }

                this.getView().updateView();
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Finishes the two switch prompts: "changeDepreUse" from a depreciation use change and
        // "changeDepreUseCard" from a click in the switch entry.
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The ids cached before the prompt are read here; a missing "aftDepreUse" would fail to
        // parse.
        if ("changeDepreUse".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The target use id is read back from the cache, because the prompt callback
                // carries no data.
                long depreuse = Long.parseLong(this.getPageCache().get("aftDepreUse"));
                DynamicObject fincard = this.getFinCard(depreuse);
                // When no card exists for the new use, setting the old id starts the rollback that
                // beforePropertyChanged recognizes through "befDepreUse".
                if (fincard == null) {
                    model.setValue("depreuse", this.getPageCache().get("befDepreUse"));
                    return;
                }
                model.createNewData(fincard);
                this.getView().updateView();
            } else {
                // Refusing also sets the old id back; beforePropertyChanged sees the match and
                // clears the keys without prompting again.
                model.setValue("depreuse", this.getPageCache().get("befDepreUse"));
            }
            // Both keys are cleared on every outcome, so a later change starts fresh.
            this.getPageCache().put("befDepreUse", null);
            this.getPageCache().put("aftDepreUse", null);
        } else if ("changeDepreUseCard".equals(callBackId)) {
            // entryRowClick stored the clicked row as "switchcardentry_index" before asking, so
            // Yes switches to that row.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // A missing index counts as row 0.
                int cacheRow = Integer.parseInt(Objects.toString(this.getPageCache().get("switchcardentry_index"), "0"));
                boolean switchFlag = this.switchDepreCard(cacheRow);
                // After a failed switch, the index goes back to the current row, which
                // entryRowClick had restored to the previous one; for example, rows 0 then 2 give
                // "2" and then "0" again.
                if (!switchFlag) {
                    int row = this.getModel().getEntryCurrentRowIndex("switchcardentry");
                    this.getPageCache().put("switchcardentry_index", row + "");
                }
            } else {
                // Refusing resets the index the same way, so clicking the same target row later
                // prompts again.
                int row = this.getModel().getEntryCurrentRowIndex("switchcardentry");
                this.getPageCache().put("switchcardentry_index", row + "");
            }
        }
    }

    /**
     * 折旧用途改变--取对应的财务卡片
     */
    @SuppressWarnings("rawtypes")
    private DynamicObject getFinCard(Long depreuse) {
        // Under asset-card parents, the card comes from the parent's serialized map keyed by use
        // id, which may return null; otherwise it is found by asset number, org and use.
        IFormView view = getView();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        // 从资产卡片切换卡片，使用父页面缓存的卡片对象
        if ("fa_asset_card".equals(parentFormId)
                || "fa_asset_initcard".equals(parentFormId)
                || "fa_split_asset_cards".equals(parentFormId)) {
            // The parent's "depreUseCard" cache is Base64 of a serialized map from use id to card,
            // and the parent must have written it.
            IFormView parentView = view.getParentView();
            String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
            Map<Long, DynamicObject> depreUseCardMap =
                    (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
            // The map is looked up with the Long key given, so a use with no cached card returns
            // null.
            return depreUseCardMap.get(depreuse);
        }

        // The org is read without a null check, so the card must have an org to switch uses.
        String number = (String) this.getModel().getValue("number");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgid = org.getLong("id");
        // The "originaldata" flag is cached on first use, so later switches on this page keep the
        // same choice even if the loaded card's flag differs.
        String queryOriDataCacheStr = this.getPageCache().get(CACHE_KEY_QUERYORIDATA);

        Boolean queryOriData;
        // The cache holds String.valueOf of the flag, "true" or "false", and parseBoolean reads it
        // back.
        if (StringUtils.isEmpty(queryOriDataCacheStr)) {
            queryOriData = (Boolean) this.getModel().getValue("originaldata");
            this.getPageCache().put(CACHE_KEY_QUERYORIDATA, String.valueOf(queryOriData));
        } else {
            queryOriData = Boolean.parseBoolean(queryOriDataCacheStr);
        }

        DynamicObject finCard;
        // Original-data pages look in the original card set; others use the regular lookup.
        if (queryOriData) {
            finCard = FaUtils.getOriFinCardByNumberOrgAndDepreuse(number, orgid, depreuse);
        } else {
            finCard = FaUtils.getFinCardByNumberOrgAndDepreuse(number, orgid, depreuse);
        }

        // 按id重新加载完整的财务卡片
        if (finCard != null) {
            // The card found by the lookup is reloaded by id as this form's entity type, so
            // createNewData gets a full object of the right type.
            return BusinessDataServiceHelper.loadSingle(
                    finCard.getLong("id"), this.getModel().getDataEntityType().getName());
        }

        return null;
    }

    /**
     * 切换折旧用途前，更新缓存中原折旧用途对应的财务卡片
     * 
     * @param befDepreUse 切换前的折旧用途
     */
    @SuppressWarnings("rawtypes")
    private void updateCacheFinCardForAssetCard(DynamicObject befDepreUse) {
        // Saves the current card, labeled with the old depreciation use, into the parent's
        // serialized map, so switching back shows the unsaved edits.
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if (!Arrays.asList("fa_asset_card", "fa_asset_initcard",
                "fa_split_asset_cards").contains(parentFormId)) {
            return;
        }
        IFormView parentView = this.getView().getParentView();
        // getDataEntity(true) returns the whole entity, entries included, as stored in the map.
        DynamicObject finCard = this.getModel().getDataEntity(true);
        // The use field is set to the old use, so the stored card matches its map key.
        finCard.set("depreuse", befDepreUse);
        // The parent cache only holds strings, so the map is deserialized, changed and serialized
        // again.
        String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
        Map<Long, DynamicObject> depreUseCardMap =
                (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
        depreUseCardMap.put(befDepreUse.getLong("id"), finCard);
        // Writing it back is needed, because changing the deserialized map alone does not change
        // the parent's cache.
        cacheDepreUseCard = SerializationUtils.serializeToBase64(depreUseCardMap);
        parentView.getPageCache().put("depreUseCard", cacheDepreUseCard);
    }

    protected DynamicObject getRealCard() {
        // Returns the parent's whole data entity when the parent is an asset card, init card or
        // split form; otherwise returns the card's "realcard" value, which may be null.
        IFormView view = getView();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        // 从资产卡片打开时，实物卡片取父页面的数据
        if ("fa_asset_card".equals(parentFormId)
                || "fa_asset_initcard".equals(parentFormId)
                || "fa_split_asset_cards".equals(parentFormId)) {
            // Under these parents, the real card is the parent's live data entity, so the
            // real-card fields read elsewhere come from it.
            IFormView parentView = view.getParentView();
            return parentView.getModel().getDataEntity(true);
        }
        return (DynamicObject) this.getModel().getValue("realcard");
    }

    /**
     * Passes straight to FaFinEditUtils with the depreciation system id and category long number;
     * subclasses can override it.
     */
    protected DynamicObject getAssetPolicyEntryByBook(long depresystemId, String assetCatLongNumber) {
        return FaFinEditUtils.getAssetPolicyEntryByBook(depresystemId, assetCatLongNumber);
    }

    /**
     * A card counts as lease-sourced when its real card's source flag is LEASECONTRACT or
     * INITLEASECONTRACT; no real card gives false.
     */
    private boolean isLeaseContractCard() {
        DynamicObject realCard = this.getRealCard();
        if (realCard == null) {
            return false;
        }
        String sourceFlag = realCard.getString("sourceflag");
        return SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)
                || SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag);
    }

    /**
     * 来源租赁合同卡片，获取合同的折旧类型
     *
     * @return 折旧类型；非租赁合同卡片返回null
     */
    private String getLeaseContractDepreType() {
        // Returns null for non-lease cards, a zero or missing source contract id, or a missing
        // contract; then checkLeaseDepreMethodChange does nothing.
        if (!isLeaseContractCard()) {
            return null;
        }
        // The contract id is the real card's "srcbillid", the same field
        // initLeaseContractFinAccountDate reads.
        Long srcContractId = this.getRealCard().getLong("srcbillid");
        if (srcContractId == null || srcContractId == 0L) {
            return null;
        }

        DynamicObject contract = QueryServiceHelper.queryOne("fa_lease_contract", "depretype",
                new QFilter[] {new QFilter("id", "=", srcContractId)});
        return contract == null ? null : contract.getString("depretype");
    }

    /**
     * 租赁合同卡片：日折旧合同只能选日折旧方法，月折旧合同只能选非日折旧方法
     * @param e 折旧方法变更事件
     */
    private void checkLeaseDepreMethodChange(PropertyChangedArgs e) {
        // Runs after the change; a method whose day or non-day kind differs from the contract's
        // depreciation type is rolled back with a tip.
        String leaseContractDepreType = this.getLeaseContractDepreType();
        if (leaseContractDepreType == null) {
            return;
        }

        // The new method is read from the model, so clearing the method is accepted without a
        // check.
        DynamicObject newDepreMethod = (DynamicObject) this.getModel().getValue("depremethod");
        if (newDepreMethod == null) {
            return;
        }

        String newType = newDepreMethod.getString("type");
        // For example, a DAY contract and a method not in DAYDEPRE_SET give true and false, so the
        // change is undone.
        boolean newIsDayDepre = DepreMethod.DAYDEPRE_SET.contains(newType);
        boolean contractIsDay = LeaseContractDepreTypeEnum.DAY.getValue().equals(leaseContractDepreType);
        if (contractIsDay == newIsDayDepre) {
            return;
        }

        // The tip names the contract's type, so the user knows which kind of method to pick.
        String tip = contractIsDay
                ? ResManager.loadKDString("\u8be5\u8d44\u4ea7\u6765\u6e90\u4e8e\u79df\u8d41\u5408\u540c\uff0c\u6298\u65e7\u65b9\u5f0f\u4e3a\u201c\u6309\u65e5\u201d\uff0c\u8bf7\u9009\u62e9\u5bf9\u5e94\u7684\u6298\u65e7\u65b9\u6cd5\u3002",
                "FaCurCardFinEditPlugin_24", "fi-fa-formplugin", new Object[0])
                : ResManager.loadKDString("\u8be5\u8d44\u4ea7\u6765\u6e90\u4e8e\u79df\u8d41\u5408\u540c\uff0c\u6298\u65e7\u65b9\u5f0f\u4e3a\u201c\u6309\u6708\u201d\uff0c\u8bf7\u9009\u62e9\u5bf9\u5e94\u7684\u6298\u65e7\u65b9\u6cd5\u3002",
                "FaCurCardFinEditPlugin_25", "fi-fa-formplugin", new Object[0]);
        this.getView().showTipNotification(tip);

        // 回滚为原折旧方法
        ChangeData[] changeSet = e.getChangeSet();
        // The old value comes from the first change; with no change set it is null and the method
        // is cleared.
        Object oldValue = changeSet != null && changeSet.length > 0 ? changeSet[0].getOldValue() : null;
        IDataModel model = this.getModel();
        // The rollback is done inside beginInit and endInit, so it applies as initialization
        // instead of a new user edit.
        model.beginInit();
        model.setValue("depremethod", oldValue);
        model.endInit();
        // updateView on "depremethod" is needed because an init-mode value is not otherwise pushed
        // to the client.
        this.getView().updateView("depremethod");
    }

    /**
     * Each of these helpers wraps the model in DataModelWrapper, so FinCardCalc writes its results
     * straight into the form's fields.
     */
    private BigDecimal setPurOriginalValue() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setPurOriginalValue(objWrapper);
    }

    /**
     * FinCardCalc reports whether the card uses the base currency; the rate field is locked when
     * it does and unlocked when it does not.
     */
    private void setCurrencyRate() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        boolean isBaseCurrency = FinCardCalc.setCurrencyRate(objWrapper);
        if(isBaseCurrency) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"currencyrate"});
        }else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"currencyrate"});
        }
    }

    /**
     * The base currency is passed with true to FinCardCalc; a null result means no policy was
     * found for the category, which shows a message and leaves the value unset.
     */
    private BigDecimal setPreResidualVal() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        BigDecimal preResidualVal = FinCardCalc.setPreResidualVal(objWrapper, true, basecurrency);
        // A message is used here, not a tip, so the user must close it.
        if (preResidualVal == null) {
            this.getView().showMessage(
                    ResManager.loadKDString(
                            "\u6ce8\u610f\uff1a\u6839\u636e\u8d44\u4ea7\u7c7b\u522b\uff08\u8d22\u52a1\uff09\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u8d44\u4ea7\u653f\u7b56\uff0c\u65e0\u6cd5\u786e\u5b9a\u6b8b\u503c\u7387\u8fdb\u800c\u8ba1\u7b97\u9884\u8ba1\u51c0\u6b8b\u503c\u3002",
                            "FaCurCardFinEditPlugin_15", "fi-fa-formplugin", new Object[0]));
        }
        return preResidualVal;
    }

    /**
     * Net worth and net amount are returned as FinCardCalc computes them; the callers here ignore
     * the return values.
     */
    private BigDecimal setNetWorth() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetWorth(objWrapper);
    }

    private BigDecimal setNetAmount() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetAmount(objWrapper);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 查看状态或已审核时，关闭页面不检查数据变更
        OperationStatus s = this.getView().getFormShowParameter().getStatus();
        // The status comes from the show parameter, so a card opened for viewing is never checked,
        // whatever changed.
        if (OperationStatus.VIEW.equals(s)) {
            e.setCheckDataChange(false);
        }
        String billstatus = (String) this.getModel().getValue("billstatus");
        if ("C".equalsIgnoreCase(billstatus)) {
            e.setCheckDataChange(false);
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Each branch reads an id from the clicked row of its entry and opens that bill read-only
        // in a new main tab; a null or zero id does nothing.
        String linkField = e.getFieldName();

        //拆分单号
        if ("spli_billno".equals(linkField)) {
            // The row index comes from the event, so the entry must still have that row when the
            // click arrives.
            Long id =
                    this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex()).getLong("spli_billid");
            // A null or zero id means the record has no linked bill, so nothing opens.
            if (id == null || id == 0) {
                return;
            }
            // Every branch opens its bill in VIEW status in the "_submaintab_" target.
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_assetsplitbill");
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if ("spli_afternumber".equals(linkField)) {//拆分后卡片
            Long id =
                    this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex()).getLong("spli_afterid");
            if (id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_card_real");
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if ("changebillnumber".equals(linkField)) {// 变更单号
            Long id =
                    this.getModel().getEntryEntity("entrychangebill").get(e.getRowIndex()).getLong("changebillid");
            if (id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_change_dept");
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if ("clearbillnumber".equals(linkField)){// 清理单号
            // The clear record stores both the bill id and the source bill type, because clear and
            // restart bills share this entry.
            Long id = this.getModel().getEntryEntity("entryclearbill").get(e.getRowIndex()).getLong("clearbillid");
            // The source bill type picks between the clear bill form and the restart bill form.
            String sourceBill = this.getModel().getEntryEntity("entryclearbill").get(e.getRowIndex()).getString("clearsourcebill");
            if(id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            if("fa_clearbill".equals(sourceBill)) {
                parameter.setFormId("fa_clearbill");
            }else if("fa_restartrealbill".equals(sourceBill)) {
                parameter.setFormId("fa_restartrealbill");
            }
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if ("dispatchbillnumber".equals(linkField)) {// 调拨单号
            Long id = this.getModel().getEntryEntity("dispatch_entry").get(e.getRowIndex()).getLong("dispatchbillid");
            if(id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_dispatch_in");
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if ("devaluebillno".equals(linkField)) {//减值准备
            Long id = this.getModel().getEntryEntity("entrydevalbill").get(e.getRowIndex()).getLong("devalueid");
            if(id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_asset_devalue");
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }else if ("depreadjustbillno".equals(linkField)) {//折旧调整
            Long id = this.getModel().getEntryEntity("depreadjustentry").get(e.getRowIndex()).getLong("depreadjustid");
            if(id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_depreadjustbill");
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }else if ("merge_billno".equals(linkField)){//合并
            Long id = this.getModel().getEntryEntity("merge_entry").get(e.getRowIndex()).getLong("mergebillid");
            if(id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_mergebill");
            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }

        else if ("sm_billno".equals(linkField)){//合并拆分记录
            Long id = this.getModel().getEntryEntity("split_merge_entry").get(e.getRowIndex()).getLong("sm_billid");
            String type = this.getModel().getEntryEntity("split_merge_entry").get(e.getRowIndex()).getString("sm_billtype");
            if(id == null || id == 0) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            // The split/merge record uses its bill type: MERGING opens the merge bill and any
            // other type opens the split bill.
            if(BizStatusEnum.MERGING.name().equals(type)){
                parameter.setFormId("fa_mergebill");
            }else{
                parameter.setFormId("fa_assetsplitbill");
            }

            parameter.setPkId(id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }else if("number".equals(linkField)){// 实物卡片
            // The asset number link opens the real card in a tab by its id; with no real card
            // nothing opens.
            DynamicObject realCard = (DynamicObject) this.getModel().getValue("realcard");
            if(realCard != null) {
                FaUtils.showTabForm("fa_card_real",
                        ResManager.loadKDString("\u5b9e\u7269\u5361\u7247", "FaFinCardRealMsg_0", "fi-fa-formplugin",
                                new Object[] {}), realCard.getLong("id"), this.getView());
            }
        }
    }

    private void tabSelected(TabSelectEvent evt) {
        // Fills the depreciation forecast only when its tab is selected on a saved card, so new
        // cards and other tabs do no work.
        String tabKey = evt.getTabKey();
        // The forecast needs stored data, so unsaved cards are skipped.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        // 存在财务卡片才计算预计折旧
        if ("tab_depreforcast".equals(tabKey) && fromDatabase) {
            DynamicObject realCard = this.getRealCard();
            if (realCard == null) {
                logger.info("FaCurCardFinEditPlugin: real card is null");
                return;
            }
            // All real cards with the same master id are collected, so the forecast covers every
            // card of the asset.
            long masterId = realCard.getLong("masterid");
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id",
                    new QFilter("masterid", "=", masterId).toArray());
            // The ids go to the forecast together with the card's org and depreciation use.
            List<Long> realCardIds = realCards.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            // Org and use are cast to long, so both must be set for the forecast.
            long orgId = (long) this.getModel().getValue(Fa.id("org"));        //核算组织
            long depreUseId = (long) this.getModel().getValue(Fa.id("depreuse")); //折旧用途
            // The forecast entry is refreshed after filling, because the handler writes to the
            // model.
            new BusinessRecordSectionHandler(this, this.getView()).fillDepreForcastTab(realCardIds, depreUseId, orgId);
            this.getView().updateView("depreforecast_entry");
        }
    }

    /**
     * 非法类型操作记录日志
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before unaudit and delete: either cancels cards not added in the book's current
        // period, or records an illegal-operation log entry.
        super.beforeDoOperation(args);
        try {
            FormOperate operate = (FormOperate) args.getSource();

            String operateType = operate.getType();

            // Only the operation type is checked here; other operations go to the super call
            // alone.
            if (operateType.equals("unaudit") || operateType.equals("delete")) {
                IDataModel thisModel = this.getModel();
                Long perioid = (Long) thisModel.getValue("period_id");
                Long bizPeriod = (Long) thisModel.getValue("bizperiod_id");

                String entityId = operate.getEntityId();
                String operateKey = operate.getOperateKey();
                String orgId = thisModel.getValue("org_id") + "";
                String number = (String) thisModel.getValue("number");

                // A card whose period differs from its business period may be undone only while
                // its period is the book's current one; for example, period 7, business period 5
                // and current period 8 cancel it.
                if (perioid.longValue() != bizPeriod.longValue()) {
                    Long bookId = (Long) thisModel.getValue("assetbook_id");
                    QFilter[] bookFilters = new QFilter[] {new QFilter("id", "=", bookId)};
                    DynamicObject bookDy =
                            QueryServiceHelper.queryOne("fa_assetbook", "curperiod", bookFilters);
                    Long curPeriodId = bookDy.getLong("curperiod");

                    // A card whose period equals the book's current period passes, even when the
                    // business period differs.
                    if (perioid.longValue() != curPeriodId.longValue()) {
                        this.getView().showMessage(String.format(
                                ResManager.loadKDString(
                                        "\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u975e\u672c\u671f\u65b0\u589e\uff0c\u4e0d\u80fd\u505a\u53cd\u5ba1\u6838\u3001\u5220\u9664\u7c7b\u578b\u64cd\u4f5c\u3002",
                                        "FaCurCardFinEditPlugin_16", "fi-fa-formplugin",
                                        new Object[] {}),
                                number));
                        // Cancelling stops the operation, and the message names the asset number.
                        args.setCancel(true);
                    }
                } else if (entityId.equals("fa_card_fin")
                        && !operateKey.equals("unaudit")) {
                    // When the two periods match, fa_card_fin operations other than "unaudit" and
                    // every fa_initcard_fin operation are logged with entity, key and asset
                    // number; they are not cancelled.
                    String logStr = String.format(
                            ResManager.loadKDString(
                                    "\u975e\u6cd5\u8d22\u52a1\u5361\u7247\u64cd\u4f5c\uff1a\u5bf9\u5355\u636e%1$s\u91c7\u53d6\u975e\u6807\u51c6\u4ea7\u54c1\u64cd\u4f5c%2$s\uff0c\u5bf9\u5e94\u7684\u8d44\u4ea7\u7f16\u7801\u4e3a%3$s\u3002",
                                    "FaCurCardFinEditPlugin_17", "fi-fa-formplugin",
                                    new Object[] {}),
                            entityId, operateKey, number);
                    FaOperateLogUtil.insetFaIllegalOperateLog(orgId, entityId, operateKey, logStr);
                } else if (entityId.equals("fa_initcard_fin")) {
                    String logStr = String.format(
                            ResManager.loadKDString(
                                    "\u975e\u6cd5\u8d22\u52a1\u5361\u7247\u64cd\u4f5c\uff1a\u5bf9\u5355\u636e%1$s\u91c7\u53d6\u975e\u6807\u51c6\u4ea7\u54c1\u64cd\u4f5c%2$s\uff0c\u5bf9\u5e94\u7684\u8d44\u4ea7\u7f16\u7801\u4e3a%3$s\u3002",
                                    "FaCurCardFinEditPlugin_17", "fi-fa-formplugin",
                                    new Object[] {}),
                            entityId, operateKey, number);
                    FaOperateLogUtil.insetFaIllegalOperateLog(orgId, entityId, operateKey, logStr);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failure in these checks lets the operation go on.
            logger.error("illegal:" + ThrowableHelper.toString(e));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Rebuilds the switch entry after every operation, so the highlight follows the card's
        // current depreciation use.
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        operate.getType();
        String formId = this.getView().getFormShowParameter().getFormId();
        // Uses the cached book ids if present, so the set of rows stays what was first cached.
        this.fillSwitchDepreuseEntry(formId);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks on other card entries do nothing; only "switchcardentry" starts a switch.
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            String entryKey = ((CardEntry)source).getEntryKey();
            // Clicking the row already saved as current does nothing.
            if ("switchcardentry".equals(entryKey)) {   //点分录的折旧用途切换卡片
                int row = evt.getRow();
                String preRow = this.getPageCache().get("switchcardentry_index");
                // The saved index is compared as a string, for example row 2 against "2".
                if (String.valueOf(row).equals(preRow)) {   //点击同一行，不做处理
                    return;
                }

                // 先恢复为上一次的当前行，切换成功后再更新
                this.getModel().setEntryCurrentRowIndex("switchcardentry", Integer.parseInt(Objects.toString(preRow, "0")));
                // The current row is set back to the saved index first (row 0 when none is saved),
                // so the selection stays put until a switch succeeds.
                String billstatus = (String) this.getModel().getValue("billstatus");    //卡片状态
                // Draft cards ask first, with the target row saved as the index for the
                // "changeDepreUseCard" callback.
                if (BillStatus.A.name().equals(billstatus)) {   //暂存态切换卡片需确认
                    // The target is saved before the prompt because the callback only reads it
                    // from the cache.
                    this.getPageCache().put("switchcardentry_index", row + "");
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u5207\u6362\u6298\u65e7\u7528\u9014\u89c6\u4e3a\u9000\u51fa\u5e76\u91cd\u65b0\u6253\u5f00\u65b0\u7684\u8d22\u52a1\u5361\u7247\uff0c\u786e\u5b9a\u8981\u5207\u6362\u5417\uff1f",
                                    "FaCurCardFinEditPlugin_14", "fi-fa-formplugin", new Object[0]), "",
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("changeDepreUseCard", this));
                } else {   //其他状态直接切换卡片
                    // Other statuses switch at once; the result is ignored and the saved index is
                    // not changed here.
                    this.switchDepreCard(row);
                }
            }
        }
    }

    /**
     * 切换折旧用途卡片
     *
     * @param row 切换折旧用途的行
     */
    private boolean switchDepreCard(int row) {
        // Returns false, keeping the current card, when the row has no use or no card exists for
        // it; returns true after loading that card.
        DynamicObject destDepreuse = (DynamicObject) this.getModel().getValue("swdepreuse", row);   //切换行的折旧用途
        if (destDepreuse == null) {
            return false;
        }
        // getFinCard chooses the parent map or the number lookup, the same way the depreciation
        // use change path does.
        DynamicObject finCard = this.getFinCard(destDepreuse.getLong("id"));   //根据折旧用途找财务卡片
        if (finCard == null) {
            return false;
        }
        // The model's data is replaced and the whole view refreshed, so the page shows the other
        // use's card.
        this.getModel().createNewData(finCard);   //加载折旧用途对应的卡片
        this.getView().updateView();
        return true;
    }
}

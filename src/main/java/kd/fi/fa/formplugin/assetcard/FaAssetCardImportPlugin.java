/*
 * Imports asset cards and builds their financial cards. Before import, initImportData scans every
 * source row once. It rejects negative expected residual values, flags entries that will need one
 * computed, and stores two maps in ThreadCache: the organisations' asset books, and the existing
 * financial-card books for each card. After each card is imported, afterImportData generates or
 * reuses one financial card per depreciation use. It copies the imported fin_ fields onto that
 * card and fills in the residual rate, residual value, useful life, depreciation rule and period
 * from the asset policy. It then writes the card back to the entry row. Any cancel or exception
 * stops that card's import.
 */
package kd.fi.fa.formplugin.assetcard;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.business.cardgenerate.impl.AbstractFinCardGenerate;
import kd.fi.fa.business.cardgenerate.impl.AssetCardToFinCardGenerate;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产卡片数据导入插件
 *
 */
public class FaAssetCardImportPlugin extends AbstractFormPlugin {

    /**
     * Card generator passed to CardGenerateHelper for every imported card; one instance is held
     * per plugin object and has no per-call state of its own here.
     */
    private final AbstractFinCardGenerate generate = new AssetCardToFinCardGenerate();

    /**
     * Runs once over all source rows before any card is built: it validates entries, collects
     * organisation numbers and card numbers, then batch-loads the related data so the per-card
     * step can read it from the thread cache.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);

        // 获取sourceData，预先加载部分财务数据
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        Set<String> orgNumbers = new HashSet<>(4);
        Set<String> realCardNumbers = new HashSet<>(sourceDataList.size());
        // i and j are the zero-based row and entry positions that addCancelMessage uses to point
        // at the offending source cell, so they must advance before any continue.
        int i = -1;
        for (Map<String, Object> dataMap: sourceDataList) {
            i++;
            // 预加载账簿数据
            Object orgObj = dataMap.get("org");
            if (null != orgObj) {
                String orgNumber;
                // The org cell can arrive either as a plain HashMap or as a fastjson JSONObject,
                // which is not a HashMap, so both shapes are read for their "number" key.
                if (orgObj instanceof HashMap) {
                    orgNumber = String.valueOf(((HashMap) dataMap.get("org")).get("number"));
                } else {
                    orgNumber = ((JSONObject) dataMap.get("org")).getString("number");
                }

                if (null != orgNumber) {
                    orgNumbers.add(orgNumber);
                }
            }

            // Card numbers are later matched against fa_card_fin rows; null numbers are skipped so
            // the IN filter gets no null.
            if (dataMap.get("number") != null) {
                realCardNumbers.add((String)dataMap.get("number"));
            }

            // 校验预残净值 需大于等于0
            List<Map<String, Object>> finentry = (List<Map<String, Object>>) dataMap.get("finentry");
            int j = -1;
            // The loop assumes every source row carries a finentry list; a row without one would
            // fail on the null list.
            for (Map<String, Object> finMap : finentry) {
                j++;
                Object preResidualValObj = finMap.get("fin_preresidualval");
                // An entry with no imported residual value is marked with fin_calpreresidualval so
                // it can be told apart; that marker key is excluded when fields are copied to the
                // financial card.
                if (null == preResidualValObj) {
                    finMap.put("fin_calpreresidualval", Boolean.TRUE);
                    continue;
                }

                BigDecimal preResidualVal;
                if (preResidualValObj instanceof BigDecimal) {
                    preResidualVal = (BigDecimal) preResidualValObj;
                } else {
                    // Non-BigDecimal values are read as text, so "-1" becomes -1 and is reported
                    // below, while a value that is neither BigDecimal nor String would fail on the
                    // cast.
                    preResidualVal = new BigDecimal((String)preResidualValObj);
                }

                // Zero passes; only values below zero add a cancel message for that row and entry.
                if (preResidualVal.compareTo(BigDecimal.ZERO) < 0) {
                    e.addCancelMessage(i, j, 0,
                        ResManager.loadKDString("预计净残值须大于等于0。", "FaAssetCardImportPlugin_5",
                            "fi-fa-formplugin", new Object[0]));

                }
            }
        }

        // Loads, in one query, the asset books of all imported organisations, leaving out those
        // matching the tax-depreciation switch and those with status D, with only the listed
        // fields.
        if (orgNumbers.size() > 0) {
            QFilter filters = new QFilter("org.number", "in", orgNumbers)
                .and(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false))
                .and(new QFilter("status", "!=", BillStatus.D));
            String selectFields = Fa.join(",", "id", "depreuse", "org", "ismainbook", "basecurrency",
                "periodtype", "depresystem", "curperiod", "mxcloseperiod", "isgroupbook",
                "exchangetable", "status", "startperiod");
            Map<Object, DynamicObject> assetBook4Load = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectFields,
                new QFilter[] {filters});
            // Books are grouped by organisation id, so an organisation with three books maps to a
            // set of three objects.
            Map<Long, Set<DynamicObject>> org2AssetBooks = new HashMap<>(FaUtils.getInitialCapacity43(orgNumbers.size()));
            for (DynamicObject assetBook: assetBook4Load.values()) {
                long orgId = assetBook.getLong(Fa.id("org"));
                Set<DynamicObject> assetBooks = org2AssetBooks.computeIfAbsent(orgId, k -> new HashSet<>(4));
                assetBooks.add(assetBook);
            }
            // Stored for the rest of this thread's import under the key org2AssetBooks.
            ThreadCache.put("org2AssetBooks", org2AssetBooks);
        }

        if (realCardNumbers.size() > 0) {
            // Takes the realcard and assetbook of fa_card_fin rows whose number is among the
            // imported card numbers and whose endperiod equals the fixed constant.
            // Each card id maps to the set of book ids it already has a financial card in, so a
            // card with cards in two books maps to two ids.
            Map<Long, Set<Long>> realCardId2AssetBookIds = new HashMap<>(realCardNumbers.size());
            try (DataSet finCards = QueryServiceHelper.queryDataSet("getAssetBooksByOrg.realCardsQueryFinCards",
                "fa_card_fin", Fa.comma("realcard", "assetbook"),
                new QFilter[]{new QFilter("number", "in", realCardNumbers),
                        new QFilter("endperiod", "=", 99999999999L)}, null)) {
                while (finCards.hasNext()) {
                    Row next = finCards.next();
                    long realCardId = next.getLong("realcard");
                    Set<Long> assetBookIds = realCardId2AssetBookIds.computeIfAbsent(realCardId, v -> new HashSet<>(4));
                    assetBookIds.add(next.getLong("assetbook"));
                }
            }
            ThreadCache.put("realCardId2AssetBookIds", realCardId2AssetBookIds);
        }
    }

    /**
     * Runs per imported card after its fields are loaded into the model: it builds each entry's
     * financial card, fills defaults from the asset policy and links it back, cancelling or
     * throwing on the first failing entry.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 生成财务卡片
        DynamicObject assetCard = getModel().getDataEntity(true);
        // Only the initial-card entity is flagged initialcard, and that flag later decides which
        // entry reference is reused.
        if (assetCard.getDataEntityType().getName().equals("fa_asset_initcard")) {
            // 期初卡片，他的初始化卡片字段为true
            assetCard.set("initialcard", true);
        }
        DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");

        List<DynamicObject> realCardList = new ArrayList<>(1);
        realCardList.add(assetCard);
        String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
        // Result is keyed by asset card id, then by depreciation-use id, so a card's generated
        // financial cards are looked up by the entry's depreuse id.
        Map<Long, Map<Long, DynamicObject>> finCardMap = CardGenerateHelper.generateFinCardForAssetCard(realCardList, entityName, generate);
        Map<Long, DynamicObject> depreUseCardMap = finCardMap.get(assetCard.getLong("id"));

        // This check comes after generation, so a card with two finentry rows still reaches the
        // generator before the exception stops it.
        if(finentry.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("资产卡片财务分录暂不支持录入多张财务卡片。", "FaAssetCardImportPlugin_1", "fi-fa-formplugin", new Object[0]));
        }

        // 录入的折旧用途必须为当前组织账簿的下所有折旧用途
        DynamicObjectCollection collection = FaImportCardThreadCacheUtil.getAssetBooks(assetCard.getLong(Fa.id("org")));
        // Depreciation uses allowed for this card are those of every asset book of the card's
        // organisation.
        Set<Long> depreUseIds = collection.stream().map(v -> v.getLong("depreuse")).collect(Collectors.toSet());

        // Cards that did not come from the database, meaning new cards, are marked mergedcard.
        if (!assetCard.getDataEntityState().getFromDatabase()) {
            assetCard.set("mergedcard", true);
        }
        // 处理导入字段
        assetCard.set("isimport",true);
        for (DynamicObject row : finentry) {
            DataEntityPropertyCollection assetEntryImportProps = row.getDynamicObjectType().getProperties();
            long depreuseId = row.getLong("fin_depreuse.id");
            // Entries without a depreciation use are skipped and get no financial card.
            if (0L == depreuseId) {
                continue;
            }
            // A depreciation use outside the organisation's books cancels the whole card and stops
            // processing further entries.
            if (!depreUseIds.contains(depreuseId)) {
                e.addCancelMessage(0, 0,
                        ResManager.loadKDString("当前核算组织的所有资产账簿中不存在录入的折旧用途。", "FaAssetCardImportPlugin_2", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
                return ;
            }

            DynamicObject depreUseFinCard;
            // A generated card for this depreciation use is preferred. Otherwise the card already
            // on the entry is reused, originalfincard for initial cards and fincard for others,
            // and it takes department, category and accounting date from the header.
            if (null != depreUseCardMap && depreUseCardMap.containsKey(depreuseId)) {
                depreUseFinCard = depreUseCardMap.get(depreuseId);
            }else{
                if (assetCard.getBoolean("initialcard")) {
                    depreUseFinCard = row.getDynamicObject("originalfincard");
                } else {
                     depreUseFinCard = row.getDynamicObject("fincard");
                }
                // 部门
                depreUseFinCard.set("depredept", assetCard.get("headusedept"));
                // 资产类别
                depreUseFinCard.set("assetcat", assetCard.get("assetcat"));
                // 入账日期
                Date realaccountdate = assetCard.getDate("realaccountdate");
                depreUseFinCard.set("capitdate", realaccountdate);
            }

            // 只初始化当前录入的字段
            Set<String> finImpotyProps = ((List<Map<String, Object>>)e.getSourceData().get("finentry")).stream()
                    .map(Map::keySet).flatMap(Collection::stream)
                    .filter( v -> v.contains("fin_"))
                    .collect(Collectors.toSet());
            Iterator importPropIter = assetEntryImportProps.iterator();
            while (importPropIter.hasNext()) {
                IDataEntityProperty importProp = (IDataEntityProperty) importPropIter.next();
                String importPropName = importProp.getName();
                // Header-like base currency fields and the internal marker are never copied, and
                // only fin_ fields present in the import are.
                if (importPropName.contains("fin_") && !importPropName.equals("fin_basecurrency") && !importPropName.equals("fin_basecurrency_id") && finImpotyProps.contains(importPropName) && !"fin_calpreresidualval".equals(importPropName)) {
                    // The card field name is what follows the last "fin_", so fin_originalval
                    // becomes originalval.
                    String[] finFieldSplit = importPropName.split("fin_");
                    String finField = finFieldSplit[finFieldSplit.length - 1];
                    // Reference fields need both the id column and the object set on the card so
                    // that either read stays consistent.
                    if (importProp instanceof BasedataProp || importProp instanceof OrgProp || importProp instanceof UserProp || importProp instanceof AssistantProp) {// 引用属性
                        depreUseFinCard.set(finField + "_id", row.getLong(importPropName + ".id"));
                        depreUseFinCard.set(finField, row.getDynamicObject(importPropName));
                    } else {
                        if (importProp instanceof DateProp) {// 日期属性
                            depreUseFinCard.set(finField, row.getDate(importPropName));
                        } else {
                            if (importProp instanceof AmountProp || importProp instanceof DecimalProp) {// 数值属性
                                depreUseFinCard.set(finField, row.getBigDecimal(importPropName));
                            } else {
                                if (importProp instanceof BooleanProp) {// 布尔属性
                                    depreUseFinCard.set(finField, row.getBoolean(importPropName));
                                } else {
                                    if (importProp instanceof LongProp) {// 长整型属性
                                        depreUseFinCard.set(finField, row.getLong(importPropName));
                                    } else {
                                        if (importProp instanceof IntegerProp) {// 整型属性
                                            depreUseFinCard.set(finField,row.getInt(importPropName));
                                        } else {// 文本属性
                                            depreUseFinCard.set(finField, row.getString(importPropName));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }



            // 获得预计净残值率
            String assetcatLongnumber = depreUseFinCard.getDynamicObject("assetcat").getString("longnumber");
            // The policy is looked up by the card's asset book and the category long number, so
            // both assetcat and assetbook must already be set on the card.
            long bookId = depreUseFinCard.getDynamicObject("assetbook").getLong("id");

            AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelByBook(bookId, assetcatLongnumber);

            if (policyEntryModel == null) {
                throw new KDBizException(ResManager.loadKDString("资产类别（财务）未维护资产政策。", "FaAssetCardImportPlugin_6",
                        "fi-fa-formplugin", new Object[] {}));
            }

            // An imported rate of zero counts as absent, so the policy rate replaces it.
            BigDecimal currentRate = finImpotyProps.contains("fin_netresidualvalrate") ? row.getBigDecimal("fin_netresidualvalrate") : null;
            if (null == currentRate || BigDecimal.ZERO.compareTo(currentRate) == 0) {
                // The policy rate is a percentage, moved two places without rounding, so 4.50
                // becomes 0.0450.
                BigDecimal policyRate = policyEntryModel.getResidualValueRate().movePointLeft(2);
                // 将预计净残值率设置到财务卡片中
                depreUseFinCard.set("netresidualvalrate", policyRate);
                currentRate = policyRate;
            }
            BigDecimal currentPreResidualVal = finImpotyProps.contains("fin_preresidualval") ? row.getBigDecimal("fin_preresidualval") : null;
            // The residual value is recomputed only when the import did not supply one, and the
            // rate is turned back into a percentage for the calculator, so 0.05 becomes 5.00.
            if (null == currentPreResidualVal) {
                // 计算预残值
                // 重置预计净残值
                BigDecimal originalVal = depreUseFinCard.getBigDecimal("originalval");
                DynamicObject currency = depreUseFinCard.getDynamicObject("basecurrency");
                BigDecimal preResidualVal = FinCardCalc.calcPreResidualVal(originalVal, currentRate == null ? BigDecimal.ZERO : currentRate.multiply(new BigDecimal("100")), currency);
                depreUseFinCard.set("preresidualval", preResidualVal);
            }
            // 计算净值和净额
            IObjWrapper objWrapper = new DynamicObjectWrapper(depreUseFinCard);
            // Net worth and net amount are recalculated on the card only after its imported and
            // defaulted values above are set.
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);

            // 回写财务卡片
            row.set("fincard", depreUseFinCard);
            row.set("fincard_id", depreUseFinCard.getLong("id"));

            // With no depreciation method the type stays empty and the card takes the non-day
            // branch below.
            String depreMethodType = "";
            // 初始化折旧方法之后再设置折旧规则
            DynamicObject depreMethodObj = depreUseFinCard.getDynamicObject("depremethod");
            if (Objects.nonNull(depreMethodObj)) {
                depreMethodType = depreMethodObj.getString("type");
            }
            // Day-based methods measure expected use in days, derived from months.
            if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
                BigDecimal preUsingAmount = depreUseFinCard.getBigDecimal("preusingamount");

                boolean preUsingAmountFromImport = finImpotyProps.contains("fin_preusingamount");
                // Expected use counts as supplied only when the import includes the field and the
                // card's value is not null.
                boolean preUsingAmountIsNull = !preUsingAmountFromImport || preUsingAmount == null;

                if (preUsingAmountIsNull) {
                    BigDecimal expectUseMonth = BigDecimal.ZERO;
                    // 如果预计使用月份不为空且不为0且折旧方法是定时折旧的情况下，则预计使用期间 = 预计使用月份
                    BigDecimal useMonth = depreUseFinCard.getBigDecimal("usemonth");

                    // The card's usemonth wins when nonzero, otherwise the policy's expected use
                    // is taken as months.
                    if (useMonth != null && useMonth.compareTo(BigDecimal.ZERO) != 0 && SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
                        expectUseMonth = useMonth;
                    }
                    if (expectUseMonth.compareTo(BigDecimal.ZERO) == 0) {
                        expectUseMonth = policyEntryModel.getPreUsingAmount();
                    }
                    if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
                        Date realaccountdate = assetCard.getDate("realaccountdate");
                        // Months are truncated to an int, so 12.7 becomes 12. Expected use is then
                        // the day count from the accounting date to twelve months later; a missing
                        // date or a month count of zero or less gives 0.
                        int month = expectUseMonth.intValue();
                        if (null != realaccountdate && month > 0) {
                            Date endDate = DateUtil.addMonth(realaccountdate, month);
                            int diffDays = DateUtil.getDiffDays(realaccountdate, endDate);
                            depreUseFinCard.set("preusingamount", diffDays);
                        }else {
                            depreUseFinCard.set("preusingamount", 0L);
                        }
                    }
                    // 预计使用月份
                    depreUseFinCard.set("usemonth", expectUseMonth);

                } else {
                    BigDecimal useMonth = depreUseFinCard.getBigDecimal("usemonth");
                    // When expected use was imported, a missing or zero usemonth is stored as zero
                    // rather than null.
                    if (useMonth == null || BigDecimal.ZERO.compareTo(useMonth) == 0) {
                        depreUseFinCard.set("usemonth", BigDecimal.ZERO);
                    }
                }

                // A fixed fa_deprerule record is loaded by id once per thread and reused for every
                // day-based card in the import.
                DynamicObject addRule = (DynamicObject) ThreadCache.get("fi.fa.deprerule.2395831382766254080", () -> {
                    return BusinessDataServiceHelper.loadSingleFromCache(2395831382766254080L, "fa_deprerule");
                });
                // 是否折旧
                if (!finImpotyProps.contains("fin_isdepre")) {
                    depreUseFinCard.set("isdepre", !policyEntryModel.getNoDepre());
                }
                depreUseFinCard.set("adddeprerule", addRule);
                depreUseFinCard.set("workloadunit", AssetPolicyHelper.loadUnit_day());
            } else {
                // 非定时折旧，预计使用月份按0设置
                depreUseFinCard.set("usemonth", 0L);

                if (!"5".equals(depreMethodType)) {
                    depreUseFinCard.set("workloadunit", AssetPolicyHelper.loadUnit_period());
                }
                // When fin_isdepre is imported, the policy's added-depreciation rule is not
                // applied either.
                if (policyEntryModel != null  && !finImpotyProps.contains("fin_isdepre")) {
                    depreUseFinCard.set("isdepre", !policyEntryModel.getNoDepre());
                    depreUseFinCard.set("adddeprerule", policyEntryModel.getAddDepreRule());
                }
            }

            // Only the fa_asset_card entity gets periods and the year-to-date check; other
            // entities skip this block.
            if ("fa_asset_card".equals(entityName)) {
                // 期间 = 期间、期间(业务) = 期间
                DynamicObject assetBook = depreUseFinCard.getDynamicObject("assetbook");
                DynamicObject periodType;
                // The book object may have been loaded without periodtype, in which case the full
                // book is fetched by id.
                if (assetBook.getDataEntityType().getProperties().containsKey("periodtype")) {
                    periodType = depreUseFinCard.getDynamicObject("assetbook").getDynamicObject("periodtype");
                } else {
                    DynamicObject loadAssetBook = FaImportCardThreadCacheUtil.getAssetBookById(assetBook.getPkValue());
                    periodType = loadAssetBook.getDynamicObject("periodtype");
                }
                Date finAccountDate = depreUseFinCard.getDate("finaccountdate");
                DynamicObject bizPeriod = FaImportCardThreadCacheUtil.getBizPeriod(periodType.getPkValue(), finAccountDate);

                // A booking date with no matching period of this period type stops the import, and
                // the message shows the date as yyyy-MM-dd.
                if (bizPeriod == null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    throw new KDBizException(String.format(ResManager.loadKDString("记账日期”%s“在系统中找不到对应的期间，请维护期间后再试。",
                            "FaAssetCardImportPlugin_3", "fi-fa-formplugin", new Object[0]),
                            dateFormat.format(finAccountDate)));
                }
                // Period and business period both take the same period id, the one of the booking
                // date.
                depreUseFinCard.set(Fa.id("period"), bizPeriod.get("id"));
                depreUseFinCard.set(Fa.id("bizperiod"), bizPeriod.get("id"));

                BigDecimal yearDepre = depreUseFinCard.getBigDecimal("addupyeardepre");
                // Any nonzero year-to-date depreciation cancels the card and ends the loop; null
                // or zero passes.
                if (yearDepre != null && BigDecimal.ZERO.compareTo(yearDepre) != 0) {
                    e.addCancelMessage(0, 0,
                            ResManager.loadKDString("资产卡片、财务卡片不支持引入本年累计折旧。", "FaAssetCardImportPlugin_4", "fi-fa-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }

        // 生成财务卡片后清除财务卡片数据缓存
        DataEntityCacheManager dataEntityCacheManager = new DataEntityCacheManager("t_fa_card_fin");
        dataEntityCacheManager.removeByDt();
    }
}

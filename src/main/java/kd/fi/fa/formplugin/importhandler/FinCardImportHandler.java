/*
 * Fills in derived fields on an asset card being imported and rejects rows that break the amount,
 * depreciation and period rules, throwing a KDBizException at the first rule broken. handleImport
 * reads one flag from the source row and hands off to setDefaultValue, which works through the
 * BillModel in a fixed order. First it resolves the asset book, because later steps read its
 * currency, depreciation system and periods. Next come currency and amounts, then status and
 * dates, then depreciation method, policy values, usage amounts and checks, and last the periods.
 * Subclasses change behaviour through the overridable hooks reached via the handler argument,
 * chiefly verifyAssetBook and ifInitFincard.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 导入事件，公用操作
 *
 */
public class FinCardImportHandler {

	/**
	 * 事件处理
	 *
	 * @param model
	 * @param eventArgs
	 */
	public void handleImport(BillModel model, ImportDataEventArgs eventArgs) {
		Map<String, Object> sourceData = eventArgs.getSourceData();
		// A missing key becomes the string "null", which parses to false, so the flag is true only
		// when the column holds "true" in any letter case.
		String flagValue = String.valueOf(sourceData.get("m0AndAccumdepreE0"));
		boolean m0AndAccumdepreE0 = !StringUtils.isEmpty(flagValue) && Boolean.parseBoolean(flagValue);
		// Passing this lets subclass overrides of verifyAssetBook and ifInitFincard take effect
		// inside the static method.
		setDefaultValue(this, model, m0AndAccumdepreE0, sourceData);
	}

	/**
	 * 通用值填充
	 *
	 * @param handler
	 * @param model
	 */
	protected static void setDefaultValue(FinCardImportHandler handler, BillModel model, boolean m0AndAccumdepreE0,
			Map<String, Object> sourceData) {
		// 标识为导入数据
		model.setValue("isimport", true);
		// Throws if organisation or depreciation use is empty or no book matches them; it must run
		// first because the book supplies base currency, period type, depreciation system and
		// start and current periods.
		DynamicObject assetBook = handler.getAssetBook4Import(model);
		model.setValue("assetbook", assetBook.getPkValue());

		DynamicObject periodType = assetBook.getDynamicObject("periodtype");

		// The original value is read once and reused for the original amount, the value-change
		// fields, net worth and residual value.
		BigDecimal oriVal = (BigDecimal) model.getValue("originalval");

		// 本币币别
		model.setValue("basecurrency", assetBook.getDynamicObject("basecurrency").getPkValue());
		// 未填币别时填充
		if (model.getValue("currency") == null) {
			// 使用本位币，折算率1
			model.setValue("currency", model.getValue("basecurrency"));
			// With rate 1 the original amount equals the original value, e.g. 1000 in base
			// currency stays 1000.
			model.setValue("currencyrate", BigDecimal.ONE);
			model.setValue("originalamount", oriVal);
		}
		// 原值变动
		if ("fa_card_fin".equals(model.getDataEntity().getDynamicObjectType().getName())) {
			// Only for fa_card_fin entities: the year and month original-value changes are both
			// the full original value and the month depreciation change is zero.
			model.setValue("yearorigvalchg", oriVal);
			model.setValue("monthdeprechg", BigDecimal.ZERO);
			model.setValue("monthorigvalchg", oriVal);
		}

		// 净值=原值-累计折旧
		BigDecimal accumVal;
		// A missing accumulated depreciation counts as zero; e.g. original 1000 minus accumulated
		// 300 gives net worth 700, while accumulated 1200 gives -200 and is rejected below.
		accumVal = model.getValue("accumdepre") == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("accumdepre");
		if (accumVal.compareTo(BigDecimal.ZERO) < 0) {
			throw new KDBizException(ResManager.loadKDString("累计折旧不能为负数。", "FinCardImportHandler_0", "fi-fa-formplugin", new Object[0]));
		}
		BigDecimal netWorth = oriVal.subtract(accumVal);
		if (netWorth.compareTo(BigDecimal.ZERO) < 0) {
			throw new KDBizException(ResManager.loadKDString("原值不能小于累计折旧。", "FinCardImportHandler_1", "fi-fa-formplugin", new Object[0]));	
		}
		model.setValue("networth", netWorth);
		BigDecimal yearVal = model.getValue("addupyeardepre") == null ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("addupyeardepre");
		// Year-to-date depreciation, zero when missing, may not exceed accumulated depreciation:
		// 300 accumulated with 400 this year is rejected.
		if (accumVal.compareTo(yearVal) < 0) {
			throw new KDBizException(ResManager.loadKDString("累计折旧金额不能小于本年累计折旧金额。", "FinCardImportHandler_2", "fi-fa-formplugin", new Object[0]));
		}

		// 减值准备
		BigDecimal decVal = model.getValue("decval") == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("decval");

		// 净额=原值-累计折旧-减值准备
		BigDecimal netAmount = netWorth.subtract(decVal);
		// E.g. net worth 700 less impairment 100 leaves 600; impairment 800 would leave -100 and
		// is rejected.
		if (netAmount.compareTo(BigDecimal.ZERO) < 0) {
			throw new KDBizException(ResManager.loadKDString("原值不能小于累计折旧与减值准备之和",
					"FinCardImportHandler_3", "fi-fa-formplugin", new Object[0]));
		}
		model.setValue("netamount", netAmount);

		// 非初始化卡片数据，单据状态置为A
		if (!(model.getDataEntityType().getName().equalsIgnoreCase("fa_initcard_fin"))) {
			// Every entity type except fa_initcard_fin, compared case-insensitively, is saved with
			// status A.
			model.setValue("billstatus", BillStatus.A);
		}

		// 审核人创建人，创建时间审核时间保持一致
		model.setValue("auditor", model.getValue("creator"));
		// One Date instance is used for both creation and audit time so they match exactly.
		Date date = new Date();
		model.setValue("createtime", date);
		model.setValue("auditdate", date);

		String depreMethodType = "";
		Object depreMethodObj = model.getValue("depremethod");
		if (Objects.nonNull(depreMethodObj)) {
			depreMethodType = ((DynamicObject) depreMethodObj).getString("type");
		}
		// An empty or missing method type leaves the workload unit as imported; a type in
		// DAYDEPRE_SET gets one fixed unit id, type "5" keeps the imported unit, and any other
		// type gets the other id.
		if (StringUtils.isNotEmpty(depreMethodType)) {
			if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
				// 日折旧
				model.setValue("workloadunit", 2398056729196729344L);
			} else if (!("5".equals(depreMethodType))) {
				model.setValue("workloadunit", 2398056813074420736L);
			}
		}

		// 资产类别长编码，优先取模型中的资产类别
		DynamicObject finAssetCat = (DynamicObject) model.getValue("assetcat");
		// The model's asset category wins over the source column's long number when both are
		// present.
		String assetcatLongnumber = (String) sourceData.get("assetcat.longnumber");
		if (finAssetCat != null)
			assetcatLongnumber = finAssetCat.getString("longnumber");

		// Policy values for isdepre and the add-depreciation rule are applied only when the import
		// has no isdepre column; with no matching policy both fields keep their values.
		boolean importContainDepre = sourceData.containsKey("isdepre");
		if (!importContainDepre && StringUtils.isNotEmpty(assetcatLongnumber)) {
			// 是否计提折旧、增加折旧规则
			AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper
					.getAssetPolicyEntryModelById(assetBook.getLong(Fa.id("depresystem")), assetcatLongnumber);
			if (policyEntryModel != null) {
				model.setValue("isdepre", !policyEntryModel.getNoDepre());
				model.setValue("adddeprerule", policyEntryModel.getAddDepreRule());
			}
		}
		/**
		 * 预计净残值率，缺省为0
		 */
		if (StringUtils.isNotEmpty(assetcatLongnumber)) {
			Object importRate = sourceData.get("netresidualvalrate");
			BigDecimal currentRate = model.getValue("netresidualvalrate") == null ? BigDecimal.ZERO
					: (BigDecimal) model.getValue("netresidualvalrate");
			// The policy rate is used when the column was absent or the current rate is zero; the
			// percentage is moved two places without rounding, so 4.50 becomes 0.0450.
			if (importRate == null || BigDecimal.ZERO.compareTo(currentRate) == 0) {
				// 从资产策略中获取净残值率
				AssetPolicyEntryModel ratePolicyModel = AssetPolicyHelper.getAssetPolicyEntryModelById(
						assetBook.getLong(Fa.id("depresystem")), assetcatLongnumber);
				if (ratePolicyModel != null) {
					model.setValue("netresidualvalrate",
							ratePolicyModel.getResidualValueRate().movePointLeft(2));
				}
			}
		}
		// 是否导入了预计净残值
		Object importPreResidualVal = sourceData.get("preresidualval");
		// When no residual value was imported, the rate is turned back into a percentage (0.05
		// becomes 5.00) and passed with the original value and base currency to
		// calcPreResidualVal.
		if (importPreResidualVal == null) {
			// 重算预计净残值
			BigDecimal netResidualValRate = model.getValue("netresidualvalrate") == null ? BigDecimal.ZERO
					: (BigDecimal) model.getValue("netresidualvalrate");
			DynamicObject currency = (DynamicObject) model.getValue("basecurrency");
			BigDecimal preResidualVal = FinCardCalc.calcPreResidualVal(oriVal,
					netResidualValRate.multiply(new BigDecimal("100")), currency);
			model.setValue("preresidualval", preResidualVal);
		}
		Date realaccountdate = (Date) sourceData.get("realaccountdate");
		Date capitDate = (Date) model.getValue("capitdate");
		// A missing capitalisation date falls back to the source's realaccountdate, which may
		// itself be null.
		if (capitDate == null) {
			capitDate = realaccountdate;
			model.setValue("capitdate", capitDate);
		}
		// 未导入[预计使用(月限/工作量)]时按资产策略填充
		boolean longNumnerIsNull = assetcatLongnumber == null || assetcatLongnumber.isEmpty();
		// Usage is only derived when the preusingamount column is absent and a category long
		// number is known.
		if (sourceData.get("preusingamount") == null && !longNumnerIsNull) {
			BigDecimal expectUseMonth = BigDecimal.ZERO;
			Object useMonth;
			// An imported non-zero usemonth is taken only for day-depreciation methods.
			if ((useMonth = sourceData.get("usemonth")) != null && (new BigDecimal(String.valueOf(useMonth))).compareTo(BigDecimal.ZERO) != 0 && SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
				expectUseMonth = new BigDecimal(String.valueOf(useMonth));
			}
			// Otherwise the policy's expected usage is used; with no policy it stays zero.
			if (expectUseMonth.compareTo(BigDecimal.ZERO) == 0) {
				long depresystemId = assetBook.getDynamicObject("depresystem").getLong("id");
				AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper
						.getAssetPolicyEntryModelById(assetBook.getLong(Fa.id("depresystem")), assetcatLongnumber);
				if (policyEntryModel != null) {
					expectUseMonth = policyEntryModel.getPreUsingAmount();
				}
			}
			if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
				// 日折旧导入预计使用量
				int month = expectUseMonth.intValue();
				// For day depreciation the month count is turned into days from the capitalisation
				// date; with no realaccountdate and no positive month count the usage is 0.
				if (realaccountdate != null || month > 0) {
					BigDecimal diffDays = AssetPolicyHelper.calcDayDepreUseDay(capitDate, month);
					model.setValue("preusingamount", diffDays);
				} else {
					model.setValue("preusingamount", 0L);
				}
			} else {
				model.setValue("preusingamount", expectUseMonth);
			}
			// 日折旧预计使用量
			if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
				model.setValue("usemonth", expectUseMonth);
			} else {
				model.setValue("usemonth", 0L);
			}
		}
		// 日折旧使用固定的增加折旧规则
		if (SystemDepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
			// The fixed rule is loaded once per thread through ThreadCache and overrides any rule
			// set from the policy above.
			DynamicObject addRule = (DynamicObject) ThreadCache
					.get("fi.fa.deprerule.2395831382766254080", () -> {
						return BusinessDataServiceHelper.loadSingleFromCache(2395831382766254080L,
								"fa_deprerule");
					});
			model.setValue("adddeprerule", addRule);
		}
		// 校验预计使用量和已折旧期间
		Object depreMethod = model.getValue("depremethod");
		Object workLoadUnit = model.getValue("workloadunit");
		Object preUsingAmountObj = model.getValue("preusingamount");
		Object depredAmount = model.getValue("depredamount");
		Object number = model.getValue("number");
        // Only the first message the set's iterator returns is thrown, even when several checks
        // fail.
        Set<String> errorMsgSet = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(depreMethod,workLoadUnit,preUsingAmountObj,depredAmount,number);
        if(errorMsgSet.size()>0){
          throw new  KDBizException(errorMsgSet.iterator().next());
        }
		// 已折旧期间与累计折旧须同时为0或同时不为0
		BigDecimal depreAmount = model.getValue("depredamount") == null ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("depredamount");
		// When the flag is set this pairing check is skipped, so 0 depreciated periods with 300
		// accumulated is accepted; without it both must be zero or both non-zero.
		if (!m0AndAccumdepreE0) {
			if (depreAmount.compareTo(BigDecimal.ZERO) == 0 && accumVal.compareTo(BigDecimal.ZERO) != 0) {
				throw new KDBizException(ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。",
						"FinCardImportHandler_5", "fi-fa-formplugin", new Object[0]));
			} else if (depreAmount.compareTo(BigDecimal.ZERO) != 0 && accumVal.compareTo(BigDecimal.ZERO) == 0) {
				throw new KDBizException(ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。",
						"FinCardImportHandler_5", "fi-fa-formplugin", new Object[0]));
			}
		}
		// Writing the value back turns a missing depreciated amount into an explicit zero.
		model.setValue("depredamount", depreAmount);

		model.setValue("isneeddepre", "1");
		// 账簿启用期间，对应系统中的期间
		Date finAccountDate = (Date) model.getValue("finaccountdate");
		// This class returns false, so only subclasses whose ifInitFincard returns true take the
		// initial-card branch.
		if (!(handler.ifInitFincard())) {
			// 财务卡片
			DynamicObject bizPeriod = FaImportCardThreadCacheUtil.getBizPeriod(periodType.getPkValue(), finAccountDate);
			if (bizPeriod == null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				throw new KDBizException(String.format(
						ResManager.loadKDString("记账日期“%s”在系统中找不到对应的期间，请维护期间后再试。", "FinCardImportHandler_6", "fi-fa-formplugin", new Object[0]),
						dateFormat.format(finAccountDate)));
			}
			model.setValue("period", bizPeriod.get("id"));
			model.setValue("bizperiod", bizPeriod.get("id"));
			int periodNumber = bizPeriod.getInt("periodnumber");
			// A card booked in period 1 of its year cannot carry year-to-date depreciation.
			if (periodNumber == 1 && yearVal.compareTo(BigDecimal.ZERO) != 0) {
				throw new KDBizException(ResManager.loadKDString("财务卡片记账日期为本年第一期，本年累计折旧必须等于0。", "FinCardImportHandler_7", "fi-fa-formplugin", new Object[0]));
			}
			Date begindate = assetBook.getDynamicObject("startperiod").getDate("begindate");
			// The accounting date may not precede the start of the book's starting period or,
			// below, the start of its current period.
			if (finAccountDate.compareTo(begindate) < 0) {
				throw new KDBizException(ResManager.loadKDString("财务卡片记账日期不能早于账簿启用期间的开始日期。", "FinCardImportHandler_8", "fi-fa-formplugin", new Object[0]));
			}
			Date bookBiginDate = assetBook.getDynamicObject("curperiod").getDate("begindate");
			if (finAccountDate.compareTo(bookBiginDate) < 0) {
				throw new KDBizException(ResManager.loadKDString("财务卡片记账日期不能早于账簿的当前期间的开始日期。", "FinCardImportHandler_9", "fi-fa-formplugin", new Object[0]));
			}
		} else {
			// 初始化卡片
			boolean fromDatabase = model.getDataEntity().getDataEntityState().getFromDatabase();
			// New initial cards, not loaded from the database, get their period references reset
			// to 0.
			if (!fromDatabase) {
				model.setValue("bizperiod_id", 0L);
				model.setValue("period_id", 0L);
			}
			// If the book started in period 1, the year-to-date depreciation must be zero.
			int periodNumber = assetBook.getDynamicObject("startperiod").getInt("periodnumber");
			if (periodNumber == 1 && yearVal.compareTo(BigDecimal.ZERO) != 0) {
				throw new KDBizException(ResManager.loadKDString("账簿启用期间为第一期，本年累计折旧必须等于0。", "FinCardImportHandler_10", "fi-fa-formplugin", new Object[0]));
			}
		}
		// Both branches end by setting the same fixed end-period id.
		model.setValue("endperiod_id", 99999999999L);

	}

	/**
	 * 获取实体
	 * 
	 * @return
	 */
	protected String getEntityName() {
		// Subclasses override this to name their own card entity.
		return "fa_card_fin";
	}

	protected String getRealCardEntityName() {
		return "fa_card_real";
	}

	/**
	 * 获取账簿
	 * 
	 * @param model
	 * @return
	 */
	private DynamicObject getAssetBook4Import(BillModel model) {
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("组织不能为空。", "FinCardImportHandler_11", "fi-fa-formplugin", new Object[0]));
		}
		DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
		if (depreuse == null) {
			throw new KDBizException(ResManager.loadKDString("折旧用途不能为空。", "FinCardImportHandler_12", "fi-fa-formplugin", new Object[0]));
		}
		DynamicObject assetBook = FaImportCardThreadCacheUtil.getAssetBook(org.get("id"), depreuse.get("id"));
		if (assetBook == null) {
			throw new KDBizException(
					ResManager.loadKDString("“组织”和“折旧用途”对应的资产账簿不存在。", "FinCardImportHandler_13", "fi-fa-formplugin", new Object[0]));
		}
		verifyAssetBook(model, assetBook);
		return assetBook;
	}

	/**
	 * Empty hook, called after the book is found and before it is returned; an override can throw
	 * to reject the book before any field other than isimport is written.
	 */
	protected void verifyAssetBook(BillModel model, DynamicObject assetBook) {
	}

	/**
	 * 是否是初始化导入
	 *
	 * @return
	 */
	protected boolean ifInitFincard() {
		// Returning false selects the financial-card period checks in setDefaultValue.
		return false;
	}

}

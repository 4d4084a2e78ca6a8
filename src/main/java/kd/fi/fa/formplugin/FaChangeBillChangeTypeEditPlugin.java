/*
 * Drives the edit form of a fixed-asset change bill that has two entry grids, a main and an other
 * change entry, whose field keys share "m_" or "o_" prefixes with "bef" and "aft" parts for the
 * values before and after the change. Registration wires F7 filters for the organization,
 * departments, cost centers, depreciation methods and post-change asset unit, all scoped by the
 * bill's org. Binding fills page caches that later handlers read: the main book period, asset
 * books, the change-empty system parameter, a flag for the adjust-depreciation default and the
 * card change-map items. For system usufruct-asset change types it shows each row's change amounts
 * and computes them as after minus before. Save-type operations are validated and card data is
 * cached before they run; afterwards change items are resynced from the database and real cards
 * are reloaded.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaOrgUnitUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.sdk.annotation.SdkDeprecated;

public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

	/**
	 * Used only to record operation keys that beforeDoOperation does not handle.
	 */
	private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

	private static final String KEY_FS_BASEINFO = "fs_baseinfo";

	public static final String KEY_MAIN_CHANGEBILL_ENTITY = "main_changebillentry";

	private static final String KEY_OTHER_CHANGEBILL_ENTITY = "other_changebillentry";

	private static final String KEY_MAIN_CHANGE_TOOLBARAP = "main_change_toolbarap";

	private static final String KEY_MAIN_ADD_ROW = "main_add_row";

	private static final String KEY_MAIN_TIPS = "main_tips";

	private static final String KEY_OTHER_TIPS = "other_tips";

	private static final String KEY_ORG = "org";

	private static final String KEY_OTHER_CHANGE_ADVCONAP_INFO = "other_advconap_info";

	// 字段前缀
	private static final String PREFIX_KEY_BEFORE = "bef";

	private static final String PREFIX_KEY_AFTER = "aft";

	private static final String PREFIX_KEY_MAIN = "m";

	private static final String PREFIX_KEY_OTHER = "o";

	// 主分录FiledKey
	public static final String KEY_MAIN_REALCARD = "m_realcard";

	public static final String KEY_MAIN_FINCARD = "m_fincard";

	private static final String KEY_MAIN_REASON = "m_reason";

	private static final String KEY_MAIN_DEPREUSE = "m_depreuse";

	private static final String KEY_MAIN_BASECURRENCY = "m_basecurrency";

	private static final String KEY_MAIN_CURRENCY = "m_currency";

	public static final String KEY_M_AFT_ORGIGINALVAL = "m_aft_originalval";

	public static final String KEY_M_AFT_PRERESIDUALVAL = "m_aft_preresidualval";

	public static final String KEY_M_AFT_PREUSINGAMOUNT = "m_aft_preusingamount";

	public static final String KEY_M_AFT_DEPREDAMOUNT = "m_aft_depredamount";

	// 变动前累计折旧
	public static final String KEY_M_BEF_DEPREDAMOUNT = "m_bef_depredamount";

	public static final String KEY_M_AFT_DEPREMETHOD = "m_aft_depremethod";

	// 其他分录fieldKey
	public static final String KEY_OTHER_REALCARD = "o_realcard";

	public static final String KEY_OTHER_FINCARD = "o_fincard";

	private static final String KEY_OTHER_REASON = "o_reason";

	private static final String KEY_OTHER_DEPREUSE = "o_depreuse";

	private static final String KEY_OTHER_BASECURRENCY = "o_basecurrency";

	private static final String KEY_OTHER_CURRENCY = "o_currency";

	public static final String KEY_O_AFT_ORGIGINALVAL = "o_aft_originalval";

	public static final String KEY_O_AFT_PRERESIDUALVAL = "o_aft_preresidualval";

	public static final String KEY_O_AFT_PREUSINGAMOUNT = "o_aft_preusingamount";

	public static final String KEY_O_AFT_DEPREDAMOUNT = "o_aft_depredamount";

	// 变动前累计折旧
	public static final String KEY_O_BEF_DEPREDAMOUNT = "o_bef_depredamount";

	public static final String KEY_O_AFT_DEPREMETHOD = "o_aft_depremethod";

	private static final String KEY_CHANGE_DATE = "changedate";

	// 记录主分录变动 变动字段变动金额
	private static final String[] ARRAY_KEY_M_CHG_FIELDS = { "m_leasedebtorigin_chg", "m_leasedebtpresent_chg",
			"m_noconfirmfincost_chg" };

	// 记录其他变动 变动字段变动金额
	private static final String[] ARRAY_KEY_O_CHG_FIELDS = { "o_leasedebtorigin_chg", "o_leasedebtpresent_chg",
			"o_noconfirmfincost_chg" };

	private static final String CALLBACK_REALCARD_F7 = "callbackrealcardf7";

	private static final String CALLBACK_REALCARD_FORM = "callbackrealcardform";

	private static final String CACHE_REALCARD_F7_CURVALUE = "cahcerealcardf7curvalue";

	private static final String CACHE_REALCARD_F7_FLAG_CACHE = "cacherealcardf7flag";

	private static final String CACHE_DELETE_REALCARD_PK = "cachedeleterealcardPK";

    private static final String CACHE_MAIN_ASSETBOOK = "cachemainassetbook";

	private static final String CACHE_OHTER_ASSETBOOK = "cacheotherassetbook";

	private static final String CACHE_REALCARD_OPRATION = "cacherealcardopration";//真实卡片缓存

	private static final String CACHE_ALLCHANGETYPE_ITEM = "cacheallchangetypeitem";

	private static final String CACHE_MAINBOOK_CURPERIOD = "cache_mainbook_curperiod";

    /**是否调整折旧*/
	public static final String KEY_MAIN_IS_ADJUSTDEPRE ="m_isadjustdepre";
	public static final String  KEY_OTHER_IS_ADJUSTDEPRE ="o_isadjustdepre";

	/**业务日期*/
	public static final String KEY_MAIN_BIZDATE ="m_bizdate";
	public static final String KEY_OTHER_BIZDATE ="o_bizdate";

	/**变更前工作量单位*/
	public static final String KEY_WORK_LOAD_UNIT = "m_bef_workloadunit";
	/**变更后工作量单位*/
	public static final String KEY_M_AFT_WORK_LOAD_UNIT = "m_aft_workloadunit";

	// 其他分录 变动前工作量单位
	public static final String KEY_OTHER_WORK_LOAD_UNIT = "o_bef_workloadunit";

	// 其他分录 变动后工作量单位
	public static final String KEY_O_AFT_WORK_LOAD_UNIT = "o_aft_workloadunit";

	// 主业务信息页签的实际开始使用日期
	public static final String KEY_MAIN_AFT_REALACCOUNTDATE = "m_aft_realaccountdate";

	// 其它业务信息页签的实际开始使用日期
	public static final String KEY_OTHER_AFT_REALACCOUNTDATE = "o_aft_realaccountdate";

	// 影响是否调整折旧显示的字段
	private static final String[] SHOW_IS_ADJUSTDEPRE = {"preusingamount", "depremethod",
			"originalval","preresidualval","depredamount", "accumdepre","capitdate","isdepre","adddeprerule"};

	// 使用量（工作量）,折旧方法,卡片资产原值,预计净残值
	private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod",
			"originalval","preresidualval"};

	// 真实卡片字段
	private static final String[] REALFIELDARR = {"id","usestatus","headusedept","headuseperson","storeplace","isstoraged", "realaccountdate","assetcat"};

	public static final String CHANG_TYPE_USESTATUS = "005";

	private final Map<String, Object> objLocalCache = new HashMap<>();

	private static final int BATCH_SELECT_NUM = 999;

	/**
	 * Page-cache key for the set of card change items taken from fa_change_map, plus the
	 * real-account-date item, stored in Base64-serialized form.
	 */
	private static final String CHANGE_MAP_CACHE = "change_map_cache";

	/**
	 * Set to the wall-clock milliseconds at the start of afterBindData.
	 */
	long curTime = 0;

	/**
	 * After-change financial fields of both entries, listed as main and other pairs.
	 */
	private static final List<String> AFT_FIN_CARRY_FIELDS = Arrays.asList("m_aft_originalval", "m_aft_preresidualval",
									      "o_aft_originalval", "o_aft_preresidualval",
									      "m_aft_preusingamount", "o_aft_preusingamount",
									      "m_aft_depredamount", "o_aft_depredamount",
									      "m_aft_accumdepre", "o_aft_accumdepre",
									      "m_aft_netresidualvalrate", "o_aft_netresidualvalrate");

	/**是否调整折旧默认值缓存key*/
    private static final String GET_ADJUSTDEPRE_DEFAULTVALUE = "getAdjustDepreDefaultValue";

	/**管理域- 启用业务只结本期*/
	private static final String BIZ_ONLY_CUR_PERIOD_KEY = "bizOnlyCurPeriodCache";

	/**
	 * The org is read once here and captured by the department and cost-center lambdas. Those
	 * filters therefore use the value present at registration and do not read the model again each
	 * time an F7 opens.
	 */
	@Override
	public void registerListener(EventObject evn) {
		super.registerListener(evn);
		addItemClickListeners("tbmain", KEY_MAIN_CHANGE_TOOLBARAP);
		addClickListeners("bar_addcol");
		OrgEdit orgF7 = this.getControl(KEY_ORG);
		// Only the org control is null-checked; the other controls fetched below are dereferenced
		// directly.
		if (orgF7 != null) {
			orgF7.setIsOnlyDisplayOrgLeaves(true);
			orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);
		}
		DynamicObject org = (DynamicObject)getModel().getValue(KEY_ORG);
		registerDept(org, "m_aft_headusedept");
		registerDept(org, "m_aft_mgtdept");
		BasedataEdit inUser = this.getControl("m_aft_headuseperson");
		FaF7DeptUtils.setBaseDataSingleSelect(inUser);
		BasedataEdit mAftDepreMethodEdit = this.getControl(KEY_M_AFT_DEPREMETHOD);
		BasedataEdit oAftDepreMethodEdit = this.getControl(KEY_O_AFT_DEPREMETHOD);
		// Both entries' after-change depreciation-method F7s share one handler.
		mAftDepreMethodEdit.addBeforeF7SelectListener(this::beforeAftDepreMethodSelect);
		oAftDepreMethodEdit.addBeforeF7SelectListener(this::beforeAftDepreMethodSelect);

		//成本中心
		BasedataEdit inCostCenter = this.getControl("m_aft_costcentrer");
		inCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, org));

		BasedataEdit mainFinCostCenter = this.getControl("m_aft_fincostcenter");
		mainFinCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, org));

		BasedataEdit otherFinCostCenter = this.getControl("o_aft_fincostcenter");
		otherFinCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, org));

		// 变更后资产单元
		OrgEdit aftAssetUnit = this.getControl("m_aft_assetunit");
		// Only leaf organizations can be picked, and beforeAftAssetUnitF7Select narrows them
		// further.
		aftAssetUnit.setIsOnlyDisplayOrgLeaves(true);
		aftAssetUnit.addBeforeF7SelectListener(this::beforeAftAssetUnitF7Select);
	}

	/**
	 * 变更后资产单元f7
	 */
	private void beforeAftAssetUnitF7Select(BeforeF7SelectEvent evt) {
		// The org is re-read on each open, unlike the captured org used by the department filters.
		DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
		if (org == null) {
			// With no org chosen, this always-false filter makes the F7 list empty rather than
			// unfiltered.
			evt.addCustomQFilter(QFilter.of("1 != 1"));
		} else {
			// 增加过滤：该核算组织下的所有启用的(核算)资产单元
			List<Long> ids = FaOrgUnitUtil.getAssetUnitIdsByAccouting(org.getLong("id"), true);
			// Limits choices to the asset-unit ids returned for the chosen accounting org, with
			// the boolean argument set to true.
			evt.getCustomQFilters().add(new QFilter("id", "in",  ids));
		}
	}

	/**
	 * Filters a main-entry department F7 by the bill's org and by the asset unit of the real card
	 * on the row being edited. The row must already hold a real card. After the utility has
	 * applied its filter, the list is forced to single selection.
	 */
	private void registerDept(DynamicObject org, String deptField) {
		BasedataEdit inUserDept = this.getControl(deptField);
		inUserDept.addBeforeF7SelectListener(evt -> {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_MAIN_CHANGEBILL_ENTITY);
			DynamicObject selectRow = entryEntity.get(evt.getRow());
			DynamicObject assetUnit = selectRow.getDynamicObject(KEY_MAIN_REALCARD).getDynamicObject("assetunit");
			FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
			ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
			listShowParameter.setMultiSelect(Boolean.FALSE);
		});
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取初始化数据
		setInitValue();
		setMainBookCurPeriodCache();
        setVisible4UsufructAssetsChg(false);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Field enable/visible states are set before binding so the first render already reflects
		// them.
		initFiledStatus();
	}

	@SdkDeprecated
	@Override
	public void afterBindData(EventObject e) {
		curTime = System.currentTimeMillis();
		super.afterBindData(e);
		IDataModel model = this.getModel();
		setMainBookCurPeriodCache();

		// 下推生成的变更单禁用分录增删
		String sourceType = (String) model.getDataEntity().getString("sourcetype");
		// The existing comment ties source type "3" to pushed-down bills; all row add and delete
		// buttons of both grids are disabled for them.
		if ("3".equals(sourceType)) {
			getView().setEnable(false, new String[] {"main_add_row"});
			getView().setEnable(false, new String[] {"main_deleterow"});
			getView().setEnable(false, new String[] {"advconbaritemap1"});
			getView().setEnable(false, new String[] {"other_deleterow"});
			getView().setEnable(false, new String[] {"advconbaritemap11"});
			long createTime  = ((Date) model.getValue("createtime")).getTime();
			long modifyTime = ((Date) model.getValue("modifytime")).getTime();
			// True only when the bill has not been modified since creation, e.g. createtime and
			// modifytime both equal to the same millisecond. The result is cached as "true" or
			// "false" for the adjust-depreciation default.
			boolean botpPush = (modifyTime == createTime);
			getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, String.valueOf(botpPush));
		}

		DynamicObject org = (DynamicObject) model.getValue("org");
		List<Long> orgIdList = new ArrayList<>(1);
		if (org != null) {
			setCacheAssetBook(org.getLong("id"));
			orgIdList.add(org.getLong("id"));
		}
		Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
		// With no org the flag is false. Otherwise it comes from the system parameter map keyed by
		// org id and is cached as text for setVal4UsufructAssetsChg.
		boolean changeNo = org == null ? false : changeEmptyParam.get(org.getLong("id"));
		this.getPageCache().put("changeNo", String.valueOf(changeNo));
		// The date range is skipped only when the source type is "6" and a change date is already
		// filled; every other case sets it.
		if (!"6".equals(sourceType) || getModel().getValue(KEY_CHANGE_DATE) == null) {
			setDataRange();
        }
		initChangeItems();
		// A non-zero primary key means the bill has been saved, so real cards are loaded and
		// change amounts computed.
		if (Long.parseLong(model.getDataEntity().getPkValue().toString()) != 0) {
			loadReal2Entity();
            // 使用权资产变更时显示并计算变动金额
            setVisible4UsufructAssetsChg(true);
            // For any saved bill this overwrites the flag set above with false.
            getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, Boolean.FALSE.toString());
		}
		// 缓存卡片变更映射中的卡片变更项
		DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[]{});
		Set<Object> cardChangeMapItems = changeItemMaps.stream().map(t -> t.get("cardchgitem")).collect(Collectors.toSet());
		// 实际开始使用日期的变更项另行加入
		Long realAccountDataChangeItemId = getRealAccountDataChangeItemId();
		cardChangeMapItems.add(realAccountDataChangeItemId);
		String cacheString = SerializationUtils.serializeToBase64(cardChangeMapItems);
		getPageCache().put(CHANGE_MAP_CACHE, cacheString);
		// Clears the dirty flag so values written during binding do not count as user edits or
		// trigger an unsaved-changes prompt.
		model.setDataChanged(false);
    }

    /**
     * Shows all six change-amount fields for a system preset usufruct-asset change type and hides
     * them otherwise. Amounts are recomputed for both entries only when needSetVal is true and the
     * type matches.
     */
    private void setVisible4UsufructAssetsChg(boolean needSetVal) {
        DynamicObject changeType = getModel().getDataEntity().getDynamicObject("changetype");
        boolean systemPreUsufructAssetsChg = FaChangeTypeUtils.isSystemPreUsufructAssetsChg(changeType);
        String[] fields = (String[]) ArrayUtils.addAll(ARRAY_KEY_M_CHG_FIELDS, ARRAY_KEY_O_CHG_FIELDS);
        if (systemPreUsufructAssetsChg) {
            getView().setVisible(true, fields);
        } else {
            getView().setVisible(false, fields);
        }
        if (systemPreUsufructAssetsChg && needSetVal) {
            setVal4UsufructAssetsChg(true);
            setVal4UsufructAssetsChg(false);
        }
    }

    /**
     * Writes each row's change amount as the after value minus the before value for the three
     * tracked fields of one entry. Each field name is derived by stripping the prefix and the
     * "_chg" suffix. For example, "m_leasedebtorigin_chg" becomes "leasedebtorigin" and pairs
     * "m_bef_leasedebtorigin" with "m_aft_leasedebtorigin".
     */
    private void setVal4UsufructAssetsChg(boolean isMainEntry) {
        boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
        String suffix = "_chg";
        String[] chgFields;
        String prefix;
        DynamicObjectCollection bookEntries;
        if (isMainEntry) {
            chgFields = ARRAY_KEY_M_CHG_FIELDS;
            prefix = "m_";
            bookEntries = this.getModel().getEntryEntity("main_changebillentry");
        } else {
            chgFields = ARRAY_KEY_O_CHG_FIELDS;
            prefix = "o_";
            bookEntries = this.getModel().getEntryEntity("other_changebillentry");
        }
        Map<String, String[]> chgField2BefAftField = new HashMap<>(4);
        for (String chgField : chgFields) {
            String cardField = chgField.replace(prefix, "").replace(suffix, "");
            String befField = prefix + "bef" + "_" + cardField;
            String aftField = prefix + "aft" + "_" + cardField;
            chgField2BefAftField.put(chgField, new String[]{befField,aftField});
        }
        // An empty entry leaves the fields untouched and skips the grid refresh.
        if (CollectionUtils.isEmpty(bookEntries)) {
            return;
        }
        for (DynamicObject row : bookEntries) {
            for (Map.Entry<String, String[]> entry : chgField2BefAftField.entrySet()) {
                String chgField = entry.getKey();
                String befField = entry.getValue()[0];
                String aftField = entry.getValue()[1];
                BigDecimal befVal = row.getBigDecimal(befField);
                BigDecimal aftVal = row.getBigDecimal(aftField);
                // When the change-empty flag is off, a missing or zero after value counts as
                // unchanged. For example, bef 1000 and aft 0 give 0; with the flag on they give
                // -1000.
                if (!changeNo && (aftVal == null || aftVal.compareTo(new BigDecimal("0")) == 0)) {
                    aftVal = befVal;
                }
                BigDecimal chgVal = aftVal.subtract(befVal);
                row.set(chgField, chgVal);
            }
        }
        // Only the grid whose rows were rewritten is refreshed.
        if (isMainEntry) {
            this.getView().updateView("main_changebillentry");
        } else {
            this.getView().updateView("other_changebillentry");
        }
    }

    /**
	 * 操作校验
	 * */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String type = ((AbstractOperate) args.getSource()).getOperateKey();
		// 业务校验
		if ("save".equals(type)|| "saveandnew".equals(type) || "submit".equals(type)) {
			// An empty message means the check passed. "submitandnew" is not in this list and gets
			// only the status check below.
			String errMsg = checkCardChange4Save();
			if (!errMsg.isEmpty()) {
				getView().showTipNotification(errMsg);
				args.setCancel(true);
				return;
			}
		}

		if ("submitandnew".equals(type)) {
			String errMsg = checkChangeStatus();
			if (!errMsg.isEmpty()) {
				getView().showTipNotification(errMsg);
				args.setCancel(true);
				return;
			}
		}
		if ("previewvoucher".equals(type) || "generatevoucher".equals(type)) {
			Object flag = getModel().getValue("voucherflag");
			// A voucher flag of "A" cancels voucher preview and generation with a no-posting
			// message. MessageFormat fills the {0} placeholder with an empty string.
			if (flag != null && "A".equals(flag.toString())) {
				String logMessage = ResManager.loadKDString("当前变更单{0}无需记账。",
						"FaChangeBillChangeTypeEditPlugin_1", "fi-fa-formplugin", new Object[] {});
				getView().showTipNotification(MessageFormat.format(logMessage, ""));
				args.setCancel(true);
				return;
			}
		}

		// 保存、提交、审核类操作前缓存卡片操作信息
		List<String> doOperateType = Arrays.asList("save", "submit", "submitandnew", "unsubmit", "audit", "unaudit");
		// Card state is cached before the operation runs, and the change-field detail is prepared
		// only for the three save-type keys.
		if (doOperateType.contains(type)) {
			setOprationCardCache();
			List<String> saveOperateType = Arrays.asList("save", "submit", "submitandnew");
			if (saveOperateType.contains(type)) {
				setAllChangeFieldDetail();
			}
		} else if ("delete".equals(type)) {
			// Deleting the bill drops the cached card operation data.
			getPageCache().remove(CACHE_REALCARD_OPRATION);
		} else {
			// Every other key, including the voucher operations that passed the check above, is
			// only logged here.
			log.info("无效的操作类型type： " + type);
		}
	}

	@SdkDeprecated
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IDataModel model = this.getModel();
		String type = ((AbstractOperate) args.getSource()).getOperateKey();
		List<String> doOperateType = Arrays.asList("save", "submit", "submitandnew", "unsubmit", "audit", "unaudit");
		if (doOperateType.contains(type)) {
			if (model.getDataEntity().getLong("id") != 0) {
				changItemUpdate();
				loadReal2Entity();
			}
			model.setDataChanged(false);
		}
	}

	/**
	 * Reloads the saved bill from "fa_change_dept" and rebuilds the form's change items from the
	 * database copy. Only a difference in item count triggers the rebuild; lists of the same size
	 * are left as they are.
	 */
	private void changItemUpdate() {
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObjectCollection modelChangeItems = dataEntity.getDynamicObjectCollection("changeitem");
		DynamicObject change4DB = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "fa_change_dept");
		DynamicObjectCollection dbChangeItems = change4DB.getDynamicObjectCollection("changeitem");
		if (modelChangeItems.size() != dbChangeItems.size()) {
			initChangeItems(dbChangeItems);
		}
	}

	/**
	 * 工具栏点击或分录新增按钮事件
	 * */
	public void itemClick(ItemClickEvent evt) {
		if (KEY_MAIN_ADD_ROW.equals(evt.getItemKey()))
			showRealCard();
	}

	@SdkDeprecated
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if ("main_changebillentry".equals(entryName)) {
			SetBefDeleteCardPKsCache(e.getRowIndexs());
			int index = e.getRowIndexs()[0];
			IDataModel model = this.getModel();
			DynamicObject deleteEntry = model.getEntryRowEntity("main_changebillentry", index);
			deleteRow(entryName, deleteEntry, model);
		} else if ("other_changebillentry".equals(entryName)) {
			int index = e.getRowIndexs()[0];
			IDataModel model = this.getModel();
			DynamicObject deleteEntry = model.getEntryRowEntity("other_changebillentry", index);
			deleteRow(entryName, deleteEntry, model);
		}
	}
}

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
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.calc.FinCardValCalc;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaOrgUnitUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaQFilter;
import kd.sdk.annotation.SdkDeprecated;

public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

	/**
	 * Records operation keys that beforeDoOperation does not handle; receives the ParseException
	 * when a row's business date or the card's real account date cannot be reparsed in the day
	 * pattern; and carries the warning written when a bill has neither a change type with an empty
	 * item list nor any change items.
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
	/**
	 * Item keys that make the isadjustdepre and bizdate columns appear on an entry;
	 * showExtraFields checks membership with an exact, case-sensitive match.
	 */
	private static final String[] SHOW_IS_ADJUSTDEPRE = {"preusingamount", "depremethod",
			"originalval","preresidualval","depredamount", "accumdepre","capitdate","isdepre","adddeprerule"};

	// 使用量（工作量）,折旧方法,卡片资产原值,预计净残值
	private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod",
			"originalval","preresidualval"};

	// 真实卡片字段
	private static final String[] REALFIELDARR = {"id","usestatus","headusedept","headuseperson","storeplace","isstoraged", "realaccountdate","assetcat"};

	public static final String CHANG_TYPE_USESTATUS = "005";

	/**
	 * One per-instance map shared by all the members below. It holds the deserialized asset book
	 * lists under the same keys as the page cache ("cachemainassetbook", "cacheotherassetbook"); the
	 * page cache copy is only read when this map has no entry for the key. It also holds the item
	 * lists written by showDyanamicEntity, keyed by entry name; getChangeTypeItemsByCache reads it
	 * before falling back to the page cache, so both must be written together to stay in step.
	 * getFinCardByReal_optimize stores the non-abandoned asset books of the other change entry here
	 * under "cacheotherassetbook".
	 */
	private final Map<String, Object> objLocalCache = new HashMap<>();

	private static final int BATCH_SELECT_NUM = 999;

	/**
	 * Page-cache key for the set of card change items taken from fa_change_map, plus the
	 * real-account-date item, stored in Base64-serialized form.
	 */
	private static final String CHANGE_MAP_CACHE = "change_map_cache";

	/**
	 * Set to the wall-clock milliseconds at the start of afterBindData, and to the current time in
	 * milliseconds at the start of closedCallBack.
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
		String sourceType = model.getDataEntity().getString("sourcetype");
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
				String tipMessage = ResManager.loadKDString("当前变更单{0}无需记账。",
						"FaChangeBillChangeTypeEditPlugin_1", "fi-fa-formplugin", new Object[] {});
				getView().showTipNotification(MessageFormat.format(tipMessage, ""));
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

	/*
	 * Keeps an asset change bill's entry grids consistent while the user edits it. propertyChanged
	 * dispatches on the changed field's name. Changing the change type resets both change entries.
	 * Editing an "after" value on a main (m_) or other-book (o_) row fills in dependent values, such
	 * as the finance cost center, finance asset category, capitalization date, policy-driven
	 * depreciation fields, residual value, profit center or business date. Most of this is gated on
	 * whether the change type's cached item list contains the target finance card item, so fields
	 * outside the change type are not written. Main and other rows are linked by real card id, so a
	 * main-row edit is copied to every other-book row of the same real card. Cell change styles are
	 * applied after every dispatch.
	 */
	/**
	 *              资产变动变卡处理插件
	 *
	 */

	/**
	 * 删除当前行关联的变动项目行、财务卡行和实物卡片行
	 */
	private void deleteRow(String key, DynamicObject deleteEntry, IDataModel model) {
		// The main entry uses m_ card fields; any other key is treated as the other-book entry
		// with o_ fields.
		String realCardName;
		String depreuseName;
		if ("main_changebillentry".equals(key)) {
			realCardName = "m_realcard";
			depreuseName = "m_depreuse";
		} else {
			realCardName = "o_realcard";
			depreuseName = "o_depreuse";
		}
		// A null row deletes nothing and leaves the page cache untouched.
		if (deleteEntry != null) {
			DynamicObject realCard = deleteEntry.getDynamicObject(realCardName);
			if (realCard != null) {
				DynamicObject depreuse = deleteEntry.getDynamicObject(depreuseName);
				long realCardId = realCard.getLong("id");
				long depreuseId = depreuse.getLong("id");
				// Zero-based indexes of fieldentry rows that match both the real card and the
				// depreciation use; seq is 1-based, so seq 3 becomes index 2.
				List<Integer> fieldEntryDeleteSeq = new ArrayList<>(2);
				// Set when a fieldentry row has the same real card but a different depreciation
				// use, meaning another book still uses the real card, so its realentry row must
				// stay.
				boolean fieldEntrySurplusRealCard = false;
				// 变动项目
				DynamicObjectCollection fieldentries = model.getEntryEntity("fieldentry");
				if (fieldentries != null) {
					for (DynamicObject fieldentry : fieldentries) {
						DynamicObject curRealCard = fieldentry.getDynamicObject("realcard1");
						DynamicObject curDepreuse = fieldentry.getDynamicObject("depreuse1");
						// A fieldentry row without depreuse1 keeps id 0, so it matches only when
						// the deleted row's depreciation use id is also 0.
						long curDepreuseId = 0;
						long curRealCardId = curRealCard.getLong("id");
						if (curDepreuse != null) {
							curDepreuseId = curDepreuse.getLong("id");
						}
						if (curRealCardId == realCardId) {
							if (curDepreuseId == depreuseId) {
								fieldEntryDeleteSeq.add(fieldentry.getInt("seq") - 1);
							} else {
								fieldEntrySurplusRealCard = true;
							}
						}
					}
				}
				// 实物卡片信息
				DynamicObjectCollection realentryEntries = model.getEntryEntity("realentry");
				// Stays -1 when no row matches; if several rows carry the real card, the last one
				// wins.
				int realEntryDeleteSeq = -1;
				if (realentryEntries != null) {
					for (DynamicObject realEntry : realentryEntries) {
						long curRealCardId = realEntry.getLong(Fa.id("realcard"));
						if (curRealCardId == realCardId) {
							realEntryDeleteSeq = realEntry.getInt("seq") - 1;
						}
					}
				}
				// Moves the realentry current row to the matched index, or to -1 when none was
				// found, before any deletion happens.
				getModel().setEntryCurrentRowIndex("realentry", realEntryDeleteSeq);
				// 财务卡
				int finEntryDeleteSeq = -1;
				DynamicObjectCollection finEntries = model.getEntryEntity("finentry");
				if (finEntries != null) {
					for (DynamicObject finEntry : finEntries) {
						DynamicObject curDepreuse = finEntry.getDynamicObject("depreuse");
						long curDepreuseId = curDepreuse.getLong("id");
						if (curDepreuseId == depreuseId) {
							finEntryDeleteSeq = finEntry.getInt("seq") - 1;
						}
					}
				}
				// 删除
				if (fieldEntryDeleteSeq.size() > 0) {
					// All indexes were computed before any deletion and are passed in one call
					// rather than removed one by one.
					model.deleteEntryRows("fieldentry",
							fieldEntryDeleteSeq.stream().mapToInt(Integer::valueOf).toArray());
				}

				// finentry is the sub-entry of the real card's realentry row made current above, so
				// the finance card row is found by depreciation use; -1 means no finance row exists
				// for it.
				if (finEntryDeleteSeq != -1) {
					model.deleteEntryRow("finentry", finEntryDeleteSeq);
				}

				// The real card row and its cached operation are removed only when no other book's
				// field rows still reference the same real card.
				if (!fieldEntrySurplusRealCard && realEntryDeleteSeq != -1) {
					model.deleteEntryRow("realentry", realEntryDeleteSeq);
					getPageCache().remove("cacherealcardopration");
				}
			} else {
				// A row without a real card deletes nothing and only clears the cached real card
				// operation.
				getPageCache().remove("cacherealcardopration");
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Only delegates to the base class; no linked rows are removed here.
		super.afterDeleteRow(e);
	}

	/**
	 * 按改变的字段分发联动处理，最后设置单元格变更样式
	 */
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first ChangeData is used for dispatch, while setEntryCellStyle receives the
		// whole change set.
		String property = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		// A new change type clears both change entries and re-enables adjust-depreciation and
		// business date, with row index -1 passed to setEnable.
		if ("changetype".equalsIgnoreCase(property)) {
			setDefaultChangeItem(changeData);
			setBizDateRange();
			setVisible4UsufructAssetsChg(false);
			getModel().deleteEntryData("main_changebillentry");
			getModel().deleteEntryData("other_changebillentry");
			getView().setEnable(true, -1, "m_isadjustdepre", "m_bizdate");
			getView().setEnable(true, -1, "o_isadjustdepre", "o_bizdate");

		} else if ("m_isadjustdepre".equalsIgnoreCase(property) || "o_isadjustdepre".equalsIgnoreCase(property)) {
			onAdjustDepreChanged(e, property);
		} else if ("m_realcard".equalsIgnoreCase(property)) {
			// 实物卡片本身的改变无需联动
		} else if ("org".equalsIgnoreCase(property)) {
			// The main book's current period cache is refreshed after the org handling, because
			// the period depends on the org.
			orgPropertyChanged(changeData);
			// 更新当前期间
			setMainBookCurPeriodCache();
		} else if ("changeitem".equalsIgnoreCase(property)) {
			DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
			// The item selection rules are skipped only for the preset workload depreciation
			// method change type.
			if (!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
				validateChangeItems();
			}
			// Field status is re-initialized before changeItemAction runs for the new item set.
			initFiledStatus();
			changeItemAction(changeData);
		} else if ("m_aft_realaccountdate".equals(property)) {// 实物卡片入账日期(原值变动)
			onRealAccountDateChanged(e);
		} else if ("m_aft_assetcat".equals(property)) {// 实物资产类别(原值变动)
			onRealAssetCatChanged(e);
		} else if ("m_aft_finassetcat".equals(property) || "o_aft_finassetcat".equals(property)) {// 财务资产类别(按照变动后资产类别)
			onFinAssetCatChanged(e, property);
		} else if ("m_aft_netresidualvalrate".equals(property) || "o_aft_netresidualvalrate".equals(property)) {// 残值率发生变化 计算残值
			onNetResidualValRateChanged(e, property);
		} else if ("m_aft_costcentrer".equals(property)) {// 实物卡片变动部门(联动财务卡片)
			onRealCostCenterChanged(e);
		} else if ("m_aft_fincostcenter".equals(property)) {// 财务卡片所属部门(带出利润中心)
			onFinCostCenterChanged(e);
		} else if ("o_aft_fincostcenter".equals(property)) {// 财务卡片所属部门(带出利润中心)
			onFinCostCenterChanged(e);
		}
		// 单元格变更样式
		setEntryCellStyle(e, property);
	}

	private void onFinCostCenterChanged(PropertyChangedArgs e) {
		// 变动后财务卡片没有利润中心时，取变动后所属部门中的利润中心
		DynamicObject newFinCostCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// Clearing the cost center leaves any existing profit center in place.
		if (newFinCostCenter == null) {
			return;
		}
		long orgId = getModel().getDataEntity().getLong(Fa.id("org"));
		// Stops when the org's cached profit center switch is off, and also when the change type
		// lacks the finance profitcenter item.
		if (!FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(getPageCache(), orgId)) {
			return;
		}
		if (!hasChangeItem("fa_card_fin", "profitcenter")) {
			return;
		}
		DynamicObject profitCenter = newFinCostCenter.getDynamicObject("profitcenter");
		if (profitCenter == null) {
			return;
		}
		// The property name decides which entry and which profit center field to write; rowIndex
		// refers to that entry.
		boolean isMainBook = "m_aft_fincostcenter".equals(e.getProperty().getName());
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject changeBill = getModel().getDataEntity(true);
		if (isMainBook) {
			DynamicObjectCollection mainEntity = changeBill.getDynamicObjectCollection("main_changebillentry");
			DynamicObject mainEntry = mainEntity.get(rowIndex);
			DynamicObject curProfitCenter = mainEntry.getDynamicObject("m_aft_profitcenter");
			// Only an empty profit center is filled; a value the user already chose is never
			// overwritten.
			if (curProfitCenter == null) {
				getModel().setValue("m_aft_profitcenter", profitCenter, rowIndex);
			}
		} else {
			DynamicObjectCollection otherEntity = changeBill.getDynamicObjectCollection("other_changebillentry");
			DynamicObject otherEntry = otherEntity.get(rowIndex);
			DynamicObject curProfitCenter = otherEntry.getDynamicObject("o_aft_profitcenter");
			if (curProfitCenter == null) {
				getModel().setValue("o_aft_profitcenter", profitCenter, rowIndex);
			}
		}
	}

	/**
	 * Always checks the main entry's cached items, even when the caller is handling an o_ field.
	 */
	private boolean hasChangeItem(String topic, String number) {
		List<ChangeTypeItem> typeItemsByCache = this.getChangeTypeItemsByCache("main_changebillentry");
		for (ChangeTypeItem item : typeItemsByCache) {
			if (item != null && topic.equals(item.formMeta) && number.equals(item.itemKey)) {
				return true;
			}
		}
		return false;
	}

	private void onRealCostCenterChanged(PropertyChangedArgs e) {
		DynamicObject newCostCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (newCostCenter == null) {
			return;
		}
		// Both the real cost center item and the finance cost center item must be in the change
		// type; otherwise nothing is copied.
		if (!hasChangeItem("fa_card_real", "costcentrer") || !hasChangeItem("fa_card_fin", "fincostcenter")) {
			return;
		}
		// 实物卡部门联动财务卡部门
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// 实物卡片获取
		DynamicObject changeBill = getModel().getDataEntity(true);
		DynamicObjectCollection mainEntity = changeBill.getDynamicObjectCollection("main_changebillentry");
		DynamicObject mainEntry = mainEntity.get(rowIndex);
		long realCardId = mainEntry.getLong(Fa.id("m_realcard"));
		// The main row's finance cost center is set first, then every other-book row with the same
		// real card, e.g. o_realcard 1001 on rows 0 and 2 when the main row holds 1001.
		getModel().setValue("m_aft_fincostcenter", newCostCenter, rowIndex);

		// 同一实物卡片的其他账簿财务卡也要联动部门
		DynamicObjectCollection otherEntity = changeBill.getDynamicObjectCollection("other_changebillentry");
		if (otherEntity != null) {
			for (int i = 0; i < otherEntity.size(); i++) {
				DynamicObject otherEntry = otherEntity.get(i);
				long curRealCardId = otherEntry.getLong(Fa.id("o_realcard"));
				if (realCardId == curRealCardId) {
					getModel().setValue("o_aft_fincostcenter", newCostCenter, i);
				}
			}
		}
	}

	private void onRealAssetCatChanged(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		IDataModel model = getModel();
		DynamicObject changeType = (DynamicObject) model.getValue("changetype");
		// Without a change type there is no item list to check, so nothing is copied.
		if (changeType == null) {
			return;
		}

		boolean hasFinAssetCat = false;
		List<ChangeTypeItem> typeItemsByCache = this.getChangeTypeItemsByCache("main_changebillentry");
		for (ChangeTypeItem item : typeItemsByCache) {
			if (item != null && "fa_card_fin".equals(item.formMeta) && "assetcat".equals(item.itemKey)) {
				hasFinAssetCat = true;
				break;
			}
		}
		if (!hasFinAssetCat) {
			return;
		}
		// 实物资产类别修改 联动  财务资产类别
		Object newValue = changeData.getNewValue();
		// MainEntry的财务卡和实物卡的值都要联动
		model.setValue("m_aft_finassetcat", newValue, rowIndex);
		DynamicObject changeBill = model.getDataEntity(true);
		DynamicObjectCollection mainEntity = changeBill.getDynamicObjectCollection("main_changebillentry");
		DynamicObject mainEntry = mainEntity.get(rowIndex);
		long realCardId = mainEntry.getLong(Fa.id("m_realcard"));

		DynamicObjectCollection otherEntity = changeBill.getDynamicObjectCollection("other_changebillentry");
		if (otherEntity != null) {
			for (int i = 0; i < otherEntity.size(); i++) {
				DynamicObject otherEntry = otherEntity.get(i);
				long curRealCardId = otherEntry.getLong(Fa.id("o_realcard"));
				if (realCardId == curRealCardId) {
					model.setValue("o_aft_finassetcat", newValue, i);
				}
			}
		}
	}

	/**
	 * 实物卡片入账日期发生变动更新财务卡片入账日期
	 */
	private void onRealAccountDateChanged(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		IDataModel model = getModel();
		boolean hasCapitDate = false;
		List<ChangeTypeItem> typeItemsByCache = this.getChangeTypeItemsByCache("main_changebillentry");
		for (ChangeTypeItem item : typeItemsByCache) {
			if (item != null && "fa_card_fin".equals(item.formMeta) && "capitdate".equals(item.itemKey)) {
				hasCapitDate = true;
				break;
			}
		}
		// Without the finance capitdate item in the change type, the finance capitalization date
		// is left unchanged.
		if (!hasCapitDate) {
			return;
		}
		Object newValue = changeData.getNewValue();
		// 修改财务卡片的入账日期   实物卡片入账日期联动财务卡片入账日期
		// MainEntry的财务卡和实物卡的值都要联动
		model.setValue("m_aft_capitdate", newValue, rowIndex);
		DynamicObject changeBill = model.getDataEntity(true);
		DynamicObjectCollection mainEntity = changeBill.getDynamicObjectCollection("main_changebillentry");
		DynamicObject mainEntry = mainEntity.get(rowIndex);
		long realCardId = mainEntry.getLong(Fa.id("m_realcard"));
		DynamicObjectCollection otherEntity = changeBill.getDynamicObjectCollection("other_changebillentry");
		if (otherEntity != null) {
			for (int i = 0; i < otherEntity.size(); i++) {
				DynamicObject otherEntry = otherEntity.get(i);
				long curRealCardId = otherEntry.getLong(Fa.id("o_realcard"));
				if (realCardId == curRealCardId) {
					model.setValue("o_aft_capitdate", newValue, i);
				}
			}
		}
	}

	/**
	 * 处理财务资产类别更改对联动项的影响
	 */
	private void onFinAssetCatChanged(PropertyChangedArgs e, String property) {
		// The prefix picks the field set; entityName comes from the changed row's own type, not
		// from the prefix.
		boolean isMain = property.startsWith("m_");
		ChangeData changeData = e.getChangeSet()[0];
		String entityName = changeData.getDataEntity().getDynamicObjectType().getName();
		int rowIndex = changeData.getRowIndex();
		IDataModel model = getModel();

		DynamicObject changeType = (DynamicObject) model.getValue("changetype");
		if (changeType == null) {
			return;
		}

		boolean hasIsDepre = false;
		boolean hasAddDepreRule = false;
		boolean hasDepreMethod = false;
		boolean hasResidualRate = false;
		boolean hasPreUsingAmount = false;
		List<ChangeTypeItem> typeItemsByCache = this.getChangeTypeItemsByCache("main_changebillentry");
		// One pass records which policy-sensitive finance items the change type includes; items
		// from other forms are ignored.
		for (ChangeTypeItem item : typeItemsByCache) {
			if (item != null) {
				String topic = item.formMeta;
				String number = item.itemKey;
				if ("fa_card_fin".equals(topic)) {
					if ("isdepre".equals(number)) {
						hasIsDepre = true;
					} else if ("adddeprerule".equals(number)) {
						hasAddDepreRule = true;
					} else if ("depremethod".equals(number)) {
						hasDepreMethod = true;
					} else if ("netresidualvalrate".equals(number)) {
						hasResidualRate = true;
					} else if ("preusingamount".equals(number)) {
						hasPreUsingAmount = true;
					}
				}
			}
		}
		// 以下变动对资产类别比较敏感
		if (hasIsDepre || hasAddDepreRule || hasDepreMethod || hasResidualRate || hasPreUsingAmount) {
			DynamicObject newAssetCat = (DynamicObject) changeData.getNewValue();
			if (newAssetCat == null) {
				return;
			}
			long newAssetCatId = newAssetCat.getLong("id");
			// An id of 0 is treated like no category.
			if (newAssetCatId == 0) {
				return;
			}
			String finCardKey = isMain ? "m_fincard" : "o_fincard";
			DynamicObject entry = model.getEntryEntity(entityName).get(rowIndex);
			DynamicObject finCard = entry.getDynamicObject(finCardKey);
			if (finCard == null) {
				return;
			}
			// The policy is looked up from the finance card's own book and the new category, so
			// each book's row can get different values.
			long assetBookId = finCard.getLong(Fa.id("assetbook"));
			// 按财务卡片所属账簿和新资产类别取资产政策
			AssetPolicyEntryModel policyEntry = AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBookId,
					newAssetCatId);
			if (policyEntry == null) {
				// With no policy for that book and category, all dependent fields keep their
				// current values.
				return;
			}
			String prefix = isMain ? "m_aft_" : "o_aft_";
			if (hasIsDepre) {
				// isdepre is stored as the negation of the policy's no-depreciation flag.
				model.setValue(prefix + "isdepre", !policyEntry.getNoDepre(), rowIndex);
			}
			if (hasDepreMethod) {
				model.setValue(prefix + "depremethod", policyEntry.getDepreMethodId(), rowIndex);
			}
			if (hasAddDepreRule) {
				model.setValue(prefix + "adddeprerule", policyEntry.getAddDepreRuleId(), rowIndex);
			}
			if (hasResidualRate) {
				BigDecimal rate = policyEntry.getResidualValueRate();
				// The policy rate is divided by 100 before storing, e.g. 5 becomes 0.05;
				// onNetResidualValRateChanged multiplies it back. Dividing by 100 always
				// terminates, so divide without a scale does not throw here.
				model.setValue(prefix + "netresidualvalrate", rate.divide(new BigDecimal(100)), rowIndex);
			}
			if (hasPreUsingAmount) {
				BigDecimal preUsingAmount = policyEntry.getPreUsingAmount();
				model.setValue(prefix + "preusingamount", preUsingAmount, rowIndex);
			}
		}

	}

	/**
	 * 残值率发生变动重新计算预计残值
	 */
	private void onNetResidualValRateChanged(PropertyChangedArgs e, String property) {
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		boolean isMain = property.startsWith("m_");
		String entityName = isMain ? "main_changebillentry" : "other_changebillentry";
		String finCardKey = isMain ? "m_fincard" : "o_fincard";
		String aftOriginalValKey = isMain ? "m_aft_originalval" : "o_aft_originalval";
		String aftPreResidualValKey = isMain ? "m_aft_preresidualval" : "o_aft_preresidualval";
		String baseCurrencyKey = isMain ? "m_basecurrency" : "o_basecurrency";

		IDataModel model = getModel();
		DynamicObject entry = model.getEntryEntity(entityName).get(rowIndex);

		boolean hasPreResidualVal = false;
		// Unlike the other handlers, this reads the cached items of the changed row's own entry.
		List<ChangeTypeItem> typeItems = this.getChangeTypeItemsByCache(entityName);
		for (ChangeTypeItem item : typeItems) {
			if (item == null) {
				continue;
			}
			if ("fa_card_fin".equals(item.formMeta) && "preresidualval".equals(item.itemKey)) {
				hasPreResidualVal = true;
				break;
			}
		}
		if (!hasPreResidualVal) {
			return;
		}

		BigDecimal newRate = (BigDecimal) changeData.getNewValue();
		if (newRate == null) {
			return;
		}
		// The field holds a fraction, but the calculator is given a percent, e.g. 0.05 becomes
		// 5.00.
		BigDecimal ratePercent = newRate.multiply(new BigDecimal("100"));
		BigDecimal originalVal = (BigDecimal) model.getValue(aftOriginalValKey, rowIndex);
		// A null or zero after-change original value falls back to the finance card's current
		// original value, e.g. 0 on the row with 10000 on the card uses 10000.
		if (originalVal == null || BigDecimal.ZERO.compareTo(originalVal) == 0) {
			DynamicObject finCard = entry.getDynamicObject(finCardKey);
			if (finCard != null) {
				originalVal = finCard.getBigDecimal("originalval");
			}
		}
		// With no usable original value, the residual value is not recalculated.
		if (originalVal == null) {
			return;
		}
		DynamicObject baseCurrency = entry.getDynamicObject(baseCurrencyKey);
		// The base currency is passed along with the percent-based rate and the original value.
		BigDecimal preResidualVal = FinCardValCalc.calcPreResidualVal(originalVal, ratePercent, baseCurrency);

		model.setValue(aftPreResidualValKey, preResidualVal, rowIndex);
	}

	private void onAdjustDepreChanged(PropertyChangedArgs e, String property) {
		ChangeData changeData = e.getChangeSet()[0];
		Boolean newValue = (Boolean) changeData.getNewValue();
		// Only switching adjust-depreciation off resets the business date; switching it on leaves
		// the date alone.
		if (Boolean.FALSE.equals(newValue)) {
			int rowIndex = changeData.getRowIndex();

			boolean isMain = "m_isadjustdepre".equalsIgnoreCase(property);
			String entityName = isMain ? "main_changebillentry" : "other_changebillentry";
			String bizDateKey = isMain ? "m_bizdate" : "o_bizdate";
			String depUseField = isMain ? "m_depreuse" : "o_depreuse";
			DynamicObject entry = getModel().getEntryEntity(entityName).get(rowIndex);
			DynamicObject depUse = entry.getDynamicObject(depUseField);
			if (depUse == null) {
				return;
			}
			long depUseId = depUse.getLong("id");
			List<AssetBook> assetBooks = getAssetBookByEntity(entityName);
			for (AssetBook assetBook : assetBooks) {
				// The book's depreuse is compared as the string form of the row's depreciation use
				// id.
				if (String.valueOf(depUseId).equals(assetBook.depreuse)) {// 业务日期取该行的折旧用途当前期间-期初日期
					if (assetBook.curPeriod != null) {
						DynamicObject curPeriod = PeriodUtil.getPeriodDynById(assetBook.curPeriod);
						if (curPeriod != null) {
							// The business date becomes the begin date of that book's current
							// period.
							getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), rowIndex);
						}
					}
					// Stops at the first book with this depreciation use, even when it has no
					// current period.
					break;
				}
			}
		}
	}

	/**
	 * Collects the primary keys of the selected change items from the changeitem field; duplicates
	 * collapse in the set.
	 */
	private Set<Object> getChangeItems() {
		DynamicObjectCollection changeItems = (DynamicObjectCollection) this.getModel().getValue("changeitem");
		Set<Object> selectItems = new HashSet<>();
		for (DynamicObject dataBody : changeItems) {
			DynamicObject item = dataBody.getDynamicObject("fbasedataid");
			selectItems.add(item.getPkValue());
		}
		return selectItems;
	}

	private void validateChangeItems() {
		Set<Object> changeItems = getChangeItems();
		// Raised on the change item selection; whether an invalid set throws depends on
		// ChangeItemSelectValidator.
		ChangeItemSelectValidator.validate(changeItems);
	}

	private void setEntryCellStyle(PropertyChangedArgs e, String property) {
		log.info("未实现的属性改变： " + property);
		// A missing changeNo cache entry parses as false.
		boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
		// changeSet 中每行的数据实体
		List<DynamicObject> changeDataEntities = Arrays.stream(e.getChangeSet()).map(RowDataEntity::getDataEntity)
				.collect(Collectors.toList());

		// The prefix selects the grid; a property with neither prefix, such as org or changetype,
		// styles no grid.
		if (property.startsWith("m_")) {
			EntryGrid mainEntryGrid = this.getControl("main_changebillentry");
			FaChangeBillUtil.setEntryCellStyleChange(changeNo, false, this.getModel(), mainEntryGrid, "changeitem",
					"main_changebillentry", "m_", changeDataEntities, property);
		}
		if (property.startsWith("o_")) {
			EntryGrid otherEntryGrid = this.getControl("other_changebillentry");
			FaChangeBillUtil.setEntryCellStyleChange(changeNo, false, this.getModel(), otherEntryGrid, "changeitem",
					"other_changebillentry", "o_", changeDataEntities, property);
		}
	}

	/*
	 * Form plugin for an asset change bill. It caches the organisation's asset books, lets the user
	 * pick real cards from a filtered list, and fills the main and other change entries with each
	 * card's before and after values. setCacheAssetBook splits the books into main and other lists,
	 * keeps them in objLocalCache and as Base64 strings in the page cache, and the cache readers try
	 * the map first. The picker's close callback turns the selected rows into card ids, inserts entry
	 * rows and restyles both grids. setMainBookCurPeriodCache must run before setInitChangeValue for
	 * current-period depreciation to be subtracted.
	 */
	/**
	 * Shared state lives in the page cache, keyed by the strings used below, plus the local map for
	 * asset books.
	 */

	/**
	 * Handles the close of the real card picker. It only acts on a non-null
	 * ListSelectedRowCollection returned under one of the two card action ids. Any other action id
	 * is only logged.
	 */
	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent evt) {
		curTime = System.currentTimeMillis();
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		// A picker closed without a return value leaves the bill untouched.
		if (returnData == null) {
			return;
		}



		// Both action ids take the same path. showRealCard registers "callbackrealcardform".
		if (StringUtils.equalsIgnoreCase(evt.getActionId(), "callbackrealcardf7")
				|| StringUtils.equalsIgnoreCase(evt.getActionId(), "callbackrealcardform")) {
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
				// The flag exists only from here to the remove below, which spans insertSelectRow
				// and the grid restyling.
				getPageCache().put("cacherealcardf7flag", "1");
				if (returnDataList.size() > 0) {
					// 获取列表的主键Id集合
					List<Long> realCardPKSet = getReturnCardPKSet(returnDataList);
					insertSelectRow(realCardPKSet, null);
					// Boolean.parseBoolean gives false for a missing key or any text other than
					// "true", ignoring case.
					boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
					EntryGrid mainEntryGrid = getControl("main_changebillentry");
					EntryGrid otherEntryGrid = getControl("other_changebillentry");
					// Both grids are restyled, each with its own entry key and field prefix, m_ or
					// o_.
					FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, getModel(), mainEntryGrid, "changeitem",
							"main_changebillentry", "m_", null, null);
					FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, getModel(), otherEntryGrid, "changeitem",
							"other_changebillentry", "o_", null, null);
				}
				// Removed even when the selection was empty, so the flag never outlives this
				// callback.
				getPageCache().remove("cacherealcardf7flag");
			}
		} else {
			log.info("else方法");
		}
	}

	/**
	 * Collects primary keys in selection order into a list, keeping duplicates. Each key is cast
	 * to Long, so a key of another type throws ClassCastException.
	 */
	private List<Long> getReturnCardPKSet(ListSelectedRowCollection selectlist) {
		List<Long> realCardIds = new ArrayList<>();
		for (ListSelectedRow row : selectlist) {
			realCardIds.add((Long) row.getPrimaryKeyValue());
		}
		return realCardIds;
	}

	/**
	 * Opens the real card list modally under form id fa_realcard_listf7 with the filters from
	 * getSelectFilter. Its close is routed to closedCallBack through "callbackrealcardform".
	 */
	private void showRealCard() {
		ListShowParameter para = ShowFormHelper.createShowListForm("fa_card_real_base", true);
		para.setCloseCallBack(new CloseCallBack(this, "callbackrealcardform"));
		List<QFilter> filterList = getSelectFilter();
		if (filterList != null && filterList.size() > 0) {

			para.setListFilterParameter(new ListFilterParameter(filterList, null));
		}
		para.setHasRight(true);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setFormId("fa_realcard_listf7");
		getView().showForm(para);
	}

	/**
	 * Builds the card list filters: exclude cards already in the main entry, restrict to the
	 * bill's org, add the common real card filters, and conditionally exclude lease-sourced cards.
	 */
	private List<QFilter> getSelectFilter() {
		IDataModel model = this.getModel();

		List<QFilter> rangeFilterList = new ArrayList<>();
		Set<Object> realCardIds = new HashSet<>();

		// Only main entry rows count as already chosen. Other entry rows do not narrow the list.
		Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", null);
		realCardIds.addAll(mRealCardIds);

		if (realCardIds.size() > 0) {
			rangeFilterList.add(new QFilter("id", "not in", realCardIds));
		}

		// The org_id value is unboxed to long, so an org must be set before the picker opens.
		long orgId = (Long) model.getValue("org_id");
		rangeFilterList.add(new QFilter("org", "=", orgId));
		FaQFilter.realCardF7CommonFilter(rangeFilterList, orgId, "fa_change_dept");
		// 来源类型为融资租赁的不可变更
		String changeMapStr = this.getPageCache().get("change_map_cache");
		// change_map_cache must hold a Base64-serialized set.
		Set<Object> cardChangeMapItems = (Set<Object>) SerializationUtils.deSerializeFromBase64(changeMapStr);
		Set<Object> changeItems = getChangeItems();
		// Example: change items {A, B} against cached items {B, C} overlap on B, so cards sourced
		// from LEASECONTRACT or INITLEASECONTRACT are hidden. With no overlap they stay
		// selectable.
		boolean containsAny = CollectionUtils.containsAny(changeItems, cardChangeMapItems);
		if (containsAny) {
			rangeFilterList.add(new QFilter("sourceflag", "not in", new String[]{"LEASECONTRACT", "INITLEASECONTRACT"}));
		}
		return rangeFilterList;
	}

	/**
	 * Returns the id of the change item numbered realaccountdate under the fa_card_real topic.
	 */
	private Long getRealAccountDataChangeItemId() {
		DynamicObject changeItem = QueryServiceHelper.queryOne("fa_change_item", "id",
				new QFilter[]{new QFilter("number", "=", "realaccountdate"),
						new QFilter("topic", "=", "fa_card_real")});
		return changeItem.getLong("id");
	}

	/**
	 * Defaults the org only when no isChangingMainOrg context variable is set and the parent
	 * view's text starts with "FormView-fa_mainpage_grid". It then sets status A, source type "2"
	 * and applicant = creator.
	 */
	private void setInitValue() {
		Object isChangingMainOrg = getModel().getContextVariable("isChangingMainOrg");
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		// indexOf(...) == 0 is a prefix test on the parent view's string form.
		if (isChangingMainOrg == null && parentView != null
				&& parentView.toString().indexOf("FormView-fa_mainpage_grid") == 0) {
			List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(getView().getPageId(),
					"fa_change_dept");
			Long org = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
			getModel().setValue("org", org);
		}

		IDataModel model = this.getModel();
		model.setValue("billstatus", BillStatus.A);
		model.setValue("sourcetype", "2");
		// 增加申请人
		model.setValue("appliantid", model.getValue("creator"));
	}
	/**
	 * 缓存主账簿当前期间
	 */
	private void setMainBookCurPeriodCache() {
		// Returns without writing when there is no org or no book for it. setInitChangeValue
		// treats an empty cache entry as no current period and subtracts nothing.
		DynamicObject org = (DynamicObject)getModel().getValue("org");
		if (org == null) {
			return;
		}
		DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
		if (mainBook == null) {
			return;
		}
		Long curPeriodId = mainBook.getLong("curperiod");
		DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
		// The whole period object is cached so its id can be compared with a card's bizperiod
		// later.
		getPageCache().put("cache_mainbook_curperiod",SerializationUtils.serializeToBase64(curPeriod));
	}

	private void setDataRange() {

		// The last flag is true only when the form was opened in ADDNEW status.
		FaBizUtils.setDate(getView(), "changedate", getControl("changedate"), true,
				getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
	}

	/**
	 * Queries the org's asset books whose depreciation use is not tax depreciation. Rows with
	 * ismainbook go to the main list and the rest to the other list; both are cached and then
	 * drive section visibility.
	 */
	private void setCacheAssetBook(long orgId) {
		QFilter orgF = new QFilter("org", "=", orgId);
		QFilter notTaxDepre = new QFilter(Fa.dot("depreuse", "taxdepre"), "=", false);
		String selectFields = Fa.comma("id", "ismainbook", "depreuse",
				"depreuse.name", "status", "basecurrency",
				"curperiod", "depresystem", "org");
		DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields,
				new QFilter[] { orgF, notTaxDepre });
		List<AssetBook> mAssetBooks = new ArrayList<AssetBook>();
		List<AssetBook> oAssetBooks = new ArrayList<AssetBook>();
		for (DynamicObject assetBook : assetBooks) {
			if (assetBook.getBoolean("ismainbook")) {
				AssetBook mAssetBook = new AssetBook();
				mAssetBook.orgId = assetBook.getString("org");
				mAssetBook.assetBookId = assetBook.getString("id");
				mAssetBook.depreuse = assetBook.getString("depreuse");
				mAssetBook.depreuseName = assetBook.getString("depreuse.name");
				mAssetBook.basecurrent = assetBook.getString("basecurrency");
				mAssetBook.curPeriod = assetBook.getLong("curperiod");
				mAssetBook.depresystem = assetBook.getLong("depresystem");
				// Main books are never marked abandoned. Only other books read status "D" as
				// abandoned.
				mAssetBook.isAbandon = false;
				mAssetBooks.add(mAssetBook);
			} else {
				AssetBook oAssetBook = new AssetBook();
				oAssetBook.orgId = assetBook.getString("org");
				oAssetBook.depreuse = assetBook.getString("depreuse");
				oAssetBook.assetBookId = assetBook.getString("id");
				oAssetBook.depreuseName = assetBook.getString("depreuse.name");
				oAssetBook.basecurrent = assetBook.getString("basecurrency");
				oAssetBook.curPeriod = assetBook.getLong("curperiod");
				oAssetBook.depresystem = assetBook.getLong("depresystem");
				oAssetBook.isAbandon = "D".equals(assetBook.getString("status"));
				oAssetBooks.add(oAssetBook);
			}
		}
		// Both the page cache and the local map are written, so either reader path sees the same
		// lists.
		String mAssetBookStr = SerializationUtils.serializeToBase64(mAssetBooks);
		getPageCache().put("cachemainassetbook", mAssetBookStr);
		objLocalCache.put("cachemainassetbook", mAssetBooks);
		String oAssetBookStr = SerializationUtils.serializeToBase64(oAssetBooks);
		getPageCache().put("cacheotherassetbook", oAssetBookStr);
		objLocalCache.put("cacheotherassetbook", oAssetBooks);
		setContainStatus(mAssetBooks, oAssetBooks);
	}

	/**
	 * Shows the other-books section when any other book is not abandoned. For a bill loaded from
	 * the database, that choice is replaced by whether the field entry holds a depreciation use
	 * besides the main book's. The tip labels are only set when the section is shown.
	 */
	private void setContainStatus(List<AssetBook> mAssetBooks, List<AssetBook> oAssetBooks) {
		AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
		Label mainTips = this.getView().getControl("main_tips");
		Label otherTips = this.getView().getControl("other_tips");
		// 其他账簿不能全部为停用状态
		boolean showOtherEntry = oAssetBooks.stream().anyMatch((v) -> {
			return !v.isAbandon;
		});
		boolean fromDataBase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if (mAssetBooks.size() > 0 && fromDataBase) {
			String mDepreUseStr = mAssetBooks.get(0).depreuse;
			// The depreciation use was read with getString, so it is parsed back to a long id
			// here. The first main book is the one compared.
			long mDepreUseId = Long.parseLong(mDepreUseStr);
			DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
			// 字段变更分录进行账簿排重
			Set<Long> depreUseIds = new HashSet<>(fieldEntry.size());
			for (DynamicObject row : fieldEntry) {
				DynamicObject depreUse = row.getDynamicObject("depreuse1");
				if (depreUse == null) {
					// The log adds one to seq for the reported row number.
					log.info(String.format("字段变更分录第%s行没有折旧用途", row.getInt("seq") + 1));
					continue;
				}
				depreUseIds.add(depreUse.getLong("id"));
			}
			// 除主账簿外仍有其他折旧用途时才显示其他账簿
			depreUseIds.remove(mDepreUseId);
			if (depreUseIds.isEmpty()) {
				showOtherEntry = false;
			} else {
				showOtherEntry = true;
			}
		}
		if (!showOtherEntry) {
			othercontainAp.setCollapse(true);
			getView().setVisible(Boolean.FALSE, new String[] { "other_advconap_info" });

		} else {
			othercontainAp.setCollapse(false);
			getView().setVisible(Boolean.TRUE, new String[] { "other_advconap_info" });

			mainTips.setText("");
			otherTips.setText("");
		}
	}

	/**
	 * Hides every dynamic field of both change entries. Later code chooses which to show.
	 */
	private void initFiledStatus() {
		IFormView formview = getView();
		List<String> dynamicKeys = this.getDynamicFields("main_changebillentry");
		setfieldVisible("main_changebillentry", Boolean.FALSE, dynamicKeys, formview);
		List<String> otherdynamicKeys = this.getDynamicFields("other_changebillentry");
		setfieldVisible("other_changebillentry", Boolean.FALSE, otherdynamicKeys, formview);
	}

	/**
	 * A null new org writes null under both book keys and drops the local copies. Otherwise the
	 * books for the new org id are loaded and cached.
	 */
	private void orgPropertyChanged(ChangeData changeData) {

		if (changeData == null) {
			return;
		}
		DynamicObject org = (DynamicObject) changeData.getNewValue();
		if (org == null) {
			this.getPageCache().put("cachemainassetbook", null);
			this.getPageCache().put("cacheotherassetbook", null);
			objLocalCache.remove("cachemainassetbook");
			objLocalCache.remove("cacheotherassetbook");
		} else {
			setCacheAssetBook(org.getLong("id"));
		}
	}

	/**
	 * Fills row curRow from the card. Each item reads the fin or real card by its form meta, may
	 * force and lock the adjust-depreciation flag, then writes the before field and chooses the
	 * after value. Decimal items run last because of sortChangeTypeItems. Any exception becomes a
	 * KDBizException naming formMeta.itemKey.
	 */
	private void setInitChangeValue(String prefixStr, List<ChangeTypeItem> changeTypeItems, DynamicObject realCard,
									DynamicObject finCard, int curRow, boolean changeNo) {

		IDataModel model = this.getModel();
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) getModel().getValue("changetype"));
		// Any prefix other than "m" selects the other entry's flag field.
		String adjustDepField = "m".equals(prefixStr) ? "m_isadjustdepre" : "o_isadjustdepre";
		changeTypeItems = sortChangeTypeItems(changeTypeItems, realCard, finCard);
		//主账簿当前期间
		String curPeriodStr = getPageCache().get("cache_mainbook_curperiod");
		DynamicObject mainBookCurPeriod = null;
		if (StringUtils.isNotEmpty(curPeriodStr)) {
			mainBookCurPeriod = (DynamicObject) SerializationUtils.deSerializeFromBase64(curPeriodStr);
		}
		for (ChangeTypeItem item : changeTypeItems) {
			DynamicObject sourceDy = item.formMeta.equals("fa_card_fin") ? finCard : realCard;
			try {
				Object fieldValue = FaUtils.getValueFromDy(sourceDy, item.itemKey);
				// mapFields must hold the before name at index 0 and the after name at index 1. A
				// shorter list throws inside the try.
				String beforeFiledName = item.mapFields.get(0);
				String afterFiledName = item.mapFields.get(1);

				if (FaChangeItem.IS_ADJUST_DEPRE_CLOSE.contains(Fa.dot(item.formMeta, item.itemKey))) {
					this.getModel().setValue(adjustDepField, Boolean.FALSE, curRow);
					getView().setEnable(Boolean.FALSE, -1, new String[] { adjustDepField });
				} else if (FaChangeItem.IS_ADJUST_DEPRE_OPEN.contains(Fa.dot(item.formMeta, item.itemKey))) {
					this.getModel().setValue(adjustDepField, Boolean.TRUE, curRow);
					getView().setEnable(Boolean.FALSE, -1, new String[] { adjustDepField });
				}

				// Other entry rows still get the flag step above but skip real card items.
				if ("o".equals(prefixStr) && "fa_card_real".equals(item.formMeta)) {
					continue;
				}
				IDataEntityProperty propType = getPropertyType(sourceDy, item.itemKey);
				// For a multi-type base data field, the type field is copied into bef and aft
				// fields named by addPerfixKey before the value itself. A blank type value skips
				// the item.
				if (propType instanceof ItemClassProp) {
					ItemClassProp itemClassField = (ItemClassProp) propType;
					String typeFieldName = itemClassField.getTypePropName();

					Object typeFieldValue = FaUtils.getValueFromDy(sourceDy, typeFieldName);
					if (typeFieldValue == null || StringUtils.isEmpty(typeFieldValue.toString())) {
						log.warn("多类别基础资料字段[{}]原始值为空，跳过赋值", beforeFiledName);
						continue;
					}
					String befTypeField = addPerfixKey(prefixStr, "bef", typeFieldName);
					String aftTypeField = addPerfixKey(prefixStr, "aft", typeFieldName);
					model.setValue(befTypeField, typeFieldValue, curRow);
					model.setValue(beforeFiledName, fieldValue, curRow);
					model.setValue(aftTypeField, typeFieldValue, curRow);
					model.setValue(afterFiledName, fieldValue, curRow);
				} else {
					//累计折旧、本年折旧需要减去当前期间折旧
					if ("fa_card_fin".equals(item.formMeta)) {
						// Only when the fin card's bizperiod is the main book's current period.
						// Example: accumdepre 1200 with monthdepre 100 writes 1100 as the before
						// value.
						if (("accumdepre".equals(item.itemKey) || "depredamount".equals(item.itemKey))
								&& mainBookCurPeriod != null
								&& sourceDy.getLong(Fa.id("bizperiod")) == mainBookCurPeriod.getLong("id")) {
							if ("accumdepre".equals(item.itemKey)) {
								fieldValue = ((BigDecimal)fieldValue).subtract(sourceDy.getBigDecimal("monthdepre"));
							}
							if ("depredamount".equals(item.itemKey)) {
								fieldValue = ((BigDecimal)fieldValue).subtract(sourceDy.getBigDecimal("addidepreamount"));
							}
						}

					}

					model.setValue(beforeFiledName, fieldValue, curRow);
					// Under the system workload depreciation method change type, the after
					// depreciation method is left as it is.
					if (isSysPreDepreMethod4Workload && ("m_aft_depremethod".equals(afterFiledName) || "o_aft_depremethod".equals(afterFiledName))) {
						continue;
					}
					// Carried fields always copy the before value. Other after fields copy it only
					// when changeNo is true and are cleared otherwise.
					if (AFT_FIN_CARRY_FIELDS.contains(afterFiledName)) {
						model.setValue(afterFiledName, fieldValue, curRow);
						continue;
					}
					if (changeNo) {
						model.setValue(afterFiledName, fieldValue, curRow);
					} else {
						model.setValue(afterFiledName, null, curRow);
					}
				}

			} catch (Exception ex) {
				log.error(Fa.fetchStackTrace(ex));

				String error = String
						.format(ResManager.loadKDString("%1$s.%2$s变更项在资产变更单上找不到对应的变更前后标识。", "FaChangeBillChangeTypeEditPlugin_2",
								"fi-fa-formplugin", new Object[0]), item.formMeta, item.itemKey);
				throw new KDBizException (error);
			}
		}
	}

	/**
	 * Stable partition: items whose card property is a DecimalProp are moved to the end, with the
	 * order inside each group kept. Example: [amount, dept, value, name] with amount and value
	 * decimal becomes [dept, name, amount, value].
	 */
	private List<ChangeTypeItem> sortChangeTypeItems(List<ChangeTypeItem> changeTypeItems, DynamicObject realCard, DynamicObject finCard) {
		List<ChangeTypeItem> decimalList = new ArrayList<ChangeTypeItem>(changeTypeItems.size());
		List<ChangeTypeItem> sortList = new ArrayList<ChangeTypeItem>(changeTypeItems.size());
		changeTypeItems.forEach(item -> {
			DynamicObject sourceDy = item.formMeta.equals("fa_card_fin") ? finCard : realCard;
			IDataEntityProperty propType = getPropertyType(sourceDy, item.itemKey);
			if (propType instanceof DecimalProp) {
				decimalList.add(item);
			} else {
				sortList.add(item);
			}
		});
		if (!decimalList.isEmpty()) {
			sortList.addAll(decimalList);
		}
		return sortList;
	}

	/**
	 * Any entity other than main_changebillentry maps to the other-books key. The local map is
	 * tried before the page cache.
	 */
	private List<AssetBook> getAssetBookByEntity(String entityName) {
		List<AssetBook> result = new ArrayList<>();
		String cacheKey = "main_changebillentry".equals(entityName) ? "cachemainassetbook" : "cacheotherassetbook";
		result = (List<AssetBook>) objLocalCache.get(cacheKey);
		if (result == null) {
			result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
		}
		return result;
	}

	private List<AssetBook> getAssetBookFromCache(String key) {
		List<AssetBook> result = new ArrayList<>();
		// Any key other than cachemainassetbook reads the other-books list.
		String cacheKey = "cachemainassetbook".equals(key) ? "cachemainassetbook" : "cacheotherassetbook";
		result = (List<AssetBook>) objLocalCache.get(cacheKey);
		if (result == null) {
			result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
		}
		return result;
	}

	/**
	 * Returns main books first, then other books, in a new list.
	 */
	private List<AssetBook> getAssetBookFromCache() {

		List<AssetBook> mainAssetBooks = getAssetBookFromCache("cachemainassetbook");
		List<AssetBook> otherAssetBooks = getAssetBookFromCache("cacheotherassetbook");
		List<AssetBook> allAssetBooks = new ArrayList<>(mainAssetBooks.size() + otherAssetBooks.size());
		allAssetBooks.addAll(mainAssetBooks);
		allAssetBooks.addAll(otherAssetBooks);
		return allAssetBooks;
	}

	/**
	 * Returns the card's position counted only over the rows considered; rows with a null card are
	 * skipped unless containsNull is true. Example: rows [A, null, B] looking for B give 1 without
	 * nulls and 2 with them. Id 0 with containsNull matches the first null row.
	 */
	private int getCurRealIndex(String entityName, long realCardId, Boolean containsNull) {
		IDataModel model = this.getModel();
		String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
		int curIndex = 0;
		int entryRows = model.getEntryRowCount(entityName);
		for (int i = 0; i < entryRows; i++) {
			DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
			if (containsNull || realCard != null) {
				if ((realCard != null && realCard.getLong("id") == realCardId) || (realCard == null && realCardId == 0)) {
					break;
				}
				curIndex++;
			}
		}
		// 未找到时取最后一行
		if (entryRows - 1 < curIndex) {
			curIndex = entryRows - 1;
		}
		return curIndex;
	}

	/**
	 * Adds an org id filter to the lookup's existing filter list in place. It is limited to
	 * enabled orgs the user may use for fa_change_dept under the given permission item.
	 */
	private void beforeOrgSelect(BeforeF7SelectEvent evt) {
		List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(),
				"fa_change_dept", "47156aff000000ac");
		QFilter qFilter = new QFilter("id", "in", orgs);
		List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}

	/*
	 * Fills the change bill's main and other entries with one row per asset card and depreciation use,
	 * and copies values from the bill's field-entry rows onto those rows. insertSelectRow loads real
	 * cards, financial cards and their base data once. It then calls insertSelectRowByReal for each
	 * entry. That method inserts rows, sets the business date and adjust-depreciation flag from field
	 * rows, page cache values, asset policy or accounting periods, and then removes the rows of the
	 * replaced card. fieldEntryConvert2MainOtherEntry goes the other way: it updates rows that already
	 * exist from grouped field rows and from the mapped fields of the change items. Shared state lives
	 * in the page cache: "changeNo", values keyed by financial card id, and the cached flag for
	 * current-period-only business dates.
	 */

    /**
     * Narrows the F7 list only when isSystemPreDepreMethodChg4Workload accepts the bill's change
     * type; otherwise the list opens without the extra filter. The cast assumes the F7 opens a
     * list form.
     */
    private void beforeAftDepreMethodSelect(BeforeF7SelectEvent evt) {
        // 会计政策类工作量法，添加过滤字段  目前仅处理变动后折旧方法。
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
            List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            // Adding to the returned filter list changes the show parameter in place. Type "5" is
            // the same value insertSelectRowByReal uses to look up the system depreciation method,
            // so the two stay consistent.
            filters.add(new QFilter("type", "=", "5"));
        }
    }

    /**
     * 从字段明细转换到主表和其他主表分录
     *
     * @param cardAndDepeuses 卡片与折旧用途组合
     */
    private void fieldEntryConvert2MainOtherEntry(List<Object> cardAndDepeuses) {

        DynamicObject changeBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");

        List<Long> realCardPKSet = new ArrayList<>(16);
        // Card ids are collected one per field row, so a card with several field rows appears
        // several times in the list passed on.
        fieldEntries.stream().forEach(t -> realCardPKSet.add(t.getLong(Fa.id("realcard1"))));
        Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);

        // 根据real卡片获取对应的fin卡片
        Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet, realCardsMap, cardAndDepeuses);

        //按真实卡片和账簿分组
        Map<String, List<DynamicObject>> fieldEntryGroupMap = FaChangeBillUtil.groupFieldEntry(fieldEntries);
        // main/other entry
        convertAndUpdateMainOtherEntry("main_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
        // Each call only updates rows of its own entity, and both calls read the same card and
        // field-group maps built above.
        convertAndUpdateMainOtherEntry("other_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
    }

    /**
     * For every existing row of entityName it does two things. It collects the change items whose
     * mapped fields are among the convertible bef/aft fields. It copies the other prefixed fields
     * from the first field row of the same card and depreciation use. It then hands the items to
     * setInitChangeValue for that row index. Rows are only updated, never added or removed.
     */
    private void convertAndUpdateMainOtherEntry(String entityName,
                                                Map<String, List<DynamicObject>> fieldEntryGroupMap,
                                                Map<String, DynamicObject> realCardsMap,
                                                Map<String, DynamicObject> finCardsMap) {

        // 收集可能需要转换的字段
        Set<String> needConvertFields = FaChangeBillUtil.getNeedConvertFields(entityName);
        if (CollectionUtils.isEmpty(needConvertFields)) {
            log.info("needConvertFields为空，不进行转换操作！");
            return;
        }

        DynamicObjectCollection mainOrOtherEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        if (CollectionUtils.isEmpty(mainOrOtherEntries)) {
            log.warn("mainOrOtherEntries为空，不进行转换操作！");
            return;
        }

        // Stored as a string; Boolean.parseBoolean turns a missing value, or anything other than
        // "true" in any case, into false.
        String changeNo = getPageCache().get("changeNo");
        String realCardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        // Any entity other than the main one gets the "o" prefix, so befPrefix becomes "m_bef_" or
        // "o_bef_", and aftPrefix "m_aft_" or "o_aft_".
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String befPrefix = prefixStr + "_" + "bef" + "_";
        String aftPrefix = prefixStr + "_" + "aft" + "_";
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);

        for (int curIndex = 0; curIndex < mainOrOtherEntries.size(); curIndex++) {

            List<ChangeTypeItem> needConvertChangeTypeItems = new ArrayList<>(16);

            DynamicObject entry = mainOrOtherEntries.get(curIndex);

            Long realCardId = entry.getLong(Fa.id(realCardKey));
            Long depreuseId = entry.getLong(Fa.id(depreuseKey));
            // Looked up in fieldEntryGroupMap by real card id and depreciation use, for example
            // card 1001 with use 7 gives "1001_7". A pair with no field rows leaves
            // oneDefaultFieldEntry null, so only change items are collected for that row.
            String key = realCardId + "_" + depreuseId;

            List<DynamicObject> oneGroupFieldEntries = fieldEntryGroupMap.get(key);
            DynamicObject oneDefaultFieldEntry = null;
            // Only the first field row of a group supplies plain field values; later rows of the
            // same pair are ignored here.
            if (!CollectionUtils.isEmpty(oneGroupFieldEntries)) {
                // 默认用第一行字段明细
                oneDefaultFieldEntry = oneGroupFieldEntries.get(0);
            }

            for (String field : needConvertFields) {
                // For bef/aft fields the first ChangeTypeItem whose mapFields contain the field is
                // taken. The contains check keeps an item mapped to several fields, such as both
                // its bef and aft field, from being added twice.
                if (field.startsWith(befPrefix) || field.startsWith(aftPrefix)) {
                    // 变动项
                    ChangeTypeItem changeTypeItem = changeTypeItems.stream()
                            .filter(t -> null != t.mapFields && t.mapFields.contains(field)).findFirst().orElse(null);

                    if (changeTypeItem != null && !needConvertChangeTypeItems.contains(changeTypeItem)) {
                        needConvertChangeTypeItems.add(changeTypeItem);
                    }
                } else if (field.startsWith(prefixStr + "_")) {
                    // 其他主表字段
                    if (oneDefaultFieldEntry == null) {
                        continue;
                    }
                    // Strips the prefix to find the field-row property, for example "m_bizdate"
                    // becomes "bizdate". The property check skips names the field-row type does
                    // not have, so only fields present on both sides are copied.
                    String fieldEntryField = field.replace(prefixStr + "_", "");
                    if (!oneDefaultFieldEntry.getDataEntityType().getProperties().contains(fieldEntryField)) {
                        continue;
                    }
                    Object fieldEntryFieldVal = oneDefaultFieldEntry.get(fieldEntryField);
                    entry.set(field, fieldEntryFieldVal);
                }
            }

            // A row whose real card was not returned by queryRealCards keeps the copied plain
            // fields but gets no change-value initialization.
            if (!realCardsMap.containsKey(realCardId.toString())) {
                continue;
            }

            DynamicObject realCard = realCardsMap.get(realCardId.toString());
            // Financial cards are keyed by card number plus depreciation use, not by real card id.
            // A pair without a financial card passes null to setInitChangeValue.
            String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), depreuseId);
            setInitChangeValue(prefixStr, needConvertChangeTypeItems, realCard, finCardsMap.get(rowKey4Fin), curIndex, Boolean.parseBoolean(changeNo));
        }
    }

    /**
     * Does nothing for an empty card list. Otherwise cards are queried once and both entries are
     * filled with oldRealCardId 0, so new rows are positioned relative to id 0 and only rows
     * holding id 0 are removed afterwards.
     */
    public void insertSelectRow(List<Long> realCardPKSet, List<Object> cardAndDepeuses) {
        if (realCardPKSet.size() > 0) {
            Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
            // 根据real卡片获取对应的fin卡片
            Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet, realCardsMap, cardAndDepeuses);
            // With a card/use list given, only financial cards whose real id and depreciation use
            // form a listed string are kept. For example "1001_7" keeps card 1001's financial card
            // for use 7 and drops its other books. Card numbers are mapped back to real ids by
            // reversing realCardsMap, so if two cards share a number the later one wins.
            if (cardAndDepeuses != null && cardAndDepeuses.size() > 0) {
                Map<String, String> number2RealIdMap = new HashMap<>(realCardPKSet.size(), 1);
                for (Map.Entry<String, DynamicObject> entryReal : realCardsMap.entrySet()) {
                    number2RealIdMap.put(entryReal.getValue().getString("number"), entryReal.getKey());
                }
                Map<String, DynamicObject> finCardsMapTemp = new HashMap<>(finCardsMap.size(), 1);
                for (Map.Entry<String, DynamicObject> finEntry : finCardsMap.entrySet()) {
                    DynamicObject fin = finEntry.getValue();
                    String realId = number2RealIdMap.get(fin.getString("number"));
                    String depreUseId = fin.getString("depreuse.id");
                    if (cardAndDepeuses.contains(realId + "_" + depreUseId)) {
                        finCardsMapTemp.put(finEntry.getKey(), fin);
                    }
                }
                finCardsMap = finCardsMapTemp;
            }
            // 基础资料
            Map<String, DynamicObject> refRealBaseCardsMap = queryRefRealBaseCards(realCardPKSet);
            // Built after the filtering, so financial base data covers only the kept cards.
            Map<String, DynamicObject> refFinBaseCardsMap = queryRefFinBaseCards(finCardsMap);
            insertSelectRowByReal(realCardPKSet, 0, "main_changebillentry", realCardsMap, finCardsMap, refRealBaseCardsMap, refFinBaseCardsMap);
            insertSelectRowByReal(realCardPKSet, 0, "other_changebillentry", realCardsMap, finCardsMap, refRealBaseCardsMap, refFinBaseCardsMap);
        }
    }

    /**
     * For each real card and each asset book of entityName, it inserts a row starting just after
     * the index getCurRealIndex gives for oldRealCardId, then removes the rows of oldRealCardId.
     * It returns without touching the model when there are no cards, no asset books, no change
     * item, or a current period with no next period.
     */
    public void insertSelectRowByReal(List<Long> realCardPKSet, long oldRealCardId, String entityName,
                                      Map<String, DynamicObject> realCardsMap, Map<String, DynamicObject> finCardsMap,
                                      Map<String, DynamicObject> refRealBaseCardsMap,
                                      Map<String, DynamicObject> refFinBaseCardsMap) {
        if (realCardPKSet.size() == 0) {
            return;
        }
        IDataModel model = getModel();
        String changeNo = getPageCache().get("changeNo");
        boolean isAdd = true;
        DynamicObjectCollection fieldentry = model.getDataEntity().getDynamicObjectCollection("fieldentry");
        // isAdd stays true only when the bill has no field rows. It decides below whether a row's
        // date and flag come from field rows or from cache, policy and period defaults.
        if (fieldentry.size() > 0) {
            isAdd = false;
        }
        int curIndex = this.getCurRealIndex(entityName, oldRealCardId, Boolean.TRUE);
        int startIndex = curIndex + 1;
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String finKey = "main_changebillentry".equals(entityName) ? "m_fincard" : "o_fincard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        String baseCurrencyKey = "main_changebillentry".equals(entityName) ? "m_basecurrency" : "o_basecurrency";
        String currencyKey = "main_changebillentry".equals(entityName) ? "m_currency" : "o_currency";
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String isAdjustDepreKey = "main_changebillentry".equals(entityName) ? "m_isadjustdepre" : "o_isadjustdepre";
        String bizDateKey = "main_changebillentry".equals(entityName) ? "m_bizdate" : "o_bizdate";
        String aftDepreMethodKey = "main_changebillentry".equals(entityName) ? "m_aft_depremethod" : "o_aft_depremethod";
        String workLoadUnitKey = "main_changebillentry".equals(entityName) ? "m_bef_workloadunit" : "o_bef_workloadunit";
        String aftWorkloadUnitKey = "main_changebillentry".equals(entityName) ? "m_aft_workloadunit" : "o_aft_workloadunit";
        String befDepredAmount = "main_changebillentry".equals(entityName) ? "m_bef_depredamount" : "o_bef_depredamount";
        String aftDepredAmount = "main_changebillentry".equals(entityName) ? "m_aft_depredamount" : "o_aft_depredamount";
        List<AssetBook> assetBooks = getAssetBookByEntity(entityName);
        if (assetBooks.isEmpty()) {
            return;
        }
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        Boolean hasChangeItem = checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        Map<String, Integer> cardIndexMap = new HashMap<>();
        // Only the other entry looks up rows that already exist, so that a card and book pair
        // present there is not added again; the main entry has no such check.
        if ("other_changebillentry".equals(entityName)) {
            cardIndexMap = getCardIndexMap(entityName);
        }

        //批量查询资产政策和会计期间
        List<AssetBook> assetBookList = getAssetBookByEntity(entityName);
        List<Object> depresystemIdList = new ArrayList<>(assetBookList.size());
        List<Object> curPeriodIdList = new ArrayList<>(assetBookList.size());
        for (AssetBook book : assetBookList) {
            depresystemIdList.add(book.depresystem);
            curPeriodIdList.add(book.curPeriod);
        }
        // One batch query for all depreciation systems. A policy is then chosen per asset category
        // long number inside the loop.
        Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList =
                AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depresystemIdList.toArray());
        Map<String, DynamicObject> assetcat2PolicyMap = new HashMap<>();
        Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
        Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
        DynamicObject[] curPeriodList =
                BusinessDataServiceHelper.load(curPeriodIdList.toArray(), EntityMetadataCache.getDataEntityType("bd_period"));
        for (DynamicObject curPeriod : curPeriodList) {
            curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
            // A missing next period stops the whole insert with a tip naming the period type.
            // Since this happens before beginInit, the model is left unchanged.
            if (nextPeriod == null) {
                DynamicObject periodType = curPeriod.getDynamicObject("periodtype");
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("请先维护%s的下一个会计期间。",
                                "FaChangeBillChangeTypeEditPlugin_3",
                                "fi-fa-formplugin", new Object[0]),
                                periodType.getString("name")),
                        5000);
                return;
            }
            nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
        }

        // No return follows this line, so every path reaches endInit; a new early exit in the
        // loops below would leave the model in init mode.
        model.beginInit();
        Map<String, Date> bizDateMap = new HashMap<>(fieldentry.size());
        Map<String, Boolean> isAdjustDepreMap = new HashMap<>(fieldentry.size());
        // When several field rows share a card and use, for example two rows for "1001_7" with
        // different dates, the first row's business date and adjust-depreciation flag are kept.
        for (DynamicObject row : fieldentry) {
            long realCardId = row.getLong(Fa.id("realcard1"));
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardId + "_" + depreUseId;
            // 同一出现卡片-账簿只取第一行业务日期和是否调整折旧的默认值
            if (bizDateMap.containsKey(key)) {
                continue;
            }
            bizDateMap.put(key, row.getDate("bizdate1"));
            isAdjustDepreMap.put(key, row.getBoolean("isadjustdepre1"));
        }

        boolean isOnlyCurPeriod = bizOnlyCurPeriodCacheValue();
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        Long sysWorkloadMethodId = null; // 此处变动单是写死的系统工作量法
        // If no system method with type "5" exists, sysWorkloadMethodId stays null and null is
        // written into the after-change method field below.
        if (isSysPreDepreMethod4Workload) {
            DynamicObject sysWorkloadMethod =
                    QueryServiceHelper.queryOne("fa_depremethod", "id", new QFilter[]{new QFilter("type", "=", "5"), new QFilter("issystem", "=", true)});
            if (sysWorkloadMethod != null) {
                sysWorkloadMethodId = sysWorkloadMethod.getLong("id");
            }
        }

        for (Long realCardId : realCardPKSet) {
            DynamicObject realCard = realCardsMap.get(realCardId.toString());
            // When called from insertSelectRow on the other entry, the insert position is
            // recomputed per card, so each card's new rows follow that card's existing rows
            // instead of sharing one position.
            if (oldRealCardId == 0 && "other_changebillentry".equals(entityName)) {
                startIndex = this.getCurRealIndex(entityName, realCardId, Boolean.TRUE) + 1;
            }
            for (AssetBook assetBook : assetBooks) {
                String rowKey = String.format("%s_%s", realCardId.toString(), assetBook.depreuse);
                // rowKey uses the real card id and feeds the field-row maps and cardIndexMap.
                // rowKey4Fin uses the card number and feeds the financial-card maps. Both add the
                // book's depreciation use.
                String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), assetBook.depreuse);
                // 其他主表已存在不在添加
                if ("other_changebillentry".equals(entityName) && cardIndexMap.containsKey(rowKey)) {
                    continue;
                }

                DynamicObject finCard4Policy = finCardsMap.get(rowKey4Fin); // 财务卡片
                String catLongNo = null;
                if (finCard4Policy != null) {
                    DynamicObject finAssetCat = finCard4Policy.getDynamicObject("assetcat");
                    if (finAssetCat != null) {
                        catLongNo = finAssetCat.getString("longnumber");
                    }
                }

                // Policies are cached per category long number and depreciation system. Without a
                // financial card or category no policy is looked up. A null lookup result is
                // stored but does not count as a hit, so it is looked up again.
                String policyCacheKey = catLongNo == null ? null : catLongNo + "_" + assetBook.depresystem;
                DynamicObject assetPolicyEntry = policyCacheKey == null ? null : assetcat2PolicyMap.get(policyCacheKey);
                if (assetPolicyEntry == null && catLongNo != null) {
                    List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList.get(assetBook.depresystem);
                    assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLongNo, assetPolicyInfo);
                    assetcat2PolicyMap.put(policyCacheKey, assetPolicyEntry);
                }
                DynamicObject curPeriod = curPeriodId2PeriodMap.get(assetBook.curPeriod); // 会计期间
                DynamicObject nextPeriod = nextPeriodId2PeriodMap.get(assetBook.curPeriod);

                // When no financial cards were found at all, the main entry still gets one row per
                // card and book holding only the real card and a business date, for example 2
                // cards with 3 books give 6 rows. startIndex takes insertEntryRow's result and is
                // then advanced, so rows stay in selection order.
                if ("main_changebillentry".equals(entityName) && finCardsMap.size() == 0) {
                    startIndex = model.insertEntryRow(entityName, startIndex);
                    model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);

                    Date bizDate = bizDateMap.get(rowKey);
                    Object bizDate4Model = model.getValue(bizDateKey, startIndex);
                    // The date is only set when the row has none. The field row's date comes
                    // first, then the current period's begin date if the policy's depreeffect is
                    // "CUR", otherwise the next period's begin date.
                    if (bizDate4Model == null) {
                        if (bizDate != null) {
                            getModel().setValue(bizDateKey, bizDate, startIndex);
                        } else if (assetPolicyEntry != null && "CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                            getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
                        } else {
                            getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
                        }
                    }

                    setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex, Boolean.parseBoolean(changeNo));
                    startIndex++;
                    continue;
                }

                // Otherwise a row is inserted only for a card and book pair that has a financial
                // card; books without one are skipped for this card.
                if (finCardsMap.containsKey(rowKey4Fin)) {
                    startIndex = model.insertEntryRow(entityName, startIndex);
                    model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);
                    model.setValue(depreuseKey, assetBook.depreuse, startIndex);
                    model.setValue(baseCurrencyKey, assetBook.basecurrent, startIndex);
                    model.setValue(currencyKey, refFinBaseCardsMap.get(rowKey4Fin).get("currency"), startIndex);
                    model.setValue(finKey, refFinBaseCardsMap.get(rowKey4Fin), startIndex);
                    // Both the before and after workload unit start with the financial card's
                    // unit.
                    Object workLoadUnit = refFinBaseCardsMap.get(rowKey4Fin).get("workloadunit");
                    model.setValue(workLoadUnitKey, workLoadUnit, startIndex);
                    model.setValue(aftWorkloadUnitKey, workLoadUnit, startIndex);
                    String fincardId = String.valueOf(finCardsMap.get(rowKey4Fin).getPkValue());
                    // The page cache keyed by the financial card id may hold an
                    // adjust-depreciation value, and the key id plus "_date" a business date. Both
                    // are used only on the default branch below.
                    String cachedAdjustDepre = getPageCache().get(fincardId);
                    String date = getPageCache().get(fincardId + "_date");

                    // When the bill has field rows for the card and book pair, the date and flag
                    // come from the pair's first field row. The flag comes from
                    // getAdjustDepreDefaultValue instead when the page cache entry
                    // "getAdjustDepreDefaultValue" parses as true.
                    if (!isAdd && bizDateMap.containsKey(rowKey)) {
                        model.setValue(bizDateKey, bizDateMap.get(rowKey), startIndex);

                        boolean getDefaultValue = Boolean.parseBoolean(this.getView().getPageCache().get("getAdjustDepreDefaultValue"));
                        if (getDefaultValue) {
                            model.setValue(isAdjustDepreKey, this.getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
                        } else {
                            model.setValue(isAdjustDepreKey, isAdjustDepreMap.get(rowKey), startIndex);
                        }
                    } else {

                        // 系统工作量法
                        if (isSysPreDepreMethod4Workload) {
                            //设置为工作量法，且调整折旧默认选中
                            model.setValue(isAdjustDepreKey, true, startIndex);
                            // Both fields are locked after the loop, so the system method and the
                            // checked flag stay as set here.
                            model.setValue(aftDepreMethodKey, sysWorkloadMethodId, startIndex);
                        } else if (StringUtils.isEmpty(cachedAdjustDepre)) {
                            // 未勾选调整折旧时取默认值
                            Boolean hasAdjust = (Boolean) model.getValue(isAdjustDepreKey, startIndex);
                            // A flag that is already checked is kept; only an unchecked one is
                            // replaced by the default.
                            if (!hasAdjust) {
                                model.setValue(isAdjustDepreKey, this.getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
                            }
                        } else {
                            // A cached value for this financial card wins over the default; it is
                            // passed to setValue as the cached string.
                            model.setValue(isAdjustDepreKey, cachedAdjustDepre, startIndex);
                        }

                        // Filled only when empty: the cached date first, then the current period's
                        // begin date if the policy is "CUR" or business dates are limited to the
                        // current period, otherwise the next period's begin date.
                        Object bizDate = model.getValue(bizDateKey, startIndex);
                        if (bizDate == null) {
                            if (StringUtils.isNotEmpty(date)) {
                                model.setValue(bizDateKey, date, startIndex);
                            } else if ((assetPolicyEntry != null && "CUR".equals(assetPolicyEntry.getString("depreeffect"))) || isOnlyCurPeriod) {
                                getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
                            } else {
                                getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
                            }
                        }
                    }

                    // Runs for every inserted row with all change items of the entity, after the
                    // row's own fields are set.
                    setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex,
                            Boolean.parseBoolean(changeNo));
                    startIndex++;
                }
            }
        }

        // Locking is done once after all inserts, passing -1 rather than a single row index.
        if (isSysPreDepreMethod4Workload) { //设置只读
            this.getView().setEnable(Boolean.FALSE, -1, isAdjustDepreKey, aftDepreMethodKey);
        }
        if (isOnlyCurPeriod) { //设置只读
            this.getView().setEnable(Boolean.FALSE, -1, isAdjustDepreKey, bizDateKey);
        }

        // 清除历史卡片Entry数据
        Set<String> idStrs = new HashSet<>();
        idStrs.add(Long.toString(oldRealCardId));
        // Removal comes after insertion because startIndex was derived from the positions of the
        // old rows.
        removeOldRows(entityName, cardKey, idStrs, Boolean.TRUE);
        model.endInit();
    }

    /**
     * Caches "1" or "0" under the page id plus a fixed suffix. The first call queries topic and
     * number of the current change items and asks changeItemOnlyCurPeriodBeginDay; later calls
     * only read the cached value.
     */
    private boolean bizOnlyCurPeriodCacheValue() {
        String cache = getPageCache().get(getPageCache().getPageId() + "bizOnlyCurPeriodCache");
        if (cache == null) {
            Set<Object> changeItems = this.getChangeItems();
            DynamicObjectCollection changeItemColl = QueryServiceHelper.query("fa_change_item", Fa.comma(new String[]{"topic", "number"}),
                    new QFilter[]{new QFilter("id", "in", changeItems)});
            boolean bizOnlyCurPeriod = FaChangeTypeUtils.changeItemOnlyCurPeriodBeginDay(changeItemColl);
            getPageCache().put(getPageCache().getPageId() + "bizOnlyCurPeriodCache", bizOnlyCurPeriod ? "1" : "0");
            return bizOnlyCurPeriod;
        } else {
            return "1".equals(cache);
        }
    }

	/*
	 * Validates the rows of a fixed-asset change bill's main-book and other-book entries, and builds
	 * keys that identify the real cards on those rows. The two string-returning checks run a
	 * list-returning row check on the main entry and then on the other entry, and join the first
	 * message from each; an empty string means no row failed. Both row checks get the entry's
	 * change-type items from the cache, compare each item's before and after fields on every row, and
	 * read the "changeNo" flag from the page cache. The index map and the page-cache write both key a
	 * row as real-card id, underscore, depreciation-use id.
	 */
	/**
	 * Change-type validation and change-status checks for the change bill entries,
	 * plus helpers that build card-key indexes and cache the selected real cards.
	 */

    /**
     * Returns TRUE for any entry name other than "other_changebillentry". For the other-book entry
     * it returns TRUE only if at least one item's formMeta is "fa_card_fin", so an empty item list
     * gives FALSE there.
     */
    Boolean checkChangeItem(String entityName, List<ChangeTypeItem> changeTypeItems)
    {
        Boolean result = Boolean.FALSE;
        if ("other_changebillentry".equals(entityName))
        {
            // the other-book entry only counts when a financial card field is changed
            for (ChangeTypeItem item : changeTypeItems)
            {
                if (item.formMeta.equals("fa_card_fin"))
                {
                    return Boolean.TRUE;
                }
            }
        }
        else
        {
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * Main-book text comes first, then other-book text, with no separator between them. At most
     * one message is taken from each entry. A date or depreciation-method error makes
     * checkEntityChangeStatus stop that entry early, and that error then becomes the entry's first
     * message.
     */
    private String checkChangeStatus()
    {
        String errMsg = "";
        List<String> mainErrs = this.checkEntityChangeStatus("main_changebillentry");
        if (!mainErrs.isEmpty())
        {
            errMsg = errMsg + mainErrs.get(0);
        }
        List<String> otherErrs = this.checkEntityChangeStatus("other_changebillentry");
        if (!otherErrs.isEmpty())
        {
            errMsg = errMsg + otherErrs.get(0);
        }

        return errMsg;
    }

    /**
     * Joins the results the same way as checkChangeStatus, but each row is only asked whether
     * anything changed; the date and method rules are not applied.
     */
    private String checkCardChange4Save()
    {
        String errMsg = "";
        List<String> mainErrs = this.checkEntryCardChange("main_changebillentry");
        if (!mainErrs.isEmpty())
        {
            errMsg = errMsg + mainErrs.get(0);
        }
        List<String> otherErrs = this.checkEntryCardChange("other_changebillentry");
        if (!otherErrs.isEmpty())
        {
            errMsg = errMsg + otherErrs.get(0);
        }

        return errMsg;
    }

    /**
     * Row numbers in the messages are 1-based and count every row of the entry. A row passes as
     * soon as FaBizUtils.checkChangeStatus reports any applicable item as changed. A row where no
     * item applies always gets a "not changed" message.
     */
    private List<String> checkEntryCardChange(String entryName)
    {
        List<String> result = new ArrayList<>();
        List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entryName);
        int index = 1;
        // Boolean.parseBoolean returns false for null, so a missing "changeNo" entry is passed on
        // as false.
        String changeNo = this.getPageCache().get("changeNo");

        for (DynamicObject dy : this.getModel().getEntryEntity(entryName))
        {
            boolean isChangeFlag = false;

            for (ChangeTypeItem changeTypeItem : changeTypeItems)
            {
                // Real-card fields are compared only in the main-book entry; on other-book rows
                // these items are skipped.
                if (changeTypeItem.formMeta.equals("fa_card_real") && entryName.equals("other_changebillentry"))
                {
                    continue;
                }

                // mapFields holds the before-field path at index 0 and the after-field path at
                // index 1, and both are read from the same row.
                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                if (changeStatus)
                {
                    isChangeFlag = true;
                    // One changed item is enough for the row, so the remaining items are not
                    // compared.
                    break;
                }
            }

            if (!isChangeFlag)
            {
                String errMsg = "main_changebillentry".equals(entryName) ? String.format(ResManager.loadKDString("主账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_16", "fi-fa-formplugin", new Object[0]), index) : String.format(ResManager.loadKDString("副账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_17", "fi-fa-formplugin", new Object[0]), index);
                result.add(errMsg);
            }

            ++index;
        }

        return result;
    }

    /**
     * Checks each row that has a card, and the item loop stops at the first item that breaks a
     * rule. The start-date, end-date, workload-method and day-method errors are reported after the
     * loop, in that priority order, and each one returns at once, so later rows are not checked.
     * The two adjust-mode conflicts are added inside the loop and scanning goes on, so the same
     * row can also get a "not changed" message.
     */
    private List<String> checkEntityChangeStatus(String entityName)
    {
        List<String> result = new ArrayList<>();
        IDataModel model = this.getModel();
        String changeNo = this.getPageCache().get("changeNo");
        Date changeDate = (Date)model.getValue("changedate");
        // Any entity name other than the main entry uses the "o_"-prefixed field keys.
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        String isAdjustKey = "main_changebillentry".equals(entityName) ? "m_isadjustdepre" : "o_isadjustdepre";
        String bizDateKey = "main_changebillentry".equals(entityName) ? "m_bizdate" : "o_bizdate";
        List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);
        int rowPos = 0;
        SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
        changeDate = DateUtil.getDateFormat(changeDate, true);

        for (DynamicObject dy : model.getEntryEntity(entityName))
        {
            // The counter moves before the card check, so rowPos is the 1-based row number
            // including rows without a card. For example, if the first row is empty and the second
            // row has a card, the second row is reported as row 2.
            ++rowPos;
            if (dy.getDynamicObject(cardKey) == null)
            {
                continue;
            }

            DynamicObject realCard = dy.getDynamicObject(cardKey);
            DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
            boolean isAdjust = dy.getBoolean(isAdjustKey);
            // Looks up a fa_card_dynamic record for the card's master id and this row's
            // depreciation use. Whether that record exists decides the adjust-mode conflict below.
            QFilter qmasterId = new QFilter("realcard", "=", realCard.getLong("masterid"));
            QFilter qdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
            DynamicObject cardDynamic = BusinessDataServiceHelper.loadSingle("fa_card_dynamic", "id", new QFilter[]{qmasterId, qdepreuse});
            // Computed once per row from the card's master id, and used below to reject changes to
            // the real account date.
            boolean isAccdate = FaChangeBillUtil.getIsAccdate(realCard.getLong("masterid"));
            Boolean isChangeFlag = false;
            Boolean errorDepre = false;
            Boolean errorDayDepreChange = false;
            Boolean errorEndDate = false;
            Boolean errorStartDate = false;

            for (ChangeTypeItem changeTypeItem : changeTypeItems)
            {
                if (changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry"))
                {
                    continue;
                }

                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                String bizdateStr = (String)FaUtils.getValueFromDy(dy, bizDateKey);
                Date bizdate = new Date();
                Date realaccountdate = realCard.getDate("realaccountdate");
                String time = datePattern.format(realaccountdate);

                try
                {
                    bizdate = datePattern.parse(bizdateStr);
                    realaccountdate = datePattern.parse(time);
                }
                catch (ParseException e1)
                {
                    log.error(e1);
                }

                // The org is used again in the real-account-date branch to list all of the org's
                // asset books.
                DynamicObject org = realCard.getDynamicObject("org");
                DynamicObject assetMainbook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
                Long curperiodId = assetMainbook.getLong("curperiod");
                DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curperiodId, 1);
                nextPeriod.getDate("enddate");

                // Applies only to items whose before-field path contains "depremethod". Both
                // values are cast to Long method ids.
                if (befProperty.indexOf("depremethod") > -1)
                {
                    Long befDepre = (Long)beforeValue;
                    Long afterDepre = (Long)afterValue;
                    Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad();
                    // Suppose the before id is in the workload set and the after id is a different
                    // id. The row is then flagged. The same id on both sides never trips this
                    // check, even for a workload method.
                    if ((allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) && !befDepre.equals(afterDepre))
                    {
                        errorDepre = true;
                        break;
                    }

                    Set<Object> allDayDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();
                    // Trips when the ids differ and exactly one of them is a day-based method: day
                    // to non-day and non-day to day are both flagged.
                    if (!befDepre.equals(afterDepre) && (allDayDepreIds.contains(befDepre) && !allDayDepreIds.contains(afterDepre) || !allDayDepreIds.contains(befDepre) && allDayDepreIds.contains(afterDepre)))
                    {
                        errorDayDepreChange = true;
                        break;
                    }
                }

                // For a card whose master id makes isAccdate true, any item on the real account
                // date is rejected, the message is added, and the item loop ends.
                if (isAccdate && befProperty.indexOf("realaccountdate") > -1)
                {
                    String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“追溯调整”，不可进行“未来适用”。", "FaChangeBillChangeTypeEditPlugin_6", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“追溯调整”，不可进行“未来适用”。", "FaChangeBillChangeTypeEditPlugin_7", "fi-fa-formplugin", new Object[0]), rowPos);
                    result.add(errStr);
                    break;
                }

                boolean canAdjust = ChangeBillUtils.canAdjustDepre(befProperty);
                boolean isDynamicCanAdjust = false;
                // Three conditions must all hold: a fa_card_dynamic record exists for the card and
                // depreciation use, the row's adjust flag is off, and
                // ChangeBillUtils.canAdjustDepre accepts this before-field.
                if (cardDynamic != null && !isAdjust && canAdjust)
                {
                    isDynamicCanAdjust = true;
                }

                if (isDynamicCanAdjust)
                {
                    String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“未来适用”，不可进行“追溯调整”。", "FaChangeBillChangeTypeEditPlugin_8", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“未来适用”，不可进行“追溯调整”。", "FaChangeBillChangeTypeEditPlugin_9", "fi-fa-formplugin", new Object[0]), rowPos);
                    result.add(errStr);
                    break;
                }

                // A changed real account date may not fall before a lower bound taken from the
                // org's asset books.
                if (befProperty.indexOf("realaccountdate") > -1)
                {
                    // earliest period begin date per book, then the latest of those across the org's books
                    List<DynamicObject> assetbooks = FaBizUtils.getAsstBooksByOrg(org.getLong("id"));
                    List<Date> earliestBeginDates = new LinkedList<>();

                    for (DynamicObject assetbook : assetbooks)
                    {
                        Date compareDate = null;
                        QFilter qPeriodType = new QFilter("periodtype", "=", assetbook.get("periodtype"));
                        // Loads every period of the book's period type, and the loop keeps the
                        // smallest begin date among them.
                        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,begindate", new QFilter[]{qPeriodType});

                        for (DynamicObject period : periods)
                        {
                            Date temp = period.getDate("begindate");
                            if (compareDate == null)
                            {
                                compareDate = temp;
                            }
                            else if (temp.before(compareDate))
                            {
                                compareDate = temp;
                            }
                        }
                        earliestBeginDates.add(compareDate);
                    }

                    Date compareDate = null;

                    // Takes the latest of the per-book earliest dates. Say book A's periods start
                    // earliest at date a and book B's at a later date b: the bound is then b, and
                    // an after value that falls before b is rejected.
                    for (Date date : earliestBeginDates)
                    {
                        if (compareDate == null)
                        {
                            compareDate = date;
                        }
                        else if (date.after(compareDate))
                        {
                            compareDate = date;
                        }
                    }

                    // If the after value does not parse, afterDate keeps the current time.
                    Date afterDate = new Date();

                    try
                    {
                        afterDate = datePattern.parse(afterValue.toString());
                    }
                    catch (ParseException e)
                    {
                    }

                    // The emptiness guard means a blank after value never trips this rule.
                    if (afterDate.before(compareDate) && StringUtils.isNotEmpty(afterValue.toString()))
                    {
                        errorStartDate = true;
                        break;
                    }
                }

                if (befProperty.indexOf("realaccountdate") > -1)
                {
                    Date afterDate = new Date();

                    try
                    {
                        afterDate = datePattern.parse(afterValue.toString());
                    }
                    catch (ParseException e)
                    {
                    }

                    // Trips when the after value falls later than the change date. changeDate here
                    // is the value returned by DateUtil.getDateFormat at the start of the method.
                    if (changeDate.compareTo(afterDate) < 0 && StringUtils.isNotEmpty(afterValue.toString()))
                    {
                        errorEndDate = true;
                        break;
                    }
                }

                // Reached only for items that passed every rule above. One changed item marks the
                // row as changed.
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                if (!isChangeFlag && changeStatus)
                {
                    isChangeFlag = true;
                }
            }

            String errStr;
            // The flags are tested in a fixed order: start date, end date, workload method, day
            // method. Only the first flag that is set is reported, and the method returns the list
            // at once.
            if (errorStartDate)
            {
                errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。", "FaChangeBillChangeTypeEditPlugin_10", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。", "FaChangeBillChangeTypeEditPlugin_11", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(errStr);
                return result;
            }

            if (errorEndDate)
            {
                errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。", "FaChangeBillChangeTypeEditPlugin_12", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。", "FaChangeBillChangeTypeEditPlugin_13", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(errStr);
                return result;
            }

            if (errorDepre)
            {
                errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_14", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_15", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(errStr);
                return result;
            }

            if (errorDayDepreChange)
            {
                errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_20", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_21", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(errStr);
                return result;
            }

            // Reached when no rule error was set. The row is reported only if none of its items
            // changed.
            if (!isChangeFlag)
            {
                String errMsg = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_16", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_17", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(errMsg);
            }
        }

        return result;
    }

    /**
     * Maps each row's card key to its 0-based position. Rows without a card produce no key but
     * still advance the position. For example, with an empty first row and a second row holding
     * card 7 with depreciation use 3, the map is {"7_3": 1}. If two rows share a key, the later
     * position replaces the earlier one, while the key keeps its first insertion order.
     */
    private Map<String, Integer> getCardIndexMap(String entityName)
    {
        IDataModel model = this.getModel();
        Map<String, Integer> result = new LinkedHashMap<>();
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        int pos = 0;

        for (DynamicObject dy : model.getEntryEntity(entityName))
        {
            DynamicObject realCard = dy.getDynamicObject(cardKey);
            DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
            if (realCard != null)
            {
                // A row without a depreciation use gets 0 in the key, so card 1001 becomes
                // "1001_0".
                Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                result.put(String.format("%s_%s", realCard.getPkValue(), depruseId), pos);
            }

            ++pos;
        }

        return result;
    }

    /**
     * Collects the distinct card keys of the bill's rows into a HashSet, so repeated keys are
     * stored once. The set is then serialized to Base64 and put in the page cache under
     * "cacherealcardopration".
     */
    private void setOprationCardCache()
    {
        IDataModel model = this.getModel();
        Set<Object> cardAndDepreuseKeys = new HashSet<>();
        // If either change entry has rows, keys come from both change entries. Only when both are
        // empty are the keys taken from "fieldentry" instead.
        if (model.getEntryRowCount("main_changebillentry") > 0 || model.getEntryRowCount("other_changebillentry") > 0)
        {
            for (DynamicObject dy : model.getEntryEntity("main_changebillentry"))
            {
                DynamicObject realCard = dy.getDynamicObject("m_realcard");
                DynamicObject depreuse = dy.getDynamicObject("m_depreuse");
                if (realCard != null)
                {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    cardAndDepreuseKeys.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }

            for (DynamicObject dy : model.getEntryEntity("other_changebillentry"))
            {
                DynamicObject realCard = dy.getDynamicObject("o_realcard");
                DynamicObject depreuse = dy.getDynamicObject("o_depreuse");
                if (realCard != null)
                {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    cardAndDepreuseKeys.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        }
        else
        {
            for (DynamicObject dy : model.getEntryEntity("fieldentry"))
            {
                DynamicObject realCard = dy.getDynamicObject("realcard1");
                DynamicObject depreuse = dy.getDynamicObject("depreuse1");
                if (realCard != null)
                {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    cardAndDepreuseKeys.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        }

        // When no card was found, the page cache is not written, so any earlier value under this
        // key stays in place.
        if (cardAndDepreuseKeys.size() > 0)
        {
            String cardAndDepreuseKeysStr = SerializationUtils.serializeToBase64(cardAndDepreuseKeys);
            this.getPageCache().put("cacherealcardopration", cardAndDepreuseKeysStr);
        }

    }

	/*
	 * Rebuilds the main-book and other-book change entries of a fixed-asset change bill from its flat
	 * field entry, and sets which change items and entry sections are shown. loadReal2Entity groups
	 * the field rows by real card and depreciation use into ChangeBillEntry objects, one map per book
	 * kind. loadEntryModel then copies those groups into the matching grid rows, using
	 * resolveBillFieldNames and processBaseDataShow. initChangeItems and setDefaultChangeItem take the
	 * change items from the chosen change type and build the before/after field lists that control the
	 * dynamic entries. The page cache carries flags between calls: "changeNo" is read here, and
	 * per-card depreciation flags, dates and the card/depreciation-use keys are written here.
	 */

    /**
     * 根据字段信息填充变更单据体
     **/
    private void loadReal2Entity() {
        // The "changeNo" flag comes from the page cache, so it must be stored before this runs;
        // when unset, parseBoolean gives false.
        boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
        IDataModel model = this.getModel();
        Map<String, ChangeBillEntry> mainEntry = new LinkedHashMap<>();
        Map<String, ChangeBillEntry> otherEntry = new LinkedHashMap<>();

        List<AssetBook> mainAssetBooks = this.getAssetBookByEntity("main_changebillentry");
        // Depreciation-use ids of the main-book asset books; any field row whose depreciation use
        // is in this list goes to the main entry.
        List<Long> mainDepreuses = mainAssetBooks.stream().map(book -> Long.parseLong(book.depreuse))
                .collect(Collectors.toList());
        // Falls back to the first main depreciation use, or to 0 when there are no main books, and
        // is used for rows that have no depreciation use of their own.
        Long defmDepreuseId = mainDepreuses.size() > 0 ? mainDepreuses.get(0) : 0L;
        List<Object> cardAndDepeuses = new ArrayList<>();
        // 根据字段信息填充变更单据体
        for (DynamicObject dy : model.getEntryEntity("fieldentry")) {
            Long realCardId = dy.getDynamicObject("realcard1").getLong("id");
            Long finCardId = this.getDyPkValue(dy, "fincard1");
            Long depreuseId = this.getDyPkValue(dy, "depreuse1");

            // A field row with no depreciation use is treated as belonging to the first main book,
            // so its key matches the default that loadEntryModel applies to grid rows with an
            // empty depreciation use.
            if (depreuseId == 0 && mainDepreuses.size() > 0) {
                depreuseId = defmDepreuseId;
            }

            // The grouping key is "realCardId_depreuseId"; for example, card 1001 on depreciation
            // use 5 gives "1001_5". A list with a contains check keeps keys in first-seen order
            // without duplicates.
            String realAndDep = String.format("%s_%s", realCardId, depreuseId);
            if (!cardAndDepeuses.contains(realAndDep)) {
                cardAndDepeuses.add(realAndDep);
            }

            Long baseCurrencyId = this.getDyPkValue(dy, "basecurrency1");
            String fieldName = dy.getString("field");
            String beforeStr = dy.getString("beforevalue");
            String afterStr = dy.getString("aftervalue");
            // When changeNo is set, an empty after value becomes null instead of an empty string.
            afterStr = changeNo && StringUtils.isEmpty(afterStr) ? null : afterStr;
            String reasonStr = dy.getString("reason");
            DynamicObject changeMode = dy.getDynamicObject("changemode");
            DynamicObject deleteMode = dy.getDynamicObject("deletemode");
            DynamicObject addMode = dy.getDynamicObject("addmode");
            String isAdjustdepre = dy.getString("isadjustdepre1");
            Date date = dy.getDate("bizdate1");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Per fin card, the adjust-depreciation flag is stored under the card id and the
            // business date is stored under "<id>_date" as yyyy-MM-dd, or as an empty string when
            // there is no date.
            this.getPageCache().put(String.valueOf(finCardId), isAdjustdepre);
            this.getPageCache().put(finCardId + "_date", date == null ? "" : sdf.format(date));

            // Rows go to the main map or the other map according to depreciation use; each map is
            // later loaded only into its own grid.
            if (mainDepreuses.contains(depreuseId)) {
                this.addField2ChangeEntry(mainEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName, beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            } else {
                this.addField2ChangeEntry(otherEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName, beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            }

        }

        // The distinct keys are serialized to Base64 and kept in the page cache under
        // "cacherealcardopration".
        String cardsStr = SerializationUtils.serializeToBase64(new HashSet<>(cardAndDepeuses));
        this.getPageCache().put("cacherealcardopration", cardsStr);

        // Takes the real card id part of each key, keeping first-seen order without repeats; for
        // example, "1001_5" and "1001_7" both give 1001.
        List<Long> cardIds = new ArrayList<>(cardAndDepeuses.size());
        for (Object idStr : cardAndDepeuses) {
            Long cardId = Long.valueOf(idStr.toString().split("_")[0]);
            if (!cardIds.contains(cardId)) {
                cardIds.add(Long.valueOf(idStr.toString().split("_")[0]));
            }
        }

        // With no field rows there are no cards, so the method returns before touching the model,
        // grids or styles.
        if (cardIds.size() == 0) {
            return;
        }

        // Every model write up to endInit happens in init mode, so all rows are filled as one
        // initialization.
        this.getModel().beginInit();

        // An unsaved bill (id 0) passes null in place of the key list.
        List<Object> usedCardAndDepeuses = this.getModel().getDataEntity().getLong("id") == 0 ? null : cardAndDepeuses;

        // When both grids are still empty, rows are first inserted for the cards; otherwise the
        // existing rows are converted. In both cases the grouped field values are then loaded into
        // both grids.
        if (this.mainOtherEntryAllEmpty()) {
            this.insertSelectRow(cardIds, usedCardAndDepeuses);
            this.loadEntryModel(mainEntry, "main_changebillentry", defmDepreuseId, changeNo);
            this.loadEntryModel(otherEntry, "other_changebillentry", defmDepreuseId, changeNo);
        } else {

            this.fieldEntryConvert2MainOtherEntry(usedCardAndDepeuses);
            this.loadEntryModel(mainEntry, "main_changebillentry", defmDepreuseId, changeNo);
            this.loadEntryModel(otherEntry, "other_changebillentry", defmDepreuseId, changeNo);
        }

        this.getModel().endInit();

        EntryGrid mainEntryGrid = this.getControl("main_changebillentry");
        EntryGrid otherEntryGrid = this.getControl("other_changebillentry");

        // Cell styles are applied after endInit, on the fully loaded rows, with the prefix "m_"
        // for main columns and "o_" for other columns.
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), mainEntryGrid, "changeitem", "main_changebillentry", "m_", null, null);
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), otherEntryGrid, "changeitem", "other_changebillentry", "o_", null, null);
        this.getView().updateView("main_changebillentry");
        this.getView().updateView("other_changebillentry");
    }

    /**
     * True only when neither the main nor the other change entry has any rows.
     */
    private boolean mainOtherEntryAllEmpty() {
        DynamicObjectCollection mainEntries = this.getModel().getEntryEntity("main_changebillentry");
        DynamicObjectCollection otherEntries = this.getModel().getEntryEntity("other_changebillentry");
        return (CollectionUtils.isEmpty(mainEntries) && CollectionUtils.isEmpty(otherEntries));

    }

    /**
     * 获取数据的PKId
     */
    private Long getDyPkValue(DynamicObject dy, String propertyName) {
        // Returns 0 instead of null when the reference is empty, so callers can compare with 0 and
        // build keys without null checks.
        Long id = 0L;
        if (dy.getDynamicObject(propertyName) != null) {
            id = dy.getDynamicObject(propertyName).getLong("id");
        }
        return id;
    }

    private void addField2ChangeEntry(Map<String, ChangeBillEntry> changeEntryMap, Long realCardId,
                                      Long finCardId, Long depreuseId, Long baseCurrencyId, String fieldName,
                                      String beforeStr, String afterStr, String reasonStr, DynamicObject changeMode,
                                      DynamicObject deleteMode, DynamicObject addMode) {

        // The key has the same format as in loadReal2Entity and loadEntryModel, so a group lines
        // up with its grid row.
        String keyStr = String.format("%s_%s", realCardId, depreuseId);
        ChangeBillEntry changeEntryMapV = changeEntryMap.get(keyStr);

        // Only the first field row for a key sets the fin card, currency, reason and modes; later
        // rows for the same card and book only add field entries. For example, three changed
        // fields on "1001_5" give one entry holding three FieldEntry items.
        if (changeEntryMapV != null) {
            // 已经存在的实收资产和账簿
            FieldEntry curEntry = this.getFieldEntry(fieldName, beforeStr, afterStr);
            changeEntryMapV.fieldEntryList.add(curEntry);
        } else {
            ChangeBillEntry changeEntry = new ChangeBillEntry();
            changeEntry.realCard = realCardId;
            changeEntry.finCard = finCardId;
            changeEntry.depreuse = depreuseId;
            changeEntry.basecurrent = baseCurrencyId;
            changeEntry.reason = reasonStr;
            changeEntry.changeMode = changeMode;
            changeEntry.deleteMode = deleteMode;
            changeEntry.addMode = addMode;
            List<FieldEntry> fieldEntrys = new ArrayList<>();
            FieldEntry curEntry = this.getFieldEntry(fieldName, beforeStr, afterStr);
            fieldEntrys.add(curEntry);
            changeEntry.fieldEntryList = fieldEntrys;
            changeEntryMap.put(keyStr, changeEntry);
        }
    }

    FieldEntry getFieldEntry(String fieldName, String beforeStr, String afterStr) {
        FieldEntry fieldEntry = new FieldEntry();
        fieldEntry.beforeValue = beforeStr;
        fieldEntry.afterValue = afterStr;
        // Splits a qualified field name on the dot: "abc.qty" gives form "abc" and field "qty",
        // while "qty" alone gives an empty form. Any parts after the second are ignored.
        String[] filedArr = fieldName.split("\\.");
        fieldEntry.filedName = filedArr.length == 1 ? filedArr[0] : filedArr[1];
        //无表单标识的时候，表单标识为空
        fieldEntry.formMeta = filedArr.length == 1 ? "" : filedArr[0];
        return fieldEntry;
    }

    /**
     * 加载分录数据
     * <p>
     * 遍历固定资产，查找变更单中是否有变更项存在
     */
    private void loadEntryModel(Map<String, ChangeBillEntry> changeEntryMap, String entityName,
                                Long defmDepreuseId, boolean changeNo) {
        IDataModel model = this.getModel();
        // Every column key below is picked by the "m" or "o" prefix, so the same loop fills either
        // grid.
        boolean mainEntity = "main_changebillentry".equals(entityName);
        String cardKey = mainEntity ? "m_realcard" : "o_realcard";
        String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
        String reasonKey = mainEntity ? "m_reason" : "o_reason";
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
        String prefixStr = mainEntity ? "m" : "o";
        String originalChg = mainEntity ? "m_originalval_chg" : "o_originalval_chg";
        List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);
        String beforeFiledName = "";
        String afterFiledName = "";
        // When this entry has no change items, nothing is written.
        Boolean hasChangeItem = checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        for (int rowIndex = 0; rowIndex < model.getEntryRowCount(entityName); rowIndex++) {
            DynamicObject realDy = (DynamicObject) model.getValue(cardKey, rowIndex);
            DynamicObject depreuseDy = (DynamicObject) model.getValue(depreuseKey, rowIndex);
            // A row with no depreciation use takes the default, so it matches the key built from
            // field rows whose depreciation use was empty.
            Object depreuseId = depreuseDy == null ? defmDepreuseId : depreuseDy.getPkValue();
            String keyStr = String.format("%s_%s", realDy.getPkValue(), depreuseId);
            if (changeEntryMap.containsKey(keyStr)) {
                // 已经存在的实收资产和账簿
                ChangeBillEntry changeRow = changeEntryMap.get(keyStr);
                model.setValue(reasonKey, changeRow.reason, rowIndex);
                model.setValue(changeModeKey, changeRow.changeMode, rowIndex);
                model.setValue(deleteModeKey, changeRow.deleteMode, rowIndex);
                model.setValue(addModeKey, changeRow.addMode, rowIndex);
                //反向处理变更字段
                Collections.reverse(changeRow.fieldEntryList);
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    String[] billFieldNames = this.resolveBillFieldNames(fieldEntry, changeTypeItems, prefixStr);
                    beforeFiledName = billFieldNames[0];
                    // The string "0" is not written as it is: processBaseDataShow clears base-data
                    // fields and writes "0" to the others.
                    if ("0".equals(fieldEntry.beforeValue)) {
                        this.processBaseDataShow(beforeFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = this.getModel().getProperty(beforeFiledName);
                        // Item-class and quantity fields are skipped here and set in the second
                        // loop below.
                        if (!(propType instanceof ItemClassProp) && !(propType instanceof QtyProp)) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }

                    afterFiledName = billFieldNames[1];
                    if ("0".equals(fieldEntry.afterValue)) {
                        this.processBaseDataShow(afterFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = this.getModel().getProperty(afterFiledName);
                        if (!(propType instanceof ItemClassProp) && !(propType instanceof QtyProp)) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }

                    // For original value, the difference is also stored: before "100" and after
                    // "150" give 50, and a null side counts as zero.
                    if ("originalval".equals(fieldEntry.filedName)) {
                        String beforeValue = fieldEntry.beforeValue;
                        String afterValue = fieldEntry.afterValue;
                        BigDecimal befValue = beforeValue == null ? BigDecimal.ZERO : new BigDecimal(beforeValue);
                        BigDecimal aftValue = afterValue == null ? BigDecimal.ZERO : new BigDecimal(afterValue);
                        model.setValue(originalChg, aftValue.subtract(befValue), rowIndex);
                    }
                }
                //多类别基础资料和数量字段在其他字段赋值后再赋值
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    String[] billFieldNames = this.resolveBillFieldNames(fieldEntry, changeTypeItems, prefixStr);
                    beforeFiledName = billFieldNames[0];
                    IDataEntityProperty befPropType = this.getModel().getProperty(beforeFiledName);
                    if (befPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp) befPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // An item-class value is written only when its type field is non-empty;
                        // otherwise the before value is dropped.
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }
                    if (befPropType instanceof QtyProp) {
                        model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                    }

                    afterFiledName = billFieldNames[1];
                    IDataEntityProperty aftPropType = this.getModel().getProperty(afterFiledName);
                    if (aftPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp) aftPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // Outside changeNo mode, an empty after-type field is filled from the
                        // before-type field, whose name is made by replacing the first "aft" with
                        // "bef". This lets the after value be written below.
                        if (!changeNo && typeFieldValue == null) {
                            //变更时，取变更前的类型值
                            String befTypeFieldName = typeFieldName.replaceFirst("aft", "bef");
                            typeFieldValue = model.getValue(befTypeFieldName, rowIndex);
                            model.setValue(typeFieldName, typeFieldValue, rowIndex);
                        }
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }
                    if (aftPropType instanceof QtyProp) {
                        model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                    }

                }
            }
        }
    }

    /**
     * Uses the two mapped column names of the change item that has the same form and item key, if
     * that item has exactly two; otherwise it builds the names from the prefix with "bef" and
     * "aft".
     */
    private String[] resolveBillFieldNames(FieldEntry fieldEntry, List<ChangeTypeItem> changeTypeItems, String prefixStr) {
        // The lookup is used only for qualified field names; unqualified names always fall through
        // to the prefix-built names.
        if (changeTypeItems != null && StringUtils.isNotEmpty(fieldEntry.formMeta)) {
            for (ChangeTypeItem item : changeTypeItems) {
                if (item != null && fieldEntry.formMeta.equals(item.formMeta)
                        && fieldEntry.filedName != null && fieldEntry.filedName.equals(item.itemKey)
                        && item.mapFields != null && item.mapFields.size() == 2) {
                    return new String[]{item.mapFields.get(0), item.mapFields.get(1)};
                }
            }
        }

        return new String[]{this.addPerfixKey(prefixStr, "bef", fieldEntry.filedName),
                this.addPerfixKey(prefixStr, "aft", fieldEntry.filedName)};
    }

    /**
     * 值为0的字段：基础资料置空，其他字段赋值为0
     */
    private void processBaseDataShow(String showFiledName, FieldEntry fieldEntry, int rowIndex) {
        String filedName = fieldEntry.filedName;
        String formMeta = fieldEntry.formMeta;
        // The form's property collection is cached per thread under "changebilledit" plus the form
        // name, so repeated "0" values on the same form load the metadata only once.
        DataEntityPropertyCollection properties = (DataEntityPropertyCollection) ThreadCache.get("changebilledit" + formMeta, () ->
                EntityMetadataCache.getDataEntityType(formMeta).getProperties(), true);
        if (properties.get(filedName) instanceof BasedataProp) {
            this.getModel().setValue(showFiledName, null, rowIndex);
        } else {
            this.getModel().setValue(showFiledName, "0", rowIndex);
        }
    }

    /**
     * 初始化显示变更项
     * <p>
     * 当前单据选择变更类型,变更项还未选择，根据变更类型控制变更项
     */
    private void initChangeItems() {
        IDataModel model = this.getModel();
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        DynamicObjectCollection changeItems = this.getModel().getDataEntity().getDynamicObjectCollection("changeitem");
        // Three cases: a change type with no items chosen yet gets the type's default items and
        // layout; a bill that already has items is laid out from them; any other state only logs a
        // warning.
        if (changeType != null && CollectionUtils.isEmpty(changeItems)) {
            DynamicObjectCollection entries = changeType.getDynamicObjectCollection("changetypeentry");
            List<Object> changeItemsPK = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                DynamicObject changeItem = entry.getDynamicObject("changeitem");
                changeItemsPK.add(changeItem.getPkValue());
            }
            // 设置默认变更项
            this.getModel().setValue("changeitem", changeItemsPK.toArray(new Object[0]));

            String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number";
            // The change type is reloaded from cache with just the listed fields, and that copy is
            // what builds the main and other item lists.
            DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
            // 主账簿
            List<ChangeTypeItem> mainChangeTypeItems = getChangeTypeItems(changeTypeDy, "main_changebillentry");
            showDyanamicEntity("main_changebillentry", mainChangeTypeItems);
            // 非主账簿
            List<ChangeTypeItem> otherChangeTypeItems = getChangeTypeItems(changeTypeDy, "other_changebillentry");
            showDyanamicEntity("other_changebillentry", otherChangeTypeItems);
        } else if (!CollectionUtils.isEmpty(changeItems)) {
            // 初始化变更项
            this.initChangeItems(changeItems);
        } else {
            log.warn("变更单数据异常,变更项不正确");
        }
    }

    /**
     * 根据变更项，初始化变更字段
     */
    private void initChangeItems(DynamicObjectCollection changeItems) {
        // Null or empty input leaves the layout unchanged.
        if (changeItems == null || changeItems.size() == 0) {
            return;
        }

        IDataModel model = this.getModel();
        List<ChangeTypeItem> mainChangeItems = new ArrayList<>();
        List<ChangeTypeItem> otherChangeItems = new ArrayList<>();

        boolean hasFinItem = false;

        //主账簿字段
        for (DynamicObject baseData : changeItems) {
            DynamicObject baseItemDy = baseData.getDynamicObject("fbasedataid");
            String number = baseItemDy.getString("number");
            String topic = baseItemDy.getString("topic");
            // Records whether any item comes from the topic "fa_card_fin", ignoring case; this
            // decides whether the other-book section can be shown.
            if (!hasFinItem && "fa_card_fin".equalsIgnoreCase(topic)) {
                hasFinItem = true;
            }
            List<String> mainFields = new ArrayList<>(2);
            // Each change item gives one bill field, which is turned into a before/after pair for
            // each prefix, "m" for main and "o" for other. Both lists always have the same length
            // and order.
            String billField = this.getBillFieldFromChangeItem(baseItemDy, number);
            String before = this.addPerfixKey("m", "bef", billField);
            String after = this.addPerfixKey("m", "aft", billField);
            mainFields.add(before);
            mainFields.add(after);

            // 非主账簿字段
            List<String> otherFields = new ArrayList<>(2);
            before = this.addPerfixKey("o", "bef", billField);
            after = this.addPerfixKey("o", "aft", billField);
            otherFields.add(before);
            otherFields.add(after);

            ChangeTypeItem mainItem = this.convert2ChangeTypeItem(baseItemDy, mainFields);
            ChangeTypeItem otherItem = this.convert2ChangeTypeItem(baseItemDy, otherFields);
            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);

        }
        this.showDyanamicEntity("main_changebillentry", mainChangeItems);
        this.showDyanamicEntity("other_changebillentry", otherChangeItems);
        // Without a fin-card item, the other-book section is collapsed and hidden.
        if (!hasFinItem) {
            AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
            othercontainAp.setCollapse(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{"other_advconap_info"});
        } else {
            // With a fin-card item, the section is shown only if the bill's org has a non-main
            // asset book whose status is not "D" and whose tax-depreciation switch is false. If
            // the org is null or no such book exists, visibility is left as it was.
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                QFilter[] filters = new QFilter[]{
                        new QFilter("org", "=", org.getLong("id")),
                        new QFilter("ismainbook", "=", Boolean.FALSE),
                        new QFilter("status", "!=", "D"),
                        new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false)
                };
                boolean exists = QueryServiceHelper.exists("fa_assetbook", filters);
                if (exists) {
                    AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
                    othercontainAp.setCollapse(false);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"other_advconap_info"});
                }
            }

        }
    }

    /**
     * Handles a new change-type value: null clears the change items, and a type missing from cache
     * leaves them as they are.
     */
    private void setDefaultChangeItem(ChangeData changeData) {


        DynamicObject changeType = (DynamicObject) changeData.getNewValue();
        if (changeType == null) {
            this.getModel().setValue("changeitem", null);
            return;
        }

        String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,"
                + "issystem,masterid,name,number";
        DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
        if (changeTypeDy == null) {
            return;
        }
        DynamicObjectCollection entries = changeTypeDy.getDynamicObjectCollection("changetypeentry");
        List<Object> changeItems = new ArrayList<>(entries.size());
        // Collects the change item key of every change-type entry, in entry order, as the default
        // multi-select value.
        for (DynamicObject entry : entries) {
            DynamicObject changeItem = entry.getDynamicObject("changeitem");
            changeItems.add(changeItem.getPkValue());
        }
        // 设置默认变更项
        this.getModel().setValue("changeitem", changeItems.toArray(new Object[0]));
    }

	/*
	 * Fixed-asset change bill edit logic that turns the items of the chosen change type into
	 * before/after columns on two entry grids, then turns the edited rows into a flat list of changed
	 * fields. Items are read from the change type and converted to ChangeTypeItem lists, using prefix
	 * m for main_changebillentry and o for other_changebillentry. Each list is kept both in
	 * objLocalCache and, Base64-serialized, in the page cache under the entry name, and reDrawGrid
	 * uses it to set headers and visibility. setAllChangeFieldDetail later reads the same lists back
	 * to compare each row's before and after values and fill fieldentry, so items must be cached for
	 * an entry before its detail is built. Other page-cache keys carry the card-deletion set and the
	 * per-financial-card adjust flags and dates.
	 */

    /**
     * Limits the business-date pickers of both entries to the current period of the org's main
     * asset book, but only when the change type is the system workload pre-depreciation-method
     * change or the selected change items are restricted to the current period's begin day;
     * otherwise the pickers keep whatever range they had.
     */
    private void setBizDateRange() {
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");

        Set<Object> changeItems = this.getChangeItems();
        DynamicObjectCollection changeItemColl =
            QueryServiceHelper.query("fa_change_item", Fa.comma(new String[]{"topic", "number"}), new QFilter[]{new QFilter("id", "in", changeItems)});
        boolean bizOnlyCurPeriod = FaChangeTypeUtils.changeItemOnlyCurPeriodBeginDay(changeItemColl);
        // The flag is stored as "1"/"0" under a key prefixed with the page id, and it is written
        // on every call even when no range is applied, so later readers always see the latest
        // decision.
        this.getPageCache().put(this.getPageCache().getPageId() + "bizOnlyCurPeriodCache", bizOnlyCurPeriod ? "1" : "0");

        if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType) || bizOnlyCurPeriod) {
            DateEdit mBizDateEdit = this.getView().getControl("m_bizdate");
            DateEdit oBizDateEdit = this.getView().getControl("o_bizdate");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // 获取主资产账簿
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
            Long curPeriodId = mainBook.getLong("curperiod");

            // 根据当前期间范围,控制业务日期选择范围
            DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
            // If the period cannot be loaded, the pickers are left unrestricted rather than
            // failing.
            if (curPeriod != null) {
                mBizDateEdit.setMinDate(curPeriod.getDate("begindate"));// 控制日期范围
                mBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
                oBizDateEdit.setMinDate(curPeriod.getDate("begindate"));// 控制日期范围
                oBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
            }
        }
    }

    /**
     * 具体的变更项数据变化响应动作
     */
    private void changeItemAction(ChangeData changeData) {
        // The new value is taken to be the whole change-item collection and is handed to
        // initChangeItems as-is.
        DynamicObjectCollection changeItems = (DynamicObjectCollection)changeData.getNewValue();
        this.initChangeItems(changeItems);
    }

    // 缓存即将刪除的操作卡片主鍵，当点击删除时，需要删除对此卡片的操作
    private void SetBefDeleteCardPKsCache(int[] rows) {

        // Records which real cards are about to be deleted: their primary keys go to
        // "cachedeleterealcardPK", and any pending card operations for them are dropped from
        // "cacherealcardopration". With no rows selected, both caches are left untouched.
        if (rows == null || rows.length == 0) {
            return;
        }

        Set<Object> realCardIds = new HashSet<>();

        IDataModel model = this.getModel();
        // Rows with an empty m_realcard are skipped, so the stored set holds only cards actually
        // present; only the main entry's card field is read.
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject)model.getValue("m_realcard", i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
            }
        }

        Set<Object> cardIds = new HashSet<>();
        String cardsStr = this.getPageCache().get("cacherealcardopration");
        // Each cached operation is a string whose card id sits before the first underscore, and an
        // entry is removed when that id, read as a number, is in the set being deleted. The
        // rewritten set is saved back only when the cache already had content.
        if (StringUtils.isNotEmpty(cardsStr)) {
            cardIds = (Set<Object>)SerializationUtils.deSerializeFromBase64(cardsStr);
            Iterator<Object> iterator = cardIds.iterator();

            while (iterator.hasNext()) {
                String operCard = iterator.next().toString();
                Object operCardId = Long.valueOf(operCard.split("_")[0]);
                if (realCardIds.contains(operCardId)) {
                    iterator.remove();
                }
            }
            String realCardsStr = SerializationUtils.serializeToBase64(cardIds);
            this.getPageCache().put("cacherealcardopration", realCardsStr);
        }

        // Written unconditionally, so it replaces any set from an earlier delete; an empty set is
        // stored if none of the rows had a card.
        String pkStr = SerializationUtils.serializeToBase64(realCardIds);
        this.getPageCache().put("cachedeleterealcardPK", pkStr);

    }

    /**
     * Redraws the grid first, then stores the list in both the page cache and objLocalCache under
     * the entry name, which is the key getChangeTypeItemsByCache and setChangeFieldDetailByEntry
     * later use.
     */
    private void showDyanamicEntity(String entityName, List<ChangeTypeItem> changeTypeItems) {

        this.reDrawGrid(entityName, changeTypeItems);

        String itemsStr = SerializationUtils.serializeToBase64(changeTypeItems);
        this.getPageCache().put(entityName, itemsStr);
        this.objLocalCache.put(entityName, changeTypeItems);
    }

    /**
     * Groups the item keys of both entries by their topic (formMeta), and the sets collapse an
     * item that appears in both entries. For example, main items fa_card_real.assetcat and
     * fa_card_fin.originalval plus other item fa_card_fin.originalval give
     * {fa_card_real=[assetcat], fa_card_fin=[originalval]}.
     */
    private Map<String, Set<String>> getAllChangeTypeItems() {
        Map<String, Set<String>> result = new HashMap<>();

        List<ChangeTypeItem> mainChangeItems = this.getChangeTypeItemsByCache("main_changebillentry");
        List<ChangeTypeItem> otherChangeItems = this.getChangeTypeItemsByCache("other_changebillentry");

        for (ChangeTypeItem changeItem : mainChangeItems) {
            if (result.containsKey(changeItem.formMeta)) {

                result.get(changeItem.formMeta).add(changeItem.itemKey);
            } else {
                Set<String> items = new HashSet<>();
                items.add(changeItem.itemKey);
                result.put(changeItem.formMeta, items);
            }
        }

        for (ChangeTypeItem changeItem : otherChangeItems) {
            if (result.containsKey(changeItem.formMeta)) {

                result.get(changeItem.formMeta).add(changeItem.itemKey);
            } else {
                Set<String> items = new HashSet<>();
                items.add(changeItem.itemKey);
                result.put(changeItem.formMeta, items);
            }
        }

        return result;
    }

    /**
     * Returns the instance copy when present, else deserializes the page-cache copy, else an empty
     * list. A value read from the page cache is not put into objLocalCache, so each call on an
     * instance without it deserializes again.
     */
    private List<ChangeTypeItem> getChangeTypeItemsByCache(String entityname) {
        List<ChangeTypeItem> changeItems = new ArrayList<>();
        Object obj = this.objLocalCache.get(entityname);
        if (obj != null) {
            return (List<ChangeTypeItem>)obj;
        }

        String cacheObj = this.getPageCache().get(entityname);
        if (cacheObj == null) {
            return changeItems;
        }
        changeItems = (List<ChangeTypeItem>)SerializationUtils.deSerializeFromBase64(cacheObj);
        return changeItems;
    }

    /**
     * 获取变更类型中的变更项
     * 
     * @param changeType 变更类型
     */
    private List<ChangeTypeItem> getChangeTypeItems(DynamicObject changeType, String entiryName) {
        List<ChangeTypeItem> result = new ArrayList<>();
        // A missing change type yields an empty list, so no columns or detail rows are produced.
        if (changeType == null) {
            return result;
        }
        // 变更类型中的变更项条目
        DynamicObjectCollection changeItemDys = changeType.getDynamicObjectCollection("changetypeentry");

        // Any entry name other than main_changebillentry maps to the o prefix.
        String prefixStr = entiryName.equals("main_changebillentry") ? "m" : "o";

        for (DynamicObject itemDy : changeItemDys) {
            List<String> fields = new ArrayList<>();
            DynamicObject baseItemDy = itemDy.getDynamicObject("changeitem");
            String number = baseItemDy.getString("number");

            // Each item yields exactly two field names, before at index 0 and after at index 1;
            // reDrawGrid and setChangeFieldDetailByEntry read them by those positions, so the
            // order must not change.
            String billField = this.getBillFieldFromChangeItem(baseItemDy, number);

            String before = this.addPerfixKey(prefixStr, "bef", billField);
            String after = this.addPerfixKey(prefixStr, "aft", billField);
            fields.add(before);
            fields.add(after);

            ChangeTypeItem curItem = this.convert2ChangeTypeItem(baseItemDy, fields);

            result.add(curItem);

        }

        return result;
    }

    /**
     * 将DY类型转为自定义变更项类型
     */
    private ChangeTypeItem convert2ChangeTypeItem(DynamicObject changeItemDy, List<String> fields) {
        // itemKey is the change item's number, which the rest of the class compares against keys
        // such as originalval or depredamount; formMeta is its topic, which decides whether an
        // item belongs to the real card.
        ChangeTypeItem changeItem = new ChangeTypeItem();
        changeItem.itemKey = changeItemDy.getString("number");
        changeItem.itemName = changeItemDy.getString("name");
        changeItem.mapFields = fields;
        changeItem.formMeta = changeItemDy.getString("topic");
        return changeItem;
    }

    /**
     * For each item, collects the extra control fields and renames the before/after columns to the
     * localized "before"/"after" text plus the item name. It also gathers all fields so they are
     * made visible in one client call at the end; fields are only switched on here, never hidden.
     */
    private void reDrawGrid(String entityName, List<ChangeTypeItem> changeTypeItems) {
        List<String> showFields = new ArrayList<>();
        EntryGrid grid = this.getView().getControl(entityName);

        for (ChangeTypeItem item : changeTypeItems) {
            // 其他账簿分录不显示实物卡片的变更项
            if (item.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")) {
                continue;
            }
            this.showExtraFields(item.itemKey, entityName, showFields);
            // #<Language:zh_CN>变更前#<Meta:列名>
            String beforeName = String.format(ResManager.loadKDString("变更前%1$s", "FaChangeBillChangeTypeEditPlugin_18", "fi-fa-formplugin"), item.itemName);

            // #<Language:zh_CN>变更后#<Meta:列名>
            String afterName = String.format(ResManager.loadKDString("变更后%1$s", "FaChangeBillChangeTypeEditPlugin_19", "fi-fa-formplugin"), item.itemName);

            grid.setColumnProperty(item.mapFields.get(0), "header", new LocaleString(beforeName));
            grid.setColumnProperty(item.mapFields.get(1), "header", new LocaleString(afterName));

            showFields.addAll(item.mapFields);
        }

        setfieldVisible(entityName, true, showFields, this.getView());
    }

    /**
     * Adds auxiliary columns that an item needs beside its before/after pair; entry names other
     * than the two known ones add nothing. Because capitdate and originalval are also in
     * SHOW_IS_ADJUSTDEPRE, they get the adjust flag and business date as well as their own
     * handling.
     */
    private void showExtraFields(String itemKey, String entityName, List<String> showFields) {

        boolean mainEntity = "main_changebillentry".equals(entityName);
        boolean otherEntity = "other_changebillentry".equals(entityName);

        if (mainEntity) {
            if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
                this.addIfNotExist(showFields, "m_isadjustdepre");
                this.addIfNotExist(showFields, "m_bizdate");
            }
            if ("originalval".equals(itemKey)) {
                this.addIfNotExist(showFields, "m_changemode");
                this.addIfNotExist(showFields, "m_originalval_chg");
            } else if ("assetcat".equals(itemKey)) {
                this.addIfNotExist(showFields, "m_deletemode");
                this.addIfNotExist(showFields, "m_addmode");
            } else if ("capitdate".equals(itemKey)) {
                // Row index -1 applies the setting to the column on every row, so the adjust flag
                // is shown but locked.
                this.getView().setEnable(false, -1, "m_isadjustdepre");// 不可调整
            } else if ("profitcenter".equals(itemKey)) {
                long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                // When the org has not enabled profit centers, the after-change profit center
                // stays visible but read-only.
                boolean isOpen = FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(this.getPageCache(), orgId);
                if (!isOpen) {
                    this.getView().setEnable(false, -1, "m_aft_profitcenter");
                }
            } else if ("accumdepre".equals(itemKey)) {
                this.addIfNotExist(showFields, "m_accumdepre_chg");
            }
        } else if (otherEntity) {
            if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
                this.addIfNotExist(showFields, "o_isadjustdepre");
                this.addIfNotExist(showFields, "o_bizdate");
            }
            if ("originalval".equals(itemKey)) {
                this.addIfNotExist(showFields, "o_changemode");
                this.addIfNotExist(showFields, "o_originalval_chg");
            } else if ("assetcat".equals(itemKey)) {
                this.addIfNotExist(showFields, "o_deletemode");
                this.addIfNotExist(showFields, "o_addmode");
            } else if ("capitdate".equals(itemKey)) {
                this.getView().setEnable(false, -1, "o_isadjustdepre");// 不可调整
            } else if ("profitcenter".equals(itemKey)) {
                long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                boolean isOpen = FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(this.getPageCache(), orgId);
                if (!isOpen) {
                    this.getView().setEnable(false, -1, "o_aft_profitcenter");
                }
            } else if ("accumdepre".equals(itemKey)) {
                this.addIfNotExist(showFields, "o_accumdepre_chg");
            }

        }
    }

    /**
     * Keeps the list duplicate-free so a field added by several items is sent to the client once.
     */
    private void addIfNotExist(List<String> fields, String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    /**
     * Convenience form that wraps one key in a list and delegates.
     */
    public static void setfieldVisible(String entityName, Boolean vi, String key, IFormView view) {
        List<String> keyList = new ArrayList<>();
        keyList.add(key);
        FaChangeBillChangeTypeEditPlugin.setfieldVisible(entityName, vi, keyList, view);
    }

    /**
     * Sends one "visible" call to the entry control on the client, carrying a list of {k: key, vi:
     * flag} entries under "v" plus the fixed "o" value; all keys get the same flag.
     */
    public static void setfieldVisible(String entityName, Boolean vi, List<String> keys, IFormView view) {
        List<Map<String, Object>> allfieldMap = new ArrayList<>(keys.size());
        for (String key : keys) {
            final Map<String, Object> fieldMap = new HashMap<>();// 根据唯一标识更新
            fieldMap.put("k", key); // key
            fieldMap.put("vi", vi); // visible
            allfieldMap.add(fieldMap);
        }
        final Map<String, Object> fieldMaps = new HashMap<>();// 更新全部
        fieldMaps.put("v", allfieldMap); // visible
        fieldMaps.put("o", "126");
        final Object[] fieldArr = {fieldMaps};
        final IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entityName, "visible", new Object[]{fieldArr});
    }

    /**
     * Returns the property names that hold before/after values (names containing "_bef_" or
     * "_aft_") plus the fixed auxiliary fields that showExtraFields can reveal. They come in the
     * order the entry type lists them.
     */
    List<String> getDynamicFields(String entityName) {
        List<String> result = new ArrayList<>();

        DynamicObjectType dyTypes = this.getModel().getDataEntity().getDynamicObjectCollection(entityName).getDynamicObjectType();
        // The capacity is only an initial size; the set grows to hold all fourteen names.
        Set<String> keyNameSet = new HashSet<>(4);
        keyNameSet.add("m_isadjustdepre");
        keyNameSet.add("o_isadjustdepre");
        keyNameSet.add("m_bizdate");
        keyNameSet.add("o_bizdate");
        keyNameSet.add("m_changemode");
        keyNameSet.add("m_deletemode");
        keyNameSet.add("m_addmode");
        keyNameSet.add("o_changemode");
        keyNameSet.add("o_deletemode");
        keyNameSet.add("o_addmode");
        keyNameSet.add("m_originalval_chg");
        keyNameSet.add("o_originalval_chg");
        keyNameSet.add("m_accumdepre_chg");
        keyNameSet.add("o_accumdepre_chg");

        for (IDataEntityProperty property : dyTypes.getProperties()) {
            String name = property.getName();
            String befPrefixStr = String.format("_%s_", "bef");
            String aftPrefixStr = String.format("_%s_", "aft");
            if (name.contains(befPrefixStr) || name.contains(aftPrefixStr) || keyNameSet.contains(name)) {
                result.add(name);
            }
        }

        return result;
    }

    /**
     * Rebuilds the change detail from scratch. Both detail entries are cleared first so repeated
     * calls do not stack duplicate rows; then each entry adds its rows to fieldentry, and finally
     * the real-card detail is filled.
     */
    private void setAllChangeFieldDetail() {

        IDataModel model = this.getModel();
        model.deleteEntryData("fieldentry");
        model.deleteEntryData("realentry");
        this.setChangeFieldDetail("main_changebillentry");
        this.setChangeFieldDetail("other_changebillentry");
        this.setRealCardDetailByEntry();

    }

    private void setChangeFieldDetail(String entityName) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(entityName);
        // An empty entry adds nothing to fieldentry.
        if (rowCount == 0) {
            return;
        }
        this.setChangeFieldDetailByEntry(entityName);
    }

    /**
     * For every row with a real card, compares each cached item's before and after values and adds
     * one fieldentry row per changed item. Each row carries the card, financial card, currencies,
     * depreciation use, reason, adjust flag, business date, and the change, delete and add modes.
     */
    private void setChangeFieldDetailByEntry(String entityName) {
        IDataModel model = this.getModel();
        DynamicObject changeType = (DynamicObject)model.getValue("changetype");

        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);

        // A missing key gives null, which Boolean.parseBoolean turns into false before it reaches
        // checkChangeStatus.
        String changeNo = this.getPageCache().get("changeNo");
        boolean mainEntity = "main_changebillentry".equals(entityName);

        String cardKey = mainEntity ? "m_realcard" : "o_realcard";
        String finKey = mainEntity ? "m_fincard" : "o_fincard";
        String reasonKey = mainEntity ? "m_reason" : "o_reason";
        String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";

        // Uses the lists cached by showDyanamicEntity; if none were cached for this entry, the row
        // loop adds nothing.
        List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);

        // Maps asset book id to AssetBook for this entry; a financial card whose book is not in
        // this map causes its whole row to be skipped.
        List<AssetBook> curAssetBook = this.getAssetBookByEntity(entityName);
        Map<Long, AssetBook> assetBookMap = new HashMap<>(curAssetBook.size());
        for (AssetBook assetBook : curAssetBook) {
            assetBookMap.put(Long.parseLong(assetBook.assetBookId), assetBook);
        }

        // 变更后单位
        Map<Long, DynamicObject> finId2AftWorkloadUnitMap = getFinId2AftWorkloadUnitMap(entityName);

        // All rows below are written between beginInit and endInit, and the grid is refreshed once
        // after endInit.
        model.beginInit();

        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            if (dy.getDynamicObject(cardKey) == null) {
                continue;
            }
            Long realCardId = dy.getDynamicObject(cardKey).getLong("id");
            Object assetnumber = dy.getDynamicObject(cardKey).get("number");
            // Rows without a financial card keep 0 for the financial card, currency and base
            // currency ids.
            Long baseCurrencyId = 0L;
            Long finCardId = 0L;
            Long currencyId = 0L;
            Long depreuseId = dy.getDynamicObject(depreuseKey) == null ? 0L : dy.getDynamicObject(depreuseKey).getLong("id");

            boolean isAdjustDepre = false;
            String bizdate = "";
            DynamicObject aftWorkloadUnitDy = null;
            // A fresh formatter is made per row; dates become yyyy-MM-dd, and a missing date
            // becomes an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (mainEntity) {
                isAdjustDepre = dy.getBoolean("m_isadjustdepre");
                Date date = dy.getDate("m_bizdate");
                bizdate = date != null ? sdf.format(date) : "";
            } else if ("other_changebillentry".equals(entityName)) {
                isAdjustDepre = dy.getBoolean("o_isadjustdepre");
                Date date = dy.getDate("o_bizdate");
                bizdate = date != null ? sdf.format(date) : "";
            } else {
                // An unknown entry name keeps isAdjustDepre false and an empty date and is only
                // logged.
                log.info("无匹配值： entityName ： " + entityName);
            }
            DynamicObject finDy = dy.getDynamicObject(finKey);
            if (finDy != null) {
                Long assetbookId = finDy.getDynamicObject("assetbook").getLong("id");
                if (!assetBookMap.containsKey(assetbookId)) {
                    continue;
                }
                baseCurrencyId = Long.parseLong(assetBookMap.get(assetbookId).basecurrent);
                finCardId = finDy.getLong("id");
                currencyId = finDy.getDynamicObject("currency").getLong("id");
                // Saves, per financial card, the adjust flag as "1"/"0" under the card id and the
                // business date under id + "_date", overwriting values from earlier calls.
                this.getPageCache().put(String.valueOf(finCardId), isAdjustDepre ? "1" : "0");
                this.getPageCache().put(finCardId + "_date", bizdate);
                aftWorkloadUnitDy = finId2AftWorkloadUnitMap.get(finCardId);
            }

            String reason = dy.getString(reasonKey);
            DynamicObject changeMode = dy.getDynamicObject(changeModeKey);
            DynamicObject deleteMode = dy.getDynamicObject(deleteModeKey);
            DynamicObject addMode = dy.getDynamicObject(addModeKey);

            for (ChangeTypeItem changeTypeItem : changeTypeItems) {
                // 其他账簿分录不处理实物卡片的变更项
                if (changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")) {
                    continue;

                }

                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);

                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                // Unchanged items are skipped, except depredamount under the system workload
                // pre-depreciation-method change type, which always gets a detail row.
                if (!changeStatus && (!isSysPreDepreMethod4Workload || !"depredamount".equals(changeTypeItem.itemKey))) {
                    continue;
                }

                // With an after-change workload unit, workload amounts are rounded half-up to the
                // unit's precision, e.g. 12.345 with precision 2 becomes 12.35. The cast expects
                // the after value to be a BigDecimal.
                if (aftWorkloadUnitDy != null && ("preusingamount".equals(changeTypeItem.itemKey) || "depredamount".equals(changeTypeItem.itemKey))) {
                    int unitPrecision = aftWorkloadUnitDy.getInt("precision");
                    afterValue = ((BigDecimal)afterValue).setScale(unitPrecision, RoundingMode.HALF_UP);
                }

                // toPlainString keeps numbers out of exponent form, e.g. 1E+3 is stored as "1000".
                if (beforeValue instanceof BigDecimal) {
                    beforeValue = ((BigDecimal)beforeValue).toPlainString();
                }

                if (afterValue instanceof BigDecimal) {
                    afterValue = ((BigDecimal)afterValue).toPlainString();
                }

                int rowIndex = model.createNewEntryRow("fieldentry");
                model.setValue("realcard1", realCardId, rowIndex);
                model.setValue("assetnumber", assetnumber, rowIndex);
                model.setValue("fincard1", finCardId, rowIndex);
                model.setValue("currency1", currencyId, rowIndex);
                model.setValue("basecurrency1", baseCurrencyId, rowIndex);
                model.setValue("depreuse1", depreuseId, rowIndex);
                // The field is stored as topic.itemKey, e.g. fa_card_fin.originalval.
                String fieldStr = String.format("%s.%s", changeTypeItem.formMeta, changeTypeItem.itemKey);
                model.setValue("field", fieldStr, rowIndex);
                model.setValue("beforevalue", beforeValue, rowIndex);
                model.setValue("aftervalue", afterValue, rowIndex);
                model.setValue("reason", reason, rowIndex);
                model.setValue("isadjustdepre1", isAdjustDepre ? "1" : "0", rowIndex);
                model.setValue("bizdate1", StringUtils.isEmpty(bizdate) ? "" : bizdate, rowIndex);
                model.setValue("changemode", changeMode, rowIndex);
                model.setValue("deletemode", deleteMode, rowIndex);
                model.setValue("addmode", addMode, rowIndex);
            }

        }

        model.endInit();

        this.getView().updateView("fieldentry");
    }

	/*
	 * Builds the real-card and financial-card detail entries of a fixed-asset change bill from the
	 * cards picked in its main and other change entries, and loads the supporting cards in batches.
	 * The real-card IDs are first read from the entry grids, which also fills a number-to-ID map.
	 * Financial cards are then queried, keyed as "number_depreuseId" and grouped by real-card number.
	 * The detail rows are written only for depreciation uses that also appear in the field entry.
	 * Several query helpers split their ID lists into batches of at most 999 keys per load call, and
	 * one keeps a list of asset books in a per-instance cache.
	 */

    /**
     * Returns an empty map unless FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload accepts the
     * selected "changetype". Otherwise it maps each row's financial card id to its after-change
     * workload unit.
     */
    private Map<Long, DynamicObject> getFinId2AftWorkloadUnitMap(String entryName) {
        Map<Long, DynamicObject> finId2AftWorkloadUnitMap = new HashMap<>(16);
        boolean isSysPreDepreMethod4Workload =
                FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
        if (!isSysPreDepreMethod4Workload) {
            return finId2AftWorkloadUnitMap;
        }

        // Field keys take the "m_" prefix for the main change entry and the "o_" prefix for any
        // other entry name.
        String finKey = "main_changebillentry".equals(entryName) ? "m_fincard" : "o_fincard";
        String aftWorkloadUnitKey = "main_changebillentry".equals(entryName) ? "m_aft_workloadunit" : "o_aft_workloadunit";
        for (DynamicObject dy : this.getModel().getEntryEntity(entryName)) {
            DynamicObject finDy = dy.getDynamicObject(finKey);
            DynamicObject aftWorkloadUnitDy = dy.getDynamicObject(aftWorkloadUnitKey);
            // Rows lacking either the financial card or the workload unit are skipped. If two rows
            // share a financial card, the later row's unit wins.
            if (finDy != null && aftWorkloadUnitDy != null) {
                finId2AftWorkloadUnitMap.put(finDy.getLong("id"), aftWorkloadUnitDy);
            }
        }

        return finId2AftWorkloadUnitMap;
    }

    /**
     * Rebuilds "realentry" and its child "finentry" from the change entries. The rows are written
     * between beginInit and endInit, and both entries are refreshed on the view afterwards.
     */
    private void setRealCardDetailByEntry() {
        IDataModel model = this.getModel();
        Map<String, Long> number2RealIdMap = new HashMap<>();
        Long orgId = (Long) model.getValue("org_id");
        // This call must come before number2RealIdMap is read below, because it is the call that
        // fills the map from the change entry rows.
        Map<String, List<DynamicObject>> changeCardMap = getAllReal2FinMap(orgId, number2RealIdMap);
        model.beginInit();
        //没有取到财务卡片时，只加载主变更分录中的真实卡片
        if (changeCardMap.size() == 0) {
            // A null map is passed because no number lookup is needed here; each distinct real
            // card of the main entry becomes one "realentry" row with no financial rows under it.
            Set<Object> realCardIds =  getReadCardIDByEntity("main_changebillentry", null);
            for (Object realCardId : realCardIds) {
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", realCardId, rRowIndex);
            }
        } else {

            // 真实卡片ID -> 折旧用途ID集合
            Map<Long, Set<Long>> realCardAndDepre = new HashMap<>();
            // Collects, for each real card in "fieldentry", the set of depreciation use ids. A
            // financial card is added below only if its depreciation use is in this set. For
            // example, fieldentry rows (card 10, use 1) and (card 10, use 2) give 10 -> {1, 2}.
            DynamicObjectCollection fields = model.getEntryEntity("fieldentry");
            for (DynamicObject field : fields) {
                long realCardId = field.getDynamicObject("realcard1").getLong("id");
                long depreuseId = field.getDynamicObject("depreuse1").getLong("id");

                if (realCardAndDepre.containsKey(realCardId)) {
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                } else {
                    Set<Long> depreuseSet = new HashSet<>();
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                }
            }

            for (Map.Entry<String, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
                String number = realMap.getKey();
                // One real-card row is created for every card number, even when none of its
                // financial cards passes the depreciation-use check below.
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", number2RealIdMap.get(number), rRowIndex);

                for (DynamicObject finDy : realMap.getValue()) {

                    Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
                    Long realCardId = number2RealIdMap.get(number);
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    if (depreuseSet != null && depreuseSet.contains(deperuseId)) {
                        Long currencyId = finDy.getDynamicObject("assetbook").getDynamicObject("basecurrency").getLong("id");
                        // 取得缓存中的表单值,为【未来适用】提前赋值
                        String iAdjust = this.getPageCache().get(String.valueOf(finDy.getLong("id")));
                        boolean isAdjustDepre = "1".equals(iAdjust);
                        // The business date is cached under the key "<fincard id>_date" and is
                        // written only when present.
                        String date = this.getPageCache().get(finDy.getLong("id") + "_date");
                        int fRowIndex = model.createNewEntryRow("finentry");
                        // The four-argument setValue writes into child row fRowIndex under parent
                        // row rRowIndex of "realentry".
                        model.setValue("fincard", finDy.getPkValue(), fRowIndex, rRowIndex);
                        model.setValue("currency", currencyId, fRowIndex, rRowIndex);
                        model.setValue("depreuse", deperuseId, fRowIndex, rRowIndex);
                        model.setValue("isadjustdepre", isAdjustDepre, fRowIndex, rRowIndex);
                        if (date != null) {
                            model.setValue("bizdate", date, fRowIndex, rRowIndex);
                        }
                    }
                }
            }
        }

        model.endInit();
        this.getView().updateView("realentry");
        this.getView().updateView("finentry");
    }

    /**
     * 根据选择的变动项得到；数据组织下面需要选择的所有真实卡片和财务部门卡片
     */
    Map<String, List<DynamicObject>> getAllReal2FinMap(Long orgId, Map<String, Long> number2RealIdMap) {

        Map<String, List<DynamicObject>> result = new HashMap<>();

        Map<String, DynamicObject> finMap = getFinCardByReal(orgId, number2RealIdMap);

        for (Map.Entry<String, DynamicObject> entry : finMap.entrySet()) {
            DynamicObject fin = entry.getValue();
            String number = fin.getString("number");

            List<DynamicObject> finList = result.get(number);
            if (finList == null) {
                finList = new ArrayList<>(3);
                result.put(number, finList);
            }
            finList.add(entry.getValue());
        }

        return result;
    }


    
    /**
     * Strips the "<m|o>_<bef|aft>_" prefix from a field name. For example,
     * ("main_changebillentry", "m_bef_originalval", true) builds "m_bef_", finds it at position 0
     * and returns "originalval". A name without the prefix is returned unchanged.
     */
    String getPropertyName(String entityName, String fieldName, Boolean isbefore) {
        String result = fieldName;
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String befAftStr = isbefore ? "bef" : "aft";
        String fieldPrefix = String.format("%s_%s_", prefixStr, befAftStr);
        int pos = fieldName.indexOf(fieldPrefix);
        if (pos > -1) {
            result = fieldName.substring(fieldPrefix.length());
        }
        return result;
    }

    /**
     * Linear search of the object's type properties by exact name; returns null when no property
     * matches.
     */
    private IDataEntityProperty getPropertyType(DynamicObject dy, String propertyName) {
        DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : propertys) {
            String name = property.getName();
            if (name.equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    /***
     * 查询真实卡片，分多次查
     */
    public Map<String, DynamicObject> queryRealCards(List<Long> realCardPKSet) {
        Set<Long> realCardPKTemp = new HashSet<Long>();
        int i = 0;
        Map<String, DynamicObject> realCardMap = new HashMap<>();
        for (Long realCardPK : realCardPKSet) {
            // When the counter reaches 999, the batch holding the previous 999 ids is loaded. A
            // new batch then starts with the current id and the counter resets to 1. For example,
            // 2000 distinct ids load as 999, 999 and then 2 in the tail block.
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                        EntityMetadataCache.getDataEntityType("fa_card_real"));
                for (DynamicObject realCard : realCards) {
                    String realCardId = realCard.getPkValue().toString();
                    realCardMap.put(realCardId, realCard);
                }
                realCardPKTemp = new HashSet<Long>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        // Loads the last partial batch. On an empty input list no load call is made and an empty
        // map is returned.
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                    EntityMetadataCache.getDataEntityType("fa_card_real"));
            for (DynamicObject realCard : realCards) {
                String realCardId = realCard.getPkValue().toString();
                realCardMap.put(realCardId, realCard);
            }
        }
        return realCardMap;
    }

    /***
     * 赋值真实卡片，分多次查
     */
    public Map<String, DynamicObject> queryRefRealBaseCards(List<Long> realCardPKSet) {

        Set<Long> realCardPKTemp = new HashSet<Long>();
        int i = 0;
        Map<String, DynamicObject> refRealBaseCardsMap = new HashMap<>();
        BasedataProp realBaseProp =
                (BasedataProp) this.getModel().getProperty("m_realcard");

        DynamicObjectType realBaseDt = (DynamicObjectType) realBaseProp.getComplexType(
                realBaseProp.getBaseEntityId());

        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(
                        realCardPKTemp.toArray(), realBaseDt);

                for (DynamicObject dobj : refRealBaseCards) {
                    refRealBaseCardsMap.put(dobj.getString("id"), dobj);
                }
                realCardPKTemp = new HashSet<Long>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), realBaseDt);
            for (DynamicObject dobj : refRealBaseCards) {
                refRealBaseCardsMap.put(dobj.getString("id"), dobj);
            }
        }

        return refRealBaseCardsMap;
    }

    /***
     * 赋值财务卡片，分多次查
     */
    public Map<String, DynamicObject> queryRefFinBaseCards(Map<String, DynamicObject> finCardsMap) {

        Set<Long> finCardPKTemp = new HashSet<Long>();
        int i = 0;
        Map<String, DynamicObject> refFinBaseCardsMap = new HashMap<>();
        BasedataProp finBaseProp =
                (BasedataProp) this.getModel().getProperty("m_fincard");

        DynamicObjectType finBaseDt = (DynamicObjectType) finBaseProp.getComplexType(
                finBaseProp.getBaseEntityId());

        for (Map.Entry<String, DynamicObject> finCard : finCardsMap.entrySet()) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(
                        finCardPKTemp.toArray(), finBaseDt);

                for (DynamicObject dobj : refFinBaseCards) {
                    String readCardNumber = dobj.getString("number");
                    // A loaded card without a "depreuse" value would fail here, so every card is
                    // expected to have one.
                    String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                    String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                    refFinBaseCardsMap.put(keyStr, dobj);
                }
                finCardPKTemp = new HashSet<Long>();
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i = 1;
            } else {
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i++;
            }
        }
        if (finCardPKTemp.size() > 0) {
            DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
            for (DynamicObject dobj : refFinBaseCards) {
                String readCardNumber = dobj.getString("number");
                String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                refFinBaseCardsMap.put(keyStr, dobj);
            }
        }
        return refFinBaseCardsMap;
    }

    /**
     * 直接传入真实卡片获得财务卡片
     *
     * @return //number_depreuseid : DynamicObject：包含所有真实卡片的所有财务部门卡片
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Set<Object> realCards, Map<String, Long> number2RealIdMap) {
        Set<String> fieldSet = new HashSet<String>();

        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }

        List<DynamicObject> finCardLst = FaUtils.queryFinCardList(realCards, fieldSet, number2RealIdMap, orgId);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String readCardNumber = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
            finCardMap.put(keyStr, finCard);

        }
        return finCardMap;
    }

    /**
     * 直接传入真实卡片获得财务卡片
     *
     * @return //number_depreuseid : DynamicObject：包含所有真实卡片的所有财务部门卡片
     */
    Map<String, DynamicObject> getFinCardByReal_optimize(List<Long> realCardIDs, Map<String, DynamicObject> realCardsMap, List<Object> cardAndDepeuses) {
        Set<String> fieldSet = new HashSet<String>();

        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }

        // When cardAndDepeuses is null, the asset books of the other change entry, minus the
        // abandoned ones, are stored in objLocalCache before the cache is read on the next line.
        if (cardAndDepeuses == null) {
            List<AssetBook> oAssetBooks = getAssetBookByEntity("other_changebillentry");
            oAssetBooks.removeIf(v -> v.isAbandon);
            objLocalCache.put("cacheotherassetbook", oAssetBooks);
        }
        List<AssetBook> allAssetBooks = getAssetBookFromCache();

        List<DynamicObject> finCardLst = queryFinCardList_optimize(realCardIDs, fieldSet, allAssetBooks);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String number = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", number, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }
        return finCardMap;
    }

    /**
     * 从变更分录中取得真实卡片，获得财务卡片
     *
     * @return //number_depreuseid : DynamicObject：包含所有真实卡片的所有财务部门卡片
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Map<String, Long> number2RealIdMap) {
        Set<Object> realCardIds = new HashSet<>();

        Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", number2RealIdMap);
        Set<Object> oRealCardIds = getReadCardIDByEntity("other_changebillentry", number2RealIdMap);
        realCardIds.addAll(mRealCardIds);
        realCardIds.addAll(oRealCardIds);

        return getFinCardByReal(orgId,realCardIds, number2RealIdMap);
    }


    /**
     * Joins three parts with underscores; for example ("m", "bef", "originalval") gives
     * "m_bef_originalval".
     */
    String addPerfixKey(String prefix, String befAft, String fieldKey) {
        return String.format("%s_%s_%s", prefix, befAft, fieldKey);
    }

    /**
     * Prefers the item's "changeapplykey" when that property exists and holds something other than
     * null, an empty string or a single space; otherwise falls back to the given number.
     */
    private String getBillFieldFromChangeItem(DynamicObject changeItemDy, String number) {
        if (changeItemDy.containsProperty("changeapplykey")) {
            String changeApplyKey = changeItemDy.getString("changeapplykey");
            if (changeApplyKey != null && !changeApplyKey.isEmpty() && !" ".equals(changeApplyKey)) {
                return changeApplyKey;
            }
        }
        return number;
    }

    /**
     * 获得变更单据卡片列表里面的真实卡片
     */
    Set<Object> getReadCardIDByEntity(String entityName, Map<String, Long> number2RealIdMap) {
        // The entry name selects "m_realcard" for the main entry and "o_realcard" for any other
        // entry. Empty cells are skipped, and the returned set removes duplicates when a real card
        // appears in several rows.
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        int rowcount = model.getEntryRowCount(entityName);
        for (int i = 0; i < rowcount; i++) {
            DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
                if (number2RealIdMap != null) {
                    // Records number to id for each real card found. A card that appears in
                    // several rows writes the same pair again.
                    number2RealIdMap.put(realCard.getString("number"), realCard.getLong("id"));
                }
            }
        }
        return realCardIds;
    }

    /**
     * 获取【未来适用】的默认值
     */
    private boolean getAdjustDepreDefaultValue(String isAdjustDepreKey) {
        MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) this.getModel().getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("获取未来适用默认值 -> 冗余的变更项为空，返回默认值：false");
            // 没有变更项的时候，认为不允许修改该选项
            return false;
        }
        List<String> changeItemNumber = new ArrayList<>(changeItems.size());
        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            // Each item is identified by its topic and number joined through Fa.dot, which is the
            // form compared against FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.
            changeItemNumber.add(Fa.dot(new String[]{topic, number}));
        }

        // 判断【未来适用】是否可变更
        boolean enableModify = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.containsAll(changeItemNumber);
        if (!enableModify) {
            log.info(String.format("获取未来适用默认值 -> 拿到的可变更项（%s）不允许修改“未来适用”，返回默认值：false", changeItemNumber));
            return false;
        }

        // The field is looked up by key among all fields of the bill's entity, and a missing field
        // is logged as an error.
        BooleanProp isAdjustDepreProp = (BooleanProp) this.getModel().getDataEntityType().getAllFields().get(isAdjustDepreKey);
        if (isAdjustDepreProp == null) {
            log.error(String.format("获取未来适用默认值 -> 变更单元数据实体中，未获取到字段：%s，返回默认值：false", isAdjustDepreKey));
            return false;
        }
        // 返回默认值
        return (Boolean) isAdjustDepreProp.getDefValue();
    }


    /**
     * 根据真实卡片找到对应的所有财务部门卡片，分多次查
     */
    public static List<DynamicObject> queryFinCardList_optimize(List<Long> realCardPKSet, Set<String> fields, List<AssetBook> allAssetBooks) {
        Set<String> fieldSet = new HashSet<String>(FaUtils.getFinCommonQueryField());
        if (fields != null) {
            fieldSet.addAll(fields);
        }
        // The selector string is the comma-joined field set, so its field order follows HashSet
        // iteration.
        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards = new ArrayList<>(realCardPKSet.size());
        Set<Long> realCardPKTemp = new HashSet<Long>();
        int i = 0;

        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                // 每批按当前批次的真实卡片重新构建过滤条件
                QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).and("endperiod", "=", 99999999999L).toArray();
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
                reFinCards.addAll(Arrays.asList(finCards));
                realCardPKTemp = new HashSet<Long>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        // Queries the remaining ids. On an empty input list the method makes no query and returns
        // an empty list.
        if (realCardPKTemp.size() > 0) {
            QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).and("endperiod", "=", 99999999999L).toArray();
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            reFinCards.addAll(Arrays.asList(finCards));
        }
        return reFinCards;
    }
}

/*
 * Form plugin for an asset change bill. It caches the organisation's asset books, lets the user
 * pick real cards from a filtered list, and fills the main and other change entries with each
 * card's before and after values. setCacheAssetBook splits the books into main and other lists,
 * keeps them in objLocalCache and as Base64 strings in the page cache, and the cache readers try
 * the map first. The picker's close callback turns the selected rows into card ids, inserts entry
 * rows and restyles both grids. setMainBookCurPeriodCache must run before setInitChangeValue for
 * current-period depreciation to be subtracted.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaQFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Shared state lives in the page cache, keyed by the strings used below, plus the local map for
 * asset books.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

	private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);
	/**
	 * Holds deserialized asset book lists under the same keys as the page cache. The page cache
	 * copy is only read when this map has no entry for the key.
	 */
	private final Map<String, Object> objLocalCache = new HashMap<String, Object>();
	/**
	 * Set to the current time in milliseconds at the start of closedCallBack.
	 */
	long curTime = 0;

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
		DynamicObject org = (DynamicObject) model.getValue("org");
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
		QFilter noTaxAbandon = new QFilter(Fa.dot("depreuse", "taxdepre"), "=", false);
		String selectFields = Fa.comma("id", "ismainbook", "depreuse",
				"depreuse.name", "status", "basecurrency",
				"curperiod", "depresystem", "org");
		DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields,
				new QFilter[] { orgF, noTaxAbandon });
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
		String otherDepreuseStr = SerializationUtils.serializeToBase64(oAssetBooks);
		getPageCache().put("cacheotherassetbook", otherDepreuseStr);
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
		String mainTipStr = "";
		if (!showOtherEntry) {
			othercontainAp.setCollapse(true);
			getView().setVisible(Boolean.FALSE, new String[] { "other_advconap_info" });

		} else {
			othercontainAp.setCollapse(false);
			getView().setVisible(Boolean.TRUE, new String[] { "other_advconap_info" });

			String otherTipStr = "";
			mainTips.setText(mainTipStr);
			otherTips.setText(otherTipStr);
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
	 * A null new org writes null under both book keys. Otherwise the books for the new org id are
	 * loaded and cached.
	 */
	private void orgPropertyChanged(ChangeData changeData) {

		if (changeData == null) {
			return;
		}
		DynamicObject org = (DynamicObject) changeData.getNewValue();
		if (org == null) {
			this.getPageCache().put("cachemainassetbook", null);
			this.getPageCache().put("cacheotherassetbook", null);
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
					if (StringUtils.isEmpty(typeFieldValue.toString())) {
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
			result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64((String) getPageCache().get(cacheKey));
		}
		return result;
	}

	private List<AssetBook> getAssetBookFromCache(String key) {
		List<AssetBook> result = new ArrayList<>();
		// Any key other than cachemainassetbook reads the other-books list.
		String cacheKey = "cachemainassetbook".equals(key) ? "cachemainassetbook" : "cacheotherassetbook";
		result = (List<AssetBook>) objLocalCache.get(cacheKey);
		if (result == null) {
			result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64((String) getPageCache().get(cacheKey));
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
	 * nulls and 2 with them. Value 0 with containsNull matches the first null row.
	 */
	private int getCurRealIndex(String entityName, long value, Boolean containsNull) {
		IDataModel model = this.getModel();
		String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
		int curIndex = 0;
		int entryRows = model.getEntryRowCount(entityName);
		for (int i = 0; i < entryRows; i++) {
			DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
			if (containsNull || realCard != null) {
				if ((realCard != null && realCard.getLong("id") == value) || (realCard == null && value == 0)) {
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
}

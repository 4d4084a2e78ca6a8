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
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.formplugin.change.ImportLinkedChangeHandler;

public class FaChangeBillEditPlugin extends AbstractFormPlugin {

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
		for (Map.Entry<Integer, String> map : index2CatLongNumber.entrySet()) {
			Integer index = map.getKey();
			String catLongNumber = map.getValue();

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
	private boolean isFeatureBusy(ImportDataEventArgs e, Map<Object, DynamicObject> books) {
		IDataModel model = this.getModel();
		Date changeDate = (Date) model.getValue("changedate");
		boolean isFeatureBusy = false;
		if (changeDate == null) {
			// With no change date the books are not examined and the method returns false.
			addCancelMessage(e,0,ResManager.loadKDString("记账日期不能为空。", "FaChangeBillEditPlugin_4", "fi-fa-formplugin", new Object[0]));
		} else {
			for (Map.Entry<Object, DynamicObject> mainBookEntry : books.entrySet()) {
				DynamicObject mainBook = mainBookEntry.getValue();
				if (mainBook.getBoolean("ismainbook") && changeDate.compareTo(mainBook.getDate("curperiod.enddate")) > 0) {
					isFeatureBusy = true;
				}
				//记账日期不允许在当前期间之前
				if (changeDate.compareTo(mainBook.getDate("curperiod.begindate")) < 0) {
					DynamicObject depreUse = mainBook.getDynamicObject("depreuse");
					addCancelMessage(e,0,String.format(ResManager.loadKDString("记账日期早于账簿折旧用途为%s的当前期间，不允许操作。", "FaChangeBillEditPlugin_5", "fi-fa-formplugin", new Object[0]),depreUse.getString("name")));
				}
			}
		}
		return isFeatureBusy;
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
											   Map<String, String> cardField2MainChangeBefField, Map<String, String> cardField2MainChangeAftField,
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
				String chgBefField = cardField2MainChangeBefField.get(field);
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
				String chgAftField = cardField2MainChangeAftField.get(field);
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
				addCancelMessage(e, 0, ResManager.loadKDString("变更前后数据没有发生变化，请检查数据。", "FaChangeBillEditPlugin_43", "fi-fa-formplugin", new Object[0]));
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
}

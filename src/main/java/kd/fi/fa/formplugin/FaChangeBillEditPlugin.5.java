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
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;

/**
 * Import-time form plugin; every helper reports problems through addCancelMessage against a row
 * index instead of throwing.
 */
public class FaChangeBillEditPlugin extends AbstractFormPlugin {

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

	private void modeEntryGetData(DynamicObjectCollection otherEntry, Set<Long> realCardIds, Set<Long> depUseIds, String otherRealCard, String otherDepreuse) {
		// A null or empty collection adds nothing, and a row that has only a card or only a use
		// adds just the one that is present.
		if (otherEntry != null && !otherEntry.isEmpty()) {
			for (DynamicObject other : otherEntry) {
				DynamicObject oReal = other.getDynamicObject(otherRealCard);
				if (oReal != null) {
					realCardIds.add(oReal.getLong("id"));
				}
				DynamicObject depUse = other.getDynamicObject(otherDepreuse);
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
				JSONObject rowJsonObj = new JSONObject((Map<? extends String, ?>) row);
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
		Set<Long> cardChangeMapItems = changeItemMaps.stream().map(t -> t.getLong("cardchgitem")).collect(Collectors.toSet());
		return cardChangeMapItems;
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
				long changeItem = item.getLong("id");
				if (changeItemIdSet.contains(changeItem)) {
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
			String relatedMaterielKey = "";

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
			relatedMaterielKey = processQtyPropOrItemClassProp(changeItemsPK, changeItemsMap, relatedMaterielKey, prop, prefix);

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
					if (StringUtils.isNotEmpty(relatedMaterielKey)) {
						// unitMap keys have the form "bef" + unit field + card id, for example
						// "befunit1001"; checkAftValueQtyPrecision reads them back with the same
						// pattern.
						unitMap.put("bef" + relatedMaterielKey + realcard.getString("id"), realcard.get(relatedMaterielKey));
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
					if (StringUtils.isNotEmpty(relatedMaterielKey)) {
						unitMap.put("bef" + relatedMaterielKey + realcard.getString("id"), fCard.get(relatedMaterielKey));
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


}

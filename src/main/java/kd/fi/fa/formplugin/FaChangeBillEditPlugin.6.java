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
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

@SuppressWarnings("unchecked")
public class FaChangeBillEditPlugin extends AbstractFormPlugin {


	/**
	 * Names of the fields that may not be changed to an empty value; checkMustInputDataIsNull
	 * tests these when changeNo is set.
	 */
	private final List<String> mustFields = FaChangeBillUtil.hasMustField();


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
			Map<String, Object> changeItemsMap, String relatedMaterielKey, IDataEntityProperty prop, String prefix) {
		if (prop instanceof QtyProp) {
			QtyProp qtyProp = (QtyProp) prop;
			relatedMaterielKey = qtyProp.getRelatedUnit();

			Object relChangeItemPK = findChangeItemByTopicAndNumber(changeItemsMap, prefix, relatedMaterielKey);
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
		return relatedMaterielKey;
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
		String depUseNumber = finCard.getString(Fa.dot("depreuse", "name"));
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
		for (Map.Entry<String, Set<String>> entity : changeFieldEnName2value.entrySet()) {
			String enName = entity.getKey();
			Set<String> fieldValueList = entity.getValue().stream()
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




}

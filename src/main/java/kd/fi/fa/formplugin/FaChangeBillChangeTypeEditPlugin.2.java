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
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.calc.FinCardValCalc;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

/**
 *              资产变动变卡处理插件
 *
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

	private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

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
					for (DynamicObject fieldentry : realentryEntries) {
						long curRealCardId = fieldentry.getLong(Fa.id("realcard"));
						if (curRealCardId == realCardId) {
							realEntryDeleteSeq = fieldentry.getInt("seq") - 1;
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

				// The finance card row is found by depreciation use alone; -1 means no finance row
				// exists for it.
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
			DynamicObject entry = ((DynamicObjectCollection) model.getEntryEntity(entityName)).get(rowIndex);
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
		DynamicObject entry = ((DynamicObjectCollection) model.getEntryEntity(entityName)).get(rowIndex);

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
			DynamicObject entry = ((DynamicObjectCollection) getModel().getEntryEntity(entityName)).get(rowIndex);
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
			EntryGrid mainEntryGrid = (EntryGrid) this.getControl("main_changebillentry");
			FaChangeBillUtil.setEntryCellStyleChange(changeNo, false, this.getModel(), mainEntryGrid, "changeitem",
					"main_changebillentry", "m_", changeDataEntities, property);
		}
		if (property.startsWith("o_")) {
			EntryGrid otherEntryGrid = (EntryGrid) this.getControl("other_changebillentry");
			FaChangeBillUtil.setEntryCellStyleChange(changeNo, false, this.getModel(), otherEntryGrid, "changeitem",
					"other_changebillentry", "o_", changeDataEntities, property);
		}
	}

}

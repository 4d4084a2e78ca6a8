/*
 * Base form plugin for fixed-asset bills: it declares the data holders shared by change-bill
 * plugins and a helper that deletes entry rows by card. AssetBook and ChangeTypeItem are
 * Serializable so they can be stored in the page cache. ChangeBillEntry groups the FieldEntry
 * changes of one real card and depreciation use.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 固定资产单据表单插件基类: 变更单插件共用的资产账簿、变更项、变更明细的结构和分录行的清理。
 */
public class FaBillBaseFormPlugin extends AbstractFormPlugin {

	/**
	 * 资产账簿(缓存在页面缓存中, 需可序列化)
	 */
	public static class AssetBook implements Serializable {
		private static final long serialVersionUID = 1L;
		public String orgId;
		public String assetBookId;
		// 折旧用途id
		public String depreuse;
		public String depreuseName;
		// 本位币id
		public String basecurrent;
		// 当前期间id
		public Long curPeriod;
		// 折旧制度id
		public Long depresystem;
		// 是否停用
		public boolean isAbandon;
	}

	/**
	 * 变更项(缓存在页面缓存中, 需可序列化)
	 */
	public static class ChangeTypeItem implements Serializable {
		private static final long serialVersionUID = 1L;
		// 变更项编码(卡片字段)
		public String itemKey;
		public String itemName;
		// 变更项所属卡片: fa_card_real / fa_card_fin
		public String formMeta;
		// 变更单上的字段: 0 变更前, 1 变更后
		public List<String> mapFields;
	}

	/**
	 * 变更明细中同一实物卡片、同一折旧用途的变更
	 */
	public static class ChangeBillEntry {
		public Long realCard;
		public Long finCard;
		public Long depreuse;
		public Long basecurrent;
		public String reason;
		public DynamicObject changeMode;
		public DynamicObject deleteMode;
		public DynamicObject addMode;
		public List<FieldEntry> fieldEntryList;
	}

	/**
	 * 变更明细中的一个字段的变更
	 */
	public static class FieldEntry {
		public String beforeValue;
		public String afterValue;
		// 卡片字段
		public String filedName;
		// 卡片标识
		public String formMeta;
	}

	/**
	 * 删除分录中卡片为指定卡片的行
	 *
	 * @param entityName   分录标识
	 * @param cardKey      卡片字段
	 * @param idStrs       卡片id
	 * @param containsNull 为是时没有卡片的行按卡片id "0" 处理
	 */
	protected void removeOldRows(String entityName, String cardKey, Set<String> idStrs, Boolean containsNull) {
		IDataModel model = this.getModel();
		// Indexes are collected first and deleted in one call, so no deletion shifts rows that are
		// still being scanned.
		List<Integer> rows = new ArrayList<>();
		int rowCount = model.getEntryRowCount(entityName);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject card = (DynamicObject) model.getValue(cardKey, i);
			// A row without a card matches only when containsNull is TRUE and idStrs contains "0";
			// a null containsNull counts as false.
			String cardId = card == null ? (Boolean.TRUE.equals(containsNull) ? "0" : null) : String.valueOf(card.getPkValue());
			if (cardId != null && idStrs.contains(cardId)) {
				rows.add(i);
			}
		}
		// Nothing is deleted when no row matched.
		if (!rows.isEmpty()) {
			model.deleteEntryRows(entityName, rows.stream().mapToInt(Integer::intValue).toArray());
		}
	}
}

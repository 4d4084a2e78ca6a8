/*
 * Resolves the change-field text of an imported change bill to a card property, plus a flag that
 * is true for a real-card field and false for a financial-card field. Text of the form card.field
 * is tried first through parseKey. Otherwise findByDisplayName matches display names, first on the
 * real card and then on the financial card. The overload that takes a change type searches that
 * type's change items before the card-wide search. getItemNumber4ChangeType groups a change type's
 * item numbers by the card they belong to.
 */
package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.fi.fa.common.util.Tuple;

/**
 * 变更单引入工具类
 */
public class FaChangeBillUtils {

    private static final String REAL = "fa_card_real";
    private static final String FIN = "fa_card_fin";

    /**
     * 解析变更字段: “卡片.字段”(如 fa_card_fin.originalval)或字段名称(先实物卡片, 后财务卡片)。
     *
     * @param field 变更字段
     * @return 卡片字段, 是否实物卡片字段
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String field) {
        Tuple<IDataEntityProperty, Boolean> tuple = parseKey(field);
        if (tuple == null) {
            // Real-card names are searched first, so a display name shared by both cards resolves
            // to the real card.
            tuple = findByDisplayName(REAL, field);
        }
        if (tuple == null) {
            tuple = findByDisplayName(FIN, field);
        }
        if (tuple == null) {
            // The message is loaded through ResManager, so it follows the current language.
            throw new KDBizException(String.format(ResManager.loadKDString("找不到变更字段“%s”。",
                    "FaChangeBillUtils_0", "fi-fa-business"), field));
        }
        return tuple;
    }

    /**
     * 解析变更字段, 字段名称先在变更类型的变更项中查找(同名字段以变更类型的为准), 找不到再按卡片字段查找。
     *
     * @param field      变更字段
     * @param changeType 变更类型
     * @return 卡片字段, 是否实物卡片字段
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String field, DynamicObject changeType) {
        Tuple<IDataEntityProperty, Boolean> tuple = parseKey(field);
        if (tuple != null) {
            return tuple;
        }
        // Each change item names its card in topic and its field in number; rows without a change
        // item, or whose property is missing, are passed over.
        for (DynamicObject row : changeType.getDynamicObjectCollection("changetypeentry")) {
            DynamicObject item = row.getDynamicObject("changeitem");
            if (item == null) {
                continue;
            }
            IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(item.getString("topic")).getProperty(item.getString("number"));
            if (prop != null && field.equals(prop.getDisplayName().getLocaleValue())) {
                return new Tuple<>(prop, REAL.equals(item.getString("topic")));
            }
        }
        // When no item matched, the card-wide search runs, and it throws if nothing matches.
        return parseField(field);
    }

    /**
     * 变更类型包含的变更项, 按所属卡片分组
     *
     * @param changeType 变更类型
     * @return 卡片 -> 变更项编码(卡片字段)
     */
    public static Map<String, Set<String>> getItemNumber4ChangeType(DynamicObject changeType) {
        Map<String, Set<String>> result = new HashMap<>(2);
        for (DynamicObject row : changeType.getDynamicObjectCollection("changetypeentry")) {
            DynamicObject item = row.getDynamicObject("changeitem");
            if (item != null) {
                // The HashSet drops a number listed twice for one card.
                result.computeIfAbsent(item.getString("topic"), k -> new HashSet<>()).add(item.getString("number"));
            }
        }
        return result;
    }

    private static Tuple<IDataEntityProperty, Boolean> parseKey(String field) {
        String[] split = field.split("\\.");
        // Exactly two dot-separated parts with a known card prefix are required, e.g.
        // "fa_card_fin.originalval"; anything else is treated as a display name.
        if (split.length != 2 || !(REAL.equals(split[0]) || FIN.equals(split[0]))) {
            return null;
        }
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(split[0]).getProperty(split[1]);
        // An unknown field on a known card also returns null, so the whole text is then looked up
        // as a display name.
        return prop == null ? null : new Tuple<>(prop, REAL.equals(split[0]));
    }

    private static Tuple<IDataEntityProperty, Boolean> findByDisplayName(String entity, String displayName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        // The first property in metadata order whose current-locale display name matches wins;
        // properties without a display name are skipped.
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop.getDisplayName() != null && displayName.equals(prop.getDisplayName().getLocaleValue())) {
                return new Tuple<>(prop, REAL.equals(entity));
            }
        }
        return null;
    }
}

/*
 * Rejects a selection of change items that mixes ones listed in FaChangeItem.IS_ADJUST_DEPRE_CLOSE
 * with ones listed in IS_ADJUST_DEPRE_OPEN. Each item is matched by its "topic.number" key, and
 * items in neither set are ignored.
 */
package kd.fi.fa.business.validator.changeitem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;

/**
 * 变更项选择校验: 只能“追溯调整”的变更项与只能“未来适用”的变更项不能在同一张变更单上变更。
 */
public class ChangeItemSelectValidator {

    /**
     * 校验选择的变更项, 不能同时变更时抛出异常
     *
     * @param changeItemIds 变更项id
     */
    public static void validate(Set<Object> changeItemIds) {
        if (changeItemIds == null || changeItemIds.isEmpty()) {
            return;
        }
        List<String> closeItems = new ArrayList<>();
        List<String> openItems = new ArrayList<>();
        for (DynamicObject item : QueryServiceHelper.query("fa_change_item", "id,name,number,topic",
                new QFilter[] {new QFilter("id", "in", changeItemIds)})) {
            // Example key: topic fa_card_real with number realaccountdate gives
            // "fa_card_real.realaccountdate".
            String key = item.getString("topic") + "." + item.getString("number");
            // The close set is checked first, so an item listed in both sets counts only as close.
            if (FaChangeItem.IS_ADJUST_DEPRE_CLOSE.contains(key)) {
                closeItems.add(item.getString("name"));
            } else if (FaChangeItem.IS_ADJUST_DEPRE_OPEN.contains(key)) {
                openItems.add(item.getString("name"));
            }
        }
        // A conflict needs at least one item of each kind; the message names only the first of
        // each list, in query order.
        if (!closeItems.isEmpty() && !openItems.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("变更项“%1$s”只能追溯调整，“%2$s”只能未来适用，不能同时变更。",
                    "ChangeItemSelectValidator_0", "fi-fa-business", new Object[0]), closeItems.get(0), openItems.get(0)));
        }
    }
}

/*
 * Validates the rows of a fixed-asset change bill's main-book and other-book entries, and builds
 * keys that identify the real cards on those rows. The two string-returning checks run a
 * list-returning row check on the main entry and then on the other entry, and join the first
 * message from each; an empty string means no row failed. Both row checks get the entry's
 * change-type items from the cache, compare each item's before and after fields on every row, and
 * read the "changeNo" flag from the page cache. The index map and the page-cache write both key a
 * row as real-card id, underscore, depreciation-use id.
 */
package kd.fi.fa.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * Change-type validation and change-status checks for the change bill entries,
 * plus helpers that build card-key indexes and cache the selected real cards.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin
{

    /**
     * Receives the ParseException when a row's business date or the card's real account date
     * cannot be reparsed in the day pattern.
     */
    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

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
            DynamicObject isDynamic = BusinessDataServiceHelper.loadSingle("fa_card_dynamic", "id", new QFilter[]{qmasterId, qdepreuse});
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
                    result.add(String.valueOf(errStr));
                    break;
                }

                boolean canAdjust = ChangeBillUtils.canAdjustDepre(befProperty);
                boolean isDynamicCanAdjust = false;
                // Three conditions must all hold: a fa_card_dynamic record exists for the card and
                // depreciation use, the row's adjust flag is off, and
                // ChangeBillUtils.canAdjustDepre accepts this before-field.
                if (isDynamic != null && !isAdjust && canAdjust)
                {
                    isDynamicCanAdjust = true;
                }

                if (isDynamicCanAdjust)
                {
                    String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“未来适用”，不可进行“追溯调整”。", "FaChangeBillChangeTypeEditPlugin_8", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“未来适用”，不可进行“追溯调整”。", "FaChangeBillChangeTypeEditPlugin_9", "fi-fa-formplugin", new Object[0]), rowPos);
                    result.add(String.valueOf(errStr));
                    break;
                }

                // A changed real account date may not fall before a lower bound taken from the
                // org's asset books.
                if (befProperty.indexOf("realaccountdate") > -1)
                {
                    // earliest period begin date per book, then the latest of those across the org's books
                    List<DynamicObject> assetbooks = FaBizUtils.getAsstBooksByOrg(org.getLong("id"));
                    List<Date> periodTypes = new LinkedList<>();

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
                        periodTypes.add(compareDate);
                    }

                    Date compareDate = null;

                    // Takes the latest of the per-book earliest dates. Say book A's periods start
                    // earliest at date a and book B's at a later date b: the bound is then b, and
                    // an after value that falls before b is rejected.
                    for (Date date : periodTypes)
                    {
                        Date temp = date;
                        if (compareDate == null)
                        {
                            compareDate = temp;
                        }
                        else if (temp.after(compareDate))
                        {
                            compareDate = temp;
                        }
                    }

                    // If the after value does not parse, afterDepre keeps the current time.
                    Date afterDepre = new Date();

                    try
                    {
                        afterDepre = datePattern.parse(afterValue.toString());
                    }
                    catch (ParseException e)
                    {
                    }

                    // The emptiness guard means a blank after value never trips this rule.
                    if (afterDepre.before(compareDate) && StringUtils.isNotEmpty(afterValue.toString()))
                    {
                        errorStartDate = true;
                        break;
                    }
                }

                if (befProperty.indexOf("realaccountdate") > -1)
                {
                    Date afterDepre = new Date();

                    try
                    {
                        afterDepre = datePattern.parse(afterValue.toString());
                    }
                    catch (ParseException e)
                    {
                    }

                    // Trips when the after value falls later than the change date. changeDate here
                    // is the value returned by DateUtil.getDateFormat at the start of the method.
                    if (changeDate.compareTo(afterDepre) < 0 && StringUtils.isNotEmpty(afterValue.toString()))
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
                result.add(String.valueOf(errStr));
                return result;
            }

            if (errorEndDate)
            {
                errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。", "FaChangeBillChangeTypeEditPlugin_12", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。", "FaChangeBillChangeTypeEditPlugin_13", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }

            if (errorDepre)
            {
                errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_14", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_15", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }

            if (errorDayDepreChange)
            {
                errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_20", "fi-fa-formplugin", new Object[0]), rowPos) : String.format(ResManager.loadKDString("副账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_21", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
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
        Set<Object> realCardIds = new HashSet<>();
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
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }

            for (DynamicObject dy : model.getEntryEntity("other_changebillentry"))
            {
                DynamicObject realCard = dy.getDynamicObject("o_realcard");
                DynamicObject depreuse = dy.getDynamicObject("o_depreuse");
                if (realCard != null)
                {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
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
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        }

        // When no card was found, the page cache is not written, so any earlier value under this
        // key stays in place.
        if (realCardIds.size() > 0)
        {
            String realCardsStr = SerializationUtils.serializeToBase64(realCardIds);
            this.getPageCache().put("cacherealcardopration", realCardsStr);
        }

    }

}

/*
 * Runs the edit form for a fixed-asset change application. It narrows the lookup (F7) choices for
 * organisation, departments, user, cost centre, applicant department and change type. It also
 * derives the bill's change items from the chosen change type and shows only the before/after
 * entry columns those items map to. Adding rows opens a modal list of real cards; the callback
 * creates one entry row per picked card and copies the card's current values into the "bef_"
 * columns. Two page-cache entries pass state between events: "changeNo" is written in
 * beforeBindData and "change_map_cache" in afterBindData, and later handlers read them back.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaQFilter;

/**
 * The framework calls the overridden hooks in form lifecycle order, so beforeBindData fills the
 * page cache before propertyChanged, afterDoOperation and closedCallBack read "changeNo".
 */
public class FaChangeApplyEditPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeApplyEditPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 变更单组织只显示叶子节点,并按权限过滤
        OrgEdit orgEdit = this.getControl("org");
        orgEdit.setIsOnlyDisplayOrgLeaves(true);
        // beforeOrgSelect adds the permission and asset-organisation filters each time the
        // organisation lookup opens.
        orgEdit.addBeforeF7SelectListener(this::beforeOrgSelect);
        // The department and cost-centre lookups read the organisation when they open, so they
        // filter by the current one.
        registerDept("aft_headusedept");
        registerDept("aft_mgtdept");

        BasedataEdit inUser = this.getControl("aft_headuseperson");
        // The helper configures the after-change user lookup; the same single-select setting is
        // forced directly for the department lookups in registerDept.
        FaF7DeptUtils.setBaseDataSingleSelect(inUser);

        // 过滤成本中心的F7
        BasedataEdit inCostCenter = this.getControl("aft_costcentrer");
        inCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, (DynamicObject) getModel().getValue("org")));

        // Without this registration itemClick would never receive the "main_add_row" button.
        this.addItemClickListeners(new String[]{"main_change_toolbarap"});

        // 申请人部门
        OrgEdit applyDept = this.getControl("applydept");
        applyDept.addBeforeF7SelectListener(evt -> {
            // The applicant department lookup offers only the organisations the current user
            // belongs to, as returned for the current user id.
            List<Long> deptIds = UserServiceHelper.getOrgsUserJoin(UserServiceHelper.getCurrentUserId());
            List<QFilter> qFilters = new ArrayList<>(1);
            qFilters.add(new QFilter("id", "in", deptIds));
            evt.setCustomQFilters(qFilters);
        });
        // 变更类型
        BasedataEdit changeType = this.getControl("changetype");
        // The change-type filter is rebuilt on every lookup opening, so it queries the change-item
        // table each time.
        changeType.addBeforeF7SelectListener(evt -> evt.setCustomQFilters(getChangeTypeFilters()));
    }

    /**
     * 注册部门的监听器
     *
     * @param deptField 部门字段名称
     */
    private void registerDept(String deptField) {
        // The entry collection is fetched once at registration, and the listener indexes it with
        // the event's row, so the grid row number must match the collection position.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("main_changebillentry");
        BasedataEdit afterDept = this.getControl(deptField);
        afterDept.addBeforeF7SelectListener(evt -> {
            // 按所选行卡片的资产单元过滤部门
            DynamicObject selectRow = entryEntity.get(evt.getRow());
            // Each row is expected to already hold a real card, because rows are only created from
            // card selection in closedCallBack; the card's asset unit scopes the department list.
            DynamicObject assetUnit = selectRow.getDynamicObject("realcard").getDynamicObject("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, (DynamicObject) getModel().getValue("org"), assetUnit);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Set after the helper has configured the lookup, so the single-select choice wins
            // over anything the helper set.
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String billStatus = (String) getModel().getValue("billstatus");
        DynamicObjectCollection changeItemMulBasdatas = (DynamicObjectCollection) getModel().getValue("changeitem");
        // Change items are derived only when none are stored and the status is "A", so a saved
        // bill keeps its own list.
        if ((changeItemMulBasdatas == null || changeItemMulBasdatas.isEmpty()) && "A".equals(billStatus)) {
            this.setChangeItems();
            // Deriving change items during binding marks the model dirty; clearing the flag avoids
            // an unsaved-changes prompt on a form the user has not touched.
            this.getModel().setDataChanged(false);
        }

        // 查询系统参数-允许变更单选择非变更类型
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        List<Long> orgIdList = new ArrayList<>(1);
        if (org != null) {
            orgIdList.add(org.getLong("id"));
        }
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        // With no organisation the parameter is treated as false, because the lookup list is empty
        // and the left side of the && short-circuits.
        boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id"));
        // Stored as the text "true" or "false"; every reader parses it back with
        // Boolean.parseBoolean.
        getPageCache().put("changeNo", String.valueOf(changeNo));

        // 根据参数设置变更后是否可编辑
        EntryGrid entryGrid = this.getControl("main_changebillentry");
        // The flag is true here and after operations to style the whole entry. propertyChanged
        // passes false with the changed rows and field name to restyle only those cells.
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, getModel(), entryGrid, "changeitem", "main_changebillentry", "", null, null);

        // 如果参数的值为否,处理资产数量的逻辑
        DynamicObjectCollection changeItems = (DynamicObjectCollection) getModel().getValue("changeitem");
        // The quantity cleanup below runs only when change items exist and the parameter is false.
        if (changeItems == null || changeItems.isEmpty() || changeNo) {
            return;
        }
        boolean assetamountChanged = false; // 变更项是否包含[资产数量]
        for (DynamicObject changeItem : changeItems) {
            DynamicObject changeItemBasedata = changeItem.getDynamicObject("fbasedataid");
            // Items are matched on their number, so only the item numbered "assetamount" triggers
            // the cleanup.
            if ("assetamount".equals(changeItemBasedata.getString("number"))) {
                assetamountChanged = true;
                break;
            }
        }
        if (assetamountChanged) {
            // 移除没有变化的[资产数量]
            DynamicObjectCollection entry = (DynamicObjectCollection) getModel().getValue("main_changebillentry");
            for (DynamicObject entryRow : entry) {
                BigDecimal befAssetAmount = entryRow.getBigDecimal("bef_assetamount");
                BigDecimal aftAssetAmount = entryRow.getBigDecimal("aft_assetamount");
                // An unchanged quantity is blanked; for example, before 3 and after 3 sets after
                // to null, while before 3 and after 5 keeps 5, and an after value already null is
                // left alone.
                if (aftAssetAmount != null && befAssetAmount.compareTo(aftAssetAmount) == 0) {
                    entryRow.set("aft_assetamount", null);
                }
            }
            // Clears the dirty flag again because the blanking above is display preparation, not a
            // user edit.
            getModel().setDataChanged(false);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认填充申请人,申请人部门
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        // New bills default the applicant to the current user and the applicant department to that
        // user's main organisation.
        this.getModel().setValue("appliantid", currentUser.getLong("id"));
        this.getModel().setValue("applydept", UserServiceHelper.getUserMainOrgId(currentUser.getLong("id")));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化时每列的按变更项控制显示
        changeFieldInit();
        // 缓存卡片变更映射项,用于真实卡片过滤
        DynamicObjectCollection changeItemMaps =
                QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[0]);
        // Collects the card-side item of every change-map row; getSelectFilter later checks the
        // selected change items against this set.
        Set<Object> cardChangeMapItems =
                changeItemMaps.stream()
                        .map(t -> t.get("cardchgitem"))
                        .collect(Collectors.toSet());
        Long realAccountDataChangeItemId = getRealAccountDataChangeItemId();
        // The real-account-date item is added to the set, so selecting it also triggers the
        // lease-card exclusion in getSelectFilter.
        cardChangeMapItems.add(realAccountDataChangeItemId);
        // The page cache stores strings, so the set is serialised to Base64 here and deserialised
        // in getSelectFilter.
        String cacheString = SerializationUtils.serializeToBase64(cardChangeMapItems);
        getPageCache().put("change_map_cache", cacheString);
    }

    /**
     * Looks up the id of the change item numbered "realaccountdate" whose topic is "fa_card_real".
     */
    private Long getRealAccountDataChangeItemId() {
        DynamicObject changeItem = QueryServiceHelper.queryOne("fa_change_item", "id",
                new QFilter[]{
                        new QFilter("number", "=", "realaccountdate"),
                        new QFilter("topic", "=", "fa_card_real")
                });
        return changeItem.getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("changetype".equals(name)) {
            // The entry columns and copied values depend on the change type, so changing it
            // discards every entry row before the items and visible columns are rebuilt.
            getModel().deleteEntryData("main_changebillentry");
            this.setChangeItems();
            // 按照变更项控制列显示
            changeFieldInit();
        } else if ("aft_headuseperson".equals(name)) {
            // 根据变更后使用人带出其主部门
            ChangeData[] changeData = e.getChangeSet();
            // One change can cover several rows, and each row gets its own department from its own
            // new user.
            for (ChangeData data : changeData) {
                DynamicObject aftUsePerson = (DynamicObject) data.getNewValue();
                if (aftUsePerson != null) {
                    Long dpt_id = UserServiceHelper.getUserMainOrgId(aftUsePerson.getLong("id"));
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    DynamicObject assetUnit = ((DynamicObject) this.getModel().getValue("realcard", data.getRowIndex())).getDynamicObject("assetunit");
                    // The user's main department is written only when the helper accepts it for
                    // the organisation and asset unit; otherwise the row's current department
                    // stays.
                    if (FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, dpt_id)) {
                        this.getModel().setValue("aft_headusedept", dpt_id, data.getRowIndex());
                    }
                }
            }
        } else if ("org".equals(name)) {
            // Only the first change entry is read, because the header organisation has a single
            // value.
            Object org = e.getChangeSet()[0].getNewValue();
            if (org == null) {
                // 如果清空了变更组织，则清空变更单分录
                getModel().deleteEntryData("main_changebillentry");
            }
        }

        // Any field starting with "aft_" restyles just the rows in the change set, using the
        // parameter cached in beforeBindData.
        if (StringUtils.isNotEmpty(name) && name.startsWith("aft_")) {
            String changeNo = getPageCache().get("changeNo");
            List<DynamicObject> changeDataEntities = Arrays.stream(e.getChangeSet())
                    .map(RowDataEntity::getDataEntity)
                    .collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl("main_changebillentry");
            FaChangeBillUtil.setEntryCellStyleChange(Boolean.parseBoolean(changeNo), false, getModel(), entryGrid, "changeitem", "main_changebillentry", "", changeDataEntities, name);
        }
    }

    /**
     * 属性初始化时控制显示与否
     */
    private void changeFieldInit() {
        // Every before/after column is hidden first, so columns from a previous change type do not
        // stay visible.
        List<String> fields = getChangedFields();
        for (String field : fields) {
            this.getView().setVisible(false, new String[]{field});
        }

        DynamicObjectCollection changeItems = (DynamicObjectCollection) this.getModel().getValue("changeitem");
        for (DynamicObject changeItem : changeItems) {
            DynamicObject basedata = changeItem.getDynamicObject("fbasedataid");
            String fieldName = basedata.getString("number");
            String fieldKey = basedata.getString("changeapplykey");

            // A key that is null, empty or a single space counts as blank. For example, item
            // "assetamount" with a blank key shows bef_assetamount and aft_assetamount, while a
            // key k shows bef_k and aft_k, letting several items share one column pair.
            if (fieldKey == null || fieldKey.isEmpty() || fieldKey.equals(" ")) {
                // 保留自身属性,一般都是保留自身属性
                this.getView().setVisible(true, new String[]{"bef_" + fieldName, "aft_" + fieldName});
            } else {
                // 包含不同与自身属性,因为会有相同的字段合并在变更单的列
                this.getView().setVisible(true, new String[]{"bef_" + fieldKey, "aft_" + fieldKey});
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the add-row button is handled. A change type must be chosen first because the card
        // filter and the copied columns depend on the change items.
        if (itemKey.equals("main_add_row")) {
            DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
            if (changeType == null) {
                String errMsg = ResManager.loadKDString("请先选择变更类型。", "FaChangeApplyPlugin_1", "fi-fa-formplugin");
                this.getView().showErrorNotification(errMsg);
            } else {
                this.showRealCard();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String type = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        // Every operation except "close" reapplies the cell styling below.
        List<String> doOperateType = Collections.singletonList("close");
        if (!doOperateType.contains(type)) {
            // An id of 0 means the bill has not been saved, so the entry styling is skipped for
            // unsaved bills.
            if (getModel().getDataEntity().getLong("id") != 0) {
                String changeNo = getPageCache().get("changeNo");
                EntryGrid entryGrid = this.getControl("main_changebillentry");
                FaChangeBillUtil.setEntryCellStyleChange(Boolean.parseBoolean(changeNo), true, getModel(), entryGrid, "changeitem", "main_changebillentry", "", null, null);
                this.getView().updateView("main_changebillentry");
            }
        }
        // The whole view is refreshed after any operation, including close.
        this.getView().updateView();
    }

    private void beforeOrgSelect(BeforeF7SelectEvent evt) {
        // The allowed organisations come from the permission helper for the "fa_change_dept"
        // entity.
        List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_change_dept", "47156aff000000ac");
        QFilter qFilter = new QFilter("id", "in", orgs);
        // Filters are appended to the lookup's own list in place, so they combine with any filters
        // already present.
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        DynamicObject assetOrg = (DynamicObject) this.getModel().getValue("assetorg");
        if (assetOrg != null) {
            // The candidates are the organisations that OrgUnitServiceHelper.getFromOrgs returns
            // for the asset organisation, intersected with the permitted list added below.
            List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09", assetOrg.getLong("id"), "10", true);
            filters.add(new QFilter("id", "in", fromOrgList));
            filters.add(qFilter);
        } else {
            // Without an asset organisation, "1 != 1" matches no row, so the lookup opens empty.
            filters.add(QFilter.of("1 != 1"));
        }
    }

    // 显示真实卡片F7
    private void showRealCard() {
        // Opens a multi-select card list; the "realcard" action id set below is what
        // closedCallBack matches on.
        ListShowParameter param = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        param.setCloseCallBack(new CloseCallBack(this, "realcard"));
        param.setHasRight(true);
        param.setListFilterParameter(new ListFilterParameter(getSelectFilter(), null));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fa_realcard_listf7");
        getView().showForm(param);
    }

    private List<QFilter> getSelectFilter() {
        IDataModel model = this.getModel();
        List<QFilter> rangeFilterList = new ArrayList<>();
        Set<Object> realCardIds = new HashSet<>();
        // Cards already in the entry are excluded, so the same card cannot be added twice.
        Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", null);
        realCardIds.addAll(mRealCardIds);
        if (realCardIds.size() > 0) {
            rangeFilterList.add(new QFilter("id", "not in", realCardIds));
        }
        long orgId = (long) model.getValue("org_id");
        // Cards are limited to the bill's organisation, and FaQFilter adds the shared real-card
        // lookup conditions for "fa_change_dept".
        rangeFilterList.add(new QFilter("org", "=", orgId));
        FaQFilter.realCardF7CommonFilter(rangeFilterList, orgId, "fa_change_dept");

        // 如果选中的变更项中包含了租赁信息中的变更项时，则真实卡片中不能选择已生成租赁资产卡片的卡片
        String changeMapStr = this.getPageCache().get("change_map_cache");
        // This relies on afterBindData having cached the set before the add-row button can be
        // used.
        Set<Object> cardChangeMapItems = (Set<Object>) SerializationUtils.deSerializeFromBase64(changeMapStr);
        Set<Object> changeItems = getChangeItems();
        // If any selected change item is a card-side mapped item or the real-account-date item,
        // cards whose source flag is "LEASECONTRACT" or "INITLEASECONTRACT" are excluded.
        if (CollectionUtils.containsAny(changeItems, cardChangeMapItems)) {
            rangeFilterList.add(new QFilter("sourceflag", "not in", new String[]{"LEASECONTRACT", "INITLEASECONTRACT"}));
        }

        return rangeFilterList;
    }

    /**
     * Returns the primary keys of the selected change items, so they can be compared with the
     * cached change-map ids.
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

    /**
     * Walks the rows of the given entry and collects the primary keys of their real cards,
     * skipping empty rows. When a map is passed it also records card number to id; the caller in
     * this code passes null.
     */
    Set<Object> getReadCardIDByEntity(String entityName, Map<String, Long> number2RealIdMap) {
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        int rowcount = model.getEntryRowCount(entityName);
        for (int i = 0; i < rowcount; i++) {
            DynamicObject realCard = (DynamicObject) model.getValue("realcard", i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
                if (number2RealIdMap != null) {
                    number2RealIdMap.put(realCard.getString("number"), realCard.getLong("id"));
                }
            }
        }

        return realCardIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // Only the card lookup's callback with a row collection is processed; a cancelled lookup
        // or other action ids are ignored.
        if ("realcard".equals(evt.getActionId()) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
            DynamicObjectCollection changeItems = (DynamicObjectCollection) this.getModel().getValue("changeitem");
            // 准备一个特殊的存储,用于新增行中,变更前的列名相同的可以直接赋值,列名不同的到时候在对应的字段赋值
            Map<String, String> assignFieldsMap = new HashMap<>(changeItems.size());
            // 变更项编码与变更单列的对应关系
            for (DynamicObject objdata : changeItems) {
                DynamicObject changeItem = objdata.getDynamicObject("fbasedataid");
                if (changeItem.getString("changeapplykey") != null && !changeItem.getString("changeapplykey").isEmpty()) {
                    assignFieldsMap.put(changeItem.getString("number"), changeItem.getString("changeapplykey"));
                }
            }
            List<String> entryFields = getEntryFields();
            String changeNo = getPageCache().get("changeNo");
            for (ListSelectedRow row : returnDataList) {
                // Each picked card gets a new row, and setting the card by primary key lets the
                // model load the card object read back below.
                int index = this.getModel().createNewEntryRow("main_changebillentry");
                this.getModel().setValue("realcard", row.getPrimaryKeyValue(), index);
                for (DynamicObject obj : changeItems) {
                    DynamicObject item = obj.getDynamicObject("fbasedataid");
                    String field = item.getString("number");
                    // 变更前的属性赋值
                    DynamicObject realCard = (DynamicObject) this.getModel().getValue("realcard", index);

                    // 属性名称完全一致的处理方式
                    if (entryFields.contains("bef_" + field)) {
                        // 变更明细有对应的属性,先给变更前的字段赋值
                        this.getModel().setValue("bef_" + field, realCard.get(field), index);

                        // 变更后也有属性且参数为是时,变更后默认取变更前的值
                        if (entryFields.contains("aft_" + field) && Boolean.parseBoolean(changeNo)) {
                            // The after value is prefilled only when the parameter is true; for
                            // example, a card value of 5 gives bef 5 and aft 5 when true, but only
                            // bef 5 when false.
                            this.getModel().setValue("aft_" + field, realCard.get(field), index);
                        }
                    } else if (assignFieldsMap.containsKey(field)) {
                        // 变更明细有合并列的逻辑,所以变更前的值填入合并列
                        this.getModel().setValue("bef_" + assignFieldsMap.get(field), realCard.get(field), index);

                        // 变更项有对应属性,但是和变更前的对应列不一致的列,则不能自动赋值
                    }
                }
            }
        }

    }

    /**
     * Accepts an item only when its topic is "fa_card_real", its number is not forbidden, and the
     * entry has a "bef_" column named by its number or by its change-apply key.
     */
    private boolean check(DynamicObject changeItem) {
        // 必须是属于真实卡片列
        String changeSource = changeItem.getString("topic");

        // 变更项包含变更前 或者 包含与之关联的键名
        List<String> entryFields = getEntryFields();
        boolean result = false;
        if ("fa_card_real".equals(changeSource) && !getForbiddenList().contains(changeItem.getString("number"))) {
            result = true;
        }
        if (!entryFields.contains("bef_" + changeItem.getString("number")) && !entryFields.contains("bef_" + changeItem.getString("changeapplykey"))) {
            result = false;
        }
        return result;
    }

    // 获取变更单分录所有字段
    private List<String> getEntryFields() {
        // Reads the entry's property names from metadata on every call, so any property of
        // "main_changebillentry" is listed, not only grid columns.
        List<String> propertyList = new ArrayList<>(50);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getAllEntities().get("main_changebillentry").getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            propertyList.add(propertyName);
        }
        return propertyList;
    }

    // 获取所有前后变化的字段,用于初始化的时候先全部隐藏
    private List<String> getChangedFields() {
        List<String> fields = new ArrayList<>(30);
        List<String> entryFields = getEntryFields();
        for (String field : entryFields) {
            // The test uses contains rather than a prefix check, so any property with "bef_" or
            // "aft_" anywhere in its name is treated as a change column.
            if (!field.contains("bef_") && !field.contains("aft_")) {
                continue;
            }
            fields.add(field);
        }
        return fields;
    }

    // 设置变更项
    private void setChangeItems() {
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        // A null change type clears the change items; otherwise the item ids listed in the type's
        // entry are queried and filtered through check.
        if (changeType != null) {
            DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
            List<Long> ids = new ArrayList<>(changeTypeEntry.size());
            for (DynamicObject entryRow : changeTypeEntry) {
                DynamicObject changeItem = entryRow.getDynamicObject("changeitem");
                ids.add(changeItem.getLong("id"));
            }

            DynamicObjectCollection query = QueryServiceHelper.query("fa_change_item", "id,topic,number,name,changeapplykey", new QFilter[]{
                    new QFilter("id", "in", ids)
            });
            List<Long> setItems = new ArrayList<>(query.size());
            for (DynamicObject obj : query) {
                if (check(obj)) {
                    setItems.add(obj.getLong("id"));
                }
            }
            // Sets the multi-value change-item field to the ids that passed check.
            this.getModel().setValue("changeitem", setItems.toArray());
        } else {
            this.getModel().setValue("changeitem", null);
        }
    }

    // 过滤变更类型,包含真实卡片字段变更项的变更类型才显示
    private List<QFilter> getChangeTypeFilters() {
        List<QFilter> list = new ArrayList<>(1);
        List<String> forbiddenList = getForbiddenList();
        // The allowed items are real-card items whose number is not in the forbidden list.
        QFilter changeItemFilter = new QFilter("topic", "=", "fa_card_real").and("number", "not in", forbiddenList);
        DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item", "id",
                new QFilter[]{
                        changeItemFilter
                });
        List<Long> itemIds = new ArrayList<>(changeItems.size());
        changeItems.forEach(item -> itemIds.add(item.getLong("id")));
        // A change type is offered when any row of its entry references one of the allowed items.
        list.add(new QFilter("changetypeentry.changeitem", "in", itemIds));
        return list;
    }

    // 一些不显示出来的字段
    private List<String> getForbiddenList() {
        // Lists card field numbers that may never become change items; both check and
        // getChangeTypeFilters rely on it.
        List<String> fields = new ArrayList<>(28);
        fields.add("barcoderule");
        fields.add("srcbillnumber");
        fields.add("sourceentrysplitseq");
        fields.add("sourceentryid");
        fields.add("numberrule");
        fields.add("numberruleexist");
        fields.add("billnocoderuleexist");
        fields.add("billnocoderuleexist");
        fields.add("isbak");
        fields.add("masterid");
        fields.add("masterid");
        fields.add("sourceflag");
        fields.add("isexischangednumber");
        fields.add("isexischangedbillo");
        fields.add("isexischangedbar");
        fields.add("isimport");
        fields.add("srcbillid");
        fields.add("srcbillentityname");
        fields.add("barcoderecovery");
        fields.add("billnorecovery");
        fields.add("numberrecovery");
        fields.add("billstatus");
        fields.add("mergedcard");
        fields.add("originaldata");
        fields.add("radiogroupfield");
        fields.add("barcoderuleexist");
        fields.add("billnocoderule");
        fields.add("realaccountdate");
        return fields;
    }
}

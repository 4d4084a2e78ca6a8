/*
 * Stand-in for the kd.bos platform (not the platform itself): a bill's view. It records what a
 * person would see (fields shown, hidden, enabled or locked; notifications and messages; forms
 * shown; lookups with their filters and rows) and routes clicks, lookups, closes and operations to
 * the form's plug-ins.
 */
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.*;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.*;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Convert;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BillView implements IFormView {
    private final MainEntityType type;
    private final BillModel model;
    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> out = new ArrayList<>();
    private final Map<String, String> states = new TreeMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private IFormView parentView;

    public BillView(MainEntityType type, FormShowParameter parameter) {
        this.type = type;
        this.parameter = parameter;
        this.model = new BillModel(type, this);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public BillModel getModel() {
        return model;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return type.getName();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public String getPageId() {
                return pageId;
            }
        };
    }

    /** The views open in this session, by page id. */
    private static final Map<String, IFormView> PAGES = new HashMap<>();

    /** Registers the view as an open page of the session. */
    public void open() {
        PAGES.put(pageId, this);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public String toString() {
        return "FormView-" + type.getName() + "-" + pageId;
    }

    /** Sets a control's state as the person sees it (e.g. "collapsed"). */
    public void state(String key, String state) {
        states.put(key, state);
    }

    /** The client calls a control's method: "visible" shows or hides columns of an entry grid. */
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast((IClientViewProxy) (key, method, args) -> {
            if (!"visible".equals(method)) {
                throw new UnsupportedOperationException("client method " + method);
            }
            for (Object arg : (Object[]) args[0]) {
                for (Map<String, Object> column : (List<Map<String, Object>>) ((Map<String, Object>) arg).get("v")) {
                    // the "<field>_id" names of reference fields have no column of their own
                    if (!(type.findProperty((String) column.get("k")) instanceof kd.bos.dataentity.metadata.dynamicobject.RefIdProperty)) {
                        setVisible((Boolean) column.get("vi"), (String) column.get("k"));
                    }
                }
            }
        });
    }

    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    /** A person deletes rows of an entry: the plug-ins are told before and after. */
    public void deleteRows(String entry, int... rows) {
        EntryProp prop = (EntryProp) type.getProperty(entry);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(new BeforeDeleteRowEventArgs(prop, rows));
        }
        model.deleteEntryRows(entry, rows);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs());
        }
    }

    /** A line of what the person sees. */
    public void record(String line) {
        out.add(line);
    }

    /** The lines recorded since the last call. */
    public List<String> takeOutput() {
        List<String> lines = new ArrayList<>(out);
        out.clear();
        return lines;
    }

    /** Each control's state: shown or hidden, enabled or locked. */
    public Map<String, String> states() {
        return new TreeMap<>(states);
    }

    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = create(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control create(String key) {
        String kind = type.getControls().get(key);
        if (kind != null) {
            switch (kind.split(":")[0]) {
                case "toolbar": return new Toolbar();
                case "entrygrid": return new EntryGrid();
                case "advcontainer": return new kd.bos.form.container.AdvContainer();
                case "cardentry": return new kd.bos.form.cardentry.CardEntry();
                case "tab": return new kd.bos.form.container.Tab();
                case "label": return new kd.bos.form.control.Label();
                default: return new Control();
            }
        }
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            return null;
        }
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p instanceof OrgProp) {
            return new OrgEdit();
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof DateProp) {
            return new DateEdit();
        }
        if (p instanceof DecimalProp) {
            return new DecimalEdit();
        }
        return p instanceof TextProp ? new TextEdit() : new FieldEdit();
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            states.put(key + " visible", visible ? "shown" : "hidden");
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            states.put(key + " enable", enable ? "enabled" : "locked");
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            states.put(key + "[" + row + "] enable", enable ? "enabled" : "locked");
        }
    }

    public void showErrorNotification(String message) {
        record("error notification: " + message);
    }

    public void showTipNotification(String message) {
        record("tip notification: " + message);
    }

    public void showMessage(String message) {
        record("message: " + message);
    }

    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        StringBuilder s = new StringBuilder("form shown: " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ")");
        if (!p.getCustomParams().isEmpty()) {
            s.append(" params ").append(p.getCustomParams());
        }
        if (p.getCloseCallBack() != null) {
            s.append(" callback ").append(p.getCloseCallBack().getActionId());
        }
        if (p instanceof kd.bos.bill.BillShowParameter) {
            s.append(" pk ").append(((kd.bos.bill.BillShowParameter) p).getPkId()).append(' ').append(p.getStatus());
        }
        record(s.toString());
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            recordList(lp.getBillFormId(), lp.getListFilterParameter().getQFilters(), false);
        }
    }

    private void recordList(String entity, List<QFilter> filters, boolean onlyLeaves) {
        record("  list of " + entity + " where " + (filters.isEmpty() ? "(all)" : filters.stream().map(String::valueOf).collect(Collectors.joining("; "))));
        List<DynamicObject> rows = Query.objects(entity, filters.toArray(new QFilter[0]), null);
        if (onlyLeaves) {
            // leaves of the tree the list shows: rows that are no other shown row's parent
            List<Object> parents = rows.stream().map(o -> o.getLong("parent_id")).collect(Collectors.toList());
            rows.removeIf(o -> parents.contains(o.getPkValue()));
        }
        record("  rows: " + rows.stream().map(Convert::show).collect(Collectors.joining(", ", "[", "]")));
    }

    /** A person opens the lookup (F7) of a field in a row. */
    public void lookup(String field, int row) {
        // a lookup opening is a request of its own: the plug-ins register their listeners anew,
        // so what a listener captured at registration is read from the model as it is now
        controls.values().forEach(Control::clearListeners);
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(e));
        BasedataEdit edit = getControl(field);
        IDataEntityProperty p = type.findProperty(field);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId();
        ListShowParameter lp = ShowFormHelper.createShowListForm(entity, p instanceof MulBasedataProp);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, row, lp);
        for (BeforeF7SelectListener l : edit.listeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(evt);
        }
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        filters.addAll(evt.getCustomQFilters());
        record("lookup " + field + (row >= 0 ? "[" + row + "]" : "") + (lp.isMultiSelect() ? " (multi select)" : " (single select)"));
        recordList(entity, filters, edit instanceof OrgEdit && ((OrgEdit) edit).isOnlyDisplayOrgLeaves());
    }

    /** A person clicks a toolbar item or a button. */
    public void click(String key) {
        String kind = type.getControls().getOrDefault(key, "");
        if (kind.startsWith("item:")) {
            Control bar = getControl(kind.substring(5));
            for (ItemClickListener l : bar.listeners(ItemClickListener.class)) {
                l.itemClick(new ItemClickEvent(bar, key, key));
            }
        } else {
            Control c = getControl(key);
            for (ClickListener l : c.listeners(ClickListener.class)) {
                l.click(new EventObject(c));
            }
        }
    }

    /** The form shown with a close callback of that id is closed, returning the data. */
    public void close(String actionId, Object returnData) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = shownForms.get(i);
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                for (AbstractFormPlugin plugin : plugins) {
                    if (plugin == p.getCloseCallBack().getPlugin() || plugin.getClass().getName().equals(p.getCloseCallBack().getClassName())) {
                        plugin.closedCallBack(new ClosedCallBackEvent(this, actionId, returnData));
                    }
                }
                shownForms.remove(i);
                return;
            }
        }
        throw new IllegalStateException("no form shown with callback " + actionId);
    }

    public void updateView() {
    }

    /** Binds the bill to the form again: beforeBindData and afterBindData on every plug-in. */
    public void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        parameter.setStatus(status);
        record("status " + status);
    }

    /** A changed display property of a control (e.g. the scale "sc" of a decimal field); recorded as its state. */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        states.put(key + " metadata", "metadata " + metadata);
    }

    private final Map<String, kd.bos.form.ConfirmCallBackListener> confirms = new HashMap<>();

    public void showConfirm(String message, String detail, kd.bos.form.MessageBoxOptions options,
            kd.bos.form.ConfirmTypes types, kd.bos.form.ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        record("confirm " + listener.getCallBackId() + " (" + options + "): " + message);
    }

    /** A person answers the confirm shown under the callback id; its plug-in hears the answer. */
    public void confirm(String callBackId, kd.bos.form.MessageBoxResult result) {
        kd.bos.form.ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            throw new IllegalStateException("no confirm shown with callback " + callBackId);
        }
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new kd.bos.form.events.MessageBoxClosedEvent(this, callBackId, result));
    }

    /** A person clicks a row of an entry: the row becomes current, then the entry's row-click listeners hear it. */
    public void rowClick(String entry, int row) {
        Control c = getControl(entry);
        model.setEntryCurrentRowIndex(entry, row);
        for (kd.bos.form.control.events.RowClickEventListener l : c.listeners(kd.bos.form.control.events.RowClickEventListener.class)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(c, row));
        }
    }

    /** A person selects a tab page (a control of kind "tabpage:<tab>"); the tab's listeners hear it. */
    public void selectTab(String tabPage) {
        Control tab = getControl(type.getControls().getOrDefault(tabPage, "").replaceFirst("^tabpage:", ""));
        for (kd.bos.form.control.events.TabSelectListener l : tab.listeners(kd.bos.form.control.events.TabSelectListener.class)) {
            l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(tab, tabPage));
        }
    }

    /** A person clicks a field shown as a link (in a row of its entry); the link listeners of the field or its entry hear it. */
    public void hyperLink(String field, int row) {
        IDataEntityProperty p = type.findProperty(field);
        Control c = getControl(p.getParent() instanceof kd.bos.entity.EntryType ? p.getParent().getName() : field);
        for (kd.bos.form.events.HyperLinkClickListener l : c.listeners(kd.bos.form.events.HyperLinkClickListener.class)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(c, field, row));
        }
    }

    /** The client reports an event by name (e.g. a pressed shortcut) to every plug-in. */
    public void customEvent(String eventName, String eventArgs) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.customEvent(new kd.bos.form.events.CustomEventArgs(this, eventName, eventArgs));
        }
    }

    public void updateView(String key) {
    }

    /** Runs an operation: the plug-ins may cancel it before; save, submit, audit, unaudit and delete do their work. */
    public void invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey);
        op.setEntityId(type.getName());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("operation " + operateKey + ": cancelled");
            return;
        }
        DynamicObject data = model.getDataEntity();
        // save-and-new and submit-and-new do their operation, then give the page a new bill
        boolean andNew = operateKey.endsWith("andnew");
        String work = andNew ? operateKey.substring(0, operateKey.length() - "andnew".length()) : operateKey;
        String status = null;
        switch (work) {
            case "submit": status = "B"; break;
            case "audit": status = "C"; break;
            case "unaudit":
            case "unsubmit": status = "A"; break;
            default: break;
        }
        if (status != null && data.containsProperty("billstatus")) {
            data.set("billstatus", status);
        }
        if ("delete".equals(work)) {
            Store.delete(type.getName(), data.getPkValue());
        } else if (status != null || "save".equals(work)) {
            Store.save(data);
            model.setDataChanged(false);
        }
        record("operation " + operateKey + ": done, id " + data.getPkValue());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(op));
        }
        if (andNew) {
            model.createNewData();
            EventObject e = new EventObject(this);
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
            bind();
            record("new bill");
        }
    }
}

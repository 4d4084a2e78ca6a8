/*
 * Part of the stand-in host for the kd.bos platform (not the platform itself): opens a form by its
 * id, creates the plug-ins its schema lists and runs their lifecycle: registerListener, preOpenForm,
 * initialize, afterCreateNewData (new bill) or afterLoadData (opened by key), beforeBindData, afterBindData.
 */
package kd.bos.host;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;

public class Forms {
    public static BillView open(String formId, Object pk, Map<String, Object> params) {
        return open(formId, pk, params, (IFormView) null);
    }

    /** As above, opened from a page of another form (a page without data of its own) when parentFormId is given, shown with parentParams. */
    public static BillView open(String formId, Object pk, Map<String, Object> params, String parentFormId,
                                Map<String, Object> parentParams) {
        BillView parent = null;
        if (parentFormId != null) {
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId(parentFormId);
            if (parentParams != null) {
                pp.setCustomParams(parentParams);
            }
            parent = new BillView(EntityMetadataCache.getDataEntityType(parentFormId), pp);
            parent.open();
        }
        return open(formId, pk, params, parent);
    }

    private static BillView open(String formId, Object pk, Map<String, Object> params, IFormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (params != null) {
            p.setCustomParams(params);
        }
        if (parent != null) {
            p.setParentFormId(parent.getFormShowParameter().getFormId());
            p.setParentPageId(parent.getPageId());
        }
        BillView view = view(EntityMetadataCache.getDataEntityType(formId), p);
        view.setParentView(parent);
        return run(view, pk);
    }

    /** Runs the lifecycle of a view on a new bill (no key) or on the stored bill of that key. */
    private static BillView run(BillView view, Object pk) {
        MainEntityType type = view.getModel().getDataEntityType();
        FormShowParameter p = view.getFormShowParameter();
        String formId = p.getFormId();
        // opening a page is a request of its own: nothing kept for an earlier one's thread carries over
        ThreadCache.clear();
        view.open();
        DynamicObject data = pk == null ? new DynamicObject(type) : Store.load(formId, pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + formId + " with id " + pk);
        }
        if (pk == null && data.containsProperty("creator")) {
            // a new bill's creator is the current user
            data.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
        }
        view.getModel().setDataEntity(data);
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(plugin -> plugin.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.preOpenForm(pre);
        }
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        if (pk == null) {
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(e));
        } else {
            view.getPlugins().forEach(plugin -> plugin.afterLoadData(e));
        }
        view.bind();
        return view;
    }

    /** A view of the form with the plug-ins its schema lists, each given the view. */
    public static BillView view(MainEntityType type, FormShowParameter p) {
        BillView view = new BillView(type, p);
        for (String className : type.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return view;
    }
}

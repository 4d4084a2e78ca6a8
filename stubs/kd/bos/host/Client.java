/*
 * The stand-in host's client (part of the stand-in for the kd.bos platform, not the platform
 * itself): reads a scenario file, loads the preset data and the scenario's data into the store,
 * sets the user, opens the form, plays the steps and prints what a person would see.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.RefIdProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.bill.BillView;

public class Client {
    private final PrintStream out;
    private BillView view;
    private String formId;

    public Client(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        new Client(System.out).run(JSON.parseObject(Files.readString(Path.of(args[0]))));
    }

    /** Loads the preset data and a scenario's data into a cleared store and sets the user. */
    public static void load(JSONObject scenario) {
        Store.clear();
        try (InputStream in = Client.class.getResourceAsStream("/data/preset.json")) {
            insertAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (scenario.containsKey("data")) {
            insertAll(scenario.getJSONObject("data"));
        }
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
    }

    private static void insertAll(JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object record : (JSONArray) e.getValue()) {
                Store.insert(e.getKey(), (JSONObject) record);
            }
        }
    }

    public BillView run(JSONObject scenario) {
        load(scenario);
        formId = scenario.getString("form");
        if (scenario.containsKey("form") && !scenario.getBooleanValue("importOnly")) {
            // "parent" names the form of the page it is opened from, or gives {"form": ..., "params": {...}}
            JSONObject parent = scenario.get("parent") instanceof JSONObject ? scenario.getJSONObject("parent")
                    : new JSONObject(Map.of("form", String.valueOf(scenario.get("parent"))));
            step("open " + scenario.getString("form"), () -> view = Forms.open(scenario.getString("form"),
                    scenario.get("pk"), scenario.getJSONObject("params"),
                    scenario.get("parent") == null ? null : parent.getString("form"), parent.getJSONObject("params")));
        }
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject s = steps.getJSONObject(i);
            step(s.toJSONString(), () -> play(s));
        }
        if (view != null) {
            out.println("== bill " + view.getEntityId() + (view.getModel().getDataChanged() ? " (changed)" : ""));
            print(view.getModel().getDataEntity(), "  ");
        }
        return view;
    }

    private void play(JSONObject s) {
        if (s.containsKey("set")) {
            String field = s.getString("set");
            Object value = s.get("value") instanceof JSONArray ? s.getJSONArray("value").toArray() : s.get("value");
            if (s.containsKey("row")) {
                IDataEntityProperty p = view.getModel().getProperty(field);
                view.getModel().setEntryCurrentRowIndex(p.getParent().getName(), s.getIntValue("row"));
                view.getModel().setValue(field, value, s.getIntValue("row"));
            } else {
                view.getModel().setValue(field, value);
            }
        } else if (s.containsKey("click")) {
            view.click(s.getString("click"));
        } else if (s.containsKey("f7")) {
            view.lookup(s.getString("f7"), s.containsKey("row") ? s.getIntValue("row") : -1);
        } else if (s.containsKey("close")) {
            Object data = s.get("data");
            if (s.containsKey("rows")) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                s.getJSONArray("rows").forEach(pk -> rows.add(new ListSelectedRow(Convert.key(pk))));
                data = rows;
            }
            view.close(s.getString("close"), data);
        } else if (s.containsKey("operate")) {
            view.invokeOperation(s.getString("operate"));
        } else if (s.containsKey("import")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            s.getJSONArray("import").forEach(r -> rows.add((JSONObject) r));
            Map<String, Object> option = s.containsKey("option") ? s.getJSONObject("option") : new JSONObject();
            Importer.run(s.containsKey("form") ? s.getString("form") : formId, rows, option).forEach(line -> out.println("  " + line));
        } else if (s.containsKey("list")) {
            for (DynamicObject o : Store.loadAll(s.getString("list"))) {
                out.println("  " + s.getString("list") + " " + o.getPkValue() + ":");
                print(o, "    ");
            }
        } else if (s.containsKey("confirm")) {
            view.confirm(s.getString("confirm"), kd.bos.form.MessageBoxResult.valueOf(s.getString("result")));
        } else if (s.containsKey("rowclick")) {
            view.rowClick(s.getString("rowclick"), s.getIntValue("row"));
        } else if (s.containsKey("tab")) {
            view.selectTab(s.getString("tab"));
        } else if (s.containsKey("link")) {
            view.hyperLink(s.getString("link"), s.containsKey("row") ? s.getIntValue("row") : 0);
        } else if (s.containsKey("custom")) {
            view.customEvent(s.getString("custom"), s.getString("args"));
        } else if (s.containsKey("deleterow")) {
            view.deleteRows(s.getString("deleterow"), s.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
        } else if (s.containsKey("reopen")) {
            view = Forms.open(view.getEntityId(), view.getModel().getDataEntity().getPkValue(), null);
        } else {
            throw new IllegalArgumentException("unknown step " + s);
        }
    }

    private void step(String title, Runnable action) {
        out.println("> " + title);
        Map<String, String> before = view == null ? Map.of() : view.states();
        BillView acting = view;
        ThreadCache.clear();
        try {
            action.run();
        } catch (RuntimeException e) {
            out.println("  error: " + e.getMessage());
        }
        List<String> lines = new ArrayList<>(acting == null || acting != view ? List.of() : acting.takeOutput());
        if (acting != view) {
            lines.addAll(view.takeOutput());
            before = Map.of();
            lines.add("opened " + view.getEntityId() + (view.getModel().getDataChanged() ? " (changed)" : " (unchanged)"));
        }
        Map<String, String> after = view == null ? Map.of() : view.states();
        Map<String, List<String>> diff = new java.util.TreeMap<>();
        for (Map.Entry<String, String> e : after.entrySet()) {
            if (!e.getValue().equals(before.get(e.getKey()))) {
                diff.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey().substring(0, e.getKey().lastIndexOf(' ')));
            }
        }
        diff.forEach((state, keys) -> lines.add(state + ": " + String.join(", ", keys)));
        lines.forEach(l -> out.println("  " + l));
    }

    private void print(DynamicObject o, String indent) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            if (p instanceof RefIdProperty || v == null || "".equals(v) || Boolean.FALSE.equals(v)) {
                continue;
            }
            if (p instanceof ICollectionProperty && !(p instanceof MulBasedataProp)) {
                int i = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    out.println(indent + p.getName() + "[" + i++ + "]:");
                    print(row, indent + "  ");
                }
            } else if (!(o.getDataEntityType() instanceof EntryType && "seq".equals(p.getName()))) {
                out.println(indent + p.getName() + " = " + Convert.show(v));
            }
        }
    }
}

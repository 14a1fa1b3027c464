/*
 * Part of the stand-in platform: the one in-memory store of the process (form id -> rows), the
 * bill links that the platform's BOTP tracker keeps, and the store's JSON file form
 * {"<formid>": [rows...], "botp_links": [links...], "lastid": n} (references as ids, entries as
 * arrays of rows, multi-references as arrays of ids, dates as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss;
 * lastid is the last id given, so that an id is never given twice, not even a deleted bill's).
 * Loads give copies, so a bill changes in the store only when it is saved. A form that names a
 * "parent" form in its metadata shares the parent's table, as the platform's inheriting forms
 * do: reading the parent's bills (queries, loads by filter) also finds this form's bills.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public final class DataStore {
    private static final String LINKS = "botp_links";
    private static final String LAST_ID = "lastid";
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static List<Link> links = new ArrayList<>();
    private static long lastId;

    /** A bill link: the target bill was made from the source bill. */
    public static final class Link {
        public final String sourceForm;
        public final long sourceId;
        public final String targetForm;
        public final long targetId;

        public Link(String sourceForm, long sourceId, String targetForm, long targetId) {
            this.sourceForm = sourceForm;
            this.sourceId = sourceId;
            this.targetForm = targetForm;
            this.targetId = targetId;
        }
    }

    private DataStore() {
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
        links = new ArrayList<>();
        lastId = 0L;
    }

    private static Map<Long, DynamicObject> table(String formId) {
        return tables.computeIfAbsent(formId.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** A copy of the stored bill, or null. */
    public static synchronized DynamicObject loadSingle(String formId, Object id) {
        if (formId == null || id == null) {
            return null;
        }
        DynamicObject stored = table(formId).get(Values.toLong(id));
        return stored == null ? null : copy(stored, null);
    }

    /** The stored bills of a form and of the forms whose metadata names it as "parent", for reading only. */
    public static synchronized List<DynamicObject> rows(String formId) {
        List<DynamicObject> rows = new ArrayList<>(table(formId).values());
        for (Map.Entry<String, Map<Long, DynamicObject>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty() && formId.equalsIgnoreCase(FormMetadata.parentOf(e.getKey()))) {
                rows.addAll(e.getValue().values());
            }
        }
        return rows;
    }

    /** Gives new rows and entry rows ids and seqs, and stores a copy of the bill (of its bill, for an entry row). */
    public static synchronized void save(DynamicObject bill) {
        while (bill.getParent() instanceof DynamicObject) {
            bill = (DynamicObject) bill.getParent();
        }
        assignIds(bill);
        table(bill.getDataEntityType().getName()).put(Values.toLong(bill.getPkValue()), copy(bill, null));
    }

    /** Gives a new bill and its new entry rows ids, and its entry rows seqs. */
    public static void assignIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.setPkValue(newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getType())) {
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String formId, Object id) {
        return table(formId).remove(Values.toLong(id)) != null;
    }

    public static synchronized void addLink(String sourceForm, long sourceId, String targetForm, long targetId) {
        links.add(new Link(sourceForm, sourceId, targetForm, targetId));
    }

    public static synchronized List<Link> links() {
        links.removeIf(l -> !table(l.sourceForm).containsKey(l.sourceId) || !table(l.targetForm).containsKey(l.targetId));
        return new ArrayList<>(links);
    }

    /** A copy of the whole store, to put back with restore. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : tables.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            e.getValue().forEach((id, bill) -> rows.put(id, copy(bill, null)));
            copy.put(e.getKey(), rows);
        }
        return new Object[]{copy, new ArrayList<>(links)};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) ((Object[]) snapshot)[0];
        links = (List<Link>) ((Object[]) snapshot)[1];
    }

    /** A deep copy: entry rows copied, references kept as ids. */
    public static DynamicObject copy(DynamicObject src, Object parent) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        copy.setParent(parent);
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            Object raw = src.getRawValue(p.getName());
            if ("entry".equals(p.getType()) || "mulref".equals(p.getType())) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) raw) {
                    rows.add(copy(row, copy));
                }
            } else if (raw instanceof DynamicObject) {
                copy.set(p.getName(), ((DynamicObject) raw).getPkValue());
            } else {
                copy.set(p.getName(), raw instanceof Date ? new Date(((Date) raw).getTime()) : raw);
            }
        }
        return copy;
    }

    public static synchronized void read(Path file) throws IOException {
        clear();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            lastId = maxId(root);
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                if (LAST_ID.equals(e.getKey())) {
                    continue;
                }
                if (LINKS.equals(e.getKey())) {
                    for (JsonElement l : e.getValue().getAsJsonArray()) {
                        JsonObject o = l.getAsJsonObject();
                        links.add(new Link(o.get("sourceform").getAsString(), o.get("sourceid").getAsLong(),
                                o.get("targetform").getAsString(), o.get("targetid").getAsLong()));
                    }
                    continue;
                }
                DynamicObjectType type = FormMetadata.getType(e.getKey());
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    DynamicObject bill = fromJson(type, row.getAsJsonObject(), null);
                    save(bill);
                }
            }
        }
    }

    private static long maxId(JsonElement e) {
        long max = 0L;
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                max = Math.max(max, maxId(item));
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                boolean id = (field.getKey().equalsIgnoreCase("id") || LAST_ID.equals(field.getKey())) && field.getValue().isJsonPrimitive();
                max = Math.max(max, id ? field.getValue().getAsLong() : maxId(field.getValue()));
            }
        }
        return max;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JsonObject json, Object parent) {
        DynamicObject obj = new DynamicObject(type);
        obj.setParent(parent);
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            DynamicProperty p = (DynamicProperty) type.getProperty(e.getKey());
            if (p == null) {
                throw new KDBizException(String.format("Property %s does not exist in %s.", e.getKey(), type.getName()));
            }
            if (e.getValue().isJsonNull()) {
                obj.set(p.getName(), null);
            } else if ("entry".equals(p.getType()) || "mulref".equals(p.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    if (row.isJsonObject()) {
                        rows.add(fromJson(rows.getDynamicObjectType(), row.getAsJsonObject(), obj));
                    } else {
                        rows.addNew().set("fbasedataid", row.getAsLong());
                    }
                }
            } else {
                JsonPrimitive v = e.getValue().getAsJsonPrimitive();
                obj.set(p.getName(), v.isBoolean() ? (Object) v.getAsBoolean() : v.isNumber() ? v.getAsBigDecimal() : v.getAsString());
            }
        }
        return obj;
    }

    public static synchronized void write(Path file) throws IOException {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : tables.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            JsonArray rows = new JsonArray();
            e.getValue().values().forEach(bill -> rows.add(toJson(bill)));
            root.add(e.getKey(), rows);
        }
        JsonArray linkRows = new JsonArray();
        for (Link l : links()) {
            JsonObject o = new JsonObject();
            o.addProperty("sourceform", l.sourceForm);
            o.addProperty("sourceid", l.sourceId);
            o.addProperty("targetform", l.targetForm);
            o.addProperty("targetid", l.targetId);
            linkRows.add(o);
        }
        if (linkRows.size() > 0) {
            root.add(LINKS, linkRows);
        }
        root.addProperty(LAST_ID, lastId);
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root, writer);
        }
    }

    /** A bill as the JSON text of the store's file form. */
    public static String toText(DynamicObject obj) {
        return obj == null ? null : toJson(obj).toString();
    }

    private static JsonElement toJson(DynamicObject obj) {
        JsonObject json = new JsonObject();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            Object raw = obj.getRawValue(p.getName());
            if ("mulref".equals(p.getType())) {
                JsonArray ids = new JsonArray();
                ((DynamicObjectCollection) raw).forEach(row -> ids.add(Values.toLong(row.getRawValue("fbasedataid"))));
                json.add(p.getName(), ids);
            } else if ("entry".equals(p.getType())) {
                JsonArray rows = new JsonArray();
                ((DynamicObjectCollection) raw).forEach(row -> rows.add(toJson(row)));
                json.add(p.getName(), rows);
            } else if (raw == null) {
                json.add(p.getName(), JsonNull.INSTANCE);
            } else if (raw instanceof DynamicObject) {
                json.addProperty(p.getName(), Values.toLong(((DynamicObject) raw).getPkValue()));
            } else if (raw instanceof Date) {
                json.addProperty(p.getName(), Values.formatDate((Date) raw));
            } else if (raw instanceof BigDecimal) {
                json.addProperty(p.getName(), new BigDecimal(((BigDecimal) raw).stripTrailingZeros().toPlainString()));
            } else if (raw instanceof Number) {
                json.addProperty(p.getName(), (Number) raw);
            } else if (raw instanceof Boolean) {
                json.addProperty(p.getName(), (Boolean) raw);
            } else {
                json.addProperty(p.getName(), raw.toString());
            }
        }
        return json;
    }
}

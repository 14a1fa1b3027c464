/*
 * Part of the stand-in platform: reads the form metadata (metadata/<formid>.json on the class path:
 * the project's forms in src/main/resources, other applications' forms in stubs/) into form types,
 * and gives a form's operations. Every header and entry row gets an id, entry rows a seq, tree
 * entry rows a pid, and multi-reference rows an fbasedataid reference. A decimal field marked
 * "amount": true is an amount field.
 */
package kd.bos.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;

public final class FormMetadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> FORMS = new ConcurrentHashMap<>();

    private FormMetadata() {
    }

    private static String path(String formId) {
        return "metadata/" + formId.toLowerCase(Locale.ROOT) + ".json";
    }

    private static JsonObject form(String formId) {
        return FORMS.computeIfAbsent(formId.toLowerCase(Locale.ROOT), id -> {
            InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream(path(id));
            if (in == null) {
                throw new KDBizException(String.format("Form %s has no metadata.", id));
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new KDBizException(e.getMessage());
            }
        });
    }

    public static MainEntityType getType(String formId) {
        return TYPES.computeIfAbsent(formId.toLowerCase(Locale.ROOT), id -> {
            JsonObject form = form(id);
            MainEntityType type = new MainEntityType(form.get("name").getAsString(), caption(form));
            addFields(type, form.getAsJsonObject("fields"), false);
            return type;
        });
    }

    /** The form whose table this form shares ("parent" in its metadata), or null. */
    public static String parentOf(String formId) {
        JsonObject form = form(formId);
        return form.has("parent") ? form.get("parent").getAsString() : null;
    }

    /** The operation's registration, or null when the form has no such operation. */
    public static JsonObject getOperation(String formId, String opKey) {
        JsonObject operations = form(formId).getAsJsonObject("operations");
        return operations == null ? null : operations.getAsJsonObject(opKey);
    }

    private static String caption(JsonObject o) {
        return o.has("caption") ? o.get("caption").getAsString() : null;
    }

    private static void addFields(DynamicObjectType type, JsonObject fields, boolean entryRow) {
        if (fields == null || !fields.has("id")) {
            type.addProperty(new DynamicProperty("id", "long", null, "ID"));
        }
        if (entryRow && (fields == null || !fields.has("seq"))) {
            type.addProperty(new DynamicProperty("seq", "int", null, "seq"));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            JsonObject field = e.getValue().getAsJsonObject();
            String kind = field.get("type").getAsString();
            String entity = field.has("entity") ? field.get("entity").getAsString() : null;
            if ("entry".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(e.getKey(), caption(field));
                addFields(rowType, field.getAsJsonObject("fields"), true);
                boolean tree = rowType.getProperty("pid") != null;
                type.addProperty(tree ? new TreeEntryProp(e.getKey(), caption(field), rowType)
                        : new EntryProp(e.getKey(), kind, null, caption(field), rowType));
            } else if ("mulref".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(e.getKey(), caption(field));
                rowType.addProperty(new DynamicProperty("id", "long", null, "ID"));
                rowType.addProperty(new DynamicProperty("fbasedataid", "ref", entity, caption(field)));
                type.addProperty(new EntryProp(e.getKey(), kind, entity, caption(field), rowType));
            } else if (field.has("amount") && field.get("amount").getAsBoolean()) {
                type.addProperty(new AmountProp(e.getKey(), caption(field)));
            } else {
                type.addProperty(new DynamicProperty(e.getKey(), kind, entity, caption(field)));
            }
        }
    }
}

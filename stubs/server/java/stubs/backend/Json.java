// Stand-in of the app's backend: small JSON helpers shared by the stand-in's handlers.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

final class Json {

    private Json() {
    }

    static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    static String str(JsonObject o, String key, String def) {
        String v = str(o, key);
        return v != null ? v : def;
    }

    static BigDecimal dec(JsonObject o, String key) {
        String v = str(o, key);
        return v == null || v.isEmpty() ? null : new BigDecimal(v);
    }

    static BigDecimal dec(JsonObject o, String key, BigDecimal def) {
        BigDecimal v = dec(o, key);
        return v != null ? v : def;
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        return has(o, key) ? o.get(key).getAsBoolean() : def;
    }

    static Integer integer(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsInt() : null;
    }

    static long lng(JsonObject o, String key, long def) {
        return has(o, key) ? o.get(key).getAsLong() : def;
    }

    static JsonArray arr(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /** Puts a value; null leaves the key out, as the app's org.json does. */
    static JsonObject put(JsonObject o, String key, Object value) {
        if (value == null) {
            o.remove(key);
        } else if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else if (value instanceof Number && !(value instanceof BigDecimal)) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof BigDecimal) {
            o.addProperty(key, ((BigDecimal) value).toPlainString());
        } else {
            o.addProperty(key, value.toString());
        }
        return o;
    }

    static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }
}

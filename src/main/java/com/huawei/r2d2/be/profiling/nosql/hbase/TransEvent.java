/*
 * Masks literal values in a JSON attribute string while keeping its keys and nesting.
 * transAttributes passes the text to parseSql, which parses it into a tree, lets replace swap
 * leaves in place for one shared placeholder, and serializes the result. Text that fails to parse
 * comes back unchanged, and null or empty input gives an empty string.
 */
package com.huawei.r2d2.be.profiling.nosql.hbase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.util.Map;

public class TransEvent {
    private static JsonElement replaceElement = JsonUtil.fromJson("?", JsonElement.class);

    public static String transAttributes(String attributes) {
        return parseSql(attributes);
    }

    private static String parseSql(String rawSql) {
        String normalizedSql;
        if (rawSql == null || rawSql.length() == 0) {
            return "";
        }

        try {
            JsonElement root = JsonUtil.fromJson(rawSql, JsonElement.class);
            replace(root);
            normalizedSql = root.toString();
        } catch (JsonSyntaxException | IllegalStateException ignored) {
            normalizedSql = rawSql;
        }

        return normalizedSql;
    }

    /**
     * Works in place and recurses into nested objects and arrays, so {"a":1,"b":[2,{"c":"x"}]}
     * keeps its shape while 1, 2 and "x" each become the placeholder.
     */
    private static void replace(JsonElement root) {
        if (root instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) root).entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonArray() || value.isJsonObject()) {
                    // Lists and sub-objects
                    replace(value);
                } else {
                    // Convert primitive and null values to ?s.
                    entry.setValue(replaceElement);
                }
            }
        }
        if (root.isJsonArray()) {
            // Replace values inside lists
            JsonArray array = root.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                // Only primitives are swapped here; a JSON null in an array goes to the recursive
                // call, which changes nothing, so it stays null.
                if (array.get(i).isJsonPrimitive()) {
                    array.set(i, replaceElement);
                } else {
                    replace(array.get(i));
                }
            }
        }
    }

}

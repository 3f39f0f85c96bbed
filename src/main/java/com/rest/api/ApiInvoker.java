package com.rest.api;

import com.google.gson.JsonParseException;
import com.interfaces.helpers.ApiException;
import com.interfaces.helpers.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that DefaultApi uses around its Invoker calls: query parameters out, response JSON in.
 */
public class ApiInvoker {

    /**
     * containerType "array" or "list" gives a List (of cls where JsonUtil knows it); a String
     * answer comes back without its JSON quotes. Bad JSON becomes ApiException 500.
     */
    public static Object deserialize(String json, String containerType, Class cls) throws ApiException {
        try {
            if ("array".equalsIgnoreCase(containerType) || "list".equalsIgnoreCase(containerType)) {
                return JsonUtil.deserializeToList(json, cls);
            } else if (String.class.equals(cls)) {
                if (json != null && json.length() > 1 && json.startsWith("\"") && json.endsWith("\"")) {
                    return json.substring(1, json.length() - 1);
                }
                return json;
            } else {
                return JsonUtil.deserializeToObject(json, cls);
            }
        } catch (JsonParseException e) {
            throw new ApiException(500, e.getMessage());
        }
    }

    /**
     * One pair of name and the value's text; none when the name is empty or the value null.
     */
    public static List<Pair> parameterToPairs(String collectionFormat, String name, Object value) {
        List<Pair> params = new ArrayList<Pair>();
        if (name == null || name.isEmpty() || value == null) {
            return params;
        }
        params.add(new Pair(name, String.valueOf(value)));
        return params;
    }
}

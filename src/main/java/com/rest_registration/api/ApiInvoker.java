package com.rest_registration.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.interfaces.helpers.ApiException;
import com.interfaces.helpers.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers of DefaultApi: query parameters as pairs, and the device's JSON answers as model objects.
 * The requests themselves go through the Invoker handed to DefaultApi.
 */
public class ApiInvoker {
  private static final Gson gson = new Gson();

  /**
   * A null value gives no pair, so optional parameters are left out of the request.
   */
  public static List<Pair> parameterToPairs(String name, Object value) {
    if (name == null || name.isEmpty() || value == null) {
      return Collections.emptyList();
    }
    List<Pair> params = new ArrayList<Pair>();
    params.add(new Pair(name, String.valueOf(value)));
    return params;
  }

  /**
   * A String answer is handed on as text, without its surrounding quotes if it is a JSON string;
   * anything else is parsed into cls. Malformed JSON becomes an ApiException.
   */
  public static Object deserialize(String json, Class cls) throws ApiException {
    try {
      if (String.class.equals(cls)) {
        if (json != null && json.length() > 1 && json.startsWith("\"") && json.endsWith("\"")) {
          return json.substring(1, json.length() - 1);
        }
        return json;
      }
      return gson.fromJson(json, cls);
    } catch (JsonParseException e) {
      throw new ApiException(500, e.getMessage());
    }
  }
}

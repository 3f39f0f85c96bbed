package com.zennotor.api;

import java.util.Map;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.interfaces.Invoker;
import com.interfaces.helpers.ApiException;
import com.interfaces.helpers.Pair;
import com.zennotor.model.ARMWifiState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * WiFi requests to the device. Each call goes through the invoker, and the
 * answer, parsed into its model, reaches responseListener; transport errors, error statuses and
 * unreadable answers all end at errorListener. Scan results and state changes come later as pushed
 * events, through com.lib_wifi.NWManager.
 */
public class DefaultApi {
  /**
   * Base URL handed to every invokeAPI call below; each method's path is given relative to it.
   */
  String basePath = "https://api.example/api/v1";
  Invoker apiInvoker = null;

  public DefaultApi(Invoker inv) {
    apiInvoker = inv;
  }

  /**
   * The device's current WiFi state: disabled, disconnected, connecting or connected, and to which
   * network.
   */
  public void wifiGetStateGet (final Listener<ARMWifiState> responseListener, final ErrorListener errorListener) {
    String path = "/wifi/getState";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();


    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "GET", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          try {
            responseListener.onResponse((ARMWifiState) ApiInvoker.deserialize(response, ARMWifiState.class));
          } catch (ApiException exception) {
            errorListener.onErrorResponse(new VolleyError(exception));
          }
        }
      }, new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          errorListener.onErrorResponse(error);
        }
      });
  }

  /**
   * Start a scan; the networks found arrive later as an ARMWifiScanResultEvent. Fails while WiFi
   * is disabled on the device.
   */
  public void wifiScanPut (final Listener<String> responseListener, final ErrorListener errorListener) {
    String path = "/wifi/scan";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();


    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "PUT", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          responseListener.onResponse(response);
        }
      }, new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          errorListener.onErrorResponse(error);
        }
      });
  }

  /**
   * Switch the device's WiFi on.
   */
  public void wifiEnablePut (final Listener<String> responseListener, final ErrorListener errorListener) {
    String path = "/wifi/enable";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();


    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "PUT", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          responseListener.onResponse(response);
        }
      }, new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          errorListener.onErrorResponse(error);
        }
      });
  }

  /**
   * Join a network; the device keeps it as a known network.
   *
   * @param ssid (required)
   * @param password (optional, none for an open network)
   */
  public void wifiConnectPut (String ssid, String password, final Listener<String> responseListener, final ErrorListener errorListener) {
    String path = "/wifi/connect";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    queryParams.addAll(ApiInvoker.parameterToPairs("ssid", ssid));
    queryParams.addAll(ApiInvoker.parameterToPairs("password", password));

    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "PUT", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          responseListener.onResponse(response);
        }
      }, new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          errorListener.onErrorResponse(error);
        }
      });
  }

  /**
   * Forget a known network.
   *
   * @param ssid (required)
   */
  public void wifiForgetPut (String ssid, final Listener<String> responseListener, final ErrorListener errorListener) {
    String path = "/wifi/forget";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    queryParams.addAll(ApiInvoker.parameterToPairs("ssid", ssid));

    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "PUT", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          responseListener.onResponse(response);
        }
      }, new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          errorListener.onErrorResponse(error);
        }
      });
  }

  /**
   * Forget every known network.
   */
  public void wifiForgetAllPut (final Listener<String> responseListener, final ErrorListener errorListener) {
    String path = "/wifi/forgetAll";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();


    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "PUT", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          responseListener.onResponse(response);
        }
      }, new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          errorListener.onErrorResponse(error);
        }
      });
  }

  /** Sends the request; an ApiException from the invoker reaches errorListener as a VolleyError. */
  private void call(String basePath, String path, String method, List<Pair> queryParams, Object body,
                    Map<String, String> headerParams, Map<String, String> formParams, String contentType,
                    String[] authNames, Listener<String> listener, ErrorListener errorListener) {
    try {
      apiInvoker.invokeAPI(basePath, path, method, queryParams, body, headerParams, formParams, contentType, authNames, listener, errorListener);
    } catch (ApiException e) {
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
}

package com.rest_registration.api;

import java.util.Map;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.interfaces.Invoker;
import com.interfaces.helpers.ApiException;
import com.interfaces.helpers.Pair;
import com.rest_registration.model.HandshakeResult;
import com.rest_registration.model.InlineResponse200;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handshake and registration requests to the device. Each call goes through the invoker, and the
 * answer, parsed into its model, reaches responseListener; transport errors, error statuses and
 * unreadable answers all end at errorListener.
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
   * Start a session: the device checks the phone by its id and key, and answers with its
   * WiFi state, EULA, API versions and the user's registration status.
   *
   * @param macAddress id of the phone (required)
   * @param publicKey key the device handed out at an earlier handshake; empty the first time
   */
  public void handshakeGet (String macAddress, String publicKey, final Listener<HandshakeResult> responseListener, final ErrorListener errorListener) {
    String path = "/handshake";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    queryParams.addAll(ApiInvoker.parameterToPairs("mac_address", macAddress));
    queryParams.addAll(ApiInvoker.parameterToPairs("public_key", publicKey));

    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "GET", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          try {
            responseListener.onResponse((HandshakeResult) ApiInvoker.deserialize(response, HandshakeResult.class));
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
   * Register the user's e-mail; the device sends a verification code to it. With a null
   * email the code is sent again to the address already registered.
   *
   * @param email (optional)
   */
  public void userRegisterPost (String email, final Listener<String> responseListener, final ErrorListener errorListener) {
    String path = "/user/register";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    queryParams.addAll(ApiInvoker.parameterToPairs("email", email));

    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "POST", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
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
   * Confirm the registration with the verification code from the e-mail.
   *
   * @param code (required)
   */
  public void userConfirmPost (String code, final Listener<InlineResponse200> responseListener, final ErrorListener errorListener) {
    String path = "/user/confirm";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    queryParams.addAll(ApiInvoker.parameterToPairs("code", code));

    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "POST", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
        @Override
        public void onResponse(String response) {
          try {
            responseListener.onResponse((InlineResponse200) ApiInvoker.deserialize(response, InlineResponse200.class));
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
   * Mark the given EULA version as accepted by the user.
   *
   * @param version (required)
   */
  public void userAcceptedEulaPost (String version, final Listener<String> responseListener, final ErrorListener errorListener) {
    String path = "/user/acceptedEula";

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    queryParams.addAll(ApiInvoker.parameterToPairs("version", version));

    String contentType = "application/json";
    String[] authNames = new String[] {  };

    call(basePath, path, "POST", queryParams, null, headerParams, formParams, contentType, authNames, new Listener<String>() {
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

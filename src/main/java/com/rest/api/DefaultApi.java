/*
 * Wraps a set of REST endpoints under basePath as asynchronous calls built on Volley listeners.
 * Each method builds a relative path, a list of query pairs, empty header and form maps, a content
 * type and an optional body, then passes them with basePath to the shared Invoker. Results reach
 * the caller's Listener either as the raw response string or after ApiInvoker.deserialize turns it
 * into a list, a model or a string. Every failure reaches the ErrorListener as a VolleyError: an
 * ApiException thrown at once by invokeAPI, a transport error, or a deserialization error. The
 * only state is basePath and apiInvoker, so the class imposes no call order.
 */
package com.rest.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.interfaces.Invoker;
import com.interfaces.helpers.ApiException;
import com.interfaces.helpers.Pair;
import com.rest.model.ARMImage;
import com.rest.model.ARMSocialConnectParams;
import com.rest.model.ARMSocialNetworkLoginStatus;
import com.rest.model.ARMSocialType;
import com.rest.model.MyMeMergingSuggestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Holds no per-request state: every method builds its own local lists, maps and arrays, so
 * separate calls share only basePath and apiInvoker.
 */
public class DefaultApi {
  /**
   * Root URL for every request. Each method passes it to invokeAPI beside a relative path such as
   * /config/getConfig instead of joining the two here.
   */
  String basePath = "https://api.example/api/v1";
  /**
   * Null until the constructor runs. Every method dereferences it, so a null Invoker makes each
   * call throw NullPointerException, which escapes because the methods catch only ApiException.
   */
  Invoker apiInvoker = null;

  /**
   * Injects the Invoker that performs all requests. basePath keeps its initial value, because this
   * class offers only a getter for it.
   */
  public DefaultApi(Invoker inv) {
    apiInvoker = inv;
  }

  /**
   * Returns the root URL that every method hands to invokeAPI.
   */
  public String getBasePath() {
    return basePath;
  }

  
  /**
   * Fetch the configuration.
   * 
   * @return void
   */
  public void configGetConfigGet (final Listener<List<Object>> responseListener, final ErrorListener errorListener) {
    // replaceAll swaps a literal {format} placeholder for json. This path has no placeholder, so
    // /config/getConfig is sent unchanged.
    String path = "/config/getConfig".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    // An empty list means no request media type is declared for this endpoint. The next line picks
    // the first entry when there is one; here length is 0, so contentType becomes
    // application/json.
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    // httpEntity is replaced only when the content type starts with multipart/form-data. Otherwise
    // the null passes to invokeAPI as the body of this GET.
    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    // authNames is empty, so invokeAPI receives no authentication scheme names for this call.
    String[] authNames = new String[] {  };

    // invokeAPI can fail synchronously with ApiException before any network traffic. The catch
    // below wraps that failure so that every failure path still ends at errorListener.
    try {
      // The call is asynchronous. This method returns right after invokeAPI, and the raw body
      // arrives later as a String on the inner Listener.
      apiInvoker.invokeAPI(basePath, path, "GET", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              // Deserializes the body with container "array" and element type Object. The cast to
              // List<Object> is unchecked. A parse failure raised as ApiException goes to
              // errorListener instead, so responseListener is not called for that response.
              responseListener.onResponse((List<Object>) ApiInvoker.deserialize(response, "array", Object.class));
            } catch (ApiException exception) {
              errorListener.onErrorResponse(new VolleyError(exception));
            }
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Transport and HTTP errors reported by the Invoker are forwarded to the caller
            // unchanged, without rewrapping.
            errorListener.onErrorResponse(error);
          }
        });
    }
    catch (ApiException e) {
      // Wraps the synchronous ApiException so the caller handles it on the same errorListener path
      // as an asynchronous failure.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Fetch the production configuration.
   * 
   * @return void
   */
  public void configGetConfigProdGet (final Listener<List<Object>> responseListener, final ErrorListener errorListener) {
    // Same flow as configGetConfigGet; only the path differs. /config/getConfigprod has no
    // {format} placeholder, so replaceAll leaves it unchanged.
    String path = "/config/getConfigprod".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    // No content types are declared, so this resolves to application/json, as in the other
    // methods.
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // A GET with a null body and no query pairs. The response is parsed the same way as in
      // configGetConfigGet.
      apiInvoker.invokeAPI(basePath, path, "GET", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              // Yields an unchecked List<Object>. A deserialize failure is rerouted to
              // errorListener.
              responseListener.onResponse((List<Object>) ApiInvoker.deserialize(response, "array", Object.class));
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
    catch (ApiException e) {
      // A synchronous failure in invokeAPI is reported as a VolleyError instead of propagating to
      // the caller.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Store a configuration value under the given key.
   * 
   * @param dbKey  (required)
   * @param dbVal  (required)
   * @return void
   */
  public void configSetValuePut (String dbKey, String dbVal, final Listener<String> responseListener, final ErrorListener errorListener) {
    // verify the required parameter 'dbKey' is set
    if (dbKey == null) {
       new VolleyError("Missing the required parameter 'dbKey' when calling configSetValuePut", new ApiException(400, "Missing the required parameter 'dbKey' when calling configSetValuePut"));
    }
    
    // verify the required parameter 'dbVal' is set
    if (dbVal == null) {
       new VolleyError("Missing the required parameter 'dbVal' when calling configSetValuePut", new ApiException(400, "Missing the required parameter 'dbVal' when calling configSetValuePut"));
    }
    
    // The key and value travel as query parameters, not in a body, so this PUT carries only the
    // query string built below.
    String path = "/config/setValue".replaceAll("\\{format\\}","json");

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    // parameterToPairs converts each argument into Pair entries that are appended to queryParams.
    // The order of these two lines fixes the order db_key, db_val in the list.
    queryParams.addAll(ApiInvoker.parameterToPairs("", "db_key", dbKey));
    queryParams.addAll(ApiInvoker.parameterToPairs("", "db_val", dbVal));

    
    String[] contentTypes = {
      
    };
    // Falls back to application/json because contentTypes is empty.
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // The PUT passes a null HttpEntity. The raw response string goes straight to
      // responseListener without deserialization, so a malformed body cannot cause an error here.
      apiInvoker.invokeAPI(basePath, path, "PUT", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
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
    catch (ApiException e) {
      // Covers synchronous ApiException from invokeAPI. Asynchronous failures arrive through the
      // inner ErrorListener instead.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Fetch the contact merging suggestions.
   * 
   * @return void
   */
  public void contactsMergingSuggestionGet (final Listener<List<MyMeMergingSuggestion>> responseListener, final ErrorListener errorListener) {
    // A GET without parameters, so only the path tells this endpoint apart.
    String path = "/contacts/mergingSuggestion".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // Request setup matches the other parameterless GETs: no query pairs, empty header and form
      // maps, a null body and no auth names.
      apiInvoker.invokeAPI(basePath, path, "GET", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              // Deserializes with container "array" and element class MyMeMergingSuggestion, so
              // callers receive typed model objects instead of plain Objects.
              responseListener.onResponse((List<MyMeMergingSuggestion>) ApiInvoker.deserialize(response, "array", MyMeMergingSuggestion.class));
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
    catch (ApiException e) {
      // Synchronous failures are wrapped and delivered on errorListener.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Receive the image details for the given image id.
   * 
   * @param id  (required)
   */
  public void imageGet (String id, final Listener<ARMImage> responseListener, final ErrorListener errorListener) {
    // verify the required parameter 'id' is set
    if (id == null) {
       new VolleyError("Missing the required parameter 'id' when calling imageGet", new ApiException(400, "Missing the required parameter 'id' when calling imageGet"));
    }
    
    // /image is shared with imagePost. The HTTP method, GET here and POST there, chooses which
    // operation the server runs.
    String path = "/image".replaceAll("\\{format\\}","json");

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    // The image id is sent as the single query parameter id, for example /image?id=... built from
    // basePath plus path.
    queryParams.addAll(ApiInvoker.parameterToPairs("", "id", id));

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // GET with a null body. The only input sent is the id query parameter.
      apiInvoker.invokeAPI(basePath, path, "GET", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              // Unlike the list endpoints, the container argument here is not "array", and the
              // result is cast to one ARMImage object.
              responseListener.onResponse((ARMImage) ApiInvoker.deserialize(response, "", ARMImage.class));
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
    catch (ApiException e) {
      // Wraps synchronous ApiException for errorListener.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Upload a new image to the server.
   * 
   * @param newId  (required)
   * @param image  (required)
   * @return void
   */
  public void imagePost (String newId, ARMImage image, final Listener<String> responseListener, final ErrorListener errorListener) {
    // verify the required parameter 'newId' is set
    if (newId == null) {
       new VolleyError("Missing the required parameter 'newId' when calling imagePost", new ApiException(400, "Missing the required parameter 'newId' when calling imagePost"));
    }
    
    // verify the required parameter 'image' is set
    if (image == null) {
       new VolleyError("Missing the required parameter 'image' when calling imagePost", new ApiException(400, "Missing the required parameter 'image' when calling imagePost"));
    }
    
    // Same path as imageGet. The POST method set below turns the call into an upload.
    String path = "/image".replaceAll("\\{format\\}","json");

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    // newId goes in the query string as new_id, while the image itself goes in the body.
    queryParams.addAll(ApiInvoker.parameterToPairs("", "new_id", newId));

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    // The ARMImage model object becomes the body passed to invokeAPI. The GET methods pass a null
    // HttpEntity in this position instead.
    Object postBody = image;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      postBody = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // Uses POST with the model body and the new_id query pair. The response is not deserialized.
      apiInvoker.invokeAPI(basePath, path, "POST", queryParams, postBody, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Forwards the raw response string as is.
            responseListener.onResponse(response);
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            errorListener.onErrorResponse(error);
          }
        });
    }
    catch (ApiException e) {
      // A synchronous invokeAPI failure surfaces on errorListener.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Recognize an image and fetch a list of people similar to that person, based on the image id.
   * 
   * @param imageId  (required)
   * @param includeUnrecognized  (required)
   * @param limit  (required)
   */
  public void imageSimilarPeopleGet (String imageId, Boolean includeUnrecognized, Integer limit, final Listener<List<String>> responseListener, final ErrorListener errorListener) {
    // verify the required parameter 'imageId' is set
    if (imageId == null) {
       new VolleyError("Missing the required parameter 'imageId' when calling imageSimilarPeopleGet", new ApiException(400, "Missing the required parameter 'imageId' when calling imageSimilarPeopleGet"));
    }
    
    // verify the required parameter 'includeUnrecognized' is set
    if (includeUnrecognized == null) {
       new VolleyError("Missing the required parameter 'includeUnrecognized' when calling imageSimilarPeopleGet", new ApiException(400, "Missing the required parameter 'includeUnrecognized' when calling imageSimilarPeopleGet"));
    }
    
    // verify the required parameter 'limit' is set
    if (limit == null) {
       new VolleyError("Missing the required parameter 'limit' when calling imageSimilarPeopleGet", new ApiException(400, "Missing the required parameter 'limit' when calling imageSimilarPeopleGet"));
    }
    
    // The three inputs are all sent as query parameters on a GET, with no body.
    String path = "/image/similarPeople".replaceAll("\\{format\\}","json");

    // query params
    List<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    // Appended in the order image_id, include_unrecognized, limit. parameterToPairs converts the
    // Boolean and the Integer the same way it converts the string id.
    queryParams.addAll(ApiInvoker.parameterToPairs("", "image_id", imageId));
    queryParams.addAll(ApiInvoker.parameterToPairs("", "include_unrecognized", includeUnrecognized));
    queryParams.addAll(ApiInvoker.parameterToPairs("", "limit", limit));

    
    String[] contentTypes = {
      
    };
    // Resolves to application/json because contentTypes is empty.
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // A GET whose only inputs are the three query pairs built above.
      apiInvoker.invokeAPI(basePath, path, "GET", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              // Deserializes to a list of String values, one per similar person returned.
              List<String> result = (List<String>) ApiInvoker.deserialize(response, "array", String.class);
              // Of all the deserializing methods, only this one treats a null result as failure.
              // It throws ApiException with code 500, which the catch below converts to a
              // VolleyError, so responseListener only receives non-null lists.
              if (result == null) {
                throw new ApiException(500, "Empty or bad response received");
              }
              responseListener.onResponse(result);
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
    catch (ApiException e) {
      // Catches ApiException thrown synchronously by invokeAPI, separate from the 500 raised
      // inside the callback.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Connect to the given social network.
   * 
   * @param params  (required)
   */
  public void socialConnectPost (ARMSocialConnectParams params, final Listener<ARMSocialNetworkLoginStatus> responseListener, final ErrorListener errorListener) {
    // verify the required parameter 'socialConnectParams' is set
    if (params == null) {
       new VolleyError("Missing the required parameter 'socialConnectParams' when calling socialConnectPost", new ApiException(400, "Missing the required parameter 'socialConnectParams' when calling socialConnectPost"));
    }
    
    // POST to /social/connect with the connection parameters as the body and no query pairs.
    String path = "/social/connect".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    // The ARMSocialConnectParams object is handed to invokeAPI as the body, in the same way
    // imagePost passes its image.
    Object postBody = params;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      postBody = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // Sends the params body by POST. The reply is parsed into a login status model.
      apiInvoker.invokeAPI(basePath, path, "POST", queryParams, postBody, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              // Deserializes a single ARMSocialNetworkLoginStatus, not an array. A parse failure
              // is sent to errorListener.
              responseListener.onResponse((ARMSocialNetworkLoginStatus) ApiInvoker.deserialize(response, "", ARMSocialNetworkLoginStatus.class));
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
    catch (ApiException e) {
      // Synchronous failures are wrapped for errorListener.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Disconnect from the given social network.
   * 
   * @param type  (required)
   * @return void
   */
  public void socialDeleteDelete (ARMSocialType type, final Listener<String> responseListener, final ErrorListener errorListener) {
    // verify the required parameter 'socialType' is set
    if (type == null) {
       new VolleyError("Missing the required parameter 'socialType' when calling socialDeleteDelete", new ApiException(400, "Missing the required parameter 'socialType' when calling socialDeleteDelete"));
    }
    
    // DELETE to /social/delete. The network to drop is identified by the body, not by the path or
    // the query.
    String path = "/social/delete".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    // The ARMSocialType value itself becomes the body of the DELETE request.
    Object postBody = type;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      postBody = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // DELETE with a body and no query pairs. The response is passed on undeserialized.
      apiInvoker.invokeAPI(basePath, path, "DELETE", queryParams, postBody, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Forwards the raw response string unchanged.
            responseListener.onResponse(response);
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            errorListener.onErrorResponse(error);
          }
        });
    }
    catch (ApiException e) {
      // Wraps synchronous ApiException for errorListener.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Returns a list of Social Network Status'.
   */
  public void socialStatusGet (final Listener<String> responseListener, final ErrorListener errorListener) {
    // GET with no parameters and no body.
    String path = "/social/status".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // The result type is String, so the status list arrives raw and unparsed, and callers must
      // parse it themselves.
      apiInvoker.invokeAPI(basePath, path, "GET", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Passes the response body through without calling deserialize, so no parse error can
            // arise here.
            responseListener.onResponse(response);
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            errorListener.onErrorResponse(error);
          }
        });
    }
    catch (ApiException e) {
      // Synchronous invokeAPI failures are reported as a VolleyError.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Reset the device to factory settings.
   * 
   * @return void
   */
  public void systemFactoryResetPut (final Listener<String> responseListener, final ErrorListener errorListener) {
    // PUT with no body and no query parameters; the endpoint path is the whole request.
    String path = "/system/factoryReset".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // Sends the PUT with a null HttpEntity. The response string is forwarded as is.
      apiInvoker.invokeAPI(basePath, path, "PUT", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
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
    catch (ApiException e) {
      // Wraps synchronous ApiException for errorListener.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Receive the serial number of the ARM Device.
   */
  public void systemGetARMSeiralNumberGet (final Listener<String> responseListener, final ErrorListener errorListener) {
    // The path keeps the spelling getARMSeiralNumber exactly, and the server route must match it
    // character for character.
    String path = "/system/getARMSeiralNumber".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // GET with no parameters. The reply is parsed as a single string.
      apiInvoker.invokeAPI(basePath, path, "GET", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              // Uses deserialize with String.class instead of passing the raw body through as
              // socialStatusGet does, so a parse failure goes to errorListener.
              responseListener.onResponse((String) ApiInvoker.deserialize(response, "", String.class));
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
    catch (ApiException e) {
      // Synchronous failures are wrapped for errorListener.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  /**
   * Reboot the device.
   * 
   * @return void
   */
  public void systemRebootPut (final Listener<String> responseListener, final ErrorListener errorListener) {
    // PUT with no body and no query parameters, built the same way as systemFactoryResetPut.
    String path = "/system/reboot".replaceAll("\\{format\\}","json");

    // query params
    ArrayList<Pair> queryParams = new ArrayList<Pair>();
    // header params
    HashMap<String, String> headerParams = new HashMap<String, String>();
    // form params
    HashMap<String, String> formParams = new HashMap<String, String>();

    

    
    String[] contentTypes = {
      
    };
    String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

    HttpEntity httpEntity = null;
    if (contentType.startsWith("multipart/form-data")) {
      MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
      
      
      httpEntity = mpBuilder.build();
    }

    String[] authNames = new String[] {  };

    try {
      // Sends the PUT with a null HttpEntity. The response is not deserialized.
      apiInvoker.invokeAPI(basePath, path, "PUT", queryParams, httpEntity, headerParams, formParams, contentType, authNames, new Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Forwards the raw response string to the caller.
            responseListener.onResponse(response);
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            errorListener.onErrorResponse(error);
          }
        });
    }
    catch (ApiException e) {
      // Wraps a synchronous ApiException so the caller sees it on errorListener, the same as every
      // other failure in this class.
      errorListener.onErrorResponse(new VolleyError(e));
    }
  }
  
  }

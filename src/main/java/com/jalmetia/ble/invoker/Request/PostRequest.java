/*
 * Volley request that sends an HTTP POST to the given URL. getHeaders builds its headers from the
 * base Request headers, then the caller's map, then an optional Content-Type.
 */
package com.jalmetia.ble.invoker.Request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class PostRequest extends Request<String> {
    /**
     * Extra headers taken from the constructor's params argument; null or empty adds nothing.
     */
    Map<String, String> apiHeaders;
    /**
     * When not null it is put last, so it replaces any Content-Type entry supplied through
     * apiHeaders.
     */
    String contentType;

    public PostRequest(String api, Map<String, String> params, String contentType, HttpEntity entity, Response.Listener<String> responseListener,
                       Response.ErrorListener errorListener) {
        super(Method.POST, api, errorListener);
        this.contentType = contentType;
        this.apiHeaders = params;
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The base implementation returns the immutable Collections.emptyMap(), so an empty or
        // null map is swapped for a HashMap before entries are added.
        Map<String, String> headers = super.getHeaders();

        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }
        if (this.apiHeaders != null && !this.apiHeaders.equals(Collections.emptyMap())) {
            headers.putAll(this.apiHeaders);
        }
        if (this.contentType != null)
            headers.put("Content-Type", this.contentType);

        return headers;
    }


    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }


    @Override
    protected void deliverResponse(String response) {

    }
}

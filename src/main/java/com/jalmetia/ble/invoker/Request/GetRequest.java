/*
 * HTTP GET through Volley's StringRequest, which parses the response body and delivers it to
 * responseListener; this class only adds the caller's headers and an optional Content-Type.
 */
package com.jalmetia.ble.invoker.Request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetRequest extends StringRequest {
    Map<String,String> apiHeaders;
    String contentType;

    public GetRequest(String api, Map<String,String> params, String contentType, Response.Listener<String> responseListener,
                      Response.ErrorListener errorListener){
        super(Method.GET,api,responseListener,errorListener);
        this.apiHeaders = params;
        this.contentType = contentType;
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        // The base result is usually the immutable Collections.emptyMap(), so it is replaced by a
        // HashMap before putAll and put can write to it.
        Map<String,String> headers = super.getHeaders();

        if(headers==null || headers.equals(Collections.emptyMap()))
            headers = new HashMap<>();
        if(this.apiHeaders!=null && !this.apiHeaders.equals(Collections.emptyMap()))
            headers.putAll(this.apiHeaders);


        // Set after apiHeaders, so this value wins over a Content-Type key in that map.
        if(this.contentType!=null)
            headers.put("Content-Type",this.contentType);


        return headers;
    }

}

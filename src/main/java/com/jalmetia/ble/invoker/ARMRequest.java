/*
 * Holds the parts of an HTTP call (host, path, method, query pairs, body, headers and content
 * type) and builds a Volley request from them on demand through createRequest. Each instance draws
 * a random UUID token when it is constructed and sends it as a "Token" header on every request it
 * builds. toString calls createRequest again and reads the URL and headers back from the result to
 * produce a raw-HTTP-style text dump. A body that is not already an HttpEntity is turned into JSON
 * by serialize and sent as a UTF-8 string entity.
 */
package com.jalmetia.ble.invoker;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.interfaces.helpers.ApiException;
import com.interfaces.helpers.Pair;
import com.rest.api.JsonUtil;
import com.jalmetia.ble.invoker.Request.DeleteRequest;
import com.jalmetia.ble.invoker.Request.GetRequest;
import com.jalmetia.ble.invoker.Request.PatchRequest;
import com.jalmetia.ble.invoker.Request.PostRequest;
import com.jalmetia.ble.invoker.Request.PutRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * This class is an abstraction of a request.
 */
public class ARMRequest {
    private final String host;
    private final String path;
    private final String method;
    private final List<Pair> queryParams;
    private final Object body;
    private final Map<String, String> headerParams;
    private Map<String, String> defaultHeaderMap = new HashMap<>();
    private final String contentType;
    private final String token;

    public ARMRequest(String host, String path, String method, List<Pair> queryParams, Object body, Map<String, String> headerParams, Map<String, String> defaultHeaderMap, String contentType, String[] authNames) {
        this.host = host;
        this.path = path;
        this.method = method;
        this.queryParams = queryParams;
        this.body = body;
        this.headerParams = headerParams;
        this.contentType = contentType;
        // Fixed for the life of the instance, so every request built from this object carries the
        // same Token value.
        this.token = UUID.randomUUID().toString();
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        // If createRequest or getHeaders throws, the stack trace is printed and an empty string is
        // returned.
        try {
            Request clientRequest = createRequest();
            String request = "";
            request += this.method + " ";
            request += clientRequest.getUrl();
            request += "\r\n";
            Map headers = clientRequest.getHeaders();
            Iterator headerIterator = headers.entrySet().iterator();

            while (headerIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) headerIterator.next();
                // Each header becomes one "Name: value" line ending in CRLF.
                request = request + (String) entry.getKey() + ": " + (String) entry.getValue();
                request += "\r\n";
            }

            request += "\r\n";
            if (this.body != null) {
                // The CRLF above ends the header block; with a body, this second CRLF adds one
                // more empty line, giving for example "GET url\r\nToken: t\r\n\r\n\r\n{...}".
                request += "\r\n";
                if (this.body instanceof String) {
                    request += this.body.toString();
                } else {
                    // Any non-String body, an HttpEntity included, is passed to JsonUtil.serialize
                    // for display.
                    request += JsonUtil.serialize(this.body);
                }
            }

            return request;
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        return "";
    }

    public Request<String> createRequest() throws ApiException {
        // The query is built as "?name=value&" pairs and then loses its last character, so a=1 and
        // b=2 give "?a=1&b=2", while no usable pairs turn "?" into "", leaving no stray '?'.
        String queryUrl = "?";
        StringBuilder url = new StringBuilder();

        url.append(queryUrl);
        if (queryParams != null) {
            for (Pair param : queryParams) {
                // Pairs with an empty name are skipped; names and values are both form-encoded.
                if (!param.getName().isEmpty()) {
                    url.append(escapeString(param.getName())).append("=").append(escapeString(param.getValue())).append("&");
                }
            }
        }
        queryUrl = url.substring(0, url.length() - 1);

        // No separator is inserted, so host and path must already join correctly.
        String uri = host + path + queryUrl;
        HashMap headers = new HashMap();
        String headerName;
        // The put sits in the loop's update clause and runs after each next(), copying every
        // caller header; headerParams must be non-null because it is iterated directly.
        for (Iterator headerIterator = headerParams.keySet().iterator(); headerIterator.hasNext(); headers.put(headerName, headerParams.get(headerName))) {
            headerName = (String) headerIterator.next();
        }
        // Set after the caller's headers, so it replaces any caller-supplied "Token".
        headers.put("Token", token);

        Iterator entryIterator = defaultHeaderMap.keySet().iterator();

        // The inner do-while skips default keys that the caller already set, and the outer loop
        // copies the rest; when the iterator runs out, the request is built and returned from
        // inside the loop. A default header named "Token" that the caller did not set would
        // therefore replace the token.
        while (true) {
            String key;
            do {
                if (!entryIterator.hasNext()) {
                    Request request = null;
                    StringEntity se;
                    // Method names are matched case-sensitively; any other value, such as "get" or
                    // "HEAD", leaves request null, and null is returned.
                    if ("GET".equals(this.method)) {
                        request = new GetRequest(uri, headers, null, null, null);
                    } else if ("POST".equals(this.method)) {
                        StringEntity localVarSE;
                        if (this.body != null) {
                            // An HttpEntity body is sent as-is with a null content type; any other
                            // body is serialized and sent with this.contentType.
                            if (this.body instanceof HttpEntity) {
                                request = new PostRequest(uri, headers, null, (HttpEntity) this.body, null, null);
                            } else {
                                localVarSE = null;

                                try {
                                    // Java always supports UTF-8, so this catch (httpcore's
                                    // unknown-charset error) leaves request null only in theory.
                                    localVarSE = new StringEntity(serialize(this.body), "UTF-8");
                                    request = new PostRequest(uri, headers, this.contentType, localVarSE, null, null);
                                } catch (UnsupportedCharsetException e) {
                                }
                            }
                        } else {
                            // With no body, both the content type and the entity are null.
                            request = new PostRequest(uri, headers, null, null, null, null);
                        }
                    } else if ("PUT".equals(this.method)) {
                        // PUT, DELETE and PATCH repeat POST's three cases: an HttpEntity body, a
                        // serialized body, or no body.
                        if (this.body != null) {
                            if (this.body instanceof HttpEntity) {
                                request = new PutRequest(uri, headers, null, (HttpEntity) this.body, null, null);
                            } else {
                                se = null;

                                try {
                                    se = new StringEntity(serialize(this.body), "UTF-8");
                                    request = new PutRequest(uri, headers, this.contentType, se, null, null);
                                } catch (UnsupportedCharsetException e) {
                                }
                            }
                        } else {
                            request = new PutRequest(uri, headers, null, null, null, null);
                        }
                    } else if ("DELETE".equals(this.method)) {
                        StringEntity deleteEntity;
                        if (this.body != null) {
                            if (this.body instanceof HttpEntity) {
                                request = new DeleteRequest(uri, headers, null, (HttpEntity) this.body, null, null);
                            } else {
                                deleteEntity = null;

                                try {
                                    deleteEntity = new StringEntity(serialize(this.body), "UTF-8");
                                    request = new DeleteRequest(uri, headers, this.contentType, deleteEntity, null, null);
                                } catch (UnsupportedCharsetException e) {
                                }
                            }
                        } else {
                            request = new DeleteRequest(uri, headers, null, null, null, null);
                        }
                    } else if ("PATCH".equals(this.method)) {
                        if (this.body != null) {
                            if (this.body instanceof HttpEntity) {
                                request = new PatchRequest(uri, headers, null, (HttpEntity) this.body, null, null);
                            } else {
                                se = null;

                                try {
                                    se = new StringEntity(serialize(this.body), "UTF-8");
                                    request = new PatchRequest(uri, headers, this.contentType, se, null, null);
                                } catch (UnsupportedCharsetException e) {
                                }
                            }
                        } else {
                            request = new PatchRequest(uri, headers, null, null, null, null);
                        }
                    }

                    return (Request<String>) request;
                }

                key = (String) entryIterator.next();
            } while (headerParams.containsKey(key));

            headers.put(key, defaultHeaderMap.get(key));
        }
    }

    /**
     * Applies form encoding, so "a b&c" becomes "a+b%26c"; if the encoding fails, the input is
     * returned unchanged.
     */
    public String escapeString(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return str;
    }

    public String getPath() {
        return path;
    }

    public Object getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    public List<Pair> getQueryParams() {
        return queryParams;
    }

    /**
     * A null object yields null; any serializer exception becomes an ApiException with code 500
     * and the original message, and createRequest passes that on to its caller.
     */
    public static String serialize(Object obj) throws ApiException {
        String payload = null;
        if (obj != null) {
            try {
                payload = JsonUtil.serialize(obj);
            } catch (Exception e) {
                throw new ApiException(500, e.getMessage());
            }
        }
        return payload;
    }
}

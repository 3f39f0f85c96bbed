package com.interfaces;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.interfaces.helpers.ApiException;
import com.interfaces.helpers.ControlResponseOrEvent;
import com.interfaces.helpers.Pair;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

/**
 * Sends the REST-style API calls to the device and reports its pushed events.
 */
public interface Invoker {

    void addEventListener(ControlEventListener eventListener);

    /** true while requests can reach the device */
    boolean getIsReady();

    Observable<Boolean> getIsReadyRx();

    void invokeAPI(String baseUrl,
                   String path,
                   String method,
                   List<Pair> queryParams,
                   Object body,
                   Map<String, String> headerParams,
                   Map<String, String> formParams,
                   String acceptHeader,
                   String[] contentTypes,
                   Response.Listener<String> successListener,
                   Response.ErrorListener errorListener) throws ApiException;

    void cancelImageRequest(String imageTaskId);

    void cancelDynamicMenuRequest();

    /** the request was removed from the queue before it got an answer */
    class CanceledError extends VolleyError {
    }

    /** the invoker itself failed (queue cleared, answer out of order) */
    class InvokerError extends VolleyError {
    }

    /** no answer came in time */
    class TimeoutError extends VolleyError {
    }

    /** the device is not connected */
    class ARMNotConnectedError extends InvokerError {
    }

    /** the device answered with an error status */
    class MyMeServerError extends VolleyError {
        private final ControlResponseOrEvent result;

        public MyMeServerError(ControlResponseOrEvent result) {
            super("status " + (result == null ? null : result.getStatus()));
            this.result = result;
        }

        public ControlResponseOrEvent getResult() {
            return result;
        }
    }
}

/*
 * Runs a single-flight queue of BLE API requests. Requests wait in a priority queue, and only one
 * at a time becomes the pending request. It is sent by running its task and guarded by a
 * per-request timer. The pending request is cleared when a matching response arrives, when retries
 * run out, when it times out, or when everything is cleared. The next request is then polled.
 * Every state change is reported to a history log, to live-data snapshots, and as lifecycle events
 * on an Rx subject. All mutating methods and the timeout task lock on the manager instance, so
 * responses, errors and timeouts cannot interleave.
 */
package com.jalmetia.ble.invoker;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.interfaces.Invoker;
import com.interfaces.helpers.ControlResponseOrEvent;
import com.syroza.LogKt;
import com.jalmetia.ble.invoker.ApiRx.ApiRequestLifecycleEvent;
import com.jalmetia.ble.invoker.ApiRx.ApiRequestLifecycleEventType;
import com.jalmetia.ble.invoker.ApiRx.RequestQueueType;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class RequestQueueManager {

    /**
     * Orders higher priority first: compare(HIGH, LOW) gives 0 - 2 = -2, so HIGH is polled before
     * LOW. A PriorityQueue does not keep insertion order among equal priorities.
     */
    private Queue<RwOp> opsQueue = new PriorityQueue<>(11, new Comparator<RwOp>() {
        @Override
        public int compare(RwOp op1, RwOp op2) {
            return op2.getPriority().getValue() - op1.getPriority().getValue();
        }
    });
    /**
     * The one request that has been sent and is awaiting an answer. It is null when idle, and no
     * other request is sent while it is set.
     */
    private RwOp pendingReq;
    /**
     * A BehaviorSubject replays the most recent lifecycle event to each new subscriber, then
     * streams later ones.
     */
    private Subject<ApiRequestLifecycleEvent> _apiRequestLifecycleEventsRx = BehaviorSubject.create();
    private QueueHistory history;
    private QueueLiveData liveData;
    private RequestQueueType queueType;
    private DataSource dataSource;
    private TimeoutListener timeoutListener;



    Observable<ApiRequestLifecycleEvent> getApiRequestLifecycleEventsRx() {
        return _apiRequestLifecycleEventsRx;
    }

    /**
     * Builds a detached snapshot through a Gson JSON round trip. History and live data therefore
     * get their own instance rather than the queued request object.
     */
    private ARMRequest copy(ARMRequest inner) {
        Gson gson = new Gson();
        String s = gson.toJson(inner);
        return gson.fromJson(s, ARMRequest.class);
    }

    boolean hasPendingRequest() {
        return (pendingReq != null);
    }

    /**
     * A PriorityQueue iterator does not return elements in priority order, so the contents are
     * copied and sorted with the same comparator before being published.
     */
    private void updateQueueLiveData() {
        //make clean list for sort
        ArrayList<RwOp> listToSort = new ArrayList<>(opsQueue);
        Collections.sort(listToSort, new Comparator<RwOp>() {
            @Override
            public int compare(RwOp op1, RwOp op2) {
                return op2.getPriority().getValue() - op1.getPriority().getValue();
            }
        });

        ArrayList<ARMRequest> output = new ArrayList<>();
        for (RwOp req : listToSort) {
            ARMRequest copy = copy(req.getRequest());
            output.add(copy);
        }
        liveData.updateQueue(output, this);
    }

    private void updatePendingRequestLiveData() {
        if (pendingReq == null)
            liveData.updateCurrentRequest(null, this);
        else {
            liveData.updateCurrentRequest(copy(pendingReq.getRequest()), this);
        }
    }

    private void notifyQueueChanges(ARMRequest req, ApiRequestLifecycleEventType evtType) {
        ApiRequestLifecycleEvent evt = new ApiRequestLifecycleEvent(req, queueType, evtType, System.currentTimeMillis());
        _apiRequestLifecycleEventsRx.onNext(evt);
    }


    interface DataSource {
        boolean canSendBleRequest();
    }

    public int size(){
        return opsQueue.size();
    }
    private String getSizeLogMsg(){
        return "\n\nq: "+opsQueue.size()+" pending: "+(pendingReq!=null)+"\n";
    }


    //region interface functions
    RequestQueueManager(QueueHistory queueHistory, QueueLiveData liveData, RequestQueueType queueType, DataSource dataSource, TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
        this.history = queueHistory;
        this.history.addQueueManager(this, queueType.toString());
        this.liveData = liveData;
        this.queueType = queueType;
        this.dataSource = dataSource;
    }


    /**
     * Checks only the in-flight request. Tokens still waiting in opsQueue are not matched.
     */
    public boolean contains(String token) {
        return pendingReq!=null && pendingReq.getRequest().getToken().equals(token);
    }

    public synchronized void add(ARMRequest req, BleInvoker.Listeners successListeners, Runnable task, PRIORITY priority, String idToRemove, long countDown) {
        // A null priority defaults to NORMAL.
        if (priority == null){
            priority = PRIORITY.NORMAL;
        }
        opsQueue.add(new RwOp(req, task, successListeners, priority, idToRemove, countDown));
        history.armRequestAdded(copy(req), this);
        updateQueueLiveData();
        notifyQueueChanges(req, ApiRequestLifecycleEventType.AddedToQueue.INSTANCE);
        String logMsg = getSizeLogMsg() + "add :  pr: " + priority.toString() + " " + req.toString();
        // Sends immediately only when the new op is the sole entry and nothing is in flight.
        // Otherwise the queue advances when the current request finishes, or through
        // sendNextIfPossible.
        if (opsQueue.size() == 1 && pendingReq == null) {
            nextPlease();
        }
    }

    /**
     * Only queued ops are searched, never the pending one. The first op whose id matches is
     * cancelled by its request token.
     */
    synchronized void removeById(String idToRemove) {
        for (RwOp op : opsQueue) {
            if (op.getIdToRemove() != null && op.getIdToRemove().equals(idToRemove)) {
                remove(op.getRequest());
                return;
            }
        }
    }

    /**
     * Returns right after removing, so the fail-fast PriorityQueue iterator is never advanced past
     * the modification. The matching op's error listener receives a CanceledError.
     */
    private synchronized void remove(ARMRequest req) {
        for (RwOp op : opsQueue) {
            if (op.getRequest().getToken().equals(req.getToken())) {
                opsQueue.remove(op);
                op.cancelTimer();
                LogKt.getLogger().warning(opsQueue.size() + "ans X : Cancelled " + req.getPath() + req.getToken());
                op.getListeners().errorListener.onErrorResponse(new Invoker.CanceledError());
                history.armRequestCanceled(copy(op.getRequest()), this);
                notifyQueueChanges(req, ApiRequestLifecycleEventType.Canceled.INSTANCE);
                updateQueueLiveData();
                return;
            }
        }
    }

    /**
     * Completes the pending request with a device answer, but only when the answer's token
     * matches. On a mismatch, nothing is cleared and the queue is not advanced.
     */
    synchronized void informResponse(ControlResponseOrEvent response) {
        if (response == null) {
            LogKt.getLogger().error("response is null. pending request token: " + (pendingReq == null ? "null" : pendingReq.request.getToken()), new RuntimeException("response is null"));
            return;
        }

        RwOp p = pendingReq;
        if (p == null) {
            LogKt.getLogger().error("can't inform response: pending request is null!");
            history.newError("can't inform response: pending request is null!");

            // Even with nothing pending, a queued request is started so the queue cannot stall.
            if (!opsQueue.isEmpty()) {
                nextPlease();
            }
            return;
        }

        if (!pendingReq.getRequest().getToken().equals(response.getToken())) {
            //somehow got different token, pending request should be the same
            String errMsgStr = "RequestQueueManager error logic broken! response's token not equals to pending token\n"
                    + "pending token: " + pendingReq.getRequest().getToken() + "\n"
                    + "response token: " + response.getToken();

            LogKt.getLogger().error(errMsgStr, new Invoker.InvokerError());
            history.newError(errMsgStr);
            return;
        }

        Response.Listener<String> listener = pendingReq.getListeners().strSuccessListener;
        Response.ErrorListener errorListener = pendingReq.getListeners().errorListener;
        boolean success = false;
        // A null status, or a trimmed status of "200" or "0", counts as success. Any other value
        // goes to the error listener. If the status is good but there is no success listener, the
        // request still finishes, with success recorded as false.
        if (response.getStatus() != null && !response.getStatus().trim().equals("200") && !response.getStatus().trim().equals("0")) {
            Invoker.MyMeServerError error = new Invoker.MyMeServerError(response);
            LogKt.getLogger().warning("bad status: " + response.getStatus() + " in informResponse");
            LogKt.getLogger().warning(("status is not good for api call"), error);
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            }
        } else if (listener != null) {
            success = true;
            listener.onResponse(response.getJson());
        }
        history.armRequestFinished(copy(pendingReq.getRequest()), success, response.toString(), this);
        // The timer is cancelled before pendingReq is cleared, so the timeout task cannot fire for
        // an answered request.
        pendingReq.cancelTimer();
        notifyQueueChanges(pendingReq.request, new ApiRequestLifecycleEventType.GotResult(response));
        pendingReq = null;
        updatePendingRequestLiveData();

        if (!opsQueue.isEmpty()) {
            nextPlease();
        }
    }

    /**
     unified way for handling an error from the pending request. the request is resent with a restarted timer
      until the attempt limit is reached, after which it is handled as a timeout.
     */
    synchronized void informError(String token) {
        RwOp pr = pendingReq;
        if (pr == null) {
            LogKt.getLogger().error("can't inform error: pending request is null!");
            history.newError("can't inform error: pending request is null!");

            if (!opsQueue.isEmpty()) {
                nextPlease();
            }
            return;
        }

        // A token mismatch returns without retrying or advancing the queue.
        if (!pendingReq.getRequest().getToken().equals(token)) {
            //somehow got different token, pending request should be the same
            String errMsgStr = "RequestQueueManager error logic broken! response's token not equals to pending token\n"
                    + "pending token: " + pendingReq.getRequest().getToken() + "\n"
                    + "response token: " + token;

            LogKt.getLogger().error(errMsgStr, new Invoker.InvokerError());
            history.newError(errMsgStr);
            return;
        }

        // attemptCount starts at 0 and grows by one per resend. Errors one to three each resend
        // (count goes to 1, 2, 3), and the fourth error reaches 3 >= 3 and is treated as a
        // timeout.
        if (pr.getAttemptCount() >= 3) {
            LogKt.getLogger().warning("Max retries reached for request " + token);
            history.newError("Max retries reached for request " + token);

            // handle as timeout
            pr.cancelTimer();
            // Runs the timeout logic synchronously on this thread. The monitor is reentrant, so
            // its synchronized block does not block here.
            TimerTask task = new TimerTaskRwOp();
            task.run();
            return;
        }

        LogKt.getLogger().verbose("resending request: " + pr.getRequest().toString());

        // Regular retry
        pr.restartTimer();
        pr.increaseAttemptCount();
        LogKt.getLogger().verbose("resend attempt " + pr.getAttemptCount());
        pr.getTask().run();
    }

    /**
     * Polls and sends the highest-priority op, but only if the data source currently allows BLE
     * sending. Otherwise the op stays queued until sendNextIfPossible is called.
     */
    private synchronized void nextPlease() {
        if (!dataSource.canSendBleRequest())
            return;

        if (opsQueue.isEmpty())
            return;

        pendingReq = opsQueue.poll();
        if (pendingReq != null) {
            pendingReq.getTask().run();
            // The task runs before the timer starts, so the timeout is measured from the send.
            pendingReq.startTimer();
            LogKt.getLogger().verbose(getSizeLogMsg() + "sent : " + pendingReq.getRequest().toString());
            history.armRequestStarted(copy(pendingReq.getRequest()), this);
        }
        updateQueueLiveData();
        updatePendingRequestLiveData();
        notifyQueueChanges(pendingReq.request, ApiRequestLifecycleEventType.RequestSent.INSTANCE);
    }

    /**
     * Lets the owner resume the queue once BLE sending becomes possible, without disturbing a
     * request already in flight.
     */
    synchronized void sendNextIfPossible() {
        if (!hasPendingRequest() && !opsQueue.isEmpty() && dataSource.canSendBleRequest()) {

            nextPlease();
        }
    }

    /**
     * Fails every queued op and the pending one with the supplied error, cancelling their timers.
     * Live data is refreshed even when nothing was cleared.
     */
    synchronized void clearAll(Invoker.InvokerError error) {
        boolean wasSomethingCleared = false;
        if(!opsQueue.isEmpty()){
            for (RwOp rwOp : opsQueue) {
                history.armRequestCanceled(copy(rwOp.getRequest()), this);
                rwOp.cancelTimer();
                rwOp.getListeners().errorListener.onErrorResponse(error);
                notifyQueueChanges(rwOp.request, ApiRequestLifecycleEventType.Canceled.INSTANCE);
            }
            // The queue is emptied only after the loop, because removing entries while iterating
            // would break the iterator.
            opsQueue.clear();
            wasSomethingCleared = true;
        }
        if(pendingReq!=null){
            history.armRequestCanceled(copy(pendingReq.getRequest()), this);
            notifyQueueChanges(pendingReq.request, ApiRequestLifecycleEventType.Canceled.INSTANCE);
            pendingReq.cancelTimer();
            pendingReq.getListeners().errorListener.onErrorResponse(error);
            pendingReq = null;
            wasSomethingCleared = true;
        }
        if (wasSomethingCleared) {
            history.newLog("finished clearAll()");
        }
        updatePendingRequestLiveData();
        updateQueueLiveData();
    }

    /**
     * The numeric value drives ordering in both comparators: larger means sent sooner.
     */
    public enum PRIORITY {
        HIGH(2),
        NORMAL(1),
        LOW(0);

        private final int value;

        PRIORITY(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

    }
    //endregion

    //region inner classes
    private class RwOp {
        /**
         * countDown is given in seconds and kept in milliseconds, so 10 becomes 10000 ms.
         */
        RwOp(ARMRequest req, Runnable runnable, BleInvoker.Listeners s, PRIORITY priority, String idToRemove, long countDown) {
            this.request = req;
            this.task = runnable;
            this.listeners = s;
            this.priority = priority;
            this.idToRemove = idToRemove;
            this.countDown = countDown * 1000;
            this.timer = new Timer();
            attemptCount = 0;
        }

        private final ARMRequest request;
        private final String idToRemove;
        private int attemptCount;

        public ARMRequest getRequest() {
            return request;
        }

        Runnable getTask() {
            return task;
        }

        BleInvoker.Listeners getListeners() {
            return listeners;
        }

        PRIORITY getPriority() {
            return priority;
        }

        String getIdToRemove() {
            return idToRemove;
        }

        /**
         * Uses the Timer made in the constructor. nextPlease calls this once per op, when the op
         * becomes pending.
         */
        void startTimer() {
            timer.schedule(new TimerTaskRwOp(), countDown);
            history.newLog("start timer: " + countDown / 1000);
        }

        /**
         * A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces the old one
         * before rescheduling.
         */
        void restartTimer() {
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTaskRwOp(), countDown);
            history.newLog("restart timer: " + countDown / 1000);
        }

        void cancelTimer() {
            timer.cancel();
            history.newLog("cancel timer");
        }

        private final Runnable task;
        private final BleInvoker.Listeners listeners;
        private final PRIORITY priority;
        private final long countDown;
        private Timer timer;

        public int getAttemptCount() {
            return attemptCount;
        }

        public void increaseAttemptCount() {
            this.attemptCount++;
        }
    }

    /**
     * Fired by an op's timer, or run directly when retries are exhausted. It fails the pending
     * request with a TimeoutError, notifies the timeout listener, and moves on to the next queued
     * request.
     */
    class TimerTaskRwOp extends TimerTask {
        @Override
        public void run() {
            // Locks the outer manager so a timeout cannot race with informResponse, informError or
            // clearAll on another thread.
            synchronized (RequestQueueManager.this) {
                if (pendingReq != null) {
                    String errMsg = "TIMEOUT!!!! " + pendingReq.getRequest().getPath() + pendingReq.request.getToken();
                    LogKt.getLogger().error(getSizeLogMsg() + "ans X : " + errMsg, new RuntimeException("api call timeout"));

                    history.newError(errMsg);
                    pendingReq.getListeners().errorListener.onErrorResponse(new Invoker.TimeoutError());
                    history.armRequestTimeout(copy(pendingReq.getRequest()), RequestQueueManager.this);
                    pendingReq = null;
                    // Updates only the current-request live data. The queue list is refreshed by
                    // nextPlease if another op is waiting.
                    liveData.updateCurrentRequest(null, RequestQueueManager.this);

                    timeoutListener.onTimeout();
                }

                if (!opsQueue.isEmpty()) {
                    nextPlease();
                }
            }
        }

    }

    /**
     * Called after a pending request times out, after its error listener has run and pendingReq
     * has been cleared.
     */
    interface TimeoutListener{
        void onTimeout();
    }
    //endregion
}

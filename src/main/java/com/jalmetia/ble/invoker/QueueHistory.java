/*
 * Keeps one numbered timeline of request lifecycle events, errors and log lines for the request
 * queues. Every record takes the next id from one shared counter, so each id appears in only one
 * of the three record maps, which lets typeOf find its kind. Each record also stores a timestamp
 * in timeById, and its id is posted to newRecords for observers. Map writes happen under
 * modificationsLock, and a finished request additionally stores its response text under its token
 * for getResult.
 */
package com.jalmetia.ble.invoker;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class QueueHistory {
    public static enum HistoryType {
        EVENT, ERROR, LOG
    }

    private final Object modificationsLock = new Object();
    private final AtomicInteger eventIdGenerator = new AtomicInteger(0);

    private final Map<RequestQueueManager, String> queueManagerToName = new HashMap<>();
    private final Map<Integer, ARMRequestEvent> eventsById = new HashMap<>();
    private final Map<Integer, String> errorsById = new HashMap<>();
    private final Map<Integer, String> logsById = new HashMap<>();
    private final Map<String, String> responsesByRequestTokens = new HashMap<>();

    /**
     * Wall-clock milliseconds for every recorded id, taken when the record is stored.
     */
    public final Map<Integer, Long> timeById = new HashMap<>();

    private MutableLiveData<Integer> newRecords = new MutableLiveData<>();


    /**
     * Returns null for an id that has no stored record.
     */
    public HistoryType typeOf(int id) {
        if (errorsById.containsKey(id))
            return HistoryType.ERROR;
        if (logsById.containsKey(id))
            return HistoryType.LOG;
        if (eventsById.containsKey(id))
            return HistoryType.EVENT;
        return null;
    }

    /**
     * Counts the ids handed out so far, so valid ids run from 0 to size()-1; an id can be counted
     * just before its record is stored.
     */
    public int size() {
        return eventIdGenerator.get();
    }

    void addQueueManager(RequestQueueManager queue, String name) {
        queueManagerToName.put(queue, name);
    }


    public ARMRequestEvent getEvent(int id) {
        return eventsById.get(id);
    }

    public String getError(int id) {
        return errorsById.get(id);
    }

    public String getLog(int id) {
        return logsById.get(id);
    }

    /**
     * Returns the string that identifies a request in the history - its token.
     *
     * @param request an ARMRequest to calculate this value on
     * @return the request's token
     */
    public String getRequestUniqueString(ARMRequest request) {
        return request.getToken();
    }

    public String getResult(String requestKey) {
        return responsesByRequestTokens.get(requestKey);
    }

    /**
     * Scans under the lock and returns a new map, so the caller never iterates over eventsById
     * while it is being modified.
     */
    public Map<Integer, ARMRequestEvent> getAllEventsForRequest(String token) {
        Map<Integer, ARMRequestEvent> resultList = new HashMap<>();
        synchronized (modificationsLock) {
            for (Map.Entry<Integer, ARMRequestEvent> item : eventsById.entrySet()) {
                ARMRequestEvent event = item.getValue();
                if (event.request.getToken().equals(token))
                    resultList.put(item.getKey(), item.getValue());
            }
        }
        return resultList;
    }

    public LiveData<Integer> newRecords() {
        return newRecords;
    }


    private void addArmRequestEvent(ARMRequestEvent.EventType eventType, ARMRequest request, RequestQueueManager queue) {
        // The id is taken outside the lock; the atomic increment alone keeps ids unique across
        // threads.
        int id = eventIdGenerator.getAndIncrement();

        synchronized (modificationsLock) {
            eventsById.put(id, new ARMRequestEvent(request, eventType, queueManagerToName.get(queue)));
            timeById.put(id, System.currentTimeMillis());
        }

        // postValue can merge several quick posts into the newest one, so observers may skip ids
        // and should use size() to catch up.
        newRecords.postValue(id);
    }

    void armRequestAdded(ARMRequest request, RequestQueueManager queue) {
        addArmRequestEvent(ARMRequestEvent.EventType.ADDED, request, queue);
    }

    void armRequestStarted(ARMRequest request, RequestQueueManager queue) {
        addArmRequestEvent(ARMRequestEvent.EventType.ISSUED, request, queue);
    }

    void armRequestFinished(ARMRequest request, boolean success, String response, RequestQueueManager queue) {
        synchronized (modificationsLock) {
            // The response is stored before the DONE event is posted, so an observer reacting to
            // that event can already read it through getResult.
            responsesByRequestTokens.put(request.getToken(), response);
        }
        addArmRequestEvent(success ? ARMRequestEvent.EventType.DONE : ARMRequestEvent.EventType.DONE_ERROR, request, queue);
    }

    void armRequestCanceled(ARMRequest request, RequestQueueManager queue) {
        addArmRequestEvent(ARMRequestEvent.EventType.CANCELED, request, queue);
    }

    void armRequestTimeout(ARMRequest request, RequestQueueManager queue) {
        addArmRequestEvent(ARMRequestEvent.EventType.TIMEOUT, request, queue);
    }


    void newError(String error) {
        int id = eventIdGenerator.getAndIncrement();
        synchronized (modificationsLock) {
            timeById.put(id, System.currentTimeMillis());
            errorsById.put(id, error);
        }
        newRecords.postValue(id);
    }

    void newLog(String log) {
        int id = eventIdGenerator.getAndIncrement();
        synchronized (modificationsLock) {
            timeById.put(id, System.currentTimeMillis());
            logsById.put(id, log);
        }
        newRecords.postValue(id);
    }
}

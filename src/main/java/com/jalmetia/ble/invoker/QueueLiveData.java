/*
 * LiveData that publishes one shared QueueSnapshot for the regular and bypass queues. regularQueue
 * and bypassQueue must be set before any update, since each update finds its queue by reference
 * and throws for any other queue.
 */
package com.jalmetia.ble.invoker;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

public class QueueLiveData extends LiveData<QueueSnapshot> {
    private QueueSnapshot snapshot = new QueueSnapshot();
    RequestQueueManager regularQueue;
    RequestQueueManager bypassQueue;

    /**
     * Records the request a queue is now running; the same snapshot object is posted each time
     * with only the matching field changed.
     */
    void updateCurrentRequest(ARMRequest request, RequestQueueManager queue) {
        if (queue == regularQueue)
            snapshot.currentInRegular = request;
        else if (queue == bypassQueue)
            snapshot.currentInBypass = request;
        else
            throw new RuntimeException("can't add request - RequestQueueManager is neither regular nor bypass!");
        postValue(snapshot);
    }

    void updateQueue(List<ARMRequest> requests, RequestQueueManager queue) {
        // Stores a fresh copy of the given list, so the list an observer may still be reading is never changed.
        List<ARMRequest> queueToUpdate = new ArrayList<>(requests);
        if (queue == regularQueue)
            snapshot.regularQueue = queueToUpdate;
        else if (queue == bypassQueue)
            snapshot.bypassQueue = queueToUpdate;
        else
            throw new RuntimeException("can't update queue - RequestQueueManager is neither regular nor bypass!");

        postValue(snapshot);
    }
}

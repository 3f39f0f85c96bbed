package com.jalmetia.ble.invoker;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Publishes a single QueueSnapshot instance that is changed in place. Observers receive the same
 * object on every update.
 */
public class QueueLiveData extends LiveData<QueueSnapshot> {
    private QueueSnapshot snapshot = new QueueSnapshot();
    RequestQueueManager regularQueue;
    RequestQueueManager bypassQueue;

    /**
     * Managers are matched by identity against the two assigned in BleInvoker's constructor.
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
        List<ARMRequest> queueToUpdate;
        if (queue == regularQueue)
            queueToUpdate = snapshot.regularQueue;
        else if (queue == bypassQueue)
            queueToUpdate = snapshot.bypassQueue;
        else
            throw new RuntimeException("can't update queue - RequestQueueManager is neither regular nor bypass!");

        // Copies the given list into the snapshot's own list instead of storing the caller's list.
        queueToUpdate.clear();
        queueToUpdate.addAll(requests);
        postValue(snapshot);
    }
}

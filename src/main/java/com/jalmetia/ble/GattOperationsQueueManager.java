/*
 * Serializes GATT operations so that only one runs at a time. add enqueues a task and starts it if
 * nothing is running, and the running task stays at the head of the queue. onGattRequestCompleted
 * pops that head, forwards the result to its listener and starts the next task. Example: adding A
 * then B runs only A, and completion(true) notifies A's listener with true before running B.
 */
package com.jalmetia.ble;

import com.syroza.LogKt;
import com.jalmetia.ble.interfaces.GattRequestListener;

import java.util.LinkedList;
import java.util.Queue;

public class GattOperationsQueueManager implements GattRequestListener {
    private Queue<RwOp> opsQueue = new LinkedList<>();
    /**
     * Set when a task starts and cleared only by onGattRequestCompleted or removeAll.
     */
    private boolean operationRunningCurrently = false;

    private class RwOp {
        final Runnable task;
        final GattRequestListener callback;

        RwOp(GattRequestListener callback, Runnable task) {
            this.callback = callback;
            this.task = task;
        }
    }

    public synchronized void add(GattRequestListener callback, Runnable task) {
        opsQueue.add(new RwOp(callback, task));
        runNewOperationIfPossible();
    }

    private synchronized void runNewOperationIfPossible() {
        if (operationRunningCurrently) return;
        if(opsQueue.isEmpty()) return;

        operationRunningCurrently = true;
        RwOp op = opsQueue.peek();
        // The task runs while the lock is held; if it reports completion synchronously on the same
        // thread, the reentrant lock lets that nested call pop the task and start the next one.
        op.task.run();
    }

    @Override
    synchronized public void onGattRequestCompleted(boolean success) {
        operationRunningCurrently = false;
        if (opsQueue.isEmpty()) {
            LogKt.getLogger().error("request to remove an operation but operation-queue is empty!");
            return;
        }
        RwOp op = opsQueue.poll();
        if(op.callback != null) {
            op.callback.onGattRequestCompleted(success);
        }

        runNewOperationIfPossible();
    }

    /**
     * Fails every queued operation, including one already started, with false, then marks the
     * manager idle so the next add runs at once.
     */
    synchronized public void removeAll() {
        while (!opsQueue.isEmpty()) {
            RwOp op = opsQueue.poll();
            if(op != null) {
                if(op.callback != null) {
                    op.callback.onGattRequestCompleted(false);
                }
            }
        }
        operationRunningCurrently = false;
    }
}

/*
 * Runs tasks one after another on a single background thread, and runs a task at once, on the
 * caller's thread, when it is submitted from that same background thread. The constructor queues a
 * task that records the worker thread's id, and execute compares each caller's thread id with it
 * to decide between running inline and queueing. Tasks passed to execute are wrapped so their
 * exceptions are logged before being rethrown. Tasks passed to schedule are not wrapped. The pool
 * is shut down only from finalize.
 */
package com.jalmetia.ble;

import com.syroza.LogKt;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SingleThreadExecutor implements Executor {
    private ScheduledExecutorService executor;

    // Id of the executor's thread; tasks submitted from that thread run inline.
    private long tid;

    public SingleThreadExecutor() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // This is the first task queued, so the id is recorded before any later task runs; until
        // it runs, tid holds 0 and callers are queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                tid = Thread.currentThread().getId();
            }
        });
    }

    public SingleThreadExecutor(final String name) {
        this();
        // Queued after the id-recording task, so the thread is renamed only once that task has
        // run.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(name);
            }
        });
    }

    @Override
    public void execute(final Runnable command) {
        WrapperRunnable wrapper;
        // A command that is already wrapped is reused rather than wrapped again, so one failure is
        // logged once, not once per layer.
        if (command instanceof WrapperRunnable ) {
            wrapper = (WrapperRunnable)command;
        } else {
            wrapper = new WrapperRunnable(command);
        }
        // A task submitted from the worker thread runs immediately, ahead of anything already in
        // the queue.
        if (tid == Thread.currentThread().getId()) {
            wrapper.run();
        } else {
            executor.execute(wrapper);
        }
    }

    public void schedule(long delay, TimeUnit unit, Runnable runnable) {
        // Goes straight to the pool without the logging wrapper.
        executor.schedule(runnable, delay, unit);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            executor.shutdown();
        } finally {
            super.finalize();
        }
    }

    private class WrapperRunnable implements Runnable {
        private Runnable wrapped;

        WrapperRunnable(Runnable wrapped) {
            this.wrapped = wrapped;
        }

        /**
         * Logs and rethrows Exception subclasses; an Error passes through without being logged
         * here.
         */
        @Override
        public void run() {
            try {
                wrapped.run();
            } catch (Exception e) {
                LogKt.getLogger().error("error while executing executor", e);
                throw e;
            }
        }
    }
}

package androidx.work;

import android.content.Context;

import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Stand-in for work-rxjava2's RxWorker (no version matching the work-runtime here is served):
 * startWork subscribes to createWork on the worker's background executor and completes the work
 * future with its result or error; a stopped worker disposes of the subscription.
 */
public abstract class RxWorker extends ListenableWorker {
    private Disposable subscription;

    public RxWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public abstract Single<ListenableWorker.Result> createWork();

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
        subscription = createWork()
                .subscribeOn(Schedulers.from(getBackgroundExecutor()))
                .subscribe(future::set, future::setException);
        return future;
    }

    @Override
    public void onStopped() {
        Disposable s = subscription;
        if (s != null) s.dispose();
    }
}

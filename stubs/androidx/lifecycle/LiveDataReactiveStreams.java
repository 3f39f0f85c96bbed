/*
 * Bridges LiveData and Reactive Streams. Unlike lifecycle's own version, which runs these steps at
 * once when already on the main thread, this stub always posts observing, request and cancel to
 * the main looper, so under Robolectric nothing is observed or delivered until that looper runs.
 */
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for lifecycle-reactivestreams' LiveDataReactiveStreams (the 2.2 static Java API; the only
 * version served here is a Kotlin facade that this code and lifecycle 2.2 cannot call): bridges
 * LiveData and Reactive Streams both ways.
 */
public final class LiveDataReactiveStreams {
    private LiveDataReactiveStreams() {
    }

    /**
     * A publisher of the live data's values while the owner is active. Values are handed on as
     * subscribers request them; while there is no demand only the latest value is kept.
     */
    public static <T> Publisher<T> toPublisher(LifecycleOwner lifecycle, LiveData<T> liveData) {
        return subscriber -> {
            Handler main = new Handler(Looper.getMainLooper());
            final long[] requested = {0};
            final Object[] latest = {null};
            final boolean[] hasLatest = {false};
            final boolean[] canceled = {false};
            Observer<T> observer = new Observer<T>() {
                @Override
                public void onChanged(T value) {
                    if (canceled[0]) return;
                    if (requested[0] > 0) {
                        requested[0]--;
                        subscriber.onNext(value);
                    } else {
                        latest[0] = value;
                        hasLatest[0] = true;
                    }
                }
            };
            subscriber.onSubscribe(new Subscription() {
                @Override
                @SuppressWarnings("unchecked")
                public void request(long n) {
                    main.post(() -> {
                        if (canceled[0]) return;
                        if (n <= 0) {
                            canceled[0] = true;
                            liveData.removeObserver(observer);
                            subscriber.onError(new IllegalArgumentException("Non-positive request"));
                            return;
                        }
                        requested[0] = requested[0] + n < 0 ? Long.MAX_VALUE : requested[0] + n;
                        if (hasLatest[0]) {
                            hasLatest[0] = false;
                            requested[0]--;
                            T value = (T) latest[0];
                            latest[0] = null;
                            subscriber.onNext(value);
                        }
                    });
                }

                @Override
                public void cancel() {
                    main.post(() -> {
                        if (canceled[0]) return;
                        canceled[0] = true;
                        liveData.removeObserver(observer);
                        latest[0] = null;
                    });
                }
            });
            main.post(() -> {
                if (!canceled[0]) liveData.observe(lifecycle, observer);
            });
        };
    }

    /**
     * A LiveData that subscribes to the publisher while it has active observers and posts each
     * value; an error from the publisher is thrown on the main thread.
     */
    public static <T> LiveData<T> fromPublisher(Publisher<T> publisher) {
        return new LiveData<T>() {
            private final AtomicReference<Subscription> current = new AtomicReference<>();

            @Override
            protected void onActive() {
                super.onActive();
                publisher.subscribe(new Subscriber<T>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        if (current.compareAndSet(null, s)) {
                            s.request(Long.MAX_VALUE);
                        } else {
                            s.cancel();
                        }
                    }

                    @Override
                    public void onNext(T item) {
                        postValue(item);
                    }

                    @Override
                    public void onError(Throwable t) {
                        current.set(null);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            throw new RuntimeException("LiveData does not handle errors. Errors from publishers should be handled upstream and propagated as state", t);
                        });
                    }

                    @Override
                    public void onComplete() {
                        current.set(null);
                    }
                });
            }

            @Override
            protected void onInactive() {
                super.onInactive();
                Subscription s = current.getAndSet(null);
                if (s != null) s.cancel();
            }
        };
    }
}

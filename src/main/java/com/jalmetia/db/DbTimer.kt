/*
 * Emits Unit on output once per period. Calling setRecurringTimer again clears the previous
 * interval first, so only one timer ticks at a time. Ticks arrive on the default scheduler that
 * RxJava uses for interval.
 */
package com.jalmetia.db

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class DbTimer {

    private val disposable = CompositeDisposable()

    private val _output = PublishSubject.create<Unit>()
    val output: Observable<Unit>
        get() = _output

    fun setRecurringTimer(period: Long, unit: TimeUnit) {
        if (disposable.size() > 0) disposable.clear()
        disposable.add(
            Observable.interval(period, unit).doOnNext {
                _output.onNext(Unit)
            }.subscribe()
        )
    }
}

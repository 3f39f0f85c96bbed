/*
 * Adds Observable helpers for pairing two streams' latest values and for exposing a stream as
 * LiveData.
 */
package com.jalmetia.logic_myme.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

import kotlin.Pair

fun <T1 : Any, T2 : Any> Observable<T1>.combineLatestWith(other: Observable<T2>): Observable<Pair<T1, T2>> =
        Observables.combineLatest(this, other)



/**
 * LATEST keeps only the newest value when the LiveData falls behind.
 */
val <T> Observable<T>.toLiveData: LiveData<T>
    get() = LiveDataReactiveStreams.fromPublisher(this.toFlowable(BackpressureStrategy.LATEST))

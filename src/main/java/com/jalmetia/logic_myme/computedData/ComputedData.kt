/*
 * Holds the person and location results; calculate runs the three person passes in order, then
 * emits on finishedCalculating so subscribers react only after every pass.
 */
package com.jalmetia.logic_myme.computedData

import com.syroza.logger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class ComputedData(private val bag: CompositeDisposable = CompositeDisposable()) {
    /**
     * Contact calculation starts at construction, its subscriptions kept in the shared bag.
     */
    val people = ComputedPersonData().also { it.calculateAndroidContacts(bag) }
    val locations = ComputedLocationData()

    private val _finishedCalculating = PublishSubject.create<Unit>()
    val finishedCalculating : Observable<Unit> = _finishedCalculating

    fun calculate() {
        people.calculateMeetingsForPerson()
        people.calculateUnrecognized()
        people.calculateMostlySeenWithMap()

        _finishedCalculating.onNext(Unit)

        logger.verbose("did calculate computed data")
    }
}

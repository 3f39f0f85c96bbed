/*
 * Activity-wide channels through which backup fragments send navigation requests and set the
 * screen title. Only the title replays its latest value to subscribers that join later.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import androidx.lifecycle.ViewModel

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class CommunicationViewModel : ViewModel() {

    val requestOpenSessionDetails = PublishSubject.create<String>()
    val requestOpenRecord = PublishSubject.create<String>()
    val requestGoBack = PublishSubject.create<Unit>()
    val title = BehaviorSubject.create<String>()
}

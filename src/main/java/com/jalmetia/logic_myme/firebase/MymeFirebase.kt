/*
 * Runs Firebase setup on a background coroutine and holds back Firestore use until that setup is
 * done and a serial id is available. The authDone subject is the shared state: init signals it
 * after the settings are applied, and whenReady waits for it, so whenReady emits nothing until
 * init has run. deleteFirebaseUser chains on whenReady, writing a request document and turning the
 * Task's callbacks into a Completable.
 */
package com.jalmetia.logic_myme.firebase

import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object MymeFirebase {

    /**
     * Being a BehaviorSubject, it replays the signal to subscribers that arrive after setup has
     * finished.
     */
    private val authDone = BehaviorSubject.create<Unit>()

    data class MyMeFirebaseReady(val mymeSerialId: String, val firestore: FirebaseFirestore)

    fun init(context: Context) {
        GlobalScope.launch {
            FirebaseApp.initializeApp(context)
            FirebaseFirestore.getInstance().firestoreSettings =
                    FirebaseFirestoreSettings.Builder().build()
            authDone.onNext(Unit)
        }
    }

    fun whenReady(): Single<MyMeFirebaseReady> {
        // Needs both a setup signal and a serial id; take(1) with singleOrError gives the first
        // pair, or an error if a source completes before emitting.
        return Observables.combineLatest(
                authDone,
                MyMeSerialIdManager.getSerialId().toObservable()
        )
                .map {
                    val mymeSerialId = it.second
                    val firestore = FirebaseFirestore.getInstance()
                    MyMeFirebaseReady(
                            mymeSerialId = mymeSerialId,
                            firestore = firestore
                    )
                }
                .take(1)
                .singleOrError()
    }

    // Requests deletion by writing a flag document for this serial id into "delete_users"
    fun deleteFirebaseUser(): Completable {
        return whenReady().flatMap { ready: MyMeFirebaseReady ->
            Single.create { emitter: SingleEmitter<Unit> ->
                val task: Task<Void> = ready.firestore.collection("delete_users")
                        .document(ready.mymeSerialId)
                        .set(mapOf(Pair("request", true)))

                task.addOnSuccessListener {
                    // Avoids delivering a result once the subscriber has disposed.
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(Unit)
                    }
                }
                task.addOnFailureListener {
                    if (!emitter.isDisposed) {
                        emitter.onError(it)
                    }
                }
            }
        }
                .ignoreElement()
    }


}

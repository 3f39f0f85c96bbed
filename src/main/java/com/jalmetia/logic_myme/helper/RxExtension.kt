/*
 * Helpers that add a disposable to a composite bag or keep it in a file-level list forever.
 */
package com.jalmetia.logic_myme.helper

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

private val disposablesStrongReference = mutableListOf<Disposable>()

fun Disposable.disposedBy(bag: CompositeDisposable) {
    bag.add(this)
}

fun Disposable.neverDispose(): Boolean = disposablesStrongReference.add(this)

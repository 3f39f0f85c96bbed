/*
 * Pre-downloads missing contact avatars, face images and contact photos one at a time while the
 * charger is connected. Once the database is ready, each charger or face-session change bumps a
 * try counter. When the charger is connected, a fresh URL list is built on the computation
 * scheduler and walked on the io scheduler, with each download's callback requesting the next. A
 * bump makes any older walk stop before its next image.
 */
package com.jalmetia.logic_myme.image.loader

import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.MyMeSystemLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.extensions.combineLatestWith
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.repository.repo
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import io.reactivex.schedulers.Schedulers

object ImagesPreLoader {

    // bumped on every change; a running pre-load stops once its try number is outdated
    private val tryNumber = AtomicInteger(0)
    private val executor = Executors.newSingleThreadExecutor()

    fun init() {
        MyMeSystemLogic.getBatteryAndChargerRx().map { it.value?.isChargerConnected ?: false }.skipUntil(
            JalmetiaDatabase.isReadyRx().toSingleDefault(true).toObservable()
        )
            .combineLatestWith(db.faces.changesFromSessions)
            .observeOn(Schedulers.single())

            .doOnNext {
                // The counter is bumped before the filter, so a charger disconnect still ends a
                // running walk, and a face change while charging ends it and starts a new one.
                tryNumber.incrementAndGet()
            }

            .filter { it.first }

            .observeOn(Schedulers.computation())

            .doOnNext {
                startPreLoading()
            }

            .subscribe()
            .neverDispose()
    }

    fun startPreLoading() {
        // This is read before the URLs are gathered, so a bump during gathering also ends this
        // walk at its first check.
        val currentTry = tryNumber.get()

        val avatarUrls = repo.people.contacts().values
            .filter { !ImageLoaderLogic.isImageExists(it.profileImage) }
            .map { it.profileImage }

        val faceUrls = repo.faces.all()
            .filterValues { !ImageLoaderLogic.isImageExists(it.imageId) }
            .values
            .sortedByDescending { it.timestamp * 1000 }
            .map { it.imageId }

        val photoUrls = repo.people.contacts().values
            .flatMap { it.photos.map { photo -> photo.photoId} }

        // The insertion-ordered set drops duplicate URLs and keeps avatars first, then faces
        // newest first, then photos.
        val allUnique = avatarUrls.toMutableSet().also {
            it.addAll(faceUrls)
            it.addAll(photoUrls)
        }

        logger.verbose("will start pre-loading ${allUnique.size} images")
        downloadOneImageAtATime(allUnique.toMutableList(), currentTry)
    }

    fun downloadOneImageAtATime(remaining: List<String>, tryNumber: Int) {
        // This check runs before each image, so a walk stops at most one download after a bump.
        if(tryNumber != this.tryNumber.get()) {
            logger.verbose("will stop pre-download images. left to download: ${remaining.size}")
            return
        }

        Schedulers.io().scheduleDirect {
            val next = remaining.firstOrNull()
            if(next == null) {
                logger.verbose("did finish pre-downloading images")
                return@scheduleDirect
            }

            val nextImages = remaining.drop(1)
            // The next image is requested only from this callback, whatever its result, so each
            // walk has at most one download in flight.
            ImageLoaderLogic.getBitmap(next, object : ILLFinishedCallback {
                override fun onFinished(value: ImageLoaderLogic.CallbackValue) {
                    downloadOneImageAtATime(nextImages, tryNumber)
                }
            })
        }
    }
}

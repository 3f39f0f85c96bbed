/*
 * Links the retry uploader to the connection state, starting retries when connected and stopping
 * them when disconnected.
 */
package com.jalmetia.logic_myme.image.uploader

import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy

import io.reactivex.disposables.CompositeDisposable

object ImageUploaderLogic {

    /**
     * Never disposed, so the subscription lasts for this object's lifetime.
     */
    private val neverDisposeBag = CompositeDisposable()

    fun init() {
        initRetryUploader()
    }

    private fun initRetryUploader() {
        HandshakeLogic.isConnectedRx().subscribe {
            if (it) {
                ImageUploader.startRetryUploads()
            } else {
                ImageUploader.stopUploading()
            }
        }.disposedBy(neverDisposeBag)
    }

}

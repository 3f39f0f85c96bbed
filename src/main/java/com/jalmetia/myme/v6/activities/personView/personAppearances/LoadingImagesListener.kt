/*
 * Callbacks that mark when a batch of image loads starts and when all of them have finished.
 */
package com.jalmetia.myme.v6.activities.personView.personAppearances

interface LoadingImagesListener {



    fun onLoadingStarted()

    fun onLoadingCompleted()

}

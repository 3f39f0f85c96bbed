/*
 * Holds three shared ImageCache instances, for myme images, user images and images waiting to
 * upload, all built together in init from a Context. The public getters read lateinit fields, so
 * init must run before any of them is read, or Kotlin throws UninitializedPropertyAccessException.
 * clearMemoryCache calls clearMemoryCache on each of the three.
 */
package com.jalmetia.logic_myme

import android.content.Context
import com.syroza.getLogger
import com.jalmetia.lib_files.ImageCache

object ImageCacheLogic {

    fun init(context: Context){
        getLogger().verbose("Initializing memory cache")
        // Only the myme cache is not persistent (its files may be cleared by the system). The user
        // and upload caches persist.
        _mymeImages = ImageCache(
            context, "myMeImages",
            persistent = false,
            memoryCacheSize = 10
        )
        _userImages = ImageCache(
            context, "userImages",
            persistent = true,
            memoryCacheSize = 10
        )
        _waitingUploadImages = ImageCache(
            context, "waitingImagesToUpload",
            persistent = true,
            memoryCacheSize = 10
        )
    }

    private lateinit var _mymeImages: ImageCache
    private lateinit var _userImages: ImageCache
    private lateinit var _waitingUploadImages: ImageCache

    val mymeImages: ImageCache
        get() = _mymeImages

    val userImages: ImageCache
        get() = _userImages


    val waitingUploadImages: ImageCache
        get() = _waitingUploadImages

    /**
     * Uses all three lateinit caches, so it also fails if init has not run.
     */
    fun clearMemoryCache(){
        getLogger().verbose("Clearing memory cache")
        _mymeImages.clearMemoryCache()
        _userImages.clearMemoryCache()
        _waitingUploadImages.clearMemoryCache()
    }
}

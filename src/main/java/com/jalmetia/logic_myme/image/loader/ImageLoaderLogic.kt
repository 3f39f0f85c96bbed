/*
 * Loads bitmaps by image id in three steps: the in-memory LruCache, then the on-disk ImageCache,
 * then a download through ControlLogic's api whose Base64 reply is decoded and stored in both
 * caches. Requests for the same id share one download: finished callbacks are queued per id in
 * requestCallbacks under locker, only the first queued one starts the network call, and the reply
 * or error drains the whole queue. LoadRequest is a builder that binds a result to an ImageView,
 * progress bar and drawables. Before starting, it cancels that view's earlier pending request.
 * init must run before any other call, because both caches are lateinit.
 */
package com.jalmetia.logic_myme.image.loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.interfaces.Invoker
import com.interfaces.extensions.uniqueId
import com.syroza.logger
import com.jalmetia.lib_files.ImageCache
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.ImageCacheLogic
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object ImageLoaderLogic {

    /**
     * Pending finished callbacks per image id. An entry exists only while a download for that id
     * is in flight, and its list is changed under locker.
     */
    private val requestCallbacks: ConcurrentHashMap<String, MutableList<ILLFinishedCallback>> = ConcurrentHashMap()
    private val locker = ReentrantLock()

    /**
     * Maps an ImageView's uniqueId to the image id last requested for it, so a new into() on the
     * same view can find and withdraw its previous request.
     */
    private val imageIdRequestsByImageViewId: MutableMap<String, String> = mutableMapOf()

    /**
     * Shared pool for disk reads and writes and for decoding downloaded replies.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    private lateinit var memoryCache: LruCache<String, Bitmap>
    private lateinit var filesCache: ImageCache


//------------------------------------------------------------------------------------
    //  public methods
//------------------------------------------------------------------------------------

    fun getBitmap(imageId: String, finishCallback: ILLFinishedCallback) {
        // Passes a no-op start callback, so the caller only hears the result.
        getBitmap(imageId, object : ILLStartedCallback {
            override fun willExecuteAsync() {
                //do nothing
            }

        }, finishCallback)
    }

    /**
     * A memory hit calls finishCallback synchronously on the caller's thread and never calls
     * startCallback. Otherwise startCallback runs before any asynchronous work begins.
     */
    fun getBitmap(imageId: String, startCallback: ILLStartedCallback, finishCallback: ILLFinishedCallback) {
        // An empty id or the literal no-profile marker fails at once, without touching either
        // cache.
        if(imageId.isEmpty() || imageId == "no profile image") {
            finishCallback.onFinished(CallbackValue.Error("can't get bitmap - image id is '$imageId'!"))
            return
        }

        getImageFromMemory(imageId)?.let {
            finishCallback.onFinished(CallbackValue.Success(it))
            return
        }

        startCallback.willExecuteAsync()

        // A disk hit answers this caller directly and never joins the shared download queue.
        getImageFromDisk(imageId) { bitmap: Bitmap? ->
            if(bitmap != null) {
                finishCallback.onFinished(CallbackValue.Success(bitmap))
                return@getImageFromDisk
            }

            // Adding and the size check happen together under the lock, so only the caller whose
            // add makes the list size 1 starts the download. For example, two disk misses for "a":
            // the first sees size 1 and downloads, the second sees size 2 and only waits.
            locker.withLock {
                val callbacks = requestCallbacks[imageId] ?: mutableListOf()
                callbacks.add(finishCallback)
                requestCallbacks[imageId] = callbacks

                if(callbacks.size == 1) {
                    askMyMeToDownload(imageId)
                } else {
                    logger.verbose("multiple callbacks for image-id $imageId, will not add a call to myme")
                }
            }
        }
    }

    /**
     * Only builds the request; nothing loads until into() is called.
     */
    fun load(imageId: String): LoadRequest {
        return LoadRequest(imageId = imageId)
    }

    fun init() {
        // Each bitmap counts by its size in KiB, so this limit is an eighth of the heap: a 256 MiB
        // max heap gives 268435456 / 1024 / 8 = 32768 KiB.
        val cacheMaxSize = Runtime.getRuntime().maxMemory().toInt() / 1024 / 8
        // Reads the files cache instance again on every call, which deleteAll relies on.
        filesCache = ImageCacheLogic.mymeImages
        memoryCache = object : LruCache<String, Bitmap>(cacheMaxSize) {
            // Sizes are in KiB to match cacheMaxSize: a 1 MiB bitmap weighs 1024.
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }

        logger.debug("Images are ${filesCache.getAllImagesIds()}")
    }

    /**
     * A null bitmap is ignored. The memory put is immediate, while the disk write runs on the
     * executor.
     */
    fun saveBitmap(imageId: String, bitmap: Bitmap?) {
        if (bitmap != null) {
            memoryCache.put(imageId, bitmap)
            filesCache.saveImage(executor, imageId, bitmap)
        }
    }

    /**
     * Checks only the disk cache, not memory.
     */
    fun isImageExists(imageId: String): Boolean {
        return filesCache.containsImage(imageId)
    }

    fun clearMemory() {
        logger.verbose("Clearing ${memoryCache.size()} items from memory cache")
        memoryCache.evictAll()
    }

//------------------------------------------------------------------------------------
    // private methods
//------------------------------------------------------------------------------------

    private fun getImageFromMemory(imageId: String): Bitmap? {
        return memoryCache.get(imageId)
    }

    private fun getImageFromDisk(imageId: String, callback: (Bitmap?) -> Unit) {
        // A bitmap found on disk is promoted into memory before the callback, so the next
        // getBitmap for this id hits memory.
        filesCache.getImage(executor, imageId) { bitmap ->
            bitmap?.let {
                memoryCache.put(imageId, bitmap)
            }
            callback(bitmap)
        }
    }

    /**
     * The success handler moves the work onto the executor for Base64 and bitmap decoding. Both
     * handlers drain the queue through getAndDropCallbacksForImage, so a later request for the
     * same id starts a fresh download.
     */
    private fun askMyMeToDownload(imageId: String) {
        val api = ControlLogic.getInstance().api
        api.imageGet(imageId, { response ->
            executor.execute {
                logger.verbose("got result for request image with id $imageId")

                // The queue is taken before the reply is checked, so it is cleared even when the
                // download fails.
                val callbacks = getAndDropCallbacksForImage(imageId)

                if (response?.image == null) {
                    logger.warning("empty result from myme")
                }

                // A null reply, a null image or an empty string all count as empty and fail every
                // waiting callback.
                val isResultNotEmpty = (response?.image?.length ?: 0) > 0

                if(!isResultNotEmpty) {
                    logger.verbose("downloaded image FAILURE --- $imageId")
                    for (callback in callbacks) {
                        callback.onFinished(CallbackValue.Error("got an empty response"))
                    }
                    return@execute
                }

                // The !! is reached only when isResultNotEmpty holds, which needs a non-null
                // response. A null bitmap from decodeByteArray means the bytes are not a decodable
                // image.
                Base64.decode(response!!.image, Base64.DEFAULT).let {
                    val bitmap: Bitmap? = BitmapFactory.decodeByteArray(it, 0, it.size)
                    if(bitmap != null) {
                        // Filling both caches lets later requests skip the download.
                        saveBitmap(imageId, bitmap)
                        logger.verbose("downloaded image SUCCESSFULLY--- $imageId")
                        for (callback in callbacks) {
                            callback.onFinished(CallbackValue.Success(bitmap))
                        }
                    } else {
                        logger.verbose("downloaded image FAILURE --- $imageId")
                        for (callback in callbacks) {
                            callback.onFinished(CallbackValue.Error("could not decode bitmap"))
                        }
                    }
                }
            }
        }, { error ->
            if(!(error is Invoker.CanceledError || error is Invoker.ARMNotConnectedError)) {
                // Canceled and not-connected errors are not logged. Every other error is logged as
                // a warning.
                logger.warning("got error for request image with id $imageId", error)
            }
            // Every error, logged or not, fails the queued callbacks with its message, or an empty
            // message when it has none.
            val callbacks = getAndDropCallbacksForImage(imageId)
            for (callback in callbacks) {
                callback.onFinished(CallbackValue.Error(error.localizedMessage ?: ""))
            }
        })
    }

    /**
     * Reading and removing under one lock means a concurrently added callback either lands in this
     * result or finds no entry and starts a new download.
     */
    private fun getAndDropCallbacksForImage(imageId: String): MutableList<ILLFinishedCallback> {
        locker.withLock {
            val result = requestCallbacks[imageId] ?: mutableListOf()
            requestCallbacks.remove(imageId)
            return result
        }

    }

    /**
     * Removes only the LoadRequestCallbacks bound to this view, leaving other waiters on the same
     * image id in place. When the list empties, the entry is dropped and the download is canceled.
     * For example, if view V alone waited for "a" and now asks for "b", "a" is canceled. If
     * another view also waits for "a", the download continues.
     */
    private fun cancelPrevRequestsIfExistsAndMarkThisRequest(imageViewId: String, imageId: String) {
        imageIdRequestsByImageViewId[imageViewId]?.let { imageIdReq ->
            locker.withLock {
                requestCallbacks[imageIdReq]?.let { callbacksForRequest ->
                    callbacksForRequest
                        .asSequence()
                        .filterIsInstance<LoadRequestCallback>()
                        .filter { callback ->
                            val imageViewIdReq = callback.request.imageViewWR?.get()?.uniqueId
                            imageViewIdReq == imageViewId
                        }
                        .toMutableList()
                        .forEach {
                            callbacksForRequest.remove(it)
                        }
                    if (callbacksForRequest.isEmpty()) {
                        requestCallbacks.remove(imageIdReq)
                        ControlLogic.getInstance().cancelImageRequest(imageIdReq)
                    }

                }
            }
        }

        // The view's new image id is recorded even when nothing was canceled.
        imageIdRequestsByImageViewId[imageViewId] = imageId
    }

    /**
     * Order matters: empty memory, delete the files, then init rebuilds the memory cache and takes
     * the current files cache.
     */
    fun deleteAll() {
        clearMemory()
        filesCache.deleteAll(executor)
        init() //have to init again (make memory cache and take latest files cache in instance memory)
    }

//------------------------------------------------------------------------------------
    // public inner classes
//------------------------------------------------------------------------------------

    sealed class CallbackValue {
        data class Success(val bitmap: Bitmap) : CallbackValue()
        /**
         * The message is private, so receivers can tell failure only by the type.
         */
        data class Error(private val string: String) : CallbackValue()
    }

    /**
     * Immutable builder in which each method returns a copy. Views are held weakly, so a pending
     * load does not keep them alive.
     */
    data class LoadRequest(internal val progressWR: WeakReference<ProgressBar>? = null,
                      private val imageId: String,
                      internal val imageViewWR: WeakReference<ImageView>? = null,
                      internal val placeHolder: Int? = null,
                      internal val error: Int? = null,
                      private val onSuccess: CallbackWrapperObserver? = null,
                      private val onError: CallbackWrapperObserver? = null) {

        fun progress(progressWR: ProgressBar): LoadRequest {
            // The bar stays hidden unless the load goes asynchronous and willExecuteAsync shows
            // it.
            progressWR.visibility = View.GONE // set by default to gone
            return copy(progressWR = WeakReference(progressWR))
        }

        fun placeHolder(@DrawableRes placeholder:Int): LoadRequest {
            return copy(placeHolder = placeholder)
        }

        fun error(@DrawableRes errorImage: Int): LoadRequest {
            return copy(error = errorImage)
        }

        /**
         * The callback is dropped when the lifecycle reaches ON_DESTROY.
         */
        fun onSuccess(callback: (() -> Unit)?, lifecycle: Lifecycle): LoadRequest {
            return copy(onSuccess = CallbackWrapperObserver(callback, lifecycle))
        }

        fun onError(callback: (() -> Unit)?, lifecycle: Lifecycle): LoadRequest {
            return copy(onError = CallbackWrapperObserver(callback, lifecycle))
        }

        /**
         * A null view does nothing. The same callback object serves as both the start and the
         * finish callback.
         */
        fun into(view: ImageView?) {
            view?.let {
                val initRequest = copy(imageViewWR = WeakReference(it))

                val uniqueImageId = it.uniqueId
                // This must run before getBitmap. With the same image id, the new callback would
                // otherwise be removed along with the old ones.
                cancelPrevRequestsIfExistsAndMarkThisRequest(uniqueImageId, initRequest.imageId)

                val callback = LoadRequestCallback(initRequest, initRequest.onSuccess, initRequest.onError)

                getBitmap(initRequest.imageId, callback, callback)
            }
        }
    }

//------------------------------------------------------------------------------------
    // private inner classes
//------------------------------------------------------------------------------------

    private data class LoadRequestCallback(
        val request: LoadRequest,
        val onSuccess: CallbackWrapperObserver?,
        val onError: CallbackWrapperObserver?

    ) : ILLStartedCallback, ILLFinishedCallback {

        /**
         * Runs on the thread that called into, only when memory misses.
         */
        override fun willExecuteAsync() {
            request.progressWR?.get()?.visibility = View.VISIBLE
            request.placeHolder?.let {
                request.imageViewWR?.get()?.setImageResource(it)
            }
        }

        override fun onFinished(value: ImageLoaderLogic.CallbackValue) {
            // We don't wanna run this in the background so we post on the main thread
            val mainHandler = Handler(Looper.getMainLooper())
            val runnable = Runnable {
                run {
                    // If the view was collected, nothing runs: the progress bar keeps its state
                    // and neither callback fires.
                    request.imageViewWR?.get()?.let { imageView ->
                        request.progressWR?.get()?.visibility = View.GONE

                        if (value is CallbackValue.Success) {
                            imageView.setImageBitmap(value.bitmap)
                            // The callback is null after its lifecycle is destroyed, so nothing
                            // runs then.
                            onSuccess?.callback?.invoke()

                        } else if (value is CallbackValue.Error) {
                            request.error?.let {
                                imageView.setImageResource(it)
                            }
                            onError?.callback?.invoke()
                        }
                    }
                }
            }

            mainHandler.post(runnable)
        }
    }

    /**
     * Registers itself with the lifecycle on construction, and holds the callback only until
     * ON_DESTROY.
     */
    class CallbackWrapperObserver(callback: (() -> Unit)?, lifecycle: Lifecycle):
            LifecycleObserver {

        var callback: (() -> Unit)? = callback
            private set

        init {
            lifecycle.addObserver(this)
        }

        /**
         * Nulling the callback drops the lambda and whatever it captures once the owner is
         * destroyed.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun releaseCallback() {
            this.callback = null
        }
    }
}

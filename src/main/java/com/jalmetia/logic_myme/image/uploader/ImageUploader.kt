/*
 * Uploads contact images to the server through the API's imagePost along two paths. The retry path
 * loads the ids of all images waiting in the upload cache into imagesIdsToUpload and posts them
 * one at a time, each API callback starting the next, so there is no loop. The batch path walks a
 * list of contact/bitmap pairs through a PublishSubject of indexes, retrying each post, and on
 * success may make the image the contact's profile image. Both paths remove finished images from
 * the waiting cache through the shared single-thread executor.
 */
package com.jalmetia.logic_myme.image.uploader

import android.graphics.Bitmap

import com.android.volley.Response
import com.interfaces.Invoker
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.ImageCacheLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.repository.convertBitmapToBase64
import com.jalmetia.logic_myme.repository.convertInputStreamImageToBase64
import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.rest.model.ARMError
import com.rest.model.ARMImage

import io.reactivex.subjects.PublishSubject

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.Executors

object ImageUploader {

    /**
     * Passed to every deleteImage call; being single-threaded, whatever it runs executes one task
     * at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The head of this list is the image currently being posted; dropping the head advances the
     * chain, and an empty list ends it.
     */
    private var imagesIdsToUpload = listOf<String>()

    fun startRetryUploads() {
        logger.debug("Retrying to upload $imagesIdsToUpload")
        imagesIdsToUpload = ImageCacheLogic.waitingUploadImages.getAllImagesIds()
        tryUploadNext()
    }

    private fun tryUploadNext() {
        imagesIdsToUpload.firstOrNull()?.let { imageId ->
            logger.debug("Trying to upload $imageId")
            // A missing bitmap is treated as done, so its id is deleted from the cache and the
            // chain moves on.
            ImageCacheLogic.waitingUploadImages.getImage(imageId)?.let { image ->
                uploadImageToMyMeFromLocal(image, imageId)
            } ?: onUploadDone(imageId)
        }
    }

    private fun uploadImageToMyMeFromLocal(image: Bitmap, filename: String) {
        val im = ARMImage()
        im.image = convertInputStreamImageToBase64(convertBitmapToInputStream(image))
        ControlLogic.getInstance().api.imagePost(filename, im, Response.Listener {
            logger.debug("Retry succeeded  - uploaded $it")
            onUploadDone(filename)
        }, Response.ErrorListener {
            logger.debug("Retry failed with error ${it.message}")
            // The server already has this image, so it counts as uploaded and leaves the cache.
            if (it is ARMError && it.message?.contains("already exists") == true) {
                onUploadDone(filename)
                return@ErrorListener
            }
            // Server and timeout errors skip the image but keep it cached, so the next
            // startRetryUploads posts it again; any other error clears the queue, which halts the
            // chain.
            when (it) {
                is Invoker.MyMeServerError, is Invoker.TimeoutError -> {
                    imagesIdsToUpload = imagesIdsToUpload.subList(1, imagesIdsToUpload.size)
                    tryUploadNext()
                }
                else -> {
                    stopUploading()
                }
            }
        })
    }

    private fun onUploadDone(imageId: String) {
        ImageCacheLogic.waitingUploadImages.deleteImage(executor, imageId)
        imagesIdsToUpload = imagesIdsToUpload.subList(1, imagesIdsToUpload.size)
        tryUploadNext()
    }

    private fun convertBitmapToInputStream(image: Bitmap): InputStream {
        val stream = ByteArrayOutputStream()
        // Quality 100 keeps the image as close to lossless as JPEG allows; the whole image is
        // buffered in memory.
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return ByteArrayInputStream(stream.toByteArray())
    }

    fun stopUploading() {
        imagesIdsToUpload = listOf()
    }

    /**
     * retries counts extra attempts per image, so the default of 1 allows up to two posts.
     */
    fun uploadImages(
        contactsBitmapsPair: List<Pair<PhoneContactBaseData, Bitmap?>>,
        completion: ()-> Unit,
        retries: Int = 1,
    ) {
        val uploadImageSubject = PublishSubject.create<Int>()
        // Each emitted index handles one pair, and the next index is emitted only from the upload
        // callback, so uploads never overlap.
        uploadImageSubject.doOnNext { currImageIndex ->
            logger.verbose("This is the current image index: $currImageIndex")
            if (currImageIndex >= contactsBitmapsPair.size) {
                uploadImageSubject.onComplete()
            } else {
                val image = contactsBitmapsPair[currImageIndex].second
                if (image != null) {
                    // Any pair that has a bitmap must carry an imageId, or !! throws here.
                    val imageId = contactsBitmapsPair[currImageIndex].first.imageId!!
                    uploadImage(imageId, image, retries, onSuccess = {
                        onImageUploaded(contactsBitmapsPair[currImageIndex].first.contactSourceIdString, imageId)
                        uploadImageSubject.onNext(currImageIndex + 1)
                    }, onFailure = {
                        uploadImageSubject.onNext(currImageIndex + 1)
                    })
                } else {
                    // Skips a run of null bitmaps at once; with nulls at 1 and 2, index 1 emits 3.
                    var nextImageIndex = currImageIndex + 1
                    while (nextImageIndex < contactsBitmapsPair.size && contactsBitmapsPair[nextImageIndex].second == null) {
                        nextImageIndex++
                    }
                    uploadImageSubject.onNext(nextImageIndex)
                }
            }
        }.doOnComplete {
            logger.verbose("Done uploading images!")
            // Failed uploads still advance the index, so completion runs even if some images were
            // not uploaded.
            PhoneContactsHelper.androidPhoneContactsUploaded = true
            completion.invoke()
        }.subscribe()

        // activating the subscription with the data
        uploadImageSubject.onNext(0)
    }

    fun uploadImage(
        imageId: String,
        bitmapImage: Bitmap,
        retryAmount: Int,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        val im = ARMImage()
        im.image = convertBitmapToBase64(bitmapImage)

        ControlLogic.getInstance().api.imagePost(imageId, im, Response.Listener {
            // A success body saying the image already exists is reported as failure, so the caller
            // skips setting the profile image, while the cached copy is still deleted.
            if (it.contains("already exists")) {
                onFailure.invoke()
            } else {
                onSuccess.invoke()
            }
            ImageCacheLogic.waitingUploadImages.deleteImage(executor, imageId)
        }, Response.ErrorListener {
            logger.error("Failed to upload contact's photo", it)
            if (it.message?.contains("already exists") == true) {
                onFailure.invoke()
            } else {
                // With retryAmount 1 a second call runs with 0; if that one also fails, onFailure
                // runs and the early return skips the delete.
                if (retryAmount > 0) {
                    uploadImage(imageId, bitmapImage, retryAmount-1, onSuccess, onFailure)
                } else {
                    onFailure.invoke()
                    return@ErrorListener
                }
            }
            ImageCacheLogic.waitingUploadImages.deleteImage(executor, imageId)
        })
    }

    /**
     * Does nothing if the contact map is null or holds no contact for this source id.
     */
    private fun onImageUploaded(contactSourceId: String, imageId: String) {
        logger.verbose("Image uploaded successfully")
        PhoneContactsHelper.contactBySourceId?.get(contactSourceId)?.let { phoneContact ->
            val transaction = JalmetiaDatabase.session()
            transaction.update(db.faces.addressBook, phoneContact.id) { face ->
                val profileImage = face.metadata[MyMeMetaDataLabel.PROFILE_IMAGE.dbValue]
                // An existing profile image is left alone, so only contacts without one get this
                // image.
                if (profileImage.isNullOrEmpty()) {
                    // no profile image - set this image as profile
                    face.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, imageId)
                    // and add to images
                    face.addImage(imageId, ImagePositiveness.NO_SIGNATURE)
                }
            }
            transaction.commit {
                // success
            }
        }
    }

}

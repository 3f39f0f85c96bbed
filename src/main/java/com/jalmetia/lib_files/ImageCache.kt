/*
 * Stores bitmaps as JPEG files in the directory managed by FilesManager and keeps up to
 * memoryCacheSize decoded bitmaps in memory. saveImage writes the file and then caches the bitmap.
 * getImage checks memory first, then decodes from disk and caches what it decoded. All methods
 * lock the instance, so memory and file access are serialized. The Executor overloads run the same
 * calls on another thread and deliver getImage results through a callback.
 */
package com.jalmetia.lib_files

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syroza.getLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.Executor

class ImageCache(context: Context, dirName: String, persistent: Boolean, private val memoryCacheSize: Int) : FilesManager(context, dirName, persistent) {

    /**
     * Insertion order is kept but not used: putImageInCache evicts random keys.
     */
    private val cache = LinkedHashMap<String, Bitmap>()

    init {
        getLogger().info("init image-files cache in folder '$dirName', files amount: ${getAllImagesIds().size}")
    }

    fun saveImage(executor: Executor, imageId: String, bitmap: Bitmap) {
        executor.execute {
            saveImage(imageId, bitmap)
        }
    }

    fun getImage(executor: Executor, imageId: String, callback: (Bitmap?) -> Unit) {
        executor.execute {
            callback(getImage(imageId))
        }
    }

    fun deleteImage(executor: Executor, imageId: String) {
        // Memory is cleared at once, but the file is deleted later on the executor, so a getImage
        // in between can still decode and re-cache the old file.
        synchronized(this) { cache.remove(imageId) }
        delete(executor, imageId)
    }

    @Synchronized
    fun saveImage(imageId: String, bitmap: Bitmap) {
        getLogger().verbose("Saving image: ${getFullPath()}/$imageId")

        val basePath = File(getFullPath())
        if (!basePath.exists()) {
            basePath.mkdirs()
        }

        val imagePath = File(basePath, imageId)
        val outputStream = FileOutputStream(imagePath)
        // Quality 100 JPEG; JPEG has no alpha channel, so transparency is not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream.flush()
        outputStream.close()

        putImageInCache(imageId, bitmap)
    }

    @Synchronized
    fun getImage(imageId: String): Bitmap? {
        // A memory hit returns without touching the disk.
        return cache[imageId] ?: run {
            var result: Bitmap? = null

            try {
                // A missing file leaves result null, and decodeStream also yields null for data it
                // cannot decode.
                result = FileInputStream(File("${getFullPath()}/$imageId")).use { BitmapFactory.decodeStream(it) }
            } catch (ignored: FileNotFoundException) {
            }

            // Only successful decodes go into the memory cache.
            return result?.also { image ->
                putImageInCache(imageId, image)
            }
        }
    }

    @Synchronized
    fun getAllImagesIds(): List<String> {
        val dir = File(getFullPath())

        return try {
            // list() returns null when the directory does not exist yet, which gives an empty
            // list.
            dir.list()?.toList() ?: listOf()
        } catch (ex: SecurityException) {
            listOf()
        }
    }

    @Synchronized
    fun containsImage(imageId: String): Boolean {
        return contains(imageId)
    }

    @Synchronized
    private fun putImageInCache(imageId: String, bitmap: Bitmap) {
        // Evicts until there is room for one more entry, e.g. memoryCacheSize 3 with 3 entries: 3
        // in 0..3 evicts one, then 3 in 0..2 stops and the new entry makes 3. Size 0 empties the
        // map. A negative size evicts nothing.
        while (cache.isNotEmpty() && (memoryCacheSize in 0..cache.size)) {
            val keyToDelete = cache.keys.random()
            cache.remove(keyToDelete)
        }

        // A size of 0 or less disables in-memory caching entirely.
        if (memoryCacheSize > 0) {
            cache[imageId] = bitmap
        }
    }

    @Synchronized
    fun clearMemoryCache() {
        cache.clear()
    }
}

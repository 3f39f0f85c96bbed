/*
 * Manages one directory of files whose path is a base storage directory plus dirName, with
 * synchronized methods that check for a file, delete one file or wipe the whole directory. The
 * overloads that take an Executor run the same synchronized methods on that executor. When
 * persistent is false, API 26 and later use the cache directory as the base. Older versions keep
 * the no-backup directory and register a receiver that wipes the directory when the device reports
 * low storage.
 */
package com.jalmetia.lib_files

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.syroza.getLogger
import java.io.File
import java.util.concurrent.Executor

open class FilesManager(
        context: Context,
        private val dirName: String,
        persistent: Boolean
) {

    /**
     * Read on every getFullPath call, so a change made by init applies to every later path.
     */
    private var basePath: File = context.applicationContext.noBackupFilesDir
    private val lowStorageReceiver = LowStorageReceiver()

    protected fun getFullPath() = "$basePath/$dirName"

    init {
        if (!persistent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                basePath = context.applicationContext.cacheDir
            } else {
                // Before API 26 non-persistent files stay in the no-backup directory, so this
                // broadcast is what clears them.
                context.applicationContext.registerReceiver(
                        lowStorageReceiver,
                        IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)
                )
            }
        }
    }

    fun deleteAll(executor: Executor) {
        executor.execute {
            deleteAll()
        }
    }

    fun delete(executor: Executor, fileName: String) {
        executor.execute {
            delete(fileName)
        }
    }

    @Synchronized
    fun contains(fileName: String): Boolean {
        return File("${getFullPath()}/$fileName").exists()
    }

    @Synchronized
    fun delete(fileName: String) {
        getLogger().verbose("Deleting image: ${getFullPath()}/$fileName")

        val file = File("${getFullPath()}/$fileName")
        // A missing file is a silent no-op, and the Boolean result of delete is not checked.
        if (!file.exists()) return

        file.delete()
    }

    @Synchronized
    fun deleteAll() {
        val dir = File(getFullPath())
        if (!dir.exists()) return

        getLogger().verbose("Clearing ${dir.list().size} cache files")
        dir.deleteRecursively()
    }

    /**
     * Inner, so onReceive can call the enclosing instance's synchronized deleteAll and lock on the
     * same object.
     */
    inner class LowStorageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_DEVICE_STORAGE_LOW) {
                getLogger().verbose("Received low storage event. Deleting all caches.")
                deleteAll()
            }
        }
    }
}

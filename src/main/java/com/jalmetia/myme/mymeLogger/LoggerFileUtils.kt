/*
 * Gathers the app's diagnostic logs so they can be sent by email. getZippedLogFiles copies each
 * log file that exists into the external cache directory under a fixed name, optionally adds a
 * screenshot of a view, and packs them all into one zip. getEmailIntentWithLogsAttached then
 * attaches that zip, through a FileProvider Uri from getFileUri, to a send intent whose body lists
 * the app, device and MyMe versions. The zip must exist before the intent is built, since the
 * intent only carries its Uri.
 */
package com.jalmetia.myme.mymeLogger

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View

import androidx.core.content.FileProvider

import com.google.android.gms.common.util.ArrayUtils
import com.syroza.logger
import com.jalmetia.ble.BleManager
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import com.jalmetia.myme.BuildConfig
import com.jalmetia.myme.app

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LoggerFileUtils(private val context: Context) {

    /**
     * Returns the zip file, or null when zip reports failure. A log that does not exist is
     * skipped, but an exception thrown by copy is not caught here. The zip is named after the
     * cache directory, so zipFileName "logs.zip" gives <externalCacheDir>/logs.zip.
     */
    fun getZippedLogFiles(zipFileName: String, captureScreen: Boolean, view: View? = null): File? {
        val sources = ArrayList<String>()
        val uris = ArrayList<Uri>()

        app.myMeLogger.fullLogFile.mainLogFile.let {
            if (it.exists()) {
                // Each source gets its own fixed name because zip names entries by file name only,
                // and two equal names would clash.
                val dest = File(context.externalCacheDir, "full_log.txt")
                sources.add(dest.absolutePath)
                copy(it, dest)
                uris.add(getFileUri(dest))
            }
        }
        app.myMeLogger.fullLogFile.prevLogFile.let {
            if (it.exists()) {
                val dest = File(context.externalCacheDir, "full_log_backup.txt")
                sources.add(dest.absolutePath)
                copy(it, dest)
                uris.add(getFileUri(dest))
            }
        }
        app.myMeLogger.currentSessionFile.mainLogFile.let {
            if (it.exists()) {
                val dest = File(context.externalCacheDir, "current_session_log.txt")
                sources.add(dest.absolutePath)
                copy(it, dest)
                uris.add(getFileUri(dest))
            }
        }
        JalmetiaDatabase.fileLogger.mainLogFile.let {
            if (it.exists()) {
                val dest = File(context.externalCacheDir, "db_sync_log.txt")
                sources.add(dest.absolutePath)
                copy(it, dest)
                uris.add(getFileUri(dest))
            }
        }
        BleManager.getInstance().bleLogFile?.let {
            if (it.exists()) {
                val dest = File(context.externalCacheDir, "ble_manager_log.txt")
                sources.add(dest.absolutePath)
                copy(it, dest)
                uris.add(getFileUri(dest))
            }
        }
        // This source is only a path string, so a File is built from it before the existence
        // check.
        BleManager.getInstance().bleConnectionLogFilePath?.let {
            val bleLogFile = File(it)
            if (bleLogFile.exists()) {
                val dest = File(context.externalCacheDir, "ble_connection_log.txt")
                sources.add(dest.absolutePath)
                copy(bleLogFile, dest)
                uris.add(getFileUri(dest))
            }
        }
        // The screenshot is written to the external storage root, not the cache, and is zipped
        // from there without being copied.
        if (captureScreen && view != null) {
            val screenshot = captureScreenshot("myme_last_screenshot", view)
            screenshot?.let {
                sources.add(it.absolutePath)
                uris.add(getFileUri(it))
            }
        }
        // If externalCacheDir is null, the zip falls back to the external storage root.
        val zippedFileName = "${context.externalCacheDir ?: Environment.getExternalStorageDirectory()}${File.separator}$zipFileName"
        return if (zip(sources, zippedFileName) == 1) File(zippedFileName) else null
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE intent for one recipient. The hardware, software, serial and
     * feedback id lines are added only when each value is non-null. A null zippedFileToAttach
     * gives an intent with no attachment.
     */
    fun getEmailIntentWithLogsAttached(zippedFileToAttach: File?, email: String, subject: String, serverId: String? = null): Intent {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply { type = "text/plain" }
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        val sb = StringBuilder()
        sb.append("Android app - ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})\n")
        sb.append("Android Hardware - ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})\n")
        sb.append("Android OS - ${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})\n")
        SystemLogic.getInstance().hardwareVersion?.let {
            sb.append("MyMe Hardware - $it\n")
        }
        SystemLogic.getInstance().softwareVersion?.let {
            sb.append("MyMe Software - $it\n")
        }
        MyMeSerialIdManager.getCurrentSerialId()?.let {
            sb.append("MyMe Serial - $it\n")
        }
        serverId?.let {
            sb.append("Feedback Id - $it\n")
        }
        if (sb.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, "\n\nPlease include this information in the bottom of your email:\n\n$sb")
        }
        if (zippedFileToAttach != null) {
            // EXTRA_STREAM takes a list even for one file, because the action is
            // ACTION_SEND_MULTIPLE.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayUtils.toArrayList(arrayOf(getFileUri(zippedFileToAttach))))
        }
        // If any activity that can handle the intent belongs to the Gmail package, the intent is
        // pinned to that package; otherwise no package is set.
        val resInfoList = context.packageManager.queryIntentActivities(intent, 0)
        if (resInfoList.map { it.activityInfo.packageName }.let {
                    it.contains("com.google.android.gm")
                }) {
            intent.setPackage("com.google.android.gm")
        }
        return intent
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file. use closes both streams
     * even when a read or write throws, and the exception goes on to the caller.
     */
    private fun copy(src: File, dst: File) {
        FileInputStream(src).use { inStream ->
            FileOutputStream(dst).use { outStream ->
                val buf = ByteArray(1024)
                var len: Int = inStream.read(buf)
                while (len > 0) {
                    outStream.write(buf, 0, len)
                    len = inStream.read(buf)
                }
            }
        }
    }

    private fun getFileUri(file: File): Uri {
        // The authority is the application id plus ".provider". The file must lie in a directory
        // that this provider exposes, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", file)
    }

    /**
     * Draws the view into a full-size ARGB_8888 bitmap and saves it as a JPEG at quality 100. Any
     * Throwable is logged and turned into null. One example is the IllegalArgumentException from
     * createBitmap when the view has not been laid out and its width is 0.
     */
    private fun captureScreenshot(name: String, view: View): File? {
        return try {
            val fileName = Environment.getExternalStorageDirectory().toString() + "/" + name + ".jpg"
            val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            view.draw(c)
            val file = File(fileName)
            FileOutputStream(file).use { fos ->
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
            file
        } catch (e: Throwable) {
            logger.warning("could not take screenshot", e)
            null
        }

    }

    /**
     * Writes each path as one entry named by its last path segment, so "/x/cache/full_log.txt"
     * becomes "full_log.txt". Returns 1 on success and 0 on any Exception. That includes an
     * exception from closing the ZipOutputStream, which is the step that writes the archive's
     * central directory.
     */
    private fun zip(sources: List<String>, zipToFile: String): Int {
        try {
            val bufferSize = 8192
            val data = ByteArray(bufferSize)

            // Stream used to compress data to ZIP file
            val fileOutputStream: OutputStream = FileOutputStream(zipToFile)
            ZipOutputStream(BufferedOutputStream(fileOutputStream)).use { zipOutputStream ->
                //Add each file to zipOutputStream
                for (i in sources.indices) {
                    val fileInputStream = FileInputStream(sources[i])
                    BufferedInputStream(fileInputStream, bufferSize).use { origin ->
                        val zipEntry = ZipEntry(sources[i].substring(sources[i].lastIndexOf(File.separator) + 1))
                        // putNextEntry closes the previous entry. A repeated entry name throws
                        // ZipException, which the catch turns into 0.
                        zipOutputStream.putNextEntry(zipEntry)
                        var count: Int = origin.read(data, 0, bufferSize)
                        while (count != -1) {
                            zipOutputStream.write(data, 0, count)
                            count = origin.read(data, 0, bufferSize)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
        return 1
    }
}

/*
 * Checks where ImageCacheLogic stores images, and that a user image can be read back after the
 * memory cache is cleared. Images saved through mymeImages land under cacheDir/myMeImages, and
 * those saved through userImages under noBackupFilesDir/userImages. Each file is named by its key.
 */
package com.jalmetia.logic_myme

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class ImageCacheLogicTest {

    @Test
    fun deviceImagesGoToTheCacheDirAndUserImagesPersistAcrossAMemoryClear() {
        val app = RuntimeEnvironment.getApplication()
        ImageCacheLogic.init(app)
        val face = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)

        ImageCacheLogic.mymeImages.saveImage("device-face", face)
        ImageCacheLogic.userImages.saveImage("user-photo", face)
        ImageCacheLogic.clearMemoryCache()

        assertTrue(File(app.cacheDir, "myMeImages/device-face").exists())
        assertTrue(File(app.noBackupFilesDir, "userImages/user-photo").exists())
        val reloaded = ImageCacheLogic.userImages.getImage("user-photo")!!
        // Read after clearMemoryCache, so its size must match the 4 by 3 bitmap saved.
        assertEquals(4 to 3, reloaded.width to reloaded.height)
    }
}

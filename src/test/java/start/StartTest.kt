/*
 * Boots the app through PhoneRunner and checks that the application is MyMeApplication, that the
 * launcher intent names OnboardingActivity, and that the first screen's main button reads "Get
 * started".
 */
package start

import com.jalmetia.myme.MyMeApplication
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.widget.Button

@RunWith(PhoneRunner::class)
class StartTest {
    @Test
    fun launcherOpensOnboardingAtItsWelcomeStep() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyMeApplication)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // OnboardingActivity is built directly and the intent's component is checked afterwards,
        // so a launcher naming another class fails an assertion rather than the launch.
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(OnboardingActivity::class.java.name, intent.component!!.className)
        assertEquals("Get started", activity.findViewById<Button>(R.id.main_button).text.toString())
    }
}

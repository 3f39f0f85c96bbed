package com.jalmetia.myme.v6.activities.me

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.getToShortTimeFormat
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.Seed.person
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerActivity
import com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics.FlattedStatisticsActivity
import com.jalmetia.myme.v6.activities.me.sourcesPicker.SourcePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.PhoneRunner
import standin.StartedServices

@RunWith(PhoneRunner::class)
class MeScreensTest {
    private val services = StartedServices(RuntimeEnvironment.getApplication())

    @Test
    fun dashboardShowsEachCirclesTimeDrillsDownToItsPeopleAndOffersAGroupToTheUngrouped() {
        OnboardingLogic.setOnboardingPassed()
        val work = RepositoryGroups.DefaultGroup.WORK.id
        val start = System.currentTimeMillis() - 3 * 3_600_000L
        Seed.commit {
            person("a", "Ann Lee", start, 30)
            person("b", "Bob Ray", start, 20)
            insert(db.faces.groups, work, NewInstances.myMeGroup("Work", work, setOf("a")))
            insert(db.faces.groups, "gym", NewInstances.myMeGroup("Gym", "gym", setOf("a")))
        }
        val me = Seed.open(MeActivity::class.java)
        val first = me.findViewById<View>(R.id.first_group_layout)
        val other = me.findViewById<View>(R.id.other_group_layout)
        assertTrue(Seed.until(services, 10000) { first.findViewById<TextView>(R.id.group_circle).text.toString() == 1_800_000L.getToShortTimeFormat() })
        assertEquals("Work", first.findViewById<TextView>(R.id.group_label).text.toString())
        // Bob is in no circle's group, so his time counts as "other"
        assertTrue(Seed.until(services, 5000) { other.findViewById<TextView>(R.id.group_circle).text.toString() == 1_200_000L.getToShortTimeFormat() })

        val suggestion = me.findViewById<View>(R.id.me_group_suggestion_wrapper)
        assertTrue(Seed.until(services, 5000) { suggestion.findViewById<TextView>(R.id.title).text.toString() == "How do you know Bob Ray?" })
        suggestion.findViewById<View>(R.id.set_groups_btn).performClick()
        assertEquals(GroupsPickerActivity::class.java.name, Seed.nextStarted(services, me).component!!.className)

        // a circle without a group picks one, and then shows its time
        val second = me.findViewById<View>(R.id.second_group_layout)
        second.performClick()
        val pick = Seed.nextStarted(services, me)
        val picker = Seed.open(SourcePickerActivity::class.java, pick)
        assertTrue(Seed.until(services) { Seed.find(picker.window.decorView, "Gym") != null })
        Seed.row(Seed.find(picker.window.decorView, "Gym")!!).performClick()
        assertTrue(Seed.until(services) { picker.isFinishing })
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertTrue(Seed.until(services) { second.findViewById<TextView>(R.id.group_label).text.toString() == "Gym" })
        assertEquals(1_800_000L.getToShortTimeFormat(), second.findViewById<TextView>(R.id.group_circle).text.toString())

        first.performClick()
        val drill = Seed.open(FlattedStatisticsActivity::class.java, Seed.nextStarted(services, me))
        assertTrue(Seed.until(services, 5000) { Seed.find(drill.window.decorView, "Ann Lee") != null })
        assertNull(Seed.find(drill.window.decorView, "Bob Ray"))
    }
}

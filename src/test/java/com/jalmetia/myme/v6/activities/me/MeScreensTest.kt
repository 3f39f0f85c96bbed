/*
 * Drives the Me dashboard through one screen instance. It seeds two people with time starting
 * three hours back: Ann in the Work and Gym groups, and Bob in no group. It then checks each
 * circle's total, the suggestion card for Bob, picking a group for the empty second circle, and
 * drilling down from the first circle. The steps build on each other, so their order matters.
 * Every wait polls through Seed.until with the same services object.
 */
package com.jalmetia.myme.v6.activities.me

import android.app.Activity
import android.view.View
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.PhoneRunner
import standin.StartedServices

@RunWith(PhoneRunner::class)
class MeScreensTest {
    /**
     * One instance per test. It is handed to every Seed.until and Seed.nextStarted call below.
     */
    private val services = StartedServices(RuntimeEnvironment.getApplication())

    @Test
    fun dashboardShowsEachCirclesTimeDrillsDownToItsPeopleAndOffersAGroupToTheUngrouped() {
        OnboardingLogic.setOnboardingPassed()
        val work = RepositoryGroups.DefaultGroup.WORK.id
        // Three hours before now in milliseconds: 3 × 3,600,000 = 10,800,000.
        val start = System.currentTimeMillis() - 3 * 3_600_000L
        Seed.commit {
            // The assertions below expect Ann's 30 to show as 1,800,000 ms and Bob's 20 as
            // 1,200,000 ms, that is 30 and 20 times 60,000.
            person("a", "Ann Lee", start, 30)
            person("b", "Bob Ray", start, 20)
            // Ann is in both Work and Gym, and Bob in neither, which is what makes him the person
            // the suggestion card asks about.
            insert(db.faces.groups, work, NewInstances.myMeGroup("Work", work, setOf("a")))
            insert(db.faces.groups, "gym", NewInstances.myMeGroup("Gym", "gym", setOf("a")))
        }
        val me = Seed.open(MeActivity::class.java)
        val first = me.findViewById<View>(R.id.first_group_layout)
        val other = me.findViewById<View>(R.id.other_group_layout)
        // Work holds only Ann, so its circle must read her 1,800,000 ms. The value is polled
        // because the text may not be set right after opening.
        Seed.until(services) { Seed.text(first, R.id.group_circle) == 1_800_000L.getToShortTimeFormat() }
        assertEquals("Work", Seed.text(first, R.id.group_label))
        // Bob is in no circle's group, so his time counts as "other"
        Seed.until(services) { Seed.text(other, R.id.group_circle) == 1_200_000L.getToShortTimeFormat() }

        val suggestion = me.findViewById<View>(R.id.me_group_suggestion_wrapper)
        Seed.until(services) { Seed.text(suggestion, R.id.title) == "How do you know Bob Ray?" }
        suggestion.findViewById<View>(R.id.set_groups_btn).performClick()
        // The card's button must launch GroupsPickerActivity, and `component!!` fails the test if
        // that intent has no explicit component.
        assertEquals(GroupsPickerActivity::class.java.name, Seed.nextStarted(services, me).component!!.className)

        // a circle without a group picks one, and then shows its time
        val second = me.findViewById<View>(R.id.second_group_layout)
        // The second circle has no group yet, so clicking it opens SourcePickerActivity; its
        // intent is kept in `pick` to pair the result below with it.
        second.performClick()
        val pick = Seed.nextStarted(services, me)
        val picker = Seed.open(SourcePickerActivity::class.java, pick)
        Seed.until(services) { Seed.find(picker.window.decorView, "Gym") != null }
        Seed.row(Seed.find(picker.window.decorView, "Gym")!!).performClick()
        Seed.until(services) { picker.isFinishing }
        // The picker's result does not reach the Me screen by itself here, so it is delivered by
        // hand with the request intent.
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        Seed.until(services) { Seed.text(second, R.id.group_label) == "Gym" }
        // Gym also holds only Ann, so it shows the same 1,800,000 ms as Work.
        assertEquals(1_800_000L.getToShortTimeFormat(), Seed.text(second, R.id.group_circle))

        first.performClick()
        val drill = Seed.open(FlattedStatisticsActivity::class.java, Seed.nextStarted(services, me))
        Seed.until(services) { Seed.find(drill.window.decorView, "Ann Lee") != null }
        // Bob is not in Work, so the drill-down lists Ann and must not contain him.
        assertNull(Seed.find(drill.window.decorView, "Bob Ray"))
    }
}

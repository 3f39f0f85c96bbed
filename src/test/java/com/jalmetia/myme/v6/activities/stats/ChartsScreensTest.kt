/*
 * Checks the charts screens. One test builds a chart through the wizard, finds it in the charts
 * list and deletes it from its card. The other checks that two overlapping face records of one
 * person count as one stretch of time in the face-to-face data. Data is seeded through Seed, and
 * screens are polled while StartedServices runs.
 */
package com.jalmetia.myme.v6.activities.stats

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.db.db
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.Seed.person
import com.jalmetia.myme.v6.activities.stats.chartsFlow.ChartsFlowActivity
import com.jalmetia.syncDocs.faces.MyMeFace
import com.zalvalin.Data.RedMachines.F2FTimeDataProvider
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import start.PhoneRunner
import standin.StartedServices

@RunWith(PhoneRunner::class)
class ChartsScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)

    @Test
    fun aChartMadeInTheWizardIsListedWithTheMeetingsTimeAndCanBeDeleted() {
        // Ann's records start a day before now, so she is available as a source in the wizard.
        Seed.commit { person("a", "Ann Lee", System.currentTimeMillis() - 24 * 3_600_000L, 30) }
        val charts = Seed.open(ChartsActivity::class.java)
        shadowOf(charts).clickMenuItem(R.id.action_add_statistic)
        // Opens the wizard that the add action on the charts screen just launched.
        val flow = Seed.open(ChartsFlowActivity::class.java, Seed.nextStarted(services, charts))

        // sources: nothing chosen yet keeps the wizard on this step
        shadowOf(flow).clickMenuItem(R.id.action_next)
        Seed.until(services) { ShadowToast.getTextOfLatestToast() == "Can't create chart without sources" }
        Seed.until(services) { Seed.find(flow.window.decorView, "Ann Lee") != null }
        // Choosing Ann as a source is what lets the next step go ahead.
        Seed.row(Seed.find(flow.window.decorView, "Ann Lee")!!).performClick()
        shadowOf(flow).clickMenuItem(R.id.action_next)

        // chart style: the samples are built from the chosen sources
        val types = { flow.findViewById<RecyclerView?>(R.id.recycler_charts_types) }
        Seed.until(services) { (types()?.childCount ?: 0) > 0 }
        types()!!.getChildAt(0).findViewById<View>(R.id.content).performClick()

        val name = { flow.findViewById<EditText?>(R.id.name_edittext) }
        Seed.until(services) { name() != null }
        name()!!.setText("Time with Ann")
        flow.findViewById<View>(R.id.save_btn).performClick()
        Seed.until(services) { flow.isFinishing }

        val list = charts.findViewById<RecyclerView>(R.id.recycler_chart)
        val adapter = list.adapter as EditableChartsAdapter
        // Computed again on each call because the adapter's list changes; it returns -1 while no
        // chart has that title.
        val made = { adapter.currentList.indexOfFirst { it is EditableChartsAdapter.ItemData.Chart && it.builder.title == "Time with Ann" } }
        Seed.until(services) { made() >= 0 }
        // The stored builder must still build a chart from what was saved.
        assertNotNull((adapter.currentList[made()] as EditableChartsAdapter.ItemData.Chart).builder.build(charts))

        // its card, as the list binds it
        val card = adapter.createViewHolder(list, adapter.getItemViewType(made())).also { adapter.bindViewHolder(it, made()) }
        card.itemView.findViewById<View>(R.id.delete_btn).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the delete removes the chart from the adapter's list.
        Seed.until(services) { made() < 0 }
    }

    @Test
    fun facesOfOnePersonThatOverlapCountUntilTheLaterOneEnds() {
        val t0 = System.currentTimeMillis() - 5 * 3_600_000L
        Seed.commit {
            person("a", "Ann Lee", t0, 30)
            // This face starts 20 minutes after t0 and lasts 30 minutes, so it overlaps Ann's
            // first record. The expected total is 50 minutes, the span to the later end, not 30 +
            // 30.
            insert(db.faces.faceStream, "f-a2", MyMeFace("f-a2", (t0 + 20 * 60_000L) / 1000, 30 * 60L, "img-a"))
        }
        // The window runs from one hour before t0 to one hour after, so it covers both records.
        val points = F2FTimeDataProvider(listOf(StreamableWithOrigin(StreamableDSOriginType.PEOPLE, "a")), false).data(t0 - 3_600_000L, t0 + 3_600_000L)
        assertEquals(50 * 60_000.0, points.sumOf { it.yvalue }, 0.0)
    }
}

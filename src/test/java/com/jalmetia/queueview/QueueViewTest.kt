/*
 * Robolectric test of QueueView hosted in a bare AppCompat activity. A request handed to
 * BleInvoker shows as a row in the live-queue list. After the history card is clicked, the same
 * request shows as an "[ADDED]" row in the history list. Clicking that row reveals a
 * RequestConclusionView that starts with the method and the path behind "/api/v1".
 */
package com.jalmetia.queueview

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.jalmetia.ble.BleConfig
import com.jalmetia.ble.BleManager
import com.jalmetia.ble.invoker.BleInvoker
import com.jalmetia.myme.Seed.layout
import com.jalmetia.myme.Seed.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QueueViewTest {

    @Test
    fun requestGivenToTheInvokerShowsInTheLiveQueueAndInTheHistory() {
        // The BleManager singleton is created only when missing, so a later test in the same
        // process reuses the existing instance.
        if (BleManager.getInstance() == null) BleManager.createInstance(RuntimeEnvironment.getApplication(), BleConfig.createDefault())
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // AppCompatActivity needs an AppCompat theme, and the plain Application gives none, so the
        // theme is set before setup runs onCreate.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()
        val queue = QueueView(activity)
        activity.setContentView(queue)

        // the bypass lane takes the request; with no device connected it waits in the queue
        BleInvoker.getInstance().invokeAPI(null, "/network/sendResponse", "PUT", emptyList(), "{}", HashMap(), HashMap(),
                "application/json", arrayOf(), Response.Listener { }, Response.ErrorListener { })
        // The view is laid out again after each change so the RecyclerView has its rows as
        // children; getChildAt reads only rows that are shown.
        layout(queue)
        val live = queue.findViewById<RecyclerView>(R.id.recyclerOfLiveQueue)
        assertTrue(texts(live.getChildAt(0)).contains("/network/sendResponse"))

        queue.findViewById<CardView>(R.id.cardOfHistory).performClick()
        layout(queue)
        val history = queue.findViewById<RecyclerView>(R.id.recyclerOfHistory)
        assertEquals(View.VISIBLE, history.visibility)
        // last picks the lowest shown row that mentions the path, and throws
        // NoSuchElementException if none does.
        val added = (0 until history.childCount).map { history.getChildAt(it) }.last { "/network/sendResponse" in texts(it) }
        assertTrue(texts(added).contains("[ADDED]"))
        // Clicking the row expands it, which the next assertions check through the visibility of
        // its conclusion view.
        added.performClick()
        val conclusion = added.findViewById<RequestConclusionView>(R.id.conclusion)
        assertEquals(View.VISIBLE, conclusion.visibility)
        assertTrue(conclusion.findViewById<TextView>(R.id.tvRequest).text.startsWith("PUT /api/v1/network/sendResponse"))
    }
}

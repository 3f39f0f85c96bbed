package com.jalmetia.myme

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.Session
import com.jalmetia.logic_common.PhoneUuidLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.syncDocs.faces.MyMeFace
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StartedServices
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Test data in the app's own local database (as a sync leaves it) and small screen look-ups. */
object Seed {
    fun commit(block: Session.() -> Unit) {
        val s = JalmetiaDatabase.session()
        s.block()
        val latch = CountDownLatch(1)
        s.commit { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    /** A named contact, and one face of theirs seen for [minutes] from [startMs]. */
    fun Session.person(id: String, name: String, startMs: Long, minutes: Long) {
        insert(db.faces.addressBook, id, NewInstances.myMeContact(id, profileImageId = "img-$id", name = name))
        insert(db.faces.imageToContactMapping, "img-$id", id)
        insert(db.faces.faceStream, "f-$id", MyMeFace("f-$id", startMs / 1000, minutes * 60, "img-$id"))
    }

    /** A phone has an ANDROID_ID from its first boot; Robolectric has none until it is set. */
    fun phoneId(app: Application) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e7d0c0ffee00001")
        PhoneUuidLogic.getInstance().init(app)
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().visible().get()

    /** Runs the app (services, main looper, frames) until [condition] holds, which must be within 30 s. */
    fun until(services: StartedServices, condition: () -> Boolean) =
        assertTrue(services.runUntil(30000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() })

    /** Every text shown under [view], depth first. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** [v] and every view under it, depth first. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Runs the main looper, then lays [view] out at a phone screen's size. */
    fun layout(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    fun nextStarted(services: StartedServices, from: Activity): Intent {
        until(services) { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    /** The list row holding [v]. */
    fun row(v: View): View = if (v.parent is RecyclerView) v else row(v.parent as View)

    /** The first view under [root] showing exactly [text], or null. */
    fun find(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}

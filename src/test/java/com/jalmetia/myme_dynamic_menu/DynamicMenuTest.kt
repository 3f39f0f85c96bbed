/*
 * Checks DynamicMenuFragment against a FakeInvoker device, using a plain Application so the full
 * app is not booted. The device's config is fetched and parsed into a menu tree, and the tree is
 * put on the view model that drives the fragment's list. Toggling a switch must post an update
 * request, sending that request must change the value the device returns, and tapping a group row
 * must open its submenu.
 */
package com.jalmetia.myme_dynamic_menu

import android.os.Looper
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.jalmetia.myme.settings.DynamicMenuFragment
import com.rest.api.DefaultApi
import com.zaldevio.FakeInvoker
import com.jalmetia.myme.Seed.layout
import com.jalmetia.myme.Seed.texts
import com.jalmetia.myme.Seed.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DynamicMenuTest {
    /**
     * A menu with a group holding a switch and a single-choice list, and a settings entry holding
     * a reboot button.
     */
    private val deviceMenu = """[
        {"type":"group","title":"Camera","items":[
            {"type":"switch","title":"Night mode","id":"night_mode","currentValue":"false"},
            {"type":"singleSelectionList","title":"Quality","id":"quality","currentValue":["low"],
             "options":[{"value":"low","label":"Low"},{"value":"high","label":"High"}]}]},
        {"type":"settings","title":"Advanced","items":[
            {"type":"button","title":"Reboot","method":"PUT","path":"/system/reboot","needReset":true}]}]"""

    @Test
    fun menuFromTheDeviceConfigShowsItsItemsChangesAValueOnTheDeviceAndOpensItsSubmenu() {
        val invoker = FakeInvoker().apply { device.menuConfig = deviceMenu }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The view model is created for the activity with a firmware version before the fragment
        // is added.
        val vm = ViewModelProviders.of(activity, DynamicMenuViewModel.Factory("2.1.0")).get(DynamicMenuViewModel::class.java)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, DynamicMenuFragment()).commitNow()
        // The fragment's root view is the RecyclerView that shows the menu.
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView

        // the device's answer, parsed the way the menu's live data parses it
        var items: List<Any>? = null
        // items is read right after this call, so the listener must run before the call returns.
        DefaultApi(invoker).configGetConfigProdGet(Response.Listener { items = it }, Response.ErrorListener { throw it })
        val menu = MenuItemSubMenu(null, "Arm Settings")
        menu.children.addAll(items!!.mapNotNull { DynamicMenuCreator.parseOneMenuItem(it as Map<String, Any?>, menu) })
        // Setting currentMenu is what fills the list.
        vm.currentMenu.value = menu
        // Lays out the list so it creates the rows for the new menu.
        layout(list)
        // "Low" is the label of the list's current value "low".
        assertTrue(texts(list).containsAll(listOf("Camera", "Night mode", "Quality", "Low", "Advanced")))

        views(list).filterIsInstance<Switch>().first().performClick()
        // Idles the main looper so the click's post to sendUpdateConfigRequests is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        val change = vm.sendUpdateConfigRequests.value!!
        assertEquals(DynamicMenuViewModel.UpdateConfigRequest("night_mode", "true"), change)
        // sent as the screen sends it, the device keeps the value and the next menu shows it
        DefaultApi(invoker).configSetValuePut(change.dbKey, change.newValue, Response.Listener { }, Response.ErrorListener { throw it })
        DefaultApi(invoker).configGetConfigProdGet(Response.Listener { items = it }, Response.ErrorListener { throw it })
        val again = MenuItemSubMenu(null, "Arm Settings")
        items!!.forEach { DynamicMenuCreator.parseOneMenuItem(it as Map<String, Any?>, again) }
        assertTrue(again.children.filterIsInstance<MenuItemSwitch>().single().isChecked)

        // Takes the row whose texts include "Advanced" and taps it to open that submenu.
        val advanced = (0 until list.childCount).map { list.getChildAt(it) }.first { "Advanced" in texts(it) }
        advanced.performClick()
        layout(list)
        assertEquals("Advanced", vm.currentMenu.value!!.title())
        assertTrue(texts(list).contains("Reboot"))
    }
}

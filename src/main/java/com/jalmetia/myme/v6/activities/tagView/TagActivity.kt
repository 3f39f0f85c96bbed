/*
 * Shows the details of one group (tag), found by an id carried in the launching intent. onCreate
 * looks the group up in repo.groups, builds a TagViewModel for it through a factory, fills the
 * header and places three fragments in their containers. The menu and the header circle open
 * dialogs for deleting, recoloring and renaming, or start the members screen. Each dialog result
 * goes back through the view model, and the header views are redrawn by hand. viewModel must be
 * set before the header, the menu or any dialog runs, because all of them read viewModel.group.
 */
package com.jalmetia.myme.v6.activities.tagView

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.syroza.logger
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.editAddTag.editTag.TagMembersActivity
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

import de.hdodenhof.circleimageview.CircleImageView

class TagActivity : MasterActivity() {
    lateinit var viewModel: TagViewModel
    lateinit var tagId: String

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.details()
    }

    private fun getTag(intent: Intent): GroupInterface? {
        // Reads the same "tag_id" key that createIntent writes.
        tagId = intent.getStringExtra("tag_id")
        if(tagId!=null) {
            // Returns null when the repository has no group under this id, which makes onCreate
            // close the screen.
            return repo.groups[tagId]
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tag)
        val group = getTag(intent)
        // Finishing and returning here leaves viewModel uninitialized, so none of the later setup
        // may run on this path.
        if (group == null) {
            logger.error("Can't open TagActivity.class without group. Closing activity")
            finish()
            return
        }
        // The factory hands the found group to the view model, and ViewModelProviders keeps one
        // instance per activity across configuration changes.
        viewModel = ViewModelProviders.of(this, TagViewModel.Factory(group!!)).get(TagViewModel::class.java)
        title = viewModel.group.name

        // deleteTag is expected to emit true here, and the screen closes only then; a false value
        // is ignored.
        viewModel.deleteClicked.observe(this, Observer {
            if (it)
                finish()
        })
        // Header first, then fragments; both run only after viewModel has been assigned above.
        initGroupHeader()
        setFragments()

    }

    private fun setFragments() {
        Utils.fragmentTransaction(this, TagGroupFragment(), R.id.group_about,false)
        Utils.fragmentTransaction(this, TagMembersFragment(), R.id.group_members,false)
        Utils.fragmentTransaction(this, TagSuggestionFragment(), R.id.suggestions_holder,false)

    }

    /**
     * The name field only displays the name and is disabled, so renaming goes through the menu
     * dialog, while tapping the circle opens the same color dialog as the menu.
     */
    private fun initGroupHeader(){
        val drawable = getGroupImage()!!
        findViewById<CircleImageView>(R.id.group_circle).setImageDrawable(drawable)
        findViewById<CircleImageView>(R.id.group_circle).setOnClickListener{
            openEditColorDialog()
        }
        findViewById<EditText>(R.id.group_name).setText(viewModel.group.name)
        findViewById<EditText>(R.id.group_name).isEnabled = false
    }

    // Header circle tinted with the group's color
    fun getGroupImage(): Drawable {
        val drawable =
                ContextCompat.getDrawable(this,
                        com.jalmetia.myme.R.drawable.group_header_circle)
        // wrap gives a tintable drawable, and the group's color is treated as a color resource id
        // that is resolved before tinting.
        val wrappedDrawable = DrawableCompat.wrap(drawable!!)
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, viewModel.group.color))
        return wrappedDrawable
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Groups that are not editable get no menu items, but returning true still lets the
        // (empty) menu be created.
        if (viewModel.group.isEditable) {
            menuInflater.inflate(R.menu.circle_profile_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handled items fall through to return true; any other id is passed to the superclass.
        when (item?.itemId) {
            R.id.add_button_delete ->
                openDeleteDialog()
            R.id.add_button_color ->
                openEditColorDialog()
            R.id.rename_group ->
                openEditNameDialog()
            R.id.group_members_button ->
                startActivity(TagMembersActivity.createIntent(viewModel.tagId, this))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun openEditNameDialog() {
        val currentName = viewModel.group.name

        // The typed text is checked with checkTagNameForErrors, and the save callback runs with
        // it; that callback stores the name, then updates the title and the header field.
        Dialogs.showEditTextDialog(this, lifecycle,
                getString(R.string.edit_name_title),
                null,
                getString(R.string.save),
                currentName,
                getString(R.string.edit_name_title),
                viewModel::checkTagNameForErrors,
                {text ->
                    viewModel.saveTagName(text)
                    title = text
                    findViewById<EditText>(R.id.group_name).setText(text)
                })
    }

    companion object {
        /**
         * Builds the intent that opens this screen; the extra key must match the one getTag reads.
         */
        fun createIntent(tagId: String, context: Context): Intent {
            val intent = Intent(context, TagActivity::class.java)
            intent.putExtra("tag_id", tagId)
            return intent
        }
    }

    private fun openEditColorDialog() {
        // The picker gets the view model, and the chosen color is stored through setColor; the
        // header circle is re-tinted only in setColor's callback, after the new color is in the
        // group.
        TagColorPickerDialog.showColorPickerDialog(viewModel, this, lifecycle, "Choose Color", null) { i -> viewModel.group.setColor(i) {
            findViewById<CircleImageView>(R.id.group_circle).setImageDrawable(getGroupImage())
        } }
    }

    private fun openDeleteDialog() {
        // Only the confirmed delete calls deleteTag; closing the screen is left to the
        // deleteClicked observer in onCreate.
        Dialogs.common.showConfirmDeleteDialog(this, lifecycle){
            viewModel.deleteTag()
        }
    }
}

/*
 * Lets the user pick which sources belong to an existing tag and saves the choice from the Done
 * menu action. onCreate loads the tag into TagMembersViewModel, seeds the picker with the current
 * members and a filter by origin, and forwards each selection change to the view model. Save
 * errors come back through the view model's errorMessage and appear in an alert dialog.
 */
package com.jalmetia.myme.v6.activities.editAddTag.editTag

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.sourcesPicker.OnStreamableSelectedItemsListChangedListener
import kotlinx.android.synthetic.main.activity_tag_members.*

class TagMembersActivity : MasterActivity() {
    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.form("Choose Sources");
    }

    lateinit var viewModel: TagMembersViewModel


    companion object {
        private const val TAG_ID_EXTRA = "tag_id"
        /**
         * Callers pass the tag id here; getTagId reads it back and may return null if the extra is
         * absent.
         */
        fun createIntent(tagId: String, context: Context) =
                Intent(context, TagMembersActivity::class.java).apply {
                    putExtra(TAG_ID_EXTRA, tagId)
                }
    }

    private fun getTagId(intent: Intent) = intent.getStringExtra(TAG_ID_EXTRA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_members)

        viewModel = ViewModelProviders.of(this)[TagMembersViewModel::class.java]

        // if an tag_id was passed set it in the viewModel
        getTagId(intent).apply {
            // setTag must run before the picker is configured, since the preselected keys come
            // from membersList.
            this?.let {
                viewModel.setTag(it)
            }
        }

        source_picker.configure()
                .setSelectedItems(viewModel.membersList.map { streamableWithOrigin ->  streamableWithOrigin.key})
                .setFilter {
                    when(it.origin){
                        StreamableDSOriginType.TAGS -> {
                            viewModel.isVisibleTag(it.key)
                        }
                        StreamableDSOriginType.PEOPLE -> {
                            // People are listed only when their key is in recognizedList.
                            viewModel.recognizedList.containsKey(it.key)
                        }
                        // The everyone entry is never offered here.
                        StreamableDSOriginType.EVERYONE -> {false }
                    }
                }
                .apply()

        source_picker.setOnStreamableListSelectionChangedListener(object: OnStreamableSelectedItemsListChangedListener {
            override fun onSelectedItemsChanged(data: List<StreamableWithOrigin>) = viewModel.updateMembers(data)
        })


        viewModel.errorMessage.observe(this, Observer<String> {
            string ->
            if (string != null) {
                // Resetting to null first makes the value already seen, so LiveData will not show
                // the same dialog again when the observer is reattached; the null check ignores
                // that reset.
                viewModel.errorMessage.postValue(null)
                issueValidationFailed(this@TagMembersActivity, string)}
        })

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_done) {
            // The activity closes only when the save reports success; otherwise it stays open with
            // the current selection.
            if (viewModel.saveTagMembers()) {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun issueValidationFailed(context: Context, message: String) {
        AlertDialog.Builder(context).run {
            create().apply {
                // title here is the activity's title, copied onto the dialog only when it is not
                // empty.
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title)
                }
                setMessage(message)
                setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                show()
            }
        }
    }
}

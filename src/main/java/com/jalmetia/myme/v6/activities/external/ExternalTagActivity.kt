/*
 * Hosts the screen for one external tag source. onCreate places a header fragment and a content
 * fragment, both given the same source name. An activity-scoped ExternalViewModel asks for other
 * activities to be opened through its newActivityIsNeeded LiveData, and their results come back
 * through onActivityResult to the same view model. The options menu offers an import action only
 * when the view model allows it. Importing runs two chained dialogs, one for the link and then one
 * for the group name, before the repository imports from Google Drive.
 */
package com.jalmetia.myme.v6.activities.external

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

class ExternalTagActivity : MasterActivity() {

    companion object {
        /**
         * Key for the intent extra, shared with ContentExternalFragment's arguments and read by
         * ExternalLoginDialogActivity.
         */
        var SOURCE_TYPE: String = "source_type"
            private set

        fun createIntent(source: ExternalTagSource, context: Context): Intent {
            return Intent(context, ExternalTagActivity::class.java).apply {
                putExtra(SOURCE_TYPE, source.name)
            }
        }
    }

    lateinit var viewModel: ExternalViewModel

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.details()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_tag)

        // The raw name goes to the fragments unchanged, and valueOf below throws if it is not an
        // ExternalTagSource constant.
        val sourceType = intent.getStringExtra(SOURCE_TYPE)
            ?: throw RuntimeException("can't open ExternalTagActivity without a SOURCE TYPE")

        Utils.fragmentTransaction(
            this,
            HeaderExternalFragment.newInstance(sourceType),
            R.id.fragment_container_header,
            false
        )
        Utils.fragmentTransaction(
            this,
            ContentExternalFragment.newInstance(sourceType),
            R.id.fragment_container_content,
            false
        )

        viewModel = ViewModelProviders.of(this).get(ExternalViewModel::class.java)
        viewModel.setSource(ExternalTagSource.valueOf(sourceType))
        // A null value is ignored, and each non-null request is launched with its own request
        // code, which comes back in onActivityResult.
        viewModel.newActivityIsNeeded.observe(this, Observer { newActivityRequest ->
            if (newActivityRequest != null) {
                startActivityForResult(newActivityRequest.intent, newActivityRequest.requestCode)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Reads viewModel, which onCreate sets before the menu is built.
        return if (viewModel.shouldUseImportMenu) {
            menuInflater.inflate(R.menu.external_activity_menu, menu)
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item != null && item.itemId == R.id.importButton) {
            createDialogForImportingLink()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun createDialogForImportingLink() {
        Dialogs.showEditTextDialog(
            this,
            lifecycle,
            getString(R.string.import_title),
            ContextCompat.getDrawable(this, R.drawable.google_drive_img),
            getString(R.string.ok),
            null,
            getString(R.string.import_hint)
        ) { name ->
            val currentFolderNames = repo.external.all().values.map { it.link }
            if (currentFolderNames.any { it.equals(name, ignoreCase = false) }) {
                Dialogs.showNeutralDialog(
                    this,
                    lifecycle,
                    "Import failed",
                    "The URL inserted is already imported."
                )
            } else {
                createDialogForSettingFolderName(name)
            }
        }
    }

    private fun createDialogForSettingFolderName(link: String) {
        Dialogs.showEditTextDialog(
            this,
            lifecycle,
            "Name this group",
            null,
            getString(R.string.ok),
            null,
            "Set a new name for the group"
        ) { name ->
            val groupsWithSameName = repo.groups.allMatching(name, ignoreCase = true)
            if (groupsWithSameName.isEmpty()) {
                repo.external.importFromGoogleDrive(link, name)
            } else {
                Dialogs.common.showGroupAlreadyExistDialog(this, lifecycle, name)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed to the view model together with its request code, result code and
        // data.
        viewModel.onNewActivityResult(requestCode, resultCode, data)
    }
}

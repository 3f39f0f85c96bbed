/*
 * Shows the backup-and-restore onboarding layout and forwards its two buttons to a presenter, with
 * the main button and the skip text each calling one presenter method. The presenter is built in
 * onViewCreated through an overridable factory, before any listener is set.
 */
package com.jalmetia.myme.v6.activities.onboarding.backup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

open class BackupAndRestoreFragment : Fragment() {

    private lateinit var presenter: BackupAndRestorePresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_backup_and_restore, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = getBackupAndRestorePresenter(this)
        initMainButtonClickListener()
        initSkipButtonClickListener()
    }

    /**
     * Overridable so a subclass can supply its own presenter, such as a subclass of the open
     * presenter class.
     */
    protected open fun getBackupAndRestorePresenter(backupAndRestoreFragment: BackupAndRestoreFragment) = BackupAndRestorePresenter(backupAndRestoreFragment)


    private fun initMainButtonClickListener() {
        requireView().findViewById<Button>(R.id.main_button).setOnClickListener { presenter.mainButtonClicked() }
    }

    private fun initSkipButtonClickListener() {
        requireView().findViewById<TextView>(R.id.skip).setOnClickListener { presenter.skipButtonClicked() }
    }
}

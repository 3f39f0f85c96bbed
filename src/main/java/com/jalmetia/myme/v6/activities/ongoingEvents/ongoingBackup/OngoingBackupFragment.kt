package com.jalmetia.myme.v6.activities.ongoingEvents.ongoingBackup

import com.jalmetia.myme.v6.activities.onboarding.backup.BackupAndRestoreFragment

/**
 * The onboarding backup screen inside RegistrationVerificationActivity: its presenter finishes the
 * activity instead of moving onboarding on.
 */
class OngoingBackupFragment : BackupAndRestoreFragment() {

    override fun getBackupAndRestorePresenter(backupAndRestoreFragment: BackupAndRestoreFragment) = OngoingBackupPresenter(this)
}

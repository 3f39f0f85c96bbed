/*
 * Reports a finished backup by emitting true on the activity's shared backupDone subject, which
 * makes that activity finish; everything else comes from BackupAndRestorePresenter.
 */
package com.jalmetia.myme.v6.activities.ongoingEvents.ongoingBackup

import com.jalmetia.myme.v6.activities.onboarding.backup.BackupAndRestorePresenter
import com.jalmetia.myme.v6.activities.ongoingEvents.RegistrationVerificationActivity

class OngoingBackupPresenter (view: OngoingBackupFragment) : BackupAndRestorePresenter(view) {

    override fun onBackupDone() {
        RegistrationVerificationActivity.backupDone.onNext(true)
    }


}

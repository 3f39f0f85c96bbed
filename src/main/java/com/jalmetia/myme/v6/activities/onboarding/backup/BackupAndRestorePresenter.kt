/*
 * Records the daily-backup choice in the repository (true from the main button, false from skip),
 * then calls onBackupDone, which by default emits 1 on nextScreen.
 */
package com.jalmetia.myme.v6.activities.onboarding.backup

import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

open class BackupAndRestorePresenter(view: BackupAndRestoreFragment) {

    fun mainButtonClicked() {
        repo.backup.setShouldEnableDailyBackups(true)
        onBackupDone()
    }

    fun skipButtonClicked() {
        repo.backup.setShouldEnableDailyBackups(false)
        onBackupDone()
    }

    protected open fun onBackupDone() {
        OnboardingRxEvents.instance.nextScreen.onNext(1)
    }
}

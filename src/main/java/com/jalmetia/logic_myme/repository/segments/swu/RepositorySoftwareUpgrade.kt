package com.jalmetia.logic_myme.repository.segments.swu

import com.syroza.getLogger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db

class RepositorySoftwareUpgrade() {

    // "Download and install": the document's one approval flag lets the device download the
    // offered version and go on to install it.
    fun download(){
        install()
    }

    fun install(){
        JalmetiaDatabase.session().apply {
            update(db.swu){
                // With no pending next version, nothing is flagged yet the session still commits.
                it.nextVersionState?.userApprovedInstall = true
            }

            commit { getLogger().verbose("did marked user approval to install new version") }
        }
    }

}

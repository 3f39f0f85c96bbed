/*
 * Presents one stored group from db.faces.groups as an external tag, reading it through a
 * RefreshFromContainer delegate keyed by the group id. The source comes from the group's owner,
 * and the name and link come from its metadata, with special handling for google_drive owners.
 * activate and deactivate both go through changeActiveStatus, which writes to the database only
 * when the state actually changes.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.faces.MyMeGroup
import com.jalmetia.syncDocs.faces.OwnerEnum

internal class MyMeGroupExternalTagWrapper(initialValue: MyMeGroup) : ExternalTagInterface {
    val id = initialValue.id
    private val value by RefreshFromContainer(db.faces.groups, id, initialValue)

    override val isActive: Boolean
        get() = value.active
    override val source: ExternalTagSource
        get() = ExternalTagSource.ownerSourceMap[value.owner] ?: run {
            logger.error("mapping did not work for owner ${value.owner}")
            throw RuntimeException("mapping did not work for owner ${value.owner}")
        }
    override val name: String
        get() = value.metadata[MyMeMetaDataLabel.NAME.dbValue] ?: if (value.owner == OwnerEnum.google_drive) "Importing..." else ""
    override val link: String?
        get() = if (value.owner == OwnerEnum.google_drive) value.metadata[MyMeMetaDataLabel.GOOGLE_DRIVE_URL.dbValue] else null

    override fun activate(function: (() -> Unit)?) {
        logger.verbose("activate {Id: ${value.id}, Type: ${value.javaClass.simpleName}}")
        changeActiveStatus(true, function)
    }

    override fun deactivate(function: (() -> Unit)?) {
        logger.verbose("deactivate {Id: ${value.id}, Type: ${value.javaClass.simpleName}}")
        changeActiveStatus(false, function)
    }

    private fun changeActiveStatus(state: Boolean, function: (() -> Unit)?) {
        // Asking for the current state commits nothing but still runs the callback. For example,
        // activating an already active group calls back at once.
        if (isActive == state) {
            function?.invoke()
            return
        }
        val session = JalmetiaDatabase.session()
        session.update(db.faces.groups, id) {
            it.active = state
        }
        session.commit(function)
    }
}

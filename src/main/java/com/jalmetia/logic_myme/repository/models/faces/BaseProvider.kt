/*
 * Base for tag providers that keeps the login status in a mutable LiveData that subclasses post
 * to, while callers only see it through the read-only loggedIn view.
 */
package com.jalmetia.logic_myme.repository.models.faces

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.TagsProviderInterface

abstract class BaseProvider(origin: ExternalTagSource): TagsProviderInterface {

    protected val _loggedIn: MutableLiveData<TagsProviderInterface.LoggedInStatusEnum> = MutableLiveData()
    override val loggedIn: LiveData<TagsProviderInterface.LoggedInStatusEnum>
        get() = _loggedIn
}

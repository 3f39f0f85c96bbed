/*
 * Holds the person looked up once by id from the repository. The Factory passes the id to the
 * constructor, because the default provider can only call no-argument constructors.
 */
package com.jalmetia.myme.v6.activities.confirmPerson

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.repo

class ConfirmPersonViewModel(private val personId: String) : ViewModel() {
    val person: PersonInterface = repo.people.get(personId)

    class Factory(private val personId: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Any other requested class throws, so the Factory serves only this view model or its
            // supertypes.
            return if (modelClass.isAssignableFrom(ConfirmPersonViewModel::class.java)) {
                ConfirmPersonViewModel(personId) as T
            } else {
                throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, " +
                    "I only know how to create 'ConfirmPersonViewModel'!")
            }
        }
    }
}

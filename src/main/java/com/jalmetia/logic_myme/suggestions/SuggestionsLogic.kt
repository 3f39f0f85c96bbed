/*
 * Decides whether a suggested pair of people is worth showing and applies the user's answer to it.
 * validateSuggestion filters a pair using only the stand person's image and negative-contact
 * lists. handleMergeAction routes MERGE, UNMERGE and MAYBE to private helpers that act only on
 * recognized persons. The UNMERGE and MAYBE helpers count down a two-slot latch, once per side,
 * and wait on it in a GlobalScope coroutine, so the caller returns before the person updates
 * finish.
 */
package com.jalmetia.logic_myme.suggestions

import com.syroza.logger
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object SuggestionsLogic {

    /**
     * Only the stand person's lists are checked, so swapping the arguments can give a different
     * answer.
     */
    internal fun validateSuggestion(stand : PersonInterface, staged : PersonInterface) : Boolean{
        // don't take into account that both images suggest the same person
        if (stand.imagesIds.contains(staged.profileImage))
            return false

        // or that they reject each other
        if (stand.negativeContacts.contains(staged.id))
            return false

        return true
    }

    fun handleMergeAction(standPerson: MergePersonData, stagedPerson: MergePersonData, mergeAction: MergeActions, function: (() -> Unit)? = null) {
        when(mergeAction){
            MergeActions.MERGE -> {
                when {
                    // Branch order matters: the both-recognized case must come first, or one of
                    // the single-recognized branches below would catch it.
                    stagedPerson.person.isRecognized && standPerson.person.isRecognized -> {
                        mergeTwoContacts(standPerson, stagedPerson, function)
                    }

                    // Here staged is unrecognized, so it is merged into stand and staged's image
                    // is added to stand.
                    standPerson.person.isRecognized-> {
                        mergeUnrecognizedToContact(stagedPerson.person, standPerson.person, stagedPerson.imageId)
                    }

                    stagedPerson.person.isRecognized-> {
                        mergeUnrecognizedToContact(standPerson.person, stagedPerson.person, standPerson.imageId)
                    }

                    else -> {
                        logger.verbose("Can't merge unrecognized to unrecognized")
                    }
                }
            }

            MergeActions.UNMERGE -> {
                handleNoMerge(standPerson, stagedPerson)
            }

            MergeActions.MAYBE -> {
                handleMaybeMerge(standPerson, stagedPerson)
            }

        }
    }


    private fun mergeUnrecognizedToContact(unrecognized : PersonInterface, contact : PersonInterface, imageId: String){
        // Callers only reach this with a recognized contact, so this return does not fire for
        // them.
        if (!contact.isRecognized)
            return

        // No completion callback is passed, so the image is added without waiting for the merge to
        // finish.
        unrecognized.merge(contact, null)
        // and add the merged image to the contact
        contact.addPositiveImage(imageId, null)
    }

    private fun mergeTwoContacts(standPerson: MergePersonData, stagedPerson: MergePersonData, function: (() -> Unit)?) {
        // The positive image is added only inside the merge's completion callback, so it follows
        // the merge, and function runs after that image is added.
        stagedPerson.person.merge(
                unified = standPerson.person,
                unifiedDoneFunction = {
                    standPerson.person.addPositiveImage(stagedPerson.imageId, function)
                }
        )
    }


    private fun handleNoMerge(standPerson: MergePersonData, stagedPerson: MergePersonData, function: (() -> Unit)? = null) {
        // Each side counts down once, either from its callback or at once when unrecognized. For
        // example, with one recognized side the count goes 2→1 immediately and 1→0 when its
        // callback fires.
        val syncroniztion = CountDownLatch(2)
        // add to first negative list
        if (standPerson.person.isRecognized)
            standPerson.person.setNotSamePerson(stagedPerson.person, stagedPerson.imageId, {
                syncroniztion.countDown()
            })
        else syncroniztion.countDown()

        // add to second negative list
        if (stagedPerson.person.isRecognized)
            stagedPerson.person.setNotSamePerson(standPerson.person, standPerson.imageId, {
                syncroniztion.countDown()
            })
        else syncroniztion.countDown()


        // The await blocks a coroutine thread rather than the caller.
        GlobalScope.launch {
            syncroniztion.await()
            function?.invoke()
        }
    }


    private fun handleMaybeMerge(standPerson: MergePersonData, stagedPerson: MergePersonData, function: (() -> Unit)? = null) {
        // Uses the same two-slot latch as handleNoMerge, so function runs only after both sides
        // are done.
        val syncroniztion = CountDownLatch(2)
        // add to first maybe list
        if (standPerson.person.isRecognized)
            standPerson.person.addMaybeImage(stagedPerson.imageId){
                syncroniztion.countDown()
            }
        else syncroniztion.countDown()

        // add to second maybe list
        if (stagedPerson.person.isRecognized)
            stagedPerson.person.addMaybeImage(standPerson.imageId){
                syncroniztion.countDown()
            }
        else syncroniztion.countDown()


        GlobalScope.launch {
            syncroniztion.await()
            function?.invoke()
        }
    }
}

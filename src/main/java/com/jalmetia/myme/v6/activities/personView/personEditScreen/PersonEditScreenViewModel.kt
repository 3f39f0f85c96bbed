/*
 * Holds the edit state for one person and turns user actions into pending changes that are written
 * in a single call. Edits from the screen's sections collect in the changes map, keyed by
 * EditChanges, and saveChanges hands the whole map to the person's commitChanges. To open the
 * image cropper or the group picker, it posts an IntentData with a request code to a LiveData
 * supplied by the caller. onIntentResult then maps the returned data by request code into changes:
 * a scaled bitmap for the picture, or the existing and new group lists. isDone is shared with the
 * activity to lock the screen.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.syroza.logger
import com.jalmetia.logic_myme.db.dataClasses.IntentData
import com.jalmetia.logic_myme.db.dataClasses.IntentResult
import com.jalmetia.logic_myme.extensions.toLiveData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerActivity
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerSelectedData
import com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments.GroupData
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

class PersonEditScreenViewModel(
    app: Application,
    val person: PersonInterface
): AndroidViewModel(app) {

    /**
     * These request codes tell the cropper's result apart from the group picker's in
     * onIntentResult, so they must differ.
     */
    private val SELECT_IMAGE_REQ = 5
    private val SELECT_GROUPS_REQ = 4

    val isDone = MutableLiveData<Boolean>(false)

    /**
     * Used to hold the new picture that the user set to the person
     */
    private val profileImageLiveData = MutableLiveData<Bitmap>()

    /**
     * The activity feeds only RESULT_OK results in here.
     */
    val onIntentResultLiveData = MutableLiveData<IntentResult>()
    val onIntentRequest = MutableLiveData<IntentData>()

    /**
     * all the pending changes that are not in DB yet
     */
    val changes = mutableMapOf<EditChanges, Any>()

    /**
     * Used to hold the user new groups names so the view will be updated with the new list
     */
    private val _groupsLiveData = MutableLiveData<List<GroupData>>()
    /**
     * Holds the last list passed to updateGroupsList and is returned by getGroupsData. It starts
     * empty.
     */
    private var _groupsList: List<GroupData> = mutableListOf()

    /**
     * Every read of this getter runs a fresh repository query and builds a new LiveData, so
     * callers should read it once and keep the result.
     */
    val groupsLiveData: LiveData<List<GroupData>>
        get() = repo.groups.allContainingPersonRx(person.id)
            .map {
                // Copies each repository group's id, name, color and edit flag into a GroupData.
                it.map { gi -> GroupData(gi.id, gi.name, gi.color, gi.isEditable) }
            }.toLiveData


    fun getGroupsData() = _groupsList
    fun getContext() : Application = getApplication()

    /**
     * The map's keys are the literal strings shown here, and its values come straight from the
     * person.
     */
    fun getSocial() = mapOf(
        "linkedInId" to person.linkedInId,
        "fbId" to person.fbId,
        "twitterId" to person.twitterId
    )

    /**
     * A later call with the same key replaces the earlier value, so only the latest edit of each
     * kind is committed.
     */
    fun updateChanges(key: EditChanges, value: Any) { changes[key] = value }


    fun updateGroupsList(list: List<GroupData>) {
        /** Save the groups from view */
        _groupsList = list.toMutableList()
        /** Indicate that the groups has changed so the view will be updated */
        _groupsLiveData.value = _groupsList
    }

    /**
     * commitChanges receives this map itself rather than a copy, and onDone is how the activity
     * learns it can finish.
     */
    fun saveChanges(onDone: () -> Unit) {
        person.commitChanges(changes, onDone)
    }

    fun updateGroupsListInDb(groups: List<GroupData>) {
        // Groups with no id are dropped, so only ids of existing groups replace GROUPS_TO_UPDATE
        // before the save runs with an empty callback. For example, groups A with id 1 and B with
        // a null id give the list [1].
        updateChanges(EditChanges.GROUPS_TO_UPDATE, groups.filter { it.id != null }.map { it.id!! })
        saveChanges { }
    }

    fun changeCenterPictureRequest(activityIntentsLiveData: MutableLiveData<IntentData>) {
        // Configures the cropper for an oval, fixed-ratio crop that can be rotated but not
        // flipped, uses single touch and has accent-colored lines.
        val builder = CropImage.activity()
        builder.setGuidelines(CropImageView.Guidelines.ON_TOUCH)
        builder.setActivityMenuIconColor(android.R.color.white)

        /** Fixed Settings */
        builder.setAllowRotation(true)
        builder.setFixAspectRatio(true)
        builder.setAllowFlipping(false)
        builder.setMultiTouchEnabled(false)

        builder.setCropShape(CropImageView.CropShape.OVAL)

        /** Set Color Settings */
        builder.setBorderLineColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
        builder.setBorderCornerColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
        builder.setGuidelinesColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
        builder.setCropMenuCropButtonTitle(getContext().getString(R.string.done))
        builder.setActivityMenuIconColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
        builder.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_opacity_50_percent))

        // The intent is only built here. Posting it with SELECT_IMAGE_REQ lets the activity start
        // it and get its result back.
        val intent = builder.getIntent(getContext())
        activityIntentsLiveData.postValue(IntentData(intent, SELECT_IMAGE_REQ))
    }

    fun goToGroupPicker(activityIntentsLiveData: MutableLiveData<IntentData>, currentGroups: GroupsPickerSelectedData) {
        val intent = GroupsPickerActivity.createIntent(getContext(), person.id)
        // Setting isDone here makes the activity disable the done item and ignore back presses.
        isDone.value = true
        activityIntentsLiveData.postValue(IntentData(intent, SELECT_GROUPS_REQ))
    }

    fun onIntentResult(intentResult: IntentResult) {
        // Both checks run on every result, but a request code matches at most one of them.
        if (intentResult.requestCode == SELECT_IMAGE_REQ) {
            val result = CropImage.getActivityResult(intentResult.data)
            // A missing result or uri leaves changes untouched, and failures while loading the
            // image are logged rather than rethrown.
            result?.uri?.let {
                try {
                    setCenterPicture(it)
                } catch (e: Exception){
                    logger.error(e.message.toString())
                }
            }
        }
        if(intentResult.requestCode == SELECT_GROUPS_REQ){
            intentResult.data?.let{
                GroupsPickerActivity.getSelectedData(it)?.let{
                    val mergedGroups = mutableListOf<GroupData>()
                    // Ids the repository no longer resolves are skipped by mapNotNull, while the
                    // raw id list is still stored below. Existing groups come first and new names
                    // follow. For example, ids [a, gone] and names ["Work"] give [data for a,
                    // GroupData(null, "Work", null, true)].
                    mergedGroups.addAll(it.existSelectedGroupsIds.mapNotNull { repo.groups.get(it)}.map {
                        GroupData(it.id, it.name, it.color, it.isEditable) })
                    mergedGroups.addAll(it.newSelectedGroupsNames.map { GroupData(null, it, null, true)})

                    // Refreshes the displayed list first, then records both lists as pending
                    // changes.
                    updateGroupsList(mergedGroups)
                    updateChanges(EditChanges.GROUPS_TO_UPDATE, it.existSelectedGroupsIds)
                    updateChanges(EditChanges.GROUPS_TO_CREATE, it.newSelectedGroupsNames)
                }
            }
        }
    }

    private fun setCenterPicture(uri: Uri) {
        val bitmap =
            MediaStore.Images.Media.getBitmap(getContext().contentResolver, uri).let {
                // Scales the image to 120 by 120 pixels with filtering off, whatever the source
                // size.
                Bitmap.createScaledBitmap(it, 120, 120, false)
            }
        /** Stores the bitmap so we can later update the person 'commitChanges' */
        changes[EditChanges.PROFILE_IMAGE] = bitmap
        // postValue can be called from any thread and delivers on the main thread.
        profileImageLiveData.postValue(bitmap)

    }

    /**
     * Needed because the view model's constructor takes the application and a loaded person, which
     * the default provider cannot supply.
     */
    class Factory(
        private val app: Application,
        private val personId: String
    ) : ViewModelProvider.Factory {
        @SuppressWarnings("unchecked")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Only this view model class is supported, and any other requested type throws.
            if (modelClass.isAssignableFrom(PersonEditScreenViewModel::class.java)) {
                // The person is loaded from the repository here, once for each view model created.
                val pi = repo.people.get(personId)
                return PersonEditScreenViewModel(
                    app,
                    pi
                ) as T
            } else {
                throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'PersonEditScreenViewModel'!")
            }
        }
    }
}

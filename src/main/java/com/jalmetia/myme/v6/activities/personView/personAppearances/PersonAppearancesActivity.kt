/*
 * Shows the images linked to one person in four flex grids: confirmed, automatic, maybe and
 * rejected. It also shows a card for the first pending merge suggestion. The person id arrives as
 * an intent extra, which createIntent builds. The view model holds the person data, and the
 * activity reads it and also watches three of its LiveData streams. Tapping an image opens an
 * options dialog, and the dialog's callbacks go back into view model actions, which can emit a
 * refresh that redraws every grid.
 */
package com.jalmetia.myme.v6.activities.personView.personAppearances

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.agrawalsuneet.dotsloader.loaders.LinearDotsLoader
import com.google.android.flexbox.FlexboxLayoutManager
import com.syroza.getLogger
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.suggestions.MergeActions
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.MergeCard
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.personView.PersonData
import de.hdodenhof.circleimageview.CircleImageView

class PersonAppearancesActivity : MasterActivity() {

  /**
   * One adapter per grid. They are created when the activity object is built, so initRecyclerViews
   * can attach them and updateViews can fill them in later.
   */
  private val appearancesAdapter = PersonAppearancesAdapter(lifecycle)
  private val automaticAdapter = PersonAppearancesAdapter(lifecycle)
  private val maybeAdapter = PersonAppearancesAdapter(lifecycle)
  private val isntAdapter = PersonAppearancesAdapter(lifecycle)


  /**
   * Shows and hides the shared dots loader. Only the appearances adapter gets this listener, so
   * the loader tracks only the confirmed grid's loading.
   */
  private val loadingImagesListener = object : LoadingImagesListener {
    override fun onLoadingStarted() {
      findViewById<LinearDotsLoader>(R.id.loader).apply {
        visibility = View.VISIBLE
      }
    }

    override fun onLoadingCompleted() {
      findViewById<LinearDotsLoader>(R.id.loader).apply {
        visibility = View.GONE
      }
    }
  }

  override fun getActivityConfig() = ActivityConfig.details()

  private lateinit var appearancesViewModel: PersonAppearancesViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_all_appearances)

    // Fails fast if the activity was started without the extra, for example by an intent not made
    // through createIntent.
    val personId = intent?.extras?.getString(PERSON_ID_KEY) ?: throw RuntimeException("Must have a personId")
    // The factory ties the view model to this personId. ViewModelProviders gives back the same
    // instance after a configuration change, so its state survives rotation.
    appearancesViewModel = ViewModelProviders.of(this, PersonAppearancesViewModel.Factory(application, personId))
        .get(PersonAppearancesViewModel::class.java)

    // Starts hidden; initMergeSuggestionsObserver shows the card only when a non-empty suggestion
    // list arrives.
    findViewById<ConstraintLayout>(R.id.appearances_suggestion).visibility = View.GONE
    // The suggestion request is made before any observers are registered. A result that is already
    // stored in mergeSuggestions is still delivered once the observer subscribes.
    appearancesViewModel.getSimilarPeople(bag)
    initObservers()
    // Adapters must be attached before updateViews submits lists to them.
    initRecyclerViews()
    updateViews(appearancesViewModel.person)
  }

  private fun initObservers() {
    initNewActivityNeededObserver()
    initRefreshObserver()
    initMergeSuggestionsObserver()
  }

  private fun initNewActivityNeededObserver() {
    // A request is handled once, then reset to null. A re-subscribing observer gets the null and
    // skips it, so the same activity is not launched twice.
    appearancesViewModel.onNewActivityIsNeeded.observe(this, Observer {
      if (it != null) {
        appearancesViewModel.onNewActivityIsNeeded.postValue(null)
        // Uses startActivityForResult when the request has a code and plain startActivity
        // otherwise. startActivityForResult returns Unit, so the elvis branch runs only when
        // requestCode is null.
        it.requestCode?.let { requestCode -> startActivityForResult(it.intent, requestCode) }
            ?: startActivity(it.intent)
      }
    })
  }

  private fun initRecyclerViews() {
    initAppearancesRecyclerView()
    initAutomaticRecyclerView()
    initMaybeRecyclerView()
    initThisIsNotHimRecyclerView()
  }

  private fun initRefreshObserver() {
    // A non-empty refresh value redraws everything from the view model's person. An empty value
    // only gets cleared.
    appearancesViewModel.refresh.observe(this, Observer {
      if (it != null) {
        appearancesViewModel.refresh.postValue(null)
        if (it.isNotEmpty())
          updateViews(appearancesViewModel.person)
      }
    })
  }

  private fun initMergeSuggestionsObserver() {
    appearancesViewModel.mergeSuggestions.observe(this, Observer {
      getLogger().debug("appearnces suggestions for ${appearancesViewModel.personId}. person is ${appearancesViewModel.person.name}")
      val suggestion = it
      getLogger().debug("size -${it.size}")
      // Only the first suggestion is shown. Each time a list arrives, all three button listeners
      // are replaced, and each captures that suggestion's personId and imageId.
      if (suggestion != null && suggestion.isNotEmpty()) {
        val mergeSuggestion = suggestion.first()
        findViewById<ConstraintLayout>(R.id.appearances_suggestion).visibility = View.VISIBLE
        findViewById<MergeCard>(R.id.suggestion).setData(mergeSuggestion)
        // Accept, cancel and not-sure map to MERGE, UNMERGE and MAYBE for the same suggested
        // image.
        findViewById<Button>(R.id.suggestion_accept).setOnClickListener {
          appearancesViewModel.handleMergeAction(MergeActions.MERGE, mergeSuggestion.personId, mergeSuggestion.imageId)
        }
        findViewById<Button>(R.id.suggestion_cancel).setOnClickListener {
          appearancesViewModel.handleMergeAction(MergeActions.UNMERGE, mergeSuggestion.personId, mergeSuggestion.imageId)
        }
        findViewById<Button>(R.id.suggestion_not_sure).setOnClickListener {
          appearancesViewModel.handleMergeAction(MergeActions.MAYBE, mergeSuggestion.personId, mergeSuggestion.imageId)
        }
      } else {
        findViewById<ConstraintLayout>(R.id.appearances_suggestion).visibility = View.GONE
      }
    })
  }

  private fun initAppearancesRecyclerView() {
    // Confirmed images open the appearance dialog. Automatic and maybe images share the maybe
    // dialog, and rejected images open the wrong-appearance dialog.
    appearancesAdapter.setOnImageClickListener { imageId, imageView ->
      openAppearancesDialog(appearancesViewModel.person, imageId, imageView)
    }
    appearancesAdapter.setOnLoadingImagesListener(loadingImagesListener)
    findViewById<RecyclerView>(R.id.appearances_recycler).adapter = appearancesAdapter
    findViewById<RecyclerView>(R.id.appearances_recycler).layoutManager = FlexboxLayoutManager(this)
  }

  private fun initAutomaticRecyclerView() {
    automaticAdapter.setOnImageClickListener { imageId, imageView ->
      openMaybeDialog(appearancesViewModel.person, imageId, imageView)
    }
    findViewById<RecyclerView>(R.id.automatic_recycler).adapter = automaticAdapter
    findViewById<RecyclerView>(R.id.automatic_recycler).layoutManager = FlexboxLayoutManager(this)
  }

  private fun initMaybeRecyclerView() {
    maybeAdapter.setOnImageClickListener { imageId, imageView ->
      openMaybeDialog(appearancesViewModel.person, imageId, imageView)
    }
    findViewById<RecyclerView>(R.id.maybe_recycler).adapter = maybeAdapter
    findViewById<RecyclerView>(R.id.maybe_recycler).layoutManager = FlexboxLayoutManager(this)
  }

  private fun initThisIsNotHimRecyclerView() {
    isntAdapter.setOnImageClickListener { imageId, imageView ->
      openWrongAppearanceDialog(appearancesViewModel.person, imageId, imageView)
    }
    findViewById<RecyclerView>(R.id.this_isnt_recycler).adapter = isntAdapter
    findViewById<RecyclerView>(R.id.this_isnt_recycler).layoutManager = FlexboxLayoutManager(this)
  }

  private fun updateViews(person: PersonData) {
    // Both headings format person.name into string resources.
    findViewById<TextView>(R.id.appearances_of).text = getString(R.string.appearances_of, person.name)
    findViewById<TextView>(R.id.suggestion_also_text).text = getString(R.string.is_this_also, person.name)

    ImageLoaderLogic.load(person.profileImage)
        .progress(findViewById<ProgressBar>(R.id.appearances_progress_image))
        .placeHolder(R.drawable.place_holder)
        .error(R.drawable.place_holder)
        .into(findViewById<CircleImageView>(R.id.appearances_profile_image))

    // toList hands each adapter a new list rather than the person's own collection. The confirmed
    // grid has no commit callback, so its section stays visible even when it is empty.
    appearancesAdapter.submitList(person.positiveImages.toList())
    // The callback runs after the list is applied and sets the section's visibility. For example,
    // an empty automaticImages hides automatic_layout.
    automaticAdapter.submitList(person.automaticImages.toList()) {
      findViewById<LinearLayout>(R.id.automatic_layout).visibility = visibilityByBoolean(person.automaticImages.isNotEmpty())
    }
    maybeAdapter.submitList(person.maybeImages.toList()) {
      findViewById<LinearLayout>(R.id.maybe_layout).visibility = visibilityByBoolean(person.maybeImages.isNotEmpty())
    }
    isntAdapter.submitList(person.negativeImages.toList()) {
      findViewById<LinearLayout>(R.id.this_isnt_layout).visibility = visibilityByBoolean(person.negativeImages.isNotEmpty())
    }
  }

  private fun openAppearancesDialog(person: PersonData, imageId: String, imageView: View) {
    // The last argument tells the dialog whether this image is already the profile picture. The
    // lambda passed after the detach listener re-enables the tapped view.
    Dialogs.common.showAppearanceOptionsDialog(
        imageId,
        person.name,
        this,
        lifecycle,
        getImageDeleteListener(),
        {
          appearancesViewModel.setProfilePicForPerson(it)
        },
        getDetachImageListener(),
        { imageView.isEnabled = true },
        person.profileImage == imageId)
  }

  private fun openMaybeDialog(person: PersonData, imageId: String, imageView: View) {
    Dialogs.common.showMaybeOptionsDialog(
        imageId,
        person.name,
        this,
        lifecycle,
        getImageDeleteListener(),
        {
          // Here the dialog's action attaches the image to the person, unlike the appearance
          // dialog, which sets the profile picture.
          appearancesViewModel.attachPicToPerson(it)
        },
        getDetachImageListener(),
        { imageView.isEnabled = true })
  }

  private fun openWrongAppearanceDialog(person: PersonData, imageId: String, imageView: View) {
    Dialogs.common.showWrongAppearanceOptionsDialog(
        imageId,
        person.name,
        this,
        lifecycle,
        getImageDeleteListener(),
        {
          appearancesViewModel.attachPicToPerson(it)
        },
        getDetachImageListener(),
        {
          // Looks up the contact mapped to this image and hands it to the view model's name
          // picker.
          appearancesViewModel.openNamePicker(db.faces.imageToContactMapping[imageId])
        },
        { imageView.isEnabled = true })
  }

  /**
   * The same listener is shared by all three dialogs. If the view model reports this is the
   * person's last picture, deletion waits for a confirmation dialog; otherwise it happens right
   * away.
   */
  private fun getImageDeleteListener(): ((String) -> Unit) {
    return {
      val lastPic = appearancesViewModel.isLastPic
      if (lastPic) {
        Dialogs.common.showLastPictureConfirmDeleteDialog(
            this,
            lifecycle
        ) {
          appearancesViewModel.deletePic(it)
        }
      } else if (lastPic.not()) {
        appearancesViewModel.deletePic(it)
      }

    }
  }

  /**
   * Works like getImageDeleteListener, but detaches the image from the person instead of deleting
   * it, and still asks for confirmation when it is the last picture.
   */
  private fun getDetachImageListener(): ((String) -> Unit) {
    return {
      val lastPic = appearancesViewModel.isLastPic
      if (lastPic) {
        Dialogs.common.showLastPictureConfirmDeleteDialog(
            this,
            lifecycle
        ) {
          appearancesViewModel.detachPicFromPerson(it)
        }
      } else if (lastPic.not()) {
        appearancesViewModel.detachPicFromPerson(it)
      }
    }
  }

  /**
   * Uses GONE rather than INVISIBLE, so an empty section takes up no layout space.
   */
  private fun visibilityByBoolean(hasImages: Boolean): Int {
    return if (hasImages) {
      View.VISIBLE
    } else {
      View.GONE
    }
  }

  companion object {
    /**
     * onCreate reads the person id under this same key.
     */
    const val PERSON_ID_KEY = "person_id"

    /**
     * Builds the only kind of intent that onCreate accepts: one that carries the person id.
     */
    fun createIntent(personId: String, context: Context): Intent {
      return Intent(context, PersonAppearancesActivity::class.java).apply {
        putExtra(PERSON_ID_KEY, personId)
      }
    }
  }
}

/*
 * Backs a statistics screen with four circle slots: three that each show time totals for a chosen
 * group, and an OTHER slot for everyone outside those groups. The slot layout is stored as JSON in
 * shared preferences and held in `circles`, and the time window is held in `dateRangeData`.
 * Readiness and recalculation signals from `db`, slot changes and range changes each launch
 * `prepareData`, which posts the refreshed circles to `chartsLiveData`. Picker and crop screens
 * are started by posting intents to a caller-supplied LiveData, and their results come back
 * through `onIntentResult`, keyed by request code. The center profile picture is loaded from and
 * saved to an image cache on a background executor.
 */
package com.jalmetia.myme.v6.activities.me.meStas

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.zalvalin.Data.ChartsDataUtils
import com.zalvalin.Data.RedMachines.F2FTimeDataProvider
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.zalvalin.Data.TimeDataPoint
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syroza.logger
import com.jalmetia.lib_files.ImageCache
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.logic_myme.ImageCacheLogic
import com.jalmetia.logic_myme.db.dataClasses.IntentData
import com.jalmetia.logic_myme.db.dataClasses.IntentResult
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.meStatsLogic.MeStatsLogic
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.me.MeViewModel
import com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics.FlattedStatisticsActivity
import com.jalmetia.myme.v6.activities.me.sourcesPicker.SourcePickerActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MeStatsTimeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the Rx subscription made in init so that `onCleared` can dispose it.
     */
    private val bag: CompositeDisposable = CompositeDisposable()
    /**
     * Single background thread shared by image cache loads and saves.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    // Runs prepareData jobs one at a time, in the order they were requested.
    private val prepareDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * First receives the placeholder from `getInitialValues`, then the real circles after each
     * `prepareData` run.
     */
    val chartsLiveData: MutableLiveData<Circles> = MutableLiveData()
    val dateLiveData: MutableLiveData<DateRangeData> = MutableLiveData()
    val meImageLiveData: MutableLiveData<Bitmap> = MutableLiveData()

    /**
     * Maps each `CircleIndex` to a `Circle`, or to null for an empty slot. `initCircles` reloads
     * it from preferences at the start of every `prepareData` run.
     */
    var circles: Circles = getDefaultCircles()
        private set

    /**
     * Placeholder only; `buildDate` in init replaces it before any data is prepared.
     */
    var dateRangeData: DateRangeData = DateRangeData(0, 0, DateRangeType.DAY)
        private set

    private val filesImagesCache: ImageCache = ImageCacheLogic.userImages
    private val centerImageName = "profile_me_image"
    private val gson: Gson

    companion object {
        private const val ME_CIRCLES_KEY = "me_circles"
        private const val OTHER_GROUP_ID = "other_group_id"
    }

    private fun getContext() = getApplication<Application>()
    private fun getSp() = getContext().getSharedPreferences("com.jalmetia.me.sp", Context.MODE_PRIVATE)

    /**
     * Returns group ids not yet used by any slot. For example, with groups A, B and C and A
     * already in FIRST, the result is [B, C]. This list is what the source picker offers.
     */
    private fun getAvailableGroupsIds(): List<String> = repo.groups.allAsArray()
        .map { it.id }
        .filter { id -> !circles.data.values.mapNotNull { it?.id }.contains(id) }

    /**
     * Default layout: work, family and friends in the first three slots, each with zero time, plus
     * the OTHER bucket in the everyone color.
     */
    private fun getDefaultCircles() : Circles {
        val defaultData : MutableMap<CircleIndex , Circle?> = mutableMapOf(
            CircleIndex.FIRST to  createDefaultEmptyCircle(RepositoryGroups.DefaultGroup.WORK),
            CircleIndex.SECOND to createDefaultEmptyCircle(RepositoryGroups.DefaultGroup.FAMILY),
            CircleIndex.THIRD to createDefaultEmptyCircle(RepositoryGroups.DefaultGroup.FRIENDS),
            CircleIndex.OTHER to Circle(OTHER_GROUP_ID,TimeDataPoint(0.0,0.0,"Other",OTHER_GROUP_ID,CustomColors.EVERYONE_COLOR)))

        return Circles(defaultData)
    }

    private fun createDefaultEmptyCircle(groupType: RepositoryGroups.DefaultGroup): Circle =
        Circle(groupType.id, TimeDataPoint(0.0,0.0,groupType.displayName,groupType.id,null))


    /**
     * `gson` must be built before `initCircles`, since both restoring and saving use it.
     * `buildDate` runs before the subscription so that `prepareData` never sees the zero
     * placeholder range.
     */
    init {
        val gsonBuilder = GsonBuilder()
        // force serialization of null values
        gsonBuilder.serializeNulls()

        // define the Date serialization format
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")


        this.gson = gsonBuilder.create()

        initCircles()
        buildDate(DateRangeType.DAY)
        initCenterImage()

        // Emits once when the faces db is ready, and again on every `finishedCalculating` event.
        // Each emission launches a fresh `prepareData`.
        Observable.merge(
            db.faces.isReadyRx.toSingleDefault(true).toObservable(),
            db.computedData.finishedCalculating)
            .subscribe {
                prepareData()
            }.disposedBy(bag)

        // Gives observers three empty slots and a zero OTHER bucket until real data arrives.
        chartsLiveData.postValue(getInitialValues())
    }

    /**
     * If the key is missing or the JSON cannot be parsed, the defaults are used and written back,
     * so the next read finds valid data.
     */
    private fun initCircles(){
        try {
            val json = getSp().getString(ME_CIRCLES_KEY, null)

            val restoredCircles = json?.let {
                gson.fromJson(json, Circles::class.java)
            }

            if (restoredCircles != null) {
                circles = restoredCircles
            } else {
                circles = getDefaultCircles()
                saveCircles()
            }
        } catch (t:java.lang.Exception){
            circles = getDefaultCircles()
            saveCircles()
        }
    }

    /**
     * Same shape as the defaults, but the three group slots are null so the UI shows them as
     * empty.
     */
    private fun getInitialValues() : Circles{
        val defaultData : MutableMap<CircleIndex , Circle?> = mutableMapOf(
            CircleIndex.FIRST to null,
            CircleIndex.SECOND to null,
            CircleIndex.THIRD to null,
            CircleIndex.OTHER to Circle(OTHER_GROUP_ID,TimeDataPoint(0.0,0.0,"Other", OTHER_GROUP_ID,CustomColors.EVERYONE_COLOR)))

        return Circles(defaultData)
    }

    /**
     * `apply` writes asynchronously. The in-memory `circles` is already current, so later reads in
     * this class still see the new value.
     */
    private fun saveCircles(){
        val spe = getSp().edit()
        spe.putString(ME_CIRCLES_KEY,gson.toJson(circles))
        spe.apply()
    }

    /**
     * Each run re-reads `circles` from preferences. It then sums tracked time per slot group over
     * the current range, adds one merged point for people in none of those groups, and assigns
     * each slot its point. Because the dispatcher is single-threaded, overlapping requests run one
     * after another instead of racing on `circles`.
     */
    private fun prepareData(){
        GlobalScope.launch(prepareDispatcher) {
            initCircles()
            // Goes through `CircleIndex.all()` and turns each non-empty slot into a TAGS stream
            // keyed by its circle id. Empty slots are skipped.
            val streamGroupIds = CircleIndex.all().mapNotNull { index ->
                val circle = circles.data[index]
                StreamableWithOrigin(StreamableDSOriginType.TAGS, circle?.id ?: return@mapNotNull null)
            }

            val streamGroups = F2FTimeDataProvider(streamGroupIds, false)

            val personDataPoints = streamGroups.data(dateRangeData.startTime, dateRangeData.endTime)
            // Made mutable so that the OTHER bucket can be appended below.
            val dataLists = ChartsDataUtils.sumMergeDataPoints(personDataPoints).toMutableList()

            // Insert 'other data points'

            val groupPeopleIds = streamGroupIds.mapNotNull { it ->
                repo.groups.get(it.key)?.people(false)?.map { i -> i.id }
            }.flatMap { it }.toSet()

            // Every known contact id; those not covered by the slot groups make up the OTHER
            // bucket.
            val allPeople = repo.people.contacts().keys

            // Example: contacts {a, b, c} with the slot groups containing only {a} gives [b, c],
            // which feeds the OTHER bucket. `groupPeopleIds` is a Set, so each lookup is constant
            // time.
            val diff = allPeople.filter { !groupPeopleIds.contains(it) }

            val streamOtherPeople = diff.map {
                StreamableWithOrigin(StreamableDSOriginType.PEOPLE, it)
            }

            val personDataPointsOthers = F2FTimeDataProvider(streamOtherPeople, false)
                .data(dateRangeData.startTime, dateRangeData.endTime)

            // Relabels each person's point as the OTHER bucket so that `mergeDataPoints` can fold
            // them into one point.
            personDataPointsOthers.forEach {
                it.id = OTHER_GROUP_ID
                it.label = "other"
                it.color = CustomColors.EVERYONE_COLOR
            }

            val mergedOthers = ChartsDataUtils.mergeDataPoints(personDataPointsOthers)

            // Falls back to a zero point when the merge returns null, so the OTHER slot always has
            // a value.
            dataLists.add(mergedOthers ?: TimeDataPoint(0.0, 0.0, "other", OTHER_GROUP_ID, CustomColors.EVERYONE_COLOR))

            // A slot with no computed point gets a zero point using its group's name and color. If
            // the group no longer exists in `repo`, the slot is set to null.
            for (item in circles.data){
                val currentCircle = item.value ?: continue
                var currentItem = dataLists.firstOrNull {
                    it?.id == currentCircle.id
                }

                if (currentItem == null) {
                    currentItem = if (currentCircle.id == OTHER_GROUP_ID) {
                        TimeDataPoint(0.0, 0.0, "other", OTHER_GROUP_ID, CustomColors.EVERYONE_COLOR)
                    } else {
                        val groupRelatedToCircle = repo.groups.get(currentCircle.id)

                        if (groupRelatedToCircle != null) {
                            TimeDataPoint(0.0, 0.0, groupRelatedToCircle.name, currentCircle.id, groupRelatedToCircle.color)
                        } else {
                            circles.data[item.key] = null
                            null
                        }
                    }
                }

                if (currentItem != null) {
                    currentCircle.timeDataPoint = currentItem
                }
            }

            // Posts the same `circles` instance that was just mutated in place.
            chartsLiveData.postValue(circles)
        }
    }

    /**
     * The slot number is passed as the request code and comes back to `onIntentResult`, where it
     * is compared with the `order` values of FIRST to THIRD.
     */
    fun changeCircleDataSourceRequest(circleIndex: Int, activityIntentsLiveData: MutableLiveData<IntentData>) {
        val intent = Intent(getContext(), SourcePickerActivity::class.java)
        intent.putStringArrayListExtra(MeViewModel.AVAILBLE_GROUPS_KEYS, ArrayList(getAvailableGroupsIds()))
        activityIntentsLiveData.postValue(IntentData(intent, circleIndex))
    }

    /**
     * OTHER opens the everyone view, excluding the groups in the other slots. Any other slot opens
     * that group's view. Returns without posting if the slot is empty or no intent can be built.
     */
    fun openCircle(circleIndex: CircleIndex, activityIntentsLiveData: MutableLiveData<IntentData>) {
        if (circleIndex == CircleIndex.OTHER) {
            val otherFilteredToAnalyticsTree = circles.data.filterKeys { it != CircleIndex.OTHER }
            val otherFilteredToGroupKeys = otherFilteredToAnalyticsTree.mapNotNull { it.value?.id }

            val intent = FlattedStatisticsActivity.createIntentForEveryone(getApplication(), otherFilteredToGroupKeys, dateRangeData)
            activityIntentsLiveData.postValue(IntentData(intent))
        } else {
            val groupId = circles.data[circleIndex]?.id ?: return
            val intent = FlattedStatisticsActivity.createIntentForGroup(getApplication(), groupId, dateRangeData) ?: return
            activityIntentsLiveData.postValue(IntentData(intent))
        }
    }

    /**
     * Unknown tag ids are ignored. The circles are saved before `prepareData` because that job
     * begins by reloading them from preferences.
     */
    private fun insertTag(tagId: String, circleIndex: CircleIndex) {
        val mappedTag = repo.groups.get(tagId) ?: return
        circles.data[circleIndex] = Circle(id = tagId, timeDataPoint = TimeDataPoint(0.0,0.0,mappedTag.name,tagId,mappedTag.color))
        saveCircles()
        prepareData()
    }

    /**
     * Loads the picture on `executor`; the callback uses `postValue`, so it can run off the main
     * thread.
     */
    private fun initCenterImage() {
        filesImagesCache.getImage(executor, centerImageName) { bitmap ->
            meImageLiveData.postValue(bitmap)
        }
    }

    /**
     * Request code 5 is how `onIntentResult` routes the crop result back to `setCenterPicture`.
     */
    fun changeCenterPictureRequest(activityIntentsLiveData: MutableLiveData<IntentData>, context: Context) {
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
            .setActivityMenuIconColor(android.R.color.white)
            .setAllowRotation(true)
            .setFixAspectRatio(true)
            .setAllowFlipping(false)
            .setMultiTouchEnabled(false)
            .setCropShape(CropImageView.CropShape.OVAL)
            .setBorderLineColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setBorderCornerColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setGuidelinesColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setCropMenuCropButtonTitle(context.getString(R.string.done))
            .setActivityMenuIconColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setBackgroundColor(ContextCompat.getColor(context, R.color.white_opacity_50_percent))
            .getIntent(context).let { intent ->
                activityIntentsLiveData.postValue(IntentData(intent, 5))
            }
    }

    /**
     * Decodes the image synchronously on the calling thread; `onIntentResult` catches any
     * exception. The bitmap is saved under the same name that `initCenterImage` reads.
     */
    private fun setCenterPicture(resultUri: Uri) {
        getContext().contentResolver.let {
            val bitmap = MediaStore.Images.Media.getBitmap(it, resultUri)
            meImageLiveData.postValue(bitmap)
            filesImagesCache.saveImage(executor, centerImageName, bitmap)
        }
    }

    /**
     * `buildDate` must run before `prepareData`, because the launched job reads `dateRangeData`.
     * The ordinal is persisted through `MeStatsLogic`.
     */
    fun updateDateRange(dateRangeType: DateRangeType) {
        buildDate(dateRangeType)
        prepareData()
        MeStatsLogic.saveDateRange(dateRangeType.ordinal)
    }

    /**
     * The range always ends at the current moment.
     */
    private fun buildDate(dateRangeType: DateRangeType) {
        val now = System.currentTimeMillis()
        dateRangeData = DateRangeData(calcStartTime(now, dateRangeType), now, dateRangeType)
        dateLiveData.postValue(dateRangeData)
    }

    /**
     * Truncates to midnight in the default time zone, then steps back one unit. For example, a
     * Wednesday 15:30 gives today 00:00 for DAY, and the previous Wednesday 00:00 for WEEK.
     */
    private fun calcStartTime(startTime: Long, dateRangeType: DateRangeType): Long {
        val cl = Calendar.getInstance()
        cl.setTimeInMillis(startTime)
        cl[Calendar.HOUR_OF_DAY] = 0
        cl[Calendar.MINUTE] = 0
        cl[Calendar.SECOND] = 0
        cl[Calendar.MILLISECOND] = 0
        when (dateRangeType) {
            DateRangeType.DAY -> { }
            DateRangeType.WEEK -> cl.add(Calendar.WEEK_OF_YEAR, -1)
            DateRangeType.MONTH -> cl.add(Calendar.MONTH, -1)
            DateRangeType.YEAR -> cl.add(Calendar.YEAR, -1)
        }
        return cl.timeInMillis
    }

    /**
     * Request codes equal to a slot `order` come from the source picker. Code 5 comes from the
     * crop screen, and any other code is ignored.
     */
    fun onIntentResult(intentResults: IntentResult) {
        when {
            intentResults.requestCode == CircleIndex.FIRST.order ||
            intentResults.requestCode == CircleIndex.SECOND.order ||
            intentResults.requestCode == CircleIndex.THIRD.order -> {
                val tagId = intentResults.data?.getStringExtra(MeViewModel.SELECTED_TAG_ID_KEY) ?: return
                // Returns without change if the picker sent no tag id or the code does not map to
                // a slot.
                insertTag(tagId, CircleIndex.toCircleIndex(intentResults.requestCode) ?: return)
            }
            intentResults.requestCode == 5 -> {
                val cropImageActivityResult = CropImage.getActivityResult(intentResults.data)
                // Only a successful result with a URI updates the picture. A crop error is logged,
                // and any other result code, such as a cancel, is ignored.
                if (intentResults.resultCode == Activity.RESULT_OK) {
                    cropImageActivityResult.uri?.let {
                        try {
                            setCenterPicture(it)
                        } catch (e: Exception) {
                            logger.warning("error while setting center picture", e)
                        }
                    }
                } else if (intentResults.resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val exception = cropImageActivityResult.error
                    exception?.let {
                        logger.error("error during getting image for 'me' screen", it)
                    }
                }
            }
        }
    }

    /**
     * `shutdown` lets already queued image saves finish, and closing the dispatcher releases its
     * thread.
     */
    override fun onCleared() {
        super.onCleared()

        bag.clear()
        executor.shutdown()
        prepareDispatcher.close()
    }
}

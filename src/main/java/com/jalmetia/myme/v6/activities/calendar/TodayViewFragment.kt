/*
 * Shows one day as a vertical timeline: hour rows, a "now" line, colored bands for event and
 * location labels, and meeting avatars laid out in columns so that overlapping meetings sit side
 * by side. onViewCreated measures fixed views and links the content scroll view to the hours
 * column, which only mirrors its vertical offset. It also observes the activity-scoped
 * CalendarViewModel. Each meetings update reuses avatar views by tag, rebuilds placedMeetings
 * through getXPointOfItem, and only then resizes the content width from those columns. Every
 * vertical position comes from the hour-to-pixel mapping in getYPointOfItem, and a five-minute
 * timer moves the now line until the view is destroyed.
 */
package com.jalmetia.myme.v6.activities.calendar

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.customViews.TwoDirectionScrollView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TodayViewFragment : Fragment() {
    /**
     * Set in onCreateView and used by setLabels and createNewMeetingView, so those must run after
     * it.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Horizontal scroll range in pixels: content width minus screen width. fixViewToXPoint also
     * uses it to offset label text.
     */
    private var maxScrollWidth: Float = 0f
    /**
     * Full timeline height measured in onViewCreated. getHeightOfItem uses it to keep items from
     * running past the bottom.
     */
    private var maxScrollHeight: Int = 0
    /**
     * Holds the now-line timer subscription. It is cleared in onDestroyView so the timer stops
     * with the view.
     */
    private val bag : CompositeDisposable = CompositeDisposable()
    /**
     * Set only on the pre-M path, so onDestroyView can detach the same listener instance.
     */
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
    /**
     * Scoped to the host activity, so other fragments of the same activity share this instance and
     * its LiveData.
     */
    val viewModel : CalendarViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(CalendarViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        return inflater.inflate(R.layout.fragment_today_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<View>(R.id.hours_view).measure(getScreenWidth(), getScreenHeight())
        // Measured before layout because it is the left edge of the first meeting column and the
        // width of the now label.
        hoursViewWidth = requireView().findViewById<View>(R.id.hours_view).measuredWidth
        requireView().findViewById<View>(R.id.net_background).measure(getScreenWidth(), getScreenHeight())
        maxScrollHeight = requireView().findViewById<View>(R.id.net_background).measuredHeight
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis = currentDate
        // Runs before any meetings exist, so placedMeetings is empty and the content is exactly
        // one screen wide, with maxScrollWidth 0.
        setScrollDefinitions()
        setTodayLine()
        // Labels are read once here and not observed, so later label changes need a new view.
        setLabels(viewModel.labels)
        // On API 23+ the scroll view's own change callback is used. Older versions fall back to a
        // tree observer listener. Either way only the vertical offset is copied to the hours
        // column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                requireView().findViewById<ScrollView>(R.id.scrollable_hours)?.smoothScrollTo(0, scrollY)
            }
        } else {
            scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
                requireView().findViewById<ScrollView>(R.id.scrollable_hours)?.smoothScrollTo(0, requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).scrollY)
            }
            requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        }

        // Returning false lets the content handle touches normally. Returning true on the hours
        // column swallows all touches, so it moves only by mirroring.
        requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).setOnTouchListener { v, event -> false }
        requireView().findViewById<ScrollView>(R.id.scrollable_hours).setOnTouchListener{ v, event -> true }

        val vto: ViewTreeObserver = requireView().findViewById<RelativeLayout>(R.id.background_layout).viewTreeObserver
        if (vto.isAlive) {
            // One-shot listener: it removes itself on the first layout pass and then scrolls,
            // because the positions it needs exist only after layout.
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    requireView().findViewById<RelativeLayout>(R.id.background_layout)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    scrollToStartPoint()
                }
            })
        }
        // setMeetings must run before setScrollDefinitions, since the content width is computed
        // from the placedMeetings that setMeetings fills. Null values are ignored.
        viewModel.meetings.observe(this, Observer{
            it?.let {
                setMeetings(it)
                setScrollDefinitions()
                viewModel.setVisibleStartPoint(StartPoint.FirstMeeting)
            }
        })
        // A date change only rescrolls. New meetings for that date arrive through the meetings
        // observer.
        viewModel.dateLiveData.observe(this, Observer {
            scrollToStartPoint()
        })

        initNowLineUpdater()
        setScrollChange()
    }

    /**
     * After the next layout pass, resets the content's horizontal translation to 0, which is its
     * left-most position.
     */
    private fun setScrollChange() {
        val vto: ViewTreeObserver = requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).viewTreeObserver
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                    requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content)?.x = 0f
                }
            })
        }
    }

    override fun onDestroyView() {
        // clear() disposes the timer but leaves the container usable, so a recreated view can add
        // a new subscription.
        bag.clear()
        scrollChangedListener?.let {
            val observer = view?.findViewById<TwoDirectionScrollView>(R.id.scrollable_content)?.viewTreeObserver
            if (observer != null && observer.isAlive) {
                observer.removeOnScrollChangedListener(it)
            }
        }
        scrollChangedListener = null
        super.onDestroyView()
    }

    /**
     * Start time of the selected day. It drives the now-line check and multi-day meeting handling.
     */
    private val currentDate: Long
        get() = viewModel.date.startTime

    private val isToday: Boolean
        get() = Utils.timeIsToday(currentDate)

    private fun initNowLineUpdater() {
        // The first tick comes after five minutes. The initial line position is set directly in
        // onViewCreated.
        Observable.interval(5, 5, TimeUnit.MINUTES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{ setTodayLine() }
                .disposedBy(bag)
    }

    /**
     * Example: a screen 1080 px wide and content 1500 px wide give a maxScrollWidth of 420. With
     * no meetings the content equals the screen and the range is 0.
     */
    private fun setScrollDefinitions() {
        requireView().findViewById<RelativeLayout>(R.id.background_layout).layoutParams = FrameLayout.LayoutParams(getContentWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)

        maxScrollWidth = (getContentWidth() - getScreenWidth()).toFloat()
        requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).setMaxX(maxScrollWidth)
    }

    private fun setLabels(labels: List<CalendarLabel>) {
        val labelViews = mutableListOf<View>()
        // This prototype is never added to the layout. It is inflated only to measure the text row
        // height, which is the full height of a location label and the minimum height of an event
        // label.
        val labelViewPrototype = inflater.inflate(R.layout.timeline_label_view, requireView().findViewById<RelativeLayout>(R.id.labels_layout), false) as RelativeLayout
        labelViewPrototype.findViewById<RelativeLayout>(R.id.txt).measure(getScreenWidth(), getScreenHeight())
        val labelHeight: Int = labelViewPrototype.findViewById<RelativeLayout>(R.id.txt).measuredHeight
        labels.forEachIndexed { i, label ->
            val labelView = inflater.inflate(R.layout.timeline_label_view, requireView().findViewById<RelativeLayout>(R.id.labels_layout), false) as RelativeLayout
            val labelParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            labelParams.topMargin = getYPointOfItem(label.startTime)
            labelParams.height = when (label.type) {
                CalendarLabelType.LOCATION -> labelHeight
                // An event band spans its duration, is never shorter than the text row and is
                // capped at the timeline bottom.
                CalendarLabelType.EVENT -> getHeightOfItem(label.startTime, label.endTime, labelHeight.toInt(), labelParams.topMargin)
            }
            // Colors cycle through four entries by list position, so the fifth label reuses the
            // first color.
            labelView.setBackgroundColor(getColorByIndex(i))
            labelView.findViewById<TextView>(R.id.title).text = label.title
            labelView.findViewById<ImageView>(R.id.icon).setImageResource(when(label.type) {
                CalendarLabelType.EVENT -> R.drawable.clock_icon
                CalendarLabelType.LOCATION -> R.drawable.pin_icon
            })

            requireView().findViewById<RelativeLayout>(R.id.labels_layout).addView(labelView, labelParams)

            fixViewToXPoint(labelView.findViewById<RelativeLayout>(R.id.txt), labelView.findViewById<RelativeLayout>(R.id.txt).x)
            labelViews.add(labelView)
        }

        // Keeps every label's text row pinned horizontally by re-applying fixViewToXPoint with
        // each scroll x reported by the content view.
        requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).setOnAxisPointsChanged(object : TwoDirectionScrollView.OnAxisPointsChanged {
            override fun onChange(xPos: Float, yPos: Float) {
                for (labelView in labelViews) {
                    fixViewToXPoint(labelView.findViewById<RelativeLayout>(R.id.txt), xPos)
                }
            }
        })
    }

    /**
     * Reconciles the avatar views with the new list. A view whose tag equals a meeting identifier
     * is reused, a missing one is created, and views left unmatched at the end are removed.
     * Columns are recomputed from scratch, so earlier meetings in the list take the leftmost free
     * columns.
     */
    private fun setMeetings(meetings: List<MeetingData>) {
        val currentViewsInMeetingsLayout = mutableListOf<View>()
        (0 until requireView().findViewById<RelativeLayout>(R.id.meetings_layout).childCount)
                .mapNotNull { requireView().findViewById<RelativeLayout>(R.id.meetings_layout).getChildAt(it) }
                .let { currentViewsInMeetingsLayout.addAll(it) }

        // Views without a String tag fall under the null key. When tags repeat, toMap keeps only
        // the last view for that key.
        val currentViewsMap: MutableMap<String?, View> = currentViewsInMeetingsLayout.map { it.tag as? String to it }.toMap().toMutableMap()

        placedMeetings.clear()

        for (item in meetings) {
            var v = currentViewsMap[item.identifier]

            if (v == null) {
                v = createNewMeetingView()
            }
            // Checks the map, not v, so it stays true for a view created just above. Because
            // matched entries are removed, a repeated identifier later in the list gets a new
            // view.
            val isAdd = currentViewsMap[item.identifier] == null

            v.tag = item.identifier
            v.findViewById<ImageView>(R.id.smile).visibility = if (item.smiled) View.VISIBLE else View.GONE
            updateMeetingView(v, item)

            // Removing matched entries leaves only stale views in the map for the removal loop
            // below.
            currentViewsMap.remove(item.identifier)

            if (isAdd) {
                requireView().findViewById<RelativeLayout>(R.id.meetings_layout).addView(v)
            }
        }

        currentViewsMap.values.forEach {
            requireView().findViewById<RelativeLayout>(R.id.meetings_layout).removeView(it)
        }
    }

    /**
     * Positions a single avatar. Meetings that started the previous day and end on the current
     * date are pinned to firstHourHeight, the y of midnight. Others sit at the y of their start
     * time. The duration bar gets the clipped height. The column search reserves at least
     * itemHeight + 40 px, so short meetings still block the space their avatar takes up.
     */
    private fun updateMeetingView(view: View, meetingData: MeetingData) {

        val params = view.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = if (viewModel.isMeetingStartedYesterdayAndEndToday(meetingData.startTime, meetingData.endTime, currentDate)) {
            firstHourHeight
        } else {
            getYPointOfItem(meetingData.startTime)
        }

        view.findViewById<View>(R.id.duration).layoutParams.height = getHeightOfItem(meetingData.startTime, meetingData.endTime, resources.getDimension(R.dimen.timeline_item_height).toInt(), params.topMargin)
        // getXPointOfItem also records this box in placedMeetings, so later meetings in the same
        // pass avoid it.
        params.leftMargin = getXPointOfItem(params.topMargin, max(view.findViewById<View>(R.id.duration).layoutParams.height, itemHeight + 40))

        ImageLoaderLogic.load(meetingData.profileImageId)
                .progress(view.findViewById<ProgressBar>(R.id.progressBar))
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .into(view.findViewById<CircleImageView>(R.id.img))
        view.findViewById<CircleImageView>(R.id.img).setOnClickListener {
            viewModel.onMeetingClicked(meetingData.personId, meetingData.isRecognized)
        }
        view.findViewById<CircleImageView>(R.id.img).setOnLongClickListener {
            openMeetingDialog(meetingData)
            return@setOnLongClickListener true
        }
        // Shows the text before the first space. For example "Ann Lee" shows as "Ann". A name
        // without spaces shows whole.
        view.findViewById<TextView>(R.id.lbl).text = meetingData.name.split(" ")[0]
        view.findViewById<TextView>(R.id.lbl).bringToFront()
    }

    private fun createNewMeetingView(): View {
        val view = inflater.inflate(R.layout.timeline_people_view, requireView().findViewById<RelativeLayout>(R.id.meetings_layout), false)
        // Explicit RelativeLayout params let updateMeetingView cast layoutParams without a check.
        view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        return view
    }

    /**
     * Picks a target y: the topmost placed meeting, the y of a given time of day, or 0. It scrolls
     * only when the target is above 0, and then to one hour above it. Example: a first meeting at
     * y 900 with an hourHeight of 120 scrolls to 780. Both scroll views get the same y, so the
     * hours column stays aligned.
     */
    private fun scrollToStartPoint() {
        val yScrollPoint = when (viewModel.date.visibleStartPoint) {
            StartPoint.FirstMeeting -> {
                // With no placed meetings this gives 0, and no scroll happens.
                placedMeetings.map { point -> point.y }.minOrNull() ?: 0
            }
            is StartPoint.TimeInDay -> {
                getYPointOfItem((viewModel.date.visibleStartPoint as StartPoint.TimeInDay).time)
            }
            else -> 0
        }

        if (yScrollPoint > 0) {
            val scrollYPoint = yScrollPoint - hourHeight

            requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content)?.scrollTo(requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).x.toInt(), scrollYPoint)
            requireView().findViewById<ScrollView>(R.id.scrollable_hours)?.scrollTo(0, scrollYPoint)
        }
    }

    /**
     * Shows the now label and line only when the selected day is today, and hides both otherwise.
     * The label is centred on the line by moving it up half of nowHeight.
     */
    private fun setTodayLine() {
        if (isToday) {
            val yPoint = getYPointOfItem(System.currentTimeMillis())
            requireView().findViewById<View>(R.id.hours_view).findViewById<TextView>(R.id._now).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.nowLine).visibility = View.VISIBLE
            val params = requireView().findViewById<View>(R.id.hours_view).findViewById<TextView>(R.id._now).layoutParams as RelativeLayout.LayoutParams
            params.topMargin = yPoint - nowHeight / 2
            params.width = hoursViewWidth
            requireView().findViewById<View>(R.id.hours_view).findViewById<TextView>(R.id._now).layoutParams = params

            val lineParams = requireView().findViewById<View>(R.id.nowLine).layoutParams as RelativeLayout.LayoutParams
            lineParams.topMargin = yPoint
            requireView().findViewById<View>(R.id.nowLine).layoutParams = lineParams
        } else {
            requireView().findViewById<View>(R.id.hours_view).findViewById<TextView>(R.id._now).visibility = View.GONE
            requireView().findViewById<View>(R.id.nowLine).visibility = View.GONE
        }
    }

    private fun fixViewToXPoint(view: View, x: Float) {
        // Example: with a maxScrollWidth of 420 and an x of 0, the view's x becomes -420.
        view.x = -1 * maxScrollWidth - x
        view.invalidate()
    }

    // Moves the item one column to the right until it no longer overlaps an already placed meeting
    private fun getXPointOfItem(sumTop: Int, height: Int): Int {
        // Tries columns left to right, starting just right of the hours column and stepping by
        // itemWidth + 1. Because edges count as touching, the extra pixel is what makes the next
        // column free. Example: with hoursViewWidth 100 and itemWidth 200, a box at 100 blocks
        // 100, and the next try is 301. There 100 + 200 >= 301 is false, so 301 is accepted. The
        // loop ends because only a finite number of boxes have been placed.
        val itemWidthPlaceholder = itemWidth
        var resultPlaceholder = hoursViewWidth
        while (true) {
            val middlePointPlaceholder = Point(resultPlaceholder, sumTop, height)
            if (!isIntersect(middlePointPlaceholder)) {
                placedMeetings.add(middlePointPlaceholder)
                break
            }
            resultPlaceholder += itemWidthPlaceholder + 1
        }

        return resultPlaceholder
    }

    /**
     * Uses only hour and minute in the default time zone. The date and seconds are ignored.
     * Example: 09:30 with an hourHeight of 120 and a firstHourHeight of 40 gives 40 + 1140 = 1180.
     */
    private fun getYPointOfItem(time: Long): Int {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis = time
        val hour = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.toFloat()

        return firstHourHeight + (hourHeight * hour).roundToInt()
    }

    /**
     * If either time is null, returns defaultSize. Otherwise the height is the hours between the
     * adjusted start and the end times hourHeight, at least defaultSize and at most the space left
     * below top. The cap wins, so near the bottom the result can be below defaultSize. Example:
     * 1.5 h at 120 gives 180, but a top of 2800 with a maxScrollHeight of 2900 limits it to 100.
     */
    private fun getHeightOfItem(_startTime: Long?, _endTime: Long?, defaultSize: Int, top: Int): Int {
        if (_startTime != null && _endTime != null) {
            val startOfTodayTime = getTodayStartTimeOfItem(_startTime, _endTime)

            val diffHours = viewModel.getDiffTimeStamps(startOfTodayTime, _endTime)
            val currentSize = (hourHeight * diffHours).toInt()

            return min(max(currentSize, defaultSize), (maxScrollHeight - top))
        }
        return defaultSize
    }

    /**
     * Returns startTime when start and end fall on the same day. Otherwise it takes the start's
     * day if that is the current date, or else the end's day, and returns that day's 00:00:00 in
     * the default time zone.
     */
    private fun getTodayStartTimeOfItem(startTime: Long, endTime: Long): Long {
        if (viewModel.onSameDay(startTime, endTime)) {
            return startTime
        }

        val startCal = Calendar.getInstance(Locale.ENGLISH)
        startCal.timeInMillis = when {
            viewModel.onSameDay(startTime, currentDate) -> {
                startTime
            }
            else -> {
                endTime
            }
        }

        val today = Calendar.getInstance(Locale.ENGLISH)
        today.set(startCal[Calendar.YEAR], startCal[Calendar.MONTH], startCal[Calendar.DAY_OF_MONTH], 0, 0, 0)
        return today.timeInMillis
    }

    /**
     * Tests the new item's box against each placed box for overlap on both axes, with itemWidth
     * as every box's width. Edges are inclusive, so boxes that merely touch count as overlapping.
     */
    private fun isIntersect(item: Point): Boolean {
        // Example with an itemWidth of 200: boxes at x 100 and x 300 overlap when their y ranges
        // meet, because 100 + 200 >= 300.
        return placedMeetings.any { another ->
            another.x <= (item.x + itemWidth) && (another.x + itemWidth) >= item.x &&
                    another.y <= (item.y + item.h) && (another.y + another.h) >= item.y
        }
    }

    private fun getColorByIndex(index: Int): Int {
        // Index 5 maps to 5 % 4 = 1, the second color.
        val colors = listOf(R.color.red_opacity, R.color.green_opacity, R.color.blue_opacity, R.color.gray_opacity)
        return ContextCompat.getColor(requireContext(), colors[index % colors.size])
    }

    private fun getScreenWidth(): Int {
        val size = DisplayMetrics()
        (context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(size)
        return size.widthPixels
    }

    private fun getScreenHeight(): Int {
        val size = DisplayMetrics()
        (context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(size)
        return size.heightPixels
    }

    private fun getContentWidth(): Int {
        // The content must reach the right edge of the rightmost column plus one spacing, and is
        // never narrower than the screen. Example: a last column at 901 with an itemWidth of 200
        // and a spacing of 20 gives 1121, so on a 1080 screen it is 1121.
        return max(getScreenWidth(), (placedMeetings.map { it.x }.maxOrNull() ?: 0) + itemWidth + resources.getDimension(R.dimen.timeline_item_space).toInt())
    }

    /**
     * Lazy because resources can be read only once the fragment is attached. The same applies to
     * the sizes below.
     */
    private val nowHeight: Int by lazy {
        (resources.getDimension(R.dimen.timeline_now_height) + resources.getDimension(R.dimen.timeline_hourline_height)).toInt()
    }

    /**
     * Pixel height of one hour row. Every time-to-y conversion scales by it.
     */
    private val hourHeight: Int by lazy {
        (resources.getDimension(R.dimen.timeline_hourline_top_regular_space) +
                resources.getDimension(R.dimen.timeline_hourline_bottom_regular_space) +
                resources.getDimension(R.dimen.timeline_hourline_height)).toInt()
    }

    /**
     * Offset of midnight from the top of the timeline. Items from the previous day are pinned
     * here.
     */
    private val firstHourHeight: Int by lazy {
        (resources.getDimension(R.dimen.timeline_hourline_edge_space) +
                resources.getDimension(R.dimen.timeline_hourline_height)).toInt()
    }

    private val itemHeight: Int by lazy {
        (resources.getDimension(R.dimen.timeline_item_height) + resources.getDimension(R.dimen.timeline_item_space)).toInt()
    }

    /**
     * Step between meeting columns, with the spacing included.
     */
    private val itemWidth: Int by lazy {
        (resources.getDimension(R.dimen.timeline_item_width) + resources.getDimension(R.dimen.timeline_item_space)).toInt()
    }

    /**
     * Boxes placed during the latest setMeetings pass. isIntersect, getContentWidth and
     * scrollToStartPoint read them.
     */
    private val placedMeetings: MutableList<Point> = mutableListOf()
    /**
     * Measured in onViewCreated. It is the x where the first meeting column starts.
     */
    private var hoursViewWidth : Int = 0

    private fun openMeetingDialog(meetingData: MeetingData) {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_edit_meeting, null)
        // Declared before the button listeners so they can dismiss the dialog once it is created
        // below.
        var alertDialog: AlertDialog? = null

        ImageLoaderLogic.load(meetingData.meetingImageId)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .progress(dialogView.findViewById<ProgressBar>(R.id.progress_profile))
                .into(dialogView.findViewById<CircleImageView>(R.id.profile_image))
        dialogView.findViewById<TextView>(R.id.profile_name).text = meetingData.name
        dialogView.findViewById<TextView>(R.id.time).text = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(meetingData.startTime)
        dialogView.findViewById<TextView>(R.id.location).text = meetingData.locationName ?: "Unknown Location"
        dialogView.findViewById<Button>(R.id.detach_btn).text = "This isn't " + meetingData.name

        // The detach button and the name are shown only for recognized meetings.
        dialogView.findViewById<Button>(R.id.detach_btn).visibility = if (meetingData.isRecognized) View.VISIBLE else View.GONE
        dialogView.findViewById<TextView>(R.id.profile_name).visibility = if (meetingData.isRecognized) View.VISIBLE else View.GONE
        dialogView.findViewById<Button>(R.id.delete_btn).setOnClickListener {
            // Before deleting, when the content does not fit between its x and the screen's right
            // edge, it shifts right by one column so the view does not end up past the shrunk
            // content. Within one column of the start it snaps to 0 instead.
            val distanceFromRight = getScreenWidth().toFloat() - requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).x
            if (distanceFromRight < requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).width) {
                if (requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).x * -1 < itemWidth) {
                    requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).x = 0f
                } else {
                    requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).x = requireView().findViewById<TwoDirectionScrollView>(R.id.scrollable_content).x + itemWidth
                }
            }

            // Deletion goes through the view model. The timeline updates when the meetings
            // LiveData emits again.
            viewModel.deleteMeeting(meetingData.facesIds)

            alertDialog?.dismiss()
        }
        dialogView.findViewById<Button>(R.id.detach_btn).setOnClickListener {
            viewModel.detachMeetingFromPerson(meetingData.facesIds)
            alertDialog?.dismiss()
        }

        dialogBuilder.setView(dialogView)

        alertDialog = dialogBuilder.create()
        alertDialog!!.show()
    }
}

/*
 * Renders a person summary as a card. Every constructor calls init, which inflates a side or
 * center layout into this FrameLayout, and setData then fills and shows or hides the inflated
 * views. Child views are looked up lazily by id, so they must not be read before init has inflated
 * a layout. setData counts the detail rows it shows, and email and phone appear only while that
 * count is below MAX_DETAILS. Tapping the meeting time opens the calendar activity through the
 * currently open activity.
 */
package com.jalmetia.myme.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.syroza.logger
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.PersonSummaryData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.calendar.CalenderActivity

import de.hdodenhof.circleimageview.CircleImageView

class MergeCard : FrameLayout {
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    ) {
        init(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, i: Int) : super(
        context,
        attributeSet,
        i
    ) {
        init(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, i: Int, i2: Int) : super(
        context,
        attributeSet,
        i,
        i2
    ) {
        init(attributeSet)
    }

    /**
     * Cap on detail rows. Groups or company, location, time and seen-with are always placed when
     * present; only email and phone are dropped once the cap is reached.
     */
    val MAX_DETAILS = 4
    var cardStyle = MergeCardStyle.SIDE

    /**
     * Each lazy lookup runs on first access and is then cached, so it needs the layout already
     * inflated by init.
     */
    val main: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.mainLayout) }
    val imageView: CircleImageView by lazy { findViewById<CircleImageView>(R.id.avatarPhoto) }
    val imageViewProgress: ProgressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }
    val groupsText: TextView by lazy { findViewById<TextView>(R.id.groupsText) }
    val nameText: TextView by lazy { findViewById<TextView>(R.id.nameText) }
    val companyNameText: TextView by lazy { findViewById<TextView>(R.id.companyNameText) }
    val lastMeeting: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.lastMeetingLayout) }
    val lastLocationText: TextView by lazy { findViewById<TextView>(R.id.locationText) }
    val lastTimeText: TextView by lazy { findViewById<TextView>(R.id.timeText) }

    val lastSeenWithText: TextView by lazy { findViewById<TextView>(R.id.seenWithText) }
    val lastSeenWith: LinearLayout by lazy { findViewById<LinearLayout>(R.id.seenWithPeopleLayout) }
    val firstSeenWith: CircleImageView by lazy { findViewById<CircleImageView>(R.id.firstPersonPhoto) }
    val secondSeenWith: CircleImageView by lazy { findViewById<CircleImageView>(R.id.secondPersonPhoto) }
    val thirdSeenWith: CircleImageView by lazy { findViewById<CircleImageView>(R.id.thirdPersonPhoto) }

    val emailText: TextView by lazy { findViewById<TextView>(R.id.emailText) }
    val phoneText: TextView by lazy { findViewById<TextView>(R.id.phoneText) }

    fun init(attributeSet: AttributeSet?) {
        logger.debug("card style is $attributeSet is")
        // Without attributes, the side layout is inflated and cardStyle is set to SIDE.
        attributeSet?.let {
            // The style is read as an integer at index 0 with default 0, and MergeCardStyle.get
            // maps it to a style. Any other result inflates nothing.
            val typedArray =
                context.theme.obtainStyledAttributes(
                    it,
                    R.styleable.MergeCard, 0, 0
                )
            try {
                val style = MergeCardStyle.get(typedArray.getInteger(0, 0))
                when (style) {
                    MergeCardStyle.SIDE -> inflate(context, R.layout.view_merge_card_side, this)
                    MergeCardStyle.CENTER -> inflate(
                        context,
                        R.layout.view_merge_card_center,
                        this
                    )
                    else -> {}
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if reading or inflating
                // throws.
                typedArray.recycle()
            }
            // Starts the attribute-inflated card with its main layout hidden until real data is
            // bound.
            setData(null)
        }
            ?: run {
                cardStyle = MergeCardStyle.SIDE
                inflate(context, R.layout.view_merge_card_side, this)
            }

    }

    fun setData(data: PersonSummaryData?) {
        // A null person hides the whole main layout and leaves every other view as it was.
        displayIf(main, data != null)

        data?.let {
            // The main avatar shows a progress bar while loading and falls back to the placeholder
            // on error, unlike the seen-with photos.
            ImageLoaderLogic.load(data.imageId)
                .progress(imageViewProgress)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .into(imageView)

            data.name.let { name ->
                if (name?.isNotEmpty() == true) {
                    nameText.text = name
                    nameText.setTextColor(ContextCompat.getColor(nameText.context, R.color.black))
                } else {
                    nameText.text = "New Person"
                    nameText.setTextColor(ContextCompat.getColor(nameText.context, R.color.gray400))
                }
            }

            // Counts the detail rows shown so far. For example, groups (1), a meeting with an
            // address (location 1 plus time 1) and companions (1) give 4, so email and phone are
            // hidden.
            var detailsCount = 0

            if (data.groups.isNotEmpty()) {
                detailsCount++
                show(groupsText)
                // Only the first three groups are listed. For ["a","b","c","d"] the text becomes
                // "Groups: a, b, c", with no comma after the last.
                val groups = data.groups.take(3)
                var stringGroups = "Groups: "
                groups.forEachIndexed { index, group ->
                    stringGroups =
                        "$stringGroups$group${if (index == groups.size - 1) "" else ", "}"
                }
                groupsText.text = stringGroups
                hide(companyNameText)
            } else {
                // The company name is considered only when there are no groups. With groups
                // present, companyNameText is hidden.
                hide(groupsText)
                // A null or empty company name hides the company view, and neither adds to the
                // count.
                data.companyName?.let { companyName ->
                    if (companyName.isNotEmpty()) {
                        detailsCount++
                        show(companyNameText)
                        companyNameText.text = data.companyName
                    } else {
                        hide(companyNameText)
                    }
                } ?: hide(companyNameText)
            }

            data.lastMeeting?.let { lastMeeting ->
                show(this.lastMeeting)

                lastMeeting.address?.let { address ->
                    detailsCount++
                    show(lastLocationText)
                    lastLocationText.text = "At: $address"
                } ?: hide(lastLocationText)

                // The time row counts whenever a meeting exists, whether or not it has an address.
                detailsCount++
                lastTimeText.text = "On: ${lastMeeting.displayTime}"
                lastTimeText.setOnClickListener {
                    // If no open activity is available, the tap does nothing.
                    JalmetiaActivity.currentOpenActivity?.get()?.let {
                        it.startActivity(CalenderActivity.createIntent(lastMeeting.time, it))
                    }
                }

                if (lastMeeting.togetherWith.isNotEmpty()) {
                    detailsCount++
                    show(lastSeenWithText)
                    show(lastSeenWith)
                    // Every child is hidden first, so photos from an earlier bind with more
                    // companions do not stay visible. Then only the first three companions are
                    // shown.
                    lastSeenWith.children.forEach {
                        hide(it)
                    }
                    lastMeeting.togetherWith.take(n = 3).forEachIndexed { index, data ->
                        when (index) {
                            0 -> setSeenWith(firstSeenWith, data)
                            1 -> setSeenWith(secondSeenWith, data)
                            2 -> setSeenWith(thirdSeenWith, data)
                        }
                    }
                } else {
                    hide(lastSeenWithText)
                    hide(lastSeenWith)
                }
            } ?: hide(lastMeeting)

            // Each view is explicitly shown or hidden on every path, so a reused card keeps no
            // stale rows from earlier data.
            if (detailsCount < MAX_DETAILS) {
                data.email?.let { email ->
                    if (email.isNotEmpty()) {
                        detailsCount++
                        show(emailText)
                        emailText.text = "Email: ${data.email}"
                    } else
                        hide(emailText)
                } ?: hide(emailText)
            } else {
                // Once MAX_DETAILS is reached the email and phone views are hidden and the
                // method returns here.
                hide(emailText)
                hide(phoneText)
                // Returning skips the phone block, which is why phoneText is hidden here too.
                return
            }

            // Reached with count 4 when the email row just filled the last slot, so the phone is
            // hidden.
            if (detailsCount < MAX_DETAILS) {
                data.phone?.let { phone ->
                    if (phone.isNotEmpty()) {
                        detailsCount++
                        show(phoneText)
                        phoneText.text = "Phone: ${data.phone}"
                    } else
                        hide(phoneText)
                } ?: hide(phoneText)
            } else {
                hide(phoneText)
                return
            }
        }
    }

    private fun setSeenWith(imageView: ImageView, data: ContactDescriptionData) {
        show(imageView)
        // Shows the view before loading so the placeholder is visible while the image loads.
        ImageLoaderLogic.load(data.imageId).placeHolder(R.drawable.place_holder).into(imageView)
    }

    private fun displayIf(view: View, display: Boolean) {
        if (display)
            show(view)
        else
            hide(view)
    }

    private fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    private fun hide(view: View) {
        // GONE rather than INVISIBLE, so hidden rows take no space and the layout collapses around
        // them.
        view.visibility = View.GONE
    }
}

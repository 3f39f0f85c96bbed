/*
 * Shows details of the next software version from the activity-shared SWUSyncViewModel, and hides
 * itself while no next version is known. Each emission of the view model's softwareUpgrade stream
 * is reduced to its nextVersionState and passed to setView. setView fills in the version number,
 * notes, size, time remaining and progress, then shows only the fields that fit the current state.
 * The subscription is made when the view is created and is kept in a CompositeDisposable that is
 * cleared when the view is destroyed.
 */
package com.jalmetia.myme.swu.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.interfaces.generic.Optional
import com.syroza.logger
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.jalmetia.myme.swu.SWUSyncViewModel
import com.jalmetia.syncDocs.swu.SoftwareUpgradeNextVersionState
import com.jalmetia.syncDocs.swu.StateEnum
import io.reactivex.disposables.CompositeDisposable

@SuppressLint("SetTextI18n")
class NextVersionDetails : Fragment() {

    /**
     * Holds the softwareUpgrade subscription so onDestroyView can drop it along with the view it
     * writes to.
     */
    private val bag = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.swu_fragment_next_version_details, container, false)
        // The view stays hidden until an emission carries a next version, so nothing blank shows
        // before the first update.
        view.visibility = View.GONE

        // The view model is scoped to the activity, so this fragment shares the same instance that
        // Progress and ViewGson read.
        val viewModel = ViewModelProviders.of(requireActivity()).get(SWUSyncViewModel::class.java)
        // The nullable nextVersionState is wrapped in Optional because an RxJava stream cannot
        // emit null, and setView unwraps it.
        viewModel.softwareUpgrade.map {
            Optional(it.nextVersionState)
        }.subscribe {
            setView(view, it)
        }.disposedBy(bag)

        return view
    }


    /**
     * Runs on every emission with the same inflated view, so it first hides every state-dependent
     * field and then shows the ones for the current state. Without that reset, fields shown for an
     * earlier state would stay visible.
     */
    private fun setView(view: View, optional: Optional<SoftwareUpgradeNextVersionState>) {
        val nextVersion = optional.value
        if (nextVersion == null) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE

        with(view) {
            findViewById<TextView>(R.id.tv_available).visibility = View.GONE
            findViewById<TextView>(R.id.tv_size).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            findViewById<TextView>(R.id.tv_time_remaining).visibility = View.GONE
            findViewById<TextView>(R.id.tv_version_number).text = nextVersion.armVersion
            findViewById<TextView>(R.id.tv_details).text = stringForNotes(
                nextVersion.notes,
                nextVersion.url,
                nextVersion.debugStr
            )
            // A null size is passed as 0, which stringForSize turns into an empty string.
            findViewById<TextView>(R.id.tv_size).text =
                stringForSize(nextVersion.size ?: 0)
            findViewById<TextView>(R.id.tv_time_remaining).text =
                stringForTimeRemaining(nextVersion.eta)
            findViewById<ProgressBar>(R.id.progress).progress = nextVersion.progress?.toInt() ?: 0
        }

        when (nextVersion.state) {
            StateEnum.available -> {
                // visible fields: availability, size
                with(view) {
                    findViewById<TextView>(R.id.tv_available).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_size).visibility = View.VISIBLE
                }
            }

            StateEnum.waiting_for_wifi -> {
                // visible fields: size, progress in percent
                view.findViewById<TextView>(R.id.tv_size).apply {
                    // The size text set above is replaced here with the download percentage added,
                    // for example "2 MB (40%  downloaded)".
                    text = "${stringForSize(nextVersion.size ?: 0)} (${nextVersion.progress}%  downloaded)"
                    visibility = View.VISIBLE
                }
            }

            StateEnum.downloading -> {
                // visible fields: local progress bar in percent, time remaining
                with(view) {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_time_remaining).visibility = View.VISIBLE
                }
            }

            StateEnum.waiting_for_charger -> {
                // visible fields: size
                view.findViewById<TextView>(R.id.tv_size).visibility = View.VISIBLE
            }

            StateEnum.backing_up -> {
                // visible fields: size
                view.findViewById<TextView>(R.id.tv_size).visibility = View.VISIBLE
            }

            StateEnum.downloaded -> {
                // visible fields: size
                view.findViewById<TextView>(R.id.tv_size).visibility = View.VISIBLE
            }

            StateEnum.installing -> {
                // visible fields: size
                view.findViewById<TextView>(R.id.tv_size).visibility = View.VISIBLE
            }

            null -> {
                // With no state, the text fields are still filled, but every state-dependent field
                // stays hidden.
                logger.warning("found null! on com.jalmetia.syncDocs.swu.SoftwareUpgradeNextVersionState.state. object: $nextVersion")
            }

            else -> {
            }
        }

    }

    /**
     * Picks the unit from the byte count using integer division. For example, 512 gives "512 B"
     * and 20480 gives "20 KB". For 2048000, 2048000/1024 = 2000, which is not under 1000, so
     * 2048000/1024000 gives "2 MB".
     */
    private fun stringForSize(size: Int): String {
        return when {
            size <= 0 -> ""
            size < 1024 -> "${size} B"
            size/1024 < 1000 -> "${size/1024} KB"
            else -> "${size/1024000} MB"
        }
    }

    private fun stringForTimeRemaining(timeRemainingInSec: Long): String {
        // Minutes are what is left after whole hours. For example, 3720 s gives 1 hour and 2
        // minutes, so "About 1 hours and 2 minutes remaining". 45 s gives 0 hours and 0 minutes,
        // so the seconds text is used. Any negative value is reported as still being calculated.
        val minutes = (timeRemainingInSec % 3600) / 60
        val hours = timeRemainingInSec / 3600
        return when {
            timeRemainingInSec < 0 -> "Calculating remaining time..."
            hours > 0 && minutes != 0L -> "About $hours hours and $minutes minutes remaining"
            hours > 0 && minutes == 0L -> "About $hours hours remaining"
            hours == 0L && minutes != 0L -> "About $minutes minutes remaining"
            hours == 0L && minutes == 0L -> "About $timeRemainingInSec seconds remaining"
            else -> "Unknown remaining time"
        }
    }

    /**
     * Adds the parts that are present in order: notes, then the link text with the url, then the
     * debug string. Notes and url each end with a newline, and if all three are null the result is
     * empty.
     */
    private fun stringForNotes(notes: String?, url: String?, isDebugStr: String?): String {
        val builder = StringBuilder()
        if (notes != null) builder.append(notes + "\n")
        if (url != null) {
            builder.append("For more information, please visit:\n" + url + "\n")
        }
        if (isDebugStr != null) builder.append(isDebugStr)
        return builder.toString()
    }

    override fun onDestroyView() {
        // Disposes the subscription so later emissions no longer touch the destroyed view. clear
        // leaves the bag usable if the view is created again.
        bag.clear()
        super.onDestroyView()
    }

}

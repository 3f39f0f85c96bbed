/*
 * Shows a summary of one request: its text, its result and two durations (added to issued, and
 * issued to done), taken from events keyed by id and from a QueueHistory. init first fills every
 * field with a placeholder. It then searches for the first ADDED event, and only inside that
 * branch for the first ISSUED event, and only inside that for the first DONE event, falling back
 * to DONE_ERROR. Each stage found overwrites its placeholder, so a missing stage leaves its own
 * text and every later one unchanged. asMillisecTime formats the durations.
 */
package com.jalmetia.queueview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalmetia.ble.invoker.ARMRequestEvent
import com.jalmetia.ble.invoker.QueueHistory

class RequestConclusionView: ConstraintLayout {
    constructor(context: Context): super(context) {
        inflate(context, R.layout.view_request_conclusion, this)
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        inflate(context, R.layout.view_request_conclusion, this)
    }

    constructor(context: Context, attributeSet: AttributeSet, defaultStyle: Int): super(context, attributeSet, defaultStyle) {
        inflate(context, R.layout.view_request_conclusion, this)
    }

    fun init(requestEventsById: Map<Int, ARMRequestEvent>, history: QueueHistory) {

        findViewById<TextView>(R.id.tvRequest).text = "no request!"
        findViewById<TextView>(R.id.tvResult).text = "no result!"
        findViewById<TextView>(R.id.tvTimeAddedToIssued).text = "didn't find related event!"
        findViewById<TextView>(R.id.tvTimeIssuedToDone).text = "didn't find related event!"

        // Event ids index history.timeById. A missing id makes the !! throw NullPointerException,
        // so every event id found below must have a recorded time.
        val timeOf = { id: Int -> history.timeById[id]!!.toLong() }


        // firstOrNull takes the first match in the map's iteration order, so if several events
        // share a type, only one of them is used.
        requestEventsById.entries
            .firstOrNull { it.value.eventType == ARMRequestEvent.EventType.ADDED }
            ?.apply added@{
                findViewById<TextView>(R.id.tvRequest).text = value.request.toString()

                // The result is looked up by the request's unique string. If there is none, the
                // "no result!" placeholder stays.
                history.getResult(history.getRequestUniqueString(value.request))
                    ?.let { findViewById<TextView>(R.id.tvResult).text = it }

                requestEventsById.entries
                    .firstOrNull { it.value.eventType == ARMRequestEvent.EventType.ISSUED }
                    ?.apply issued@{
                        // Issued time minus added time; for example, times 1200 and 1450 give 250,
                        // shown as "250ms".
                        findViewById<TextView>(R.id.tvTimeAddedToIssued).text = asMillisecTime(timeOf(key) - timeOf(this@added.key))

                        (requestEventsById.entries
                            .firstOrNull { it.value.eventType == ARMRequestEvent.EventType.DONE }
                            ?: requestEventsById.entries
                                .firstOrNull { it.value.eventType == ARMRequestEvent.EventType.DONE_ERROR })
                            ?.apply {
                                findViewById<TextView>(R.id.tvTimeIssuedToDone).text = asMillisecTime(timeOf(key) - timeOf(this@issued.key))

                                // Copying is offered only when a done or error event exists. The
                                // listener copies whatever tvResult shows at the moment of the
                                // long click.
                                findViewById<TextView>(R.id.tvResult).setOnLongClickListener {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("result", findViewById<TextView>(R.id.tvResult).text)
                                    clipboard.setPrimaryClip(clip)

                                    Toast.makeText(context, "response copied to clipboard!", Toast.LENGTH_SHORT).show()
                                    // Returning true consumes the long click.
                                    true
                                }
                            }

                    }
            }
    }
}

/**
 * Splits the value into minutes, seconds and milliseconds and drops leading zero units: 125300
 * gives "2min 5sec 300ms" and 4050 gives "4sec 50ms". Minutes are not capped, so 3600000 gives
 * "60min 0sec 0ms". A negative input keeps its sign in each part, so -1500 gives "-1sec -500ms".
 */
fun asMillisecTime(millis: Long): String {
    val ms = (millis % 1000).toInt()
    val sec = (millis / 1000 % 60).toInt()
    val min = (millis / 1000 / 60).toInt()
    return if (min != 0) "${min}min ${sec}sec ${ms}ms"
    else if (sec != 0) "${sec}sec ${ms}ms"
    else "${ms}ms"
}

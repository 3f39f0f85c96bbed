/*
 * Persists an optional contact-notification exclusion strategy in a PreferenceDataStore and edits
 * it through a modal dialog. The extension property maps the strategy to an existence flag plus
 * two int keys. The dialog pre-fills its fields from that property and writes back through it.
 * Inside the dialog, a digits-only filter and a Done-button check run on every edit. Done saves
 * and reports the result, Go to settings opens DisabledNotificationActivity with the current
 * values without saving them, and Cancel discards everything.
 */
package com.jalmetia.myme.v6.activities.settings

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceDataStore

import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.disabledNotification.DisabledNotificationActivity
import com.jalmetia.myme.v6.activities.disabledNotification.DisabledNotificationType

// Absent limits are stored as -1; only positive stored values count as set.
var PreferenceDataStore.contactNotificationsExclusionStrategy: ContactNotificationsExclusionStrategy?
    get() {
        // The exist flag alone decides presence, so a strategy whose two limits both read back as
        // null is still returned as a non-null object.
        return if (!getBoolean("ContactNotificationsExclusionStrategy.exist", false)) {
            null
        } else {
            // Arguments go global first and today second, the same order the Done handler uses.
            ContactNotificationsExclusionStrategy(
                getInt("ContactNotificationsExclusionStrategy.timesSeenGlobally", -1).takeIf { it > 0 },
                getInt("ContactNotificationsExclusionStrategy.timesSeenToday", -1).takeIf { it > 0 }
            )
        }
    }
    set(value) {
        // Clearing writes only the flag; the two limit keys keep their old values, but the getter
        // ignores them while the flag is false.
        if (value == null) {
            putBoolean("ContactNotificationsExclusionStrategy.exist", false)
        } else {
            // Example: a strategy with global 5 and no daily limit stores exist=true, globally=5
            // and today=-1, which reads back as global 5 and today null.
            putBoolean("ContactNotificationsExclusionStrategy.exist", true)
            putInt("ContactNotificationsExclusionStrategy.timesSeenToday", value.timesSeenToday ?: -1)
            putInt("ContactNotificationsExclusionStrategy.timesSeenGlobally", value.timesSeenGlobally ?: -1)
        }
    }

// Function form of the property above for the notification handlers; the JVM name keeps it apart
// from the property's getter.
@JvmName("readContactNotificationsExclusionStrategy")
fun getContactNotificationsExclusionStrategy(dataStore: PreferenceDataStore): ContactNotificationsExclusionStrategy? =
    dataStore.contactNotificationsExclusionStrategy

/**
 * Builds, wires and shows the editor; onDone runs only after Done has persisted, receiving the
 * saved strategy or null, and never on Cancel.
 */
fun ContactNotificationsExclusionStrategy.Companion.showExclusionDialog(
    context: Context, lifecycle: Lifecycle, dataStore: PreferenceDataStore,
    onDone: (ContactNotificationsExclusionStrategy?) -> Unit = {}
) {
    val dialog = AlertDialog.Builder(context).apply {
        // Not cancelable, so a back press or an outside touch cannot close it; only Cancel and
        // Done dismiss it.
        setCancelable(false)
        setView(R.layout.dialog_contact_notifications_exclusion_strategy)
    }.create().apply {
        // Views from a layout set by id are only inflated once the dialog is shown, so the lookups
        // happen here; if any view is missing the listener returns early and no button gets a
        // handler.
        setOnShowListener {
            val doneButton = findViewById<Button>(R.id.dialog_contact_notifications_exclusion_strategy_done) ?: return@setOnShowListener
            val cancelButton = findViewById<Button>(R.id.dialog_contact_notifications_exclusion_strategy_cancel) ?: return@setOnShowListener
            val goToSettingsButton = findViewById<Button>(R.id.dialog_contact_notifications_exclusion_strategy_go_to_settings) ?: return@setOnShowListener
            val timesSeenTotalyCB = findViewById<CheckBox>(R.id.dialog_contact_notifications_exclusion_strategy_times_seen_globally_cb) ?: return@setOnShowListener
            val timesSeenTodayCB = findViewById<CheckBox>(R.id.dialog_contact_notifications_exclusion_strategy_times_seen_today_cb) ?: return@setOnShowListener
            val timesSeenTotalyET = findViewById<EditText>(R.id.dialog_contact_notifications_exclusion_strategy_times_seen_globally_et) ?: return@setOnShowListener
            val timesSeenTodayET = findViewById<EditText>(R.id.dialog_contact_notifications_exclusion_strategy_times_seen_today_et) ?: return@setOnShowListener

            // An unchecked box still shows its default, so checking it gives a usable number right
            // away; a stored limit checks its box and shows that value.
            dataStore.contactNotificationsExclusionStrategy.also { strategy ->
                if (strategy == null) {
                    timesSeenTotalyCB.isChecked = false
                    timesSeenTodayCB.isChecked = false
                    timesSeenTotalyET.setText(ContactNotificationsExclusionStrategy.DEFAULT_TIMES_GLOBALLY.toString())
                    timesSeenTodayET.setText(ContactNotificationsExclusionStrategy.DEFAULT_TIMES_TODAY.toString())
                } else {
                    timesSeenTotalyCB.isChecked = strategy.timesSeenGlobally != null
                    timesSeenTodayCB.isChecked = strategy.timesSeenToday != null
                    timesSeenTotalyET.setText((strategy.timesSeenGlobally ?: ContactNotificationsExclusionStrategy.DEFAULT_TIMES_GLOBALLY).toString())
                    timesSeenTodayET.setText((strategy.timesSeenToday ?: ContactNotificationsExclusionStrategy.DEFAULT_TIMES_TODAY).toString())
                }
            }

            // Strip non-digits and a lone "0" from the inputs
            val noDigit = "\\D*".toRegex()
            val zeroOnly = "^0$".toRegex()
            // Example: typing "1a2" becomes "12", and a lone "0" becomes empty, while "05" is kept
            // because only an exact "0" is removed. The setText call re-enters this watcher, but
            // the second pass finds nothing to strip and stops.
            arrayOf(timesSeenTotalyET, timesSeenTodayET).forEach { et ->
                et.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (s == null) {
                            return
                        }
                        val stringWithNoDigits = s.toString()
                            .replace(noDigit, "")
                            .replace(zeroOnly, "")
                        if (s.toString() != stringWithNoDigits) {
                            et.setText(stringWithNoDigits)
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
            }

            // Done is disabled only when a checked box has an empty field; an unchecked box may be
            // left empty. This is not called at setup, so the initial enabled state comes from the
            // layout until the first edit or toggle.
            fun recalculateDoneButtonAvailability() {
                val areValuesValid =
                    (timesSeenTotalyET.text.isEmpty() && timesSeenTotalyCB.isChecked).not() &&
                            (timesSeenTodayET.text.isEmpty() && timesSeenTodayCB.isChecked).not()

                doneButton.isEnabled = areValuesValid
            }

            var checkBoxNEditor = arrayOf(timesSeenTotalyET to timesSeenTotalyCB, timesSeenTodayET to timesSeenTodayCB)
            for ((et, cb) in checkBoxNEditor) {
                // Registered after the filter watcher, so on each edit the availability check sees
                // the filtered text.
                et.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        recalculateDoneButtonAvailability()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
                cb.setOnCheckedChangeListener { _, _ ->
                    recalculateDoneButtonAvailability()
                }
            }

            // Reads the values the same way as Done, with unchecked boxes giving null, but it
            // neither saves them nor closes the dialog.
            goToSettingsButton.setOnClickListener {
                val timesSeenTotalyValue = if (timesSeenTotalyCB.isChecked) timesSeenTotalyET.text.toString().toIntOrNull()?.takeIf { it >= 0 } else null
                val timesSeenTodayValue = if (timesSeenTodayCB.isChecked) timesSeenTodayET.text.toString().toIntOrNull()?.takeIf { it >= 0 } else null
                context.startActivity(
                    DisabledNotificationActivity.createIntent(
                        context,
                        DisabledNotificationType.Auto(
                            timesSeenTotalyValue,
                            timesSeenTodayValue
                        )
                    )
                )
            }

            doneButton.setOnClickListener {
                val timesSeenTotalyValue = if (timesSeenTotalyCB.isChecked) timesSeenTotalyET.text.toString().toIntOrNull()?.takeIf { it >= 0 } else null
                val timesSeenTodayValue = if (timesSeenTodayCB.isChecked) timesSeenTodayET.text.toString().toIntOrNull()?.takeIf { it >= 0 } else null

                // When both values are null the setter stores only exist=false, so unchecking both
                // boxes clears the strategy. Example: global checked with "5" and today unchecked
                // gives a strategy of 5 and null.
                val strategy = if (timesSeenTotalyValue != null || timesSeenTodayValue != null) {
                    ContactNotificationsExclusionStrategy(
                        timesSeenTotalyValue,
                        timesSeenTodayValue
                    )
                } else null

                dataStore.contactNotificationsExclusionStrategy = strategy

                // Saving comes before dismissing and before onDone, so the callback can read the
                // new value from the data store.
                dismiss()

                onDone(strategy)
            }

            cancelButton.setOnClickListener {
                // Leaves the data store untouched and skips onDone.
                dismiss()
            }
        }
    }

    Dialogs.showAndAutomaticlyDismissInOnDestroy(lifecycle, dialog)
}

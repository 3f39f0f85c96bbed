/*
 * Builds AlertDialog variants with optional title, message, buttons, callbacks and button styling,
 * shows them, and hands each one with the caller's Lifecycle to a wrapper observer that is
 * returned. Every builder first creates the dialog, then registers an on-show hook that sets
 * content descriptions of the form "dialog:<text>" and optional text colors, and only then shows
 * it. The hook has to be registered before showing because AlertDialog creates its buttons only
 * when shown. Callbacks are arranged so that each close path runs one callback, and dismiss()
 * never reaches the cancel listener.
 */
package com.jalmetia.myme.customViews

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.syroza.logger
import com.jalmetia.myme.R
import kotlinx.android.synthetic.main.input_layout.view.*

object Dialogs {
    val common: CommonDialogs get() = CommonDialogs

    // Shows the dialog first and then wraps it with the lifecycle, so the dialog is already
    // visible when the returned observer exists.
    fun showAndAutomaticlyDismissInOnStop(lifecycle: Lifecycle, dialog: AlertDialog): DialogWrapperObserver {
        dialog.show()
        return DialogOnStopWrapperObserver(lifecycle, dialog)
    }

    // Same as the onStop variant except for the wrapper type passed the dialog.
    fun showAndAutomaticlyDismissInOnDestroy(lifecycle: Lifecycle, dialog: AlertDialog): DialogWrapperObserver {
        dialog.show()
        return DialogOnDestroyWrapperObserver(lifecycle, dialog)
    }

    fun showEditTextDialog(
            context: Context,
            lifecycle: Lifecycle,
            title: String,
            icon: Drawable? = null,
            positiveButton: String = context.getString(R.string.ok),
            prefill: String? = null,
            hint: String? = null,
            errorValidator: (String) -> String? = { null },
            completionListener: (String) -> Unit
    ): DialogInterface {
        @SuppressLint("InflateParams")
        val dialogView = View.inflate(context, R.layout.input_layout, null)
        prefill?.let { dialogView.edit_text.setText(it) }
        hint?.let { dialogView.edit_text.hint = it }

        // The positive button gets a null listener here, so clicking it still closes the dialog
        // until show() has run and the listener is replaced below.
        val dialog = AlertDialog.Builder(context).apply {
            setTitle(title)
            setView(dialogView)
            setIcon(icon)
            setPositiveButton(positiveButton, null)
            setCancelable(true)
        }.create()
        addOnShowListener(dialog) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).contentDescription = "dialog:$positiveButton"

        }

        // The validator returns null for valid input or an error message otherwise. With { if
        // (it.isBlank()) "Required" else null }, an empty field shows "Required" under the input
        // and the dialog stays open. Typing "a" passes "a" to completionListener and then
        // dismisses.
        return showAndAutomaticlyDismissInOnStop(lifecycle, dialog).also {
            // show() has built the buttons; this listener replaces the one that always dismisses
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                errorValidator(dialogView.edit_text.text.toString())?.let { error ->
                    dialogView.text_input_layout.error = error
                } ?: run {
                    completionListener(dialogView.edit_text.text.toString())
                    dialog.dismiss()
                }
            }
        }
    }

    fun showNeutralDialog(
            context: Context,
            lifecycle: Lifecycle,
            title: String? = null,
            message: String? = null,
            completion: () -> Unit = {}
    ): DialogWrapperObserver {
        logger.verbose("will show dialog. title = [${title}], message = [${message}]")
        val dialog = AlertDialog.Builder(context).apply {
            // completion runs either from this button or from the cancel listener, never both,
            // since dismiss() does not fire the cancel listener.
            setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                run {
                    completion()
                    dialogInterface.dismiss()
                }
            }
            title?.let { setTitle(it) }
            message?.let { setMessage(it) }
            setCancelable(true)
            // Back press or an outside touch cancels the dialog and still reports completion.
            setOnCancelListener { completion() }
        }
                .create()
        addOnShowListener(dialog) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).contentDescription = "dialog:ok"
        }

        return showAndAutomaticlyDismissInOnStop(lifecycle, dialog)
    }

    fun showDialogWithNoButtons(
        context: Context,
        lifecycle: Lifecycle,
        title: String? = null,
        message: String? = null,
        completion: () -> Unit = {}
    ): DialogWrapperObserver {
        logger.verbose("will show dialog. title = [${title}], message = [${message}]")
        // With no buttons, the user can only leave by cancelling, which runs completion.
        val dialog = AlertDialog.Builder(context).apply {
            title?.let { setTitle(it) }
            message?.let { setMessage(it) }
            setCancelable(true)
            setOnCancelListener { completion() }
        }
            .create()
        return Dialogs.showAndAutomaticlyDismissInOnStop(lifecycle, dialog)
    }

    fun showConfirmationDialog(
        context: Context,
        lifecycle: Lifecycle,
        title: String? = null,
        message: String? = null,
        positiveText: String? = null,
        confirmButtonColor: Int? = null,
        confirm: () -> Unit = {},
        cancel: () -> Unit = {}
    ): DialogWrapperObserver {
        logger.verbose("will show dialog. title = [${title}], message = [${message}], positiveText = [${positiveText}]")
        val dialog = AlertDialog.Builder(context).apply {
            title?.let { setTitle(it) }
            message?.let { setMessage(it) }
            // A null positiveText falls back to R.string.ok for the label, and the content
            // description then uses the literal "ok".
            positiveText?.let { setPositiveButton(it) { dialogInterface, _ -> run { confirm(); dialogInterface.dismiss() } } }
                ?: run { setPositiveButton(R.string.ok) { dialogInterface, _ -> run { confirm(); dialogInterface.dismiss() } } }
            // Cancelling the dialog lets the cancel listener invoke the callback
            setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }
            setCancelable(true)
            setOnCancelListener { cancel() }
        }
                .create()
        addOnShowListener(dialog) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).contentDescription = "dialog:" + (positiveText ?: "ok")
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).contentDescription = "dialog:cancel"
            // confirmButtonColor is a color resource id that is resolved through
            // ContextCompat.getColor, not a raw ARGB value.
            confirmButtonColor?.let {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, it))
            }
        }

        return showAndAutomaticlyDismissInOnStop(lifecycle, dialog)
    }

    fun show2buttonsDialog(
            context: Context,
            lifecycle: Lifecycle,
            title: String? = null,
            message: String? = null,
            positiveText: String,
            negativeText: String,
            positiveButtonColor: Int? = null,
            negativeButtonColor: Int? = null,
            positiveCallback: () -> Unit,
            negativeCallback: () -> Unit,
            cancelCallback: () -> Unit = {},
            cancelable: Boolean = true
    ): DialogWrapperObserver {
        logger.verbose("will show dialog. title = [${title}], message = [${message}], positiveText = [${positiveText}], negativeText = [${negativeText}]")
        val dialog = AlertDialog.Builder(context).apply {
            title?.let { setTitle(it) }
            message?.let { setMessage(it) }
            // The negative button dismisses rather than cancels, so negativeCallback and
            // cancelCallback never both run for one close.
            setPositiveButton(positiveText) { dialogInterface, _ -> run { positiveCallback(); dialogInterface.dismiss() } }
            setNegativeButton(negativeText) { dialogInterface, _ -> run { negativeCallback(); dialogInterface.dismiss() } }
            // With cancelable false, back press and outside touches do nothing, so cancelCallback
            // runs only if code calls cancel() on the dialog.
            setCancelable(cancelable)
            setOnCancelListener { cancelCallback() }
        }
                .create()

        // Both color parameters are resource ids. A null color leaves that button's default text
        // color unchanged.
        addOnShowListener(dialog) {
            positiveButtonColor?.let {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, it))
            }
            negativeButtonColor?.let {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, it))
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).contentDescription = "dialog:$positiveText"
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).contentDescription = "dialog:$negativeText"
        }

        return showAndAutomaticlyDismissInOnStop(lifecycle, dialog)
    }
}

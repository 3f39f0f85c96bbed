/*
 * Builds and shows the app's AlertDialogs: delete confirmations, per-image option menus and
 * fixed-text notices. Each builder method wires its buttons to caller lambdas, creates the dialog
 * and returns whatever Dialogs.showAndAutomaticlyDismissInOnStop gives back for that dialog and
 * the caller's Lifecycle. Option menus inflate a layout, load the image for imageId into it and
 * run a callback with that id when a button is pressed. The three option menus report closing to
 * onDismiss in two ways: the first and third call it from the cancel listener and each button, and
 * the second uses a single dismiss listener.
 */
package com.jalmetia.myme.customViews

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Stateless singleton, so each call builds a new dialog and nothing is shared between calls.
 */
object CommonDialogs {
    fun showConfirmDeleteDialog(
        context: Context,
        lifecycle: Lifecycle,
        confirmListener: () -> Unit,
        cancelListener: () -> Unit
    ): DialogInterface {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.confirm_delete_title)
        builder.setMessage(R.string.confirm_delete_msg)

        // Each button dismisses the dialog before running its callback, so the dialog is already
        // closing when caller code runs.
        builder.setNegativeButton(R.string.cancel) { dialogInterface, _ ->
            dialogInterface.dismiss()
            cancelListener()
        }

        builder.setPositiveButton(R.string.delete) { dialogInterface, _ ->
            dialogInterface.dismiss()
            confirmListener()
        }

        // Back press and outside touch cannot close this dialog. The on-cancel listener below
        // fires only if the dialog is cancelled in code.
        builder.setCancelable(false)
        builder.setOnCancelListener {
            cancelListener()
        }
        val dialog = builder.create()
        // AlertDialog creates its buttons only when shown, so getButton would return null before
        // this point; the red colour is applied from the show listener.
        dialog.setOnShowListener{
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(ContextCompat.getColor(context, R.color.red))
        }
        dialog.show()

        return Dialogs.showAndAutomaticlyDismissInOnStop(
            lifecycle,
            dialog
        )
    }

    /**
     * Overload that passes a no-op cancel listener, so cancelling only closes the dialog.
     */
    fun showConfirmDeleteDialog(context: Context, lifecycle: Lifecycle, confirmListener: () -> Unit): DialogInterface {
        return showConfirmDeleteDialog(
            context,
            lifecycle,
            confirmListener,
            {})
    }

    fun showLastPictureConfirmDeleteDialog(
        context: Context,
        lifecycle: Lifecycle,
        confirmListener: () -> Unit
    ): DialogInterface {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.confirm_delete_title)
        builder.setMessage(R.string.confirm_last_pic_delete_msg)

        // cancel() rather than dismiss(); no cancel listener is set on this dialog, so Cancel only
        // closes it and nothing is reported to the caller.
        builder.setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }

        builder.setPositiveButton(R.string.delete) { dialogInterface, _ ->
            dialogInterface.dismiss()
            confirmListener()
        }

        // Unlike the general delete dialog, back press and outside touch close this one, with no
        // callback.
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()

        return Dialogs.showAndAutomaticlyDismissInOnStop(
            lifecycle,
            dialog
        )
    }

    /**
     * Closing by back press or outside touch reaches onDismiss through the cancel listener. Button
     * handlers call onDismiss themselves because dismiss() does not fire a cancel listener. Each
     * close path therefore calls onDismiss once.
     */
    fun showAppearanceOptionsDialog(
        imageId: String,
        name: String,
        context: Context,
        lifecycle: Lifecycle,
        deleteListener: (id: String) -> Unit,
        setProfileImageListener: (id: String) -> Unit,
        detachListener: (id: String) -> Unit,
        onDismiss: () -> Unit,
        changeDisabled: Boolean
    ): DialogWrapperObserver {
        val view = View.inflate(context, R.layout.dialog_person_edit_pic, null)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setCancelable(true)
        builder.setOnCancelListener {
            onDismiss()
        }
        val dialog = builder.create()

        // The same place_holder drawable serves as both placeholder and error image; the
        // ProgressBar from the layout is handed to the loader.
        ImageLoaderLogic
            .load(imageId)
            .placeHolder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .progress(view.findViewById<ProgressBar>(R.id.progress_profile))
            .into(view.findViewById<CircleImageView>(R.id.edit_profile_image))

        val detachButton = view.findViewById<Button>(R.id.detach_pic)
        // The string resource is formatted with name as its argument; the change_pic button keeps
        // its layout text in this dialog.
        detachButton.text = context.getString(R.string.this_isnt, name)

        view.findViewById<Button>(R.id.delete_pic).setOnClickListener {
            deleteListener(imageId)
            onDismiss()
            dialog.dismiss()
        }

        // When changeDisabled is true, change_pic gets no click listener and is disabled with grey
        // text, so setProfileImageListener is never called.
        if (!changeDisabled) {
            view.findViewById<Button>(R.id.change_pic).setOnClickListener {
                setProfileImageListener(imageId)
                onDismiss()
                dialog.dismiss()
            }
        } else {
            val button = view.findViewById<Button>(R.id.change_pic)
            button.isEnabled = false
            // Looks up the same view as button again; the colour change applies to that one
            // button.
            view.findViewById<Button>(R.id.change_pic)
                .setTextColor(Color.GRAY)
        }

        view.findViewById<Button>(R.id.detach_pic).setOnClickListener {
            detachListener(imageId)
            onDismiss()
            dialog.dismiss()
        }

        dialog.show()

        return Dialogs.showAndAutomaticlyDismissInOnStop(
            lifecycle,
            dialog
        )
    }

    /**
     * Here onDismiss is tied to the dismiss listener instead of the cancel listener, so it runs
     * for every close: button presses, back press, outside touch and any dismiss() from other
     * code. That is why the button handlers below do not call onDismiss directly; doing so would
     * call it twice.
     */
    fun showMaybeOptionsDialog(
        imageId: String,
        name: String,
        context: Context,
        lifecycle: Lifecycle,
        deleteListener: (id: String) -> Unit,
        setProfileImageListener: (id: String) -> Unit,
        detachListener: (id: String) -> Unit,
        onDismiss: () -> Unit
    ): DialogWrapperObserver {
        val view = View.inflate(context, R.layout.dialog_person_edit_pic, null)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()

        ImageLoaderLogic
            .load(imageId)
            .placeHolder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .progress(view.findViewById<ProgressBar>(R.id.progress_profile))
            .into(view.findViewById<CircleImageView>(R.id.edit_profile_image))

        // Unlike the appearance dialog, change_pic is relabelled with the formatted this_is
        // string, and no disabled state exists.
        val mainButton = view.findViewById<Button>(R.id.change_pic)
        mainButton.text = context.getString(R.string.this_is, name)

        val detachButton = view.findViewById<Button>(R.id.detach_pic)
        detachButton.text = context.getString(R.string.this_isnt, name)

        view.findViewById<Button>(R.id.delete_pic).setOnClickListener {
            deleteListener(imageId)
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.change_pic).setOnClickListener {
            setProfileImageListener(imageId)
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.detach_pic).setOnClickListener {
            detachListener(imageId)
            dialog.dismiss()
        }

        dialog.setOnDismissListener {
            onDismiss()
        }

        dialog.show()

        return Dialogs.showAndAutomaticlyDismissInOnStop(
            lifecycle,
            dialog
        )
    }

    fun showWrongAppearanceOptionsDialog(
        imageId: String,
        name: String,
        context: Context,
        lifecycle: Lifecycle,
        deleteListener: (id: String) -> Unit,
        setPositiveListener: (id: String) -> Unit,
        setUnknownListener: (id: String) -> Unit,
        setNameListener: () -> Unit,
        onDismiss: () -> Unit
    ): DialogWrapperObserver {
        // Uses a different layout with set_positive and name_person buttons; onDismiss follows the
        // same cancel-listener plus per-button pattern as the appearance dialog.
        val view = View.inflate(context, R.layout.dialog_wrong_person_edit_pic, null)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setCancelable(true)
        builder.setOnCancelListener {
            onDismiss()
        }
        val dialog = builder.create()

        ImageLoaderLogic
            .load(imageId)
            .placeHolder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .progress(view.findViewById<ProgressBar>(R.id.progress_profile))
            .into(view.findViewById<CircleImageView>(R.id.edit_profile_image))

        view.findViewById<Button>(R.id.set_positive).text = context.getString(R.string.this_is, name)

        view.findViewById<Button>(R.id.set_positive).setOnClickListener {
            setPositiveListener(imageId)
            onDismiss()
            dialog.dismiss()
        }

        // setNameListener takes no argument, unlike the other callbacks, which receive imageId.
        view.findViewById<Button>(R.id.name_person).setOnClickListener {
            setNameListener()
            onDismiss()
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.delete_pic).setOnClickListener {
            deleteListener(imageId)
            onDismiss()
            dialog.dismiss()
        }

        dialog.show()

        return Dialogs.showAndAutomaticlyDismissInOnStop(
            lifecycle,
            dialog
        )
    }

    /**
     * The group name is placed in literal quotes, for example groupName Friends gives the message
     * "Friends" already exists. The single neutral OK button only dismisses.
     */
    fun showGroupAlreadyExistDialog(context: Context, lifecycle: Lifecycle, groupName: String): DialogWrapperObserver {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("\"$groupName\" already exists")
        builder.setNeutralButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        // No show() call is made here; the created dialog goes straight to the helper.
        val dialog = builder.create()
        return Dialogs.showAndAutomaticlyDismissInOnStop(
            lifecycle,
            dialog
        )
    }

    /**
     * Delegates to Dialogs.showDialogWithNoButtons with fixed English title and body; the helper's
     * result is not returned, so callers get Unit.
     */
    fun showSomethingUnexpectedHappenedDialog(context: Context, lifecycle: Lifecycle) {
        Dialogs.showDialogWithNoButtons(
            context,
            lifecycle,
            "Something unexpected happened.",
            "Make sure your MyMe is turned on and connected (blue light) and try again.\n\nIf this persists, try restarting your device and your app"
        )
    }

    /**
     * Same pattern with Dialogs.showNeutralDialog; text is hardcoded rather than taken from string
     * resources.
     */
    fun showNoInternetConnectionDialog(context: Context, lifecycle: Lifecycle) {
        Dialogs.showNeutralDialog(
            context,
            lifecycle,
            "No Internet Connection",
            "It looks like your internet connection is off. Please turn it on and try again"
        )
    }
}

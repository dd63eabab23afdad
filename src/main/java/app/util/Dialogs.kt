/*
 * Builds and shows the app's custom popups, each from its own layout, and passes button taps back
 * to listeners the caller supplies. Each Dialog-based function follows the same order: create the
 * Dialog, set the layout, optionally fix cancelability and the window animation, copy the window
 * attributes into fresh params, clear the background, size the width from SCREEN_WIDTH, then look
 * up views by id and bind text and clicks before show(). Views are cast without null checks, so
 * each layout must contain every id its function looks up. The theme chooser alone is built with
 * an AlertDialog builder instead.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.sm.phonecompatibility.R

//show save dialog
fun showSaveDialog(context: Context?, onClickListener: View.OnClickListener, titleText: String?, messageText: String?, srcId: Int) {
    // A null context throws NullPointerException here, before any dialog exists.
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_save)
    // Back press and outside taps do nothing, so btnOk is the only way to close this dialog.
    dialog.setCancelable(false)
    // The animation style is written into the live attributes first, so copyFrom below carries it
    // into the replacement params.
    dialog.window!!.attributes.windowAnimations = R.style.dialogTheme
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        // A zero color is fully transparent, so only the layout's own backgrounds show around the
        // content.
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Replaces the MATCH_PARENT width with 90% of the screen using integer division: for a
        // SCREEN_WIDTH of 1080 this gives 1080 - 108 = 972 pixels.
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        lWindow.attributes = lWindowParams
    }
    val ivDone = dialog.findViewById(R.id.ivDone) as ImageView
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.object_rotate_reverse)
    // repeatCount counts repeats after the first run, so the rotation plays four times and then
    // stops.
    animation.repeatCount = 3
    // Clearing first removes any animation already attached to the view before the new one starts.
    ivDone.clearAnimation()
    ivDone.startAnimation(animation)
    val tvTitle = dialog.findViewById(R.id.tvTitle) as AppCompatTextView
    val btnOk = dialog.findViewById(R.id.btnOk) as AppCompatButton
    tvTitle.text = titleText
    val tvMsg = dialog.findViewById(R.id.tvMsg) as TextView
    tvMsg.text = messageText
    // The image is swapped after the animation has started, so the running rotation applies to the
    // new drawable.
    ivDone.setImageResource(srcId)
    // The caller's listener runs before dismiss, so the dialog is still on screen while it runs;
    // if the listener throws, the dialog is not dismissed.
    btnOk.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}

//show no internet dialog
fun showNoInternetDialog(context: Context?, textDialogTitle: String) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_no_internet)
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This dialog is narrower, at 80% of the screen: for example, 1080 - 216 = 864 pixels.
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 5)
        lWindow.attributes = lWindowParams
    }
    val tvDialogTitle = dialog.findViewById(R.id.tvDialogTitle) as AppCompatTextView
    val textView = dialog.findViewById(R.id.dialogText) as AppCompatTextView
    val okButton = dialog.findViewById(R.id.btnOk) as AppCompatButton
    // Only the title comes from the caller; the body text stays as the layout defines it.
    tvDialogTitle.text = textDialogTitle
    okButton.setOnClickListener { dialog.dismiss() }
    // Outside taps are ignored, but back still closes the dialog because setCancelable keeps its
    // default.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

//show update available dialog
fun Context.showAppUpdateDialog(newAppVersion: String, updateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_available)
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        lWindow.attributes = lWindowParams
    }
    val appVersion = dialog.findViewById(R.id.tvAppVersion) as TextView
    val updateNowOptionText = dialog.findViewById(R.id.tvUpdateNow) as TextView
    val laterOptionText = dialog.findViewById(R.id.tvLater) as TextView
    // The caller's version string is appended directly after the localized prefix, with no
    // separator added.
    appVersion.text = getResources().getString(R.string.new_version) + newAppVersion
    // The update listener is attached as it is and does not close the dialog; only Later or the
    // back button closes it.
    updateNowOptionText.setOnClickListener(updateNowClickListener)
    laterOptionText.setOnClickListener {
        dialog.cancel()
    }
    // Outside taps are ignored, but back still cancels because setCancelable keeps its default.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

//show internet connection dialog
fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        lWindow.attributes = lWindowParams
    }
    // The close icon is the only control inside the dialog; back and outside taps also close it
    // because neither is disabled.
    val ivClose = dialog.findViewById(R.id.ivClose) as AppCompatImageView
    ivClose.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

//two options dialog
fun showTwoOptionsDialog(context: Context?, onClickListener: View.OnClickListener,cancelClickListener:View.OnClickListener,
                          messageText: String?, titleText:String?) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_for_two_options)
    // Neither back nor outside taps close this dialog, so exactly one of the two listeners runs
    // before it goes away.
    dialog.setCancelable(false)
    dialog.window!!.attributes.windowAnimations = R.style.dialogTheme
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        lWindow.attributes = lWindowParams
    }
    val tvOk = dialog.findViewById(R.id.tvOk) as TextView
    val tvCancel = dialog.findViewById(R.id.tvCancel) as TextView
    val mTitle = dialog.findViewById(R.id.tvTitle) as AppCompatTextView
    mTitle.text = titleText
    val tvMsg = dialog.findViewById(R.id.tvMsg) as TextView
    tvMsg.text = messageText
    tvOk.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    // Cancel mirrors OK: the caller's cancel listener runs first, then the dialog is dismissed.
    tvCancel.setOnClickListener {
        cancelClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}
//location confirmation dialog
fun showLocationConfirmationDialog(activity: Activity?, okClickListner: View.OnClickListener,
                                   cancelClickListner:View.OnClickListener) {
    // A null activity shows nothing and never runs either listener.
    if (activity != null) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_location_confirmation)
        dialog.setCancelable(false)
        dialog.window!!.attributes.windowAnimations = R.style.dialogTheme
        val lWindowParams = WindowManager.LayoutParams()
        val lWindow = dialog.window
        if (lWindow != null) {
            lWindowParams.copyFrom(lWindow.attributes)
            lWindow.setBackgroundDrawable(ColorDrawable(0))
            lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
            lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
            lWindow.attributes = lWindowParams
        }
        val ivDone = dialog.findViewById(R.id.ivDone) as ImageView
        val animation: Animation = AnimationUtils.loadAnimation(activity, R.anim.object_rotate_reverse)
        animation.repeatCount = 3
        ivDone.clearAnimation()
        ivDone.startAnimation(animation)
        val tvOk = dialog.findViewById(R.id.tvOk) as TextView
        val tvCancel = dialog.findViewById(R.id.tvCancel) as TextView
        tvOk.setOnClickListener {
            okClickListner.onClick(it)
            dialog.dismiss()
        }
        tvCancel.setOnClickListener {
            cancelClickListner.onClick(it)
            dialog.dismiss()
        }
        // Showing a dialog on a finishing activity can fail because its window is being torn down;
        // in that case the built dialog is simply never shown.
        if (activity.isFinishing.not()){
            dialog.show()
        }
    }
}

//show theme chooser dialog
fun Context.showThemeChooserDialog(items: Array<String>?, checkedItem: Int, listener: DialogInterface.OnClickListener?) {
    // Built with AlertDialog rather than a custom layout, so no width or background change applies
    // here.
    val builder = AlertDialog.Builder(this, R.style.AlertDialogCustomSetting)
    builder.setTitle(resources.getString(R.string.set_theme))
    // Tapping an item calls listener with the dialog and the item's index but does not close the
    // dialog, so the listener must dismiss it; a checkedItem of -1 leaves no item selected.
    builder.setSingleChoiceItems(items, checkedItem, listener)
    val dialog = builder.create()
    // Outside taps close the chooser without calling the listener.
    dialog.setCanceledOnTouchOutside(true)
    if (!dialog.isShowing) {
        dialog.show()
    }
}

//buy ad free pending dialog
fun showBuyAdFreePendingDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        lWindow.attributes = lWindowParams
    }
    // Set after sizing; from here on only a tap on tvBuy closes this dialog.
    dialog.setCancelable(false)
    val textView = dialog.findViewById(R.id.tvBuy) as AppCompatTextView
    textView.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

//temporary update check dialog
fun Context.showDialogForCheckUpdate() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        lWindow.attributes = lWindowParams
    }
    val updateNowOptionText = dialog.findViewById(R.id.tvUpdateNow) as TextView
    val laterOptionText = dialog.findViewById(R.id.tvLater) as TextView
    // Opens the store first and then cancels, so the dialog is gone when the user comes back.
    updateNowOptionText.setOnClickListener {
        DeviceUtils.openPlayStore(this)
        dialog.cancel()
    }
    laterOptionText.setOnClickListener {
        dialog.cancel()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

//two options dialog with image
fun showTwoOptionsIconDialog(context: Context?, onClickListener: View.OnClickListener,cancelClickListener:View.OnClickListener,
                         messageText: String?, okText:String?, cancelText:String?, srcId: Int) {
    val dialog = Dialog(context!!)
    // Reuses the two-option layout, which must also contain ivDone for the icon lookup below to
    // succeed.
    dialog.setContentView(R.layout.dialog_for_two_options)
    // Unlike showTwoOptionsDialog, this dialog is cancelable, so back closes it without calling
    // either listener.
    dialog.setCancelable(true)
    dialog.window!!.attributes.windowAnimations = R.style.dialogTheme
    val lWindowParams = WindowManager.LayoutParams()
    val lWindow = dialog.window
    if (lWindow != null) {
        lWindowParams.copyFrom(lWindow.attributes)
        lWindow.setBackgroundDrawable(ColorDrawable(0))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        lWindow.attributes = lWindowParams
    }
    val ivDone = dialog.findViewById(R.id.ivDone) as ImageView
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.object_rotate_reverse)
    animation.repeatCount = 3
    // Here the image is set before the animation starts, so the rotation begins on the caller's
    // drawable.
    ivDone.setImageResource(srcId)
    ivDone.clearAnimation()
    ivDone.startAnimation(animation)
    val tvOk = dialog.findViewById(R.id.tvOk) as TextView
    val tvCancel = dialog.findViewById(R.id.tvCancel) as TextView
    // tvTitle keeps its layout text.
    tvOk.text = okText
    // A null okText or cancelText clears the label instead of keeping the layout's text.
    tvCancel.text = cancelText
    val tvMsg = dialog.findViewById(R.id.tvMsg) as TextView
    tvMsg.text = messageText
    tvOk.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        cancelClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}

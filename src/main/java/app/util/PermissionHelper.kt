/*
 * Wraps the platform permission check and request, and builds a two-choice rationale dialog on the
 * shared two-options layout. The open dialog is kept in permissionDialog, so showing a new one
 * first closes the old one, and either button closes it before its listener runs.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.common.module.utils.SCREEN_WIDTH
import com.sm.phonecompatibility.R

/**
 * Runtime permissions: checks, requests, and the one rationale dialog shown at a time.
 */
object PermissionHelper {
    private var permissionDialog: Dialog? = null

    /**
     * True only if each permission is granted; an empty array gives true.
     */
    fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean =
        permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * True while the system would still show its own prompt for one of the permissions.
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun showPermissionDialog(
        context: Context,
        title: String,
        message: String,
        onAcceptClick: View.OnClickListener,
        onDeclineClick: View.OnClickListener,
        dialogIconId: Int
    ) {
        dismissDialog()
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_for_two_options)
        // Back press and outside touch are off, so only a button or dismissDialog closes it.
        dialog.setCancelable(false)
        dialog.window?.let { window ->
            val params = WindowManager.LayoutParams()
            params.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(0))
            // This is 90% of SCREEN_WIDTH; for example, 1080 - 108 = 972 px.
            params.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Writing the copy back is what applies the size.
            window.attributes = params
        }
        dialog.findViewById<ImageView>(R.id.ivDone).setImageResource(dialogIconId)
        dialog.findViewById<TextView>(R.id.tvTitle).text = title
        dialog.findViewById<TextView>(R.id.tvMsg).text = message
        dialog.findViewById<TextView>(R.id.tvOk).setOnClickListener {
            // Closing first means a listener that opens a new dialog keeps it, since the field is
            // already cleared.
            dismissDialog()
            onAcceptClick.onClick(it)
        }
        dialog.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismissDialog()
            onDeclineClick.onClick(it)
        }
        permissionDialog = dialog
        dialog.show()
    }

    fun dismissDialog() {
        // Only a showing dialog is dismissed; the field is cleared either way, so a second call
        // does nothing.
        permissionDialog?.let { if (it.isShowing) it.dismiss() }
        permissionDialog = null
    }
}

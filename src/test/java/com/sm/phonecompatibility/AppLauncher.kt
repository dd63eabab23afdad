/*
 * Seeds the test device's battery broadcast, memory, display HDR types and screen settings before
 * the first screen is built, because screens may read them while being created. Open screens are
 * kept in `screens` as a stack of ActivityControllers, and the top one is `current`.
 * followStartedActivity pushes each newly started screen and pops finished ones, resuming the
 * screen beneath. settle polls in one-second steps, so a chain such as splash to the next screen
 * unfolds without any taps. `answered` stops one permission request from being handled twice, and
 * `shot` numbers the saved pictures so their files sort in step order.
 */
package com.sm.phonecompatibility

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.provider.Settings
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.sm.phonecompatibility.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app on the Robolectric host as a device would (README: "Start the app"): it runs
 * the splash screen, answers permission prompts with Allow, follows every screen the app opens,
 * and taps the view ids given in -Dtaps=a,b,c in order. After each step it prints the screen
 * shown with its visible texts and saves a picture of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * The last controller is the screen shown. Earlier ones are stopped but kept, so popping a
     * finished screen can resume them.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /**
     * Increases by one per picture, so files are named 0-<screen>.png, 1-<screen>.png and so on.
     */
    private var shot = 0
    /**
     * Compared by identity, because lastRequestedPermission keeps returning the same request
     * object until the screen makes a new one.
     */
    private var answered: Any? = null

    /**
     * Throws if `screens` is empty. start adds the splash controller before anything reads this.
     */
    private val current: Activity get() = screens.last().get()

    @Test
    fun start() {
        // Runs first so that WorkManager and the process lifecycle exist before any screen starts.
        AppHost.start()
        // With the battery values below, BatteryInfoActivity would work out a level of 76 from 76
        // of 100, and a temperature of 31.0 from 310 tenths.
        val app = RuntimeEnvironment.getApplication()
        // The device's battery state, which the system keeps as a sticky broadcast.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"))
        // The device's RAM: 6 GB, of which 2.5 GB are free.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo()
            .apply { totalMem = 6144L * 1048576; availMem = 2560L * 1048576 })
        // The display's HDR types and its system settings: adaptive brightness at half, 60 s timeout.
        shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay).setDisplayHdrCapabilities(
            Display.DEFAULT_DISPLAY, 1000f, 500f, 0f,
            Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG)
        // Robolectric keeps these settings in its own store, and any screen reads them back
        // through the same content resolver.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)
        // setup() takes the splash screen through create, start and resume and makes it visible.
        screens.add(Robolectric.buildActivity(SplashActivity::class.java).setup())
        // Settles before the first picture, so the screen the splash leads to is usually the one
        // printed.
        settle()
        show("start")
        // For example, -Dtaps=llDeviceInfo,ivEnd makes two taps, each followed by a settle and a
        // printout. Blank entries are dropped, so an unset property means no taps.
        System.getProperty("taps", "").split(",").filter { it.isNotBlank() }.forEach { name ->
            tap(name.trim())
            settle()
            show("after tapping $name")
        }
    }

    /** Lets 20 seconds pass, answering prompts and following the screens the app opens. */
    private fun settle() {
        // 20 steps of one second of looper time each, about four seconds of real sleep in total.
        repeat(20) {
            // Work on background threads gets real time too.
            Thread.sleep(200)
            // Permissions are granted before screens are followed, so a screen that starts another
            // screen from its permission result is picked up in the same step.
            AppHost.passTime(1)
            allowRequestedPermissions()
            followStartedActivity()
        }
    }

    /**
     * Acts as the user tapping Allow on the newest prompt: it grants every permission in the
     * request and sends the screen an all-granted result.
     */
    private fun allowRequestedPermissions() {
        val request = shadowOf(current).lastRequestedPermission ?: return
        // The same request object means it was already answered in an earlier step.
        if (request === answered) return
        answered = request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // The system's prompt is closed: the screen may ask again.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }
            .setBoolean(current, false)
        // Delivered by hand, because Robolectric shows no system prompt that could return a
        // result.
        current.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
    }

    private fun followStartedActivity() {
        // nextStartedActivity removes the intent it returns, so each started screen is followed
        // once. If a screen starts two in one step, the second is handled in the next step.
        val intent: Intent = shadowOf(current).nextStartedActivity ?: run {
            // Nothing was started. If the top screen has finished and another lies beneath it, the
            // top one is popped, as Back would do. A finishing bottom screen is kept, because the
            // app would be closing.
            if (current.isFinishing && screens.size > 1) {
                screens.removeAt(screens.size - 1).pause().stop().destroy()
                screens.last().resume()
            }
            return
        }
        val className = intent.component?.className
        // An intent with no component, such as a store link or a share chooser, is only printed,
        // never opened.
        if (className == null) {
            // Permission prompts are answered in allowRequestedPermissions.
            if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") {
                println("The app asked the system for: ${intent.action} ${intent.data ?: ""}")
            }
            return
        }
        val previous = screens.last()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(className) as Class<out Activity>
        // Follows the device order: the old screen pauses, the new one resumes, then the old one
        // stops.
        previous.pause()
        screens.add(Robolectric.buildActivity(cls, intent).setup())
        // A screen that called finish() together with its start is destroyed and dropped, so it
        // cannot come back later.
        if (previous.get().isFinishing) {
            previous.stop().destroy()
            screens.remove(previous)
        } else {
            previous.stop()
        }
    }

    private fun tap(name: String) {
        // getIdentifier returns 0 for an unknown name, findViewById(0) finds nothing, and the tap
        // is reported as missing.
        val id = current.resources.getIdentifier(name, "id", current.packageName)
        // A dialog that is showing is searched first, because its views are in a separate window.
        // If the dialog lacks the id, the screen is searched.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val view: View? = dialog?.findViewById<View>(id) ?: current.findViewById(id)
        if (view == null) {
            println("No view '$name' on ${current.javaClass.simpleName}")
            return
        }
        // performClick runs the view's click listener directly, without touch events.
        view.performClick()
    }

    private fun show(step: String) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // The picture shows the dialog's window when one is open, and the screen otherwise.
        val root = dialog?.window?.decorView ?: current.window.decorView
        println("== $step: ${current.javaClass.simpleName}${if (dialog != null) " (dialog shown)" else ""}")
        // The screen's texts are listed even under a dialog, followed by the dialog's own texts
        // with a tag.
        texts(current.window.decorView).forEach { println("   $it") }
        if (dialog != null) texts(root).forEach { println("   [dialog] $it") }
        // Width and height are at least 1, because createBitmap rejects zero sizes, as in a view
        // that has not been laid out yet.
        val picture = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory. For example, the first picture of a
        // splash screen is target/screens/0-SplashActivity.png.
        val file = File("target/screens/${shot++}-${current.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.path}")
    }

    /**
     * Walks the tree depth-first, skipping hidden subtrees entirely. Any TextView, including its
     * subclasses such as buttons, adds its text unless that text is blank.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

// Stand-in for the cameraview library's CameraView (a camera device can't be had here): the
// preview is a plain frame, and a picture taken while it runs is that frame as a JPEG.
package com.google.android.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.util.AttributeSet
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    abstract class Callback {
        open fun onCameraOpened(cameraView: CameraView) {}
        open fun onCameraClosed(cameraView: CameraView) {}
        open fun onPictureTaken(cameraView: CameraView, data: ByteArray) {}
    }

    private val callbacks = mutableListOf<Callback>()
    private var opened = false

    var facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK
        set(value) {
            field = value
            // Changing facing here only recolors the frame, whereas the library reopens the camera
            // on the chosen side.
            setBackgroundColor(if (value == Camera.CameraInfo.CAMERA_FACING_FRONT) Color.DKGRAY else Color.BLACK)
        }

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun start() {
        opened = true
        post { callbacks.forEach { it.onCameraOpened(this) } }
    }

    fun stop() {
        if (!opened) return
        opened = false
        callbacks.forEach { it.onCameraClosed(this) }
    }

    fun takePicture() {
        // Before start this stub returns silently, whereas the library throws
        // IllegalStateException.
        if (!opened) return
        val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        val data = out.toByteArray()
        post { callbacks.forEach { it.onPictureTaken(this, data) } }
    }
}

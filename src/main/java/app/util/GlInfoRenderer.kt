/*
 * Captures the GPU's renderer, vendor and version strings when a GLSurfaceView creates its
 * surface, and saves them in AppPref under RENDERER, VENDOR and VERSION. It draws nothing; the
 * view only supplies a GL context.
 */
package app.util

import android.opengl.GLSurfaceView
import com.common.module.storage.AppPref
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GlInfoRenderer : GLSurfaceView.Renderer {

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {

        AppPref.getInstance()
            .setValue("RENDERER", gl!!.glGetString(GL10.GL_RENDERER))

        AppPref.getInstance()
            .setValue(
                "VENDOR",
                gl.glGetString(GL10.GL_VENDOR)
            )

        AppPref.getInstance()
            .setValue("VERSION", gl.glGetString(GL10.GL_VERSION))
    }

    override fun onDrawFrame(gl: GL10?) {

    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {

    }
}

package com.sm.phonecompatibility

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScratchAllTest {
    @Test
    fun all() {
        AppHost.start()
        val names = System.getProperty("acts", "").split(",").filter { it.isNotBlank() }
        for (n in names) {
            try {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName("com.sm.phonecompatibility.activities.$n") as Class<out Activity>
                val c = Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup()
                AppHost.passTime(6)
                c.pause().stop().destroy()
                println("OK $n")
            } catch (t: Throwable) {
                println("FAIL $n: $t")
                t.stackTrace.filter { it.className.startsWith("com.sm") || it.className.startsWith("app.") || it.className.startsWith("base.") }.take(4).forEach { println("     at $it") }
                var c = t.cause
                while (c != null) { println("   cause: $c"); c.stackTrace.filter { it.className.startsWith("com.sm") || it.className.startsWith("app.") }.take(3).forEach { println("     at $it") }; c = c.cause }
            }
        }
    }
}

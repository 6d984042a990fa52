package com.maven.mavenflip

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.graphics.drawable.ColorDrawable
import androidx.core.graphics.ColorUtils
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.maven.mavenflip.stub.ContentServiceStub
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: the content-service stand-in runs on a free port and the app points at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    /** The view-model factory keeps the first app it is given; each test has an app of its own. */
    @Before
    fun freshFactory() = AndroidViewModelFactory::class.java.getDeclaredField("sInstance").run { isAccessible = true; set(null, null) }

    /** Lets the app's queued service calls finish and their results reach the main thread, until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            app.executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The texts that [root] shows. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** The contrast of [v]'s text with the first solid colour behind it. */
    fun contrast(v: View): Double {
        var p = v
        while ((p.background as? ColorDrawable)?.alpha != 255) p = p.parent as View
        return ColorUtils.calculateContrast((v as TextView).currentTextColor, (p.background as ColorDrawable).color)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startService() {
            if (System.getProperty("mavenflip.service") == null) {
                val port = ContentServiceStub.start(0).address.port
                System.setProperty("mavenflip.service", "http://127.0.0.1:$port/")
            }
        }
    }
}

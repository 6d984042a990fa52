/*
 * Screenshots the two main screens. Each test passes one activity class to launch, which shows the
 * activity, waits until its window holds more than five texts, saves the drawn window as
 * target/<simple name>.png and prints those texts joined by " | ".
 */
package com.maven.mavenflip

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts each launcher activity against the content-service stand-in, saves target/<activity>.png and prints its texts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : AppTest() {

    private fun launch(type: Class<out Activity>) {
        val activity = Robolectric.buildActivity(type).setup().visible().get()
        val decor = activity.window.decorView
        waitFor { texts(decor).size > 5 }
        // createBitmap throws if the decor view has zero width or height, so the window must have
        // been laid out by this point.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // The canvas only receives real pixels because the class runs in Robolectric's native
        // graphics mode.
        decor.draw(Canvas(bitmap))
        File("target/${type.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.simpleName}: ${texts(decor).joinToString(" | ")}")
    }

    @Test
    fun bottomBarMain() = launch(NeoFlipMainActivity::class.java)

    @Test
    fun drawerMain() = launch(NeoFlipHarpersMainActivity::class.java)
}

/*
 * Checks app-wide behaviour against the stub. Both launcher activities fill their home from the
 * service, and the catalogue sync stores publications and editions in the read-only datasource.
 * The dark mode follows the device only until it is toggled. OfflineStartTest repeats a start with
 * the service out of reach.
 */
package com.maven.mavenflip

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

class CoreTest : AppTest() {

    @Test
    fun eachLauncherOpensOnItsHomeWithServiceContent() {
        val main = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup().get()
        waitFor { "Nova exposição no museu" in texts(main.window.decorView) }
        assertTrue("Aurora nº 13" in texts(main.window.decorView))
        val drawer = Robolectric.buildActivity(NeoFlipHarpersMainActivity::class.java).setup().get()
        waitFor { "Corrida da cidade" in texts(drawer.window.decorView) }
    }

    @Test
    fun catalogueSyncStoresPublicationsAndEditions() {
        val data = app.datasourceReadonly
        // No activity is built here, so the app itself must start the sync. The wait ends once
        // both publications are stored.
        waitFor { data.allPublish.size == 2 }
        val issue = data.getIssueByEd("aurora-13")
        assertEquals("Aurora nº 13", issue.titulo)
        assertEquals("aurora", issue.cd)
        assertEquals("Revista Aurora", data.getPublish(issue.idPublish).titulo)
        assertEquals(listOf("aurora-14", "aurora-13", "aurora-12"), data.getIssuesByPublish(issue.idPublish).map { it.ed })
        // An unknown ed or publication id gives null rather than throwing.
        assertNull(data.getIssueByEd("aurora-99"))
        assertNull(data.getPublish(99))
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeTakesTheDeviceModeOnceAndTheToggleFlipsIt() {
        // The night qualifier makes the device dark, and the first activity takes that mode.
        val activity = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup().get()
        val bar = activity.findViewById<View>(R.id.layoutTopBar)
        assertTrue(DarkModeUtil.isDarkMode(app))
        assertEquals(ContextCompat.getColor(app, R.color.neoFlipBackColorDarkToolbar), (bar.background as ColorDrawable).color)
        activity.findViewById<View>(R.id.imgDarkMode).performClick()
        assertFalse(DarkModeUtil.isDarkMode(app))
        assertEquals(ContextCompat.getColor(app, R.color.neoFlipBackColorToolbar), (bar.background as ColorDrawable).color)
        // A second activity keeps the toggled light mode, so the device mode is read only once.
        Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup()
        assertFalse(DarkModeUtil.isDarkMode(app))
    }
}

/**
 * Points the service address away from the stub, to check that a start without service keeps the
 * activity open and stores nothing.
 */
class OfflineStartTest : AppTest() {

    @Test
    fun appOpensWithTheServiceDown() {
        val activity = Robolectric.buildActivity(NeoFlipHarpersMainActivity::class.java).setup().get()
        waitFor { true }
        assertTrue(app.datasourceReadonly.allPublish.isEmpty())
        assertFalse(activity.isFinishing)
    }

    companion object {
        private var address: String? = null

        /**
         * JUnit runs AppTest's startService before this method, so the stub's address is saved
         * here and restored after the class.
         */
        @JvmStatic
        @BeforeClass
        fun serviceDown() {
            address = System.getProperty("mavenflip.service")
            System.setProperty("mavenflip.service", "http://127.0.0.1:1/")
        }

        @JvmStatic
        @AfterClass
        fun serviceUp() {
            // address is non-null here, because startService set the property before serviceDown
            // saved it.
            System.setProperty("mavenflip.service", address!!)
        }
    }
}

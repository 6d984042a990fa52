/*
 * Checks the text-mode screen for edition aurora-12. open waits until the datasource has the
 * issue, starts NeoFlipSubjectActivity with it, and waits until the article list holds three rows.
 * The helpers then read that list, tap rows to open an article and click buttons by id. After
 * going back from an article, tests wait for the three rows to return before tapping again.
 */
package com.maven.mavenflip

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import org.junit.Assert.*
import java.util.TimeZone
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The edition's text mode: articles, text size, favourite, share, dark mode, back to the reader. */
class SubjectTest : AppTest() {

    /**
     * Set by open. Every helper reads it, so each test calls open first.
     */
    private lateinit var activity: NeoFlipSubjectActivity

    private fun open() {
        waitFor { app.datasourceReadonly.getIssueByEd("aurora-12") != null }
        val issue = app.datasourceReadonly.getIssueByEd("aurora-12")
        val intent = Intent(app, NeoFlipSubjectActivity::class.java).putExtra("issue", issue)
        activity = Robolectric.buildActivity(NeoFlipSubjectActivity::class.java, intent).setup().get()
        waitFor { shown() }
    }

    /**
     * True only when the list is found and its adapter holds three items. It is null-safe, so it
     * can be polled while the list is not in the layout.
     */
    private fun shown() = list()?.adapter?.itemCount == 3

    private fun list() = activity.findViewById<RecyclerView>(R.id.recyclerSubject)
    /**
     * Gives an empty list rather than null when the list is not found, so rows().size can be
     * polled.
     */
    private fun rows() = list()?.let { texts(it) } ?: emptyList()
    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id)
    /**
     * Only bound positions have a view holder, so the !! fails for a row that is not laid out.
     */
    private fun row(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * textSize is in pixels. At Robolectric's default medium density and a font scale of 1, pixels
     * equal sp.
     */
    private fun rowSize() = row(0).findViewById<TextView>(R.id.txtRow).textSize

    private fun tap(i: Int) {
        row(i).performClick()
        // The article text view existing is what marks the article as open.
        waitFor { text(R.id.txtSubjectText) != null }
    }

    @Test
    fun showsTitleAppNameDateAndArticles() {
        // Fixes the default zone, three hours behind UTC, before the date row is formatted.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        open()
        assertEquals("January 15, 2024", text(R.id.layoutData).text.toString())
        assertEquals("Aurora nº 12", text(R.id.txtTitle).text.toString())
        assertEquals(activity.getString(R.string.app_name), text(R.id.txtStatus).text.toString())
        assertEquals(listOf("Festival de verão", "Entrevista", "Receitas"), rows())
    }

    @Test
    fun articleThenBackToListThenClose() {
        open()
        tap(1)
        assertEquals("Entrevista", text(R.id.txtSubjectTitle).text.toString())
        assertTrue(text(R.id.txtSubjectText).text.startsWith("Entrevista com a pintora"))
        // System back from the article returns to the three-row list, and it is done twice to see
        // that this repeats.
        repeat(2) {
            activity.onBackPressedDispatcher.onBackPressed()
            waitFor { rows().size == 3 }
            tap(1)
        }
        // imgBack first leaves the article without finishing. Pressed on the list, it finishes the
        // activity.
        click(R.id.imgBack)
        waitFor { rows().size == 3 }
        assertFalse(activity.isFinishing)
        click(R.id.imgBack)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun textSizeStepsOnListAndArticle() {
        open()
        // Four increases reach 22 and one decrease gives 20, a step of 2. That size carries into
        // the article, where three decreases end at 16, not 14, while the title reads 22.
        repeat(4) { click(R.id.imgMoreSize) }
        assertEquals(22f, rowSize())
        click(R.id.imgLessSize)
        assertEquals(20f, rowSize())
        tap(2)
        assertEquals(20f, text(R.id.txtSubjectText).textSize)
        repeat(3) { click(R.id.imgLessSize) }
        assertEquals(16f, text(R.id.txtSubjectText).textSize)
        assertEquals(22f, text(R.id.txtSubjectTitle).textSize)
    }

    @Test
    fun favouriteShareAndDarkMode() {
        open()
        val db = app.datasourceReadonly
        click(R.id.imgFavorite)
        // The text-mode favourite is stored under page id -1 for the edition. After the second
        // click, the two-argument isFavorite is false.
        assertTrue(db.isFavorite("aurora", "aurora-12", -1))
        click(R.id.imgFavorite)
        assertFalse(db.isFavorite("aurora", "aurora-12"))

        click(R.id.imgShare)
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text ends with a space followed by the edition's link.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(" https://ler.exemplo.org/aurora/12"))

        val moon = activity.findViewById<android.widget.ImageView>(R.id.imgDarkMode)
        val dark = DarkModeUtil.isDarkMode(activity)
        click(R.id.imgDarkMode)
        assertEquals(!dark, DarkModeUtil.isDarkMode(activity))
        // After toggling, the icon is the moon when leaving dark mode and the bright one when
        // entering it.
        assertEquals(if (dark) R.drawable.ic_neoflip_harpers_moon else R.drawable.ic_neoflip_harpers_bright,
            shadowOf(moon.drawable).createdFromResId)
    }

    @Test
    fun editionButtonBringsReaderToFrontAtArticlePage() {
        open()
        tap(2)
        click(R.id.imgEdition)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NeoFlipHarpersEditionActivity::class.java.name, intent.component!!.className)
        // REORDER_TO_FRONT brings an existing reader forward instead of stacking a new one, and cd
        // and ed identify the edition.
        assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        assertEquals("aurora-12", intent.getStringExtra("ed"))
        assertEquals("aurora", intent.getStringExtra("cd"))
    }

    @Test
    fun darkModeAndItsToggleKeepTextsReadable() {
        // Each pass checks every text's contrast and then toggles, so the texts are checked once
        // in dark mode and once in light mode.
        DarkModeUtil.setDarkMode(app, true)
        open()
        repeat(2) {
            listOf(R.id.txtTitle, R.id.txtStatus, R.id.layoutData, R.id.txtRow).forEach { assertTrue(contrast(text(it)) >= 3) }
            click(R.id.imgDarkMode)
        }
    }

    @Test
    fun forceListEventScrollsOrReturnsToList() {
        // A screen 250dp high, on which the test expects row 2 to become fully visible only after
        // the scroll event.
        RuntimeEnvironment.setQualifiers("h250dp")
        open()
        val lm = { list().layoutManager as LinearLayoutManager }
        assertEquals(0, lm().findFirstCompletelyVisibleItemPosition())
        // The event with index 2 scrolls the list until row 2 is completely visible.
        EventService.post(EventForceListSubject(2))
        waitFor { lm().findLastCompletelyVisibleItemPosition() == 2 }
        tap(2)
        // While an article is open, the event with index 1 brings the list back with row 1 as the
        // first visible row.
        EventService.post(EventForceListSubject(1))
        waitFor { shown() }
        assertEquals(1, lm().findFirstVisibleItemPosition())
    }
}

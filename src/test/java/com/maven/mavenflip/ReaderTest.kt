/*
 * Drives the edition reader and the screens it opens through Robolectric, checking pager position,
 * banners, favourites, downloads and speech against the app's datasource. These screens are the
 * search, index and accessibility sheets, text mode and global search. open builds the reader
 * intent from an edition key and an optional page id. sheet, see, find and click locate views by
 * id or visible text. next pops the intents the activities start, and the tests launch those with
 * start to follow a flow across screens. A screen turn is simulated with setQualifiers followed by
 * a direct onConfigurationChanged call on the same activity. Speech runs through the shadow
 * TextToSpeech, whose init listener the tests call themselves.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.*
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.*
import com.maven.mavenflip.view.activity.neoflipHarpers.*
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectListFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** The reader (issue #3). */
class ReaderTest : AppTest() {
    /**
     * This is a getter, so each use reads app.datasourceReadonly afresh. The tests also write
     * through it (savePages, setDownloadStatus, raw deletes) to set up database state.
     */
    private val ds get() = app.datasourceReadonly
    private val shown = listOf(View.VISIBLE, View.VISIBLE)
    private val hidden = listOf(View.GONE, View.GONE)

    /**
     * The cd extra is the part of ed before the first '-', so "aurora-12" gives cd "aurora"; an ed
     * without '-' is used whole. pageId is only put when it is given, so without it the extra is
     * absent rather than zero.
     */
    private fun open(ed: String, pageId: Int? = null): NeoFlipHarpersEditionActivity {
        waitFor { true }
        val i = Intent(app, NeoFlipHarpersEditionActivity::class.java).putExtra("cd", ed.substringBefore('-')).putExtra("ed", ed)
        pageId?.let { i.putExtra("pageId", it) }
        return start(NeoFlipHarpersEditionActivity::class.java, i).also { waitFor { true } }
    }

    /**
     * setup() runs create, start, postCreate and resume, and makes the activity visible.
     */
    private fun <A : Activity> start(type: Class<A>, i: Intent): A = Robolectric.buildActivity(type, i).setup().get()
    private fun v(a: Activity, id: Int): View = a.findViewById(id)
    private fun pager(a: Activity) = a.findViewById<ViewPager>(R.id.viewPager)
    /**
     * Gives the resource id that the ImageView's current drawable was created from, as Robolectric
     * records it, so icons can be compared with R.drawable constants.
     */
    private fun icon(a: Activity, id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Takes the oldest started intent off the activity's queue. Each call consumes one, so a
     * second call sees the next intent, or null.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Returns the shadow of the most recently created TextToSpeech. Once the app makes a new
     * engine, this returns the new one.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private fun banners(a: Activity) = listOf(v(a, R.id.imgBannerTop).visibility, v(a, R.id.imgBannerBottom).visibility)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Clicks the bottom-bar item nav, then looks id up in the latest dialog, so the click must
     * have opened a dialog. Callers use the returned view both to check it and to click it.
     */
    private fun sheet(a: Activity, nav: Int, id: Int) = v(a, nav).performClick().let { dialog().findViewById<View>(id) }

    private fun d(a: Activity) = a.window.decorView
    private fun title(a: Activity) = (v(a, R.id.txtTitle) as TextView).text.toString()
    /**
     * Waits until the text appears, then searches again for the result, because let ignores
     * waitFor's value. The !! fails if the view vanished in between.
     */
    private fun see(root: View, text: String) = waitFor { find(root, text) != null }.let { find(root, text)!! }

    /**
     * Searches depth-first, children in order, and returns the first TextView (EditText included)
     * whose text contains the string. A short word therefore also matches a longer line.
     */
    private fun find(root: View, text: String): View? = when {
        root is TextView && root.text.contains(text) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Climbs from the matching TextView to the nearest ancestor that has a click listener, such as
     * a list row. If no ancestor has one, the cast of a parent that is not a View fails and the
     * test errors.
     */
    private fun click(root: View, text: String) {
        var x = see(root, text)
        while (!x.hasOnClickListeners()) x = x.parent as View
        x.performClick()
        waitFor { true }
    }

    @Test
    fun opensEditionFromDatabaseCatalogueOrService() {
        // Page id 1204 opens at pager item 3 with both banners shown, while horizonte-7 opens with
        // both hidden.
        val r = open("aurora-12", 1204)
        assertEquals("Aurora nº 12", title(r))
        assertEquals(3, pager(r).currentItem)
        assertEquals(shown, banners(r))
        assertEquals(hidden, banners(open("horizonte-7")))
        val h8 = ds.getIssueByEd("horizonte-8")
        // One saved page plus download status 100 make the reader show exactly that page, so the
        // adapter count is 1.
        ds.savePages(h8.dbId, listOf(Page(2802, "x.zip", "y")), emptyList())
        ds.setDownloadStatus(h8.dbId, 100)
        val h = open("horizonte-8")
        assertEquals(1, pager(h).adapter!!.count)
        // With aurora-13's issue row deleted, the reader still finds its title and puts page 1302
        // at item 1.
        ds.writableDatabase.delete("issue", "ed = ?", arrayOf("aurora-13"))
        val u = open("aurora-13", 1302)
        assertEquals("Aurora nº 13", title(u))
        assertEquals(1, pager(u).currentItem)
        v(u, R.id.nav_edition_search).performClick()
        val s = start(NeoFlipHarpersEditionSearchActivity::class.java, next(u))
        s.findViewById<EditText>(R.id.txtSearch).setText("cidade")
        v(s, R.id.imgSearch).performClick()
        see(d(s), "Roteiro")
        // setQualifiers only changes the resources' configuration, and the reader hears of the
        // turn through the direct onConfigurationChanged call. With a single page, landscape gives
        // item 0.
        RuntimeEnvironment.setQualifiers("+land")
        h.onConfigurationChanged(app.resources.configuration)
        assertEquals(0, pager(h).currentItem)
    }

    @Test
    fun editionWithoutPagesOrServiceDownShowsMessage() {
        // aurora-14 has no pages, so the pager gets no adapter and a toast says so. The later turn
        // to landscape must not throw.
        val r = open("aurora-14")
        assertNull(pager(r).adapter)
        assertEquals("Não há páginas para mostrar", toast())
        RuntimeEnvironment.setQualifiers("+land")
        r.onConfigurationChanged(app.resources.configuration)
        // The base URL is pointed at loopback port 1, where the test expects requests to fail.
        // aurora-12 then also gets no adapter, and the service error toast appears.
        app.baseUrl = "http://127.0.0.1:1/"
        assertNull(pager(open("aurora-12")).adapter)
        assertEquals(app.getString(R.string.neoflip2_error_service), toast())
    }

    @Test
    fun pageTapTogglesBannersAndLandscapeShowsTwoPages() {
        val r = open("aurora-12", 1204)
        // Each tap on the page toggles both banners.
        pager(r).getChildAt(0).performClick()
        assertEquals(hidden, banners(r))
        pager(r).getChildAt(0).performClick()
        assertEquals(shown, banners(r))
        // In landscape, the four pages of aurora-12 become three pager items and item 3 becomes
        // item 2, with the banners hidden. Back in portrait, item 3 and the banners return.
        RuntimeEnvironment.setQualifiers("+land")
        r.onConfigurationChanged(app.resources.configuration)
        assertEquals(3, pager(r).adapter!!.count)
        assertEquals(2, pager(r).currentItem)
        assertEquals(hidden, banners(r))
        RuntimeEnvironment.setQualifiers("+port")
        r.onConfigurationChanged(app.resources.configuration)
        assertEquals(3, pager(r).currentItem)
        assertEquals(shown, banners(r))
    }

    @Test
    fun twoPageModeActsOnTheShownPages() {
        RuntimeEnvironment.setQualifiers("+land")
        val r = open("aurora-12", 1204)
        assertEquals(2, pager(r).currentItem)
        // The reader was opened already in landscape at page 1204, and the favourite goes to page
        // 1204 while the pager sits on item 2.
        v(r, R.id.imgFavorite).performClick()
        assertTrue(ds.isFavorite("aurora", "aurora-12", 1204))
        val h = open("horizonte-7")
        sheet(h, R.id.nav_edition_index, R.id.tabLayout)
        // Choosing "Desporto" in the index sheet moves horizonte-7's landscape pager to item 1.
        click(dialog().window!!.decorView, "Desporto")
        assertEquals(1, pager(h).currentItem)
        sheet(h, R.id.nav_accessibility, R.id.imgSpeech).performClick()
        v(h, R.id.btnReadUntilEndPage).performClick()
        waitFor { true }
        // The test starts speech by calling the engine's init listener with SUCCESS itself. Only
        // the first word of each utterance is compared: reading until the end from item 1 must
        // speak three texts, starting Preços, Equipa and Previsão:.
        val t = tts().apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        waitFor { v(h, R.id.layoutPlayer).visibility == View.GONE }
        assertEquals(listOf("Preços", "Equipa", "Previsão:"), t.spokenTextList.map { it.substringBefore(' ') })
    }

    @Test
    fun downloadsCancelsAndRemovesEdition() {
        val r = open("aurora-12")
        // An update for horizonte-7 is posted first. The checks that follow expect aurora-12's
        // download controls to react only to its own download.
        EventBus.getDefault().post(EventDownloadUpdated(100, "horizonte-7"))
        val id = ds.getIssueByEd("aurora-12").dbId
        val dir = File(app.filesDir, "issues/$id")
        // A first tap starts the download and shows its progress layout. Tapping that layout
        // cancels it, and the icon goes back to the download one.
        v(r, R.id.imgDownload).performClick()
        assertEquals(View.VISIBLE, v(r, R.id.layoutDownload).visibility)
        v(r, R.id.layoutDownload).performClick()
        assertEquals(R.drawable.ic_neoflip_harpers_download, icon(r, R.id.imgDownload))
        v(r, R.id.imgDownload).performClick()
        // Once the download finishes, the icon turns to remove. The four pages then exist both as
        // database rows and as four files under filesDir/issues/<dbId>.
        waitFor { icon(r, R.id.imgDownload) == R.drawable.ic_neoflip_harpers_remove_edition }
        assertEquals(4, ds.getAllPage(id, false).size)
        assertEquals(4, dir.list()!!.size)
        // Removing asks for confirmation. The positive button deletes the folder and the page rows
        // and resets the download status to 0.
        v(r, R.id.imgDownload).performClick()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !dir.exists() }
        assertTrue(ds.getAllPage(id, false).isEmpty())
        assertEquals(0, ds.getIssueByEd("aurora-12").downloadStatus)
        assertEquals(R.drawable.ic_neoflip_harpers_download, icon(r, R.id.imgDownload))
    }

    @Test
    fun favouriteTogglesPerPageAndShareSendsLink() {
        val r = open("aurora-12", 1202)
        // Favourites are kept per page id, and the selected icon shows while page 1202 is a
        // favourite.
        v(r, R.id.imgFavorite).performClick()
        assertTrue(ds.isFavorite("aurora", "aurora-12", 1202))
        assertEquals(R.drawable.ic_neoflip_nd_favorite_selected, icon(r, R.id.imgFavorite))
        v(r, R.id.imgFavorite).performClick()
        assertFalse(ds.isFavorite("aurora", "aurora-12", 1202))
        // Share starts a chooser whose EXTRA_INTENT carries text ending in the edition's link.
        v(r, R.id.imgShare).performClick()
        val share = next(r).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://ler.exemplo.org/aurora/12"))
    }

    @Test
    fun indexSheetMovesReaderToPage() {
        val r = open("aurora-12")
        val tabs = sheet(r, R.id.nav_edition_index, R.id.tabLayout) as TabLayout
        // The index dialog's tab layout holds two tabs, Índice and Páginas.
        assertEquals(listOf("Índice", "Páginas"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // Choosing "Receitas" moves the reader to item 3 and dismisses the dialog.
        click(dialog().window!!.decorView, "Receitas")
        assertEquals(3, pager(r).currentItem)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun searchFromBottomBarReturnsToPage() {
        val r = open("aurora-12")
        v(r, R.id.nav_edition_search).performClick()
        // req is kept so the search screen's result can be handed back to the reader later.
        val req = next(r)
        val s = start(NeoFlipHarpersEditionSearchActivity::class.java, req)
        val field = s.findViewById<EditText>(R.id.txtSearch)
        // A search of one letter is refused with a toast asking for more letters.
        field.setText("m")
        v(s, R.id.imgSearch).performClick()
        assertEquals(s.getString(R.string.neoflip2_at_least_search_letters), toast())
        field.setText("mercado")
        v(s, R.id.imgSearch).performClick()
        val text = (see(d(s), "pintora") as TextView).text as Spanned
        // single() requires exactly one bold span, and that span must cover the searched word.
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals("mercado", text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))
        click(d(s), "pintora")
        // The finished search's result code and intent are passed to the reader by hand with
        // receiveResult. The reader then sits at item 1.
        shadowOf(r).receiveResult(req, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        assertEquals(1, pager(r).currentItem)
        v(r, R.id.nav_edition_search).performClick()
        // A new search screen opened from the same reader shows the previous results and query.
        val s2 = start(NeoFlipHarpersEditionSearchActivity::class.java, next(r))
        see(d(s2), "pintora")
        val field2 = s2.findViewById<EditText>(R.id.txtSearch)
        assertEquals("mercado", field2.text.toString())
        v(s2, R.id.imgSearch).performClick()
        // On this reopened screen, pressing imgSearch empties the field.
        assertEquals("", field2.text.toString())
        v(s2, R.id.imgVoice).performClick()
        // Answering the voice button's recognition intent with RESULT_OK and the word "sopa" fills
        // the field and lists "abóbora".
        shadowOf(s2).receiveResult(next(s2), Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("sopa")))
        see(d(s2), "abóbora")
        assertEquals("sopa", field2.text.toString())
    }

    @Test
    fun accessibilitySheetSwitchesDarkModeAndOpensTextMode() {
        val r = open("aurora-12")
        val dark = DarkModeUtil.isDarkMode(r)
        sheet(r, R.id.nav_accessibility, R.id.imgDarkMode).performClick()
        assertEquals(!dark, DarkModeUtil.isDarkMode(r))
        // Toggling dark mode flips DarkModeUtil's state and repaints layoutMain: #FAFAFA after
        // leaving dark mode, #212121 after entering it.
        assertEquals(Color.parseColor(if (dark) "#FAFAFA" else "#212121"), (v(r, R.id.layoutMain).background as ColorDrawable).color)
        sheet(r, R.id.nav_accessibility, R.id.imgTextMode).performClick()
        // Text mode is started with the Issue as a Serializable extra named issue.
        assertEquals("aurora-12", (next(r).getSerializableExtra("issue") as Issue).ed)
    }

    @Test
    fun readsPageOrUntilEndAloudAndStops() {
        val r = open("aurora-12", 1202)
        val player = v(r, R.id.layoutPlayer)
        fun speak() = sheet(r, R.id.nav_accessibility, R.id.imgSpeech).performClick().also { waitFor { true } }
        speak()
        assertEquals(View.VISIBLE, player.visibility)
        val page = tts().apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        waitFor { player.visibility == View.GONE }
        // Reading only the current page (1202) speaks one text, starting with Entrevista.
        assertEquals(listOf("Entrevista"), page.spokenTextList.map { it.substringBefore(' ') })
        sheet(r, R.id.nav_accessibility, R.id.imgSpeech).performClick()
        // Reading until the end from page 1202 speaks two texts, Entrevista then Receitas. It
        // shows the cannot-play toast and leaves the pager at item 3.
        v(r, R.id.btnReadUntilEndPage).performClick()
        waitFor { true }
        val end = tts().apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        waitFor { player.visibility == View.GONE }
        assertEquals(app.getString(R.string.neoflip_cant_play_content), toast())
        assertEquals(listOf("Entrevista", "Receitas"), end.spokenTextList.map { it.substringBefore(' ') })
        assertEquals(3, pager(r).currentItem)
        speak()
        // Stop hides the player and shuts the engine down.
        v(r, R.id.imgStop).performClick()
        assertEquals(View.GONE, player.visibility)
        assertTrue(tts().isShutdown)
        // For each start item, waitFor holds until tts() differs from the previous engine, so the
        // init listener is called on a new engine rather than on the one shut down. Item 0 speaks
        // one text starting with A, and item 2 one starting with Receitas.
        for ((at, words) in listOf(0 to listOf("A"), 2 to listOf("Receitas"))) {
            val last = tts()
            pager(r).currentItem = at
            speak()
            waitFor { tts() != last }
            val t = tts().apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
            waitFor { player.visibility == View.GONE }
            assertEquals(words, t.spokenTextList.map { it.substringBefore(' ') })
        }
    }

    @Test
    fun globalSearchFromMainScreensOpensReaderAtPage() {
        // The search buttons on both main screens open the global search activity.
        for (main in listOf(NeoFlipMainActivity::class.java, NeoFlipHarpersMainActivity::class.java)) {
            val m = start(main, Intent())
            v(m, R.id.imgSearch).performClick()
            assertEquals(NeoFlipHarpersGlobalSearchActivity::class.java.name, next(m).component!!.className)
        }
        val g = start(NeoFlipHarpersGlobalSearchActivity::class.java, Intent())
        g.findViewById<EditText>(R.id.txtSearch).setText("cidade")
        v(g, R.id.imgSearch).performClick()
        see(d(g), "Roteiro")
        // Searching "cidade" across editions gives four result rows. Tapping Roteiro starts the
        // reader with cd aurora, ed aurora-13 and page id 1302.
        assertEquals(4, g.findViewById<RecyclerView>(R.id.recyclerSearch).adapter!!.itemCount)
        click(d(g), "Roteiro")
        val reader = next(g)
        assertEquals(listOf("aurora", "aurora-13", 1302), listOf(reader.getStringExtra("cd"), reader.getStringExtra("ed"), reader.getIntExtra("pageId", 0)))
    }

    @Test
    fun textModeGoEditionMovesReaderToArticlePage() {
        val r = open("aurora-12")
        sheet(r, R.id.nav_accessibility, R.id.imgTextMode).performClick()
        val s = start(NeoFlipSubjectActivity::class.java, next(r))
        click(d(s), "Receitas")
        // The edition button in text mode starts a reader intent, yet the open reader is already
        // at item 3 before that intent is launched. A new reader started from the intent also
        // opens at item 3, showing the edition's title.
        v(s, R.id.imgEdition).performClick()
        val again = next(s)
        assertEquals(NeoFlipHarpersEditionActivity::class.java.name, again.component!!.className)
        assertEquals(3, pager(r).currentItem)
        val n = start(NeoFlipHarpersEditionActivity::class.java, again).also { waitFor { true } }
        assertEquals("Aurora nº 12", title(n))
        assertEquals(3, pager(n).currentItem)
    }

    @Test
    fun textModeOpensAtTheReadersArticle() {
        val r = open("aurora-12", 1203)
        sheet(r, R.id.nav_accessibility, R.id.imgTextMode).performClick()
        val i = next(r)
        // The reader at page 1203 asks text mode to jump to article 1.
        assertEquals(1, i.getIntExtra("jumpTo", -1))
        val s = start(NeoFlipSubjectActivity::class.java, i)
        click(d(s), "Festival")
        // Text mode is already open. Moving the reader to item 3 and pressing text mode again sets
        // jumpTo 2 on the open activity's list fragment tagged Frag, without the second intent
        // being started.
        pager(r).currentItem = 3
        sheet(r, R.id.nav_accessibility, R.id.imgTextMode).performClick()
        waitFor { (s.supportFragmentManager.findFragmentByTag("Frag") as? NeoFlipSubjectListFragment)?.jumpTo == 2 }
    }

    @Test
    fun titlesAndChosenTabReadInBothModes() {
        for (dark in listOf(true, false)) {
            // Dark mode is set before each reader opens and stays set for every screen opened in
            // the same pass.
            DarkModeUtil.setDarkMode(app, dark)
            val r = open("aurora-12")
            v(r, R.id.nav_edition_search).performClick()
            val s = start(NeoFlipHarpersEditionSearchActivity::class.java, next(r))
            val m = start(NeoFlipMainActivity::class.java, Intent())
            v(m, R.id.nav_library).performClick()
            waitFor { true }
            // Material bottom-bar items show their large label view when selected, and the library
            // item was just clicked.
            val label = { id: Int -> v(m, id).findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_large_label_view) }
            for (text in listOf(v(r, R.id.txtTitle), v(s, R.id.txtTitle), v(m, R.id.txtListTitle), label(R.id.nav_library)))
                assertTrue(contrast(text) >= 3)
            // The selected library label must differ in colour from the home label.
            assertNotEquals(label(R.id.nav_home).currentTextColor, label(R.id.nav_library).currentTextColor)
        }
    }
}

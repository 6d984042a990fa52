/*
 * Drives the bottom-bar main activity against the content-service stub. Each test starts from a
 * home screen filled with service content, then taps views or visible texts. After each tap it
 * waits for a condition on the tagged content fragment, the back arrow, the bottom bar or the
 * texts on screen. Started activities are checked through their intents, which the shadow hands
 * out one at a time.
 */
package com.maven.mavenflip

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.util.SpotifyUtil
import com.maven.mavenflip.view.activity.neoflip.*
import com.maven.mavenflip.view.fragment.neoflip.*
import com.maven.mavenflip.view.fragment.neoflipHarpers.*
import com.spotify.sdk.android.auth.AuthorizationResponse
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The main screen with its bottom bar. */
class BottomMainTest : AppTest() {
    /**
     * Built here but only created in start, so each test gets a fresh activity.
     */
    private val ctl = Robolectric.buildActivity(NeoFlipMainActivity::class.java)
    private val a get() = ctl.get()
    private val frag get() = a.supportFragmentManager.findFragmentByTag("Frag")
    private fun v(id: Int) = a.findViewById<View>(id)
    private fun shown(vararg t: String) = texts(a.window.decorView).containsAll(t.toList())
    private val arrow get() = v(R.id.imgBack).isShown
    private val bar get() = v(R.id.bottomBar).isShown
    /**
     * Reading this pops the next started intent, so each read sees a different intent, or null
     * when none is left.
     */
    private val started get() = shadowOf(a).nextStartedActivity
    private fun name(i: Intent) = i.component!!.className.substringAfterLast('.')

    @Before
    fun start() {
        ctl.setup()
        // Waits until the home shows an edition, a news item and an audio item, so every test
        // begins with service content loaded.
        waitFor { shown("Aurora nº 14", "Nova exposição no museu", "Conversas da Aurora") }
    }

    /**
     * The default condition is true, which still drains the app's executor once and idles the main
     * looper.
     */
    private fun tap(x: View, then: () -> Boolean = { true }) = x.performClick().also { waitFor(then) }
    private fun back(then: () -> Boolean) = tap(v(R.id.imgBack), then)
    private fun tap(t: String, then: () -> Boolean = { true }) {
        waitFor { shown(t) }
        // findViewsWithText matches any text that contains t, ignoring case, so only the first
        // shown match is tapped.
        val x = ArrayList<View>().apply { a.window.decorView.findViewsWithText(this, t, View.FIND_VIEWS_WITH_TEXT) }.first { it.isShown }
        // A row's text often has no listener of its own, and then the click goes to its parent.
        tap(if (x.hasOnClickListeners()) x else x.parent as View, then)
    }

    @Test
    fun homeTabsLibraryAndAdvancedSearch() {
        tap(v(R.id.nav_editions)) { frag is NeoFlipHarpersListFavoriteDownloadFragment && shown("Favoritos", "Downloads") }
        val pubs = { shown("Revista Aurora", "Jornal Horizonte") && !arrow }
        tap(v(R.id.nav_library), pubs)
        tap("Revista Aurora") { shown("Aurora nº 12") && arrow }
        back(pubs)
        tap("Busca avançada") { frag is NeoFlipLibraryAdvancedSearchFragment && arrow }
        a.findViewById<EditText>(R.id.edtSearchWord).setText("cidade")
        tap(v(R.id.btnSearch)) { (v(R.id.listItems) as RecyclerView).adapter?.itemCount == 4 }
        tap(texts(v(R.id.listItems))[0])
        val open = started
        assertEquals("NeoFlipHarpersEditionActivity", name(open))
        // The first row may be any of the four results, so any of their page ids is accepted.
        assertTrue(open.getIntExtra("pageId", 0) in setOf(1201, 1302, 2701, 2801))
        // Back from the search results returns to the library itself, with the bar shown and no
        // arrow.
        back { frag is NeoFlipLibraryFragment && shown("Revista Aurora") && !arrow && bar }
    }

    @Test
    fun systemBackMarksHomeAndEveryTabHidesTheArrow() {
        tap(v(R.id.nav_library))
        tap("Revista Aurora") { arrow }
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(v(R.id.nav_home).isSelected)
        tap(v(R.id.nav_more))
        a.onBackPressedDispatcher.onBackPressed()
        // System back from the more menu closes it and lands on the home fragment.
        waitFor { frag is NeoFlipHomeFragment && !v(R.id.layoutMenu).isShown }
        tap("Notícias ›") { arrow }
        tap(v(R.id.nav_editions)) { frag is NeoFlipHarpersListFavoriteDownloadFragment && !arrow }
        tap(v(R.id.nav_home))
        a.onBackPressedDispatcher.onBackPressed()
        // System back on the home tab finishes the activity instead of changing screens.
        assertTrue(a.isFinishing)
    }

    @Test
    fun moreMenu() {
        val menu = v(R.id.layoutMenu)
        // Each call opens the more menu and waits until both the menu and viewBack are shown.
        val more = { tap(v(R.id.nav_more)) { menu.isShown && v(R.id.viewBack).isShown } }
        more(); tap("Edições") { frag is NeoFlipHarpersListFavoriteDownloadFragment && !menu.isShown }
        more(); tap("Biblioteca") { frag is NeoFlipLibraryFragment && !menu.isShown }
        // Tapping viewBack closes the menu without changing screen, and the library tab stays
        // selected.
        more(); tap(v(R.id.viewBack)) { !menu.isShown && !v(R.id.viewBack).isShown && frag is NeoFlipLibraryFragment }
        assertTrue(v(R.id.nav_library).isSelected && !v(R.id.nav_more).isSelected)
        more(); tap("Entrar") { !menu.isShown }
        assertEquals("NeoFlipNDLoginCpfActivity", name(started))
        app.isLogin = true
        // Pausing and resuming makes the activity read isLogin again, so the menu then offers
        // Sair.
        ctl.pause().resume()
        more(); tap("Sair") { !app.isLogin }
        more(); assertTrue(shown("Entrar"))
        tap("Site")
        val web = Robolectric.buildActivity(NeoFlipWebActivity::class.java, started).setup().get()
        assertEquals(a.getString(R.string.publisher_site), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        web.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun backArrow() {
        // With a token set, the audio item opens its fragment without asking for sign-in.
        SpotifyUtil.setAccessToken("t")
        val home = { frag is NeoFlipHomeFragment && !arrow && bar }
        tap("Nova exposição no museu") { frag is NeoFlipHarpersNewsDetailFragment && arrow }
        back(home)
        val n = "Festival de música anunciado"
        tap("Notícias ›")
        tap(n) { frag is NeoFlipHarpersNewsDetailFragment }
        // Back from a detail opened from the news list returns to that list with the arrow, not to
        // home.
        back { frag is NeoFlipHarpersListNewsFragment && arrow && shown(n) }
        back(home)
        tap("Conversas da Aurora") { frag is NeoFlipSpotifyFragment && arrow }
        back(home)
        // The media list and the YouTube page both hide the bottom bar.
        tap("Mídia ›") { frag is NeoFlipListMediaFragment && !bar && shown("Festival no parque") }
        tap("Festival no parque") { frag is NeoFlipYoutubeFragment && !bar && arrow }
        back { frag is NeoFlipListMediaFragment && !bar && arrow }
        back(home)
    }

    @Test
    fun spotifySignIn() {
        SpotifyUtil.setAccessToken(null)
        tap("Horizonte em áudio") { frag is NeoFlipSpotifyFragment }
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(16, ask.requestCode)
        assertEquals("LoginActivity", name(ask.intent))
        val r = AuthorizationResponse.fromUri(Uri.parse("x://y#access_token=tok&token_type=Bearer"))
        // The reply carries the response parsed from a redirect holding access_token tok. Once it
        // is received, that token must be the stored one.
        shadowOf(a).receiveResult(ask.intent, RESULT_OK, Intent().putExtra("EXTRA_AUTH_RESPONSE", Bundle().apply { putParcelable("response", r) }))
        assertEquals("tok", SpotifyUtil.getAccessToken())
        back { frag is NeoFlipHomeFragment }
        tap("Horizonte em áudio") { frag is NeoFlipSpotifyFragment }
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun darkModeSearchAndBarHelpers() {
        tap(v(R.id.imgDarkMode))
        // This bar is a colour, and it hides the bar property for the rest of the test.
        val bar = a.getColor(R.color.neoFlipBackColorDarkToolbar)
        val colors = listOf(R.id.layoutTopBar, R.id.bottomBar, R.id.layoutMenu, R.id.layoutHomeNews).map { (v(it).background as ColorDrawable).color }
        assertEquals(listOf(bar, bar, bar, a.getColor(R.color.neoFlipBackColorDark)), colors)
        assertEquals(a.getColor(R.color.neoFlipTintColorDark), (v(R.id.frameText) as TextView).currentTextColor)
        tap(v(R.id.imgSearch))
        assertEquals("NeoFlipHarpersGlobalSearchActivity", name(started))
        tap(v(R.id.nav_library))
        tap("Revista Aurora") { shown("Aurora nº 12") }
        tap(v(R.id.nav_home))
        tap("Biblioteca ›") { frag is NeoFlipLibraryFragment && shown("Jornal Horizonte") && !arrow }
        // Going by the two checks, the first argument shows or hides the search icon. The second,
        // taken as true when left out, does the same for the dark-mode icon.
        a.hideShowRightButtons(false)
        assertTrue(!v(R.id.imgSearch).isShown && v(R.id.imgDarkMode).isShown)
        a.hideShowRightButtons(true, false)
        assertTrue(v(R.id.imgSearch).isShown && !v(R.id.imgDarkMode).isShown)
        a.setBottomLineToolbar(false)
        assertFalse(v(R.id.viewLineToolbar).isShown)
    }
}

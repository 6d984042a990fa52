/*
 * Drives the drawer main activity against the content-service stub. start waits for the
 * service-built drawer menu and the six home news rows. Each test then works the drawer items,
 * list rows, back navigation, account screens and footer links. Lists are read through their
 * visible texts, and account activities are built directly and judged by whether they finish or
 * show a toast.
 */
package com.maven.mavenflip

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipRegisterActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.*
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class DrawerMainTest : AppTest() {
    /**
     * Set in start, so each test must call start first.
     */
    private lateinit var ctrl: ActivityController<NeoFlipHarpersMainActivity>
    private val main get() = ctrl.get()
    private val nv get() = main.findViewById<NavigationView>(R.id.navigationView)
    private val menu get() = nv.menu as MenuBuilder
    /**
     * Can be null while no list is on screen, which is why shows checks it before counting rows.
     */
    private val list get() = main.findViewById<RecyclerView>(R.id.recyclerList)
    private fun v(id: Int) = main.findViewById<View>(id)
    private fun rows() = texts(list)
    /**
     * Pops the next started intent, so a second call sees the one after it.
     */
    private fun started() = shadowOf(main).nextStartedActivity
    private fun opened() = started().component!!.className
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun back() = main.onBackPressedDispatcher.onBackPressed()
    private fun shown(id: Int) = menu.findItem(id).isVisible
    private fun shows(n: Int) = waitFor { list != null && rows().size == n }
    private fun footer(id: Int) = menu.findItem(R.id.nav_footer).actionView!!.findViewById<View>(id)

    private fun start() {
        ctrl = Robolectric.buildActivity(NeoFlipHarpersMainActivity::class.java).setup()
        // A menu of more than ten items is the sign that the drawer was filled from the service;
        // the home list must then hold six rows.
        waitFor { menu.size() > 10 }
        shows(6)
    }
    /**
     * The row index matches the child index only while each row shows one text. An absent text
     * gives index -1, getChildAt then returns null and the click throws.
     */
    private fun tap(text: String) = list.getChildAt(rows().indexOf(text)).performClick()

    private fun drawer(name: String, n: Int) {
        // Only visible items are matched by title, and the first match is taken.
        menu.performItemAction(menu.visibleItems.first { it.title.toString() == name }, 0)
        shows(n)
    }
    private fun detail(news: String) {
        tap(news)
        waitFor { v(R.id.txtNewsTitle) != null }
    }
    private fun account(type: Class<out NeoFlipNDLoginCpfActivity>, vararg fields: Pair<Int, String>): Boolean {
        // Reset first, so a toast from an earlier attempt can't end the wait.
        ShadowToast.reset()
        val a = Robolectric.buildActivity(type).setup().get()
        fields.forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }
        a.findViewById<View>(R.id.btnSend).performClick()
        // Success finishes the activity and failure shows a toast; the return value tells the two
        // apart.
        waitFor { a.isFinishing || toast() != null }
        return a.isFinishing
    }

    @Test
    fun homeNewsOpenDetailAndBackReturnsHome() {
        start()
        assertEquals("Nova exposição no museu", rows()[0])
        // Both the arrow and the system back must return home with six rows and the home icon.
        for (goBack in listOf({ v(R.id.imgBack).performClick() }, { back() })) {
            detail("Vitória no campeonato")
            assertEquals("A equipa local venceu por dois a zero.", (v(R.id.txtNewsText) as TextView).text.toString())
            goBack()
            shows(6)
            assertTrue(v(R.id.imgHome).isShown)
        }
        // System back on the home list finishes the activity.
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun drawerShowsHomeNewsCategoriesAndPublications() {
        start()
        drawer("Últimas notícias", 6)
        detail("Mercado em obras")
        v(R.id.imgBack).performClick()
        shows(6)
        // Back from a detail opened through the latest-news drawer item keeps the arrow, unlike
        // the home list.
        assertTrue(v(R.id.imgBack).isShown)
        drawer("Cidade", 2)
        assertEquals(listOf("Ciclovia abre ao público", "Mercado em obras"), rows())
        detail("Mercado em obras")
        v(R.id.imgBack).performClick()
        // Back reopens the category, because the list falls back to the lastNews bundle left on
        // the activity intent.
        shows(2)
        drawer("Jornal Horizonte", 2)
        assertEquals(listOf("Horizonte edição 8", "Horizonte edição 7"), rows())
        tap("Horizonte edição 7")
        assertEquals("horizonte-7", started().getStringExtra("ed"))
        drawer("Início", 6)
        assertTrue(v(R.id.imgHome).isShown)
    }

    @Test
    fun favouritesAndDownloadsFromDatabase() {
        start()
        val ds = app.datasourceReadonly
        ds.insertFavorite("aurora", "aurora-12", 1202, null, 0, "Aurora nº 12")
        ds.setDownloadStatus(ds.getIssueByEd("horizonte-8").dbId, 100)
        drawer("Favoritos e downloads", 1)
        val fav = "Aurora nº 12"
        // The list title is hidden, so only the two buttons and the one favourite are shown.
        assertEquals(listOf("Favoritos", "Downloads", fav), texts(v(R.id.fragment_content)))
        tap(fav)
        // The stored page id 1202 reaches the reader, since only -1 is dropped.
        assertEquals(1202, started().getIntExtra("pageId", 0))
        v(R.id.btnDownloads).performClick()
        waitFor { rows() == listOf("Horizonte edição 8") }
        tap("Horizonte edição 8")
        assertEquals("horizonte", started().getStringExtra("cd"))
    }

    @Test
    fun loginShowsExitAndExitRebuildsDrawer() {
        start()
        menu.performIdentifierAction(R.id.action_login, 0)
        val login = NeoFlipNDLoginCpfActivity::class.java
        assertEquals(login.name, opened())
        val cpf = R.id.edtCpf to "12345678900"
        account(login, cpf)
        assertEquals("Preencha todos os campos", toast())
        account(login, cpf, R.id.edtPassword to "errada")
        assertEquals("CPF ou senha inválidos", toast())
        assertTrue(account(login, cpf, R.id.edtPassword to "senha123"))
        // Resuming makes the drawer reflect the new login: exit shows and buy hides.
        ctrl.pause().resume()
        assertTrue(shown(R.id.action_exit) && !shown(R.id.action_buy))
        menu.performIdentifierAction(R.id.action_exit, 0)
        waitFor { menu.size() > 10 }
        assertFalse(app.isLogin)
        assertTrue(shown(R.id.action_buy) && !shown(R.id.action_exit))
        // Orders 400 to 500 hold the categories and publications, and after exit all of them must
        // be back.
        assertEquals(setOf("Cultura", "Cidade", "Desporto", "Revista Aurora", "Jornal Horizonte"),
            menu.visibleItems.filter { it.order in 400..500 }.map { "${it.title}" }.toSet())
        footer(R.id.imgSocialX).performClick()
        assertNotNull(started())
    }

    @Test
    fun buyRegistersNewAccountOnce() {
        start()
        menu.performIdentifierAction(R.id.action_buy, 0)
        val reg = NeoFlipRegisterActivity::class.java
        assertEquals(reg.name, opened())
        val f = arrayOf(R.id.edtName to "Rui Dias", R.id.edtCpf to "50500500505", R.id.edtPassword to "abc")
        assertTrue(account(reg, *f) && app.isLogin)
        // The same CPF a second time must fail and leave the activity open.
        assertFalse(account(reg, *f))
        assertEquals("Este CPF já está cadastrado", toast())
    }

    @Test
    fun footerLinksDarkModeAndSearch() {
        start()
        footer(R.id.imgSocialInstagram).performClick()
        assertEquals("android.intent.action.VIEW https://www.instagram.com/examplemag/", started().run { "$action $dataString" })
        val dark = main.getColor(R.color.neoFlipTintColorDark)
        v(R.id.imgDarkMode).performClick()
        assertEquals(main.getColor(R.color.neoFlipBackColorDark), (nv.background as ColorDrawable).color)
        assertEquals(dark, (footer(R.id.txtTitle) as TextView).currentTextColor)
        assertEquals(dark, (v(R.id.txtListTitle) as TextView).currentTextColor)
        // Rows recolour only once the adapter rebinds, so this waits instead of asserting at once.
        waitFor { list.getChildAt(0).findViewById<TextView>(R.id.txtRow).currentTextColor == dark }
        v(R.id.imgSearch).performClick()
        assertEquals(NeoFlipHarpersGlobalSearchActivity::class.java.name, opened())
    }
}

/*
 * Hosts one screen where a drawer menu, a top bar and a back-press callback swap fragments into
 * R.id.fragment_content, always under the tag "Frag" so later handlers can look up the current
 * one. onCreate runs loadObjects and then setup. setup binds the top-bar views, wires the
 * listeners, registers the callback and fills the drawer with news categories from a NewsViewModel
 * and with publications from the app's read-only datasource. Whether the back icon or the home
 * icon is visible is the shared state that both the back icon and system back read to decide
 * whether to return to the home fragment. setDarkMode repaints the chrome, the drawer footer and
 * the divider lines, then reapplies the login-dependent menu items.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipRegisterActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersHomeFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListEditionFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.viewmodel.NewsViewModel

class NeoFlipHarpersMainActivity : MavenFlipBaseActivity() {
    private var navigationView: NavigationView? = null
    private var drawer: DrawerLayout? = null
    private var imgHome: ImageView? = null
    private var imgBack: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var imgSearch: ImageView? = null
    private var imgTitle: ImageView? = null
    private var layoutTopBar: ViewGroup? = null
    /**
     * Created in loadObjects but only registered with the dispatcher in setup; removed in
     * onDestroy so the dispatcher stops holding this activity.
     */
    private var callback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_main)
        // loadObjects must run before setup, because setup registers the callback created there
        // and uses navigationView and drawer.
        loadObjects()
        setup()
    }

    override fun onResume() {
        super.onResume()

        // Repaints on every return to the foreground, so the chrome and the login-dependent menu
        // items match the current state each time the activity is shown.
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()

        navigationView = null
        drawer = null
        imgHome = null
        imgBack = null
        imgDarkMode = null
        layoutTopBar = null
        imgSearch = null
        imgTitle = null

        callback?.remove()
        callback = null
    }

    private fun loadObjects() {
        navigationView = findViewById(R.id.navigationView)
        drawer = findViewById(R.id.drawer)

        // Enabled from creation, so it intercepts every back press until onDestroy removes it.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A visible back icon means a secondary screen is shown, so back returns to home
                // instead of leaving the activity.
                if (imgBack?.visibility == View.VISIBLE) {
                    showFragment(NeoFlipHarpersHomeFragment())
                    setNavigationHome()
                } else {
                    // Disabled while dispatching so the default back handling runs instead of this callback
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    /**
     * Hands the top-bar icons, title, toggle, toolbar, decor view and drawer to DarkModeUtil
     * together with three frame ids to recolor, then themes the drawer footer and lines.
     */
    fun setDarkMode() {
        val stateView = listOf(imgHome, imgBack, imgDarkMode, imgSearch)
        val viewsId = listOf(R.id.frameText, R.id.frameImage, R.id.viewTopBottom)
        val viewToolbar = findViewById<Toolbar>(R.id.toolbar)

        // When navigationView is null, for example after onDestroy, the whole drawer part is
        // skipped, but the standalone lines below are still recolored.
        navigationView?.let {
            DarkModeUtil.setDarkMode(
                this,
                stateView,
                imgTitle,
                imgDarkMode,
                viewToolbar,
                window.decorView as ViewGroup,
                it,
                null,
                viewsId)

            it.menu.findItem(R.id.nav_footer).actionView?.let { footer ->
                DarkModeUtil.setDarkMode(
                    this,
                    listOf(footer.findViewById<TextView>(R.id.txtPowerBy), footer.findViewById<TextView>(R.id.txtTitle)),
                    null
                )

                // Three divider lines: two inside the footer action view and one in the first
                // drawer header.
                val lines = listOf(footer.findViewById<View?>(R.id.viewRowBottom),
                    footer.findViewById(R.id.viewRowTop),
                    it.getHeaderView(0).findViewById(R.id.viewLineTop))

                lines.forEach { line -> DarkModeUtil.setDarkModeLine(this, line!!) }
            }
        }

        // Looked up as nullable, so each line is recolored only if the current layout contains it.
        val viewTopBottom = findViewById<View?>(R.id.viewTopBottom)
        val viewLine = findViewById<View?>(R.id.viewLine)

        viewTopBottom?.let { DarkModeUtil.setDarkModeLine(this, viewTopBottom) }
        viewLine?.let { DarkModeUtil.setDarkModeLine(this, viewLine) }

        // Placed last so every repaint also reapplies the buy and exit visibility for the current
        // login state.
        checkMenuLogged()
    }

    /**
     * ACTION_VIEW leaves the choice of app to the system; the drawer closes after the app is
     * launched.
     */
    private fun openExtern(social: String?) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(social))
        startActivity(i)
        drawer?.closeDrawer(GravityCompat.START)
    }

    /**
     * Buy is shown only when logged out and exit only when logged in; each call reads the login
     * flag again from the application.
     */
    private fun checkMenuLogged() {
        navigationView?.let {
            val login = (this.application as MavenFlipApp).isLogin

            it.menu.findItem(R.id.action_buy).isVisible = !login

            val exit = it.menu.findItem(R.id.action_exit)
            exit.isVisible = login
            // String concatenation turns the current title into plain text, so repeated calls wrap
            // the text once instead of nesting font tags.
            val coloredTitle = "<font color='#b10f06'>" + exit.title + "</font>"

            // The flags overload of fromHtml needs API 24 (N); older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                exit.title = Html.fromHtml(coloredTitle, Html.FROM_HTML_MODE_LEGACY)
            } else {
                exit.title = Html.fromHtml(coloredTitle)
            }
        }
    }

    private fun setup() {
        layoutTopBar = findViewById(R.id.layoutTopBar)
        imgHome = findViewById(R.id.imgHome)
        imgBack = findViewById(R.id.imgBack)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        imgTitle = findViewById(R.id.imgTitle)
        imgSearch = findViewById(R.id.imgSearch)

        imgSearch?.setOnClickListener { NeoFlipHarpersGlobalSearchActivity.openSearch(this@NeoFlipHarpersMainActivity) }

        imgHome?.setOnClickListener { drawer?.openDrawer(GravityCompat.START) }

        // For a news detail fragment, its "returnHome" argument picks home or the news list, and a
        // detail fragment without arguments does nothing. The news list keeps the back icon
        // showing, while home switches to the home icon.
        imgBack?.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentByTag("Frag")

            if (currentFragment is NeoFlipHarpersNewsDetailFragment) {
                currentFragment.arguments?.let { bundle ->
                    if (bundle.getBoolean("returnHome", false)) {
                        showFragment(NeoFlipHarpersHomeFragment())
                        setNavigationHome()
                    } else {
                        showFragment(NeoFlipHarpersListNewsFragment())
                    }
                }
            } else {
                showFragment(NeoFlipHarpersHomeFragment())
                setNavigationHome()
            }

            setDarkMode()
        }

        // Registered without a lifecycle owner, so it stays active until callback.remove() in
        // onDestroy.
        callback?.let { onBackPressedDispatcher.addCallback(it) }

        // Sets dark mode to the opposite of the current value and repaints the activity. Then it
        // notifies the current fragment. Only these four fragment types are told to repaint, and
        // the favorites fragment also refreshes its buttons.
        imgDarkMode?.setOnClickListener {
            DarkModeUtil.setDarkMode(this, DarkModeUtil.isDarkMode(this).not())

            setDarkMode()

            val currentFragment = supportFragmentManager.findFragmentByTag("Frag")

            if (currentFragment is NeoFlipHarpersListFavoriteDownloadFragment) {
                currentFragment.setDarkMode()
                currentFragment.statusButtons()
            } else if (currentFragment is NeoFlipHarpersListNewsFragment) {
                currentFragment.setDarkMode()
            } else if (currentFragment is NeoFlipHarpersHomeFragment) {
                currentFragment.setDarkMode()
            } else if (currentFragment is NeoFlipHarpersListEditionFragment) {
                currentFragment.setDarkMode()
            }
        }

        navigationView?.let { nv ->
            val btn = nv.getHeaderView(0).findViewById<ImageView>(R.id.imgClose)
            btn?.setOnClickListener { drawer?.closeDrawer(Gravity.LEFT) }

            // Called again after the exit item re-inflates the menu, because the new footer item
            // has a new action view without listeners.
            setFooterLinks(nv)

            nv.setNavigationItemSelectedListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_home -> {
                        showFragment(NeoFlipHarpersHomeFragment())
                        setNavigationHome()
                        drawer?.closeDrawer(GravityCompat.START)
                    }

                    R.id.action_last_news -> {
                        // The "clear" flag is passed to the news list; the category branch below
                        // sets it too.
                        val fragment = NeoFlipHarpersListNewsFragment().apply { arguments = Bundle().apply { putBoolean("clear", true) } }
                        showFragment(fragment)
                        setNavigationBack()
                        drawer?.closeDrawer(GravityCompat.START)
                    }

                    R.id.action_favorites_downloads -> {
                        showFragment(NeoFlipHarpersListFavoriteDownloadFragment().apply { arguments = Bundle() })
                        setNavigationBack()
                        drawer?.closeDrawer(GravityCompat.START)
                    }

                    // Opens login with CLEAR_TOP and leaves the drawer open, unlike most other
                    // items.
                    R.id.action_login -> {
                        val i = Intent(this@NeoFlipHarpersMainActivity, NeoFlipNDLoginCpfActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                    }

                    // Logs out, then rebuilds the menu from XML to drop the dynamic items.
                    // completeMenu adds them again, and checkMenuLogged hides exit and shows buy.
                    R.id.action_exit -> {
                        openLogout(null)
                        nv.menu.clear()
                        nv.inflateMenu(R.menu.neoflip_harpers_drawer)
                        setFooterLinks(nv)
                        completeMenu()
                        checkMenuLogged()
                        drawer?.closeDrawer(GravityCompat.START)
                    }

                    R.id.action_buy -> {
                        drawer?.closeDrawer(GravityCompat.START)

                        val i = Intent(this@NeoFlipHarpersMainActivity, NeoFlipRegisterActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                    }

                    else -> {
                        // Order 400 marks news categories added in completeMenu; other dynamic items are publications
                        if (menuItem.order == 400) {
                            val fragment = NeoFlipHarpersListNewsFragment().apply {
                                arguments = Bundle().apply {
                                    putBoolean("clear", true)
                                    putInt("menuId", menuItem.itemId)
                                    putString("menuName", menuItem.title.toString())
                                }
                            }

                            showFragment(fragment)
                            setNavigationBack()
                            drawer?.closeDrawer(GravityCompat.START)
                        } else {
                            // Items with any other order were added with a publication's dbId as
                            // their id, so the id is looked up directly; if no publication
                            // matches, nothing happens and the drawer stays open.
                            val p = (this@NeoFlipHarpersMainActivity.application as MavenFlipApp).datasourceReadonly.getPublish(menuItem.itemId)

                            if (p != null) {
                                val fragment = NeoFlipHarpersListEditionFragment().apply { arguments = Bundle().apply { putSerializable("cd", p.cd) } }

                                showFragment(fragment)
                                setNavigationBack()
                                drawer?.closeDrawer(GravityCompat.START)
                            }
                        }
                    }
                }
                // Returning true for every item marks the selection as handled.
                true
            }
        }

        // Filled after the listeners are set, so the dynamic items go through the same selection
        // listener.
        completeMenu()

        // Home is shown unconditionally at creation, even when savedInstanceState is not null.
        showFragment(NeoFlipHarpersHomeFragment())
    }

    /**
     * Each social icon opens a fixed profile link, and an icon missing from the footer layout is
     * skipped.
     */
    private fun setFooterLinks(nv: NavigationView) {
        val links = nv.menu.findItem(R.id.nav_footer).actionView

        links?.let {
            it.findViewById<ImageView>(R.id.imgSocialInstagram)?.setOnClickListener {
                openExtern("https://www.instagram.com/examplemag/")
            }

            it.findViewById<ImageView>(R.id.imgSocialX)?.setOnClickListener {
                openExtern("https://twitter.com/ExampleMag")
            }

            it.findViewById<ImageView>(R.id.imgSocialTikTok)?.setOnClickListener {
                openExtern("https://www.tiktok.com/@examplemag")
            }

            it.findViewById<ImageView>(R.id.imgSocialYoutube)?.setOnClickListener {
                openExtern("https://www.youtube.com/examplemag")
            }

            it.findViewById<ImageView>(R.id.imgSocialPinterest)?.setOnClickListener {
                openExtern("https://br.pinterest.com/examplemag/")
            }
        }
    }

    /**
     * The factory constructs the view model directly. The observer is tied to this activity's
     * lifecycle and appends items to whatever menu navigationView holds at each emission:
     * categories with order 400 and publications with order 500. The item click handler relies on
     * that 400 order to tell categories apart.
     */
    private fun completeMenu() {
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
        val viewModel = factory.create(NewsViewModel::class.java)

        viewModel.menu.observe(this, Observer { list ->
            list?.forEach { navigationView?.menu?.add(0, it.id, 400, it.name) }

            (this@NeoFlipHarpersMainActivity.applicationContext as MavenFlipApp).datasourceReadonly.allPublish.forEach { navigationView?.menu?.add(0, it.dbId, 500, it.titulo) }

            // Repaints after appending so the new items are themed and the login visibility is
            // applied again.
            setDarkMode()
        })
    }

    /**
     * Replace keeps a single fragment in the container. The commit is asynchronous, so
     * findFragmentByTag("Frag") returns the new fragment only after the transaction has run.
     */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_content, fragment, "Frag").commit()
    }

    /**
     * Showing the back icon is what makes the back callback and the back icon return to home.
     */
    fun setNavigationBack() {
        imgBack?.visibility = View.VISIBLE
        imgHome?.visibility = View.GONE
    }

    /**
     * With the home icon showing, system back falls through to the default handling.
     */
    fun setNavigationHome() {
        imgBack?.visibility = View.GONE
        imgHome?.visibility = View.VISIBLE
    }
}

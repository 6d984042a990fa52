/*
 * Runs a single-activity shell: a top bar, a bottom navigation bar and a slide-in menu overlay
 * around one container whose current fragment is always tagged "Frag". onCreate runs loadObjects
 * before setup, so the back callback already exists when setup registers it with the dispatcher.
 * Bottom bar selections call showFragment. The top back image, the system back press and the menu
 * all lead back into a bottom bar selection or into showFragment, and lastMenuId restores the last
 * real tab when the menu closes. setDarkMode recolors the bars, lines and menu, then passes the
 * change on to whichever known fragment holds the "Frag" tag.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.animation.Animator
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.NeoFlipMenu
import com.maven.mavenflip.util.SpotifyUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersGlobalSearchActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryAdvancedSearchFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListMediaFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSpotifyFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipYoutubeFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationResponse

class NeoFlipMainActivity : MavenFlipBaseActivity() {
    private var imgBack: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var layoutTopBar: ViewGroup? = null
    private var imgSearch: ImageView? = null
    private var imgTitle: ImageView? = null
    private var bottomBar: BottomNavigationView? = null
    private var drawer: DrawerLayout? = null
    private var callback: OnBackPressedCallback? = null
    private var layoutMenu: ViewGroup? = null
    private var viewBack: View? = null
    private var fragmentContent: FrameLayout? = null
    private var viewLineToolbar: View? = null

    /**
     * Holds the last tab that put a fragment on screen; nav_more is never stored because it only
     * opens the menu, so closeMenuDialog can reselect the tab that was under the menu.
     */
    private var lastMenuId = R.id.nav_home

    /**
     * The edition and home fragments are built once with the activity and reused on every tab
     * switch instead of being recreated.
     */
    private val fragmentEdition = NeoFlipHarpersListFavoriteDownloadFragment()
    private val fragmentHome = NeoFlipHomeFragment()

    /**
     * Public and mutable so that setBottomLibrary can configure it before the library tab shows
     * it.
     */
    var fragmentLibrary: NeoFlipLibraryFragment = NeoFlipLibraryFragment()
    private var menu: NeoFlipMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_neo_flip_main)

        // Must come before setup, which registers callback only when it is non-null.
        loadObjects()
        setup()

        // setDarkMode is handed to DarkModeUtil.checkDeviceFirstTime as the action to run.
        DarkModeUtil.checkDeviceFirstTime(this) {
            setDarkMode()
        }
    }

    override fun onResume() {
        super.onResume()

        // Colors are applied again on each resume, not only at creation, so the views follow the
        // current DarkModeUtil state.
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // View, callback and menu references are cleared so nothing keeps them reachable from this
        // instance after destruction.
        drawer = null

        imgBack = null
        imgDarkMode = null
        layoutTopBar = null

        imgSearch = null
        imgTitle = null

        // Removing the callback unregisters it from onBackPressedDispatcher, where setup added it.
        callback?.let {
            it.remove()
        }
        callback = null

        bottomBar = null
        layoutMenu = null
        viewBack = null

        // The menu's own objects are released before the reference is dropped.
        menu?.let {
            it.closeObjects()
        }
        menu = null
        fragmentContent = null
    }

    private fun loadObjects() {
        // Created enabled, so it intercepts every back press from the start.
        callback = object : OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                // An open menu is closed; otherwise, while imgBack is shown, home is shown by
                // selecting its tab. With neither, the press leaves the activity.
                if (layoutMenu?.visibility == View.VISIBLE) {
                    closeMenuDialog()
                } else if (imgBack != null && imgBack?.visibility == View.VISIBLE) {
                    // Selecting nav_home goes through the bottom bar's item listener, which shows
                    // fragmentHome; setNavigationHome then hides imgBack.
                    bottomBar?.selectedItemId = R.id.nav_home
                    setNavigationHome()
                } else {
                    // Turning itself off first lets the dispatcher fall through to the default
                    // handling; turning on again afterwards keeps the callback active for later
                    // presses.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    /**
     * Faccio vedere / nascondere la zona di destra con ricerca e dark mode
     * @param showSearch: se true si vede la ricerca altrimenti non si vede
     * @param showDarkMode: se true si vede il tasto dark mode altrimenti non si vede
     */
    fun hideShowRightButtons(showSearch: Boolean, showDarkMode: Boolean = true) {
        // The nullable fields are copied into locals so they can be smart-cast after the null
        // check.
        val imgSearch = imgSearch
        val imgDarkMode = imgDarkMode
        if (imgSearch == null || imgDarkMode == null) {
            return
        }

        imgSearch.visibility = if (showSearch) View.VISIBLE else View.GONE

        imgDarkMode.visibility = if (showDarkMode) View.VISIBLE else View.GONE

        // The layout rules change only when the dark mode button is shown: with search it sits
        // left of imgSearch, without it it moves to the parent's right edge. Each branch removes
        // the opposite rule so the two never apply together.
        if (showDarkMode) {
            if (showSearch) {
                val layoutParamsDarkMode = imgDarkMode.layoutParams as RelativeLayout.LayoutParams
                layoutParamsDarkMode.addRule(RelativeLayout.LEFT_OF, R.id.imgSearch)
                layoutParamsDarkMode.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            } else {
                val layoutParamsDarkMode = imgDarkMode.layoutParams as RelativeLayout.LayoutParams
                layoutParamsDarkMode.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                layoutParamsDarkMode.removeRule(RelativeLayout.LEFT_OF)
            }
        }
    }

    /**
     * Mi occupo di sistemare lo stato di Dark / Light Mode in relazione al colore
     */
    fun setDarkMode() {
        // Besides the views passed directly, the id list names further views for DarkModeUtil to
        // restyle; what happens to each is decided inside DarkModeUtil.
        DarkModeUtil.setDarkMode(
            this,
            listOf(imgBack, imgDarkMode, imgSearch),
            imgTitle,
            imgDarkMode,
            findViewById(R.id.layoutTopBar),
            window.decorView as ViewGroup,
            null,
            bottomBar,
            listOf(
                R.id.frameText,
                R.id.frameImage,
                R.id.viewTopBottom,
                R.id.bottomBar,
                R.id.layoutMenu,
                R.id.frameText1,
                R.id.frameImage1,
                R.id.frameText2,
                R.id.frameImage2,
                R.id.frameText3,
                R.id.frameImage3,
                R.id.spinnerOrder
            )
        )

        // findViewById returns null when no view with that id is in the current hierarchy, so each
        // line view is restyled only if it is found.
        val viewTopBottom = findViewById<View>(R.id.viewTopBottom)
        val viewLine = findViewById<View>(R.id.viewLine)

        if (viewTopBottom != null) {
            DarkModeUtil.setDarkModeLine(
                this,
                viewTopBottom
            )
        }

        if (viewLine != null) {
            DarkModeUtil.setDarkModeLine(
                this,
                viewLine
            )
        }

        viewLineToolbar?.let {
            DarkModeUtil.setDarkModeLine(
                this,
                it
            )
        }

        // The menu background follows the mode: the dark toolbar color when
        // DarkModeUtil.isDarkMode is true, the light one otherwise.
        layoutMenu?.background = ColorDrawable(
            ContextCompat.getColor(
                this,
                if (DarkModeUtil.isDarkMode(this)) {
                    R.color.neoFlipBackColorDarkToolbar
                } else {
                    R.color.neoFlipBackColorToolbar
                }
            )
        )

        menu?.setDarkMode()

        // Only these four fragment types are told about the mode change; any other fragment under
        // the "Frag" tag, such as the news detail, gets no call here. The edition list also
        // refreshes its buttons.
        val frag = supportFragmentManager.findFragmentByTag("Frag")
        when (frag) {
            is NeoFlipHarpersListFavoriteDownloadFragment -> {
                frag.setDarkMode()
                frag.statusButtons()
            }

            is NeoFlipLibraryFragment -> {
                frag.setDarkMode()
            }

            is NeoFlipLibraryAdvancedSearchFragment -> {
                frag.setDarkMode()
            }

            is NeoFlipHomeFragment -> {
                frag.setDarkMode()
            }
        }
    }

    /**
     * Chiudo il menu impostando un listener sull'animator che nasconde lo sfondo a fine animazione
     * e imposto direttamente la visibilità del layout principale di sfondo
     */
    private fun closeMenuDialog() {
         // The listener hides viewBack when an animation on layoutMenu ends. viewBack is also
         // hidden right below, so it goes away even if no animation runs.
         layoutMenu?.let {
            it.animate()?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    viewBack?.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }

        viewBack?.visibility = View.GONE

         layoutMenu?.let {
            it.visibility = View.GONE
        }

        // Reselecting lastMenuId clears the nav_more highlight and goes through the item listener,
        // which shows that tab's fragment again.
        bottomBar?.selectedItemId = lastMenuId
    }


    /**
     * Impostiamo il fragment libreria correntemente in uso cosi da permettere
     * di andare in diverse modalità di visualizzazione, e cambiamo lo stato selezionato
     * della barra inferiore
     *
     * @param typePoint: mi permette di stabilire da dove ci siamo arrivati
     */
    fun setBottomLibrary(typePoint : NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart) {

        // The entry point is set before the tab is selected, so the library fragment already has
        // it when the item listener shows it.
        fragmentLibrary.setTypePosition(typePoint)

        bottomBar?.selectedItemId = R.id.nav_library
    }

    /**
     * Imposto come visibile il layout con il menu bloccando il backgraund
     * cosi' da evitare di cliccare senza il menu
     */
    private fun openMenuDialog() {
        // viewBack is made visible first so it covers the background; setup makes a click on it
        // close the menu.
        viewBack?.visibility = View.VISIBLE
         layoutMenu?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Mi occupo di aprire in maniera esterna alla applicazione il link passato
     * @param url: link del menu da aprire
     */
    private fun openExtern(url: String) {
        // ACTION_VIEW lets the system choose an app able to open the URL; the drawer is closed
        // afterwards.
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
        drawer?.closeDrawer(GravityCompat.START)
    }

    /**
     * Mi occupo di impostare e gestire tutto cio' che riguarda la gestione degli eventi nella attività
     */
    private fun setup() {
        layoutTopBar = findViewById(R.id.layoutTopBar)
        imgBack = findViewById(R.id.imgBack)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        imgTitle = findViewById(R.id.imgTitle)
        imgSearch = findViewById(R.id.imgSearch)

        bottomBar = findViewById(R.id.bottomBar)

        layoutMenu = findViewById(R.id.layoutMenu)
        viewBack = findViewById(R.id.viewBack)
        viewLineToolbar = findViewById(R.id.viewLineToolbar)

        fragmentContent = findViewById(R.id.fragment_content)

        // The menu is built on the window's decor view rather than inside the fragment container.
        menu = NeoFlipMenu().apply {
            loadObjects(this@NeoFlipMainActivity, window.decorView as ViewGroup)
        }

        menu?.let {
            // After a selection the menu is closed and then rebuilt, so changes made through it
            // show up the next time it opens.
            it.setActionClose {
                closeMenuDialog() //Chiudere il menu dialog dopo la selezione
                menu?.reload() //Ricarico tutto il menu per eventuali modifiche fatte
            }
        }

        menu?.let {
            // Value 1 selects editions and 2 selects library; any other value only closes the
            // menu. closeMenuDialog first reselects lastMenuId, and the selection made here then
            // replaces it.
            it.setActionBottomBar { value ->
                val bottomBar = this.bottomBar
                if (bottomBar != null) {
                    closeMenuDialog()
                    when (value) {
                        1 -> {
                            bottomBar.selectedItemId = R.id.nav_editions
                        }

                        2 -> {
                            bottomBar.selectedItemId = R.id.nav_library
                        }
                    }
                }
            }
        }

        imgSearch?.setOnClickListener {
            NeoFlipHarpersGlobalSearchActivity.openSearch(this)
        }

        viewBack?.setOnClickListener {
            closeMenuDialog()
        }

        // The back image picks a destination from the current "Frag" fragment and then reapplies
        // the colors.
        imgBack?.setOnClickListener {
            val frag = supportFragmentManager.findFragmentByTag("Frag")
            when (frag) {
                is NeoFlipHarpersNewsDetailFragment -> {
                    val argument = frag.arguments
                    if (argument != null) {
                        // A news detail with no arguments leaves the screen as it is; "returnHome"
                        // chooses between home and a new news list.
                        if (argument.getBoolean("returnHome", false)) {
                            showFragment(fragmentHome)
                            setNavigationHome()
                        } else {
                            showFragment(NeoFlipHarpersListNewsFragment())
                        }
                    }
                }

                is NeoFlipSpotifyFragment -> {
                    // Going back to a NeoFlipListMediaFragment hides the bottom bar and leaves
                    // imgBack visible; any other fragmentBack shows the bar and hides imgBack. A
                    // null fragmentBack does nothing.
                    frag.fragmentBack?.let {
                        showFragment(it, !(it is NeoFlipListMediaFragment))
                        if (it !is NeoFlipListMediaFragment) {
                            setNavigationHome()
                        }
                    }
                }

                is NeoFlipYoutubeFragment -> {
                    frag.fragmentBack?.let {
                        showFragment(it, !(it is NeoFlipListMediaFragment))
                        if (it !is NeoFlipListMediaFragment) {
                            setNavigationHome()
                        }
                    }
                }

                is NeoFlipListMediaFragment -> {
                    // The media list always returns to home with the bottom bar shown.
                    showFragment(fragmentHome, true)
                    setNavigationHome()
                }

                is NeoFlipHarpersListNewsFragment -> {
                    showFragment(fragmentHome)
                    setNavigationHome()
                }

                is NeoFlipLibraryAdvancedSearchFragment -> {
                    // Advanced search returns to the library, not to home.
                    showFragment(fragmentLibrary)
                    setNavigationHome()
                }

                is NeoFlipLibraryFragment -> {
                    // The library fragment is shown again and switched to the DashBoard view;
                    // imgBack visibility is left unchanged.
                    showFragment(fragmentLibrary)
                    fragmentLibrary.loadManager(NeoFlipLibraryFragment.NeoFlipLibraryTypeView.DashBoard)
                }

                else -> setNavigationHome()
            }

            setDarkMode()
        }

        // Added here rather than in loadObjects, so it is registered only after the views it
        // checks have been looked up.
        callback?.let {
            onBackPressedDispatcher.addCallback(it)
        }

        imgDarkMode?.setOnClickListener {
            // The stored mode is flipped first, then setDarkMode restyles everything from the new
            // value.
            DarkModeUtil.setDarkMode(
                this,
                !DarkModeUtil.isDarkMode(this)
            )
            setDarkMode()
        }

        // The listener always returns true, so the tapped item stays highlighted, nav_more
        // included; nav_more does not change lastMenuId.
        bottomBar?.setOnItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_home -> {
                    lastMenuId = menuItem.itemId
                    showFragment(fragmentHome)
                }
                R.id.nav_editions -> {
                    lastMenuId = menuItem.itemId
                    showFragment(fragmentEdition)
                }
                R.id.nav_library -> {
                    lastMenuId = menuItem.itemId
                    showFragment(fragmentLibrary)
                }
                R.id.nav_more -> {
                    openMenuDialog()
                }
            }
            true
        }

        // Home is the first fragment shown, which matches the initial lastMenuId.
        showFragment(fragmentHome)
    }

    /**
     * Mi consente di cambiare il fragment della attivita, e impostare/nascondere la barra inferiore
     * e modifica il layout se devo mostrarlo o no
     * @param fragment: fragment di cui voglio interagire
     * @param bottomBarVisible: se true visualizzo la bottomBar e modifico il layout
     */
    fun showFragment(fragment: Fragment, bottomBarVisible: Boolean = true) {
        // Replacing under the tag "Frag" is what lets setDarkMode and the back image find the
        // current fragment. Nothing is added to the back stack, so back presses are handled only
        // by callback. commit() is asynchronous, so the swap happens after this method returns.
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment_content,
            fragment,
            "Frag"
        ).commit()

        bottomBar?.visibility = if (bottomBarVisible) View.VISIBLE else View.GONE
        // With the bar hidden, the container is pinned to the parent's bottom to take its space.
        // With the bar shown, that rule is removed and the container's other layout rules decide
        // where it sits.
        if (bottomBarVisible) {
            fragmentContent?.let {
                val params = it.layoutParams as RelativeLayout.LayoutParams
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        } else {
            fragmentContent?.let {
                val params = it.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
    }

    /**
     * Prelevo i parametri di ritorno della autenticazione spotify
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // The response is parsed for every activity result, whatever the request code.
        val response: AuthorizationResponse =
            AuthorizationClient.getResponse(resultCode, intent)

        // An error only prints to standard output; the flow continues to the token check.
        if (response.error != null) {
            if (response.error.isNotEmpty()) {
                print("Error")
            }
        }

        // 16: codice di richiesta del token spotify
        if (requestCode == 16 && response.accessToken != null) {
            SpotifyUtil.getInstance().setAccessToken(response.accessToken)
        }
    }

    /**
     * Mi occupo di settare la linea sotto alla toolbar customizzata
     * @param isVisible: indico se deve essere visibile o no
     */
    fun setBottomLineToolbar(isVisible: Boolean) {
        // Hides or shows the line under the toolbar; setDarkMode colors it whenever it exists.
        viewLineToolbar?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Setto la navigazione indietro
     */
    fun setNavigationBack() {
        // While imgBack is visible, the system back press also returns to home instead of leaving
        // the activity.
        imgBack?.visibility = View.VISIBLE
    }

    /**
     * Setto la navigazione home
     */
    fun setNavigationHome() {
        // Hiding imgBack lets the system back press, with no menu open, leave the activity again.
        imgBack?.visibility = View.GONE
    }
}

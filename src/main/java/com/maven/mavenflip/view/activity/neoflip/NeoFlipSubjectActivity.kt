/*
 * Shows one issue's subjects in a single fragment container. The container switches between a list
 * fragment and a detail fragment. A toolbar offers the title, dark mode, favorite, share, text
 * size and a jump to the edition reader. onCreate caches the views, wires the listeners, applies
 * the theme and then loads the list. The list is built from the "issue" Serializable extra, and
 * setListeners reads that extra with !!, so the activity cannot start without it. An event-bus
 * subscription reloads or scrolls the list. Back from a detail returns to the list instead of
 * finishing.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectListFragment
import io.reactivex.rxjava3.disposables.Disposable

class NeoFlipSubjectActivity : AppCompatActivity() {

    private var imgEdition: ImageView? = null
    private var imgLessSize: ImageView? = null
    private var imgMoreSize: ImageView? = null
    private var txtStatus: TextView? = null
    private var imgBack: ImageView? = null
    private var imgDownload: ImageView? = null
    private var imgFavorite: ImageView? = null
    private var imgShare: ImageView? = null
    private var txtTitle: TextView? = null
    private var imgDarkMode: ImageView? = null
    private var layoutSubjectBar: ViewGroup? = null

    /**
     * Upper bound for sizePlus; with steps of 2 starting at 0, the offset can only be 0, 2, 4 or
     * 6.
     */
    private val maxSizePlus = 6
    /**
     * Text size offset handed to whichever fragment is shown; setContainerDefault does not put it
     * into the new fragment's arguments.
     */
    var sizePlus = 0
    /**
     * Subscription created in setListeners and disposed in onDestroy, so events stop reaching this
     * activity once it is destroyed.
     */
    private var forceList: Disposable? = null

    /**
     * Must run right after setContentView; ids missing from the layout leave their field null, and
     * later uses go through ?. so those views are skipped.
     */
    private fun loadObjects() {
        imgEdition = findViewById(R.id.imgEdition)
        imgLessSize = findViewById(R.id.imgLessSize)
        imgMoreSize = findViewById(R.id.imgMoreSize)
        txtStatus = findViewById(R.id.txtStatus)
        imgBack = findViewById(R.id.imgBack)
        imgDownload = findViewById(R.id.imgDownload)
        imgFavorite = findViewById(R.id.imgFavorite)
        imgShare = findViewById(R.id.imgShare)
        txtTitle = findViewById(R.id.txtTitle)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        layoutSubjectBar = findViewById(R.id.layoutSubjectBar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_subject)
        // loadObjects comes first because setListeners and setDarkMode both read the cached view
        // fields.
        loadObjects()
        setListeners()
        setDarkMode()
        setContainerDefault()
    }

    override fun onDestroy() {
        super.onDestroy()
        forceList?.dispose()
    }

    /**
     * Recolors the toolbar icons, the status text and the layoutData view for the current mode,
     * then paints the toolbar and subject bar the same color; the dark-mode toggle calls it again
     * after flipping the mode.
     */
    private fun setDarkMode() {

        this.let {

            val isDarkMode = DarkModeUtil.isDarkMode(it)

            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            val views = ArrayList<View?>()
            views.add(imgBack)
            views.add(imgDarkMode)
            views.add(imgFavorite)
            views.add(imgShare)
            views.add(imgLessSize)
            views.add(imgMoreSize)
            views.add(imgEdition)
            views.add(txtStatus)

            val viewsId = ArrayList<Int>()
            viewsId.add(R.id.layoutData)

            DarkModeUtil.setDarkMode(it, views, root = window.decorView as ViewGroup, toolbar = toolbar, viewsId = viewsId)

            val colorBackToolbar = ContextCompat.getColor(it, if (isDarkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar)
            toolbar.background = ColorDrawable(colorBackToolbar)
            layoutSubjectBar?.background = ColorDrawable(colorBackToolbar)
        }


    }

    private fun setContainerDefault(fromDetail: Boolean = false, jumpTo :Int? = null) {


        // jumpTo is the explicit argument if given, else the intent's "jumpTo", else -1; for
        // example setContainerDefault(jumpTo = 3) yields 3 whatever the intent holds, and
        // fromDetail is only stored when true.
        val arguments = intent.extras?.let {
            val mIssue = it.getSerializable("issue") as Issue
            val bundle = Bundle()
            bundle.putLong("date", mIssue.data)
            bundle.putString("idEdition", mIssue.id)
            bundle.putInt("jumpTo", jumpTo ?: it.getInt("jumpTo", -1))
            if (fromDetail){
                bundle.putBoolean("fromDetail", true)
            }
            return@let bundle
        }

        arguments?.let {

                val fragment = NeoFlipSubjectListFragment()
                fragment.arguments = it

                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.fragmentContent, fragment, "Frag")
                // Allowing state loss lets this run from the event subscription even after state
                // was saved; such a transaction may be lost if the activity is restored.
                fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Reuses the "Frag" tag, so findFragmentByTag("Frag") elsewhere finds whichever fragment this
     * put in; plain commit throws if called after state is saved.
     */
    fun setContainer(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentContent, fragment, "Frag")
        fragmentTransaction.commit()
    }

    private fun checkBack() {
        // Needs at least one attached fragment, since fragments[0] throws on an empty list; from a
        // detail it rebuilds the list with fromDetail true, otherwise default back handling
        // finishes the activity.
        if (supportFragmentManager.fragments[0] is NeoFlipSubjectFragment) {
            setContainerDefault(true)
        } else {
            super.onBackPressed()
        }
    }

    private fun setListeners() {

        val issue = intent.extras!!.getSerializable("issue") as Issue


        // A detail fragment is replaced by the list at the event's jumpTo, a list already shown
        // just scrolls there, and any other fragment is ignored; after an error RxJava ends the
        // subscription, so later events are no longer handled.
        forceList = EventService.publisher
            .filter { it is EventForceListSubject }
            .map { it as EventForceListSubject }
            .subscribe({ event ->
                val fragment = supportFragmentManager.findFragmentByTag("Frag")
                if (fragment is NeoFlipSubjectFragment){
                    setContainerDefault(jumpTo = event.jumpTo)
                }else if (fragment is NeoFlipSubjectListFragment) {
                    fragment.let {
                        it.jumpTo = event.jumpTo
                        it.scrollToPosition()
                    }
                }
            }, {
                Toast.makeText(this, "ocorreu um problema", Toast.LENGTH_LONG).show()
            })


        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabled while checkBack runs so that super.onBackPressed inside it reaches the
                // default handling instead of re-entering this callback, then enabled again.
                isEnabled = false
                checkBack()
                isEnabled = true
            }
        })

        // The toolbar back icon goes through the same checkBack logic as the system back button.
        imgBack?.setOnClickListener { checkBack() }

        txtTitle?.let { title ->
            if (this.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()) {
                TranslatorUtil.translate(issue.titulo) { title.text = it }
            } else {
                title.text = issue.titulo
            }
        }

        txtStatus?.text = getString(R.string.app_name)

        imgDarkMode?.let { imageView ->
            imageView.setImageResource(
                if(DarkModeUtil.isDarkMode(this)) R.drawable.ic_neoflip_harpers_bright
                else R.drawable.ic_neoflip_harpers_moon
            )

            imageView.setOnClickListener {

                // The mode is read before toggling, so the icon chosen from !isDarkMode matches
                // the new mode; setDarkMode then repaints the views.
                val isDarkMode = DarkModeUtil.isDarkMode(this@NeoFlipSubjectActivity)
                DarkModeUtil.setDarkMode(this@NeoFlipSubjectActivity, !isDarkMode)

                imageView.setImageResource(
                    if(!isDarkMode) R.drawable.ic_neoflip_harpers_bright
                    else R.drawable.ic_neoflip_harpers_moon
                )

                setDarkMode()
            }

        }

        imgFavorite?.let { favoriteView ->
            val datasource = (this.application as MavenFlipApp).datasourceReadonly
            // The favorite is keyed by the publication's cd and the issue's ed, and the
            // publication is looked up through issue.idPublish.
            val publish = datasource.getPublish(issue.idPublish)
            val isFavorite = datasource.isFavorite(publish.cd, issue.ed)
            favoriteView.setImageDrawable(ContextCompat.getDrawable(this, if(!isFavorite) R.drawable.ic_neoflip_nd_star else R.drawable.ic_neoflip_nd_favorite_selected))

            favoriteView.setOnClickListener {

                // The datasource is queried again on each click instead of reusing isFavorite, so
                // the toggle follows the stored state.
                if (datasource.isFavorite(publish.cd, issue.ed)){
                    datasource.deleteFavorite(publish.cd, issue.ed)
                    favoriteView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_neoflip_nd_star))
                }else{
                    datasource.insertFavorite(publish.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                    favoriteView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_neoflip_nd_favorite_selected))
                }
            }
        }

        imgShare?.setOnClickListener {
            // Plain-text ACTION_SEND made of the otherMsg string and the share link, shown through
            // a chooser so the user picks the app.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, (resources.getString(R.string.otherMsg)+" "+issue.linkshare))
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
            startActivity(shareIntent)
        }

        imgEdition?.setOnClickListener {
            goEdition()
        }

        // Text size changes in steps of 2, between 0 and maxSizePlus
        imgLessSize?.setOnClickListener {

            // The bound is checked before subtracting, so sizePlus never drops below 0; from 2 it
            // goes to 0, and further clicks do nothing.
            if (sizePlus > 0) {
                sizePlus -= 2

                // Anything other than a detail fragment is cast to the list fragment, so the
                // container must hold one of those two types.
                val fragment = supportFragmentManager.fragments[0]

                if (fragment is NeoFlipSubjectFragment) {
                    fragment.changeSize(sizePlus)
                }else{
                    (fragment as NeoFlipSubjectListFragment).changeSize(sizePlus)
                }

            }
        }

        imgMoreSize?.setOnClickListener {

            val fragment = supportFragmentManager.fragments[0]

            // From 4 it goes to 6; at maxSizePlus further clicks change nothing.
            if (sizePlus < maxSizePlus) {
                sizePlus += 2

                if (fragment is NeoFlipSubjectFragment) {
                    fragment.changeSize(sizePlus)
                }else{
                    (fragment as NeoFlipSubjectListFragment).let {
                        it.changeSize(sizePlus)
                    }
                }
            }
        }
    }

    /**
     * Opens the edition for "cd" and "ed". When the detail view has an indexEdition, the reader
     * opens at that page's "pageId", and the index is posted as EventSubjectToEdition.
     */
    fun goEdition(){
        intent.extras?.let { bundleAt ->
            val issue = bundleAt.getSerializable("issue") as Issue
            val intent = Intent(this, NeoFlipHarpersEditionActivity::class.java)
            val mBundle = Bundle()
            mBundle.putString("ed", issue.ed)
            mBundle.putString("cd", issue.cd)

            supportFragmentManager.findFragmentByTag("Frag")?.let {
                if (it is NeoFlipSubjectFragment) {
                    it.indexEdition?.let { indexEdition ->
                        issue.pages.getOrNull(indexEdition)?.let { p -> mBundle.putInt("pageId", p.pageId) }
                        EventService.post(EventSubjectToEdition(indexEdition))
                    }
                }
            }

            intent.putExtras(mBundle)
            // An existing edition activity is brought forward instead of a new one being created;
            // a reused instance receives this intent through onNewIntent.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)

        }
    }
}

/*
 * Shows one issue of a publication page by page in a pager, with banners, favorites, sharing,
 * download control, search, an index and a read-aloud player around it. onCreate binds the views
 * and wires the listeners, then loadData gets the issue from local storage or the network and
 * completeLoad builds the pager adapter; most handlers read the resulting model field and do
 * nothing while it is still null. In landscape the pager shows the cover alone and then two pages
 * per screen, so pageAt and itemOf convert between pager positions and page indexes wherever a
 * page is looked up or jumped to. Download progress arrives over EventBus, jumps from the subject
 * screen arrive over EventService, and search results come back through an activity result
 * launcher. The player moves readPage forward one page at a time and blocks swiping while it
 * speaks; hidePlayer and onDestroy stop its speech service and its timer.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersEditionBottomAdapter
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDEditionAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import io.reactivex.rxjava3.disposables.Disposable

import java.util.Timer
import kotlin.concurrent.schedule

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the view references, the loaded Issue and the player state. onDestroy nulls every view
 * field, so handlers reach the views through safe calls.
 */
class NeoFlipHarpersEditionActivity : AppCompatActivity() {

	private var viewPager: CustomViewPager? = null
	private var imgBannerTop: ImageView? = null
	private var imgBannerBottom: ImageView? = null
	private var imgBack: ImageView? = null
	private var txtTitle: TextView? = null
	private var bottomBar: BottomNavigationView? = null
	private var btnClose: ImageButton? = null
	private var bottomDialogIndexes: BottomSheetDialog? = null
	private var bottomDialogAccessibility: BottomSheetDialog? = null
	private var imgFavorite: ImageButton? = null
	private var imgShare: ImageButton? = null
	private var imgDownload: ImageButton? = null
	/**
	 * The loaded issue with its pages and indexes. Only loadData's paths set it, just before
	 * completeLoad, and it stays null until then.
	 */
	private var model: Issue? = null
	private var startForResult: ActivityResultLauncher<Intent>? = null
	/**
	 * The last search word and scroll offset returned by the search screen. They are sent back
	 * with the next search launch.
	 */
	private var searchWord: String? = null
	private var searchY: Int? = null
	private var speechUtil: SpeechUtil? = null
	private var layoutPlayer: ViewGroup? = null
	private var imgStop: ImageView? = null
	private var progressPlayer: CircularProgressIndicator? = null
	private var btnReadThisPage: Button? = null
	private var btnReadUntilEndPage: Button? = null
	/**
	 * Colors of the selected and unselected read-mode buttons. A selected button uses the first as
	 * background and the second as text, and an unselected one uses the reverse; showPlayer sets
	 * both for the current theme.
	 */
	private var backColorPlayerSelected: Int = Color.parseColor("#535353")
	private var backColorPlayerNormal: Int = Color.WHITE
	/**
	 * True when the player should go on to the next page after each page finishes. False stops
	 * after the current page.
	 */
	private var readUntilEnd: Boolean = false
	private var layoutDownload: ViewGroup? = null
	private var progressDownload: CircularProgressIndicator? = null
	private var imgDownloadStop: ImageView? = null
	/**
	 * The pending wait after a page without text. Kept so hidePlayer and onDestroy can cancel it.
	 */
	private var timerPlayer: Timer? = null
	private var layoutMain: ViewGroup? = null
	/**
	 * Set once pages come from the network rather than from local storage. getPageText then
	 * fetches text online and nextPagePlayer waits longer on empty pages; the pager adapter and
	 * the search screen also receive it.
	 */
	private var isOnline: Boolean = false
	/**
	 * Cleared when the banner data has no banner of that type, or no data at all.
	 * onConfigurationChanged and the adapter callback keep a banner hidden while its flag is
	 * false.
	 */
	private var hasBottomImage: Boolean = true
	private var hasTopImage: Boolean = true
	/**
	 * Subscription to page jumps from the subject screen, disposed in onDestroy.
	 */
	private var subjectToEdition: Disposable? = null
	/**
	 * The page being read aloud: in two-page mode a screen shows two of them.
	 */
	private var readPage = 0

	/**
	 * The toolbar uses a custom view whose parent Toolbar gets zero content insets. setDarkMode
	 * later casts that same parent, so the custom view must be set first. loadObjects must run
	 * before setListeners and the loaders, because they work on the fields it fills.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_neo_flip_harpers_edition)
		// Registered here and unregistered in onDestroy. Because onEvent is sticky, the last
		// posted download event is delivered as soon as registration happens.
		EventBus.getDefault().register(this)
		val actionBar = this.supportActionBar
		actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
		actionBar?.setCustomView(R.layout.view_neoflip_harpers_edition_toolbar)
		actionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this,
			android.R.color.white)))
		val parent = actionBar?.customView?.parent as Toolbar
		parent.setContentInsetsAbsolute(0, 0)
		loadObjects()
		setListeners()
		loadBanners()
		loadData()
		// Only nav_dummy stays checked, and the other three items cannot be checked, so tapping
		// accessibility, index or search never leaves them highlighted.
		bottomBar?.let {
			it.menu.findItem(R.id.nav_dummy).isChecked = true
			it.menu.findItem(R.id.nav_accessibility).isCheckable = false
			it.menu.findItem(R.id.nav_edition_index).isCheckable = false
			it.menu.findItem(R.id.nav_edition_search).isCheckable = false
		}
	}

	/**
	 * Reapplies the colors on every resume, so they follow the current DarkModeUtil setting.
	 */
	override fun onResume() {
		super.onResume()

		setDarkMode()
	}

	/**
	 * Stops the speech service, cancels the empty-page timer and disposes the EventService
	 * subscription, so none of them reach this activity after it is destroyed. The view references
	 * are dropped after that.
	 */
	override fun onDestroy() {
		super.onDestroy()
		EventBus.getDefault().unregister(this)
		subjectToEdition?.dispose()
		speechUtil?.stopService()
		speechUtil = null
		timerPlayer?.cancel()
		timerPlayer = null
		viewPager = null
		imgBannerBottom = null
		imgBannerTop = null
		imgBack = null
		txtTitle = null
		bottomBar = null
		btnClose = null
		bottomDialogIndexes = null
		imgFavorite = null
		imgShare = null
		imgDownload = null
		startForResult = null
		layoutPlayer = null
		imgStop = null
		progressPlayer = null
		btnReadThisPage = null
		btnReadUntilEndPage = null
		layoutDownload = null
		progressDownload = null
		imgDownloadStop = null
		layoutMain = null
	}

	/**
	 * Binds every view field. The download progress indicator uses the id progress.
	 */
	private fun loadObjects() {
		viewPager = findViewById(R.id.viewPager)
		imgBannerTop = findViewById(R.id.imgBannerTop)
		imgBannerBottom = findViewById(R.id.imgBannerBottom)
		imgBack = findViewById(R.id.imgBack)
		txtTitle = findViewById(R.id.txtTitle)
		bottomBar = findViewById(R.id.bottomBar)
		btnClose = findViewById(R.id.btnClose)
		imgFavorite = findViewById(R.id.imgFavorite)
		imgShare = findViewById(R.id.imgShare)
		imgDownload = findViewById(R.id.imgDownload)
		layoutPlayer = findViewById(R.id.layoutPlayer)
		imgStop = findViewById(R.id.imgStop)
		progressPlayer = findViewById(R.id.progressPlayer)
		btnReadThisPage = findViewById(R.id.btnReadThisPage)
		btnReadUntilEndPage = findViewById(R.id.btnReadUntilEndPage)
		layoutDownload = findViewById(R.id.layoutDownload)
		progressDownload = findViewById(R.id.progress)
		imgDownloadStop = findViewById(R.id.imgDownloadStop)
		layoutMain = findViewById(R.id.layoutMain)
	}

	/**
	 * Requests the issue's page data separately from loadData, only to get its banners. Glide
	 * loads the first banner typed "RODAPEAPP" into the bottom image and the first typed "TOPOAPP"
	 * into the top one. A missing banner, or null data, hides its image and clears its flag, so
	 * later layout changes do not show it again. Nothing happens when the cd or ed extra is
	 * absent.
	 */
	private fun loadBanners() {
		val cd = intent.extras?.getString("cd")
		val ed = intent.extras?.getString("ed")
		if (cd != null && ed != null) {
			ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(
				IssueViewModel::class.java).getPages(cd, ed).observe(this)
			{
				if (it != null) {
					val bannerBottom = it.banners.firstOrNull { b -> b.type == "RODAPEAPP" }
					if (bannerBottom != null) {
						imgBannerBottom?.let { img ->
							Glide.with(this).load(bannerBottom.src).into(img)
						}
					}
					else {
						imgBannerBottom?.let { img ->
							hasBottomImage = false
							img.visibility = View.GONE
						}
					}

					val bannerTop = it.banners.firstOrNull { b -> b.type == "TOPOAPP" }
					if (bannerTop != null) {
						imgBannerTop?.let { img -> Glide.with(this).load(bannerTop.src).into(img) }
					}
					else {
						hasTopImage = false
						imgBannerTop?.visibility = View.GONE
					}
				}
				else {
					hasBottomImage = false
					imgBannerBottom?.visibility = View.GONE
					hasTopImage = false
					imgBannerTop?.visibility = View.GONE
				}
			}
		}
	}

	/**
	 * Chooses where the issue comes from, using the ed and cd extras. A fully downloaded issue
	 * (downloadStatus 100) takes its pages and indexes from local storage, and isOnline stays
	 * false. A stored issue that is not complete keeps its local record but takes its pages and
	 * indexes from the network. An issue that is not stored is fetched whole from the network.
	 * Each path calls completeLoad once model is set; a null network result shows a service error
	 * toast instead.
	 */
	private fun loadData() {
		val ed = intent.extras?.getString("ed")
		val cd = intent.extras?.getString("cd")
		if (ed != null && cd != null) {
			val datasourceReadonly = (this.application as MavenFlipApp).datasourceReadonly
			val model = datasourceReadonly.getIssueByEd(ed)
			if (model != null) {
				if (model.downloadStatus == 100) {
					model.pages = datasourceReadonly.getAllPage(model.dbId, false)
					model.indexes = datasourceReadonly.getAllIndex(model.dbId)
					this.model = model
					completeLoad()
				}
				else {
					val controller = (this.application as MavenFlipApp).downloaderController
					if (controller.isDownloading(model.ed)) {
						setImageDownload()
					}
					ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
						.create(IssueViewModel::class.java).getPages(cd, ed).observe(this) { sub ->
							sub?.let {
								isOnline = true
								model.pages = it.pages
								// An empty page list stops here with a toast. model stays unset
								// and completeLoad does not run, so the pager gets no adapter.
								if (model.pages.size==0){
									Toast.makeText(this, "Não há páginas para mostrar",Toast.LENGTH_LONG).show()
									return@observe
								}

								model.indexes = it.indexes
								this.model = model
								completeLoad()
								return@observe
							}
							Toast.makeText(this, R.string.neoflip2_error_service, Toast.LENGTH_LONG)
								.show()
						}
				}
			}
			else {
				ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(
					IssueViewModel::class.java).getIssueFull(cd, ed).observe(this) {
					it?.let { issueFull ->
						isOnline = true
						this.model = issueFull
						completeLoad()
						return@observe
					}
					Toast.makeText(this, R.string.neoflip2_error_service, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	/**
	 * Converts the pager position between the single-page and two-page layouts when the
	 * orientation changes, and shows or hides the banners to match.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		viewPager?.let { viewPager ->
			// Before the issue has loaded there is no adapter; completeLoad builds it for the
			// orientation of that time.
			val adapter = viewPager.adapter as? NeoFlipNDEditionAdapter ?: return
			// The adapter's mode is switched before the position is converted, so the isDoublePage
			// checks below see the new layout.
			adapter.setDoublePage(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

			// currentItem is still a position in the old layout.
			var currentPage = viewPager.currentItem
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.model?.let {
					// When switching to landscape, the position is first walked back one page at a
					// time. It stops at the nearest page whose image does not end in ".zip", or at
					// page 0, so the conversion below starts from a regular page or the first.
					var page = it.pages[currentPage]
					while (currentPage > 0 && page.image.endsWith(".zip")) {
						currentPage--
						page = it.pages[currentPage]
					}
				}
			}

			// Positions 0 and 1 mean the same page in both layouts, so only later ones are
			// converted. Into two-page mode, page 4 becomes screen 2+0 = 2 and page 5 becomes 2+1
			// = 3, which matches itemOf. Back to single-page mode, screen 3 becomes page 3*2-1 =
			// 5, which matches pageAt.
			if (currentPage > 1) {
				currentPage =
					if (adapter.isDoublePage()) currentPage / 2 + currentPage % 2
					else currentPage * 2 - 1
			}

			// Banners show only in single-page mode, and only when their image exists.
			imgBannerTop?.visibility = if (adapter.isDoublePage() || !hasTopImage) View.GONE
			else View.VISIBLE
			imgBannerBottom?.visibility = if (adapter.isDoublePage() || !hasBottomImage) View.GONE
			else View.VISIBLE

			// Setting the adapter again makes the pager drop and rebuild its pages for the new
			// mode before the converted position is applied.
			viewPager.adapter = adapter
			viewPager.currentItem = currentPage
		}
	}

	/**
	 * Landscape means two-page mode throughout this class, and completeLoad passes the same value
	 * to the adapter it builds.
	 */
	private fun isDoublePage(): Boolean {
		return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
	}

	/**
	 * The first page that pager position [item] shows: in two-page mode the cover stands alone on
	 * screen 0, then screen s shows pages 2s-1 and 2s.
	 */
	private fun pageAt(item: Int) = if (isDoublePage() && item > 0) item * 2 - 1 else item

	/**
	 * The pager position of the screen that shows page [page].
	 */
	private fun itemOf(page: Int) = if (isDoublePage()) (page + 1) / 2 else page

	/**
	 * Builds the pager adapter for the loaded issue in the current orientation, then jumps to the
	 * page asked for by the pageId extra. It also sets the title and refreshes the favorite icon,
	 * the download icon and the theme.
	 */
	private fun completeLoad() {
		this.model?.let {
			viewPager?.adapter = NeoFlipNDEditionAdapter(supportFragmentManager,
				it.pages,
				isDoublePage(),
				false,
				isOnline)
			{
				// The adapter calls this back to flip both banners between shown and hidden in
				// single-page mode; a banner with no image always ends hidden. Two-page mode
				// ignores the callback.
				viewPager?.let { viewPager ->
					val adapter = viewPager.adapter as NeoFlipNDEditionAdapter
					if (!adapter.isDoublePage()) {
						imgBannerTop?.let { imgTop ->
							imgBannerBottom?.let { imgBottom ->
								imgTop.visibility = if (imgTop.visibility == View.VISIBLE || !hasTopImage) View.GONE
								else View.VISIBLE
								imgBottom.visibility = if (imgBottom.visibility == View.VISIBLE || !hasBottomImage) View.GONE
								else View.VISIBLE
							}
						}
					}
				}
			}
			// indexOfFirst gives -1 when no page matches, which includes an absent extra read as
			// -1. Page 0 is left alone because the pager already starts there. In two-page mode,
			// page 5 becomes screen 3.
			val startPage = it.pages.indexOfFirst { p -> p.pageId == intent.getIntExtra("pageId", -1) }
			if (startPage > 0) viewPager?.currentItem = itemOf(startPage)
			// When the neoFlip flag is set and TranslatorUtil says a translation is needed, the
			// title is filled in later by the translator callback. Otherwise it is set at once.
			txtTitle?.let { txt ->
				if (resources.getBoolean(R.bool.neoFlip)) {
					if (TranslatorUtil.isTranslatorNeeded()) {
						TranslatorUtil.translate(it.titulo) { trans ->
							txt.text = trans
						}
					}
					else {
						txt.text = it.titulo
					}
				}
				else {
					txt.text = it.titulo
				}
			}
		}
		// The favorite icon reflects the screen the pager has landed on.
		viewPager?.let {
			setImageFavorite(it.currentItem)
		}
		setImageDownload()
		setDarkMode()
		// Landscape starts with both banners hidden, as onConfigurationChanged does for two-page
		// mode.
		if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imgBannerBottom?.visibility = View.GONE
			imgBannerTop?.visibility = View.GONE
		}
	}

	/**
	 * While the controller is downloading this issue, the button gives way to the progress layout.
	 * Otherwise the button shows a remove icon for a complete download and a download icon for any
	 * other status, tinted for the theme. Does nothing before model is set.
	 */
	private fun setImageDownload() {
		imgDownload?.let { img ->
			this.model?.let { model ->
				val app = (this.application as MavenFlipApp)
				val controller = app.downloaderController
				if (controller.isDownloading(model.ed)) {
					img.visibility = View.GONE
					layoutDownload?.visibility = View.VISIBLE
				}
				else {
					img.visibility = View.VISIBLE
					layoutDownload?.visibility = View.GONE

					if (model.downloadStatus == 100) {
						img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_neoflip_harpers_remove_edition))
						DrawableCompat.setTint(img.drawable,
							ContextCompat.getColor(this,
								R.color.neoFlipHarpersDarkRed))
					} else {
						img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_neoflip_harpers_download))
						DrawableCompat.setTint(img.drawable,
							ContextCompat.getColor(this,
								if (DarkModeUtil.isDarkMode(this)) android.R.color.white
								else R.color.neoFlipHarpersToolbarDark))
					}
				}
			}
		}
	}

	/**
	 * Handles download updates for the current issue only; events for other editions are ignored.
	 * At 100 the stored status becomes complete, so the button switches to the remove icon and the
	 * progress hides. Any other value only moves the progress indicator.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	fun onEvent(event: EventDownloadUpdated?) {
		event?.takeIf { it.ed == this.model?.ed }?.let {
			this.model?.downloadStatus = event.percent
			if (event.percent == 100) {
				setImageDownload()
				layoutDownload?.visibility = View.GONE
			}
			else {
				progressDownload?.setProgress(event.percent)
			}
		}
	}

	/**
	 * Finds the first page shown at pager position position; in two-page mode, screen 2 gives page
	 * 3. It then shows the filled or the empty star, depending on whether that pageId is stored as
	 * a favorite under cd and ed.
	 */
	private fun setImageFavorite(position: Int) {
		val cd = intent.extras?.getString("cd")
		cd?.let { c ->
			this.model?.let {
				imgFavorite?.let { img ->
					val page = it.pages[pageAt(position)]
					val datasourceReadonly = (this.application as MavenFlipApp).datasourceReadonly
					if (datasourceReadonly.isFavorite(c, it.ed, page.pageId)) {
						img.setImageDrawable(ContextCompat.getDrawable(this,
							R.drawable.ic_neoflip_nd_favorite_selected))
					}
					else {
						img.setImageDrawable(ContextCompat.getDrawable(this,
							R.drawable.ic_neoflip_nd_star))
					}
				}
			}
		}
	}

	/**
	 * Wires all listeners once, from onCreate. Handlers that need the issue read model when they
	 * fire, so they take effect once loading has finished.
	 */
	private fun setListeners() {
		// Jumps to the screen holding the page index sent by EventSubjectToEdition.
		subjectToEdition = EventService.publisher.filter { it is EventSubjectToEdition }
			.subscribe { viewPager?.currentItem = itemOf((it as EventSubjectToEdition).index) }
		viewPager?.let {
			it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
				override fun onPageScrollStateChanged(state: Int) {

				}

				override fun onPageScrolled(position: Int,
					positionOffset: Float,
					positionOffsetPixels: Int) {
				}

				// Each newly selected screen gets its own favorite state, and the star is then
				// re-tinted for the theme.
				override fun onPageSelected(position: Int) {
					setImageFavorite(position)
					DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity, listOf(imgFavorite))
				}

			})
		}

		// Tapping the progress layout cancels this issue's download and restores the download
		// icon, tinted for the theme.
		layoutDownload?.setOnClickListener {
			this.model?.let {
				(this.application as MavenFlipApp).downloaderController.cancelDownloadIssue(it.dbId)
				layoutDownload?.visibility = View.GONE
				imgDownload?.apply {
					this.visibility = View.VISIBLE
					this.setImageDrawable(ContextCompat.getDrawable(this@NeoFlipHarpersEditionActivity, R.drawable.ic_neoflip_harpers_download))
					DrawableCompat.setTint(
						this.drawable,
						ContextCompat.getColor(
							this@NeoFlipHarpersEditionActivity,
							if (DarkModeUtil.isDarkMode(this@NeoFlipHarpersEditionActivity)) android.R.color.white
							else R.color.neoFlipHarpersToolbarDark
						)
					)
				}
			}
		}

		// Ignored while a download runs. A complete issue asks for confirmation before deleting;
		// on yes, downloadStatus drops to 0, so setImageDownload shows the download icon again.
		// Any other status queues the issue and swaps the icon for the progress layout, which
		// onEvent then updates.
		imgDownload?.let { img ->
			img.setOnClickListener {
				this.model?.let { model ->
					val app = (this.application as MavenFlipApp)
					val controller = app.downloaderController
					if (!controller.isDownloading(model.ed)) {
						if (model.downloadStatus == 100) {

							AlertDialog.Builder(this).apply {
								setTitle(getString(R.string.neoflip_edition))
								setMessage(getString(R.string.neoflip_question_delete_edition))
								setPositiveButton(getString(R.string.neoflip_yes)) { dialog, which ->
									app.deleteIssue(model.dbId)
									model.downloadStatus = 0
									setImageDownload()
								}
								setNegativeButton(getString(R.string.neoflip_no_keep)) { dialog, which ->
								}
								setCancelable(false)
								show()
							}
						}
						else {
							app.downloaderController.addIssueForDownload(model.dbId)
							img.visibility = View.GONE
							layoutDownload?.visibility = View.VISIBLE
						}
					}
				}
			}
		}

		// Toggles the favorite for the first page on the current screen. An existing favorite is
		// deleted and the star emptied. Otherwise a new one is stored with the page image and the
		// issue's data and titulo, and the star is filled.
		imgFavorite?.let { img ->
			img.setOnClickListener {
				val cd = this.intent.extras?.getString("cd")
				this.model?.let { model ->
					cd?.let { c ->
						viewPager?.let { viewPager ->
							val page = model.pages[pageAt(viewPager.currentItem)]
							val datasourceReadonly =
								(this.application as MavenFlipApp).datasourceReadonly
							if (datasourceReadonly.isFavorite(c, model.ed, page.pageId)) {
								datasourceReadonly.deleteFavorite(c, model.ed, page.pageId)
								img.setImageDrawable(ContextCompat.getDrawable(this,
									R.drawable.ic_neoflip_nd_star))
								val color = if (DarkModeUtil.isDarkMode(this)) ContextCompat.getColor(this, R.color.neoFlipTintColorDark)
								else ContextCompat.getColor(this, R.color.neoFlipTintColor)
								DrawableCompat.setTint(img.drawable, color)
							}
							else {
								datasourceReadonly.insertFavorite(c,
									model.ed,
									page.pageId,
									page.image,
									model.data,
									model.titulo)
								img.setImageDrawable(ContextCompat.getDrawable(this,
									R.drawable.ic_neoflip_nd_favorite_selected))
								DrawableCompat.setTint(img.drawable, Color.parseColor("#c1c334"))
							}
						}
					}
				}
			}
		}

		// Shares a plain-text message ending in the issue's linkshare through the system chooser.
		imgShare?.let { img ->
			img.setOnClickListener {
				this.model?.let { issue ->
					val shareIntent = Intent(Intent.ACTION_SEND)
					shareIntent.type = "text/plain"
					shareIntent.putExtra(Intent.EXTRA_TEXT,
						"${resources.getString(R.string.otherMsg)} ${issue.linkshare}")
					startActivity(Intent.createChooser(shareIntent, "Share using generico"))
				}
			}
		}

		imgBack?.let {
			it.setOnClickListener {
				onBackPressedDispatcher.onBackPressed()
			}
		}

		// Handles the search screen's result, but only when it carries a searchWord. The word and
		// offset are kept for the next search, and the pager moves to the screen of the page that
		// was found.
		this.startForResult = registerForActivityResult(
			ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
			if (result.resultCode == Activity.RESULT_OK) {
				val intent = result.data
				intent?.let { data ->
					val pageId = data.getIntExtra("pageId", -1)
					data.getStringExtra("searchWord")?.let {
						val searchY = data.getIntExtra("searchY", -1)
						this.searchWord = it
						this.searchY = searchY
						this.model?.let { model ->
							// Position of the found page, or -1 if it is not in the issue
							var i = -1
							var index = 0
							for (page in model.pages) {
								if (page.pageId == pageId) {
									i = index
									break
								}
								index++
							}
							viewPager?.let {
								it.currentItem = itemOf(i)
							}
						}
					}
				}
			}
		}

		// Accessibility and index open bottom sheets. Search opens the search activity with the
		// ids, the online flag and any earlier search state, and waits for its result. Every
		// selection returns true.
		bottomBar?.setOnNavigationItemSelectedListener { menuItem ->
			when (menuItem.itemId) {
				R.id.nav_accessibility -> {
					openAccessibilityBottomDialog()
				}
				R.id.nav_edition_index -> {
					openIndexesBottomDialog()
				}
				R.id.nav_edition_search -> {
					val ed = intent.extras?.getString("ed")
					val cd = intent.extras?.getString("cd")
					if (ed != null && cd != null) {
						val intent = Intent(this, NeoFlipHarpersEditionSearchActivity::class.java)
						intent.putExtras(Bundle().apply {
							putString("ed", ed)
							putString("cd", cd)
							this.putBoolean("isOnline", isOnline)
							this@NeoFlipHarpersEditionActivity.searchWord?.let { this.putString(
								"searchWord",
								it) }
							this@NeoFlipHarpersEditionActivity.searchY?.let {
								this.putInt("searchY",
									it)
							}
						})
						startForResult?.launch(intent)
					}
				}
			}
			return@setOnNavigationItemSelectedListener true
		}

	}

	/**
	 * Builds the accessibility sheet with three actions: toggle dark mode, start the read-aloud
	 * player and open the text-mode screen. Buttons and labels are colored for the theme in effect
	 * when the sheet opens.
	 */
	private fun openAccessibilityBottomDialog() {
		bottomDialogAccessibility = BottomSheetDialog(this@NeoFlipHarpersEditionActivity).apply {
			setContentView(R.layout.view_neoflip_harpers_edition_accessibility)
			show()

			// Colors the sheet's own root layout for the theme.
			val layoutMain = findViewById<ViewGroup>(R.id.layoutMain)
			layoutMain?.let {
				DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity, layoutMain, emptyList())
			}

			val isDarkMode = DarkModeUtil.isDarkMode(this@NeoFlipHarpersEditionActivity)

			findViewById<ImageButton>(R.id.imgDarkMode)?.let {
				it.setImageResource(if (isDarkMode) R.drawable.ic_neoflip_harpers_bright_filled else R.drawable.ic_neoflip_harpers_moon)
				DrawableCompat.setTint(
					it.drawable,
					if (isDarkMode) Color.parseColor("#E7E7E7")
					else ContextCompat.getColor(
						this@NeoFlipHarpersEditionActivity,
						android.R.color.black
					)
				)
				it.background = ContextCompat.getDrawable(this@NeoFlipHarpersEditionActivity,
					if (isDarkMode) R.drawable.bg_neoflip_harpers_accessibility_dark
					else R.drawable.bg_neoflip_harpers_accessibility)
				// On click, the mode is read again and flipped in DarkModeUtil. The activity is
				// recolored through setDarkMode and the sheet's own views directly, and then the
				// sheet closes.
				it.setOnClickListener { view ->
					val isDarkMode = DarkModeUtil.isDarkMode(this@NeoFlipHarpersEditionActivity)
					(view as ImageButton).setImageResource(
						if (isDarkMode)
							R.drawable.ic_neoflip_harpers_moon
						else
							R.drawable.ic_neoflip_harpers_bright
					)
					DrawableCompat.setTint(
						it.drawable,
						ContextCompat.getColor(
							this@NeoFlipHarpersEditionActivity,
							android.R.color.black
						)
					)
					it.background = ContextCompat.getDrawable(this@NeoFlipHarpersEditionActivity,
						if (isDarkMode) R.drawable.bg_neoflip_harpers_accessibility
						else R.drawable.bg_neoflip_harpers_accessibility_dark)
					DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity, !isDarkMode)
					setDarkMode()
					layoutMain?.let {
						DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity,
							layoutMain,
							emptyList())
					}
					val imgClose = this.findViewById<ImageView>(R.id.imgClose)
					DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity, listOf(imgClose))

					findViewById<TextView>(R.id.txtDarkMode)?.apply {
						this.text = getString(if (isDarkMode) R.string.neoflip_mode_dark else R.string.neoflip_mode_light)
					}

					dismiss()
				}
			}

			// Starts the player on the current screen and closes the sheet.
			findViewById<ImageButton>(R.id.imgSpeech)?.let {
				it.setOnClickListener {
					showPlayer()
					dismiss()
				}
				it.background = ContextCompat.getDrawable(this@NeoFlipHarpersEditionActivity,
					if (isDarkMode) R.drawable.bg_neoflip_harpers_accessibility_dark
					else R.drawable.bg_neoflip_harpers_accessibility)
				DrawableCompat.setTint(
					it.drawable,
					if (isDarkMode) Color.parseColor("#E7E7E7")
					else ContextCompat.getColor(
						this@NeoFlipHarpersEditionActivity,
						android.R.color.black
					)
				)
			}

			// The close icon dismisses the sheet and is tinted like the other icons.
			val imgClose = this.findViewById<ImageView>(R.id.imgClose)
			imgClose?.setOnClickListener {
				dismiss()
			}
			DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity, listOf(imgClose))

			findViewById<TextView>(R.id.txtDarkMode)?.apply {
				this.text = getString(if (isDarkMode) R.string.neoflip_mode_light else R.string.neoflip_mode_dark)
				this.setTextColor(if (isDarkMode) Color.parseColor("#E7E7E7")
				else ContextCompat.getColor(
					this@NeoFlipHarpersEditionActivity,
					android.R.color.black
				))
			}

			findViewById<TextView>(R.id.txtTextMode)?.apply {
				this.setTextColor(
					if (isDarkMode) Color.parseColor("#E7E7E7")
					else ContextCompat.getColor(
						this@NeoFlipHarpersEditionActivity,
						android.R.color.black
					)
				)
			}

			findViewById<ImageView>(R.id.imgTextMode)?.apply {
				this.setOnClickListener {
					this@NeoFlipHarpersEditionActivity.model?.let {
						val intent = Intent(context, NeoFlipSubjectActivity::class.java)
						intent.putExtra("issue", it)
						// The row of the article that holds the current page: the last index entry at
						// or before it. A new text mode reads it, an open one gets the event.
						val page = pageAt(viewPager?.currentItem ?: 0)
						// Example: with index entries on pages 0, 4 and 10 and page 6 on screen,
						// the entries at positions 0 and 1 fall in 0..6, so row is 1. An entry
						// whose page is not in the issue maps to -1 and never matches, and row is
						// -1 when nothing matches.
						val row = it.indexes.indexOfLast { i -> it.pages.indexOfFirst { p -> p.pageId == i.pageId } in 0..page }
						intent.putExtra("jumpTo", row)
						EventService.post(EventForceListSubject(row))
						// With this flag, an existing instance of the subject screen is brought to
						// the front instead of a new one being stacked.
						intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						dismiss()
						startActivity(intent)
					}
				}
				this.background = ContextCompat.getDrawable(this@NeoFlipHarpersEditionActivity,
					if (isDarkMode) R.drawable.bg_neoflip_harpers_accessibility_dark
					else R.drawable.bg_neoflip_harpers_accessibility)
				DrawableCompat.setTint(this.drawable,
					if (isDarkMode) Color.parseColor("#E7E7E7")
					else ContextCompat.getColor(this@NeoFlipHarpersEditionActivity, android.R.color.black))
			}

		}
	}

	/**
	 * Opens a sheet with two tabs, index first and pages second, over a ViewPager2. Picking an
	 * entry yields a page index, which itemOf turns into a screen before the sheet closes. The
	 * adapter gets copies of the page and index lists.
	 */
	private fun openIndexesBottomDialog() {
		bottomDialogIndexes = BottomSheetDialog(this@NeoFlipHarpersEditionActivity)
		bottomDialogIndexes?.also {
			it.setContentView(R.layout.view_neoflip_harpers_edition_index)
			it.show()
			val imgClose = it.findViewById<ImageButton>(R.id.btnClose)
			imgClose?.setOnClickListener {
				bottomDialogIndexes?.dismiss()
			}
			DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity, listOf(imgClose))
			// The tab text, tab strip, sheet body and inner pager all take the toolbar color of
			// the current theme.
			val tab = it.findViewById<TabLayout>(R.id.tabLayout)
			tab?.setTabTextColors(DarkModeUtil.getColorStateList(this@NeoFlipHarpersEditionActivity))
			val color = ContextCompat.getColor(
				this@NeoFlipHarpersEditionActivity,
				if (DarkModeUtil.isDarkMode(this@NeoFlipHarpersEditionActivity)) R.color.neoFlipHarpersToolbarDark
				else android.R.color.white
			)
			tab?.background = ColorDrawable(color)
			it.findViewById<ViewGroup>(R.id.layoutMain)?.apply {
				this.background = ColorDrawable(color)
			}
			val view = it.findViewById<ViewPager2>(R.id.viewPagerIndex)
			if (tab != null && view != null) {
				this.model?.let { model ->
					view.adapter =
						NeoFlipHarpersEditionBottomAdapter(supportFragmentManager,
							lifecycle,
							ArrayList(model.pages),
							ArrayList(model.indexes)) { position ->
							viewPager?.let { pager ->
								pager.currentItem = itemOf(position)
								bottomDialogIndexes?.dismiss()
							}
						}
					TabLayoutMediator(tab, view) { tabItem, position ->
						tabItem.text =
							if (position == 0) getString(R.string.neoflip_index) else getString(
								R.string.neoflip_pages)
					}.attach()
					// The tab indicator uses the highlight color when the neoFlip flag is set.
					if (resources.getBoolean(R.bool.neoFlip)) {
						tab.setSelectedTabIndicatorColor(ContextCompat.getColor(
							this@NeoFlipHarpersEditionActivity,
							R.color.neoFlipHighlight))
					}
					else {
						tab.setSelectedTabIndicatorColor(Color.parseColor("#111111"))
					}
				}
				view.background = ColorDrawable(color)
			}
		}
		// Moves the selection back to nav_dummy, so the index item does not stay highlighted.
		this.bottomBar?.menu?.findItem(R.id.nav_dummy)?.isChecked = true
	}

	/**
	 * Applies the current theme to the toolbar, bottom bar, player, icons and window. It runs from
	 * onResume, completeLoad and the dark mode toggle, and casts the custom action bar view's
	 * parent to Toolbar, so it needs the setup done in onCreate.
	 */
	private fun setDarkMode() {
		val listImg = listOf(imgBack,
			imgFavorite,
			imgShare,
			imgStop,
			imgDownloadStop)
		val listId = listOf(R.id.frameText,
			R.id.frameImage,
			R.id.layoutPlayer,
			R.id.imgDownload,
			R.id.bottomBar,
			R.id.layoutSub)
		val parent = this.supportActionBar?.customView?.parent as Toolbar
		DarkModeUtil.setDarkMode(this, listImg,
			null,
			null,
			parent,
			this.window.decorView as ViewGroup,
			null,
			this.bottomBar,
			listId)
		val isDarkMode = DarkModeUtil.isDarkMode(this)
		val toolbarEdition = this.findViewById<ViewGroup>(R.id.toolbarEdition)
		val color = ContextCompat.getColor(
			this, if (isDarkMode) R.color.neoFlipBackColorDarkToolbar
			else R.color.neoFlipBackColorToolbar
		)
		toolbarEdition.background = ColorDrawable(color)
		imgShare?.background = ColorDrawable(color)
		imgFavorite?.background = ColorDrawable(color)
		// A downloaded issue keeps its remove tint in both themes; any other download icon is
		// tinted by DarkModeUtil.
		imgDownload?.apply {
			this.background = ColorDrawable(color)
			this@NeoFlipHarpersEditionActivity.model?.let { model ->
				if (model.downloadStatus == 100) {
					DrawableCompat.setTint(this.drawable,
						ContextCompat.getColor(this@NeoFlipHarpersEditionActivity,
							R.color.neoFlipHarpersDarkRed))
				}
				else {
					DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionActivity, listOf(this))
				}
			}
		}
		bottomBar?.background = ColorDrawable(color)

		layoutMain?.background =
			ColorDrawable(if (isDarkMode) Color.parseColor("#212121") else Color.parseColor("#FAFAFA"))

		progressPlayer?.apply {
			this.trackColor = if (isDarkMode) {
				ContextCompat.getColor(this@NeoFlipHarpersEditionActivity,
					R.color.neoFlipHarpersToolbarDark)
			}
			else {
				Color.parseColor("#E1E1E1")
			}
			this.setIndicatorColor(ContextCompat.getColor(this@NeoFlipHarpersEditionActivity,
				if (isDarkMode)
					android.R.color.white
				else
					R.color.neoFlipHarpersToolbarDark))
		}

		// With the neoFlip flag, the whole window background follows the theme as well.
		if (resources.getBoolean(R.bool.neoFlip)) {
			(this.window.decorView as ViewGroup).background = ColorDrawable(
				ContextCompat.getColor(
					this, if (DarkModeUtil.isDarkMode(this@NeoFlipHarpersEditionActivity)) R.color.neoFlipBackColorDark
					else R.color.neoFlipBackColor
				)
			)
		}
	}

	/**
	 * Undoes showPlayer: shows the bottom bar again, anchors the bottom banner above it, and
	 * re-enables the toolbar buttons, the banners and swiping.
	 */
	private fun hidePlayer() {
		layoutPlayer?.visibility = View.GONE
		bottomBar?.visibility = View.VISIBLE
		imgBannerBottom?.let {
			val params = it.layoutParams as RelativeLayout.LayoutParams
			params.addRule(RelativeLayout.ABOVE, R.id.bottomBar)
		}
		// The same views that showPlayer disables.
		listOf(
			imgBack, imgFavorite, imgDownload, imgShare, imgBannerBottom, imgBannerTop
		).forEach {
			it?.isEnabled = true
		}
		viewPager?.let {
			it.setPagingEnabled(true)
		}
		// Cancels any pending wait scheduled for an empty page, and ends the speech service.
		timerPlayer?.cancel()
		speechUtil?.stopService()
		speechUtil = null
	}

	/**
	 * Locks the reader for speech. It disables the toolbar buttons and banners, swaps the bottom
	 * bar for the player, anchors the bottom banner above the player and blocks swiping. It then
	 * reads the first page on the current screen. If that text is empty it moves to the next page,
	 * and it hides the player if that page is also empty once the wait ends.
	 */
	private fun showPlayer() {
		val isDarkMode = DarkModeUtil.isDarkMode(this)
		listOf(
			imgBack, imgFavorite, imgDownload, imgShare, imgBannerBottom, imgBannerTop
		).forEach {
			it?.isEnabled = false
		}
		this.layoutPlayer?.apply {
			this.visibility = View.VISIBLE
			this.background = ColorDrawable(if (isDarkMode) Color.parseColor("#3D3D3D")
			else Color.parseColor("#E1E1E1"))
		}
		bottomBar?.visibility = View.GONE
		imgBannerBottom?.let {
			val params = it.layoutParams as RelativeLayout.LayoutParams
			params.addRule(RelativeLayout.ABOVE, R.id.layoutPlayer)
		}
		imgStop?.setOnClickListener {
			hidePlayer()
		}
		// In dark mode the two colors trade places.
		backColorPlayerSelected = if (isDarkMode) Color.WHITE else Color.parseColor("#535353")
		backColorPlayerNormal = if (isDarkMode) Color.parseColor("#535353") else Color.WHITE
		// The player opens on "read this page", as its buttons show.
		readUntilEnd = false
		// Each mode button selects its mode, paints itself selected and paints the other one
		// unselected. The page already playing continues, and the choice takes effect when it
		// finishes.
		btnReadThisPage?.let {
			it.setOnClickListener { view ->
				readUntilEnd = false
				it.setBackgroundColor(this.backColorPlayerSelected)
				it.setTextColor(this.backColorPlayerNormal)

				btnReadUntilEndPage?.setBackgroundColor(this.backColorPlayerNormal)
				btnReadUntilEndPage?.setTextColor(this.backColorPlayerSelected)
			}
			it.setBackgroundColor(backColorPlayerSelected)
			it.setTextColor(backColorPlayerNormal)
		}
		btnReadUntilEndPage?.let {
			it.setOnClickListener { view ->
				readUntilEnd = true
				it.setBackgroundColor(this.backColorPlayerSelected)
				it.setTextColor(this.backColorPlayerNormal)

				btnReadThisPage?.setBackgroundColor(this.backColorPlayerNormal)
				btnReadThisPage?.setTextColor(this.backColorPlayerSelected)
			}
			it.setBackgroundColor(this.backColorPlayerNormal)
			it.setTextColor(this.backColorPlayerSelected)
		}
		viewPager?.let {
			it.setPagingEnabled(false)
			// readPage starts at the first page of the current screen; in two-page mode, screen 2
			// starts at page 3.
			readPage = pageAt(it.currentItem)
			this@NeoFlipHarpersEditionActivity.getPageText(readPage) { text ->
				if (text.isNullOrEmpty()) {
					this@NeoFlipHarpersEditionActivity.nextPagePlayer {
						hidePlayer()
					}
				}
				else {
					// Trims leading and trailing blanks and turns line breaks into spaces before
					// speaking.
					startPlayer(text.trim().replace("\n", " "))
				}
			}
		}
	}

	/**
	 * Creates a new speech service for message. After the service reports it has started, it
	 * speaks the text. When speaking is done, it either hides the player or, with readUntilEnd,
	 * moves on to the next page. The callback passed to nextPagePlayer is done itself, so after an
	 * empty page's wait the player moves on once more. done and error run their work through
	 * runOnUiThread.
	 */
	private fun startPlayer(message: String) {
		this@NeoFlipHarpersEditionActivity.speechUtil = SpeechUtil(object : SpeechDelegate {
			override fun done() {
				runOnUiThread {
					if (readUntilEnd) {
						this@NeoFlipHarpersEditionActivity.nextPagePlayer {
							done()
						}
					}
					else {
						hidePlayer()
					}
				}
			}

			override fun started() {
				this@NeoFlipHarpersEditionActivity.speechUtil?.speech(message)
			}

			override fun finalized() {
				hidePlayer()
			}

			override fun error() {
				runOnUiThread {
					Toast.makeText(this@NeoFlipHarpersEditionActivity, getString(R.string.neoflip_error_audio), Toast.LENGTH_SHORT).show()
					hidePlayer()
				}
			}

		})
		// A failure to start the service is shown as a toast with the exception message.
		try {
			this@NeoFlipHarpersEditionActivity.speechUtil?.startService(this@NeoFlipHarpersEditionActivity)
		}
		catch (ex: Exception) {
			Toast.makeText(this@NeoFlipHarpersEditionActivity, ex.message, Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Passes the text of page index to callBack. Online, the text is fetched from the page's
	 * textURL through IssueViewModel; offline, it is read from local storage by pageId. Without a
	 * model, callBack is never called.
	 */
	private fun getPageText(index: Int, callBack: (String?) -> Unit) {
		model?.pages?.let { pages ->
			val page = pages[index]
			if (isOnline) {
				ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(
					IssueViewModel::class.java).getPageText(page.textURL).observe(this) {
					callBack(it)
				}
			} else {
				callBack((this.application as MavenFlipApp).datasourceReadonly.getPageText(page.pageId).textContent)
			}
		}
	}

	/**
	 * Advances readPage by one page and reads that page. After the last page it hides the player;
	 * with 20 pages, readPage 19 stops there. In two-page mode the pager moves only when the next
	 * page is on a new screen: page 1 to 2 stays on screen 1, and page 2 to 3 moves to screen 2.
	 */
	private fun nextPagePlayer(callBack: () -> Unit) {
		this.viewPager?.let {
			if (readPage + 1 == this.model?.pages?.size) {
				this.hidePlayer()
			}
			else {
				// Paging is switched on only for this programmatic move and off again afterwards,
				// so swiping stays blocked while the player reads.
				it.setPagingEnabled(true)
				it.currentItem = itemOf(++readPage)
				it.setPagingEnabled(false)
				this.getPageText(readPage) { text ->
					if (text.isNullOrEmpty() || text.replace("\n", "").isEmpty()) {
						Toast.makeText(this, getString(R.string.neoflip_cant_play_content), Toast.LENGTH_LONG).show()
						// If the page has no readable text, the callback runs after 8 s online or
						// 6 s offline. The timer is kept in timerPlayer so hidePlayer and onDestroy
						// can cancel it, and ends itself once it has run.
						val timerLoadPdf = Timer("timerLoadPdf", false)
						val time = if (this@NeoFlipHarpersEditionActivity.isOnline) 8000L else 6000L
						// Page has no readable text: wait before moving on
						timerLoadPdf.schedule(time) {
							timerLoadPdf.cancel()
							runOnUiThread {
								callBack()
							}
						}

						this.timerPlayer = timerLoadPdf
					}
					else {
						// Trimmed, with line breaks turned into spaces, as in showPlayer.
						val message = text.trim().replace("\n", " ")
						// The player opened on a page without text has no speech service yet.
						this@NeoFlipHarpersEditionActivity.speechUtil?.speech(message) ?: startPlayer(message)
					}
				}
			}
		}
	}

	companion object {
		/**
		 * Starts this screen for issue ed of cd. Without a pageId the extra is left out,
		 * completeLoad reads it as -1, and the screen opens on the first page.
		 */
		fun openEdition(context: Context, cd: String, ed: String, pageId: Int?) {
			val intent = Intent(context, NeoFlipHarpersEditionActivity::class.java)
			val bundle = Bundle()
			bundle.putString("ed", ed)
			bundle.putString("cd", cd)
			pageId?.let {
				bundle.putInt("pageId", it)
			}
			intent.putExtras(bundle)
			context.startActivity(intent)
		}
	}
}

/*
 * Builds three home sections, each found through section(), which gives the list and makes the
 * title open the full view. Data arrives asynchronously. Editions come from the read-only
 * datasource through ContentService.async, and news and media come from NewsViewModel. Each
 * observer replaces its section's adapter with a SimpleAdapter of at most three items. setDarkMode
 * recolours the sections and rebinds their lists.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.service.ContentService
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.SimpleAdapter
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.view.fragment.open
import com.maven.mavenflip.viewmodel.NewsViewModel

/** Home of the main screen: latest editions, news and media, with links to the library and the full lists. */
class NeoFlipHomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_neoflip_main_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as MavenFlipApp
        // create builds a fresh NewsViewModel each time the view is made, not one kept across
        // configuration changes.
        val newsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(NewsViewModel::class.java)
        (activity as? NeoFlipMainActivity)?.setNavigationHome()
        // Tapping the editions title switches the main screen to the library, which starts on the
        // dashboard when entered from Home.
        val editions = section(R.id.layoutHomeEditions, R.string.main_library) {
            (activity as? NeoFlipMainActivity)?.setBottomLibrary(NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart.Home)
        }
        val news = section(R.id.layoutHomeNews, R.string.main_news) { open(NeoFlipHarpersListNewsFragment()) }
        // The media list opens with the bottom bar hidden.
        val media = section(R.id.layoutHomeMedia, R.string.main_media) { open(NeoFlipListMediaFragment(), false) }

        // Only the first three issues are shown; a null result shows an empty section.
        ContentService.async(app) { app.datasourceReadonly.allIssue.take(3) }.observe(viewLifecycleOwner) { list ->
            editions.adapter = SimpleAdapter(list.orEmpty(), { it.titulo }, { it.capaedicao }) {
                // cd must be non-null here. No page id is passed, while the search screen passes
                // the result's page.
                NeoFlipHarpersEditionActivity.openEdition(requireContext(), it.cd!!, it.ed, null)
            }
        }
        newsViewModel.getNews(null).observe(viewLifecycleOwner) { list ->
            news.adapter = SimpleAdapter(list.orEmpty().take(3), { it.title }) {
                // The news item and the returnHome flag travel as arguments to the detail screen.
                open(NeoFlipHarpersNewsDetailFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("news", it)
                        putBoolean("returnHome", true)
                    }
                })
            }
        }
        newsViewModel.getMedia().observe(viewLifecycleOwner) { list ->
            media.adapter = SimpleAdapter(list.orEmpty().take(3), { it.title }) {
                // This home fragment is passed as the back target, so the media screen's back
                // arrow returns here.
                open(NeoFlipListMediaFragment.mediaFragment(it, this))
            }
        }
        // This can run before any adapter is set; adapters set later take the colour when they
        // bind.
        setDarkMode()
    }

    /**
     * Expects each section layout to hold txtListTitle and listItems. The title becomes the string
     * followed by " ›", and a tap on it runs onClick.
     */
    private fun section(id: Int, title: Int, onClick: () -> Unit): RecyclerView {
        val section = requireView().findViewById<View>(id)
        section.findViewById<TextView>(R.id.txtListTitle).apply {
            text = "${getString(title)} ›"
            setOnClickListener { onClick() }
        }
        // Returned so the observers can set its adapter when data arrives.
        return section.findViewById(R.id.listItems)
    }

    fun setDarkMode() {
        // Returns quietly when there is no view, so the host may call this at any time.
        val root = view ?: return
        listOf(R.id.layoutHomeEditions, R.id.layoutHomeNews, R.id.layoutHomeMedia).forEach {
            val section = root.findViewById<ViewGroup>(it)
            DarkModeUtil.setDarkMode(requireContext(), section, listOf(R.id.txtListTitle))
            // Rebinding makes SimpleAdapter read the new text colour.
            section.findViewById<RecyclerView>(R.id.listItems).adapter?.notifyDataSetChanged()
        }
    }
}

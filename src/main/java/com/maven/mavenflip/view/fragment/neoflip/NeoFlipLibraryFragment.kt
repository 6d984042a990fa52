/*
 * Switches one layout between two states. The dashboard loads the publications asynchronously;
 * tapping one stores it in publish and switches to Editions. Editions lists that publication's
 * issues, and a tap opens the reader. typeView persists while the fragment instance does, so
 * onViewCreated restores the last state. setTypePosition resets it to the dashboard for the next
 * load. Each state also sets the main activity's navigation icon.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.service.ContentService
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.SimpleAdapter
import com.maven.mavenflip.view.fragment.open

/** The library tab: the publications (dashboard), one publication's editions, and the advanced search button. */
class NeoFlipLibraryFragment : Fragment() {

    /** Where the library is entered from: from the home it starts on the dashboard. */
    enum class NeoFlipLibraryTypePointStart { Home }

    enum class NeoFlipLibraryTypeView { DashBoard, Editions }

    /**
     * Kept across view recreation; onViewCreated loads whatever state it holds.
     */
    private var typeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * Must be set before Editions is loaded, because that branch dereferences it with !!.
     */
    private var publish: Publish? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_neoflip_main_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnListAction).setOnClickListener { open(NeoFlipLibraryAdvancedSearchFragment()) }
        loadManager(typeView)
        setDarkMode()
    }

    /**
     * Changes only the stored state. It takes effect on the next loadManager call or view
     * creation, not at once.
     */
    fun setTypePosition(typePoint: NeoFlipLibraryTypePointStart) {
        if (typePoint == NeoFlipLibraryTypePointStart.Home) {
            typeView = NeoFlipLibraryTypeView.DashBoard
        }
    }

    fun loadManager(type: NeoFlipLibraryTypeView) {
        // Stored even when there is no view, so a call made before the view exists is applied in
        // onViewCreated.
        typeView = type
        val view = view ?: return
        val app = requireActivity().application as MavenFlipApp
        val main = activity as? NeoFlipMainActivity
        val title = view.findViewById<TextView>(R.id.txtListTitle)
        val list = view.findViewById<RecyclerView>(R.id.listItems)
        val dashBoard = type == NeoFlipLibraryTypeView.DashBoard
        // The advanced search button is shown only on the dashboard.
        view.findViewById<View>(R.id.btnListAction).visibility = if (dashBoard) View.VISIBLE else View.GONE
        if (dashBoard) {
            main?.setNavigationHome()
            title.setText(R.string.main_library)
            ContentService.async(app) { app.datasourceReadonly.allPublish }.observe(viewLifecycleOwner) { publishes ->
                list.adapter = SimpleAdapter(publishes.orEmpty(), { it.titulo }) {
                    publish = it
                    // Switches to the editions state in place, using the same list and title.
                    loadManager(NeoFlipLibraryTypeView.Editions)
                }
            }
        } else {
            main?.setNavigationBack()
            title.text = publish?.titulo
            // Unlike the dashboard branch, this query runs directly rather than through
            // ContentService.async.
            list.adapter = SimpleAdapter(app.datasourceReadonly.getIssuesByPublish(publish!!.dbId), { it.titulo }, { it.capaedicao }) {
                // cd must be non-null. No page id is passed, so the reader opens without a start
                // page.
                NeoFlipHarpersEditionActivity.openEdition(requireContext(), it.cd!!, it.ed, null)
            }
        }
    }

    fun setDarkMode() {
        val root = view as? ViewGroup ?: return
        DarkModeUtil.setDarkMode(requireContext(), root, listOf(R.id.txtListTitle))
        // Rebinding makes SimpleAdapter read the new text colour.
        root.findViewById<RecyclerView>(R.id.listItems).adapter?.notifyDataSetChanged()
    }
}

/*
 * Switches one list between favourite pages and downloaded editions, both read from the read-only
 * datasource. Each button sets favorites and calls load, which onResume also calls. load fills the
 * list and then calls statusButtons, so the button colours always match the list just shown.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity

/** Favourite pages or downloaded editions from the database, chosen by two buttons. */
class NeoFlipHarpersListFavoriteDownloadFragment : NeoFlipHarpersListFragment() {
    /**
     * Starts true, so favourites show first.
     */
    private var favorites = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? NeoFlipMainActivity)?.setNavigationHome()
        // The list title is hidden here and load never sets it; the two buttons take its place.
        view.findViewById<View>(R.id.txtListTitle).visibility = View.GONE
        view.findViewById<View>(R.id.layoutButtons).visibility = View.VISIBLE
        view.findViewById<Button>(R.id.btnFavorites).setOnClickListener { favorites = true; load() }
        view.findViewById<Button>(R.id.btnDownloads).setOnClickListener { favorites = false; load() }
    }

    override fun load() {
        val ds = app.datasourceReadonly
        if (favorites) {
            show(ds.allFavorite, { it.titulo }, { it.image }) {
                // A stored pageId of -1 becomes null, so openEdition only receives other page ids.
                NeoFlipHarpersEditionActivity.openEdition(requireContext(), it.cd, it.ed, it.pageId.takeIf { id -> id != -1 })
            }
        } else {
            show(ds.downloadedIssues, { it.titulo }, { it.capaedicao }) {
                // cd is nullable on downloaded issues, and a null one throws here.
                NeoFlipHarpersEditionActivity.openEdition(requireContext(), it.cd!!, it.ed, null)
            }
        }
        statusButtons()
    }

    /** Colours the chosen button apart from the other, for the current mode. */
    fun statusButtons() {
        // With no view, before creation or after destruction, there are no buttons to colour.
        val root = view ?: return
        val dark = DarkModeUtil.isDarkMode(root.context)
        mapOf(R.id.btnFavorites to favorites, R.id.btnDownloads to !favorites).forEach { (id, chosen) ->
            root.findViewById<Button>(id).apply {
                // Being chosen outranks the mode. Example: favorites true in light mode gives the
                // favourites button neoFlipHighlight with white text, and the downloads button
                // light grey with the mode's text colour.
                val color = when {
                    chosen && dark -> ContextCompat.getColor(context, R.color.neoFlipHarpersDarkRed)
                    chosen -> ContextCompat.getColor(context, R.color.neoFlipHighlight)
                    dark -> ContextCompat.getColor(context, R.color.neoFlipHarpersToolbarDark)
                    else -> Color.LTGRAY
                }
                backgroundTintList = ColorStateList.valueOf(color)
                setTextColor(if (chosen) Color.WHITE else DarkModeUtil.textColor(context))
            }
        }
    }
}

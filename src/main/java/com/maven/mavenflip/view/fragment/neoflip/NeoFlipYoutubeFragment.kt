/*
 * Shows one media item: its title goes into a text view and its URL loads in a WebView with
 * JavaScript on, and then the screen is recoloured for the current dark mode. The item comes in as
 * the serializable "media" argument, which onViewCreated reads once the media layout is inflated.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Media
import com.maven.mavenflip.util.DarkModeUtil

/** Shows a YouTube item (argument "media") in a WebView; the back arrow returns to [fragmentBack]. */
open class NeoFlipYoutubeFragment : Fragment() {
    var fragmentBack: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_neoflip_main_media, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws when the fragment has no arguments or "media" is absent, so whoever opens it must
        // set that argument.
        val media = requireArguments().getSerializable("media") as Media
        view.findViewById<TextView>(R.id.txtMediaTitle).text = media.title
        view.findViewById<WebView>(R.id.webMedia).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(media.url)
        }
        DarkModeUtil.setDarkMode(requireContext(), view as ViewGroup, listOf(R.id.txtMediaTitle))
    }
}

/*
 * Reads the serializable "news" argument in onViewCreated and sets its title and text. It then
 * hands both text views to DarkModeUtil for the current mode.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.model.News
import com.maven.mavenflip.util.DarkModeUtil

/** Title and text of the "news" argument. */
class NeoFlipHarpersNewsDetailFragment : Fragment(R.layout.fragment_neoflip_harpers_news_detail) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws when the arguments or "news" are missing.
        val news = requireArguments().getSerializable("news") as News
        view.findViewById<TextView>(R.id.txtNewsTitle).text = news.title
        view.findViewById<TextView>(R.id.txtNewsText).text = news.text
        DarkModeUtil.setDarkMode(view.context, view as ViewGroup, listOf(R.id.txtNewsTitle, R.id.txtNewsText))
    }
}

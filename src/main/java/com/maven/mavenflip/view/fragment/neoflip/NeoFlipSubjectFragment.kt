/*
 * Shows one article from its "title" and "text" arguments. The text sizes are a base of 22 and 16
 * plus the host activity's sizePlus, and changeSize applies a new offset. The host must be a
 * NeoFlipSubjectActivity, because onViewCreated casts to it.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity

/** One article: its title and text. */
class NeoFlipSubjectFragment : Fragment(R.layout.fragment_neo_flip_subject) {

    /**
     * Bundle.getInt gives 0 when the key is missing, so this is null only when there are no
     * arguments at all.
     */
    val indexEdition: Int?
        get() = arguments?.getInt("indexEdition")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.txtSubjectTitle).text = requireArguments().getString("title")
        view.findViewById<TextView>(R.id.txtSubjectText).text = requireArguments().getString("text")
        DarkModeUtil.setDarkMode(requireContext(), view as ViewGroup, listOf(R.id.txtSubjectTitle, R.id.txtSubjectText))
        // The cast throws if the fragment is hosted by any other activity.
        changeSize((activity as NeoFlipSubjectActivity).sizePlus)
    }

    fun changeSize(plus: Int) {
        // Example: plus 2 gives a 24sp title and 18sp text. Both lines do nothing while there is
        // no view.
        view?.findViewById<TextView>(R.id.txtSubjectTitle)?.textSize = 22f + plus
        view?.findViewById<TextView>(R.id.txtSubjectText)?.textSize = 16f + plus
    }
}

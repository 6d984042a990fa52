/*
 * Lists every media item from NewsViewModel. A tap opens the item through mediaFragment with the
 * bottom bar hidden. mediaFragment is also used by the home screen. It picks the Spotify screen
 * only for type "spotify" and the YouTube screen for anything else. It passes the media as an
 * argument and sets the back target.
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
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Media
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.SimpleAdapter
import com.maven.mavenflip.view.fragment.open
import com.maven.mavenflip.viewmodel.NewsViewModel

/** Every media item; a tap opens its Spotify or YouTube screen with the bottom bar hidden. */
class NeoFlipListMediaFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_neoflip_main_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.txtListTitle).setText(R.string.main_media)
        // create builds a fresh NewsViewModel for each view.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(NewsViewModel::class.java)
            .getMedia().observe(viewLifecycleOwner) { list ->
                view.findViewById<RecyclerView>(R.id.listItems).adapter = SimpleAdapter(list.orEmpty(), { it.title }) {
                    open(mediaFragment(it, this), false)
                }
            }
        // Dark mode is applied once, when the view is created.
        DarkModeUtil.setDarkMode(requireContext(), view as ViewGroup, listOf(R.id.txtListTitle))
    }

    companion object {
        /** The Spotify or YouTube screen of [media], whose back arrow returns to [back]. */
        fun mediaFragment(media: Media, back: Fragment): Fragment =
            (if (media.type == "spotify") NeoFlipSpotifyFragment() else NeoFlipYoutubeFragment()).apply {
                // The back target is set as a field, not stored in the arguments Bundle.
                fragmentBack = back
                arguments = Bundle().apply { putSerializable("media", media) }
            }
    }
}

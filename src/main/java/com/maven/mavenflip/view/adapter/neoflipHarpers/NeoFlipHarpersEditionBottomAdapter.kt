/*
 * Feeds a ViewPager2 two list fragments built from the same pages and indexes. createFragment
 * turns each tab into (label, page position) pairs, and hands them to the fragment as a
 * serializable argument. The click callback is set on the fragment directly. The list fragment
 * forwards the position of the tapped row to that callback.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.maven.mavenflip.model.IssueIndex
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.adapter.SimpleAdapter

/** The reader's index sheet: tab 0 the index entries, tab 1 the pages; a tap gives the page's position. */
class NeoFlipHarpersEditionBottomAdapter(
    fm: FragmentManager,
    lifecycle: Lifecycle,
    private val pages: ArrayList<Page>,
    private val indexes: ArrayList<IssueIndex>,
    private val onClick: (position: Int) -> Unit
) : FragmentStateAdapter(fm, lifecycle) {

    /**
     * The sheet always has exactly two tabs.
     */
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment {
        // Each index entry points to the position of the first page with the same pageId, or -1 if
        // none matches. Example: an entry whose pageId matches pages[4] becomes (title, 4). In tab
        // 1, position 0 becomes ("Página 1", 0).
        val rows = if (position == 0) indexes.map { index -> index.title to pages.indexOfFirst { it.pageId == index.pageId } }
        else pages.indices.map { "Página ${it + 1}" to it }
        return NeoFlipHarpersEditionListFragment().also {
            // Copied into an ArrayList so the Bundle can store it as Serializable.
            it.arguments = Bundle().apply { putSerializable("rows", ArrayList(rows)) }
            // The callback lives only in memory, not in the arguments. The list fragment calls it
            // with ?., so a missing callback makes taps do nothing.
            it.onClick = onClick
        }
    }
}

/** One tab of the index sheet: a list of (label, page position) rows. */
class NeoFlipHarpersEditionListFragment : Fragment() {
    /**
     * Assigned by the pager adapter right after the fragment is built.
     */
    var onClick: ((Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val rows = requireArguments().getSerializable("rows") as List<Pair<String, Int>>
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            // No image lambda is passed, so the rows show text only.
            adapter = SimpleAdapter(rows, { it.first }) { onClick?.invoke(it.second) }
        }
    }
}

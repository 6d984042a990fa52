package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.SimpleAdapter
import com.maven.mavenflip.view.fragment.open
import com.maven.mavenflip.viewmodel.NewsViewModel

/**
 * News of the category in "menuId" (titled "menuName"), else all news; a tap opens the detail.
 * Opened with "clear" it starts afresh; without it shows the category last opened on its screen.
 */
class NeoFlipHarpersListNewsFragment : NeoFlipHarpersListFragment() {
    override fun load() {
        val host = requireActivity().intent
        val args = arguments?.takeIf { it.getBoolean("clear") }?.also { host.putExtra("lastNews", it) } ?: host.getBundleExtra("lastNews")
        title(args?.getString("menuName") ?: getString(R.string.drawer_latest_news))
        news(if (args?.containsKey("menuId") == true) args.getInt("menuId") else null, false)
    }
}

/** A titled list of the drawer screen, loaded on each resume and coloured for the dark mode. */
abstract class NeoFlipHarpersListFragment : Fragment(R.layout.fragment_neoflip_harpers_list) {
    protected val app get() = requireActivity().application as MavenFlipApp

    abstract fun load()

    override fun onResume() {
        super.onResume()
        load()
        setDarkMode()
    }

    open fun setDarkMode() {
        val root = view as? ViewGroup ?: return
        DarkModeUtil.setDarkMode(root.context, root, listOf(R.id.txtListTitle))
        root.findViewById<RecyclerView>(R.id.recyclerList).adapter?.notifyDataSetChanged()
    }

    protected fun title(text: CharSequence) {
        requireView().findViewById<TextView>(R.id.txtListTitle).text = text
    }

    /** Shows [items]; null (the service failed) shows an error and an empty list. */
    protected fun <T> show(items: List<T>?, text: (T) -> CharSequence, image: ((T) -> String?)? = null, onClick: (T) -> Unit) {
        if (items == null) Toast.makeText(requireContext(), R.string.neoflip2_error_service, Toast.LENGTH_LONG).show()
        val list = requireView().findViewById<RecyclerView>(R.id.recyclerList)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = SimpleAdapter(items.orEmpty(), text, image, onClick)
    }

    protected fun news(menuId: Int?, returnHome: Boolean) {
        ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(NewsViewModel::class.java)
            .getNews(menuId).observe(viewLifecycleOwner) { list ->
                show(list, { it.title }) { news ->
                    open(NeoFlipHarpersNewsDetailFragment().apply {
                        arguments = Bundle().apply {
                            putSerializable("news", news)
                            putBoolean("returnHome", returnHome)
                        }
                    })
                }
            }
    }
}

/*
 * Loads the publications into a spinner, with an "all" entry first, and fills the order spinner
 * from a resource array. The search button trims the word and requires at least two characters. It
 * maps the spinner choices to a publication cd and to "asc" or "desc", passes the dates (or null
 * when blank), and asks LibraryViewModel for a free search. Results appear as title-and-text rows,
 * and a tap opens the reader at the result's page. publishes is the state shared between the
 * loader and the click handler.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.service.ContentService
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.SimpleAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel

/** Searches the pages of the editions by word, publication, dates and order; a result opens the reader at its page. */
class NeoFlipLibraryAdvancedSearchFragment : Fragment() {
    /**
     * Holds the publications in spinner order, shifted by one for the "all" entry. It stays empty
     * until loaded, so an earlier search runs without a publication filter.
     */
    private var publishes: List<Publish> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_neoflip_main_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as MavenFlipApp
        val spinnerPublish = view.findViewById<Spinner>(R.id.spinnerPublish)
        ContentService.async(app) { app.datasourceReadonly.allPublish }.observe(viewLifecycleOwner) { list ->
            publishes = list.orEmpty()
            // Putting "all" at index 0 makes spinner position p map to publishes[p - 1].
            spinnerPublish.adapter = spinnerAdapter(listOf(getString(R.string.main_all)) + publishes.map { it.titulo })
        }
        view.findViewById<Spinner>(R.id.spinnerOrder).adapter = spinnerAdapter(resources.getStringArray(R.array.main_order).toList())
        view.findViewById<View>(R.id.btnSearch).setOnClickListener {
            val word = text(R.id.edtSearchWord)
            // Example: "a " trims to "a", length 1, which is refused.
            if (word.length < 2) {
                Toast.makeText(app, R.string.neoflip2_at_least_search_letters, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Position 0 ("all") gives getOrNull(-1), which is null, so there is no filter.
            // Position 3 gives publishes[2].cd. A spinner without items reports -1, giving
            // getOrNull(-2), which is also null.
            val cd = publishes.getOrNull(spinnerPublish.selectedItemPosition - 1)?.cd
            // Only the second entry of the order array gives ascending; every other choice gives
            // descending.
            val order = if (view.findViewById<Spinner>(R.id.spinnerOrder).selectedItemPosition == 1) "asc" else "desc"
            // A new LibraryViewModel is created on each search. Blank date fields are sent as
            // null.
            ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(LibraryViewModel::class.java)
                .getLibraryFreeSearch(null, cd, word, text(R.id.edtDateFrom).ifEmpty { null }, text(R.id.edtDateTo).ifEmpty { null },
                    null, 1, order, null, null, null, null)
                .observe(viewLifecycleOwner) { result ->
                    if (result == null) {
                        // A null result means the search failed.
                        Toast.makeText(app, R.string.neoflip2_error_service, Toast.LENGTH_SHORT).show()
                    } else {
                        // Each row shows the title and the page text on two lines.
                        view.findViewById<RecyclerView>(R.id.listItems).adapter = SimpleAdapter(result.listIssue, { "${it.titulo}\n${it.text}" }) {
                            // Unlike the home and library lists, this opens the edition at the
                            // result's page id.
                            NeoFlipHarpersEditionActivity.openEdition(requireContext(), it.cd, it.ed, it.pageId)
                        }
                    }
                }
        }
        setDarkMode()
    }

    /** Shows the chosen item in the mode's text colour, on the background that setDarkMode paints. */
    private fun spinnerAdapter(items: List<String>) = object : ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, items) {
        // The view is recoloured each time the closed spinner draws it. The dropdown rows do not
        // come through this method.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            super.getView(position, convertView, parent).also { DarkModeUtil.setDarkMode(context, listOf(it)) }
    }

    /**
     * Text is trimmed. requireView is safe here only because the method is called while the view
     * exists.
     */
    private fun text(id: Int) = requireView().findViewById<EditText>(id).text.toString().trim()

    fun setDarkMode() {
        // Returns when there is no view, so the host can call this at any time.
        val root = view as? ViewGroup ?: return
        DarkModeUtil.setDarkMode(requireContext(), root, listOf(R.id.spinnerPublish))
        DarkModeUtil.setDarkModeEditText(requireContext(), listOf(R.id.edtSearchWord, R.id.edtDateFrom, R.id.edtDateTo).map { root.findViewById<EditText>(it) })
        root.findViewById<RecyclerView>(R.id.listItems).adapter?.notifyDataSetChanged()
        // Notifying the spinner adapters makes getView run again, so the selected item takes the
        // new colour.
        listOf(R.id.spinnerPublish, R.id.spinnerOrder).forEach { (root.findViewById<Spinner>(it).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged() }
    }
}

/*
 * One screen with a search box, a result list and a message line. A search needs at least two
 * characters after trimming. It asks LibraryViewModel.getLibraryFreeSearch for the word and, when
 * the answer arrives, fills the list and shows the message only when the list is empty. Tapping a
 * result opens the edition screen at that page.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.SimpleAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersEditionSearchAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel

/** Searches a word across every edition; a result opens the reader at its page. */
class NeoFlipHarpersGlobalSearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_global_search)
        val txtSearch = findViewById<EditText>(R.id.txtSearch)
        val imgSearch = findViewById<ImageView>(R.id.imgSearch)
        val imgBack = findViewById<ImageView>(R.id.imgBack)
        val txtMessage = findViewById<TextView>(R.id.txtMessage)
        val recycler = findViewById<RecyclerView>(R.id.recyclerSearch)
        recycler.layoutManager = LinearLayoutManager(this)
        // The back and search icons and the message are painted by type, and layoutMain gets the
        // background colour.
        DarkModeUtil.setDarkMode(this, listOf(imgBack, imgSearch, txtMessage), root = findViewById<ViewGroup>(R.id.layoutMain))
        DarkModeUtil.setDarkModeEditText(this, listOf(txtSearch))
        imgBack.setOnClickListener { finish() }
        // The keyboard's action key runs the same code as the search icon; performClick returns
        // true because a listener is set, so the action is consumed.
        txtSearch.setOnEditorActionListener { _, _, _ -> imgSearch.performClick() }
        imgSearch.setOnClickListener {
            val word = txtSearch.text.toString().trim()
            if (word.length < 2) {
                Toast.makeText(this, R.string.neoflip2_at_least_search_letters, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // A new ViewModel is created for each search and not kept, so each tap starts a
            // separate request, observed for as long as this activity's lifecycle allows.
            ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(LibraryViewModel::class.java)
                .getLibraryFreeSearch(null, null, word, null, null, null, 1, null, null, null, null, null)
                .observe(this) { result ->
                    val list = result?.listIssue.orEmpty()
                    // A null result means the request failed and shows the service error, while a
                    // non-null empty list shows the no-results text; the text is set even when the
                    // message stays hidden.
                    txtMessage.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    txtMessage.setText(if (result == null) R.string.neoflip2_error_service else R.string.reader_search_empty)
                    // Each row shows the title and the matching text, passed through bold with the
                    // search word; a tap opens the reader at the result's cd, ed and pageId.
                    recycler.adapter = SimpleAdapter(list, {
                        NeoFlipHarpersEditionSearchAdapter.bold("${it.titulo}\n${it.text}", word)
                    }) { NeoFlipHarpersEditionActivity.openEdition(this, it.cd, it.ed, it.pageId) }
                }
        }
    }

    companion object {
        /**
         * Starts this screen from any context, with no extras.
         */
        fun openSearch(context: Context) {
            context.startActivity(Intent(context, NeoFlipHarpersGlobalSearchActivity::class.java))
        }
    }
}

/*
 * Binds each SearchItem to a row that holds its title and its text, with the search term made bold
 * by the companion's bold on every bind. isOnline and edition are plain constructor parameters and
 * are not stored. bold scans the text from left to right without regard to case and puts one span
 * on each match.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.SearchItem
import com.maven.mavenflip.util.DarkModeUtil

/**
 * Search results of one edition: each page's title and text, every match of [boldMultipleContent]
 * in bold. [isOnline] and [edition] say where the edition's pages are; the rows need neither.
 */
class NeoFlipHarpersEditionSearchAdapter(
    private val boldMultipleContent: String,
    isOnline: Boolean,
    edition: Issue?,
    private val listIssue: List<SearchItem>,
    private val onClick: (SearchItem) -> Unit
) : RecyclerView.Adapter<NeoFlipHarpersEditionSearchAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val txtPage: TextView = view.findViewById(R.id.txtPage)
        val txtText: TextView = view.findViewById(R.id.txtText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_neoflip_harpers_edition_search, parent, false))

    override fun getItemCount() = listIssue.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = listIssue[position]
        holder.txtPage.text = item.titulo
        // A new SpannableString is built on each bind, so a recycled row never keeps spans from
        // its earlier text.
        holder.txtText.text = bold(item.text, boldMultipleContent)
        // Both lines use the current mode's text colour, read on each bind.
        val color = DarkModeUtil.textColor(holder.itemView.context)
        holder.txtPage.setTextColor(color)
        holder.txtText.setTextColor(color)
        holder.itemView.setOnClickListener { onClick(item) }
    }

    companion object {
        /** [text] with every case-insensitive occurrence of [word] in bold. */
        fun bold(text: String, word: String): SpannableString {
            val s = SpannableString(text)
            // An empty word skips the loop. Otherwise indexOf would keep finding the same position
            // and i + 0 would never move forward.
            var i = if (word.isEmpty()) -1 else text.indexOf(word, 0, true)
            while (i >= 0) {
                // The span end is exclusive. Example: text "Rio e rio" with word "rio" gets spans
                // 0..3 and 6..9.
                s.setSpan(StyleSpan(Typeface.BOLD), i, i + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The next search starts after the match, so matches never overlap. Example:
                // "aaaa" with "aa" is bold at 0..2 and 2..4.
                i = text.indexOf(word, i + word.length, true)
            }
            return s
        }
    }
}

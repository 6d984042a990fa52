/*
 * Generic RecyclerView adapter that draws each element of a fixed list into one item_neoflip_row.
 * The text lambda fills the label, the optional image lambda gives an address that Glide loads,
 * and a tap hands the element back to onClick. The adapter keeps the list it was given, so callers
 * show new data by setting a new adapter.
 */
package com.maven.mavenflip.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil

/**
 * One row an item: its text and, when [image] gives an address, its picture; a tap calls [onClick].
 */
class SimpleAdapter<T>(
    private val items: List<T>,
    private val text: (T) -> CharSequence,
    private val image: ((T) -> String?)? = null,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<SimpleAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgRow)
        val txt: TextView = view.findViewById(R.id.txtRow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_neoflip_row, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.txt.text = text(item)
        // The colour is read on every bind, so notifyDataSetChanged after a dark-mode switch
        // recolours the rows.
        holder.txt.setTextColor(DarkModeUtil.textColor(holder.txt.context))
        val address = image?.invoke(item)
        // The image is hidden when there is no image lambda or the address is null or empty. This
        // stops a recycled row from showing a picture from an earlier item.
        holder.img.visibility = if (address.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!address.isNullOrEmpty()) Glide.with(holder.img).load(address).into(holder.img)
        // The listener is set again on each bind so that a recycled holder reports its current
        // item.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

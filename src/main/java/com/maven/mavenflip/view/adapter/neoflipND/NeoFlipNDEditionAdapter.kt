package com.maven.mavenflip.view.adapter.neoflipND

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.maven.mavenflip.model.Page

/**
 * Reader screens: one page each, or in double mode the cover alone and then pages 2k-1 and 2k on
 * screen k. Page images are service addresses online and stored files offline (isOnline);
 * isPdf (pages as PDF documents) is not used: every page is an image.
 */
class NeoFlipNDEditionAdapter(
    fm: FragmentManager,
    private val pages: List<Page>,
    private var doublePage: Boolean,
    isPdf: Boolean,
    isOnline: Boolean,
    val onClick: () -> Unit
) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    fun setDoublePage(doublePage: Boolean) {
        this.doublePage = doublePage
    }

    fun isDoublePage() = doublePage

    override fun getCount() = if (doublePage && pages.isNotEmpty()) pages.size / 2 + 1 else pages.size

    override fun getItem(position: Int): Fragment {
        val screen = if (!doublePage || position == 0) pages.subList(position, position + 1)
        else pages.subList(position * 2 - 1, minOf(position * 2 + 1, pages.size))
        return NeoFlipNDPageFragment().apply {
            arguments = Bundle().apply { putSerializable("pages", ArrayList(screen)) }
        }
    }

    override fun getItemPosition(obj: Any) = POSITION_NONE
}

/** One reader screen: its pages side by side; a tap calls the pager adapter's onClick. */
class NeoFlipNDPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext())
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val pages = requireArguments().getSerializable("pages") as List<Page>
        pages.forEachIndexed { i, page ->
            val img = ImageView(requireContext())
            img.scaleType = if (pages.size == 1) ImageView.ScaleType.FIT_CENTER
            else if (i == 0) ImageView.ScaleType.FIT_END else ImageView.ScaleType.FIT_START
            layout.addView(img, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            Glide.with(this).load(page.image).into(img)
        }
        layout.setOnClickListener { ((it.parent as? ViewPager)?.adapter as? NeoFlipNDEditionAdapter)?.onClick?.invoke() }
        return layout
    }
}

package com.maven.mavenflip.view.fragment.neoflipHarpers

import com.maven.mavenflip.R

/** Home of the drawer screen: the latest news; a tap opens the detail, whose back returns here. */
class NeoFlipHarpersHomeFragment : NeoFlipHarpersListFragment() {
    override fun load() {
        title(getString(R.string.drawer_latest_news))
        news(null, true)
    }
}

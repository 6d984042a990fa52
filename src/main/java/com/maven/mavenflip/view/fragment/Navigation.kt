/*
 * Extension that lets any fragment push another fragment in its host activity and then switch that
 * host to the back arrow. It checks which of the two main activity types hosts it. Any other host,
 * or no host at all, leaves it doing nothing. bottomBarVisible reaches only NeoFlipMainActivity.
 */
package com.maven.mavenflip.view.fragment

import androidx.fragment.app.Fragment
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity

/** Shows [fragment] in the hosting main screen, with its back arrow. */
fun Fragment.open(fragment: Fragment, bottomBarVisible: Boolean = true) {
    when (val host = activity) {
        is NeoFlipMainActivity -> {
            host.showFragment(fragment, bottomBarVisible)
            host.setNavigationBack()
        }
        is NeoFlipHarpersMainActivity -> {
            host.showFragment(fragment)
            host.setNavigationBack()
        }
    }
}

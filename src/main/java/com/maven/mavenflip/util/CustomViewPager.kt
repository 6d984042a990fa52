/*
 * A ViewPager with a flag that stops it from handling touches.
 */
package com.maven.mavenflip.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** ViewPager whose swiping can be switched off; setting currentItem still works. */
class CustomViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var paging = true

    fun setPagingEnabled(enabled: Boolean) {
        paging = enabled
    }

    /**
     * With paging off, both touch methods return false, so the pager neither intercepts nor
     * consumes drags and its children still get them; paging starts on.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = paging && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = paging && super.onTouchEvent(ev)
}

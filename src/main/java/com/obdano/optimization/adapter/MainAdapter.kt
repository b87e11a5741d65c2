/*
 * Feeds a ViewPager2 from a fixed fragment list, so the page count is the list size. Page n is the
 * list's n-th element, and the list is never copied or changed here.
 */
package com.obdano.optimization.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.sen.basic.base.BasicFragment

/**
 * Pages of a ViewPager2, one for each given fragment, in the list's order.
 */
class MainAdapter(activity: FragmentActivity, private val fragments: List<BasicFragment>) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }
}

/*
 * Shows the signed-in account's name over a two-page pager of posts and stories, with tabs bound
 * to the pager. The download check box switches the visible page's download mode. refreshPosts
 * works the other way: it unchecks the box and clears every checked post in the posts pages.
 */
package com.galvolin.followersinsight.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.google.android.material.tabs.TabLayout

/**
 * The signed-in account's posts and stories, one pager page each. The download toggle switches the
 * current page's download mode.
 */
class UserProfileFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_user_profile, container, false)
        // When no account is kept, currentUser waits for a request. A null result leaves the name
        // empty and builds both pages with null.
        val user = BaseActivity.currentUser()
        view.findViewById<TextView>(R.id.txt_user_name).text = user?.userName

        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed and the
        // others stop at STARTED.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2

            override fun getItem(position: Int): BaseFragment =
                if (position == 0) PagerPostFragment.newInstance(user) else PagerStoryFragment.newInstance(user)

            override fun getPageTitle(position: Int): String =
                getString(if (position == 0) R.string.posts else R.string.stories)
        }
        view.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)

        view.findViewById<CheckBox>(R.id.chk_download).setOnCheckedChangeListener { _, checked ->
            // FragmentPagerAdapter's tag for the page at the current position
            val page = childFragmentManager.findFragmentByTag("android:switcher:${pager.id}:${pager.currentItem}") as BaseFragment?
            if (checked) {
                page?.activate()
            } else if (page?.isActive() == true) {
                page.deactivate()
            }
        }
        return view
    }

    // A page left its download mode: the toggle follows, and no post stays checked.
    fun refreshPosts() {
        // Unchecking fires the listener above. It deactivates the current page only while that
        // page still reports itself active, so a page that already left its mode isn't deactivated
        // again.
        view?.findViewById<CheckBox>(R.id.chk_download)?.isChecked = false
        childFragmentManager.fragments.filterIsInstance<PagerPostFragment>().forEach { it.adapter?.run { items.clear(); notifyDataSetChanged() } }
    }
}

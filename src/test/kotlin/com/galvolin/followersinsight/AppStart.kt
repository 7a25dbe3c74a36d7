/*
 * Launches the main screen under Robolectric, waits until the first tab's list holds five posts,
 * then prints the bottom tabs' titles, every visible non-blank text under the navigation host, and
 * the number of posts in the grid.
 */
package com.galvolin.followersinsight

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvolin.followersinsight.view.activities.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start command (README): MainActivity against the Instagram stand-in, and what it shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, so its fragments and views
        // exist on return.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.findViewById<View>(R.id.nav_host_container)
        // A lambda, so each call reads the adapter anew; it gives 0 while no RecyclerView or
        // adapter exists yet.
        val posts = { host.firstOf(RecyclerView::class.java)?.adapter?.itemCount ?: 0 }
        // idleUntil runs the looper for up to 2000 rounds of 10 ms, so the posts loading on
        // background threads get about 20 seconds to reach five.
        idleUntil { posts() == 5 }
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
        println("Tabs: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        println("First tab shows:")
        visibleTexts(host).forEach { println("  $it") }
        println("  (a grid of ${posts()} posts)")
    }
}

/**
 * Walks the view tree depth first and skips a hidden view's whole subtree, so a GONE or INVISIBLE
 * parent hides all its TextViews. Blank texts are dropped; for a visible row holding a GONE
 * TextView and a TextView reading "Posts", the result is ["Posts"].
 */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

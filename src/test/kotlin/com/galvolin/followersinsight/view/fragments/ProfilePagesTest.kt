/*
 * Checks the profile screen's post and story pages and the post viewer under Robolectric: paging
 * through the server's feed, the empty layout for an account with no content or an unreachable
 * server, selection and download in download mode, and the caption sheet's copy buttons. Downloads
 * are counted as requests on the shadow DownloadManager; without IS_USER_PREMIUM a download opens
 * the "purchase" dialog instead. Helpers reach the pager's pages through the nav host's child
 * fragments.
 */
package com.galvolin.followersinsight.view.fragments

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.AppTest
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.app
import com.galvolin.followersinsight.idleUntil
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.galvolin.followersinsight.view.activities.MainActivity
import com.galvolin.followersinsight.view.activities.PostViewActivity
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.models.FeedNodeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfilePagesTest : AppTest() {
    private lateinit var activity: MainActivity

    /**
     * Every call builds a new MainActivity and replaces activity, so downloads() and openedPost()
     * look at the latest one.
     */
    private fun profile(): UserProfileFragment {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The nav host's first child is the start destination of the first tab.
        return activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0] as UserProfileFragment
    }

    // shows the page and turns its download mode on
    private fun page(profile: UserProfileFragment, position: Int): BaseFragment {
        profile.requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = position
        shadowOf(Looper.getMainLooper()).idle()
        profile.requireView().findViewById<CheckBox>(R.id.chk_download).isChecked = true
        // The resumed child is the page the pager just moved to.
        return profile.childFragmentManager.fragments.first { it.isResumed } as BaseFragment
    }

    private fun BaseFragment.list() = requireView().findViewById<RecyclerView>(R.id.user_posts_recyclerview)

    /**
     * Returns idleUntil's result, false when the count is not reached within about 20 seconds.
     */
    private fun BaseFragment.loaded(count: Int) = idleUntil { list().adapter?.itemCount == count }

    private fun BaseFragment.tap(position: Int) {
        // The row must already be laid out, or the holder lookup yields null and the !! throws.
        list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun downloads(from: FragmentActivity = activity) = shadowOf(from.getSystemService(DownloadManager::class.java)).requestCount

    private fun openedPost(from: FragmentActivity = activity) = shadowOf(from).nextStartedActivity

    @Test
    fun postsLoadOnePagePerCursorAsTheListEndsAndATapOpensThePost() {
        val posts = profile().childFragmentManager.fragments[0] as BaseFragment
        assertTrue(posts.loaded(5))
        val feed = "/api/v1/feed/user/101"
        // substringBefore('?') strips the query, so only requests to this feed path are kept, in
        // the order they were made.
        assertEquals(listOf(feed, "$feed?max_id=2", "$feed?max_id=4"), server.requests.filter { it.substringBefore('?') == feed })
        posts.tap(1)
        val opened = openedPost()
        assertEquals(PostViewActivity::class.java.name, opened.component?.className)
        assertEquals("Cp2", opened.getStringExtra("postShortcode"))
    }

    @Test
    fun emptyAndFailedPagesShowTheEmptyLayout() {
        // User 102 has no posts or stories on the server, so the first activity's pages end up
        // empty.
        AppStore.getStorage().storeObject("currentUser", BaseActivity.currentUser()!!.apply { userId = 102 })
        val empty = profile().childFragmentManager.fragments
        // With the server stopped, the second activity's requests fail and its pages must show the
        // same empty layout.
        server.stop()
        val failed = profile().childFragmentManager.fragments
        for (page in empty + failed) {
            assertTrue(idleUntil { page.requireView().findViewById<View>(R.id.lyt_empty).visibility == View.VISIBLE })
        }
    }

    /**
     * Tapping posts 0 and 2 in download mode selects them. Without a subscription the purchase
     * dialog opens and nothing is queued; with IS_USER_PREMIUM two requests are queued and the
     * page leaves download mode, hiding the button. Selecting only post 4 afterwards adds one
     * request, three in all, not five, because the earlier selections were cleared.
     */
    @Test
    fun checkedPostsDownloadOnlyWithASubscription() {
        val profile = profile()
        val posts = page(profile, 0)
        posts.loaded(5)
        posts.tap(0)
        posts.tap(2)
        val download = posts.requireView().findViewById<View>(R.id.btn_download)
        assertEquals(View.VISIBLE, download.visibility)
        download.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("purchase"))
        assertEquals(0, downloads())

        AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)
        download.performClick()
        assertTrue(idleUntil { downloads() == 2 && !posts.isActive() })
        assertEquals(View.GONE, download.visibility)

        // leaving download mode unchecks every post: the next download gets only post 5
        assertTrue(idleUntil { posts.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.chk_select)?.visibility == View.GONE })
        page(profile, 0)
        posts.tap(4)
        download.performClick()
        assertTrue(idleUntil { !posts.isActive() })
        assertEquals(3, downloads())
        val manager = activity.getSystemService(DownloadManager::class.java)
        // Request index 2 is the third one queued, the file of post 5 on the server.
        assertEquals(server.baseUrl + "media/Cp5.jpg", shadowOf(shadowOf(manager).getRequest(2)).uri.toString())
    }

    /**
     * Two stories load; tapping the second one passes a Serializable FeedNodeModel in the
     * "postData" extra, with the .mp4 URL, type GraphVideo, id 5002 and the video flag set.
     */
    @Test
    fun storiesLoadAndATapOpensTheMappedStory() {
        val stories = profile().childFragmentManager.fragments[1] as BaseFragment
        assertTrue(stories.loaded(2))
        stories.tap(1)
        @Suppress("DEPRECATION")
        val story = openedPost().getSerializableExtra("postData") as FeedNodeModel
        assertEquals(server.baseUrl + "media/St2.mp4", story.sourceUrl)
        assertEquals(listOf("GraphVideo", "5002", "deniz.kaya"), listOf(story.__typename, story.id, story.userName))
        assertTrue(story.video)
    }

    /**
     * The stories page's button takes every story, two here, without any selection, and only once
     * IS_USER_PREMIUM is set.
     */
    @Test
    fun everyStoryDownloadsOnlyWithASubscription() {
        val stories = page(profile(), 1)
        stories.loaded(2)
        val download = stories.requireView().findViewById<View>(R.id.btn_download)
        download.performClick()
        assertEquals(0, downloads())
        AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)
        download.performClick()
        assertTrue(idleUntil { downloads() == 2 && !stories.isActive() })
        // an account with no stories has nothing to download, and the page leaves download mode
        AppStore.getStorage().storeObject("currentUser", BaseActivity.currentUser()!!.apply { userId = 102 })
        // profile() builds a new activity, so the stored user 102, who has no stories, is the one
        // shown.
        val none = page(profile(), 1)
        assertTrue(idleUntil { none.requireView().findViewById<View>(R.id.lyt_empty).visibility == View.VISIBLE })
        none.requireView().findViewById<View>(R.id.btn_download).performClick()
        assertTrue(idleUntil { !none.isActive() })
    }

    @Test
    fun postViewShowsThePostDownloadsItAndOpensItsCaption() {
        // Loads user 101's first feed page through instalib before the viewer opens, since its
        // intent carries only the post type and the shortcode Cp1.
        val feed = InstalibSDK.repository.getFeed(101, "")
        idleUntil { feed.value != null }
        val intent = Intent(app, PostViewActivity::class.java).putExtra("postType", "post").putExtra("postShortcode", "Cp1")
        val post = Robolectric.buildActivity(PostViewActivity::class.java, intent).setup().get()
        assertEquals("deniz.kaya", post.findViewById<TextView>(R.id.txt_user_name).text.toString())
        assertEquals("Çay #kahveçay #sun_2!", post.findViewById<TextView>(R.id.txt_caption).text.toString())

        post.findViewById<View>(R.id.btn_download).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(post.supportFragmentManager.findFragmentByTag("purchase"))
        AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)
        post.findViewById<View>(R.id.btn_download).performClick()
        // With a subscription the viewer's button queues the post's file at once, one request on
        // the viewer's own DownloadManager.
        assertEquals(1, downloads(post))

        post.findViewById<View>(R.id.btn_caption).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = post.supportFragmentManager.findFragmentByTag("caption")!!.requireView()
        val clipboard = post.getSystemService(ClipboardManager::class.java)
        sheet.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals("Çay #kahveçay #sun_2!", clipboard.primaryClip!!.getItemAt(0).text)
        sheet.findViewById<View>(R.id.btn_copy_hash).performClick()
        // The hashtag copy keeps letters such as ç, digits and underscores but stops at "!", so
        // "Çay #kahveçay #sun_2!" gives "#kahveçay #sun_2".
        assertEquals("#kahveçay #sun_2", clipboard.primaryClip!!.getItemAt(0).text)
        assertFalse(post.isFinishing)
    }
}

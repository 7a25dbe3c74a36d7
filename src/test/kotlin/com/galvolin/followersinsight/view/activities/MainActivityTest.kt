/*
 * Drives MainActivity under Robolectric and checks it mostly through the app's storage keys: each
 * tab's start screen and up navigation, the update dialog, the chain of refresh workers and their
 * observers, the rating dialog with its Firestore feedback, and Huawei's purchase result. A
 * running worker shows as a UUID stored under a RunningTaskFor key, and the observers remove that
 * key when the work ends. AppTest gives each test a fresh WorkManager and a running Instagram
 * server.
 */
package com.galvolin.followersinsight.view.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.work.Data
import androidx.work.WorkInfo
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.AppTest
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.app
import com.galvolin.followersinsight.events.ItemPurchasedEvent
import com.galvolin.followersinsight.firstOf
import com.galvolin.followersinsight.idleUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import events.live.bus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private val store get() = AppStore.getStorage()
    /**
     * The six keys, from RunningTaskForFollowers to RunningTaskForStats; the chain test waits
     * until all of them are gone.
     */
    private val runningKeys = listOf("Followers", "Media", "Story", "LikedFeeds", "TaggedFeeds", "Stats").map { "RunningTaskFor$it" }

    /**
     * Each call builds one more activity while earlier ones stay alive, so dialogs shown by
     * earlier launches still count in ShadowDialog.getShownDialogs.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The UUID of the work stored under the key, or null when the key is absent.
     */
    private fun running(key: String) = store.getObject(key, UUID::class.java, null)

    /**
     * Epoch milliseconds a number of minutes back, as text; 170 gives the current time minus
     * 10,200,000 ms. The Long literal keeps the product from overflowing Int.
     */
    private fun minutesAgo(minutes: Int) = (Date().time - minutes * 60_000L).toString()

    @Test
    fun eachTabShowsItsGraphsStartScreenAndUpGoesThroughTheSelectedTab() {
        val activity = launch()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        val tabs = mapOf(
            R.id.nav_main to R.id.userProfileFragment, R.id.nav_engagement to R.id.engagementFragment,
            R.id.nav_media to R.id.mediaFragment, R.id.nav_story to R.id.storyFragment
        )
        // mapOf keeps insertion order, so the loop ends on the story tab, which the up check below
        // relies on.
        for ((tab, start) in tabs) {
            nav.selectedItemId = tab
            val host = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
            assertEquals(start, host.navController.currentDestination?.id)
            assertNotNull(host.view?.parent)
        }
        val host = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        // On a tab's start destination there is nothing to go up to, so up reports false.
        assertFalse(activity.onSupportNavigateUp())
        // Pushes a second story screen on the selected story tab; up then pops it and leaves
        // exactly one storyFragment on the back stack.
        host.navController.navigate(R.id.storyFragment)
        assertTrue(activity.onSupportNavigateUp())
        assertEquals(1, host.navController.backStack.count { it.destination.id == R.id.storyFragment })
    }

    /**
     * UPDATE_AVAILABLE_TYPE 1 makes the dialog's positive button open the market page and finish
     * the activity, and no followers work is started.
     */
    @Test
    fun forcedUpdateOpensTheStorePageAndFinishesWithoutRefreshing() {
        store.storeInt("UPDATE_AVAILABLE_TYPE", 1)
        val activity = launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals("market://details?id=com.galvolin.followersinsight", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
        assertNull(running("RunningTaskForFollowers"))
    }

    /**
     * With type 2 the refresh waits for the dialog: only the negative button starts the followers
     * work. A relaunch with the same version 7 shows no new dialog (one dialog in all), and
     * version 8 shows a second one.
     */
    @Test
    fun updateDialogShowsOncePerVersionAndNotNowStartsTheRefresh() {
        store.storeInt("UPDATE_AVAILABLE_TYPE", 2)
        store.storeInt("UPDATE_AVAILABLE_VERSION", 7)
        val activity = launch()
        assertNull(running("RunningTaskForFollowers"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertNotNull(running("RunningTaskForFollowers"))

        store.storeInt("UPDATE_AVAILABLE_TYPE", 2)
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        store.storeInt("UPDATE_AVAILABLE_TYPE", 2)
        store.storeInt("UPDATE_AVAILABLE_VERSION", 8)
        launch()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    /**
     * States of loading are collected from the start; the two last ones must be true, then false
     * once all six keys are cleared. The finished chain leaves the follower success time and the
     * story load time of user 101 above zero.
     */
    @Test
    fun theFullChainRunsAndItsObserversClearTheKeysAndLoading() {
        val states = ArrayList<Boolean>()
        BaseActivity.loadingState().observeForever { states.add(it) }
        // the chain waits for a network and a battery that is not low
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        // A validated network satisfies the chain's network constraint.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        launch()
        assertTrue(idleUntil { runningKeys.all { running(it) == null } && states.lastOrNull() == false })
        assertEquals(listOf(true, false), states.takeLast(2))
        assertTrue(store.getLong("101_LastSuccessFollowerTask", 0) > 0)
        assertTrue(store.getLong("RunningTaskForStory_101_lastLoadTime", 0) > 0)
    }

    /**
     * Follower refresh at 170 minutes (under 180) and story refresh at 15 minutes (under 20) start
     * nothing. Story at 25 minutes starts only the story work. Followers at 182 minutes still wait
     * while RunningTaskForMedia holds a UUID, and start once that key is removed.
     */
    @Test
    fun theChainWaits180MinutesAndTheStoryRefresh20() {
        store.storeString("101_LastSuccessFollowerTask", minutesAgo(170))
        store.storeString("RunningTaskForStory_101_lastLoadTime", minutesAgo(15))
        launch()
        runningKeys.forEach { assertNull(it, running(it)) }

        store.storeString("RunningTaskForStory_101_lastLoadTime", minutesAgo(25))
        launch()
        assertNotNull(running("RunningTaskForStory"))
        assertNull(running("RunningTaskForFollowers"))

        store.storeString("101_LastSuccessFollowerTask", minutesAgo(182))
        val pending = UUID.randomUUID()
        store.storeObject("RunningTaskForMedia", pending)
        launch()
        assertNull(running("RunningTaskForFollowers"))
        store.remove("RunningTaskForMedia")
        launch()
        assertNotNull(running("RunningTaskForFollowers"))
    }

    @Test
    fun observersClearTheirKeyOnEndAndOnlySuccessStampsTheFollowerTime() {
        // WorkInfo with a random id, the given state, empty output and progress, no tags and 0
        // attempts.
        fun info(state: WorkInfo.State) = WorkInfo(UUID.randomUUID(), state, Data.EMPTY, emptyList(), Data.EMPTY, 0)
        val observers = mapOf(
            "RunningTaskForFollowers" to RunningFollowersObserver, "RunningTaskForMedia" to RunningMediaObserver,
            "RunningTaskForStory" to RunningStoryObserver, "RunningTaskForLikedFeeds" to RunningLikedFeedsObserver,
            "RunningTaskForTaggedFeeds" to RunningTaggedFeedsObserver, "RunningTaskForStats" to RunningStatsObserver
        )
        BaseActivity.currentUser()
        // For every observer a RUNNING update keeps its key, a FAILED one removes it, and neither
        // writes 101_LastSuccessFollowerTask.
        for ((key, observer) in observers) {
            store.storeObject(key, UUID.randomUUID())
            observer.onChanged(info(WorkInfo.State.RUNNING))
            assertNotNull(key, running(key))
            observer.onChanged(info(WorkInfo.State.FAILED))
            assertNull(key, running(key))
            assertEquals(key, 0L, store.getLong("101_LastSuccessFollowerTask", 0))
        }
        // Only a SUCCEEDED update writes the follower success time here.
        RunningMediaObserver.onChanged(info(WorkInfo.State.SUCCEEDED))
        assertTrue(store.getLong("101_LastSuccessFollowerTask", 0) > 0)
    }

    @Test
    fun aRatingWritesFeedbackAndFourOrFiveStarsOpenTheStorePage() {
        // The first three launches show no rating dialog; the fourth launch does.
        repeat(3) { launch() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The RatingBar is found inside the dialog's window, so its rating is set as a tap would
        // set it.
        dialog.window!!.decorView.firstOf(RatingBar::class.java)!!.rating = 5f
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        val feedback = FirebaseFirestore.getInstance().documents
        // documents maps "collection/id" to the stored fields; the rating lands in app_feedback
        // under the user's id 101.
        assertEquals(mapOf("rate" to 5, "userId" to 101L, "userName" to "deniz.kaya"), feedback["app_feedback/101"])
        // A rating of 5 sends the user to the store page.
        assertEquals("market://details?id=com.galvolin.followersinsight", shadowOf(activity).nextStartedActivity.dataString)

        activity.k(3, "Slow to load")
        shadowOf(activity.mainLooper).idle()
        assertEquals("Slow to load", feedback["app_feedback/101"]!!["comment"])
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Each result() call resets the toasts, starts an activity with request code 4002 and answers
     * it, so a null toast means that answer showed nothing. Only RESULT_OK with returnCode 0 posts
     * an ItemPurchasedEvent; 60000, a cancel or returnCode 1 show a toast, and a result without
     * data shows nothing, so the event count stays 1.
     */
    @Test
    fun hmsPurchaseResultPostsTheEventOrTellsWhyNot() {
        val launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = launched.get()
        val events = ArrayList<Any?>()
        // The observer lives as long as this activity, which is why the test destroys it at the
        // end.
        LiveEventBus.instance.observe("on_item_purchased", activity, Observer { event -> event.handle { events.add(it) } })
        fun result(resultCode: Int, returnCode: Int?): CharSequence? {
            ShadowToast.reset()
            activity.startActivityForResult(Intent("purchase"), 4002)
            val data = returnCode?.let { Intent().putExtra("returnCode", it) }
            // receiveResult matches the recorded intent back to request code 4002, as the system
            // would deliver the result.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
            shadowOf(activity.mainLooper).idle()
            return ShadowToast.getTextOfLatestToast()
        }
        assertNull(result(Activity.RESULT_OK, 0))
        assertTrue(events.single() is ItemPurchasedEvent)
        assertEquals(activity.getString(R.string.purchase_dialog_cancel), result(Activity.RESULT_OK, 60000))
        assertEquals(activity.getString(R.string.purchase_dialog_cancel), result(Activity.RESULT_CANCELED, 1))
        assertEquals(activity.getString(R.string.purchase_dialog_fail), result(Activity.RESULT_OK, 1))
        assertNull(result(Activity.RESULT_OK, null))
        assertEquals(1, events.size)
        // its observer would otherwise take the events of later tests
        launched.destroy()
    }
}

/*
 * Runs each refresh worker once through a one-time request against the local Instagram server,
 * then checks the state the work ended in, the lists it kept in AppStore and the API requests it
 * made. The kept lists are keyed by account 101. The server pages lists two at a time, so a
 * five-item list takes three requests and a three-item list takes two. Stopping the server makes
 * every later request fail, which the tests use to show that a worker ends FAILED and which keys
 * it still clears. Steps within a test depend on their order, because each run adds to the shared
 * request log and store.
 */
package com.galvolin.followersinsight.workmanager

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.AppTest
import com.galvolin.followersinsight.kept
import com.galvolin.followersinsight.runWork
import com.galvolin.followersinsight.startInstagram
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.google.gson.reflect.TypeToken
import com.pritador.instalib.models.MediaItemModel
import com.pritador.instalib.models.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RefreshWorkersTest : AppTest() {
    private val store get() = AppStore.getStorage()

    @Before
    fun setUp() {
        BaseActivity.currentUser()
    }

    /**
     * Puts the pairs into the work's input Data and returns the state the work ended in.
     * Data.Builder.putAll throws IllegalArgumentException for value types Data cannot hold, so
     * only values such as strings and numbers can be passed.
     */
    private fun run(worker: Class<out ListenableWorker>, vararg input: Pair<String, Any>) =
        runWork(OneTimeWorkRequest.Builder(worker).setInputData(Data.Builder().putAll(input.toMap()).build()).build()).state

    /**
     * Reads the JSON kept under key into UserModel objects and reduces it to their pk values, so
     * tests compare ids in stored order. The result is null when nothing is kept under that key.
     */
    private fun users(key: String) = kept<List<UserModel>>(key, object : TypeToken<List<UserModel>>() {}.type)?.map { it.pk }

    private fun items(key: String) = kept<List<MediaItemModel>>(key, object : TypeToken<List<MediaItemModel>>() {}.type)?.map { it.pk }

    /**
     * Matches by prefix, so "friendships" counts requests for both followers and following of any
     * account.
     */
    private fun requests(path: String) = server.requests.filter { it.startsWith("/api/v1/$path") }

    @Test
    fun friendshipKeepsEveryPageOfFollowersAndFollowing() {
        // Set before the run, so the null check at the end shows the worker removes this key when
        // it succeeds.
        store.storeObject("RunningTaskForFollowers", UUID.randomUUID())
        assertEquals(SUCCEEDED, run(RefreshUserFriendshipWorkManager::class.java))
        // Five followers at two a page gives pages starting at index 0, 2 and 4, which are the
        // three requests checked below.
        assertEquals(listOf(201L, 202L, 203L, 204L, 205L), users("followers_101"))
        assertEquals(listOf(201L, 202L, 301L), users("following_101"))
        val followers = "friendships/101/followers"
        // The first page has no query and later pages carry ?max_id=N. Turning ? into & lets each
        // be compared as the text after the path.
        assertEquals(listOf("", "&max_id=2", "&max_id=4"), requests(followers).map { it.substringAfter(followers).replace("?", "&") })
        assertNull(store.getObject("RunningTaskForFollowers", UUID::class.java, null))
    }

    @Test
    fun mediaKeepsEveryPageAndAFailedRequestFailsTheWork() {
        store.storeObject("RunningTaskForMedia", UUID.randomUUID())
        assertEquals(SUCCEEDED, run(RefreshMediaWorkManager::class.java))
        assertEquals(listOf(1001L, 1002L, 1003L, 1004L, 1005L), items("media_101"))
        assertNull(store.getObject("RunningTaskForMedia", UUID::class.java, null))
        // With no server listening, every request of the next run fails.
        server.stop()
        assertEquals(FAILED, run(RefreshMediaWorkManager::class.java))
    }

    @Test
    fun storiesKeepTheirViewersAndTheLoadTimeOnlyOnSuccess() {
        server.stop()
        assertEquals(FAILED, run(RefreshStoriesWorkManager::class.java))
        // The failed run wrote no load time, so the default 0 comes back.
        assertEquals(0L, store.getLong("RunningTaskForStory_101_lastLoadTime", 0))
        // A new server replaces the stopped one so the same worker can succeed.
        server = startInstagram()
        assertEquals(SUCCEEDED, run(RefreshStoriesWorkManager::class.java))
        assertEquals(listOf(5001L, 5002L), items("stories_101"))
        assertEquals(listOf(203L, 204L, 205L), users("storyViewers_5002"))
        assert(store.getLong("RunningTaskForStory_101_lastLoadTime", 0) > 0)
    }

    @Test
    fun statsKeepTheAccountsCounts() {
        assertEquals(SUCCEEDED, run(RefreshUserStatsWorkManager::class.java))
        val stats = kept<UserModel>("stats_101", UserModel::class.java)!!
        assertEquals(listOf(5, 3, 5), listOf(stats.follower_count, stats.following_count, stats.media_count))
        // an unknown account is a 404
        store.storeObject("currentUser", BaseActivity.currentUser()!!.apply { userId = 999 })
        assertEquals(FAILED, run(RefreshUserStatsWorkManager::class.java))
    }

    @Test
    fun likedFeedsFetchWhenNoneIsKnownOrTheIntervalPassedSkipWithinItAndClearTheRunningKey() {
        assertEquals(SUCCEEDED, run(RefreshLikedFeedsWorkManager::class.java))
        assertEquals(listOf(8001L, 8002L, 8003L), items("likedFeeds_101"))
        // Three liked items at two a page give two requests.
        assertEquals(2, requests("feed/liked").size)
        assertNotNull(store.getObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date::class.java, null))
        // 30 * 60_000 ms puts the last completion 30 minutes back, and this run makes no request.
        // At 31 minutes back, the run below makes two more requests, so the interval ends between
        // the two.
        store.storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date(Date().time - 30 * 60_000L))
        run(RefreshLikedFeedsWorkManager::class.java)
        assertEquals(2, requests("feed/liked").size)
        store.storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date(Date().time - 31 * 60_000L))
        run(RefreshLikedFeedsWorkManager::class.java)
        assertEquals(4, requests("feed/liked").size)
        // a failed fetch clears the running key too
        store.remove("RefreshLikedFeedsWorkManager_LastCompletedTime")
        store.storeObject("RunningTaskForLikedFeeds", UUID.randomUUID())
        server.stop()
        // With the completion time removed the worker fetches again, and the stopped server makes
        // that fetch fail.
        assertEquals(FAILED, run(RefreshLikedFeedsWorkManager::class.java))
        assertNull(store.getObject("RunningTaskForLikedFeeds", UUID::class.java, null))
    }

    @Test
    fun taggedFeedsFetchWhenNoneIsKnownOrTheIntervalPassedSkipWithinItAndClearTheRunningKey() {
        assertEquals(SUCCEEDED, run(RefreshTaggedFeedsWorkManager::class.java))
        assertEquals(listOf(7001L, 7002L, 7003L), items("taggedFeeds_101"))
        assertEquals(2, requests("usertags").size)
        store.storeObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date(Date().time - 30 * 60_000L))
        run(RefreshTaggedFeedsWorkManager::class.java)
        assertEquals(2, requests("usertags").size)
        store.storeObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date(Date().time - 31 * 60_000L))
        run(RefreshTaggedFeedsWorkManager::class.java)
        assertEquals(4, requests("usertags").size)
        // a failed fetch clears the running key too
        store.remove("RefreshTaggedFeedsWorkManager_LastCompletedTime")
        store.storeObject("RunningTaskForTaggedFeeds", UUID.randomUUID())
        server.stop()
        assertEquals(FAILED, run(RefreshTaggedFeedsWorkManager::class.java))
        assertNull(store.getObject("RunningTaskForTaggedFeeds", UUID::class.java, null))
    }

    @Test
    fun quickRefreshMergesTheNewestFollowersAndNeedsACount() {
        // Both a missing userDiffCount and a count of 0 end SUCCEEDED without a single friendships
        // request.
        assertEquals(SUCCEEDED, run(QuickFollowerRefreshWorkManager::class.java))
        assertEquals(SUCCEEDED, run(QuickFollowerRefreshWorkManager::class.java, "userDiffCount" to 0))
        assertEquals(emptyList<String>(), requests("friendships"))
        // A count of 3 keeps the three newest followers, which takes a page of two and a page of
        // one, hence two requests.
        assertEquals(SUCCEEDED, run(QuickFollowerRefreshWorkManager::class.java, "userDiffCount" to 3))
        assertEquals(listOf(201L, 202L, 203L), users("followers_101"))
        assertEquals(2, requests("friendships").size)
        // the older followers stay behind the newest
        run(RefreshUserFriendshipWorkManager::class.java)
        run(QuickFollowerRefreshWorkManager::class.java, "userDiffCount" to 1)
        assertEquals(listOf(201L, 202L, 203L, 204L, 205L), users("followers_101"))
        server.stop()
        assertEquals(FAILED, run(QuickFollowerRefreshWorkManager::class.java, "userDiffCount" to 3))
    }

    @Test
    fun archivedStoryViewersKeepEachStorysViewers() {
        // storyIds is a comma-separated list, and each id gets its own storyViewers_ key.
        assertEquals(SUCCEEDED, run(RefreshArchivedStoryViewersWorkManager::class.java, "storyIds" to "12,34"))
        assertEquals(listOf(201L), users("storyViewers_12"))
        assertEquals(listOf(202L, 203L, 204L), users("storyViewers_34"))
        // The server answers an unknown story with 404, which fails the work.
        assertEquals(FAILED, run(RefreshArchivedStoryViewersWorkManager::class.java, "storyIds" to "77"))
    }
}

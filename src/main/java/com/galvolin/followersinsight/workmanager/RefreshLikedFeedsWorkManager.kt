/*
 * Refreshes the current user's liked feeds in the background, skipping the fetch when a stored
 * completion time is still within the SDK's refresh interval. The early return, the failed fetch
 * and the completed fetch all clear RunningTaskForLikedFeeds. Only a completed fetch records a new
 * completion time, so after a failure the next run fetches again.
 */
package com.galvolin.followersinsight.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.view.activities.BaseActivity.SessionManager
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.Date

class RefreshLikedFeedsWorkManager(
        appContext: Context,
        workParams: WorkerParameters
) : CoroutineWorker(appContext, workParams) {
    private val repository = InstalibSDK.repository

    override suspend fun doWork() = coroutineScope {

        // Elapsed time is divided by 60000 and truncated to whole minutes: 119 seconds counts as 1
        // minute, so with an interval of 1 the run is skipped.
        val lastCompletedTime = AppStore.getStorage().getObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date::class.java, null)

        // Skip when the last completion is within the refresh interval. With none known, fetch.
        if (lastCompletedTime != null && ((Date().time - lastCompletedTime.time)/ 60000) <= InstalibSDK.likedFeedRefreshIntervalAsMinute) {
            AppStore.getStorage().remove("RunningTaskForLikedFeeds")
            return@coroutineScope Result.success()
        }

        val job = async {
            repository.getLikedFeedsBatch(SessionManager.currentUser()?.userId)
        }

        try {
            job.await()
        } catch (ex: Exception) {
            // a failed fetch clears the running key too, then fails the work
            AppStore.getStorage().remove("RunningTaskForLikedFeeds")
            throw ex
        }

        // Stored only after the fetch succeeds, which throttles the runs that follow within the
        // interval.
        AppStore.getStorage().storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date())

        AppStore.getStorage().remove("RunningTaskForLikedFeeds")

        return@coroutineScope Result.success()
    }

}

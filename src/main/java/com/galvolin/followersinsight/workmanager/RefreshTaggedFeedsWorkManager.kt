package com.galvolin.followersinsight.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.pritador.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * An exception from the fetch clears the running key and fails the work.
 */
class RefreshTaggedFeedsWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {

    private val repository = InstalibSDK.repository

    override suspend fun doWork(): Result {
        return coroutineScope {
            val key = "RefreshTaggedFeedsWorkManager_LastCompletedTime"
            val lastCompletedTime = AppStore.getStorage().getObject(key, Date::class.java, null)
            // refresh when no previous run is known or the interval has passed
            val shouldRefresh = if (lastCompletedTime != null) {
                val now = Date()
                val diff = now.time - lastCompletedTime.time
                // Counts whole minutes, rounded down. With an interval of 2, a gap of 179,999 ms
                // gives 2 and does not refresh. A gap of 180,000 ms gives 3 and does.
                val minute  = diff / 60000
                minute > InstalibSDK.taggedFeedRefreshIntervalAsMinute
            }else {
                true
            }

            if (!shouldRefresh)
            {
                // A skipped run still clears the running key and reports success.
                AppStore.getStorage().remove("RunningTaskForTaggedFeeds")
                Result.success()
            } else {

                val job = async {
                    repository.getTaggedFeedsBatch(accountId = BaseActivity.currentUser()?.userId)
                }
                // If the fetch throws, the running key is removed and the exception leaves doWork
                // before the timestamp is saved.
                try {
                    job.await()
                } catch (ex: Exception) {
                    AppStore.getStorage().remove("RunningTaskForTaggedFeeds")
                    throw ex
                }
                // Saved only after a completed fetch, so the next interval counts from when this
                // one ended.
                AppStore.getStorage().storeObject(key, Date())

                AppStore.getStorage().remove("RunningTaskForTaggedFeeds")
                Result.success()
            }
        }

    }
}

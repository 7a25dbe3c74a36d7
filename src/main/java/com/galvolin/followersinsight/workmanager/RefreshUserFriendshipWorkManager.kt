/*
 * Background job that has instalib fetch and keep the current account's full followers and
 * following lists. Once the fetch ends, the RunningTaskForFollowers entry in AppStore is removed
 * whichever way it went. A failure is also logged to Crashlytics before the failed result.
 */
package com.galvolin.followersinsight.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetches the current user's followers and following. Any exception is reported to Crashlytics and becomes a
 * failed result.
 */
class RefreshUserFriendshipWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {

    private val repository = InstalibSDK.repository

    override suspend fun doWork(): Result {
        return coroutineScope {
            val job = async {
                try {
                    // With no account, currentUser gives null. The batch then runs with a null id
                    // and keeps its lists under keys ending in _null.
                    repository.getUserFriendshipBatch(accountId = BaseActivity.currentUser()?.userId)
                    true
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    false
                }
            }
            val result = job.await()

            // Runs after await, on success and failure alike.
            AppStore.getStorage().remove("RunningTaskForFollowers")

            if (result)
                Result.success()
            else {
                FirebaseCrashlytics.getInstance().log("RefreshUserFriendshipWorkManager, failed")
                Result.failure()
            }
        }
    }
}

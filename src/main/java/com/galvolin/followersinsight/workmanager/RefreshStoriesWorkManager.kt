/*
 * Runs as a WorkManager coroutine worker that fetches the current user's stories batch through the
 * InstalibSDK repository. It clears the "RunningTaskForStory" key once the fetch ends either way.
 * On success it also saves a per-user last-load timestamp before returning success, while a thrown
 * Exception is recorded to Crashlytics and reported as failure.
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
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshStoriesWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {

    private val repository = InstalibSDK.repository

    override suspend fun doWork(): Result {
        return coroutineScope {
            val job = async {
                try {
                    // A null current user passes a null accountId straight through to the
                    // repository.
                    repository.getUserStoriesBatch(accountId = BaseActivity.currentUser()?.userId)
                    true
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    false
                }
            }

            val result = job.await()

            //remove running task key
            AppStore.getStorage().remove("RunningTaskForStory")

            if (result) {
                // Saved as epoch milliseconds in decimal text under a key such as
                // "RunningTaskForStory_42_lastLoadTime"; with no current user the id part becomes
                // the text "null".
                AppStore.getStorage().storeString(
                    "RunningTaskForStory_${BaseActivity.currentUser()?.userId}_lastLoadTime",
                    Date().time.toString()
                )
                Result.success()
            } else {
                FirebaseCrashlytics.getInstance().log("RefreshStoriesWorkManager, failed")
                Result.failure()
            }
        }

    }
}

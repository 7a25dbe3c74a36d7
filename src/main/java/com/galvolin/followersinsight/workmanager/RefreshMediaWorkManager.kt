/*
 * Runs as a WorkManager coroutine worker that fetches the current user's media batch through the
 * InstalibSDK repository. It then clears the "RunningTaskForMedia" storage key whatever the
 * outcome, and reports success or failure depending on whether the fetch threw.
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

class RefreshMediaWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {

    private val repository = InstalibSDK.repository

    override suspend fun doWork(): Result {
        return coroutineScope {
            val job = async {
                try {
                    // A missing current user passes a null accountId; any Exception goes to
                    // Crashlytics and becomes false instead of ending doWork.
                    repository.getUserMediaDataBatch(accountId = BaseActivity.currentUser()?.userId)
                    true
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    false
                }
            }

            // The running key is removed only after await, so it stays set for the whole fetch and
            // is cleared on both outcomes.
            val result = job.await()

            //remove running task key
            AppStore.getStorage().remove("RunningTaskForMedia")

            if (result)
                Result.success()
            else {
                FirebaseCrashlytics.getInstance().log("RefreshMediaWorkManager, failed")
                Result.failure()
            }
        }

    }
}

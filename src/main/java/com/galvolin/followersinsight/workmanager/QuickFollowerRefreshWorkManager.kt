/*
 * Fetches the latest follower changes for the current session user when the input data asks for a
 * positive number of them. After the fetch returns, it clears the followers running-task key and
 * maps the boolean result to success or failure. Without a positive count it succeeds at once.
 */
package com.galvolin.followersinsight.workmanager

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.view.activities.BaseActivity.SessionManager
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class QuickFollowerRefreshWorkManager(
        appContext: Context,
        workParams: WorkerParameters
) : CoroutineWorker(appContext, workParams) {
    private val repository = InstalibSDK.repository

    override suspend fun doWork() = coroutineScope {
        Log.d("WorkManagerLog", "QuickFollowerRefreshWorkManager")
        // A missing userDiffCount key reads as 0, which takes the else branch and succeeds without
        // any fetch.
        val userDiffCount = inputData.getInt("userDiffCount", 0)
        if (userDiffCount > 0) {
            val job = async {
                repository.getLastFollowerChanges(SessionManager.currentUser()?.userId, userDiffCount)
            }
            val result = job.await()
            // The key is removed whether the fetch returned true or false, but not when the await
            // throws.
            AppStore.getStorage().remove("RunningTaskForFollowers")
            if (result) {
                Result.success()
            } else {
                FirebaseCrashlytics.getInstance().log("QuickFollowerRefreshWorkManager, failed")
                Result.failure()
            }
        } else {
            return@coroutineScope Result.success()
        }
    }
}

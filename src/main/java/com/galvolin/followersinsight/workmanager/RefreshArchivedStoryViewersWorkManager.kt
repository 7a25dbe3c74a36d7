/*
 * Reads a comma-separated list of archived story ids from the input data and fetches their viewers
 * for the current session user in one batch call. It reports success once that call returns.
 */
package com.galvolin.followersinsight.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galvolin.followersinsight.view.activities.BaseActivity.SessionManager
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Updates stories' viewers in background
 */
class RefreshArchivedStoryViewersWorkManager(
        appContext: Context,
        workParams: WorkerParameters
) : CoroutineWorker(appContext, workParams) {
    private val repository = InstalibSDK.repository

    override suspend fun doWork() = coroutineScope {

        // A missing storyIds key gives null rather than an empty list, and "a,b" splits into two
        // ids.
        val storyIds = inputData.getString("storyIds")?.split(",")

        val job = async {
            repository.getUserArchivedStoryViewersBatch(SessionManager.currentUser()?.userId, storyIds)
        }

        // The batch call's return value is ignored, so the work's result does not depend on it.
        job.await()

        return@coroutineScope Result.success()
    }

}

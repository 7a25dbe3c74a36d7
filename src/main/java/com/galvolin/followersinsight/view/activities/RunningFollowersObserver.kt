/*
 * Clears the stored followers work ID once that work reaches a final state, which with the media
 * key lets MainActivity start a new refresh chain. On success it also writes the current time in
 * milliseconds under the per-user key MainActivity reads for its follower timing. Failed or
 * cancelled states are logged to Crashlytics, and any exception in the handler is caught and
 * dropped.
 */
package com.galvolin.followersinsight.view.activities

import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galvolin.followersinsight.AppStore
import java.util.Date

object RunningFollowersObserver : Observer<WorkInfo> {
    override fun onChanged(workInfo: WorkInfo?) {
        try {
            // SUCCEEDED, FAILED and CANCELLED are WorkManager's final states; ENQUEUED, RUNNING,
            // BLOCKED or a null WorkInfo leave storage unchanged.
            if (workInfo?.state == WorkInfo.State.SUCCEEDED || workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                Log.d(
                    "RunningTaskForFollowers",
                    "OKOK"
                )
                AppStore.getStorage().remove("RunningTaskForFollowers")
                if (workInfo?.state == WorkInfo.State.SUCCEEDED) {
                    AppStore.getStorage()
                        .storeString(
                            "${BaseActivity.currentUser()?.userId}_LastSuccessFollowerTask",
                            Date().time.toString()
                        )
                }
            }
            if (workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForFollowers, ${workInfo?.state}")
            }
        } catch (ex: Exception) {
        }
    }
}

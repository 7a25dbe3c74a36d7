/*
 * Removes the stored liked-feeds work ID when that work succeeds, fails or is cancelled, so later
 * launches stop reattaching to it, and logs failed or cancelled outcomes to Crashlytics. Non-final
 * states and a null WorkInfo change nothing, and any exception in the handler is caught and
 * dropped.
 */
package com.galvolin.followersinsight.view.activities

import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galvolin.followersinsight.AppStore

object RunningLikedFeedsObserver : Observer<WorkInfo> {
    override fun onChanged(workInfo: WorkInfo?) {
        try {
            if (workInfo?.state == WorkInfo.State.SUCCEEDED || workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                AppStore.getStorage().remove("RunningTaskForLikedFeeds")
                Log.d("WorkerLiked", "OKOK")
            }
            if (workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForLikedFeeds, ${workInfo?.state}")
            }

        } catch (ex: Exception) {
        }
    }
}

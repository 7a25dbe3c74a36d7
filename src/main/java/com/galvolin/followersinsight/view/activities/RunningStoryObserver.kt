/*
 * Removes the stored story work ID when the work reaches a final state, whether it came from the
 * full chain or from the standalone OnlyStoryWorker request, and logs failed or cancelled outcomes
 * to Crashlytics. Non-final states and a null WorkInfo leave storage as it is.
 */
package com.galvolin.followersinsight.view.activities

import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galvolin.followersinsight.AppStore

object RunningStoryObserver : Observer<WorkInfo> {
    override fun onChanged(workInfo: WorkInfo?) {
        try {
            if (workInfo?.state == WorkInfo.State.SUCCEEDED || workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                AppStore.getStorage().remove("RunningTaskForStory")
                Log.d("RunningTaskForStory", "OKOK")
            }
            if (workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForStory, ${workInfo?.state}")
            }

        } catch (ex: Exception) {
        }
    }
}

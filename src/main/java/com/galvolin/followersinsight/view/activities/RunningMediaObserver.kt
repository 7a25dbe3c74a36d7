/*
 * Removes the stored media work ID once that work reaches a final state; this key and the
 * followers key are the two that MainActivity checks before starting a new chain. It also writes
 * the per-user follower timestamp, as the note below explains. Failed or cancelled states go to
 * Crashlytics, and exceptions in the handler are dropped.
 */
package com.galvolin.followersinsight.view.activities

import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galvolin.followersinsight.AppStore
import java.util.Date

object RunningMediaObserver : Observer<WorkInfo> {
    override fun onChanged(workInfo: WorkInfo?) {
        try {
            if (workInfo?.state == WorkInfo.State.SUCCEEDED || workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                AppStore.getStorage().remove("RunningTaskForMedia")
                Log.d("RunningTaskForMedia", "OKOK")
                // Like the followers observer, this stamps the follower time on success only, so
                // a failed or cancelled refresh does not hold back the next one.
                if (workInfo?.state == WorkInfo.State.SUCCEEDED) {
                    // Media runs right after followers in the chain, so a success here overwrites
                    // the followers stamp with a later time.
                    AppStore.getStorage()
                        .storeString(
                            "${BaseActivity.currentUser()?.userId}_LastSuccessFollowerTask",
                            Date().time.toString()
                        )
                }
            }
            if (workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForMedia, ${workInfo?.state}")
            }

        } catch (ex: Exception) {
        }
    }
}

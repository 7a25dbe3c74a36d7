/*
 * Removes the stored stats work ID when that work reaches any final state, and logs failed or
 * cancelled outcomes to Crashlytics. Stats is one of the three parallel steps at the end of the
 * chain, so loading can turn off while liked or tagged work is still running.
 */
package com.galvolin.followersinsight.view.activities

import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galvolin.followersinsight.AppStore

object RunningStatsObserver : Observer<WorkInfo> {
    override fun onChanged(workInfo: WorkInfo?) {
        try {
            if (workInfo?.state == WorkInfo.State.SUCCEEDED || workInfo?.state == WorkInfo.State.FAILED ||
                workInfo?.state == WorkInfo.State.CANCELLED
            ) {
                AppStore.getStorage().remove("RunningTaskForStats")
                Log.d("RunningTaskForStats", "OKOK")
                // MainActivity turns loading on with postValue(true) when the chain starts, and
                // this turns it off.
                BaseActivity.loadingState().postValue(false)

            }
            if (workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForStats, ${workInfo?.state}")
            }

        } catch (ex: Exception) {
        }
    }
}

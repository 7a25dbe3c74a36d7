// Stand-in for a rewarded-ad service: there is no ad to show here, so no reward is granted, and
// the user is told so.
package ads

import android.app.Activity
import android.widget.Toast

object RewardedAd {
    fun show(activity: Activity) {
        Toast.makeText(activity, "No ad is available right now", Toast.LENGTH_LONG).show()
    }
}

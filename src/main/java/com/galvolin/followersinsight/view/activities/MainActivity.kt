/*
 * Hosts the main screen: it wires bottom navigation over four navigation graphs, shows a
 * store-update dialog driven by flags in AppStore storage, builds a rating dialog and handles its
 * callbacks, takes purchase results, and schedules background refresh work. In onCreate the update
 * check runs first, and observeRunningWorkers is reached unless the user is sent to the store.
 * observeRunningWorkers either starts a WorkManager chain or reattaches to work whose IDs are
 * still in storage. The Running*Observer singletons in this package watch those IDs and clear
 * their storage keys when the work ends, which is what lets a later onCreate start new work.
 */
package com.galvolin.followersinsight.view.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.navigation.NavController
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galvolin.followersinsight.App
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.events.ItemPurchasedEvent
import com.galvolin.followersinsight.utils.setupNavigation
import com.galvolin.followersinsight.workmanager.RefreshLikedFeedsWorkManager
import com.galvolin.followersinsight.workmanager.RefreshMediaWorkManager
import com.galvolin.followersinsight.workmanager.RefreshStoriesWorkManager
import com.galvolin.followersinsight.workmanager.RefreshTaggedFeedsWorkManager
import com.galvolin.followersinsight.workmanager.RefreshUserFriendshipWorkManager
import com.galvolin.followersinsight.workmanager.RefreshUserStatsWorkManager
import events.live.bus.LiveEvent
import events.live.bus.LiveEventBus
import java.util.Date
import java.util.UUID

/**
 * The overrides c, k, g and i below implement e.e.a.j.b, and buildRatingDialog passes this
 * activity to the builder's final a(this) call.
 */
class MainActivity : BaseActivity(), e.e.a.j.b {

    /**
     * Null until setupBottomNavigation runs; it holds the LiveData returned by setupNavigation,
     * and only onSupportNavigateUp reads its value.
     */
    private var navController: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A fresh start sets up navigation here, while a recreation with saved state waits for
        // onRestoreInstanceState, after super has restored state, so setup runs once per creation
        // either way.
        if (savedInstanceState == null) {
            setupBottomNavigation()
        }

        // Each call builds a separate dialog, so e() and i() are invoked on two different objects.
        buildRatingDialog()?.e()
        buildRatingDialog()?.i()

        // Both flags read as 0 when absent; type 1 takes the forced branch, type 2 the dismissible
        // one, and any other value goes straight to observeRunningWorkers.
        val updateAvailableType =
            AppStore.getStorage().getInt("UPDATE_AVAILABLE_TYPE", 0)
        val updateAvailableVersion =
            AppStore.getStorage().getInt("UPDATE_AVAILABLE_VERSION", 0)
        if (updateAvailableType == 1) {
            // The forced dialog gets only the UPDATE action, with the second label and action
            // null, and the activity finishes after opening the store, so workers are not observed
            // on this path.
            showMessageDialog(getString(R.string.force_update_message), "UPDATE", {
                // The type key is cleared on tap, so the next launch skips the forced dialog
                // unless the key is stored again.
                AppStore.getStorage().remove(
                    "UPDATE_AVAILABLE_TYPE"
                )
                val appPackageName = packageName
                // The market: URI needs an app that handles it; if startActivity throws, for
                // example with ActivityNotFoundException, the same listing is opened through the
                // web URL instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (ex: Exception) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                it.dismiss()
                finish()
            }, null, null)
        } else if (updateAvailableType == 2 && AppStore.getStorage().getInt(
                "UPDATE_WARNED", 0
            ) != updateAvailableVersion
        ) {
            // The optional prompt shows once per version because the warned version is stored
            // before the dialog opens: with type 2 and version 57, a first launch stores 57 and
            // shows the dialog, and a later launch finds UPDATE_WARNED already 57 and goes to
            // observeRunningWorkers.
            AppStore.getStorage().storeInt("UPDATE_WARNED", updateAvailableVersion ?: 0)
            // The type flag is cleared before the user answers, so closing the dialog any other
            // way still does not bring it back.
            AppStore.getStorage().remove("UPDATE_AVAILABLE_TYPE")
            showMessageDialog(getString(R.string.update_message), "UPDATE", {
                val appPackageName = packageName
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (ex: Exception) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                it.dismiss()
                finish()
            }, "NOT NOW", {
                // NOT NOW is the only action of this dialog that reaches observeRunningWorkers;
                // UPDATE finishes the activity instead.
                AppStore.getStorage().remove("UPDATE_AVAILABLE_TYPE")
                it.dismiss()
                observeRunningWorkers()
            })
        } else {
            observeRunningWorkers()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupBottomNavigation()
    }

    /**
     * Called on first creation and when restoring state.
     */
    private fun setupBottomNavigation() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)

        // Setup the bottom navigation view with a list of navigation graphs
        navController = bottomNavigationView.setupNavigation(
            navGraphIds = listOf(
                R.navigation.nav_main,
                R.navigation.nav_engagement, R.navigation.nav_media, R.navigation.nav_story
            ),
            fragmentManager = supportFragmentManager,
            containerId = R.id.nav_host_container,
            intent = intent
        )
    }

    /**
     * Returns false when navigation is not set up yet or the LiveData holds no value.
     */
    override fun onSupportNavigateUp(): Boolean = navController?.value?.navigateUp() ?: false

    /**
     * Builds a new dialog on every call from string and color resources, including five rating
     * labels in order from rating_very_bad to rating_excellent, and ends by handing this activity
     * to a(this), whose result is returned as a nullable e.e.a.a.
     */
    private fun buildRatingDialog(): e.e.a.a? =
        e.e.a.a.a_2()
            .r(
                getString(R.string.rating_submit)
            )
            .m(
                getString(R.string.rating_cancel)
            )
            .n(
                getString(R.string.rating_later)
            )
            .p(
                listOf(
                    getString(R.string.rating_very_bad),
                    getString(R.string.rating_not_good),
                    getString(R.string.rating_quite_ok),
                    getString(R.string.rating_very_good),
                    getString(R.string.rating_excellent)
                )
            )
            .f(
                true
            )
            .w(
                getString(R.string.rating_title)
            )
            .h(
                getString(R.string.rating_description)
            )
            .t(
                R.color.colorPrimary
            )
            .o(
                R.color.black
            )
            .x(
                R.color.black
            )
            .i(
                R.color.black
            )
            .g(
                R.color.black
            )
            .e(
                R.color.grey_line
            )
            .j(
                R.color.white
            )
            .k(
                getString(R.string.rating_comment_hint)
            )
            .l(
                R.color.colorPrimary
            )
            .c(
                false
            )
            .d(
                false
            )
            .u(4).b(1)
            .q(3)
            .s(2).a(this)

    /**
     * Only request code 4002 is handled here, and other results reach super alone. A null data
     * logs and returns with no toast. With RESULT_OK the purchase helper's return code picks the
     * outcome, and any other result code shows the cancel toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i("HuaweiInAppPurchase", "onActivityResult")
        if (requestCode == 4002) {
            if (null == data) {
                Log.e("HuaweiInAppPurchase", "data is null")
                return
            }
            if (resultCode == RESULT_OK) {
                val returnCode = App.purchaseHelper().handlePurchaseResult(this, data)
                // Code 0 posts an ItemPurchasedEvent on the on_item_purchased channel of
                // LiveEventBus; every other non-zero code except 60000 falls through to the
                // failure toast.
                if (returnCode == 0) {
                    LiveEventBus.instance.post("on_item_purchased", LiveEvent(data = ItemPurchasedEvent()))
                } else if (returnCode == 60000) {
                    // purchase was cancelled
                    Toast.makeText(this, R.string.purchase_dialog_cancel, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, R.string.purchase_dialog_fail, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, R.string.purchase_dialog_cancel, Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Writes the rate with the current user's ID and name to the app_feedback collection, one
     * document per user ID; with no user, toString() gives the document ID "null". Firestore set
     * replaces the whole document, so a rating sent through here drops any comment that k saved
     * earlier.
     */
    override fun c(rate: Int) {
        var data = hashMapOf(
            "rate" to rate,
            "userId" to BaseActivity.currentUser()?.userId,
            "userName" to BaseActivity.currentUser()?.userName
        )
        BaseActivity.firestore().collection("app_feedback")
            .document(BaseActivity.currentUser()?.userId.toString()).set(data)
            .addOnCompleteListener {
                if (rate >= 4) {
                    promptStoreReview()
                }
            }
    }

    /**
     * Same write as c with a comment field added, and the same rate >= 4 check after completion.
     */
    override fun k(rate: Int, comment: String) {
        var data = hashMapOf(
            "comment" to comment,
            "rate" to rate,
            "userId" to BaseActivity.currentUser()?.userId,
            "userName" to BaseActivity.currentUser()?.userName
        )
        BaseActivity.firestore().collection("app_feedback")
            .document(BaseActivity.currentUser()?.userId.toString()).set(data)
            .addOnCompleteListener {
                if (rate >= 4) {
                    promptStoreReview()
                }
            }
    }

    /**
     * g and i have empty bodies, so these callbacks do nothing in this activity.
     */
    override fun g() {

    }

    override fun i() {

    }

    /**
     * Reads six stored work IDs and two timestamps, then starts the full refresh chain, only the
     * story refresh, or nothing. Afterwards it attaches an observer to each non-null ID, whether
     * that ID was just created or left over from an earlier run.
     */
    private fun observeRunningWorkers() {
        // An ID stays stored from enqueue until its observer sees a final state, so a non-null
        // value here means that work was started and has not yet been seen ending.
        var tagFollower: UUID? =
            AppStore.getStorage().getObject("RunningTaskForFollowers", UUID::class.java, null)
        var tagMedia: UUID? =
            AppStore.getStorage().getObject("RunningTaskForMedia", UUID::class.java, null)
        var tagStory: UUID? =
            AppStore.getStorage().getObject("RunningTaskForStory", UUID::class.java, null)
        var tagLiked: UUID? =
            AppStore.getStorage().getObject("RunningTaskForLikedFeeds", UUID::class.java, null)
        var tagTagged: UUID? =
            AppStore.getStorage().getObject("RunningTaskForTaggedFeeds", UUID::class.java, null)
        var tagStats: UUID? =
            AppStore.getStorage().getObject("RunningTaskForStats", UUID::class.java, null)

        // The keys include the current user ID, so each account keeps its own times; with no user
        // the template yields "null_LastSuccessFollowerTask". A missing key reads as 0, which
        // makes the elapsed time huge and lets the work run.
        val lastTimeForFollowers =
            AppStore.getStorage().getLong(
                "${BaseActivity.currentUser()?.userId}_LastSuccessFollowerTask",
                0
            ) ?: 0

        val lastTimeForStories =
            AppStore.getStorage().getLong(
                "RunningTaskForStory_${BaseActivity.currentUser()?.userId}_lastLoadTime",
                0
            ) ?: 0
        Log.d(
            "canWorkerRun",
            ((Date().time - lastTimeForFollowers) / (60 * 1000)).toString()
        )
        // Both checks use whole minutes from integer division: 180 minutes 59 seconds gives 180,
        // which is not > 180, so the full chain needs at least 181 minutes and the story-only run
        // at least 21.
        val canWorkerRunForFollowers = (Date().time - lastTimeForFollowers) / (60 * 1000) > 180
        val canWorkerRunForStories = (Date().time - lastTimeForStories) / (60 * 1000) > 20

        // Every request built below waits for a connected network and a battery that is not low.
        val constraints: Constraints =
            Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        // The full chain is blocked only by stored followers or media IDs; stored story, liked,
        // tagged or stats IDs do not block it.
        if (tagFollower == null && tagMedia == null && canWorkerRunForFollowers) {
            val requestFollower =
                OneTimeWorkRequest.Builder(RefreshUserFriendshipWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("MainDataWorkers")
                    .build()

            val requestMedia =
                OneTimeWorkRequest.Builder(RefreshMediaWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("MainDataWorkers")
                    .build()

            val requestStory =
                OneTimeWorkRequest.Builder(RefreshStoriesWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("MainDataWorkers")
                    .build()

            val requestLiked =
                OneTimeWorkRequest.Builder(RefreshLikedFeedsWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("OtherWorkers")
                    .build()

            val requestTagged =
                OneTimeWorkRequest.Builder(RefreshTaggedFeedsWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("OtherWorkers")
                    .build()
            val requestStats =
                OneTimeWorkRequest.Builder(RefreshUserStatsWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("OtherWorkers")
                    .build()

            // The IDs are stored before enqueue, so an onCreate that runs while the chain is
            // pending finds them and reattaches instead of starting a second chain.
            AppStore.getStorage().storeObject("RunningTaskForMedia", requestMedia.id)
            AppStore.getStorage().storeObject("RunningTaskForFollowers", requestFollower.id)
            AppStore.getStorage().storeObject("RunningTaskForLikedFeeds", requestLiked.id)
            AppStore.getStorage().storeObject("RunningTaskForTaggedFeeds", requestTagged.id)
            AppStore.getStorage().storeObject("RunningTaskForStory", requestStory.id)
            AppStore.getStorage().storeObject("RunningTaskForStats", requestStats.id)


            // Followers, media and story run one after another, then stats, liked and tagged run
            // in parallel. Under WorkManager chaining, steps after a failed or cancelled one end
            // failed or cancelled too, so their observers still clear their keys.
            WorkManager.getInstance(this).beginWith(requestFollower)
                .then(requestMedia)
                .then(requestStory)
                .then(listOf(requestStats, requestLiked, requestTagged)).enqueue()
            BaseActivity.loadingState().postValue(true)
            // Copying the new IDs into the locals lets the block below observe this run the same
            // way it observes stored ones.
            tagFollower = requestFollower.id
            tagStory = requestStory.id
            tagMedia = requestMedia.id
            tagLiked = requestLiked.id
            tagTagged = requestTagged.id
            tagStats = requestStats.id

        } else if (canWorkerRunForStories) {
            // Runs when the full chain is blocked or not due and more than 20 minutes have passed
            // since the story load time. REPLACE under the unique name OnlyStoryWorker cancels any
            // unfinished story-only request and queues this one, and loading state is not posted
            // on this path.
            val requestStory =
                OneTimeWorkRequest.Builder(RefreshStoriesWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("MainDataWorkers")
                    .build()
            AppStore.getStorage().storeObject("RunningTaskForStory", requestStory.id)
            WorkManager.getInstance(this)
                .enqueueUniqueWork("OnlyStoryWorker", ExistingWorkPolicy.REPLACE, requestStory)
            tagStory = requestStory.id
        }

        // The observers are tied to this activity's lifecycle, so they stop when it is destroyed,
        // and the next onCreate attaches them again from the stored IDs.
        if (tagFollower != null)
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(tagFollower)
                .observe(this, RunningFollowersObserver)
        if (tagMedia != null)
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(tagMedia)
                .observe(this, RunningMediaObserver)
        if (tagStory != null)
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(tagStory)
                .observe(this, RunningStoryObserver)
        if (tagLiked != null)
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(tagLiked)
                .observe(this, RunningLikedFeedsObserver)
        if (tagTagged != null)
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(tagTagged)
                .observe(this, RunningTaggedFeedsObserver)
        if (tagStats != null)
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(tagStats)
                .observe(this, RunningStatsObserver)
    }
}

/*
 * Shared helpers for the app's activities: dialogs, a store review link, a download flow and
 * premium gating. A download first passes canDownload, which lets subscribers through or opens the
 * purchase dialog with a retry. It then passes performDownloadAction, which waits on the storage
 * permission check. Finally downloadMedia queues the file with the system DownloadManager, and the
 * post screen opens when queuing fails.
 */
package com.galvolin.followersinsight.view.activities

import android.Manifest
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import ads.RewardedAd
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.view.fragments.PurchaseDialogFragment
import com.google.firebase.firestore.FirebaseFirestore
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedNodeModel
import kotlin.concurrent.thread

open class BaseActivity : AppCompatActivity() {

    fun showMessageDialog(
        message: String,
        positive: String,
        positiveAction: (DialogInterface) -> Unit,
        negative: String?,
        negativeAction: ((DialogInterface) -> Unit)?
    ) {
        // Not cancelable, so back presses and outside taps don't close the dialog; only a button
        // does.
        val builder = AlertDialog.Builder(this).setMessage(message).setCancelable(false)
            .setPositiveButton(positive) { dialog, _ -> positiveAction(dialog) }
        if (negative != null) {
            builder.setNegativeButton(negative) { dialog, _ -> negativeAction?.invoke(dialog) }
        }
        builder.show()
    }

    fun promptStoreReview() {
        try {
            // The market scheme opens the Play Store app. With no app to handle it, startActivity
            // throws ActivityNotFoundException and the web page opens instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (ex: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    fun performAction(action: () -> Unit) = action()

    // Runs the download once saving is allowed.
    fun performDownloadAction(action: () -> Unit) = checkPermission(null) { if (!it) action() }

    /**
     * Calls back false when saving is allowed. Before Android 10 saving to the public Downloads
     * folder needs the storage permission, which is asked for here (true).
     */
    fun checkPermission(url: String?, callback: (Boolean) -> Unit) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // Example: on Android 9 without the grant, denied is true and the request dialog opens.
        // The callback gets true at once, before the user answers, so performDownloadAction skips
        // the action and it must be tried again.
        val denied = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        if (denied) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), 1)
        }
        callback(denied)
    }

    // Calls back false when the download can't start.
    fun downloadMedia(url: String?, callback: (Boolean) -> Unit) {
        // Any failure in parsing, building or queuing the request ends as false, such as a null
        // url or one that is not http or https.
        val started = try {
            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            true
        } catch (ex: Exception) {
            false
        }
        callback(started)
    }

    fun downloadFeedNode(node: FeedNodeModel) = downloadMedia(node.sourceUrl) { if (!it) openPost(node) }

    fun openPost(node: FeedNodeModel) =
        startActivity(Intent(this, PostViewActivity::class.java).putExtra("postData", node))

    /**
     * True for a subscriber. Otherwise the purchase dialog opens and retry runs after a purchase.
     */
    fun canDownload(retry: () -> Unit): Boolean {
        // The flag is read as text through AppStore. A missing entry, or any text other than true,
        // counts as not premium.
        if (AppStore.getStorage().getBoolean("IS_USER_PREMIUM", false)) {
            return true
        }
        PurchaseDialogFragment.newInstance({ success ->
            if (success) runOnUiThread(retry)
        }, {
            RewardedAd.show(this)
        }).show(supportFragmentManager, "purchase")
        return false
    }

    companion object SessionManager {
        private val loadingState = MutableLiveData<Boolean>()

        /**
         * The signed-in account, kept in AppStore. The sign-in screen is not part of this code:
         * when none is kept, the account of the current session is asked for.
         */
        fun currentUser(): InstaUserMetadataModel? {
            val key = "currentUser"
            AppStore.getStorage().getObject(key, InstaUserMetadataModel::class.java, null)?.let { return it }
            // off the calling thread, which may be the main thread
            thread {
                try {
                    InstalibSDK.repository.getCurrentUser()?.let { AppStore.getStorage().storeObject(key, it) }
                } catch (ex: Exception) {
                }
            }.join()
            return AppStore.getStorage().getObject(key, InstaUserMetadataModel::class.java, null)
        }

        fun firestore() = FirebaseFirestore.getInstance()

        fun loadingState() = loadingState
    }
}

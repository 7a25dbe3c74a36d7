/*
 * Wraps a Play Billing client in a process-wide singleton that connects, loads subscription
 * details, checks owned subscriptions and stores whether the user is premium. startConnection
 * checks Play services, keeps connectionCallback, builds the client and connects. On a successful
 * setup, onBillingSetupFinished loads SkuDetails and then queries purchases. handlePurchase writes
 * IS_USER_PREMIUM, reports to both callbacks and acknowledges purchases. launchBillingFlow results
 * come back through onPurchasesUpdated into the same handlePurchase path; purchaseCallback is a
 * one-shot callback cleared in most outcomes.
 */
package com.galvolin.followersinsight.utils

import android.app.Activity
import android.app.Application
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from getInstance.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Set by initBillingClient; private methods other than launchBillingFlow read it without an
     * isInitialized check, so they depend on startConnection having run first.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Stays null until querySkuDetailsAsync gets an OK response with a non-null list; failed
     * queries keep the previous value.
     */
    var skuDetails: List<SkuDetails>? = null
        private set
    /**
     * Holds the first SKU of the first matching purchase and is never reset to null;
     * connectToPlayBillingService uses it to answer OK versus ITEM_NOT_OWNED.
     */
    private var purchaseToken: String? = null
    var purchaseCallback: ((Int, Purchase?) -> Unit)? = null
    var connectionCallback: ((Int) -> Unit)? = null
    /**
     * Read once at construction; handlePurchase counts a purchase only if one of its SKUs is in
     * this list.
     */
    private val productIds =
        application.resources.getStringArray(R.array.app_product_ids).toList()
    /**
     * Becomes true after the first queryPurchasesAsync finishes handlePurchase and is never set
     * back.
     */
    var purchasesQueried = false
        private set

    /**
     * Returns true when a new connection was started, with the result arriving in
     * onBillingSetupFinished; returns false when already ready, after answering connectionCallback
     * at once from purchaseToken.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d("BillingRepository", "connectToPlayBillingService")
        return if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            true
        } else {
            if (purchaseToken != null) {
                connectionCallback?.invoke(BillingResponseCode.OK)
            } else {
                connectionCallback?.invoke(BillingResponseCode.ITEM_NOT_OWNED)
            }
            false
        }
    }

    /**
     * Builds a fresh client on every call, so repeated startConnection calls replace the previous
     * client.
     */
    private fun initBillingClient() {
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        connectToPlayBillingService()
    }

    /**
     * Every branch except OK clears purchaseCallback here; for OK with a non-null list,
     * handlePurchase clears it after invoking it, and OK with a null list leaves it in place.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.i("BillingRepository", "responseCode:${billingResult.responseCode}")
        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
                purchaseCallback = null
            }
            BillingResponseCode.OK -> {
                if (purchases != null) {
                    // Copies the list into the HashSet that handlePurchase expects.
                    val purchaseSet = hashSetOf<Purchase>()
                    purchaseSet.addAll(purchases)
                    // handlePurchase suspends while acknowledging, so it runs in a coroutine.
                    GlobalScope.launch {
                        handlePurchase(purchaseSet)
                    }
                }
            }
            BillingResponseCode.USER_CANCELED -> {
                Toast.makeText(application, application.getString(R.string.purchase_error), Toast.LENGTH_LONG).show()
                purchaseCallback = null
            }
            // Re-queries owned subscriptions so the premium flag and connectionCallback reflect
            // the existing purchase.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d("BillingRepository", billingResult.debugMessage)
                GlobalScope.launch {
                    queryPurchasesAsync()
                }
                purchaseCallback = null
            }
            else -> {
                Log.i("BillingRepository", billingResult.debugMessage)
                purchaseCallback = null
            }
        }
    }

    /**
     * Only OK and SERVICE_DISCONNECTED skip connectionCallback here; OK reports later through
     * handlePurchase, and SERVICE_DISCONNECTED only logs.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.d("BillingRepository", billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.OK -> {
                Log.d("BillingRepository", "onBillingSetupFinished successfully")
                GlobalScope.launch {
                    // Product details load before purchases in the same coroutine, so skuDetails
                    // is usually set by the time purchase callbacks fire.
                    val skuDetailsResponse = application.resources.getStringArray(R.array.app_product_ids).toList()
                    querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuDetailsResponse)
                    queryPurchasesAsync()
                }
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d("BillingRepository", billingResult.debugMessage)
                connectionCallback?.invoke(billingResult.responseCode)
            }
            else -> {
                Log.d("BillingRepository", billingResult.debugMessage)
                connectionCallback?.invoke(billingResult.responseCode)
            }
        }
    }

    /**
     * The client is no longer ready at this point, so connectToPlayBillingService starts a new
     * connection.
     */
    override fun onBillingServiceDisconnected() {
        Log.d("BillingRepository", "onBillingServiceDisconnected")
        connectToPlayBillingService()
    }

    /**
     * Does nothing when activity or skuDetails is null. purchaseCallback is stored before the
     * readiness check, so if the client is not ready it stays stored without being called.
     */
    fun launchBillingFlow(
        activity: Activity?,
        skuDetails: SkuDetails?,
        onPurchaseCompleted: (Int, Purchase?) -> Unit
    ) {
        if (skuDetails != null && activity != null) {
            purchaseCallback = onPurchaseCompleted
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            if (::playStoreBillingClient.isInitialized) {
                if (playStoreBillingClient.isReady) {
                    playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
                }
            }
        }
    }

    /**
     * For example, with {A PURCHASED with a listed SKU, B PENDING}, purchasedList is [A], premium
     * becomes true, both callbacks get OK, and A is acknowledged if needed while B is skipped. An
     * empty set stores false and reports ITEM_NOT_OWNED.
     */
    private suspend fun handlePurchase(purchases: HashSet<Purchase>) {
        //if item is purchased
        val purchasedList = purchases.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.any { sku -> productIds.contains(sku) }
        }
        Log.d("BillingRepository", "handlePurchase called. Size: ${purchasedList.size}")
        if (purchasedList.isNotEmpty()) {
            AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)
            // Only the first matching purchase feeds purchaseToken and purchaseCallback.
            purchaseToken = purchasedList[0].skus.firstOrNull()
            connectionCallback?.invoke(BillingResponseCode.OK)
            purchaseCallback?.invoke(BillingResponseCode.OK, purchasedList.firstOrNull())
            purchaseCallback = null
        } else {
            AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", false)
            connectionCallback?.invoke(BillingResponseCode.ITEM_NOT_OWNED)
            purchaseCallback?.invoke(BillingResponseCode.ITEM_NOT_OWNED, null)
            purchaseCallback = null
        }

        // Acknowledges every PURCHASED purchase, including ones whose SKUs are not in productIds;
        // the acknowledge result is not checked.
        for (purchase in purchases) {
            Log.d("BillingRepository", "${purchase.purchaseState}")
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder()
                    params.setPurchaseToken(purchase.purchaseToken)
                    withContext(Dispatchers.IO) {
                        playStoreBillingClient.acknowledgePurchase(params.build())
                    }
                }
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun queryPurchasesAsync() {
        Log.d("BillingRepository", "queryPurchasesAsync called")
        val purchases: HashSet<Purchase> = HashSet()
        val result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
        Log.d(
            "BillingRepository",
            "queryPurchasesAsync INAPP results: ${result.purchasesList?.size}"
        )
        result.purchasesList?.apply { purchases.addAll(this) }

        handlePurchase(purchases)
        purchasesQueried = true
    }

    /**
     * Runs on Dispatchers.IO; the list is read as subscriptions because onBillingSetupFinished
     * passes SkuType.SUBS.
     */
    private suspend fun querySkuDetailsAsync(
        @BillingClient.SkuType
        skuType: String,
        skuList: List<String>
    ) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType)
        // querySkuDetails is a suspend function; run it on the IO dispatcher
        val skuDetailsResult = withContext(Dispatchers.IO) {
            playStoreBillingClient.querySkuDetails(params.build())
        }
        Log.i(
            "BillingRepository",
            "sku list responseCode:${skuDetailsResult.billingResult.responseCode}"
        )
        Log.i("BillingRepository", "sku list size:${skuDetailsResult.skuDetailsList?.size}")

        if (skuDetailsResult.billingResult.responseCode ==
            BillingClient.BillingResponseCode.OK &&
            skuDetailsResult.skuDetailsList != null
        ) {
            skuDetails = skuDetailsResult.skuDetailsList
        }
    }


    /**
     * Reports -1 immediately when Play services are unavailable. Otherwise the callback is stored
     * and may fire several times: after setup, on each purchase update, and on later reconnects.
     */
    fun startConnection(onComplete: (Int) -> Unit) {
        val version = GoogleApiAvailability
            .getInstance()
            .isGooglePlayServicesAvailable(application)
        if (version == ConnectionResult.SUCCESS) {
            connectionCallback = onComplete
            Log.d("BillingRepository", "startConnection")
            initBillingClient()
        } else {
            onComplete(-1)
        }
    }

    companion object {

        // For Singleton instantiation
        @Volatile
        private var instance: BillingRepository? = null

        /**
         * Uses double-checked locking on the volatile field; the Application from the first call
         * is kept for the life of the process.
         */
        fun getInstance(application: Application) =
            instance ?: synchronized(this) {
                instance ?: BillingRepository(
                    application
                ).also { instance = it }
            }
    }

}

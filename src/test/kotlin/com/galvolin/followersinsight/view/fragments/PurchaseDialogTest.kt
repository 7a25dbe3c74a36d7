/*
 * Exercises the subscription dialog and BillingRepository with a fake Google Play BillingClient
 * put in by reflection, and Huawei's Iap configured through its static fields. canDownload opens
 * the dialog under the tag "purchase" with a callback that adds true to results; tests then check
 * the prices shown, the plan bought, IS_USER_PREMIUM, the purchase record in Firestore,
 * acknowledged tokens, and the toasts of Huawei's answers. The repository singleton is cleared
 * before every test, and connect() decides when Play billing becomes ready.
 */
package com.galvolin.followersinsight.view.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.galvolin.followersinsight.App
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.AppTest
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.idleUntil
import com.galvolin.followersinsight.utils.BillingRepository
import com.galvolin.followersinsight.view.activities.MainActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.firestore.FirebaseFirestore
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.ProductInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseDialogTest : AppTest() {
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use asks App.billingProvider again rather than keeping the instance of the
     * first call.
     */
    private val billing get() = App.billingProvider.googleBilling()
    private val client = FakeBillingClient()
    private val results = ArrayList<Boolean>()
    /**
     * Plan order: ids[0] is the week plan, ids[1] the month plan, ids[2] the three-month plan;
     * prices follow this index.
     */
    private val ids = listOf("followersinsight_premium_1w", "followersinsight_premium_1m", "followersinsight_premium_3m")

    /** Google Play's billing, which this machine lacks: its SKUs, and the purchases a test gives it. */
    class FakeBillingClient : BillingClient() {
        val ok: BillingResult = BillingResult.newBuilder().setResponseCode(OK).build()
        var purchases = listOf<Purchase>()
        val acknowledged = ArrayList<String>()
        var launched: BillingFlowParams? = null
        override fun isReady() = true
        // Answers at once with details priced by position: index 0 costs €1.99, index 1 €2.99,
        // index 2 €3.99.
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
            listener.onSkuDetailsResponse(ok, params.skusList.mapIndexed { i, sku -> SkuDetails("{\"productId\":\"$sku\",\"type\":\"subs\",\"price\":\"€${i + 1}.99\"}") })
        // Returns whatever purchases the test set last.
        override fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ok, purchases)
        // Records each token before answering OK, so a test can see which purchases were
        // acknowledged.
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
            acknowledged.add(params.purchaseToken)
            listener.onAcknowledgePurchaseResponse(ok)
        }
        // Keeps the flow's parameters so a test can tell that a purchase screen was asked for.
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = ok.also { launched = params }
        // The members from here down throw NotImplementedError if the code under test ever calls
        // them.
        override fun getConnectionState() = TODO()
        override fun isFeatureSupported(feature: String) = TODO()
        override fun consumeAsync(p0: com.android.billingclient.api.ConsumeParams, p1: com.android.billingclient.api.ConsumeResponseListener) = TODO()
        override fun endConnection() = TODO()
        override fun launchPriceChangeConfirmationFlow(p0: Activity, p1: com.android.billingclient.api.PriceChangeFlowParams, p2: com.android.billingclient.api.PriceChangeConfirmationListener) = TODO()
        override fun queryPurchaseHistoryAsync(p0: String, p1: com.android.billingclient.api.PurchaseHistoryResponseListener) = TODO()
        override fun queryPurchasesAsync(p0: String, p1: com.android.billingclient.api.PurchasesResponseListener) = TODO()
        override fun startConnection(listener: com.android.billingclient.api.BillingClientStateListener) = TODO()
    }

    @Implements(GoogleApiAvailability::class)
    class PlayServicesPresent {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
    }

    @Before
    fun setUp() {
        // The singleton is cleared before the activity exists, so no billing state of an earlier
        // test reaches this one.
        resetBilling()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // Huawei's services on this device: its plans, what is owned and the answer of a purchase
    private fun hms(purchaseCode: Int, vararg owned: String) {
        Iap.envReady = true
        Iap.offeredProducts = ids.mapIndexed { i, id -> ProductInfo(id, "${i + 4},49 TL") }
        Iap.ownedPurchases = owned.toList()
        Iap.purchaseAnswer = purchaseCode to Intent("com.huawei.hms.iap.PURCHASE")
    }

    /**
     * Iap's fields are static and outlive the test, so they go back to an unavailable service
     * after each one.
     */
    @After
    fun hmsUnavailableAgain() {
        Iap.envReady = false
        Iap.offeredProducts = null
        Iap.ownedPurchases = emptyList()
        Iap.purchaseAnswer = Iap.ORDER_STATE_FAILED to null
    }

    private fun closed() = idleUntil { activity.supportFragmentManager.findFragmentByTag("purchase") == null }

    /**
     * Field.set with a null receiver writes the static field, here the repository's single
     * instance.
     */
    private fun resetBilling() = BillingRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * An unacknowledged purchase with order GPA.7 and token token-7 of the given SKU, and an empty
     * signature.
     */
    private fun purchase(sku: String) = Purchase("{\"orderId\":\"GPA.7\",\"productId\":\"$sku\",\"purchaseToken\":\"token-7\",\"acknowledged\":false}", "")

    // Play's billing service answers the connection
    private fun connect() {
        // The private client field of the current repository is replaced, so every later billing
        // call reaches the fake.
        BillingRepository::class.java.getDeclaredField("playStoreBillingClient").apply { isAccessible = true }.set(billing, client)
        billing.onBillingSetupFinished(client.ok)
        // Waits until the repository has queried purchases after the setup answer.
        assertTrue(idleUntil { billing.purchasesQueried })
    }

    private fun open(): View {
        // canDownload must refuse, as no subscription is stored, and it opens the dialog; idling
        // lets the dialog's transaction run.
        assertFalse(activity.canDownload { results.add(true) })
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag("purchase") as PurchaseDialogFragment).requireView()
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.prices() = listOf(R.id.txt_one_month_price, R.id.txt_two_month_price, R.id.txt_three_month_price).map { findViewById<TextView>(it).text.toString() }

    @Test
    fun withoutPlayServicesTheConnectionFailsAndNoPriceShows() {
        val dialog = open()
        assertTrue(dialog.shown(R.id.progress_load))
        assertFalse(dialog.shown(R.id.lyt_subtypes))
        assertEquals(listOf("", "", ""), dialog.prices())
    }

    /**
     * Selecting item 3 then item 2 moves the active background to item 2, which the button then
     * buys. The purchase of ids[1] calls back true, sets IS_USER_PREMIUM, closes the dialog and
     * stores app_purchase/101 with packet "1 month" and amount €2.99, the price at index 1.
     */
    @Test
    fun readyBillingShowsThePlansAndBuysTheSelectedOne() {
        connect()
        val dialog = open()
        assertTrue(dialog.shown(R.id.lyt_subtypes) && !dialog.shown(R.id.progress_load))
        assertEquals(listOf("€1.99", "€2.99", "€3.99"), dialog.prices())
        dialog.findViewById<View>(R.id.lyt_item3).performClick()
        assertEquals(R.drawable.background_purchase_item_active, shadowOf(dialog.findViewById<View>(R.id.lyt_item3).background).createdFromResId)
        assertEquals(R.drawable.background_purchase_item, shadowOf(dialog.findViewById<View>(R.id.lyt_item2).background).createdFromResId)
        dialog.findViewById<View>(R.id.lyt_item2).performClick()
        dialog.findViewById<View>(R.id.lyt_button).performClick()
        assertTrue(client.launched != null)

        billing.onPurchasesUpdated(client.ok, listOf(purchase(ids[1])))
        assertTrue(idleUntil { results == listOf(true) })
        assertTrue(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", false))
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag("purchase") == null })
        val saved = FirebaseFirestore.getInstance().documents["app_purchase/101"]!!
        assertEquals(listOf("1 month", "€2.99", "token-7", "GPA.7", ids[1]), listOf("packet", "amount", "purchaseToken", "orderId", "skuId").map { saved[it] })
    }

    /**
     * A purchase of an SKU outside ids closes the dialog without calling back, and reading
     * IS_USER_PREMIUM with a default of true gives false, so false was stored.
     */
    @Test
    fun aPurchaseOfNoKnownPlanCallsBackFalse() {
        connect()
        open().findViewById<View>(R.id.lyt_button).performClick()
        billing.onPurchasesUpdated(client.ok, listOf(purchase("another_app_sku")))
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag("purchase") == null })
        assertEquals(emptyList<Boolean>(), results)
        assertFalse(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", true))
    }

    /**
     * A connection with an owned ids[0] loads details in ids order, sets premium, reports OK to
     * connectionCallback and acknowledges token-7. A second setup answer with no purchases reports
     * ITEM_NOT_OWNED and stores premium as false.
     */
    @Test
    fun theRepositoryMarksPremiumFromPurchasesAcknowledgesAndReportsToCallbacks() {
        val codes = ArrayList<Int>()
        billing.connectionCallback = { codes.add(it) }
        client.purchases = listOf(purchase(ids[0]))
        connect()
        assertEquals(ids, billing.skuDetails!!.map { it.sku })
        assertTrue(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", false))
        assertEquals(listOf(OK), codes)
        assertTrue(idleUntil { client.acknowledged == listOf("token-7") })

        client.purchases = emptyList()
        billing.onBillingSetupFinished(client.ok)
        assertTrue(idleUntil { codes.size == 2 })
        assertEquals(ITEM_NOT_OWNED, codes[1])
        assertFalse(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", true))
    }

    /**
     * With Play Services present, a dialog opened before the connection shows the plans once
     * connect() answers. After a reset, an owned ids[2] makes the connection close the dialog with
     * the in_app_item_owned toast and set premium.
     */
    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun theConnectionAnswerShowsThePlansOrClosesTheDialogWhenOwned() {
        val dialog = open()
        connect()
        assertTrue(idleUntil { dialog.shown(R.id.lyt_subtypes) })
        assertEquals("€1.99", dialog.prices()[0])

        dialog.findViewById<View>(R.id.img_close).performClick()

        resetBilling()
        client.purchases = listOf(purchase(ids[2]))
        open()
        connect()
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag("purchase") == null })
        assertEquals(activity.getString(R.string.in_app_item_owned), ShadowToast.getTextOfLatestToast())
        assertTrue(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", false))
    }

    /**
     * Huawei's plans show with their own prices, and the button starts Huawei's screen for request
     * 4002 without any callback yet. Only that screen's RESULT_OK with returnCode 0 closes the
     * dialog, calls back true, sets premium and shows the success toast.
     */
    @Test
    fun hmsShowsItsPlansAndAPurchaseCompletesOnTheResultOfItsScreen() {
        hms(0)
        val dialog = open()
        assertTrue(dialog.shown(R.id.lyt_subtypes) && !dialog.shown(R.id.progress_load))
        assertEquals(listOf("4,49 TL", "5,49 TL", "6,49 TL"), dialog.prices())
        dialog.findViewById<View>(R.id.lyt_item3).performClick()
        dialog.findViewById<View>(R.id.lyt_button).performClick()
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4002, screen.requestCode)
        assertEquals(emptyList<Boolean>(), results)

        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, Intent().putExtra("returnCode", 0))
        assertTrue(closed())
        assertEquals(listOf(true), results)
        assertTrue(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", false))
        assertEquals(activity.getString(R.string.purchase_dialog_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hmsAnswersThatAreNotAPurchase() {
        // an owned subscription starts no purchase, and the dialog stays open
        hms(0, ids[1])
        val owned = open()
        owned.findViewById<View>(R.id.lyt_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(ShadowToast.getTextOfLatestToast())
        owned.findViewById<View>(R.id.img_close).performClick()
        assertTrue(closed())

        // Purchase code -1 closes the dialog with the failure toast, calls back nothing and leaves
        // premium unset.
        hms(-1)
        open().findViewById<View>(R.id.lyt_button).performClick()
        assertTrue(closed())
        assertEquals(activity.getString(R.string.purchase_dialog_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Boolean>(), results)
        assertFalse(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", false))

        // Purchase code 60051 closes the dialog with purchase_dialog_already, counts as a purchase
        // and sets premium.
        hms(60051)
        open().findViewById<View>(R.id.lyt_button).performClick()
        assertTrue(closed())
        assertEquals(activity.getString(R.string.purchase_dialog_already), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true), results)
        assertTrue(AppStore.getStorage().getBoolean("IS_USER_PREMIUM", false))
    }

    @Test
    fun legalDocumentsOpenOnTheirAddresses() {
        val dialog = open()
        // Each legal link opens a WebView inside the dialog's child fragments, tagged terms or
        // privacy, that loads the address from its string resource.
        for ((id, tag, url) in listOf(Triple(R.id.txt_terms, "terms", R.string.terms_url), Triple(R.id.txt_privacy, "privacy", R.string.privacy_url))) {
            dialog.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val purchase = activity.supportFragmentManager.findFragmentByTag("purchase")!!
            val document = purchase.childFragmentManager.findFragmentByTag(tag)!!.requireView() as WebView
            assertEquals(activity.getString(url), shadowOf(document).lastLoadedUrl)
        }
    }

    /**
     * The close button removes the dialog; the second button removes it too, shows the "No ad is
     * available right now" toast and calls back nothing.
     */
    @Test
    fun closeAndTheAdButtonDismissAndTheAdGrantsNothing() {
        open().findViewById<View>(R.id.img_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("purchase"))

        open().findViewById<View>(R.id.lyt_button_2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("purchase"))
        assertEquals("No ad is available right now", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Boolean>(), results)
    }
}

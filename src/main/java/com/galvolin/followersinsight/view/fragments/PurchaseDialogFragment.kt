/*
 * Shows a full-screen dialog that offers three subscription plans, fills in their prices from the
 * billing backend that applies, and buys the plan the user picks. onCreateView takes one of three
 * paths. It uses the HMS product query when HMS is available, cached Google SKU details when
 * Google purchases were already queried, and otherwise a new Google connection whose response code
 * decides between closing as already owned and showing prices. The three plan rows set
 * selectedPlan. The buy button uses it to index the product id array, and savePurchaseToFirestore
 * maps it to a packet label. Both callbacks are lateinit, so newInstance must set them before any
 * click handler runs.
 */
package com.galvolin.followersinsight.view.fragments

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.android.billingclient.api.SkuDetails
import com.huawei.hms.iap.entity.ProductInfo
import com.galvolin.followersinsight.App
import com.galvolin.followersinsight.AppStore
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.view.activities.BaseActivity
import events.live.bus.LiveEvent
import events.live.bus.LiveEventBus

class PurchaseDialogFragment : DialogFragment() {

    /**
     * Called with true when the user ends up premium, whether by a new purchase or an already
     * owned item, and with false on a failed purchase. Only newInstance sets it, so an instance
     * built any other way throws when this is read.
     */
    private lateinit var resultCallback: (success: Boolean) -> Unit
    private lateinit var openAdCallback: () -> Unit
    /**
     * Only the HMS product query fills this, and the HMS buy path does nothing while it is still
     * null.
     */
    private var productInfos: List<ProductInfo>?=null
    /**
     * Only the Google response-8 branch sets this. Price display and purchase both read
     * googleBilling().skuDetails directly instead.
     */
    private var subscriptionDetails: List<SkuDetails>?=null
    /**
     * Index into productIds for the buy button. It starts at 1, so the second plan is bought
     * unless the user taps another row first.
     */
    var selectedPlan = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)

        // Clears every WebView cookie each time this fragment is created. The null argument means
        // no completion callback is wanted.
        CookieManager.getInstance().removeAllCookies(null)
        // Keeps this object across configuration changes, so the callbacks assigned as plain
        // fields in newInstance survive instead of being missing on a recreated instance.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_purchase_dialog, container, false)

        rootView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            dismiss()
        }

        // OR-ing the underline bit into paintFlags keeps the flags the view already has.
        rootView.findViewById<TextView>(R.id.txt_terms).apply { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
        rootView.findViewById<TextView>(R.id.txt_privacy).apply { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }

        rootView.findViewById<TextView>(R.id.txt_terms).setOnClickListener {
            // Shown on the child fragment manager, so the legal document is tied to this dialog's
            // lifecycle.
            val fragment = LegalDocumentFragment.newInstance(2)
            fragment.show(childFragmentManager, "terms")
        }

        rootView.findViewById<TextView>(R.id.txt_privacy).setOnClickListener {
            val fragment = LegalDocumentFragment.newInstance(1)
            fragment.show(childFragmentManager, "privacy")
        }

        // The position in this array defines each plan. Indexes 0, 1 and 2 match the first, second
        // and third price fields and rows, and selectedPlan indexes into it.
        val productIds = resources.getStringArray(R.array.app_product_ids).toList()

        if (App.billingProvider.hmsBilling().isHmsAvailable(requireContext())) {

            // A null result leaves the plan list hidden and the spinner showing.
            App.billingProvider.hmsBilling().queryProducts(productIds) {
                if (it != null) {
                    productInfos = it

                    // Each configured id is matched by id, so the order the store returns products
                    // in does not matter. An id with no match sets its price text to null, which
                    // leaves the field empty. Indexes above 2 fall through the when and change
                    // nothing.
                    for (i in 0 until productIds.size){

                        val productInfo = it.firstOrNull { productInfo ->
                            productInfo.productId == productIds[i]
                        }

                        when (i) {
                            0 -> {
                                rootView.findViewById<TextView>(R.id.txt_one_month_price).text = productInfo?.price
                            }
                            1 -> {
                                rootView.findViewById<TextView>(R.id.txt_two_month_price).text = productInfo?.price
                            }
                            2 -> {
                                rootView.findViewById<TextView>(R.id.txt_three_month_price).text = productInfo?.price
                            }
                        }
                    }

                    // The plans are revealed and the spinner hidden only after all prices are set.
                    rootView.findViewById<LinearLayout>(R.id.lyt_subtypes).visibility = View.VISIBLE
                    rootView.findViewById<ProgressBar>(R.id.progress_load).visibility = View.GONE
                }
            }
        } else if (App.billingProvider.googleBilling().purchasesQueried){

            for (i in 0 until productIds.size){

               // If skuDetails is null, every price field ends up empty.
               val product = App.billingProvider.googleBilling().skuDetails?.firstOrNull { product ->
                    product.sku == productIds[i]
                }

                when (i) {
                    0 -> {
                        rootView.findViewById<TextView>(R.id.txt_one_month_price).text = product?.price
                    }
                    1 -> {
                        rootView.findViewById<TextView>(R.id.txt_two_month_price).text = product?.price
                    }
                    2 -> {
                        rootView.findViewById<TextView>(R.id.txt_three_month_price).text = product?.price
                    }
                }
            }

            rootView.findViewById<LinearLayout>(R.id.lyt_subtypes).visibility = View.VISIBLE
            rootView.findViewById<ProgressBar>(R.id.progress_load).visibility = View.GONE

        } else {
            App.billingProvider.googleBilling().connectionCallback = null
            App.billingProvider.googleBilling().startConnection { responseCode ->
                if (isAdded && !isStateSaved && activity != null) {
                    // Posted to the UI thread because views and toasts are touched here and the
                    // callback's thread is not guaranteed.
                    requireActivity().runOnUiThread {
                        // 0: item already owned, 8: not owned yet, so the prices are shown
                        if (responseCode == 0) {
                            AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.in_app_item_owned),
                                Toast.LENGTH_LONG
                            ).show()

                            dismiss()
                        } else if (responseCode == 8) {
                            // Any response code other than 0 or 8 changes nothing, so the spinner
                            // keeps showing.
                            subscriptionDetails = App.billingProvider.googleBilling().skuDetails

                            for (i in 0 until productIds.size){

                                val product = App.billingProvider.googleBilling().skuDetails?.firstOrNull { product ->
                                    product.sku == productIds[i]
                                }

                                when (i) {
                                    0 -> {
                                        rootView.findViewById<TextView>(R.id.txt_one_month_price).text = product?.price
                                    }
                                    1 -> {
                                        rootView.findViewById<TextView>(R.id.txt_two_month_price).text = product?.price
                                    }
                                    2 -> {
                                        rootView.findViewById<TextView>(R.id.txt_three_month_price).text = product?.price
                                    }
                                }
                            }

                            rootView.findViewById<LinearLayout>(R.id.lyt_subtypes).visibility = View.VISIBLE
                            rootView.findViewById<ProgressBar>(R.id.progress_load).visibility = View.GONE
                        }
                    }
                }
            }
        }

        // Each row sets selectedPlan to its own index, gives itself the active background and
        // resets the other two.
        rootView.findViewById<RelativeLayout>(R.id.lyt_item1).setOnClickListener {
            selectedPlan = 0

            rootView.findViewById<RelativeLayout>(R.id.lyt_item1).setBackgroundResource(R.drawable.background_purchase_item_active)
            rootView.findViewById<RelativeLayout>(R.id.lyt_item2).setBackgroundResource(R.drawable.background_purchase_item)
            rootView.findViewById<RelativeLayout>(R.id.lyt_item3).setBackgroundResource(R.drawable.background_purchase_item)
        }

        rootView.findViewById<RelativeLayout>(R.id.lyt_item2).setOnClickListener {
            selectedPlan = 1

            rootView.findViewById<RelativeLayout>(R.id.lyt_item1).setBackgroundResource(R.drawable.background_purchase_item)
            rootView.findViewById<RelativeLayout>(R.id.lyt_item2).setBackgroundResource(R.drawable.background_purchase_item_active)
            rootView.findViewById<RelativeLayout>(R.id.lyt_item3).setBackgroundResource(R.drawable.background_purchase_item)
        }

        rootView.findViewById<RelativeLayout>(R.id.lyt_item3).setOnClickListener {
            selectedPlan = 2

            rootView.findViewById<RelativeLayout>(R.id.lyt_item1).setBackgroundResource(R.drawable.background_purchase_item)
            rootView.findViewById<RelativeLayout>(R.id.lyt_item2).setBackgroundResource(R.drawable.background_purchase_item)
            rootView.findViewById<RelativeLayout>(R.id.lyt_item3).setBackgroundResource(R.drawable.background_purchase_item_active)
        }

        // The secondary button hands control to the ad callback and then closes the dialog without
        // any purchase.
        rootView.findViewById<RelativeLayout>(R.id.lyt_button_2).setOnClickListener {
            openAdCallback()
            dismiss()
        }

        rootView.findViewById<RelativeLayout>(R.id.lyt_button).setOnClickListener {

            // With a three-id array and the default selectedPlan of 1, this picks the second id.
            val productId = productIds[selectedPlan]

            if (App.billingProvider.hmsBilling().isHmsAvailable(requireContext())) {

                // The HMS purchase starts only when checkSubscription reports true and the
                // products have been loaded. Otherwise the tap has no effect.
                App.billingProvider.hmsBilling().checkSubscription {
                    if (it && productInfos != null){
                        val productInfo = productInfos?.firstOrNull { product ->
                            product.productId == productId
                        }

                        App.billingProvider.hmsBilling().purchase(
                            productInfo, requireActivity()
                        ) { returnCode ->
                            when (returnCode) {

                                0 -> {
                                    // For code 0, the premium flag, toast, callback and dismiss
                                    // are deferred until an "on_item_purchased" event arrives on
                                    // the bus. The event is observed with this fragment as
                                    // lifecycle owner.
                                    LiveEventBus.instance.observe("on_item_purchased", this@PurchaseDialogFragment, Observer<LiveEvent> { event ->
                                        event.handle {
                                            AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)

                                            Toast.makeText(requireContext(), getString(R.string.purchase_dialog_success), Toast.LENGTH_LONG).show()

                                            resultCallback(true)
                                            dismiss()
                                        }
                                    })
                                }

                                // product is already owned
                                60051 -> {
                                    // Handled like a success: the premium flag is stored and the
                                    // callback reports true.
                                    AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)

                                    Toast.makeText(requireContext(), getString(R.string.purchase_dialog_already), Toast.LENGTH_LONG).show()

                                    resultCallback(true)
                                    dismiss()
                                }

                                else -> {
                                    // Any other return code reports false and closes the dialog.
                                    // The premium flag is left unchanged.
                                    Toast.makeText(requireContext(), getString(R.string.purchase_dialog_fail), Toast.LENGTH_LONG).show()
                                    resultCallback(false)
                                    dismiss()
                                }
                            }
                        }
                    }
                }
            } else {

                // This is null when skuDetails has not been loaded or has no entry for the chosen
                // id, and it is passed on as is.
                val subInfo = App.billingProvider.googleBilling().skuDetails?.firstOrNull { productDetails ->
                    productDetails.sku == productId
                }

                App.billingProvider.googleBilling().purchaseCallback = null
                App.billingProvider.googleBilling().launchBillingFlow(requireActivity(), subInfo) { billResult, purchase ->
                    if (purchase != null) {
                        AppStore.getStorage().storeBoolean("IS_USER_PREMIUM", true)
                        resultCallback.invoke(true)
                        savePurchaseToFirestore(
                            "google",
                            subInfo?.price,
                            purchase.purchaseToken,
                            purchase.orderId,
                            purchase.skus.firstOrNull()
                        )

                    } else {
                        resultCallback.invoke(false)
                    }
                    // Checked because dismiss throws once the activity has saved its state, which
                    // can happen while the billing flow is in front.
                    if (!isStateSaved) {
                        dismiss()
                    }
                }
            }
        }

        return rootView
    }

    /**
     * Writes one document per user id into "app_purchase". set replaces the whole document, so a
     * later purchase by the same user overwrites the earlier record. With no current user, the
     * document id becomes the string "null".
     */
    private fun savePurchaseToFirestore(provider: String?, price: String?, orderToken: String?, orderId: String?, productId: String?) {
        // Example: selectedPlan 0 gives "1 week" and 1 gives "1 month". Any other value, including
        // 2, gives "3 months".
        val packet = when (selectedPlan) {
            0 -> "1 week"
            1 -> "1 month"
            else -> {
                "3 months"
            }
        }

        val purchaseDetails = hashMapOf(
            "service" to provider,
            "packet" to packet,
            "amount" to price,
            "purchaseToken" to orderToken,
            "orderId" to orderId,
            "skuId" to productId,
            "userId" to BaseActivity.SessionManager.currentUser()?.userId,
            "userName" to BaseActivity.SessionManager.currentUser()?.userName
        )

        BaseActivity.SessionManager.firestore()
            .collection("app_purchase")
            .document("${BaseActivity.SessionManager.currentUser()?.userId}")
            .set(purchaseDetails)
            .addOnCompleteListener(SetCompleteListener)
    }

    /**
     * A top-level singleton object rather than an inner lambda, so the pending write holds no
     * reference to this fragment.
     */
    private object SetCompleteListener : com.google.android.gms.tasks.OnCompleteListener<Void> {
        override fun onComplete(task: com.google.android.gms.tasks.Task<Void>) {
            // the result of the write is not handled
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window exists by then. Stretching it to match the
        // parent in both directions goes along with the full-screen style set in onCreate.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    companion object {
        /**
         * The callbacks are stored as fields, not in the arguments bundle, so they never go into
         * saved state and rely on the retained instance.
         */
        fun newInstance(resultCallback: (Boolean) -> Unit, openAdCallback: () -> Unit): DialogFragment {
            val fragment = PurchaseDialogFragment()
            fragment.resultCallback = resultCallback
            fragment.openAdCallback = openAdCallback
            return fragment
        }
    }
}

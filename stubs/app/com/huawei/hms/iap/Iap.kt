// Stand-in for Huawei's in-app purchase service (not served). By default HMS is not available on this
// device, no product is offered, nothing is owned and every purchase fails unpaid; only a test's own
// call sets what it answers instead.
package com.huawei.hms.iap

import android.content.Context
import android.content.Intent
import com.huawei.hms.iap.entity.ProductInfo

object Iap {
    const val ORDER_STATE_FAILED = -1

    var envReady = false
    var offeredProducts: List<ProductInfo>? = null
    var ownedPurchases = emptyList<String>()
    // the return code of a purchase, and the intent of the purchase screen when it is 0
    var purchaseAnswer: Pair<Int, Intent?> = ORDER_STATE_FAILED to null

    fun isEnvReady(context: Context) = envReady

    fun obtainProductInfo(productIds: List<String>, callback: (List<ProductInfo>?) -> Unit) =
        callback(offeredProducts?.filter { it.productId in productIds })

    fun obtainOwnedPurchases(callback: (List<String>) -> Unit) = callback(ownedPurchases)

    fun createPurchaseIntent(productId: String?, callback: (Int, Intent?) -> Unit) =
        callback(purchaseAnswer.first, purchaseAnswer.second)

    // The return code that the purchase screen put in its result.
    fun parsePurchaseResultInfoFromIntent(data: Intent?) =
        data?.getIntExtra("returnCode", ORDER_STATE_FAILED) ?: ORDER_STATE_FAILED
}

// Stand-in for Huawei's in-app purchase service (not served): HMS is not available on this device,
// no product is offered, nothing is owned and every purchase fails unpaid.
package com.huawei.hms.iap

import android.content.Context
import android.content.Intent
import com.huawei.hms.iap.entity.ProductInfo

object Iap {
    const val ORDER_STATE_FAILED = -1

    fun isEnvReady(context: Context) = false

    fun obtainProductInfo(productIds: List<String>, callback: (List<ProductInfo>?) -> Unit) = callback(null)

    fun obtainOwnedPurchases(callback: (List<String>) -> Unit) = callback(emptyList())

    fun createPurchaseIntent(productId: String?, callback: (Int, Intent?) -> Unit) = callback(ORDER_STATE_FAILED, null)

    // The return code that the purchase screen put in its result.
    fun parsePurchaseResultInfoFromIntent(data: Intent?) =
        data?.getIntExtra("returnCode", ORDER_STATE_FAILED) ?: ORDER_STATE_FAILED
}

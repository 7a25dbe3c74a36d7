package com.galvolin.followersinsight.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.ProductInfo

/**
 * In-app subscriptions through Huawei's IAP, for devices without Google Play. A started purchase
 * returns to MainActivity.onActivityResult with REQ_CODE_BUY.
 */
object HmsBillingHelper {
    const val REQ_CODE_BUY = 4002

    fun isHmsAvailable(context: Context) = Iap.isEnvReady(context)

    fun queryProducts(productIds: List<String>, callback: (List<ProductInfo>?) -> Unit) =
        Iap.obtainProductInfo(productIds, callback)

    // true when no subscription is owned yet, so a purchase may start
    fun checkSubscription(callback: (Boolean) -> Unit) =
        Iap.obtainOwnedPurchases { owned -> callback(owned.isEmpty()) }

    fun purchase(productInfo: ProductInfo?, activity: Activity, callback: (Int) -> Unit) =
        Iap.createPurchaseIntent(productInfo?.productId) { returnCode, intent ->
            if (returnCode == 0 && intent != null) {
                activity.startActivityForResult(intent, REQ_CODE_BUY)
            }
            callback(returnCode)
        }

    fun handlePurchaseResult(activity: Activity, data: Intent) =
        Iap.parsePurchaseResultInfoFromIntent(data)
}

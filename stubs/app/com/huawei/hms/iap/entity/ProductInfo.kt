// Stand-in for Huawei IAP's product entity (not served).
package com.huawei.hms.iap.entity

class ProductInfo(var productId: String? = null, var price: String? = null)

/*
 * Starts the app: onCreate stores the instance in the companion before initializing AppStore and
 * InstalibSDK, whose static accessors the rest of the code reads. BillingProvider returns the
 * Google or Huawei billing helper. The Google one reads the stored instance, so it needs onCreate
 * to have run first.
 */
package com.galvolin.followersinsight

import android.app.Application
import androidx.work.Configuration
import com.galvolin.followersinsight.utils.BillingRepository
import com.galvolin.followersinsight.utils.HmsBillingHelper
import com.pritador.instalib.InstalibSDK

class App : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        app = this
        AppStore.init(this)
        InstalibSDK.init(this)
    }

    // WorkManager starts on demand with this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    class BillingProvider {
        fun googleBilling() = BillingRepository.getInstance(app)

        fun hmsBilling() = HmsBillingHelper
    }

    companion object {
        private lateinit var app: App

        val billingProvider = BillingProvider()

        fun purchaseHelper() = billingProvider.hmsBilling()
    }
}

/*
 * Builds the Retrofit client for InstagramApi with a Gson converter and creates the shared
 * InstaRepository. Only init sets repository, and reading it before init throws.
 */
package com.pritador.instalib

import android.content.Context
import com.pritador.instalib.b.InstagramApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object InstalibSDK {
    /** The API's base address; the setting instalib.baseUrl points it elsewhere. */
    const val DEFAULT_BASE_URL = "https://i.instagram.com/api/v1/"

    const val likedFeedRefreshIntervalAsMinute = 30
    const val taggedFeedRefreshIntervalAsMinute = 30

    lateinit var repository: InstaRepository
        private set

    fun init(context: Context) {
        val api = Retrofit.Builder()
            .baseUrl(System.getProperty("instalib.baseUrl", DEFAULT_BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(InstagramApi::class.java)
        repository = InstaRepository(context.applicationContext, api)
    }
}

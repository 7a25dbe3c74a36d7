package com.galvolin.followersinsight

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder

/**
 * The app's key-value store. Every value is kept as text, so a value written with one setter reads
 * back with any getter of its type (a time stored with storeString reads with getLong).
 */
class AppStore private constructor(private val preferences: SharedPreferences) {

    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()

    fun getInt(key: String, default: Int) = preferences.getString(key, null)?.toIntOrNull() ?: default

    fun getLong(key: String, default: Long) = preferences.getString(key, null)?.toLongOrNull() ?: default

    fun getBoolean(key: String, default: Boolean) = preferences.getString(key, null)?.toBoolean() ?: default

    fun <T> getObject(key: String, type: Class<T>, default: T?): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, type) } ?: default

    fun storeString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun storeInt(key: String, value: Int) = storeString(key, value.toString())

    fun storeBoolean(key: String, value: Boolean) = storeString(key, value.toString())

    fun storeObject(key: String, value: Any) = storeString(key, gson.toJson(value))

    fun remove(key: String) = preferences.edit().remove(key).apply()

    companion object {
        private lateinit var storage: AppStore

        fun init(context: Context) {
            storage = AppStore(context.getSharedPreferences("app_store", Context.MODE_PRIVATE))
        }

        fun getStorage() = storage
    }
}

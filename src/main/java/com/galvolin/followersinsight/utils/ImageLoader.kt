package com.galvolin.followersinsight.utils

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import kotlin.concurrent.thread

// Loads the image off the main thread; an image that can't be had leaves the view as it is.
fun ImageView.loadUrl(url: String?) {
    thread {
        val bitmap = try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (ex: Exception) {
            null
        }
        if (bitmap != null) post { setImageBitmap(bitmap) }
    }
}

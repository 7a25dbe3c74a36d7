/*
 * Shows a single post: its author, media and caption, with buttons for the full caption and for
 * downloading. The post comes from the intent's serialized extra or, failing that, from instalib's
 * kept posts by shortcode. With neither, the screen closes. A video post plays in the VideoView,
 * and an image post loads into the image view.
 */
package com.galvolin.followersinsight.view.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.utils.loadUrl
import com.galvolin.followersinsight.view.fragments.PostCaptionSheet
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.models.FeedNodeModel

/**
 * One post: opened with "postData", or with "postType" "post" and the "postShortcode" of a post
 * that instalib has fetched.
 */
class PostViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_view)
        @Suppress("DEPRECATION")
        val post = intent.getSerializableExtra("postData") as FeedNodeModel?
            ?: InstalibSDK.repository.getPostByShortcode(intent.getStringExtra("postShortcode"))
        if (post == null) {
            finish()
            return
        }
        findViewById<TextView>(R.id.txt_user_name).text = post.userName
        findViewById<TextView>(R.id.txt_full_name).text = post.fullName
        findViewById<ImageView>(R.id.img_profile).loadUrl(post.userProfilePicture)
        if (post.video) {
            findViewById<VideoView>(R.id.video_view).apply {
                visibility = View.VISIBLE
                setVideoPath(post.sourceUrl)
                start()
            }
        } else {
            findViewById<ImageView>(R.id.img_media).loadUrl(post.sourceUrl)
        }
        findViewById<TextView>(R.id.txt_caption).text = post.caption
        findViewById<View>(R.id.btn_caption).setOnClickListener {
            PostCaptionSheet.newInstance(post.caption ?: "").show(supportFragmentManager, "caption")
        }
        findViewById<View>(R.id.btn_download).setOnClickListener { button ->
            if (canDownload { button.performClick() }) {
                performDownloadAction { downloadFeedNode(post) }
            }
        }
    }
}

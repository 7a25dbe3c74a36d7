package com.galvolin.followersinsight.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.utils.loadUrl

/**
 * A grid cell of a post or a story: its thumbnail, and its video, which plays while videos play.
 */
class MediaViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)) {

    val checkBox: CheckBox = itemView.findViewById(R.id.chk_select)
    val videoView: VideoView = itemView.findViewById(R.id.video_view)

    fun bind(thumbnailUrl: String?, videoUrl: String?, videos: MutableSet<VideoView>, playing: Boolean) {
        itemView.findViewById<ImageView>(R.id.img_thumbnail).loadUrl(thumbnailUrl)
        videos.remove(videoView)
        videoView.visibility = if (videoUrl != null) View.VISIBLE else View.GONE
        if (videoUrl != null) {
            videos.add(videoView)
            videoView.setVideoPath(videoUrl)
            if (playing) videoView.start()
        }
    }
}

/**
 * A grid of posts or stories whose videos play between resumeVideos() and pauseVideos().
 */
abstract class MediaAdapter : RecyclerView.Adapter<MediaViewHolder>() {
    protected val videos = HashSet<VideoView>()
    protected var playing = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MediaViewHolder(parent)

    fun pauseVideos() {
        playing = false
        videos.forEach { it.pause() }
    }

    fun resumeVideos() {
        playing = true
        videos.forEach { it.start() }
    }
}

/*
 * Base adapter for the media grids. Subclasses call bind from onBindViewHolder to load a thumbnail
 * and, when a video address is given, to prepare the cell's VideoView. The adapter remembers the
 * bound video views and a playing flag. This lets pauseVideos and resumeVideos reach all of them,
 * and a cell bound while playing starts at once.
 */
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
 * A grid cell of a post or a story: its thumbnail, its video and its check box.
 */
class MediaViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)) {

    val checkBox: CheckBox = itemView.findViewById(R.id.chk_select)
    val videoView: VideoView = itemView.findViewById(R.id.video_view)
}

/**
 * A grid of posts or stories whose videos play between resumeVideos() and pauseVideos().
 */
abstract class MediaAdapter : RecyclerView.Adapter<MediaViewHolder>() {
    private val videos = HashSet<VideoView>()
    private var playing = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MediaViewHolder(parent)

    protected fun bind(holder: MediaViewHolder, thumbnailUrl: String?, videoUrl: String?) {
        holder.itemView.findViewById<ImageView>(R.id.img_thumbnail).loadUrl(thumbnailUrl)
        // Drops a recycled view first, so a cell rebound to an image is no longer paused or
        // started with the videos.
        videos.remove(holder.videoView)
        holder.videoView.visibility = if (videoUrl != null) View.VISIBLE else View.GONE
        if (videoUrl != null) {
            videos.add(holder.videoView)
            holder.videoView.setVideoPath(videoUrl)
            // Keeps a newly bound cell in step with the grid: after resumeVideos it starts playing
            // right away.
            if (playing) holder.videoView.start()
        }
    }

    fun pauseVideos() {
        playing = false
        videos.forEach { it.pause() }
    }

    fun resumeVideos() {
        playing = true
        videos.forEach { it.start() }
    }
}

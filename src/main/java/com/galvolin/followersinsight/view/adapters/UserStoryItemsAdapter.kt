/*
 * Binds a list of stories into the shared media grid and reports each tap through onClick.
 */
package com.galvolin.followersinsight.view.adapters

import com.galvolin.followersinsight.ui.adapters.MediaAdapter
import com.galvolin.followersinsight.ui.adapters.MediaViewHolder
import com.pritador.instalib.models.MediaItemModel

/**
 * The stories grid; media_type 1 is an image, any other a video.
 */
class UserStoryItemsAdapter(
    private val stories: List<MediaItemModel>,
    private val onClick: (MediaItemModel?) -> Unit
) : MediaAdapter() {

    fun getStories() = stories

    override fun getItemCount() = stories.size

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val story = stories[position]
        // Uses the last video version and the last image candidate. An image story passes no video
        // url, so bind hides its VideoView.
        val videoUrl = if (story.media_type == 1) null else story.video_versions?.lastOrNull()?.url
        bind(holder, story.image_versions2?.candidates?.lastOrNull()?.url, videoUrl)
        holder.itemView.setOnClickListener { onClick(story) }
    }
}

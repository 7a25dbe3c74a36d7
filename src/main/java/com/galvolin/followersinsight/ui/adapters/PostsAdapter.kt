/*
 * Binds posts into the shared media grid and keeps the checked posts in items across recycling.
 * Only video posts pass their source address as a video. Each bind checks whether it is the last
 * position, so scrolling to the end triggers onLoadMore.
 */
package com.galvolin.followersinsight.ui.adapters

import android.view.View
import android.widget.CheckBox
import com.pritador.instalib.models.FeedNodeModel

/**
 * The posts grid. items holds the posts whose check box is checked; onLoadMore is called when the
 * last post is shown.
 */
class PostsAdapter(
    private val posts: List<FeedNodeModel>?,
    private val onClick: (FeedNodeModel, CheckBox) -> Unit,
    private val onLoadMore: () -> Unit
) : MediaAdapter() {

    val items = ArrayList<FeedNodeModel>()

    override fun getItemCount() = posts?.size ?: 0

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val post = posts!![position]
        bind(holder, post.thumbnailUrl, post.sourceUrl.takeIf { post.video })
        // Detaches the old listener before setting isChecked. Otherwise restoring a recycled
        // cell's state would fire the previous post's listener and add or remove the wrong post.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = items.contains(post)
        holder.checkBox.visibility = if (holder.checkBox.isChecked) View.VISIBLE else View.GONE
        holder.checkBox.setOnCheckedChangeListener { box, checked ->
            if (checked) items.add(post) else items.remove(post)
            box.visibility = if (checked) View.VISIBLE else View.GONE
        }
        holder.itemView.setOnClickListener { onClick(post, holder.checkBox) }
        if (position == itemCount - 1) {
            onLoadMore()
        }
    }
}

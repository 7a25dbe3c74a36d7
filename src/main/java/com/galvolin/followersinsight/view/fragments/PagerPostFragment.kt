package com.galvolin.followersinsight.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.ui.adapters.PostsAdapter
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.galvolin.followersinsight.view.activities.PostViewActivity
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedNodeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerPostFragment : BaseFragment() {

    var userMetadata: InstaUserMetadataModel? = null
    var feedItems: ArrayList<FeedNodeModel>? = null

    var adapter: PostsAdapter? = null
    private var resumed = false

    private var endCursor: String? = null
    private var hasNextPage: Boolean? = true
    private var requestedCursor: String? = null
    private var reachedEnd = false




    companion object {

        fun newInstance(userMetadata: InstaUserMetadataModel?): PagerPostFragment {
            return PagerPostFragment().apply {
                this.userMetadata = userMetadata
            }
        }
    }




    private fun openPostView(feedItem: FeedNodeModel?) {
        if (isAdded) {
            (requireActivity() as BaseActivity).performAction {
                if (isAdded && context != null) {
                    val intent = Intent(context, PostViewActivity::class.java)
                    intent.putExtra("postType", "post")
                    intent.putExtra("postShortcode", feedItem?.shortcode)
                    startActivity(intent)
                }
            }
        }
    }

    private fun loadFeed(maxId: String = "") {
        // show the loader at the end of the list
        view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.VISIBLE

        // The first call passes "" while requestedCursor starts as null, so it goes through;
        // asking again with the same cursor returns early, so a view requests each page at most once.
        if (requestedCursor == maxId) {
            return
        }
        // Remember the requested cursor so the same page is not requested twice
        requestedCursor = maxId
        // The observer is bound to the view's lifecycle and goes with the view; onDestroyView
        // forgets the requested cursor, so a recreated view asks again for a page it did not get.
        feedRepository.getFeed(userMetadata?.userId, maxId)
            .observe(viewLifecycleOwner, Observer { feed ->

                if (endCursor != null) {
                    // This means we have a previous feed loaded
                    hasNextPage = feed.hasNextPage
                    endCursor = feed.endCursor
                    if (feed.hasNextPage == false) {
                        reachedEnd = true
                    }
                    // The offset is read before appending, so the inserted range starts at the old
                    // size: with 12 items and a new page of 12, positions 12 to 23 are notified.
                    val offset = feedItems?.size
                    // Add it to previous feed for use with the adapter
                    feed?.feedItems?.let { newItems ->
                        feedItems?.addAll(newItems)
                    }
                    // Notify the adapter about the inserted items
                    feed?.feedItems?.let { newItems ->
                        adapter?.notifyItemRangeInserted(offset ?: 0, newItems.size)
                    }
                } else {
                    // It is the first time we are fetching
                    if (feed?.feedItems.isNullOrEmpty()) {
                        // display no response layout if feed is empty
                        view?.findViewById<RelativeLayout>(R.id.lyt_empty)?.visibility =
                            View.VISIBLE
                    } else {

                        // The cursor is set only when the first page has items; after an empty
                        // first page endCursor stays null, and later results are handled as a
                        // first page again.
                        hasNextPage = feed?.hasNextPage
                        endCursor = feed?.endCursor

                        feedItems = feed?.feedItems
                        // While the fragment is active a tap checks the item's checkbox instead of
                        // opening the post.
                        adapter = PostsAdapter(feedItems, { model, checkBox ->
                            if (resumed) {
                                checkBox.isChecked = true
                            } else {
                                openPostView(model)
                            }
                        }, {
                            // This is copied to a local so the null check holds when it is passed
                            // to loadFeed.
                            val cursor = endCursor
                            if (hasNextPage == true && cursor != null && !reachedEnd) {
                                loadFeed(cursor)
                            }
                        })
                        view?.findViewById<RecyclerView>(R.id.user_posts_recyclerview)?.adapter =
                            adapter
                    }
                }
                view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.GONE
            })
    }

    override fun deactivate() {
        super.deactivate()
        adapter?.pauseVideos()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.GONE
        // I am explicitly asking my parent to be refreshed
        if (parentFragment is UserProfileFragment) {
            (parentFragment as UserProfileFragment).refreshPosts()
        }
        resumed = false
    }

    override fun activate() {
        super.activate()
        adapter?.resumeVideos()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.VISIBLE
        resumed = true
    }




    override fun isActive(): Boolean {
        return resumed
    }




    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_pager_post, container, false)

        // The adapter lives on the fragment instance, so a recreated view reuses it instead of
        // fetching the first page again.
        if (adapter != null) {
            // At this point we simply want to set current adapter on new view
            rootView.findViewById<ProgressBar>(R.id.loadmore_progress).visibility = View.GONE
            rootView.findViewById<RecyclerView>(R.id.user_posts_recyclerview)?.adapter = adapter
            if (adapter?.itemCount == 0) {
                rootView.findViewById<RelativeLayout>(R.id.lyt_empty)?.visibility = View.VISIBLE
            }
        } else {
            loadFeed()
        }

        rootView.findViewById<LinearLayout>(R.id.btn_download).setOnClickListener { view ->
            if (canDownload()) {
                // The button stays unclickable until the download loop ends, which stops a second
                // download from starting meanwhile.
                view?.isClickable = false
                (requireActivity() as BaseActivity).performDownloadAction {
                    val progressDialog = createProgressDialog()
                    // Post lookups run off the main thread; UI changes go back to Main below.
                    GlobalScope.launch {
                        val postsToDownload = ArrayList<FeedNodeModel>()
                        if (adapter?.items != null) {
                            for (i in adapter?.items?.indices!!) {
                                val post = feedRepository.getPostByShortcode(adapter?.items?.get(i)?.shortcode)
                                if (post != null) {
                                    postsToDownload.add(post)
                                }
                            }
                        }
                        for (index in postsToDownload.indices) {
                            // This is checked on every item because the fragment can be detached
                            // while the loop runs.
                            if (isAdded && activity != null) {
                                (activity as BaseActivity).downloadMedia(postsToDownload[index].sourceUrl) { response ->
                                    if (!response) {
                                        // Open the post when the download did not succeed
                                        (activity as BaseActivity).openPost(postsToDownload[index])
                                    }
                                }
                            }
                        }
                        withContext(Dispatchers.Main) {
                            view?.isClickable = true
                            // This pauses videos, hides the download button and clears the active
                            // state once the downloads have been started.
                            deactivate()
                            progressDialog.dismiss()
                        }
                    }
                }
            }
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requestedCursor = null
    }

    override fun refresh() {
    }
}

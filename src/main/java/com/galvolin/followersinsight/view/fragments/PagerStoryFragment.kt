/*
 * Shows one user's stories on a pager page and lets each story be opened or downloaded.
 * onCreateView either reattaches the adapter kept from an earlier view or calls loadStories, whose
 * observer builds a UserStoryItemsAdapter from the repository's story list. Tapping an item turns
 * it into a FeedNodeModel and opens PostViewActivity with it under "postData". The download button
 * maps every story the same way and hands each node to the hosting BaseActivity. activate and
 * deactivate are called from outside the fragment lifecycle: they pause or resume videos, show or
 * hide the download button and set the flag that isActive returns.
 */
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
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.galvolin.followersinsight.view.activities.PostViewActivity
import com.galvolin.followersinsight.view.adapters.UserStoryItemsAdapter
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.UserStoryResponseModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerStoryFragment : BaseFragment() {

    /**
     * Assigned by newInstance as a plain field, not through the arguments Bundle. Its userId
     * selects whose stories load, and its name, picture and full name fill every mapped node.
     */
    var userMetadata: InstaUserMetadataModel? = null
    private var resumed: Boolean = false
    /**
     * Outlives the fragment's view, so once set, onCreateView reuses it instead of reloading. It
     * is set only when the observer receives a non-empty story list, so an empty or null result
     * leaves it null.
     */
    private var adapter: UserStoryItemsAdapter? = null


    companion object Factory {
        fun newInstance(model: InstaUserMetadataModel?): PagerStoryFragment {
            val fragment = PagerStoryFragment()
            fragment.userMetadata = model
            return fragment
        }
    }

    private fun loadStories() {
        // The observer is bound to this view's lifecycle and goes with the view; a recreated view
        // that has no adapter yet loads the stories again.
        feedRepository.getUserStories(userMetadata?.userId)
            .observe(viewLifecycleOwner, object : Observer<UserStoryResponseModel> {
                override fun onChanged(model: UserStoryResponseModel?) {

                    // The spinner is hidden on every emission, including a null or empty one,
                    // before the empty case returns.
                    view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.GONE
                    val posts = model?.items

                    // A null model, null items or an empty list shows the empty layout and returns
                    // without creating an adapter.
                    if (posts == null || posts.isEmpty()) {
                        view?.findViewById<RelativeLayout>(R.id.lyt_empty)?.visibility =
                            View.VISIBLE
                        return
                    }

                    view?.let {
                        val recyclerView: RecyclerView? = it.findViewById(R.id.user_posts_recyclerview)
                        recyclerView?.apply {
                            this@PagerStoryFragment.adapter = UserStoryItemsAdapter(posts) {
                                // For a story with media_type 2, sourceUrl comes from the last
                                // video version, __typename is "GraphVideo" and video is true. The
                                // thumbnail is still the last image candidate.
                                val selectedNode = FeedNodeModel();

                                // media_type 1 is an image, anything else is treated as a video
                                when (it?.media_type) {
                                    1 -> {
                                        selectedNode.sourceUrl =
                                            it?.image_versions2?.candidates?.first()?.url;
                                    }
                                    else -> {
                                        selectedNode.sourceUrl =
                                            it?.video_versions?.last()?.url;
                                    }

                                }
                                selectedNode.__typename =
                                    if (it?.media_type == 1) "GraphImage" else "GraphVideo";
                                // With a null item, it?.pk is null and toString() on it gives the
                                // string "null".
                                selectedNode.id = it?.pk.toString();
                                selectedNode.video =
                                    it?.media_type != 1;
                                selectedNode.thumbnailUrl =
                                    it?.image_versions2?.candidates?.last()?.url;
                                selectedNode.userId = it?.user?.pk;
                                // Name, picture and full name come from this fragment's
                                // userMetadata, not from the story's own user; only userId is read
                                // from the story.
                                selectedNode.userName = userMetadata?.userName;
                                selectedNode.userProfilePicture = userMetadata?.profilePictureUrl;
                                selectedNode.fullName = userMetadata?.fullName;


                                val intent = Intent(this@PagerStoryFragment.context, PostViewActivity::class.java)
                                intent.putExtra("postData", selectedNode)
                                startActivity(intent)
                            }
                            // Inside apply this adapter resolves to the RecyclerView's property,
                            // so this line attaches the adapter just stored on the fragment.
                            adapter = this@PagerStoryFragment.adapter
                        }
                    }
                }
            })
    }


    /**
     * The resumed flag cleared here is what isActive reports.
     */
    override fun deactivate() {
        super.deactivate()

        // Videos are paused through whichever adapter the list currently holds. With no view or no
        // adapter, nothing happens.
        view?.findViewById<RecyclerView>(R.id.user_posts_recyclerview)?.let { feed ->
            val adapter = feed.adapter as UserStoryItemsAdapter?
            adapter?.pauseVideos()
        }

        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.GONE
        val parent = parentFragment
        // Only a UserProfileFragment parent is told to refresh its posts; any other parent is left
        // alone.
        if(parent is UserProfileFragment){
            parent.refreshPosts()
        }
        resumed = false
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)

        // Reattaching the kept adapter skips the repository load, so the spinner has to be hidden
        // here by hand.
        if (adapter != null) {
            view.findViewById<ProgressBar>(R.id.loadmore_progress).visibility = View.GONE
            view.findViewById<RecyclerView>(R.id.user_posts_recyclerview)?.apply {
                this.adapter = this@PagerStoryFragment.adapter
            }

            if (adapter?.getItemCount() == 0) {
                view.findViewById<RelativeLayout>(R.id.lyt_empty)
                    ?.visibility = View.VISIBLE
            }
        } else
            loadStories()

        view.findViewById<LinearLayout>(R.id.btn_download).setOnClickListener {
            // Without a subscription, nothing is downloaded and the purchase dialog opens.
            if (!canDownload()) {
                return@setOnClickListener
            }

            val dialog = createProgressDialog()

            // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, and the job is
            // not tied to this fragment's lifecycle.
            GlobalScope.launch {

                val adapter =
                    view.findViewById<RecyclerView>(R.id.user_posts_recyclerview)?.adapter as UserStoryItemsAdapter?
                val posts = adapter?.getStories().orEmpty()
                val mappedPosts = arrayListOf<FeedNodeModel>()

                // This uses the same mapping as the item click handler in loadStories; a change to
                // one needs the same change in the other.
                posts.indices.forEach {
                    val post = posts[it];
                    val selectedNode = FeedNodeModel();

                    when (post.media_type) {
                        1 -> {
                            selectedNode.sourceUrl =
                                post.image_versions2?.candidates?.first()?.url;
                        }
                        else -> {
                            selectedNode.sourceUrl =
                                post.video_versions?.last()?.url;
                        }

                    }
                    selectedNode.__typename =
                        if (post.media_type == 1) "GraphImage" else "GraphVideo";
                    selectedNode.id = post.pk.toString();
                    selectedNode.video = post.media_type != 1;
                    selectedNode.thumbnailUrl = post.image_versions2?.candidates?.last()?.url;
                    selectedNode.userId = post.user?.pk;
                    selectedNode.userName = userMetadata?.userName
                    selectedNode.userProfilePicture =
                        userMetadata?.profilePictureUrl
                    selectedNode.fullName = userMetadata?.fullName
                    mappedPosts.add(selectedNode)
                }

                mappedPosts.indices.forEach { index ->

                    (activity as? BaseActivity)?.checkPermission(mappedPosts[index].sourceUrl) {
                        // A node is downloaded only when the callback reports false.
                        if (!it) {
                            (activity as? BaseActivity)?.downloadFeedNode(mappedPosts[index])
                        }
                    }
                }

                // The UI work moves back to the main thread. deactivate hides the download button,
                // resets the flag and refreshes the parent, and then the progress dialog closes.
                // This runs once the loop has passed every node to checkPermission.
                withContext(Dispatchers.Main) {
                    deactivate()
                    dialog.dismiss()
                }
            }
        }
        return view;
    }

    /**
     * Set only by activate and deactivate, not by the fragment lifecycle.
     */
    override fun isActive(): Boolean {
        return resumed;
    }


    /**
     * Resumes videos, shows the download button and sets the flag that isActive returns;
     * deactivate undoes each of these steps.
     */
    override fun activate() {
        super.activate()

        view?.findViewById<RecyclerView>(R.id.user_posts_recyclerview)?.let { feed ->
            val adapter = feed.adapter as UserStoryItemsAdapter?
            adapter?.resumeVideos()
        }

        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.VISIBLE
        resumed = true;
    }

    /**
     * Does nothing. The list reloads only when onCreateView finds no kept adapter.
     */
    override fun refresh() {}
}

/*
 * Wraps the Retrofit InstagramApi and keeps results as Gson JSON in a private SharedPreferences
 * file. fetch runs a call synchronously and turns a bodiless response into an IOException.
 * allPages repeats calls, feeding each page's next_max_id back in, and the batch methods store the
 * whole result under a name plus the id. getFeed and getUserStories instead run on a new thread
 * and post into LiveData. Posts seen by getFeed or the media batch are merged by shortcode into
 * the posts map that getPostByShortcode reads.
 */
package com.pritador.instalib

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pritador.instalib.b.InstagramApi
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedModel
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.MediaItemModel
import com.pritador.instalib.models.UserModel
import com.pritador.instalib.models.UserStoryResponseModel
import retrofit2.Call
import java.io.IOException
import java.lang.reflect.Type
import kotlin.concurrent.thread

/**
 * Instagram's data for the app. The batches page through max_id to the end and keep what they got
 * in instalib's own store; they throw when a request fails.
 */
class InstaRepository(context: Context, private val api: InstagramApi) {

    private val store = context.getSharedPreferences("instalib", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * TypeTokens keep the generic element types, which Gson can't learn from a plain class at
     * runtime.
     */
    private val usersType = object : TypeToken<List<UserModel>>() {}.type
    private val postsType = object : TypeToken<HashMap<String, FeedNodeModel>>() {}.type

    fun <T> kept(key: String, type: Type): T? = store.getString(key, null)?.let { gson.fromJson<T>(it, type) }

    private fun keep(key: String, value: Any?) = store.edit().putString(key, gson.toJson(value)).apply()

    private fun <T> fetch(call: Call<T>): T {
        val response = call.execute()
        // Retrofit gives a null body for non-2xx responses, so an HTTP error throws here with its
        // code and address.
        return response.body() ?: throw IOException("HTTP ${response.code()} for ${call.request().url()}")
    }

    // Pages until no next max_id is given, or until limit items are in.
    private fun <T, I> allPages(call: (String?) -> Call<T>, items: (T) -> List<I>?, next: (T) -> String?, limit: Int = Int.MAX_VALUE): List<I> {
        val all = ArrayList<I>()
        var maxId: String? = null
        do {
            val page = fetch(call(maxId))
            items(page)?.let { all.addAll(it) }
            maxId = next(page)
        } while (maxId != null && all.size < limit)
        return all
    }

    private fun viewers(storyId: String) = allPages({ api.getStoryViewers(storyId, it) }, { it.users }, { it.next_max_id })

    private fun keepPosts(posts: List<FeedNodeModel>) {
        val kept = kept<HashMap<String, FeedNodeModel>>("posts", postsType) ?: HashMap()
        // Posts without a shortcode are skipped, and a post with a known shortcode replaces the
        // kept one.
        posts.forEach { post -> post.shortcode?.let { kept[it] = post } }
        keep("posts", kept)
    }

    private fun <T> load(block: () -> T?): LiveData<T> {
        val data = MutableLiveData<T>()
        // postValue is needed because the block runs off the main thread; a null result is posted
        // too.
        thread { data.postValue(block()) }
        return data
    }

    fun getCurrentUser() = fetch(api.getCurrentUser()).user?.let {
        InstaUserMetadataModel(it.pk, it.username, it.full_name, it.profile_pic_url)
    }

    fun getUserFriendshipBatch(accountId: Long?) {
        // Followers are kept before following is fetched, so a failure in the second call leaves
        // the new followers list in place.
        keep("followers_$accountId", allPages({ api.getUserFollowers(accountId, null, it) }, { it.users }, { it.next_max_id }))
        keep("following_$accountId", allPages({ api.getUserFollowing(accountId, null, it) }, { it.users }, { it.next_max_id }))
    }

    fun getUserStatsBatch(accountId: Long?) = keep("stats_$accountId", fetch(api.getUserInfo(accountId)).user)

    fun getUserMediaDataBatch(accountId: Long?) {
        val media = allPages({ api.getUserMedias(accountId, it) }, { it.items }, { it.next_max_id })
        keep("media_$accountId", media)
        keepPosts(media.map { it.toFeedNode() })
    }

    // The current stories, and the viewers of each.
    fun getUserStoriesBatch(accountId: Long?) {
        val stories = fetch(api.getUserStories(accountId)).items.orEmpty()
        keep("stories_$accountId", stories)
        // Fetches one chain of viewer pages per story. A failure throws and stops the remaining
        // stories, leaving the earlier ones kept.
        stories.forEach { keep("storyViewers_${it.pk}", viewers(it.pk.toString())) }
    }

    fun getUserArchivedStoryViewersBatch(userId: Long?, storyIds: List<String>?) =
        storyIds?.forEach { keep("storyViewers_$it", viewers(it)) }

    fun getLikedFeedsBatch(userId: Long?) =
        keep("likedFeeds_$userId", allPages({ api.getLikedFeeds(it) }, { it.items }, { it.next_max_id }))

    fun getTaggedFeedsBatch(accountId: Long?) =
        keep("taggedFeeds_$accountId", allPages({ api.getUserTaggedFeedList(accountId, null, it) }, { it.items }, { it.next_max_id }))

    /**
     * Merges the newest count followers into the kept ones, newest first. False when a request
     * fails.
     */
    fun getLastFollowerChanges(userId: Long?, count: Int): Boolean = try {
        val newest = allPages({ api.getUserFollowers(userId, null, it) }, { it.users }, { it.next_max_id }, count).take(count)
        // Drops older entries whose pk is in newest, so each follower appears once. Example: kept
        // [a,b,c] and newest [d,b] give [d,b,a,c].
        val older = kept<List<UserModel>>("followers_$userId", usersType).orEmpty().filter { old -> newest.none { it.pk == old.pk } }
        keep("followers_$userId", newest + older)
        true
    } catch (ex: Exception) {
        false
    }

    // One page of a user's posts; a failed request gives an empty last page.
    fun getFeed(userId: Long?, maxId: String?): LiveData<FeedModel> = load {
        try {
            // An empty maxId counts as the first page.
            val page = fetch(api.getUserMedias(userId, maxId?.ifEmpty { null }))
            val posts = ArrayList(page.items.orEmpty().map { it.toFeedNode() })
            keepPosts(posts)
            // When the API gives no more_available, more pages are assumed exactly when a
            // next_max_id came.
            FeedModel(posts, page.next_max_id, page.more_available ?: (page.next_max_id != null))
        } catch (ex: Exception) {
            FeedModel(ArrayList(), null, false)
        }
    }

    // A post that instalib has fetched.
    fun getPostByShortcode(shortcode: String?) = kept<HashMap<String, FeedNodeModel>>("posts", postsType)?.get(shortcode)

    // The user's current stories; null when they can't be had.
    fun getUserStories(userId: Long?): LiveData<UserStoryResponseModel> = load {
        try {
            fetch(api.getUserStories(userId))
        } catch (ex: Exception) {
            null
        }
    }

    private fun MediaItemModel.toFeedNode() = FeedNodeModel().also {
        it.shortcode = code
        it.video = media_type != 1
        it.__typename = if (it.video) "GraphVideo" else "GraphImage"
        // A video's source is its last video version. An image's source is its first candidate,
        // and its thumbnail is the last candidate.
        it.sourceUrl = if (it.video) video_versions?.lastOrNull()?.url else image_versions2?.candidates?.firstOrNull()?.url
        it.thumbnailUrl = image_versions2?.candidates?.lastOrNull()?.url
        it.id = pk.toString()
        it.userId = user?.pk
        it.userName = user?.username
        it.userProfilePicture = user?.profile_pic_url
        it.fullName = user?.full_name
        it.caption = caption?.text
    }
}

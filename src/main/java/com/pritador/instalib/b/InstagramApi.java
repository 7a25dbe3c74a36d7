/*
 * Declares Retrofit endpoints for reading and changing an account's followers, following, media,
 * comments, likes and stories, plus static helpers that fill in omitted arguments before
 * delegating. Each method only builds a Call; nothing is sent until the caller executes or
 * enqueues it, and a Call can run once. Relative paths resolve against the base URL given to the
 * Retrofit builder, while the absolute graphql and tv paths replace it. Paged endpoints take a
 * cursor (max_id, min_id, or a JSON variables string) that the caller reads from the previous
 * page's response and passes back in.
 */
package com.pritador.instalib.b;

import com.pritador.instalib.models.CommentsResponseModel;
import com.pritador.instalib.models.FriendDetailResponseModel;
import com.pritador.instalib.models.FriendshipShowResponseModel;
import com.pritador.instalib.models.GetUserBestiesListResponseModel;
import com.pritador.instalib.models.LeastInteractedFollowersResponseModel;
import com.pritador.instalib.models.MediaLikersResponseModel;
import com.pritador.instalib.models.StoryArchiveResponseModel;
import com.pritador.instalib.models.StoryUserListResponseModel;
import com.pritador.instalib.models.UnfollowResponseModel;
import com.pritador.instalib.models.UserFollowersResponseModel;
import com.pritador.instalib.models.UserLikedFeedsResponseModel;
import com.pritador.instalib.models.UserMediasResponseModel;
import com.pritador.instalib.models.UserResponseModel;
import com.pritador.instalib.models.UserStoryResponseModel;
import com.pritador.instalib.models.UserStoryViewerResponseModel;
import com.pritador.instalib.models.UserTaggedFeedListResponseModel;
import com.pritador.instalib.models.queryhashmodels.FollowersResponseModel;
import com.pritador.instalib.models.queryhashmodels.FollowingListResponseModel;
import com.pritador.instalib.models.queryhashmodels.MediaCommentsQueryHashResponseModel;
import com.pritador.instalib.models.queryhashmodels.MediaLikersQueryHashResponseModel;
import com.pritador.instalib.models.queryhashmodels.MediaListResponseModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit generates the implementation at runtime. Typed return models must match the response
 * JSON, while methods returning Call<Object> leave the body's shape to whatever converter the
 * Retrofit instance was built with.
 */
public interface InstagramApi {
    /**
     * The path carries no user id, so which account is described depends on state outside this
     * method.
     */
    @GET("accounts/current_user")
    Call<UserResponseModel> getCurrentUser();

    /**
     * has_chaining=false is fixed in the path and is always sent. Retrofit rejects a null id with
     * IllegalArgumentException, because path values must not be null.
     */
    @GET("users/{id}/info?has_chaining=false")
    Call<FriendDetailResponseModel> getUserInfo(@Path("id") Long id);

    @GET("feed/user/{id}")
    Call<UserMediasResponseModel> getUserMedias(@Path("id") Long id, @Query("max_id") String maxId);

    /**
     * Form-encoded POST; the caller must already have built signedBody. It shares
     * UnfollowResponseModel with unfollowUser, so both results are parsed into the same shape.
     */
    @POST("friendships/create/{id}/")
    @FormUrlEncoded
    Call<UnfollowResponseModel> followUser(@Path("id") Long id, @Field("signed_body") String signedBody, @Field("ig_sig_key_version") int ig_sig_key_version);

    /**
     * Pages through followers with rankToken kept constant across pages and maxId advancing.
     */
    @GET("friendships/{id}/followers")
    Call<UserFollowersResponseModel> getUserFollowers(@Path("id") Long id, @Query("rank_token") String rankToken, @Query("max_id") String maxId);

    /**
     * Same path as getUserFollowers; with a null query the parameter is dropped and the request
     * becomes identical to that method's.
     */
    @GET("friendships/{id}/followers")
    Call<UserFollowersResponseModel> getUserFollowersWithQuery(@Path("id") Long id, @Query("rank_token") String rankToken, @Query("query") String query, @Query("max_id") String maxId);

    @GET("https://www.instagram.com/tv/{shortcode}/?__a=1")
    Call<Object> getIgtvMedia(@Path("shortcode") String shortcode);

    /**
     * No media id appears in the path, so which reels are requested is carried entirely inside
     * signed_body.
     */
    @POST("feed/reels_media/")
    @FormUrlEncoded
    Call<Object> getStoryArchieveMedia(@Field("signed_body") String signed_body, @Field("ig_sig_key_version") int ig_sig_key_version);

    /**
     * Pages with min_id rather than max_id; a null min_id is omitted and fetches the first page.
     */
    @GET("media/{id}/comments/?can_support_threading=true")
    Call<CommentsResponseModel> getMediaComments(@Path("id") String id, @Query("min_id") String min_id);

    /**
     * mediaId is a String here, unlike the Long user ids elsewhere, so composite media ids pass
     * through unchanged.
     */
    @POST("media/{mediaId}/like/")
    @FormUrlEncoded
    Call<Object> likeMedia(@Path("mediaId") String mediaId, @Field("signed_body") String signed_body, @Field("ig_sig_key_version") int ig_sig_key_version);

    /**
     * Unlike the other POSTs these fields are sent unsigned, and user_ids is a single string, so
     * the caller must join the ids into the format the server expects.
     */
    @POST("friendships/show_many/")
    @FormUrlEncoded
    Call<Object> showManyFriendships(@Field("_csrftoken") String _csrftoken, @Field("user_ids") String user_ids, @Field("_uuid") String _uuid);

    @GET("friendships/show/{id}")
    Call<FriendshipShowResponseModel> getFriendship(@Path("id") Long id);

    /**
     * Mirror of followUser with the same signed form fields; only the path differs.
     */
    @POST("friendships/destroy/{id}/")
    @FormUrlEncoded
    Call<UnfollowResponseModel> unfollowUser(@Path("id") Long id, @Field("signed_body") String signedBody, @Field("ig_sig_key_version") int ig_sig_key_version);

    /**
     * Paged like the follower lists: rankToken fixed, maxId advancing, null for the first page.
     */
    @GET("usertags/{userId}/feed/")
    Call<UserTaggedFeedListResponseModel> getUserTaggedFeedList(@Path("userId") Long userId, @Query("rank_token") String rankToken, @Query("max_id") String maxId);

    /**
     * Following-list counterpart of getUserFollowersWithQuery; null query and null maxId are both
     * omitted.
     */
    @GET("friendships/{id}/following")
    Call<UserFollowersResponseModel> getUserFollowingWithQuery(@Path("id") Long id,@Query("rank_token") String rankToken,@Query("query") String query,@Query("max_id") String maxId);

    /**
     * The query hash is fixed in the URL; only variables changes, a JSON string that Retrofit
     * URL-encodes as a query value.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=bc78b344a68ed16dd5d7f264681c4c76")
    Call<Object> queryUserFeed(@Query("variables") String variables);

    /**
     * Viewers of one story item, paged by maxId; null starts from the first page.
     */
    @GET("media/{mediaId}/list_reel_media_viewer/")
    Call<UserStoryViewerResponseModel> getStoryViewers(@Path("mediaId") String mediaId, @Query("max_id") String maxId);

    @POST("media/{mediaId}/unlike/")
    @FormUrlEncoded
    Call<Object> unlikeMedia(@Path("mediaId") String mediaId, @Field("signed_body") String signed_body, @Field("ig_sig_key_version") int ig_sig_key_version);

    @GET("friendships/{id}/following")
    Call<UserFollowersResponseModel> getUserFollowing(@Path("id") Long id, @Query("rank_token") String rankToken, @Query("max_id") String maxId);

    /**
     * Returns an untyped body, so the caller must walk the converted structure itself.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=2b0673e0dc4580674a88d426fe00ea90")
    Call<Object> queryUserActivity(@Query("variables") String variables);

    /**
     * Typed counterpart for the following list; paging state travels inside the variables JSON
     * rather than a separate parameter.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=d04b0a864b4b54837c0d870b0e77e076")
    Call<FollowingListResponseModel> getFollowingList(@Query("variables") String variables);

    /**
     * All query parameters except rank_token are fixed in the path, including an empty query.
     */
    @GET("friendships/smart_groups/most_seen_in_feed/?search_surface=follow_list_page&query=&enable_groups=true")
    Call<LeastInteractedFollowersResponseModel> getLeastInteractedFollowers(@Query("rank_token") String rankToken);

    /**
     * Follower list by graphql; as with getFollowingList, the cursor goes inside variables.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=c76146de99bb02f6415203be841dd25a")
    Call<FollowersResponseModel> getFollowersList(@Query("variables") String variables);

    /**
     * Comment pages by graphql; the post identifier and cursor both go inside the variables JSON.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=bc3296d1ce80a24b1b6e40b1e72903f5")
    Call<MediaCommentsQueryHashResponseModel> getMediaCommentsPage(@Query("variables") String variables);

    /**
     * No cursor parameter, so one request returns whatever the server sends in a single response.
     */
    @GET("media/{id}/likers/")
    Call<MediaLikersResponseModel> getMediaLikers(@Path("id") String postid);

    @GET
    Call<Object> getPostDetailWithUrl(@Url String postUrl);

    /**
     * include_cover=0 is fixed; max_id pages through archive days, null for the newest.
     */
    @GET("archive/reel/day_shells/?include_cover=0")
    Call<StoryArchiveResponseModel> getStoryArchieve(@Query("max_id") String max_id);

    /**
     * Takes no arguments; the tray returned depends on state outside this method.
     */
    @GET("feed/reels_tray/")
    Call<StoryUserListResponseModel> getStoryUserList();

    /**
     * Untyped result; highlight reels are selected by ids inside variables.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=52a36e788a02a3c612742ed5146f1676")
    Call<Object> getUserHightlightedStories(@Query("variables") String variables);

    /**
     * Current stories of one user; a null userId is rejected by Retrofit before any request.
     */
    @GET("feed/user/{userId}/reel_media/")
    Call<UserStoryResponseModel> getUserStories(@Path("userId") Long userId);

    /**
     * Liked posts, paged by max_id; null requests the first page.
     */
    @GET("feed/liked/")
    Call<UserLikedFeedsResponseModel> getLikedFeeds(@Query("max_id") String max_id);

    /**
     * Paged list by max_id; null starts at the beginning.
     */
    @GET("friendships/besties/")
    Call<GetUserBestiesListResponseModel> getUserBestiesList(@Query("max_id") String max_id);

    /**
     * Untyped graphql result; the caller parses the media feed from the converted structure.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=e769aa130647d2354c40ea6a439bfc08")
    Call<Object> queryMediaFeed(@Query("variables") String variables);

    /**
     * Typed likers pages; unlike getMediaLikers this one is paged through variables.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=d5d763b1e2acf209d62d22d184488e57")
    Call<MediaLikersQueryHashResponseModel> getMediaLikersPage(@Query("variables") String variables);

    /**
     * Media list of a user by graphql, with user id and cursor in variables.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=d496eb541e5c789274548bf473cc553e")
    Call<MediaListResponseModel> getUserMediaList(@Query("variables") String variables);

    /**
     * Untyped result; story items to fetch are named in variables.
     */
    @GET("https://www.instagram.com/graphql/query/?query_hash=c9100bf9110dd6361671f113dd02e7d6")
    Call<Object> queryStoryItems(@Query("variables") String variables);

    // Kotlin default-argument bridges: each bit of mask marks an omitted argument that gets its default.
    final class DefaultImpls {
        /**
         * Bit 4 marks the third argument as omitted, so mask 4 sends ig_sig_key_version 4 whatever
         * value was passed. A non-null handler is rejected before any Call is built.
         */
        public static Call followUser$default(InstagramApi api, Long id, String signedBody, int ig_sig_key_version, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: followUser");
            }
            return api.followUser(id, signedBody, (mask & 4) != 0 ? 4 : ig_sig_key_version);
        }

        public static Call getUserMedias$default(InstagramApi api, Long id, String maxId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUserMedias");
            }
            // Bit 2 marks the second argument; mask 2 nulls maxId, which Retrofit omits, giving
            // the first page.
            return api.getUserMedias(id, (mask & 2) != 0 ? null : maxId);
        }

        public static Call getUserFollowers$default(InstagramApi api, Long id, String rankToken, String maxId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUserFollowers");
            }
            // mask 4 nulls maxId, the third argument; id and rankToken are always passed through.
            return api.getUserFollowers(id, rankToken, (mask & 4) != 0 ? null : maxId);
        }

        public static Call getUserFollowersWithQuery$default(InstagramApi api, Long id, String rankToken, String query, String maxId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUserFollowersWithQuery");
            }
            // Bits 4 and 8 are independent: mask 12 nulls both query and maxId, producing the same
            // request as getUserFollowers' first page, while mask 8 keeps the query and only
            // resets paging.
            return api.getUserFollowersWithQuery(id, rankToken, (mask & 4) != 0 ? null : query, (mask & 8) != 0 ? null : maxId);
        }

        public static Call getStoryArchieveMedia$default(InstagramApi api, String signed_body, int ig_sig_key_version, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getStoryArchieveMedia");
            }
            // Here the key version is the second argument, so bit 2 selects the default 4.
            return api.getStoryArchieveMedia(signed_body, (mask & 2) != 0 ? 4 : ig_sig_key_version);
        }

        public static Call getLikedFeeds$default(InstagramApi api, String max_id, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getLikedFeeds");
            }
            // The only argument is bit 1; mask 1 drops max_id and fetches the first page.
            return api.getLikedFeeds((mask & 1) != 0 ? null : max_id);
        }

        public static Call likeMedia$default(InstagramApi api, String mediaId, String signed_body, int ig_sig_key_version, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: likeMedia");
            }
            // Same rule as followUser: mask 4 replaces the key version with 4.
            return api.likeMedia(mediaId, signed_body, (mask & 4) != 0 ? 4 : ig_sig_key_version);
        }

        public static Call getMediaComments$default(InstagramApi api, String id, String min_id, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMediaComments");
            }
            // mask 2 nulls min_id so the first comment page is fetched.
            return api.getMediaComments(id, (mask & 2) != 0 ? null : min_id);
        }

        public static Call unfollowUser$default(InstagramApi api, Long id, String signedBody, int ig_sig_key_version, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unfollowUser");
            }
            // mask 4 sends key version 4, matching followUser so both signed calls default alike.
            return api.unfollowUser(id, signedBody, (mask & 4) != 0 ? 4 : ig_sig_key_version);
        }

        public static Call getUserFollowing$default(InstagramApi api, Long id, String rankToken, String maxId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUserFollowing");
            }
            // mask 4 nulls maxId; with rankToken kept, the list restarts at page one.
            return api.getUserFollowing(id, rankToken, (mask & 4) != 0 ? null : maxId);
        }

        public static Call getUserFollowingWithQuery$default(InstagramApi api, Long id, String rankToken, String query, String maxId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUserFollowingWithQuery");
            }
            // Same bit layout as getUserFollowersWithQuery: 4 for query, 8 for maxId.
            return api.getUserFollowingWithQuery(id, rankToken, (mask & 4) != 0 ? null : query, (mask & 8) != 0 ? null : maxId);
        }

        public static Call getUserBestiesList$default(InstagramApi api, String max_id, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUserBestiesList");
            }
            // mask 1 drops max_id, starting at the beginning of the list.
            return api.getUserBestiesList((mask & 1) != 0 ? null : max_id);
        }

        public static Call unlikeMedia$default(InstagramApi api, String mediaId, String signed_body, int ig_sig_key_version, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlikeMedia");
            }
            // mask 4 selects key version 4, as in likeMedia.
            return api.unlikeMedia(mediaId, signed_body, (mask & 4) != 0 ? 4 : ig_sig_key_version);
        }

        public static Call getStoryViewers$default(InstagramApi api, String mediaId, String maxId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getStoryViewers");
            }
            // mask 2 nulls maxId for the first page of viewers.
            return api.getStoryViewers(mediaId, (mask & 2) != 0 ? null : maxId);
        }

        public static Call getUserTaggedFeedList$default(InstagramApi api, Long userId, String rankToken, String maxId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUserTaggedFeedList");
            }
            // mask 4 nulls maxId; userId and rankToken pass through unchanged.
            return api.getUserTaggedFeedList(userId, rankToken, (mask & 4) != 0 ? null : maxId);
        }
    }
}

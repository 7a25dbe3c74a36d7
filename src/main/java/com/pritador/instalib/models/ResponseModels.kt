/*
 * Typed shapes of Instagram answers: a user with its counts, a media item with its image
 * candidates, video URLs, caption and owner, and wrappers that carry one user, a list of users, or
 * a list of media items with a paging cursor. The wrappers nest the shared UserModel and
 * MediaItemModel, so one item shape serves own posts, liked, tagged and story lists. Ten of the
 * classes declare no fields at all.
 */
package com.pritador.instalib.models

// Instagram's private API answers, with the fields that instalib reads.

class UserModel(
    var pk: Long? = null,
    var username: String? = null,
    var full_name: String? = null,
    var profile_pic_url: String? = null,
    var follower_count: Int? = null,
    var following_count: Int? = null,
    var media_count: Int? = null
)

/**
 * Every property is a nullable var with a default, so each class has a no-argument constructor and
 * any field absent from an answer stays null.
 */
class MediaUrlModel(var url: String? = null)

/**
 * An image comes as a list of candidate URLs rather than one URL.
 */
class ImageVersionsModel(var candidates: List<MediaUrlModel>? = null)

class CaptionModel(var text: String? = null)

/** A post or a story; media_type 1 is an image. */
class MediaItemModel(
    var pk: Long? = null,
    var code: String? = null,
    var media_type: Int? = null,
    var image_versions2: ImageVersionsModel? = null,
    var video_versions: List<MediaUrlModel>? = null,
    var caption: CaptionModel? = null,
    var user: UserModel? = null
)

class UserResponseModel(var user: UserModel? = null)

class FriendDetailResponseModel(var user: UserModel? = null)

class UserFollowersResponseModel(var users: List<UserModel>? = null, var next_max_id: String? = null)

class UserStoryViewerResponseModel(var users: List<UserModel>? = null, var next_max_id: String? = null)

/**
 * Of the list wrappers, only this one carries more_available next to its next_max_id cursor;
 * next_max_id is a String.
 */
class UserMediasResponseModel(
    var items: List<MediaItemModel>? = null,
    var next_max_id: String? = null,
    var more_available: Boolean? = null
)

class UserLikedFeedsResponseModel(var items: List<MediaItemModel>? = null, var next_max_id: String? = null)

class UserTaggedFeedListResponseModel(var items: List<MediaItemModel>? = null, var next_max_id: String? = null)

/**
 * Stories come without any cursor field, so this answer is a single list.
 */
class UserStoryResponseModel(var items: List<MediaItemModel>? = null)

/**
 * The classes from here to the end have empty bodies: none of their answer's content is kept in
 * them.
 */
class CommentsResponseModel

class FriendshipShowResponseModel

class GetUserBestiesListResponseModel

class LeastInteractedFollowersResponseModel

class MediaLikersResponseModel

class StoryArchiveResponseModel

class StoryUserListResponseModel

class UnfollowResponseModel

class AnonymousUserInfoResponseModel

class UserTopSearchResponseModel
